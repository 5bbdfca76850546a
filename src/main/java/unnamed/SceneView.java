package unnamed;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * The drive seen in 3D: a scene graph of the taxi, its shadow and boost effect, the current
 * passenger, the target marker and one node per active unit, and the HUD painted over it.
 * Scene space is world space scaled by 8 and shifted by -262144 on x and z, as TaxiGame places
 * the taxi.
 */
public final class SceneView {
	private static final int SKY_COLOUR = 0xff80b0e0;
	private static final int ARROW_RADIUS = 12;
	private static final int MARKER_HEIGHT = 131072;

	public TaxiGame game;
	public GameSession session;
	public TextRenderer font;
	public Transformable carNode = new Node();
	public Node shadowNode = new Node();
	public Node effectNode = new Node();
	public Node passengerNode = new Node();
	/** Floats over the guidance target. */
	private final Node markerNode = new Node();
	private Camera camera = new Camera();
	private int cameraYawDegrees;
	private World root;
	/** Holds the unit nodes. */
	private final Group traffic = new Group();
	private ObjectManager objects;
	private int loadStep;

	/** The active units and their nodes, in the order of ObjectManager's active list. */
	Unit[] nodeUnits = new Unit[0];
	Node[] unitNodes = new Node[0];
	int nodeCount;
	/** Nodes of units that left the active list, kept for reuse. */
	private Node[] spareNodes = new Node[0];
	private int spareCount;

	/** The passenger whose node is shown, or -1. */
	private int shownPassenger = -1;
	/** While the marker is cleared: the target position it was cleared at. */
	private boolean markerCleared;
	private int clearedX;
	private int clearedZ;

	/** The message shown, or null once its time has run out. */
	String message;
	private int messageTime;
	private int messageColour;

	private final Vector3i arrow = new Vector3i();

	public final Camera getCamera() {
		return camera;
	}

	/** Makes c the camera the world is seen through; yawDegrees is its yaw in whole degrees. */
	public final void setCamera(Camera c, int yawDegrees) {
		if (c != camera) {
			if (root != null) {
				root.removeChild(camera);
				root.addChild(c);
			}
			camera = c;
		}
		if (root != null) {
			root.setActiveCamera(c);
		}
		cameraYawDegrees = yawDegrees;
	}

	/** Builds the scene graph in two steps, one a call; true once it is complete. */
	public final boolean load(ObjectManager objects) {
		this.objects = objects;
		switch (loadStep) {
		case 0:
			root = new World();
			Background background = new Background();
			background.setColor(SKY_COLOUR);
			root.setBackground(background);
			root.addChild(camera);
			root.setActiveCamera(camera);
			setViewMode(0);
			root.addChild((Node) carNode);
			root.addChild(shadowNode);
			root.addChild(effectNode);
			root.addChild(passengerNode);
			root.addChild(markerNode);
			effectNode.setRenderingEnable(false);
			passengerNode.setRenderingEnable(false);
			markerNode.setRenderingEnable(false);
			loadStep++;
			return false;
		case 1:
			root.addChild(traffic);
			rebuildUnitNodes();
			loadStep++;
			return true;
		default:
			return true;
		}
	}

	/** Prepares the scene for a new game. */
	public final void resetScene() {
		message = null;
		messageTime = 0;
		clearMarkers();
		passengerNode.setRenderingEnable(false);
		shownPassenger = -1;
		setViewMode(0);
		if (objects != null) {
			rebuildUnitNodes();
		}
	}

	/** Keeps the unit nodes in step with the active units and ages the message. */
	public final void update(int ms) {
		if (message != null) {
			messageTime -= ms;
			if (messageTime <= 0) {
				message = null;
			}
		}
		if (objects == null) {
			return;
		}
		if (objects.pollChanged()) {
			syncUnitNodes();
		}
		for (int i = 0; i < nodeCount; i++) {
			Unit unit = nodeUnits[i];
			place(unitNodes[i], unit.position.x, unit.position.y, unit.position.z);
			unitNodes[i].setOrientation(GameUtil.toFloat(unit.angle), 0, 1, 0);
		}
		updatePassenger();
		updateMarker();
	}

	private void rebuildUnitNodes() {
		for (int i = 0; i < nodeCount; i++) {
			releaseNode(i);
		}
		nodeCount = 0;
		objects.pollChanged();
		syncUnitNodes();
	}

	/**
	 * Walks the active list: a unit keeps its node, a new unit gets a spare or new one, and the
	 * nodes of units no longer listed go back to the spares.
	 */
	private void syncUnitNodes() {
		// The counts are what changed since the last walk; the list itself is the authority.
		int capacity = nodeCount + objects.takeAddedCount() - objects.takeRemovedCount();
		Unit[] units = new Unit[Math.max(capacity, 4)];
		Node[] nodes = new Node[units.length];
		int count = 0;
		for (Unit unit = objects.getActiveHead(); unit != null; unit = objects.getNext(unit)) {
			if (count == units.length) {
				units = (Unit[]) grow(units, new Unit[count * 2]);
				nodes = (Node[]) grow(nodes, new Node[count * 2]);
			}
			Node node = null;
			for (int i = 0; i < nodeCount; i++) {
				if (nodeUnits[i] == unit) {
					node = unitNodes[i];
					nodeUnits[i] = null;
					break;
				}
			}
			if (node == null) {
				node = spareCount > 0 ? spareNodes[--spareCount] : new Node();
				traffic.addChild(node);
			}
			units[count] = unit;
			nodes[count++] = node;
		}
		for (int i = 0; i < nodeCount; i++) {
			if (nodeUnits[i] != null) {
				releaseNode(i);
			}
		}
		nodeUnits = units;
		unitNodes = nodes;
		nodeCount = count;
	}

	private void releaseNode(int i) {
		traffic.removeChild(unitNodes[i]);
		if (spareCount == spareNodes.length) {
			spareNodes = (Node[]) grow(spareNodes, new Node[spareCount * 2 + 4]);
		}
		spareNodes[spareCount++] = unitNodes[i];
		nodeUnits[i] = null;
	}

	private static Object[] grow(Object[] from, Object[] to) {
		System.arraycopy(from, 0, to, 0, from.length);
		return to;
	}

	/** Places a node at a world position (16.16) in scene space. */
	private static void place(Transformable node, int x, int y, int z) {
		node.setTranslation(GameUtil.toFloat((x << 3) - 262144), GameUtil.toFloat(y << 3), GameUtil.toFloat((z << 3) - 262144));
	}

	/** Keeps the passenger node on the passenger while it is not aboard (TaxiGame seats it then). */
	private void updatePassenger() {
		if (shownPassenger < 0) {
			return;
		}
		Passenger passenger = objects.getPassenger(shownPassenger);
		if (passenger.state == -1) {
			passengerNode.setRenderingEnable(false);
			shownPassenger = -1;
		} else if (passenger.state != 2) {
			place(passengerNode, passenger.x, objects.world.getHeight(passenger.x, passenger.z), passenger.z);
		}
	}

	/** Shows the marker over the target unless it was cleared for this same target. */
	private void updateMarker() {
		Vector3i target = getTarget();
		if (target == null) {
			markerNode.setRenderingEnable(false);
			return;
		}
		if (markerCleared) {
			if (target.x == clearedX && target.z == clearedZ) {
				return;
			}
			markerCleared = false;
		}
		markerNode.setRenderingEnable(true);
		place(markerNode, target.x, objects.world.getHeight(target.x, target.z) + MARKER_HEIGHT, target.z);
		markerNode.setOrientation(cameraYawDegrees, 0, 1, 0);
	}

	/** The guidance target: the session's goal, else the world's while it tracks one, else null. */
	private Vector3i getTarget() {
		if (session != null && session.target != null) {
			return session.target;
		}
		if (objects != null && objects.world.tracking) {
			return objects.world.targetPosition;
		}
		return null;
	}

	/**
	 * Sets dir to the screen direction (x right, y down, length 1.0) from the taxi towards the
	 * target, as seen with the camera's yaw; false when there is no target.
	 */
	final boolean pointArrow(Vector3i dir) {
		Vector3i target = getTarget();
		if (target == null) {
			return false;
		}
		int dx = target.x - objects.car.getX();
		int dz = target.z - objects.car.getZ();
		int yaw = GameUtil.fixedMul(game.cameraYaw, 1144);
		int sin = GameUtil.fixedSin(yaw);
		int cos = GameUtil.fixedCos(yaw);
		// Forward is (-sin, -cos) and right (cos, -sin) in x, z.
		int right = GameUtil.fixedMul(dx, cos) - GameUtil.fixedMul(dz, sin);
		int ahead = -GameUtil.fixedMul(dx, sin) - GameUtil.fixedMul(dz, cos);
		if (right == 0 && ahead == 0) {
			ahead = 65536;
		}
		dir.set(right, -ahead, 0);
		dir.normalize();
		return true;
	}

	/** Renders the world, then the HUD over it. */
	public final void paint(GameGraphics g) {
		if (root != null) {
			Graphics3D g3d = Graphics3D.getInstance();
			g3d.bindTarget(g.graphics);
			try {
				g3d.render(root);
			} finally {
				g3d.releaseTarget();
			}
		}
		if (font == null || session == null) {
			return;
		}
		int width = Platform.getWidth();
		int seconds = (Math.max(session.timeLeft, 0) + 999) / 1000;
		String time = seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
		drawShadowed(g, time, 4, 4, seconds <= 10 ? 0xffff4040 : -1, 20);
		drawShadowed(g, GameUtil.formatCash(session.cash), width - 4, 4, 0xffffff00, 24);
		if (pointArrow(arrow)) {
			drawArrow(g, width >> 1, 4 + ARROW_RADIUS, arrow);
		}
		if (message != null) {
			int y = Platform.getHeight() / 3;
			int start = 0;
			while (start <= message.length()) {
				int end = message.indexOf('\n', start);
				if (end < 0) {
					end = message.length();
				}
				drawShadowed(g, message.substring(start, end), width >> 1, y, messageColour, 17);
				y += font.height;
				start = end + 1;
			}
		}
	}

	/** Text with a one-pixel shadow in the opposite brightness, so it reads on any background. */
	private static void drawShadowed(GameGraphics g, String s, int x, int y, int colour, int anchor) {
		int shade = (colour >> 16 & 255) + (colour >> 8 & 255) + (colour & 255) > 382 ? 0 : 0xffffff;
		TextRenderer.drawStringAnchored(g, s, x + 1, y + 1, shade, anchor);
		TextRenderer.drawStringAnchored(g, s, x, y, colour, anchor);
	}

	/** A notched arrowhead centred on (cx, cy) pointing along dir. */
	private static void drawArrow(GameGraphics g, int cx, int cy, Vector3i dir) {
		int ux = dir.x * ARROW_RADIUS;
		int uy = dir.y * ARROW_RADIUS;
		int tipX = cx + (ux >> 16);
		int tipY = cy + (uy >> 16);
		int backX = cx - (ux * 3 / 5 >> 16);
		int backY = cy - (uy * 3 / 5 >> 16);
		int notchX = cx - (ux / 5 >> 16);
		int notchY = cy - (uy / 5 >> 16);
		int sideX = -uy * 3 / 5 >> 16;
		int sideY = ux * 3 / 5 >> 16;
		g.graphics.setColor(0x00ff40);
		g.graphics.fillTriangle(tipX, tipY, backX + sideX, backY + sideY, notchX, notchY);
		g.graphics.fillTriangle(tipX, tipY, backX - sideX, backY - sideY, notchX, notchY);
		g.drawLine(tipX, tipY, backX + sideX, backY + sideY, 0);
		g.drawLine(backX + sideX, backY + sideY, notchX, notchY, 0);
		g.drawLine(notchX, notchY, backX - sideX, backY - sideY, 0);
		g.drawLine(backX - sideX, backY - sideY, tipX, tipY, 0);
	}

	/** Shows text centred on the screen for ms milliseconds. */
	public final void showMessage(String text, int ms, int colour) {
		message = text;
		messageTime = ms;
		messageColour = colour;
	}

	/** The camera's perspective for a view: 4 the side view, 5 the alternate view, else following. */
	public final void setViewMode(int m) {
		float fov = m == 4 ? 50 : m == 5 ? 75 : 60;
		camera.setPerspective(fov, (float) Platform.getWidth() / Platform.getHeight(), 0.25f, 96);
	}

	/** Hides the target marker until the target moves elsewhere. */
	public final void clearMarkers() {
		markerNode.setRenderingEnable(false);
		Vector3i target = getTarget();
		markerCleared = target != null;
		if (target != null) {
			clearedX = target.x;
			clearedZ = target.z;
		}
	}

	/** Shows the passenger node on passenger i. */
	public final void showPassenger(int i) {
		Passenger passenger = objects.getPassenger(i);
		shownPassenger = i;
		passengerNode.setRenderingEnable(true);
		place(passengerNode, passenger.x, objects.world.getHeight(passenger.x, passenger.z), passenger.z);
	}
}
