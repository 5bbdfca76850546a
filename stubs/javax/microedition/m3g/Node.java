/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

public class Node extends Transformable {
	private boolean renderingEnabled = true;
	/** The group holding this node, or null. */
	Group parent;

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}
}
