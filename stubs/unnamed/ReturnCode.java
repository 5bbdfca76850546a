/*
 * Stand-in for the SMS billing module (a billing service, not rebuilt). It never sells anything:
 * its page says that no purchase can be made, update answers "not bought" once a key arrives, and
 * value 0 stays below 3 unless a test sets it, so every purchase check stays in force. The values
 * are bytes kept in a record store, as the module kept its purchase state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ReturnCode {
	private static final String STORE = "returncode.dat";
	private static final int VALUE_COUNT = 8;
	private static final String[] PAGE = { "购买", "本版本无法购买。", "按确定键返回。" };

	/** Set to 0 by the game before the page opens; 1 once the page is drawn. */
	public static int step;
	/** True once the page is drawn and the game may draw its soft keys. */
	public static boolean ready;
	/** The page shown: 0, the only page, has a single (confirm) soft key. */
	public static int page;

	/** Value i, 0 when never set. */
	public static int getValue(int i) {
		byte[] values = GameUtil.loadRecord(STORE, 1);
		return values == null || i >= values.length ? 0 : values[i];
	}

	public static void setValue(int i, byte b) {
		byte[] values = GameUtil.loadRecord(STORE, 1);
		if (values == null) {
			values = new byte[VALUE_COUNT];
		}
		values[i] = b;
		try {
			GameUtil.saveRecord(STORE, 1, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 0 while waiting, 1 (not bought) once a key bit arrives after the page is shown; never 2
	 * (bought). Keys before that, such as the one that opened the page, are dropped.
	 */
	public static int update(int keyBits, int unused, int payMode) {
		return ready && keyBits != 0 ? 1 : 0;
	}

	/** Draws the page in the w x h box whose top centre is x, y. */
	public static void paint(Graphics g, int x, int y, int w, int h, int payMode) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setColor(0xffffff);
		g.fillRect(x - (w >> 1), y, w, h);
		g.setColor(0x000000);
		g.drawRect(x - (w >> 1), y, w - 1, h - 1);
		g.setFont(font);
		int lineY = y + font.getHeight();
		for (int i = 0; i < PAGE.length; i++) {
			g.drawString(PAGE[i], x, lineY, Graphics.HCENTER | Graphics.TOP);
			lineY += font.getHeight() << 1;
		}
		page = 0;
		step = 1;
		ready = true;
	}
}
