package unnamed;

import java.io.IOException;

/** TODO(ui): skeleton. */
public final class DialogPanel {
	public String title;
	public String message;
	public int defaultAction;
	public boolean visible;
	public boolean modal;
	public int titleAlign;
	public int messageAlign;

	public final void setListener(TaxiGame l) {}
	public final void setTileSheet(TileSheet t) {}
	public final void setStyle(int s) {}
	public final void setAlignment(int a) {}
	public final void setPosition(int x, int y) {}
	public final void setSize(int w, int h) {}
	public final void setColors(int a, int b) {}
	public final void setBackground(int a, int b, int c) {}
	public final void setArrowFrames(int a, int b) {}
	public final void setFonts(TextRenderer a, TextRenderer b) {}
	public final void setMargins(int a, int b, int c, int d) {}
	public final void setTextOffset(int a, int b) {}
	public final void setButtonPadding(int a, int b) {}
	public final void setButtonSpacing(int a, int b) {}
	public final void addButton(int kind, int action, int label) {}
	public final void open() { visible = true; }
	public final void close() { visible = false; }
	public final void handleAction(int a) throws IOException {}
	public final void update(int ms) {}
	public final void paint(GameGraphics g) {}
}
