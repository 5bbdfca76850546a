package unnamed;

/**
 * Entry of a name of capital letters: up and down change the letter under the cursor, left and
 * right move the cursor, and a letter key typed on the host sets it and moves on.
 */
public final class NameEntry {
	/** Frames of update() per half period of the cursor's blink. */
	private static final int BLINK = 8;

	public String text;

	private final TextRenderer font;
	private final ScreenRect rect = new ScreenRect();
	private final char[] letters;
	private final int colour;
	/** MIDP anchor bits: 1 centred, 8 right, otherwise left. */
	private final int align;
	private int cursor;
	private int frames;

	public NameEntry(TextRenderer font, String text, ScreenRect rect, int length, int colour, int align) {
		this.font = font;
		this.rect.set(rect.x, rect.y, rect.width, rect.height);
		this.letters = new char[length];
		for (int i = 0; i < length; i++) {
			letters[i] = i < text.length() ? text.charAt(i) : 'A';
		}
		this.text = new String(letters);
		this.colour = colour;
		this.align = align;
	}

	/** True when the key was used here. */
	public final boolean handleKey(int keyCode, int action) {
		if (keyCode >= 'a' && keyCode <= 'z') {
			keyCode -= 'a' - 'A';
		}
		if (keyCode >= 'A' && keyCode <= 'Z') {
			letters[cursor] = (char) keyCode;
			if (cursor < letters.length - 1) {
				cursor++;
			}
		} else {
			switch (action) {
			case 2:
				letters[cursor] = letters[cursor] == 'Z' ? 'A' : (char) (letters[cursor] + 1);
				break;
			case 3:
				letters[cursor] = letters[cursor] == 'A' ? 'Z' : (char) (letters[cursor] - 1);
				break;
			case 4:
				if (cursor > 0) {
					cursor--;
				}
				break;
			case 5:
				if (cursor < letters.length - 1) {
					cursor++;
				}
				break;
			default:
				return false;
			}
		}
		text = new String(letters);
		frames = 0;
		return true;
	}

	/** Counts a frame for the cursor's blink. */
	public final void update() {
		frames++;
	}

	/** The letters in equal cells; the cursor's letter is underlined, blinking. */
	public final void paint(GameGraphics g) {
		int cell = font.stringWidth("W") + 4;
		int x = rect.x;
		if ((align & 1) != 0) {
			x = rect.x + (rect.width - cell * letters.length >> 1);
		} else if ((align & 8) != 0) {
			x = rect.x + rect.width - cell * letters.length;
		}
		for (int i = 0; i < letters.length; i++) {
			String s = String.valueOf(letters[i]);
			TextRenderer.drawString(g, s, x + (cell - font.stringWidth(s) >> 1), rect.y, colour);
			if (i == cursor && (frames / BLINK & 1) == 0) {
				g.drawLine(x + 1, rect.y + rect.height - 1, x + cell - 2, rect.y + rect.height - 1, colour);
			}
			x += cell;
		}
	}
}
