package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;

/** TODO(scene): skeleton. */
public final class SceneView {
	public TaxiGame game;
	public GameSession session;
	public TextRenderer font;
	public Transformable carNode = new Node();
	public Node shadowNode = new Node();
	public Node effectNode = new Node();
	public Node passengerNode = new Node();
	private Camera camera = new Camera();

	public final Camera getCamera() {
		return camera;
	}

	public final void setCamera(Camera c, int yawDegrees) {
	}

	public final boolean load(ObjectManager objects) {
		return true;
	}

	public final void resetScene() {
	}

	public final void update(int ms) {
	}

	public final void paint(GameGraphics g) {
	}

	public final void showMessage(String text, int ms, int colour) {
	}

	public final void setViewMode(int m) {
	}

	public final void clearMarkers() {
	}

	public final void showPassenger(int i) {
	}
}
