package unnamed;

import java.util.Vector;

/**
 * A page of text wrapped to a rectangle, scrolled a line at a time, with arrows where more text
 * lies above or below.
 */
public final class TextBox {
	private final TextRenderer font;
	final String[] lines;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final TileSheet sheet;
	private final int upFrame;
	private final int downFrame;
	private final int colour;
	/** MIDP anchor bits: 1 centred, 8 right, otherwise left. */
	private final int align;
	final int visibleLines;
	int firstLine;

	/** The rect is copied; the text is wrapped beside the arrows' column. */
	public TextBox(TextRenderer font, String text, ScreenRect rect, TileSheet sheet, int upFrame, int downFrame, int colour, int align) {
		this.font = font;
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
		this.sheet = sheet;
		this.upFrame = upFrame;
		this.downFrame = downFrame;
		this.colour = colour;
		this.align = align;
		sheet.setFrame(upFrame);
		this.lines = wrap(font, text, width - sheet.getFrameWidth());
		this.visibleLines = Math.max(1, height / font.height);
	}

	/**
	 * Splits text into lines no wider than width, character by character (Chinese has no spaces);
	 * a newline always breaks, and a closing punctuation mark may hang past the width.
	 */
	public static String[] wrap(TextRenderer font, String text, int width) {
		Vector result = new Vector();
		int start = 0;
		int length = text.length();
		while (start <= length) {
			int end = start;
			while (end < length && text.charAt(end) != '\n'
					&& (end == start || font.stringWidth(text.substring(start, end + 1)) <= width)) {
				end++;
			}
			// Closing punctuation stays at the end of its line rather than start the next one.
			if (end < length && "，。、！？：；）”".indexOf(text.charAt(end)) >= 0) {
				end++;
			}
			result.addElement(text.substring(start, end));
			if (end < length && text.charAt(end) == '\n') {
				end++;
			} else if (end == length) {
				break;
			}
			start = end;
		}
		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	public final void scrollUp() {
		if (firstLine > 0) {
			firstLine--;
		}
	}

	public final void scrollDown() {
		if (firstLine + visibleLines < lines.length) {
			firstLine++;
		}
	}

	public final void paint(GameGraphics g) {
		int textWidth = width - sheetWidth();
		int lineY = y;
		for (int i = firstLine; i < lines.length && i < firstLine + visibleLines; i++) {
			int lineX = x;
			if ((align & 1) != 0) {
				lineX = x + (textWidth - font.stringWidth(lines[i]) >> 1);
			} else if ((align & 8) != 0) {
				lineX = x + textWidth - font.stringWidth(lines[i]);
			}
			TextRenderer.drawString(g, lines[i], lineX, lineY, colour);
			lineY += font.height;
		}
		if (firstLine > 0) {
			sheet.setFrame(upFrame);
			sheet.draw(g, x + width - sheet.getFrameWidth(), y);
		}
		if (firstLine + visibleLines < lines.length) {
			sheet.setFrame(downFrame);
			sheet.draw(g, x + width - sheet.getFrameWidth(), y + visibleLines * font.height - sheet.getFrameHeight());
		}
	}

	private int sheetWidth() {
		sheet.setFrame(upFrame);
		return sheet.getFrameWidth();
	}
}
