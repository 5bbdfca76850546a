/*
 * Plays rounds by placing and stopping the car directly instead of steering, then checks the
 * session's phases, cash, timers, saved record and score tables. menu builds a harness at the main
 * menu with a chosen ReturnCode value, play starts a round on car 0, fare carries one passenger
 * end to end, and results runs out the clock. TutorialTest also uses menu and stopAt. Tests that
 * set ReturnCode restore it to 0 in finally because it is static.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest {
	/** A fresh store (ReturnCode value 0 as given), the game at its main menu. */
	static GameHarness menu(int value) throws Exception {
		// The emulator's record stores start with the first harness.
		GameHarness h = new GameHarness();
		GameUtil.deleteRecord("settings.dat");
		// The value is written before toMainMenu, so the main menu is built with it in effect.
		ReturnCode.setValue(0, (byte) value);
		h.toMainMenu();
		assertEquals(0, h.field("menuId"));
		return h;
	}

	/** Selects a main menu item by the arrow keys. */
	static void choose(GameHarness h, int id) throws Exception {
		OptionMenu m = (OptionMenu) h.field("menu");
		// Ten presses of 4 settle on the first item. Unlike FrontEndTest's choose, this only
		// selects and does not activate.
		for (int i = 0; i < 10; i++) {
			h.key(4);
		}
		for (int i = 0; i < 10 && m.getSelectedId() != id; i++) {
			h.key(5);
		}
		assertEquals(id, m.getSelectedId());
	}

	/** Play, car 0, through the intro sweep to driving. */
	static GameSession play(GameHarness h) throws Exception {
		// Action 1 opens car select, a second 1 takes car 0, and 4 s of frames cover the intro
		// until phase 2, driving.
		choose(h, 1);
		h.key(1);
		h.key(1);
		h.run(4000);
		assertEquals(7, TaxiGame.getGameState());
		assertEquals(2, h.game.session.phase);
		return h.game.session;
	}

	static void until(GameHarness h, int phase, int ms) throws Exception {
		// Steps frames until the phase is reached or ms runs out, so a timeout fails showing the
		// phase it stuck in.
		for (int t = 0; t < ms && h.game.session.phase != phase; t += 30) {
			h.run(30);
		}
		assertEquals(phase, h.game.session.phase);
	}

	static void stopAt(GameHarness h, int x, int z) {
		h.game.objects.car.setPosition(x, z);
		h.game.objects.car.stop();
	}

	/** Carries passenger i, waiting ms with it aboard; returns the cash it paid. */
	static int fare(GameHarness h, int i, int ms) throws Exception {
		GameSession s = h.game.session;
		// The destination marker is looked up first so the session's group and the world target
		// can be matched against it once the passenger boards.
		Passenger p = h.game.objects.world.passengers[i];
		Sprite marker = h.game.objects.world.findMarker(2, p.destination);
		int cash = s.cash;
		// Stopping one unit (65536) short of the passenger on x starts pickup, phase 3, with
		// camera mode 1. By phase 5 the passenger is aboard in state 2.
		stopAt(h, p.x - 65536, p.z);
		h.run(60);
		assertEquals(3, s.phase);
		assertEquals(1, h.game.cameraMode);
		until(h, 5, 5000);
		assertEquals(2, p.state);
		assertEquals(marker.group, s.group);
		assertEquals(marker.x, h.game.objects.world.targetPosition.x);
		h.run(ms);
		// The marker's y is passed as the car's z. Stopping there starts phase 6 with a "+$"
		// message, and by phase 2 again the passenger is done, state -1.
		stopAt(h, marker.x, marker.y);
		h.run(60);
		assertEquals(6, s.phase);
		assertTrue(h.game.scene.message.startsWith("+$"));
		until(h, 2, 7000);
		assertEquals(-1, p.state);
		return s.cash - cash;
	}

	/** Runs out the clock and waits out the results screen. */
	static void results(GameHarness h) throws Exception {
		// 30 ms left runs out in the next frame, giving phase 7. After 5 s the game is on results
		// menu 7, and 11 s more let it finish before action 1.
		h.game.session.timeLeft = 30;
		h.run(60);
		assertEquals(7, h.game.session.phase);
		h.run(5000);
		assertEquals(3, TaxiGame.getGameState());
		assertEquals(7, h.field("menuId"));
		h.run(11000);
		h.key(1);
	}

	@Test
	public void arcadeFareIsPaidAndSaved() throws Exception {
		GameUtil.deleteRecord("crazytaxi_savegame.dat");
		GameHarness h = menu(0);
		GameSession s = play(h);
		int total = s.totalTime;
		int paid = fare(h, 0, 0);
		// The round starts with no cash, so the first fare's pay equals the cash. Delivery also
		// adds a tip and time, saves the game, and returns the group and camera mode to 0.
		assertTrue(paid > 0);
		assertEquals(paid, s.cash);
		assertTrue(s.extraScore > 0);
		assertEquals(1, s.customers);
		assertTrue(s.totalTime > total);
		assertEquals(0, s.group);
		assertEquals(0, h.game.cameraMode);
		assertTrue(GameUtil.recordExists("crazytaxi_savegame.dat"));
	}

	@Test
	public void roundEndsInResultsNameEntryAndTable() throws Exception {
		GameHarness h = menu(0);
		GameSession s = play(h);
		s.setCash(1234);
		results(h);
		assertEquals(10, h.field("menuId"));
		h.key(1);
		assertEquals(6, h.field("menuId"));
		// Cash 1234 places first, read from the first two bytes low byte first. Leaving passes the
		// payment page before the main menu.
		assertEquals(1234, (h.game.highScores[0] & 0xFF) | (h.game.highScores[1] & 0xFF) << 8);
		h.key(18);
		assertEquals(101, TaxiGame.getGameState());
		h.run(300);
		h.key(1);
		assertEquals(3, TaxiGame.getGameState());
		assertEquals(0, h.field("menuId"));
		h.run(300);
		// No cash, no place: straight to the table.
		play(h);
		results(h);
		assertEquals(6, h.field("menuId"));
	}

	@Test
	public void continueRestoresTheSaveAndNewGameDeletesIt() throws Exception {
		try {
			GameUtil.deleteRecord("crazytaxi_savegame.dat");
			// Fare 9, then fare 0 with customers preset to 5, leaves 6 customers, the cash, the
			// time left and the car on passenger 0's destination marker. The next start offers
			// item 9 first.
			GameHarness h = menu(3);
			GameSession s = play(h);
			int paid = fare(h, 9, 0);
			s.customers = 5;
			fare(h, 0, 0);
			assertEquals(6, s.customers);
			int cash = s.cash;
			int time = s.timeLeft;
			// A new start of the game: the saved one is offered first.
			h = menu(3);
			assertEquals(9, ((OptionMenu) h.field("menu")).getSelectedId());
			h.key(1);
			h.run(4000);
			s = h.game.session;
			TileMap world = h.game.objects.world;
			assertEquals(7, TaxiGame.getGameState());
			assertEquals(0, s.mode);
			assertEquals(cash, s.cash);
			assertEquals(6, s.customers);
			// Loading allows up to 4 s of frames to come off the saved timeLeft, and passenger 1
			// still waits in state 0.
			assertTrue(s.timeLeft <= time && s.timeLeft > time - 4000);
			assertEquals(-1, world.passengers[0].state);
			assertEquals(-1, world.passengers[9].state);
			assertEquals(0, world.passengers[1].state);
			Sprite marker = world.findMarker(2, world.passengers[0].destination);
			assertEquals(marker.x, h.game.objects.car.getX());
			assertEquals(marker.y, h.game.objects.car.getZ());
			assertTrue(paid > 0);
			// Starting a new game over the save asks, then deletes it.
			h = menu(3);
			choose(h, 1);
			h.key(1);
			DialogPanel d = (DialogPanel) h.field("dialog");
			assertTrue(d.visible);
			// Action 3 moves to the confirming button, and 1 deletes the save and opens car
			// select, menu 1.
			h.key(3);
			h.key(1);
			assertFalse(GameUtil.recordExists("crazytaxi_savegame.dat"));
			assertEquals(1, h.field("menuId"));
			// A bad record: a fresh game from the map's start.
			GameUtil.saveRecord("crazytaxi_savegame.dat", 1, new byte[] { 0, 0, 0, 8, 0, 0 });
			h = menu(3);
			// The six-byte record is not loaded, so the round starts with cash 0 at the map's
			// startX and passenger 0 waiting.
			h.key(1);
			h.run(4000);
			assertEquals(7, TaxiGame.getGameState());
			assertEquals(0, h.game.session.cash);
			assertEquals(0, h.game.session.mode);
			assertEquals(h.game.objects.world.startX, h.game.objects.car.getX());
			assertEquals(0, h.game.objects.world.passengers[0].state);
		} finally {
			ReturnCode.setValue(0, (byte) 0);
			GameUtil.deleteRecord("crazytaxi_savegame.dat");
		}
	}

	@Test
	public void timedRoundKeepsItsLengthAndTable() throws Exception {
		try {
			GameUtil.deleteRecord("crazytaxi_savegame.dat");
			GameHarness h = menu(3);
			// Item 2 then 3 and 1 start a round in mode 1 lasting 300000 ms, and 4 s of intro
			// leave between 290 and 300 s.
			choose(h, 2);
			h.key(1);
			h.key(3);
			h.key(1);
			h.key(1);
			h.run(4000);
			GameSession s = h.game.session;
			assertEquals(1, s.mode);
			assertTrue(s.timeLeft < 300000 && s.timeLeft > 290000);
			int paid = fare(h, 9, 0);
			// A fare leaves totalTime at 300000, and the round's score lands at highScores bytes
			// 160 and 161 instead of 0 and 1.
			assertEquals(300000, s.totalTime);
			results(h);
			h.key(1);
			assertEquals(paid, (h.game.highScores[160] & 0xFF) | (h.game.highScores[161] & 0xFF) << 8);
		} finally {
			ReturnCode.setValue(0, (byte) 0);
			GameUtil.deleteRecord("crazytaxi_savegame.dat");
		}
	}

	@Test
	public void bonusTimeAddsThirtySecondsThenAsksToPay() throws Exception {
		try {
			GameHarness h = menu(3);
			GameSession s = play(h);
			// With bonusTimeCount 1, action 17 adds 30000 ms to timeLeft less the 30 ms frame the
			// press runs, and adds the same to totalTime over baseTime. A second press with none
			// left opens the payment page, and leaving it resumes phase 2.
			TaxiGame.bonusTimeCount = 1;
			int time = s.timeLeft;
			h.key(17);
			assertEquals(time + 30000 - 30, s.timeLeft);
			assertEquals(s.baseTime + 30000, s.totalTime);
			h.key(17);
			assertEquals(101, TaxiGame.getGameState());
			h.run(300);
			h.key(1);
			assertEquals(7, TaxiGame.getGameState());
			assertEquals(2, s.phase);
		} finally {
			TaxiGame.bonusTimeCount = 0;
			ReturnCode.setValue(0, (byte) 0);
		}
	}

	@Test
	public void timeRunsOutInEveryPhase() throws Exception {
		GameHarness h = menu(0);
		GameSession s = play(h);
		// passengerIndex 0 gives the passenger phases a passenger. In each of phases 2 to 6, 20 ms
		// left and a 30 ms update end at phase 7 with timeLeft held at 0 rather than -10.
		s.passengerIndex = 0;
		for (int phase = 2; phase <= 6; phase++) {
			s.setPhase(phase);
			s.timeLeft = 20;
			s.update(30);
			assertEquals(7, s.phase);
			assertEquals(0, s.timeLeft);
		}
		// The tutorial has no clock.
		s.mode = 2;
		s.setPhase(2);
		s.timeLeft = 20;
		s.update(30);
		assertEquals(20, s.timeLeft);
	}

	@Test
	public void fareGrowsWithDistanceAndTipsOnlyQuickRides() throws Exception {
		GameHarness h = menu(0);
		GameSession s = play(h);
		// Passenger 9 delivered at once earns a tip no more than half its pay. After 60 s aboard
		// with time to spare, passenger 6 adds no tip, yet still pays more than the near fare
		// without its tip.
		int near = fare(h, 9, 0);
		int tip = s.extraScore;
		assertTrue(tip > 0 && tip * 2 <= near);
		s.timeLeft = 1000000;
		int far = fare(h, 6, 60000);
		assertEquals(tip, s.extraScore);
		assertTrue(far > near - tip);
	}

	@Test
	public void rankBounds() {
		// Ranks run from 0 for zero or negative cash to 7 at the top and never fall as cash rises
		// in 100 steps up to 200000.
		assertEquals(0, GameSession.getRank(-100));
		assertEquals(0, GameSession.getRank(0));
		assertEquals(7, GameSession.getRank(Integer.MAX_VALUE));
		for (int c = 0; c < 200000; c += 100) {
			assertTrue(GameSession.getRank(c) <= GameSession.getRank(c + 100));
		}
	}

	static Vector3i at(double x, double z) {
		Vector3i v = new Vector3i();
		v.set((int) (x * 65536), 0, (int) (z * 65536));
		return v;
	}

	@Test
	public void boxesCollideWhenTouchingOrOverlapping() {
		// Sizes are half extents in 16.16 and angles are degrees in 16.16: two 0.5 boxes 1.0 apart
		// touch, 1.01 apart miss. Turned 45 degrees, the box reaches about 0.707 along x, so at
		// 1.1 it reaches 0.39 and overlaps. On the diagonal its centre lies about 1.56 away
		// against 0.71 plus 0.5, so it misses. The quarter-turned 0.25 by 1.0 bar spans 0.4 to 2.4
		// on x but only 1.15 to 1.65 on z.
		int[] box = { 32768, 32768 };
		int[] bar = { 16384, 65536 };
		// Edge to edge, then just apart.
		assertTrue(GameSession.checkCollision(box, at(0, 0), 0, box, at(1, 0), 0));
		assertFalse(GameSession.checkCollision(box, at(0, 0), 0, box, at(1.01, 0), 0));
		// A diamond off the corner: the bounding squares overlap, the boxes do not.
		assertFalse(GameSession.checkCollision(box, at(0, 0), 0, box, at(1.1, 1.1), 45 << 16));
		assertTrue(GameSession.checkCollision(box, at(0, 0), 0, box, at(1.1, 0), 45 << 16));
		// A bar turned a quarter lies along x.
		assertTrue(GameSession.checkCollision(box, at(0, 0), 0, bar, at(1.4, 0), 90 << 16));
		assertFalse(GameSession.checkCollision(box, at(0, 0), 0, bar, at(0, 1.4), 90 << 16));
	}
}
