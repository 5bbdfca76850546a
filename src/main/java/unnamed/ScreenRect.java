package unnamed;

/** A rectangle on the screen in pixels. */
public final class ScreenRect {
	public int x;
	public int y;
	public int width;
	public int height;

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Takes src shrunk by dx on the left and right and by dy on the top and bottom. */
	public final void setInset(ScreenRect src, int dx, int dy) {
		set(src.x + dx, src.y + dy, src.width - (dx << 1), src.height - (dy << 1));
	}
}
