package unnamed;

/** TODO(ui): skeleton. */
public final class NameEntry {
	public String text;
	public NameEntry(TextRenderer font, String text, ScreenRect rect, int length, int a, int b) { this.text = text; }
	public final boolean handleKey(int keyCode, int action) { return false; }
	public final void update() {}
	public final void paint(GameGraphics g) {}
}
