package unnamed;

/** TODO(world): skeleton. */
public final class Unit {
	public TaxiGame game;
	public Sprite sprite;
	public int type;
	public int group;
	public int pathFrom;
	public int pathTo;
	public int prev;
	public int next;
	public boolean active;
	public int state;
	public int speed;
	public int angle;
	public int extent;
	public int radius;
	public int[] body = new int[2];
	public int[] waypoints = new int[8];
	public Vector3i position = new Vector3i();
	public Vector3i lastPosition = new Vector3i();
	public Vector3i direction = new Vector3i();

	public final void setDefinition(Sprite s) {
		sprite = s;
	}

	public final void setPath(int[] path) {
	}

	public final void reset() {
	}

	public final void init() {
	}

	public final boolean isFarFrom(int x, int z, int range) {
		return true;
	}

	public final void setPosition(int x, int z) {
	}

	public final void plan(TileMap map) {
	}

	public final void updateMotion() {
	}

	public final void finishMove() {
	}

	public final void clearRoute() {
	}

	public final void collide(Unit other, Vector3i normal, int impact, int rebound, boolean flag) {
	}

	public final void avoid(Vector3i point) {
	}

	public final boolean hasFlag(int f) {
		return false;
	}
}
