package unnamed;

/**
 * What the menu and the dialog share: the listener that gets their events, the tile sheet, the
 * style bits, the size, and the box behind the selected item.
 */
abstract class Panel {
	TaxiGame listener;
	TileSheet sheet;
	int style;
	int width;
	int height;
	private int backgroundFrame;
	private int backgroundFill;
	private int backgroundOutline;

	public final void setListener(TaxiGame l) {
		listener = l;
	}

	public final void setTileSheet(TileSheet t) {
		sheet = t;
	}

	public final void setStyle(int s) {
		style = s;
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/** The box behind the selected item: frame tiled over it (or fill when frame < 0), then outlined. */
	public final void setBackground(int frame, int fill, int outline) {
		backgroundFrame = frame;
		backgroundFill = fill;
		backgroundOutline = outline;
	}

	final void paintHighlight(GameGraphics g, ScreenRect r) {
		g.saveClip();
		g.clipRect(r);
		if (backgroundFrame >= 0) {
			sheet.setFrame(backgroundFrame);
			for (int ty = r.y; ty < r.y + r.height; ty += sheet.getFrameHeight()) {
				for (int tx = r.x; tx < r.x + r.width; tx += sheet.getFrameWidth()) {
					sheet.draw(g, tx, ty);
				}
			}
		} else {
			g.fillRect(r, backgroundFill);
		}
		g.restoreClip();
		g.graphics.setColor(backgroundOutline & 0xffffff);
		g.graphics.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}
}
