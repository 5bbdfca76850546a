/*
 * Drives the front end with GameHarness key presses and timed frames. It checks the static game
 * state, the private menuId, menu, dialog and textBox fields read by reflection, and the settings
 * and highScores arrays. Most tests begin from atMainMenu, which deletes the settings and save
 * records before building a harness, so each starts from defaults. Tests that restart rely on
 * saveSettings writing the record that the next harness reads in its first frames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The front end, from the start to every menu screen, driven by keys as a user drives it. */
public class FrontEndTest {
	/**
	 * Reads the state through TaxiGame's static accessor rather than from the harness's game
	 * instance.
	 */
	private static int state() {
		return TaxiGame.getGameState();
	}

	/**
	 * These three helpers reach private TaxiGame fields by name through reflection, so renaming a
	 * field makes field throw at run time.
	 */
	private static OptionMenu menu(GameHarness h) throws Exception {
		return (OptionMenu) h.field("menu");
	}

	private static DialogPanel dialog(GameHarness h) throws Exception {
		return (DialogPanel) h.field("dialog");
	}

	private static TextBox textBox(GameHarness h) throws Exception {
		return (TextBox) h.field("textBox");
	}

	/**
	 * Joins the wrapped lines with nothing between them, which is why the help and about checks
	 * strip the newlines from the source strings before comparing.
	 */
	private static String text(TextBox box) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < box.lines.length; i++) {
			all.append(box.lines[i]);
		}
		return all.toString();
	}

	/** A fresh game at the main menu, with no settings and no saved game. */
	private static GameHarness atMainMenu() throws Exception {
		// Deleting both records gives default settings and no saved game for the menu to offer.
		GameUtil.deleteRecord("settings.dat");
		GameUtil.deleteRecord("crazytaxi_savegame.dat");
		GameHarness h = new GameHarness();
		h.toMainMenu();
		return h;
	}

	/** Moves to the first item, then on to the item with that id, and activates it. */
	private static void choose(GameHarness h, int id) throws Exception {
		OptionMenu m = menu(h);
		// In layout 2 the items move with actions 4 and 5, otherwise with 2 and 3. Twelve backward
		// presses settle on the first item, the forward loop stops at the id, and the assert
		// catches an id that twelve steps never reach.
		int previous = m.layout == 2 ? 4 : 2;
		for (int i = 0; i < 12; i++) {
			h.key(previous);
		}
		for (int i = 0; i < 12 && m.getSelectedId() != id; i++) {
			h.key(previous + 1);
		}
		assertEquals(id, m.getSelectedId());
		h.key(1);
	}

	/** Ends a round with that cash and leaves the results, as the session does at time out. */
	private static void finishRound(GameHarness h, int cash) throws Exception {
		// Mode 0 and the cash are set directly, showMenu(7) opens the results screen, and 11 s of
		// frames let it finish before action 1 leaves it.
		h.game.session.mode = 0;
		h.game.session.cash = cash;
		h.game.showMenu(7);
		h.run(11000);
		h.key(1);
	}

	@Test
	public void startGoesThroughPromptSplashAndLoadingToTheMainMenu() throws Exception {
		// Without a settings record the game waits on the sound prompt (state 1). Action 18
		// answers no, seen as settings 2 and 3 at 0 instead of their default 2.
		GameUtil.deleteRecord("settings.dat");
		GameHarness h = new GameHarness();
		h.run(4500);
		assertEquals(1, state());
		h.key(18);
		h.run(60);
		assertEquals(2, state());
		assertEquals(0, h.game.settings[2]);
		assertEquals(0, h.game.settings[3]);
		h.run(300);
		h.key(1);
		assertEquals("no key before the splash and loading are done", 2, state());
		// The splash runs on the wall clock, so the test sleeps instead of adding frames.
		Thread.sleep(2100);
		h.run(600);
		h.key(1);
		h.run(300);
		assertEquals(3, state());
		assertEquals(0, h.field("menuId"));
		assertEquals(1, menu(h).getSelectedId());
	}

	@Test
	public void mainMenuMovesSidewaysAndPlayOpensCarSelect() throws Exception {
		GameHarness h = atMainMenu();
		OptionMenu m = menu(h);
		// The main menu moves sideways: action 4 on the first item keeps item 1, and action 5
		// moves to item 6.
		h.key(4);
		assertEquals(1, m.getSelectedId());
		h.key(5);
		assertEquals(6, m.getSelectedId());
		h.key(4);
		// Play opens car select (menu 1) on car 10 with no item 11 offered, and activating car 10
		// starts state 6 with model 0.
		h.key(1);
		assertEquals(1, h.field("menuId"));
		assertEquals(10, m.getSelectedId());
		assertFalse(m.hasItem(11));
		h.key(1);
		assertEquals(6, state());
		assertEquals(0, h.game.objects.car.model);
	}

	@Test
	public void optionsChangeWithLeftRightAndAreKeptAfterARestart() throws Exception {
		GameHarness h = atMainMenu();
		choose(h, 4);
		assertEquals(3, h.field("menuId"));
		assertEquals(30, menu(h).getSelectedId());
		// From option item 30, each 5 or 4 changes one setting and each 3 steps down to the next
		// item. The expected array holds the values the first five settings end at.
		h.key(5);
		h.key(3);
		h.key(4);
		h.key(3);
		h.key(5);
		h.key(3);
		h.key(4);
		int[] changed = { 4, 0, 2, 3, 0 };
		assertArrayEquals(changed, Arrays.copyOf(h.game.settings, 5));
		assertEquals(55000, h.game.session.baseTime);

		// A nonzero first score byte shows whether clearing happened. Action 1 at once on the
		// confirmation keeps the scores, while 3 then 1 chooses the other button and clears.
		h.game.highScores[0] = 10;
		h.key(3);
		h.key(1);
		assertTrue("clearing asks first", dialog(h).visible);
		h.key(1);
		assertFalse(dialog(h).visible);
		assertEquals(10, h.game.highScores[0]);
		h.key(1);
		h.key(3);
		h.key(1);
		assertFalse(dialog(h).visible);
		assertEquals(0, h.game.highScores[0]);

		// The host's destroyApp saves the settings; the next start reads them.
		h.game.saveSettings();
		// The new harness reads the saved record within its first 30 ms frame.
		GameHarness again = new GameHarness();
		again.run(30);
		assertArrayEquals(changed, Arrays.copyOf(again.game.settings, 5));
	}

	@Test
	public void highScoresShowFourTablesSwitchedWithLeftRight() throws Exception {
		GameHarness h = atMainMenu();
		choose(h, 5);
		assertEquals(6, h.field("menuId"));
		OptionMenu m = menu(h);
		for (int table = 0; table < 4; table++) {
			assertEquals(60 + table, m.getSelectedId());
			h.key(5);
		}
		assertEquals(63, m.getSelectedId());
		h.key(4);
		assertEquals(62, m.getSelectedId());
		h.key(18);
		assertEquals(3, state());
		assertEquals(0, h.field("menuId"));
		assertEquals(5, m.getSelectedId());
	}

	@Test
	public void helpHasFiveScrollableTopicsAndAboutShowsTheVersion() throws Exception {
		// Item -9 opens help (menu 8), whose topic holds string 56 plus its index. Action 3
		// scrolls one line only when there are more lines than visibleLines, 2 returns to the top,
		// and 5 goes to the next topic.
		GameHarness h = atMainMenu();
		choose(h, -9);
		assertEquals(8, h.field("menuId"));
		for (int topic = 0; topic < 5; topic++) {
			TextBox box = textBox(h);
			assertEquals(GameUtil.getString(56 + topic).replace("\n", ""), text(box));
			h.key(3);
			assertEquals(box.lines.length > box.visibleLines ? 1 : 0, box.firstLine);
			h.key(2);
			assertEquals(0, box.firstLine);
			h.key(5);
		}
		h.key(18);
		assertEquals(-9, menu(h).getSelectedId());

		choose(h, 7);
		assertEquals(5, h.field("menuId"));
		// String.valueOf turns a missing MIDlet-Version property into the text "null" rather than
		// throwing.
		String about = GameUtil.getString(63).replace("\n", "");
		String version = Platform.midlet.getAppProperty("MIDlet-Version");
		assertEquals(about.replace("%s", String.valueOf(version)), text(textBox(h)));
		h.key(18);
		assertEquals(7, menu(h).getSelectedId());
	}

	@Test
	public void moreGamesAndExitAskFirst() throws Exception {
		// Item 6 asks with message string 230, and 18 dismisses it on the main menu. Item 8 asks
		// under title string 114, and action 1 on the default button refuses. Then 1 reopens the
		// dialog and 3 selects the other button.
		GameHarness h = atMainMenu();
		choose(h, 6);
		assertTrue(dialog(h).visible);
		assertEquals(GameUtil.getString(230), dialog(h).message);
		h.key(18);
		assertFalse(dialog(h).visible);
		assertEquals(3, state());

		choose(h, 8);
		assertEquals(GameUtil.getString(114), dialog(h).title);
		h.key(1);
		assertFalse(dialog(h).visible);
		assertEquals(3, state());
		h.key(1);
		h.key(3);
		// Yes; the frame after it saves and closes the host's MIDlet, which later tests need.
		h.game.handleKey(0, 1);
		// State 100 is reached straight after the yes key, before any frame runs.
		assertEquals(100, state());
	}

	@Test
	public void demoShowsItsItemAndEndsByTimeAndByLaunchCount() throws Exception {
		// Demo mode is set before the menu is built, so item -10 replaces item 2.
		GameUtil.deleteRecord("settings.dat");
		GameHarness h = new GameHarness();
		h.game.demoMode = true;
		h.toMainMenu();
		OptionMenu m = menu(h);
		assertTrue(m.hasItem(-10));
		assertFalse(m.hasItem(2));
		choose(h, -10);
		assertEquals(11, h.field("menuId"));
		h.key(18);
		assertEquals(-10, m.getSelectedId());
		// After 110 s more of harness time the game is still on the menu, and another 10 s ends
		// the demo in state 11.
		h.time += 110000;
		h.run(30);
		assertEquals(3, state());
		h.time += 10000;
		h.run(30);
		assertEquals(11, state());

		// That was launch 1; launches 2 and 3 play, launch 4 ends at once.
		for (int launch = 2; launch <= 4; launch++) {
			h.game.saveSettings();
			h = new GameHarness();
			h.game.demoMode = true;
			h.run(30);
			// Each launch saves settings and starts a new harness: launches 2 and 3 reach the
			// sound prompt (state 1), while launch 4 goes straight to state 11.
			assertEquals(launch < 4 ? 1 : 11, state());
		}
	}

	@Test
	public void paymentPageReturnsUnpaidToCarSelect() throws Exception {
		// With ReturnCode value 0 at 3, car select offers item 13. The finally restores 0 because
		// ReturnCode is static and outlives this harness.
		ReturnCode.setValue(0, (byte) 3);
		try {
			GameHarness h = atMainMenu();
			choose(h, 1);
			OptionMenu m = menu(h);
			assertTrue(m.hasItem(13));
			h.key(5);
			h.key(1);
			// Choosing item 13 opens the payment page (state 101), and leaving it returns to car
			// select with model still 0.
			assertEquals(101, state());
			assertTrue(ReturnCode.ready);
			h.key(1);
			assertEquals(3, state());
			assertEquals(1, h.field("menuId"));
			assertEquals(0, h.game.objects.car.model);
		} finally {
			ReturnCode.setValue(0, (byte) 0);
		}
	}

	@Test
	public void settingsRecordRoundTripAndBadRecords() throws Exception {
		// The record from saveSettings is 361 bytes and carries both a changed setting and
		// highScores byte 319 across a restart.
		GameUtil.deleteRecord("settings.dat");
		GameHarness h = new GameHarness();
		h.run(30);
		int[] defaults = { 3, 1, 2, 2, 1, 0, 0, 0 };
		assertArrayEquals(defaults, h.game.settings);
		h.game.settings[1] = 2;
		h.game.highScores[319] = 7;
		h.game.saveSettings();
		byte[] good = GameUtil.loadRecord("settings.dat", 1);
		assertEquals(361, good.length);

		h = new GameHarness();
		h.run(30);
		assertEquals(2, h.game.settings[1]);
		assertEquals(7, h.game.highScores[319]);

		// A changed header byte 3 and a record cut to 20 bytes each make the next start fall back
		// to the defaults.
		byte[] badHeader = (byte[]) good.clone();
		badHeader[3]++;
		byte[][] bad = { badHeader, Arrays.copyOf(good, 20) };
		for (int i = 0; i < bad.length; i++) {
			GameUtil.saveRecord("settings.dat", 1, bad[i]);
			h = new GameHarness();
			h.run(30);
			assertArrayEquals(defaults, h.game.settings);
		}
	}

	@Test
	public void highScoresRankRoundsAndShiftOlderEntriesDown() throws Exception {
		// The 5000 round opens name entry (menu 10), where 2 changes the first letter before 1
		// accepts, and then shows the table (menu 6). The later 7000 round takes first place and
		// shifts the older entry eight bytes down. The zero-cash round skips entry, leaving byte
		// 16, the third entry, at 0.
		GameHarness h = atMainMenu();
		finishRound(h, 5000);
		assertEquals(10, h.field("menuId"));
		h.key(2);
		h.key(1);
		assertEquals(6, h.field("menuId"));
		finishRound(h, 7000);
		h.key(1);
		finishRound(h, 0);
		assertEquals("an empty round is not placed", 6, h.field("menuId"));
		byte[] s = h.game.highScores;
		assertArrayEquals(new byte[] { 0x58, 0x1b, 0, 0, 'A', 'A', 'A', 0, (byte) 0x88, 0x13, 0, 0, 'B', 'A', 'A', 0, 0 },
				Arrays.copyOf(s, 17));

		// Leaving scores that a round opened passes the payment page, then the main menu.
		h.key(18);
		// A table opened by a round passes the payment page (state 101) on its way back to the
		// main menu.
		assertEquals(101, state());
		h.key(1);
		assertEquals(3, state());
		assertEquals(0, h.field("menuId"));
	}

	@Test
	public void menuValuesStayInRangeAndBackKeysLeadBack() throws Exception {
		GameHarness h = atMainMenu();
		choose(h, 4);
		for (int i = 0; i < 6; i++) {
			h.key(5);
		}
		assertEquals(7, h.game.settings[0]);
		h.key(1);
		assertEquals("a value item is not activated", 3, h.field("menuId"));
		h.key(3);
		h.key(4);
		h.key(4);
		assertEquals(0, h.game.settings[1]);

		// Back presses the default button, not the selected one.
		h.game.highScores[0] = 10;
		// With the other button selected by 3, action 18 still dismisses without clearing.
		choose(h, 36);
		h.key(3);
		h.key(18);
		assertFalse(dialog(h).visible);
		assertEquals(10, h.game.highScores[0]);

		// Back from options returns to the main menu with item 4 selected, and back from the main
		// menu opens the exit dialog.
		h.key(18);
		assertEquals(0, h.field("menuId"));
		assertEquals(4, menu(h).getSelectedId());
		h.key(18);
		assertEquals(GameUtil.getString(114), dialog(h).title);
		assertTrue(dialog(h).visible);
	}
}
