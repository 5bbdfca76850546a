/*
 * Stand-in for the SMS billing module (a billing service, not rebuilt). It never sells anything:
 * update answers "not bought" once a key arrives, and value 0 stays below 3, so every purchase
 * check stays in force. TODO(ui): values in a record store, the page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ReturnCode {
	public static int step;
	public static boolean ready;
	public static int page;

	public static int getValue(int i) { return 0; }
	public static void setValue(int i, byte b) {}
	public static int update(int keyBits, int a, int payMode) { return keyBits != 0 ? 1 : 0; }
	public static void paint(Graphics g, int x, int y, int w, int h, int payMode) { ready = true; }
}
