package unnamed;

import java.io.IOException;

/** TODO(ui): skeleton. */
public final class OptionMenu {
	public int layout;
	public int backAction;

	public final void setStyle(int s) {}
	public final void setTileSheet(TileSheet t) {}
	public final void setSpacing(int a, int b) {}
	public final void setArrowFrames(int a, int b) {}
	public final void setListener(TaxiGame l) {}
	public final void setBackground(int a, int b, int c) {}
	public final void setPadding(int a, int b, int c) {}
	public final void setNavigation(boolean a, boolean b) {}
	public final void setFonts(TextRenderer a, TextRenderer b) {}
	public final void setAnimation(int a, int b, int c, boolean d) {}
	public final void setLayout(int l) { layout = l; }
	public final void setPosition(int x, int y) {}
	public final void setSize(int w, int h) {}
	public final void setOffset(int x, int y) {}
	public final void setLoop(boolean b) {}
	public final void clear() {}
	public final void addItem(int kind, int id, int label, int valueBase, int valueCount, int value) {}
	public final void build() {}
	public final void select(int id) {}
	public final boolean hasItem(int id) { return false; }
	public final int getSelectedId() { return -1; }
	public final int getHeight() { return 0; }
	public final void handleAction(int a) throws IOException {}
	public final void update(int ms) {}
	public final void paint(GameGraphics g) {}
}
