package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing helpers over an lcdui Graphics; colours are 0xAARRGGBB with the alpha ignored. */
public final class GameGraphics {
	public Graphics graphics;

	private final int[] clipStack = new int[32];
	private int clipDepth;

	/** Fills rect, or the whole clip when rect is null. */
	public final void fillRect(ScreenRect rect, int colour) {
		graphics.setColor(colour & 0xffffff);
		if (rect == null) {
			graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		} else {
			graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
	}

	public final void fillFramedRect(ScreenRect rect, int fill, int frame) {
		fillRect(rect, fill);
		graphics.setColor(frame & 0xffffff);
		graphics.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
	}

	public final void drawImage(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int colour) {
		graphics.setColor(colour & 0xffffff);
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	/** Sets the clip to rect, or to the whole screen when rect is null. */
	public final void setClip(ScreenRect rect) {
		if (rect == null) {
			graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), Platform.getWidth(), Platform.getHeight());
		} else {
			graphics.setClip(rect.x, rect.y, rect.width, rect.height);
		}
	}

	public final void clipRect(ScreenRect rect) {
		graphics.clipRect(rect.x, rect.y, rect.width, rect.height);
	}

	public final void saveClip() {
		clipStack[clipDepth++] = graphics.getClipX();
		clipStack[clipDepth++] = graphics.getClipY();
		clipStack[clipDepth++] = graphics.getClipWidth();
		clipStack[clipDepth++] = graphics.getClipHeight();
	}

	/** Restores the last saved clip, or the whole screen when none is saved. */
	public final void restoreClip() {
		if (clipDepth == 0) {
			setClip(null);
			return;
		}
		clipDepth -= 4;
		graphics.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
	}
}
