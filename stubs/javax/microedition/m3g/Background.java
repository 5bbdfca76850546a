/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

/** The colour a world is cleared to before it is drawn. */
public class Background {
	private int color;

	/** 0xAARRGGBB. */
	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}
}
