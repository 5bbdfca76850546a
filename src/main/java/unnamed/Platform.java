package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The host side of the game: a full-screen canvas that forwards paint and keys, the 30 ms game
 * loop, the sound slots and vibration.
 */
public final class Platform implements Runnable {

	public static MIDlet midlet;

	/** The action of the last key pressed, until readPendingKey takes it. */
	public static int pendingKey;

	private static Screen screen;
	private static ScreenRect clip;
	private static final Player[] sounds = new Player[4];
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = true;

	private TaxiGame game;
	private volatile boolean running;

	/** The canvas: lcdui's instance getWidth() would hide Platform's static one. */
	private final class Screen extends Canvas {
		private final GameGraphics gameGraphics = new GameGraphics();

		Screen() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			if (game == null) {
				return;
			}
			gameGraphics.graphics = g;
			gameGraphics.setClip(clip);
			game.paint(gameGraphics);
		}

		protected void keyPressed(int keyCode) {
			int action = toAction(keyCode);
			pendingKey = action;
			try {
				game.handleKey(keyCode, action);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		protected void keyReleased(int keyCode) {
			try {
				game.handleKeyRelease(keyCode, toAction(keyCode));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		protected void showNotify() {
			if (game != null) {
				game.activate();
			}
		}

		protected void hideNotify() {
			if (game != null) {
				game.deactivate();
			}
		}

		/** Maps a raw key code to the game's actions: 1 fire, 2-5 directions, 17/18 soft keys. */
		private int toAction(int keyCode) {
			if (keyCode == -6) {
				return 17;
			}
			if (keyCode == -7) {
				return 18;
			}
			int gameAction;
			try {
				gameAction = getGameAction(keyCode);
			} catch (IllegalArgumentException ex) {
				return 0;
			}
			switch (gameAction) {
			case FIRE:
				return 1;
			case UP:
				return 2;
			case DOWN:
				return 3;
			case LEFT:
				return 4;
			case RIGHT:
				return 5;
			default:
				return 0;
			}
		}
	}

	public Platform() {
		screen = new Screen();
	}

	/** Shows the canvas and starts the loop that updates and paints the game. */
	public final void start(TaxiGame taxiGame) {
		game = taxiGame;
		Display.getDisplay(midlet).setCurrent(screen);
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		while (running) {
			long frameStart = System.currentTimeMillis();
			if (game.active) {
				try {
					game.update(GameUtil.getTime());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				screen.repaint();
				screen.serviceRepaints();
			}
			long wait = 30 - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/** Ends the loop and closes the MIDlet. */
	public final void exit() {
		running = false;
		stopSound();
		midlet.notifyDestroyed();
	}

	public static int readPendingKey() {
		int key = pendingKey;
		pendingKey = 0;
		return key;
	}

	public static int getWidth() {
		return screen.getWidth();
	}

	public static int getHeight() {
		return screen.getHeight();
	}

	/** The clip for the next paint; null is the whole screen. */
	public static void setClip(ScreenRect rect) {
		clip = rect;
	}

	public static void loadSound(int slot, int id) {
		freeSound(slot);
		InputStream in = Platform.class.getResourceAsStream("/res/" + id + ".mid");
		if (in == null) {
			return;
		}
		try {
			Player player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			sounds[slot] = player;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void freeSound(int slot) {
		if (sounds[slot] != null) {
			sounds[slot].close();
			sounds[slot] = null;
		}
	}

	/** Plays a slot from the start; loops -1 repeats it until stopped. */
	public static void playSound(int slot, int loops) {
		Player player = sounds[slot];
		if (!soundEnabled || player == null) {
			return;
		}
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(TaxiGame.soundVolume);
			}
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean isPlaying(int slot) {
		return sounds[slot] != null && sounds[slot].getState() == Player.STARTED;
	}

	public static void stopSound() {
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				try {
					sounds[i].stop();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static void pauseAudio() {
		stopSound();
	}

	/** Sound off stops what plays and refuses to play until it is on again. */
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) {
			stopSound();
		}
	}

	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	public static boolean canVibrate() {
		return vibrationEnabled && midlet != null;
	}

	public static void vibrate(int ms) {
		if (canVibrate()) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}
}
