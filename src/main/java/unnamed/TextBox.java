package unnamed;

/** TODO(ui): skeleton. */
public final class TextBox {
	public TextBox(TextRenderer font, String text, ScreenRect rect, TileSheet sheet, int upFrame, int downFrame, int a, int b) {}
	public final void scrollUp() {}
	public final void scrollDown() {}
	public final void paint(GameGraphics g) {}
}
