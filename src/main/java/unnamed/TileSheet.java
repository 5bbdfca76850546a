package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Frames cut out of one image; each frame is x, y, width, height inside it. */
public final class TileSheet {
	private final Image image;
	private final int[][] frames;
	private int frame;

	public TileSheet(Image image, int[][] frames) {
		this.image = image;
		this.frames = frames;
	}

	public final void setFrame(int index) {
		frame = index;
	}

	public final int getFrameWidth() {
		return frames[frame][2];
	}

	public final int getFrameHeight() {
		return frames[frame][3];
	}

	/** Draws the current frame with its top left at x, y. */
	public final void draw(GameGraphics g, int x, int y) {
		int[] f = frames[frame];
		g.graphics.drawRegion(image, f[0], f[1], f[2], f[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
