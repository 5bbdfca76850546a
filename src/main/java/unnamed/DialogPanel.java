package unnamed;

import java.io.IOException;

/**
 * A framed box with a title, a scrollable message and a column of buttons. Pressing a button
 * closes the dialog, then sends onMenuEvent(0, action, 0) to the listener, which draws the frame.
 */
public final class DialogPanel extends Panel {
	/** Style bit: the listener draws the frame (drawBorder); without it the box is a plain fill. */
	private static final int STYLE_FRAMED = 1;
	private static final int PLAIN_FILL = 0xff404040;
	private static final int SHADOW_COLOUR = 0xff000000;
	private static final int MAX_BUTTONS = 4;
	/** The scroll arrows blink with this half period in ms. */
	private static final int BLINK = 300;

	public String title;
	public String message;
	/** The action pressed by the back key. */
	public int defaultAction;
	public boolean visible;
	/** A modal dialog shades the screen behind it. */
	public boolean modal;
	/** MIDP anchor bits: 1 centred, 8 right, otherwise left. */
	public int titleAlign;
	public int messageAlign;

	/** MIDP anchor bits placing the box on the screen: 1 centred across, 2 centred down. */
	private int alignment;
	private int positionX;
	private int positionY;
	private int titleColour;
	private int messageColour;
	private int arrowUp;
	private int arrowDown;
	private TextRenderer titleFont;
	private TextRenderer messageFont;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;
	/** The message's indent and its gap below the title. */
	private int textOffsetX;
	private int textOffsetY;
	private int buttonPaddingX;
	private int buttonPaddingY;
	private int buttonSpacingX;
	private int buttonSpacingY;

	private final int[] actions = new int[MAX_BUTTONS];
	private final int[] labels = new int[MAX_BUTTONS];
	private int buttonCount;
	private int selected;
	/** The message wrapped for the current width, and the first line shown. */
	private String[] lines;
	private String wrappedMessage;
	private int wrappedWidth;
	private int firstLine;
	private int visibleLines = 1;
	private int age;

	private final ScreenRect rect = new ScreenRect();

	public final void setAlignment(int a) {
		alignment = a;
	}

	public final void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
	}

	public final void setColors(int titleText, int messageText) {
		titleColour = titleText;
		messageColour = messageText;
	}

	public final void setArrowFrames(int up, int down) {
		arrowUp = up;
		arrowDown = down;
	}

	public final void setFonts(TextRenderer titleText, TextRenderer messageText) {
		titleFont = titleText;
		messageFont = messageText;
	}

	public final void setMargins(int left, int top, int right, int bottom) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
	}

	public final void setTextOffset(int x, int y) {
		textOffsetX = x;
		textOffsetY = y;
	}

	public final void setButtonPadding(int x, int y) {
		buttonPaddingX = x;
		buttonPaddingY = y;
	}

	public final void setButtonSpacing(int x, int y) {
		buttonSpacingX = x;
		buttonSpacingY = y;
	}

	/** Adds a button (kind 0, the only kind) sending action; label -1 shows no text. */
	public final void addButton(int kind, int action, int label) {
		if (buttonCount < MAX_BUTTONS) {
			actions[buttonCount] = action;
			labels[buttonCount] = label;
			buttonCount++;
		}
	}

	/** Shows the dialog with its first button selected and the message at its top. */
	public final void open() {
		visible = true;
		selected = 0;
		firstLine = 0;
		age = 0;
	}

	/** Hides the dialog and drops its buttons. */
	public final void close() {
		visible = false;
		buttonCount = 0;
	}

	/** 0 presses the selected button, 1/2 next/previous button, 3/4 scroll down/up, 5 presses defaultAction. */
	public final void handleAction(int a) throws IOException {
		if (!visible) {
			return;
		}
		switch (a) {
		case 0:
			if (buttonCount > 0) {
				press(actions[selected]);
			}
			return;
		case 1:
			if (selected < buttonCount - 1) {
				selected++;
			}
			return;
		case 2:
			if (selected > 0) {
				selected--;
			}
			return;
		case 3:
			if (lines != null && firstLine + visibleLines < lines.length) {
				firstLine++;
			}
			return;
		case 4:
			if (firstLine > 0) {
				firstLine--;
			}
			return;
		case 5:
			press(defaultAction);
			return;
		default:
			return;
		}
	}

	private void press(int action) throws IOException {
		close();
		listener.onMenuEvent(0, action, 0);
	}

	/** Times the blinking of the scroll arrows. */
	public final void update(int ms) {
		age += ms;
	}

	public final void paint(GameGraphics g) {
		if (!visible) {
			return;
		}
		int screenWidth = Platform.getWidth();
		int screenHeight = Platform.getHeight();
		if (modal) {
			for (int y = 0; y < screenHeight; y += 2) {
				g.drawLine(0, y, screenWidth - 1, y, SHADOW_COLOUR);
			}
		}
		int x = (alignment & 1) != 0 ? (screenWidth - width >> 1) + positionX : positionX;
		int y = (alignment & 2) != 0 ? (screenHeight - height >> 1) + positionY : positionY;
		rect.set(x, y, width, height);
		int top = y;
		if ((style & STYLE_FRAMED) != 0) {
			// The frame lies around the box, with a bar of two rows on top. drawBorder leaves
			// rect.y below the first row; the fill starts as far again below it.
			listener.drawBorder(g, rect);
			top = (rect.y << 1) - y;
		} else {
			g.fillRect(rect, PLAIN_FILL);
		}
		int left = x + marginLeft;
		int right = x + width - marginRight;
		int textTop = top + marginTop;
		int bottom = y + height - marginBottom;

		// Buttons stand in a column at the bottom, set in from the sides by the horizontal
		// spacing; unlabelled ones take no room.
		int buttonHeight = messageFont.height + (buttonPaddingY << 1);
		for (int i = buttonCount - 1; i >= 0; i--) {
			if (labels[i] < 0) {
				continue;
			}
			bottom -= buttonHeight;
			rect.set(left + buttonSpacingX, bottom, right - left - (buttonSpacingX << 1), buttonHeight);
			paintButton(g, i, rect);
			bottom -= buttonSpacingY;
		}

		if (title != null) {
			drawAligned(g, titleFont, title, left, right, textTop, titleAlign, titleColour);
			textTop += titleFont.height + textOffsetY;
		}
		if (message == null) {
			return;
		}
		int textLeft = left + textOffsetX;
		int textRight = right - textOffsetX;
		sheet.setFrame(arrowUp);
		int arrowWidth = sheet.getFrameWidth();
		wrap(textRight - textLeft - arrowWidth);
		visibleLines = Math.max(1, (bottom - textTop) / messageFont.height);
		if (firstLine > Math.max(0, lines.length - visibleLines)) {
			firstLine = Math.max(0, lines.length - visibleLines);
		}
		int lineY = textTop;
		for (int i = firstLine; i < lines.length && i < firstLine + visibleLines; i++) {
			drawAligned(g, messageFont, lines[i], textLeft, textRight - arrowWidth, lineY, messageAlign, messageColour);
			lineY += messageFont.height;
		}
		if ((age / BLINK & 1) == 0) {
			if (firstLine > 0) {
				sheet.draw(g, textRight - arrowWidth, textTop);
			}
			if (firstLine + visibleLines < lines.length) {
				sheet.setFrame(arrowDown);
				sheet.draw(g, textRight - sheet.getFrameWidth(), textTop + visibleLines * messageFont.height - sheet.getFrameHeight());
			}
		}
	}

	private void paintButton(GameGraphics g, int i, ScreenRect r) {
		if (i == selected) {
			paintHighlight(g, r);
		}
		drawAligned(g, messageFont, GameUtil.getString(labels[i]), r.x + buttonPaddingX, r.x + r.width - buttonPaddingX, r.y + buttonPaddingY, 1, messageColour);
	}

	/** Wraps the message to width, once for each message and width. */
	private void wrap(int lineWidth) {
		if (message == wrappedMessage && lineWidth == wrappedWidth && lines != null) {
			return;
		}
		lines = TextBox.wrap(messageFont, message, lineWidth);
		wrappedMessage = message;
		wrappedWidth = lineWidth;
	}

	private static void drawAligned(GameGraphics g, TextRenderer f, String s, int left, int right, int y, int align, int colour) {
		int x = left;
		if ((align & 1) != 0) {
			x = left + (right - left - f.stringWidth(s) >> 1);
		} else if ((align & 8) != 0) {
			x = right - f.stringWidth(s);
		}
		TextRenderer.drawString(g, s, x + 1, y + 1, SHADOW_COLOUR);
		TextRenderer.drawString(g, s, x, y, colour);
	}
}
