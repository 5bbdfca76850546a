/*
 * Walks the tutorial from a fresh main menu with ReturnCode 3, teleporting the taxi onto marker
 * sprites and feeding keys. Each tutorial event is checked by the private lastEvent field when its
 * dialog opens in state 9. start passes the opening events 6, 7 and 8, shown waits for the next
 * dialog, closes it and returns its event, and speed and drift set up the driving lessons.
 * ReturnCode is reset in finally since it is static.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
	GameHarness h;

	/** From the main menu into the tutorial, through events 6 and 7, to event 8's goal. */
	void start() throws Exception {
		h = SessionTest.menu(3);
		GameUtil.deleteRecord("crazytaxi_savegame.dat");
		h.key(1);
		h.run(4000);
		assertEquals(6, shown());
		assertEquals(7, shown());
		assertEquals(8, shown());
		assertEquals(2, h.game.session.phase);
	}

	/** Waits for an event's dialog, closes it and returns the event. */
	int shown() throws Exception {
		// Waits up to 6 s of frames for state 9 and reads the event before closing, with 300 ms of
		// frames on each side of action 1.
		for (int t = 0; t < 6000 && TaxiGame.getGameState() != 9; t += 30) {
			h.run(30);
		}
		assertEquals(9, TaxiGame.getGameState());
		int event = (Integer) h.field("lastEvent");
		h.run(300);
		h.key(1);
		h.run(300);
		return event;
	}

	void marker(int id) {
		Sprite m = h.game.objects.world.findMarker(12, id);
		SessionTest.stopAt(h, m.x, m.y);
	}

	/** The taxi on the road eastwards at full speed. */
	void speed() {
		Camera2 car = h.game.objects.car;
		// 30 << 16 | 32768 is 30.5 in 16.16, so the taxi stands at 30.5, 11.5 facing yaw 270 at
		// maxSpeed.
		SessionTest.stopAt(h, 30 << 16 | 32768, 11 << 16 | 32768);
		car.yaw = 270 << 16;
		car.setVelocity(car.maxSpeed);
	}

	void hold(int action, int ms) throws Exception {
		h.game.handleKey(0, action);
		h.run(ms);
	}

	void drift(int presses) throws Exception {
		speed();
		// Action 4 is held while action 1 is pressed the given number of times at speed. One press
		// gives no event, and two give the drift event 13.
		h.game.handleKey(0, 4);
		for (int i = 0; i < presses; i++) {
			h.game.handleKey(0, 1);
		}
		h.run(600);
		h.game.handleKeyRelease(0, 1);
		h.game.handleKeyRelease(0, 4);
	}

	@Test
	public void playsThroughToTheMainMenu() throws Exception {
		try {
			start();
			marker(1);
			assertEquals(9, shown());
			Passenger p = h.game.objects.world.passengers[0];
			SessionTest.stopAt(h, p.x - 65536, p.z);
			assertEquals(1, shown());
			assertEquals(2, shown());
			assertEquals(10, shown());
			assertEquals(5, h.game.session.phase);
			Sprite m = h.game.objects.world.findMarker(2, p.destination);
			SessionTest.stopAt(h, m.x, m.y);
			h.run(60);
			// Back near the start while the dialog is up.
			marker(0);
			assertEquals(3, shown());
			assertEquals(11, shown());
			marker(2);
			assertEquals(12, shown());
			// A plain brake is no drift.
			drift(1);
			h.run(300);
			assertEquals(2, h.game.session.phase);
			drift(2);
			assertEquals(13, shown());
			marker(3);
			assertEquals(14, shown());
			marker(4);
			assertEquals(15, shown());
			// At yaw 180, action 2 pressed once by key and once more by hand leads to event 16.
			h.game.objects.car.yaw = 180 << 16;
			h.key(2);
			h.game.handleKey(0, 2);
			h.game.handleKeyRelease(0, 2);
			assertEquals(16, shown());
			marker(5);
			assertEquals(17, shown());
			marker(6);
			assertEquals(18, shown());
			// A short reverse is not enough.
			speed();
			h.game.objects.car.stop();
			// Reverse held for 300 ms leaves phase 2 with no event, while 1200 ms gives event 19.
			hold(3, 300);
			h.game.handleKeyRelease(0, 3);
			h.run(600);
			assertEquals(2, h.game.session.phase);
			hold(3, 1200);
			h.game.handleKeyRelease(0, 3);
			assertEquals(19, shown());
			marker(7);
			assertEquals(20, shown());
			marker(8);
			assertEquals(21, shown());
			// Event 21 records the tutorial as done in settings[5], and events 22 and 5 end at the
			// main menu.
			assertEquals(1, h.game.settings[5]);
			assertEquals(22, shown());
			assertEquals(5, shown());
			assertEquals(3, TaxiGame.getGameState());
			assertEquals(0, h.field("menuId"));
		} finally {
			ReturnCode.setValue(0, (byte) 0);
		}
	}

	@Test
	public void nearMissesWaitAndStrayingPutsTheTaxiBack() throws Exception {
		try {
			start();
			Sprite m = h.game.objects.world.findMarker(12, 1);
			assertEquals(m.x, h.game.session.target.x);
			// Stopping three units from marker 1 on z is not enough: after 600 ms no event has
			// opened.
			SessionTest.stopAt(h, m.x, m.y + 3 * 65536);
			h.run(600);
			assertEquals(2, h.game.session.phase);
			// The left soft key repeats the hint, and the target comes back after it.
			h.key(17);
			assertEquals(8, shown());
			assertEquals(m.x, h.game.session.target.x);
			// Stopping at 70, 11 strays, and event 4 puts the taxi back at 2785280, 1212416, which
			// is 42.5, 18.5 in 16.16.
			SessionTest.stopAt(h, 70 << 16, 11 << 16);
			assertEquals(4, shown());
			assertEquals(2785280, h.game.objects.car.getX());
			assertEquals(1212416, h.game.objects.car.getZ());
			marker(1);
			assertEquals(9, shown());
		} finally {
			ReturnCode.setValue(0, (byte) 0);
		}
	}
}
