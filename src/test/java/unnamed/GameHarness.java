package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import crazytaxi.CTMIDlet;

/**
 * Starts the MIDlet once in the headless emulator, stops its loop, and builds fresh games on the
 * real Platform that a test drives frame by frame with its own clock.
 */
public final class GameHarness {
	public TaxiGame game;
	public int time = 100000;
	private final GameGraphics graphics = new GameGraphics();

	public static synchronized CTMIDlet midlet() throws Exception {
		boolean starting = Platform.midlet == null;
		if (starting) {
			Thread host = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
							"--resizableDevice", "240", "320", "crazytaxi.CTMIDlet" });
				}
			});
			host.setDaemon(true);
			host.start();
		}
		for (int i = 0; i < 200 && (Platform.midlet == null || ((CTMIDlet) Platform.midlet).game == null
				|| starting && !shown((CTMIDlet) Platform.midlet)); i++) {
			Thread.sleep(50);
		}
		CTMIDlet midlet = (CTMIDlet) Platform.midlet;
		midlet.game.deactivate();
		Thread.sleep(100);
		return midlet;
	}

	/**
	 * Whether the MIDlet's game runs on its shown screen. Showing the screen activates the game, so
	 * deactivating it any earlier would not stop its loop.
	 */
	private static boolean shown(CTMIDlet midlet) {
		javax.microedition.lcdui.Displayable current = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
		return midlet.game.active && current != null && current.isShown();
	}

	/** A new game on a new Platform, initialised as the MIDlet does, its loop not started. */
	public GameHarness() throws Exception {
		midlet();
		game = new TaxiGame(new Platform());
		game.init();
		graphics.graphics = Image.createImage(240, 320).getGraphics();
	}

	/** Runs frames of 30 ms, painting each one, for ms milliseconds. */
	public void run(int ms) throws Exception {
		for (int t = 0; t < ms; t += 30) {
			time += 30;
			game.update(time);
			game.paint(graphics);
		}
	}

	/** Presses a key as Platform does, which also makes the action the pending key. */
	public void key(int action) throws Exception {
		Platform.pendingKey = action;
		press(action);
	}

	/** Answers the sound prompt with yes, waits out the splash and the loading, and presses a key. */
	public void toMainMenu() throws Exception {
		run(4500);
		key(1);
		run(60);
		// The splash is timed on the wall clock.
		Thread.sleep(2100);
		run(600);
		key(1);
		run(300);
	}

	/** A private field of the game. */
	public Object field(String name) throws Exception {
		java.lang.reflect.Field f = TaxiGame.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/** Presses and releases a key action, then lets a frame pass. */
	public void press(int action) throws Exception {
		game.handleKey(0, action);
		game.handleKeyRelease(0, action);
		run(30);
	}
}
