/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

/** The root of a scene: its nodes, the camera it is seen through and its background. */
public class World extends Group {
	private Camera activeCamera;
	private Background background;

	public void setActiveCamera(Camera camera) {
		if (camera == null) {
			throw new NullPointerException();
		}
		activeCamera = camera;
	}

	public Camera getActiveCamera() {
		return activeCamera;
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public Background getBackground() {
		return background;
	}
}
