package unnamed;

import java.io.IOException;

/**
 * The menu of the front end and the pause screen: a vertical list (layout 0) or one item at a
 * time between a left and a right arrow (layout 2). Items are actions (kind 2) or values (kind 4).
 * Every event goes to the listener's onMenuEvent(kind, id, value).
 */
public final class OptionMenu extends Panel {
	/** Style bit: the selected item stands on the background frame. */
	private static final int STYLE_HIGHLIGHT = 1;
	/** Style bit: labels of action items are centred. */
	private static final int STYLE_CENTRED = 2;
	/** Style bit: arrows show where more items lie. */
	private static final int STYLE_ARROWS = 8;
	private static final int TEXT_COLOUR = -1;
	private static final int SHADOW_COLOUR = 0xff000000;
	private static final int MAX_ITEMS = 16;

	/** 0 vertical list, 2 one item at a time. */
	public int layout;
	/** The action that the back key sends. */
	public int backAction;

	private TextRenderer font;
	private TextRenderer selectedFont;
	private int spacingX;
	private int spacingY;
	private int arrowPrevious;
	private int arrowNext;
	private int paddingX;
	private int paddingY;
	private int arrowGap;
	private boolean showPrevious;
	private boolean showNext;
	private boolean loop;
	/** Centre of the menu and the offset of its content. */
	private int centreX;
	private int centreY;
	private int offsetX;
	private int offsetY;

	/** Slide-in: the side it comes from (a key action), its start in 1/1000 of the screen, its length. */
	private int slideFrom;
	private int slideStart;
	private int slideTime;
	private boolean slideEnabled;
	private int slideElapsed;

	private final int[] kinds = new int[MAX_ITEMS];
	private final int[] ids = new int[MAX_ITEMS];
	private final int[] labels = new int[MAX_ITEMS];
	private final int[] valueBases = new int[MAX_ITEMS];
	private final int[] valueCounts = new int[MAX_ITEMS];
	private final int[] values = new int[MAX_ITEMS];
	private int count;
	private int selected;
	/** The first row shown in layout 0. */
	private int top;
	private int itemHeight;
	private int visibleRows;

	private final ScreenRect box = new ScreenRect();

	public final void setSpacing(int x, int y) {
		spacingX = x;
		spacingY = y;
	}

	public final void setArrowFrames(int previous, int next) {
		arrowPrevious = previous;
		arrowNext = next;
	}

	/** Space around a label inside its box, and between a box and the arrows. */
	public final void setPadding(int x, int y, int arrow) {
		paddingX = x;
		paddingY = y;
		arrowGap = arrow;
	}

	/** Whether the arrows towards the previous and the next item are drawn. */
	public final void setNavigation(boolean previous, boolean next) {
		showPrevious = previous;
		showNext = next;
	}

	public final void setFonts(TextRenderer normal, TextRenderer selectedItem) {
		font = normal;
		selectedFont = selectedItem;
	}

	public final void setAnimation(int from, int start, int time, boolean enabled) {
		slideFrom = from;
		slideStart = start;
		slideTime = time;
		slideEnabled = enabled;
	}

	public final void setLayout(int l) {
		layout = l;
	}

	public final void setPosition(int x, int y) {
		centreX = x;
		centreY = y;
	}

	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public final void setLoop(boolean b) {
		loop = b;
	}

	public final void clear() {
		count = 0;
		selected = 0;
		top = 0;
	}

	/** Kind 2: an action passing value on; kind 4: a value 0..valueCount-1 shown as string valueBase + value. */
	public final void addItem(int kind, int id, int label, int valueBase, int valueCount, int value) {
		if (count == MAX_ITEMS) {
			return;
		}
		kinds[count] = kind;
		ids[count] = id;
		labels[count] = label;
		valueBases[count] = valueBase;
		valueCounts[count] = valueCount;
		values[count] = value;
		count++;
	}

	/** Lays the items out, selects the first one and starts the slide-in. */
	public final void build() {
		itemHeight = Math.max(font.height, selectedFont.height) + (paddingY << 1);
		visibleRows = Math.max(1, (height + spacingY) / (itemHeight + spacingY));
		selected = 0;
		top = 0;
		slideElapsed = slideEnabled ? 0 : slideTime;
	}

	/** Selects the item with that id, if there is one. */
	public final void select(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				try {
					setSelected(i);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return;
			}
		}
	}

	public final boolean hasItem(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}

	/** The id of the selected item, or -1 when the menu is empty. */
	public final int getSelectedId() {
		return count == 0 ? -1 : ids[selected];
	}

	/** The height the items take on the screen. */
	public final int getHeight() {
		if (layout == 2) {
			return itemHeight;
		}
		int rows = Math.min(count, visibleRows);
		return rows * itemHeight + Math.max(0, rows - 1) * spacingY;
	}

	/** 0 activate, 1 next, 2 previous, 3 value up, 4 value down, 5 back. */
	public final void handleAction(int a) throws IOException {
		switch (a) {
		case 0:
			if (count > 0 && kinds[selected] == 2) {
				listener.onMenuEvent(0, ids[selected], values[selected]);
			}
			return;
		case 1:
		case 2:
			if (count == 0) {
				return;
			}
			int next = selected + (a == 1 ? 1 : -1);
			if (next < 0 || next >= count) {
				if (!loop) {
					return;
				}
				next = (next + count) % count;
			}
			setSelected(next);
			return;
		case 3:
		case 4:
			if (count == 0 || kinds[selected] != 4) {
				return;
			}
			int value = values[selected] + (a == 3 ? 1 : -1);
			if (value < 0 || value >= valueCounts[selected]) {
				return;
			}
			values[selected] = value;
			listener.onMenuEvent(4, ids[selected], value);
			return;
		case 5:
			listener.onMenuEvent(0, backAction, 0);
			return;
		default:
			return;
		}
	}

	private void setSelected(int index) throws IOException {
		if (index == selected) {
			return;
		}
		selected = index;
		if (selected < top) {
			top = selected;
		} else if (selected >= top + visibleRows) {
			top = selected - visibleRows + 1;
		}
		listener.onMenuEvent(2, ids[selected], values[selected]);
	}

	/** Runs the slide-in. */
	public final void update(int ms) {
		if (slideElapsed < slideTime) {
			slideElapsed = Math.min(slideTime, slideElapsed + ms);
		}
	}

	public final void paint(GameGraphics g) {
		if (count == 0) {
			return;
		}
		// The slide-in eases out: the offset shrinks with the square of the time left.
		int dx = offsetX;
		int dy = offsetY;
		if (slideElapsed < slideTime) {
			int left = slideTime - slideElapsed;
			int along = left * left / slideTime;
			boolean across = slideFrom == 4 || slideFrom == 5;
			int distance = (across ? Platform.getWidth() : Platform.getHeight()) * slideStart / 1000 * along / slideTime;
			if (slideFrom == 4 || slideFrom == 2) {
				distance = -distance;
			}
			if (across) {
				dx += distance;
			} else {
				dy += distance;
			}
		}
		g.translate(dx, dy);
		if (layout == 2) {
			paintSingle(g);
		} else {
			paintList(g);
		}
		g.translate(-dx, -dy);
	}

	/** Layout 2: the selected item, with arrows where the previous and next items lie. */
	private void paintSingle(GameGraphics g) {
		int x = centreX - (width >> 1);
		int y = centreY - (itemHeight >> 1);
		int arrowWidth = 0;
		if ((style & STYLE_ARROWS) != 0) {
			sheet.setFrame(arrowPrevious);
			arrowWidth = sheet.getFrameWidth() + arrowGap;
			if (showPrevious && (loop || selected > 0)) {
				sheet.draw(g, x, centreY - (sheet.getFrameHeight() >> 1));
			}
			sheet.setFrame(arrowNext);
			if (showNext && (loop || selected < count - 1)) {
				sheet.draw(g, x + width - sheet.getFrameWidth(), centreY - (sheet.getFrameHeight() >> 1));
			}
		}
		box.set(x + arrowWidth + spacingX, y, width - ((arrowWidth + spacingX) << 1), itemHeight);
		paintItem(g, selected, box, true);
	}

	/** Layout 0: the rows that fit, centred in the menu's box. */
	private void paintList(GameGraphics g) {
		int rows = Math.min(count - top, visibleRows);
		int y = centreY - (getHeight() >> 1);
		for (int i = 0; i < rows; i++) {
			box.set(centreX - (width >> 1), y, width, itemHeight);
			paintItem(g, top + i, box, top + i == selected);
			y += itemHeight + spacingY;
		}
		if ((style & STYLE_ARROWS) != 0) {
			sheet.setFrame(arrowPrevious);
			int arrowX = centreX - (sheet.getFrameWidth() >> 1);
			int listTop = centreY - (getHeight() >> 1);
			if (showPrevious && top > 0) {
				sheet.draw(g, arrowX, listTop - arrowGap - sheet.getFrameHeight());
			}
			sheet.setFrame(arrowNext);
			if (showNext && top + rows < count) {
				sheet.draw(g, arrowX, listTop + getHeight() + arrowGap);
			}
		}
	}

	private void paintItem(GameGraphics g, int i, ScreenRect r, boolean isSelected) {
		if (isSelected && (style & STYLE_HIGHLIGHT) != 0) {
			paintHighlight(g, r);
		}
		TextRenderer f = isSelected ? selectedFont : font;
		String label = GameUtil.getString(labels[i]);
		int textY = r.y + (r.height - f.height >> 1);
		if (kinds[i] == 4) {
			String value = GameUtil.getString(valueBases[i] + values[i]);
			drawText(g, label, r.x + paddingX, textY);
			drawText(g, value, r.x + r.width - paddingX - f.stringWidth(value), textY);
		} else if ((style & STYLE_CENTRED) != 0) {
			drawText(g, label, r.x + (r.width - f.stringWidth(label) >> 1), textY);
		} else {
			drawText(g, label, r.x + paddingX, textY);
		}
	}

	/** Text with a dark shadow, readable on any background. */
	private static void drawText(GameGraphics g, String s, int x, int y) {
		TextRenderer.drawString(g, s, x + 1, y + 1, SHADOW_COLOUR);
		TextRenderer.drawString(g, s, x, y, TEXT_COLOUR);
	}
}
