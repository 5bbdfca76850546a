package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws text with the MIDP system font, the one every renderer measures with. */
public final class TextRenderer {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public final int height = FONT.getHeight();

	public final int stringWidth(String s) {
		return FONT.stringWidth(s);
	}

	/** Draws s with its top left at x, y. */
	public static void drawString(GameGraphics g, String s, int x, int y, int colour) {
		drawStringAnchored(g, s, x, y, colour, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawStringAnchored(GameGraphics g, String s, int x, int y, int colour, int anchor) {
		g.graphics.setFont(FONT);
		g.graphics.setColor(colour & 0xffffff);
		g.graphics.drawString(s, x, y, anchor);
	}
}
