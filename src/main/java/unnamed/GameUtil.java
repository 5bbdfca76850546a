package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Resources, strings, records, clocks and 16.16 fixed point maths. */
public final class GameUtil {
	private static final long START = System.currentTimeMillis();
	private static final Random RANDOM = new Random();
	private static String[] strings;

	private GameUtil() {
	}

	/** Image N is /res/N.png. */
	public static Image loadImage(int id, boolean flag) throws IOException {
		return Image.createImage("/res/" + id + ".png");
	}

	/** Fonts are drawn with the system font; the bitmap and metrics ids name no file of their own. */
	public static TextRenderer loadFont(int image, int colour, int metrics, boolean flag) {
		return new TextRenderer();
	}

	/** Image N with its frame table /res/F.txt, one "x y width height" line a frame. */
	public static TileSheet loadTileSheet(int image, int colour, int frameTable, boolean flag) throws IOException {
		String[] lines = readLines("/res/" + frameTable + ".txt");
		int[][] frames = new int[lines.length][4];
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			for (int j = 0; j < 4; j++) {
				int space = line.indexOf(' ');
				String part = space < 0 ? line : line.substring(0, space);
				frames[i][j] = Integer.parseInt(part);
				line = space < 0 ? "" : line.substring(space + 1).trim();
			}
		}
		return new TileSheet(loadImage(image, flag), frames);
	}

	/** Ends the loading of the fonts by reading the string table they will draw. */
	public static void finishLoading() throws IOException {
		if (strings == null) {
			strings = readLines("/res/strings.txt");
		}
	}

	public static byte[] loadResource(String path) throws IOException {
		InputStream in = GameUtil.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("missing resource " + path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			close(in);
		}
	}

	private static String[] readLines(String path) throws IOException {
		String text = new String(loadResource(path), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** String N is line N of /res/strings.txt; "\n" in it breaks the line. */
	public static String getString(int id) {
		try {
			finishLoading();
		} catch (IOException ex) {
			ex.printStackTrace();
			return "";
		}
		if (id < 0 || id >= strings.length) {
			return "";
		}
		String s = strings[id];
		int i;
		while ((i = s.indexOf("\\n")) >= 0) {
			s = s.substring(0, i) + '\n' + s.substring(i + 2);
		}
		return s;
	}

	/** The game clock in ms. */
	public static int getTime() {
		return (int) (System.currentTimeMillis() - START);
	}

	/** The wall clock in ms. */
	public static int getRealTime() {
		return (int) System.currentTimeMillis();
	}

	public static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void close(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/** Stops the sound before the game closes. */
	public static void shutdown() {
		Platform.stopSound();
	}

	/** Keeps the bytes as the given record of store name. */
	public static void saveRecord(String name, int record, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() < record) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(record, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/** The bytes of the record, or null when the store or record is missing. */
	public static byte[] loadRecord(String name, int record) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() < record ? null : store.getRecord(record);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
			// no such store: nothing to delete
		}
	}

	public static boolean recordExists(String name) {
		return loadRecord(name, 1) != null;
	}

	public static int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	public static int fixedDiv(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	/** Sine of an angle in 16.16 radians. */
	public static int fixedSin(int angle) {
		return (int) (Math.sin(angle / 65536.0) * 65536);
	}

	public static int fixedCos(int angle) {
		return (int) (Math.cos(angle / 65536.0) * 65536);
	}

	/** The angle of (x, y) in 16.16 radians. */
	public static int fixedAtan2(int y, int x) {
		return (int) (Math.atan2(y, x) * 65536);
	}

	public static float toFloat(int a) {
		return a / 65536f;
	}

	/** A random number in [0, n). */
	public static int random(int n) {
		return (RANDOM.nextInt() >>> 1) % n;
	}

	/** Cents as dollars and cents: 1234 gives "$12.34". */
	public static String formatCash(int cents) {
		int rest = cents % 100;
		return "$" + cents / 100 + (rest < 10 ? ".0" : ".") + rest;
	}
}
