package crazytaxi;

import javax.microedition.midlet.MIDlet;

import unnamed.Platform;
import unnamed.TaxiGame;

/**
 * The MIDlet: creates the platform and the game on the first start, and passes pause, resume and
 * destroy on to the game.
 */
public final class CTMIDlet extends MIDlet {

	/** Set when the game asks the host to close it. */
	public static boolean exitRequested = false;

	public TaxiGame game;
	private Platform platform;

	protected void startApp() {
		if (game != null) {
			game.activate();
			return;
		}
		Platform.midlet = this;
		platform = new Platform();
		game = new TaxiGame(platform);
		try {
			game.init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		game.activate();
		platform.start(game);
	}

	protected void pauseApp() {
		if (game == null) {
			return;
		}
		try {
			game.onPause();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		game.deactivate();
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.saveSettings();
		}
	}
}
