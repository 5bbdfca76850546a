package unnamed;

/**
 * One object of the map brought to life: a pedestrian (type 1), a destination marker (2), a traffic
 * car (4) or a tutorial marker (12). States: 0 standing, 2 moving, 3 knocked (after a collision,
 * recovers after a while), 4 parked. Positions are 16.16 cells, angles 16.16 degrees; a unit moves
 * forward along (-sin angle, -cos angle). speed is in 16.16 cells per 20 ms step.
 */
public final class Unit {
	/** How long a knocked unit stays knocked, in ms. */
	private static final int KNOCK_TIME = 1000;
	/** plan runs every other 20 ms step. */
	private static final int PLAN_STEP = 40;
	private static final int FULL_TURN = 23592960;
	private static final int HALF_TURN = 11796480;

	public TaxiGame game;
	public Sprite sprite;
	public int type;
	public int group;
	public int pathFrom;
	public int pathTo;
	/** Links of the active or idle list that ObjectManager keeps. */
	public int prev;
	public int next;
	public boolean active;
	public int state;
	public int speed;
	public int angle;
	/** Half the side of the square used by the broad phase. */
	public int extent;
	/** The radius used by the contact and clearance checks. */
	public int radius;
	/** {halfWidth, halfLength} of the oriented box. */
	public int[] body = new int[2];
	/** The cells still to visit, -1 ended. */
	public int[] waypoints = new int[TileMap.MAX_PATH + 1];
	public Vector3i position = new Vector3i();
	public Vector3i lastPosition = new Vector3i();
	/** The unit heading as a 16.16 vector. */
	public Vector3i direction = new Vector3i();

	/** The route of the map definition. */
	private int[] route = { -1 };
	private int waypoint;
	private int cruiseSpeed;
	/** Degrees per second (16.16). */
	private int turnRate;
	private int knockTime;
	/** While above 0 (ms) the unit does not speed up: it waits behind something. */
	private int waitTime;
	/** Sideways push after a collision (16.16 cells per 20 ms). */
	private int pushX;
	private int pushZ;
	private boolean placed;
	private TileMap map;

	/** Takes the type, group, route ends and size from the map's object. */
	public final void setDefinition(Sprite s) {
		sprite = s;
		type = s.type;
		group = s.group;
		pathFrom = s.pathFrom;
		pathTo = s.pathTo;
		if (type == 4) {
			body[0] = 13107;
			body[1] = 22938;
			radius = 27525;
			turnRate = 540 << 16;
		} else if (type == 1) {
			body[0] = 6554;
			body[1] = 6554;
			radius = 9830;
			turnRate = 720 << 16;
		} else {
			body[0] = 19661;
			body[1] = 19661;
			radius = 26214;
		}
		extent = radius;
		init();
		reset();
	}

	/** The route from the map definition (cells, -1 ended). */
	public final void setPath(int[] path) {
		route = path;
		reset();
	}

	/** Back to the map definition: position, route, heading, standing or moving. */
	public final void reset() {
		position.set(sprite.x, 0, sprite.y);
		lastPosition.set(sprite.x, 0, sprite.y);
		speed = 0;
		knockTime = 0;
		waitTime = 0;
		pushX = pushZ = 0;
		placed = false;
		state = type == 1 || type == 4 ? 2 : 0;
		int n = Math.min(route.length, waypoints.length - 1);
		System.arraycopy(route, 0, waypoints, 0, n);
		waypoints[n] = -1;
		waypoint = 0;
		angle = 0;
		int cell = TileMap.cellAt(position.x, position.z);
		for (int i = 0; i < n && waypoints[i] != -1; i++) {
			if (waypoints[i] != cell) {
				angle = headingTo(waypoints[i]);
				break;
			}
		}
		setDirection();
	}

	/** Picks the cruising speed: cars vary a little, pedestrians walk. */
	public final void init() {
		if (type == 4) {
			cruiseSpeed = 4000 + GameUtil.random(1500);
		} else if (type == 1) {
			cruiseSpeed = 500 + GameUtil.random(200);
		} else {
			cruiseSpeed = 0;
		}
	}

	/** True when (x, z) lies more than range away along either axis. */
	public final boolean isFarFrom(int x, int z, int range) {
		return Math.abs(position.x - x) > range || Math.abs(position.z - z) > range;
	}

	/**
	 * Puts the unit at (x, z), at rest; the next plan heads it along the lane there. A car put
	 * off the map is parked.
	 */
	public final void setPosition(int x, int z) {
		position.set(x, 0, z);
		lastPosition.set(x, 0, z);
		speed = 0;
		pushX = pushZ = 0;
		knockTime = 0;
		placed = true;
		if (type == 4 && (x < 0 || z < 0)) {
			state = 4;
		} else if (state == 3) {
			state = 2;
		}
	}

	/**
	 * One planning step (every 40 ms of play): keeps the route filled, steers towards the next
	 * waypoint, sets the speed, and moves. Units off the passable cells park.
	 */
	public final void plan(TileMap world) {
		map = world;
		lastPosition.set(position.x, position.y, position.z);
		if (type != 1 && type != 4) {
			return;
		}
		int cell = TileMap.cellAt(position.x, position.z);
		if (!world.isPassable(cell)) {
			state = 4;
			speed = 0;
			return;
		}
		if (state == 4) {
			state = 2;
		}
		if (placed && type == 4 && !world.isRoad(cell)) {
			// A car placed beside the road starts on the lane next to it.
			cell = world.nextCell(cell);
			position.set((cell & 127) << 16 | 32768, 0, (cell >> 7) << 16 | 32768);
			lastPosition.set(position.x, 0, position.z);
		}
		if (state == 3) {
			knockTime -= PLAN_STEP;
			speed -= speed / 4;
			pushX -= pushX / 4;
			pushZ -= pushZ / 4;
			if (knockTime <= 0) {
				state = 2;
				pushX = pushZ = 0;
				clearRoute();
			}
		}
		if (state == 2) {
			if (waypoints[0] == -1) {
				waypoint = 0;
			}
			skipReached(cell);
			int goal = waypoints[waypoint];
			// A unit pushed off its route plans again from where it stands.
			if (goal == -1 || Math.abs((goal & 127) - (cell & 127)) > 2 || Math.abs((goal >> 7) - (cell >> 7)) > 2) {
				replan(world, cell);
			}
			goal = waypoints[waypoint];
			if (goal != -1) {
				int heading = headingTo(goal);
				if (placed) {
					angle = heading;
				} else {
					angle = turnTowards(angle, heading, turnRate / 1000 * PLAN_STEP);
				}
				if (waitTime > 0) {
					waitTime -= PLAN_STEP;
				} else if (speed < cruiseSpeed) {
					speed += Math.max(cruiseSpeed >> 3, 1);
				}
				if (speed > cruiseSpeed) {
					speed = cruiseSpeed;
				}
			} else {
				speed = 0;
			}
		}
		placed = false;
		setDirection();
		int stride = speed * (PLAN_STEP / 20);
		position.x += GameUtil.fixedMul(direction.x, stride) + pushX * (PLAN_STEP / 20);
		position.z += GameUtil.fixedMul(direction.z, stride) + pushZ * (PLAN_STEP / 20);
	}

	/**
	 * Drops the waypoints that the unit stands in or has passed: up to the cell it stands in, and
	 * each one farther away than the waypoint after it.
	 */
	private void skipReached(int cell) {
		for (int i = waypoint; i < waypoints.length && waypoints[i] != -1; i++) {
			if (waypoints[i] == cell) {
				waypoint = i + 1;
				break;
			}
		}
		while (waypoints[waypoint] != -1 && waypoints[waypoint + 1] != -1
				&& distanceTo(waypoints[waypoint + 1]) <= distanceTo(waypoints[waypoint])) {
			waypoint++;
		}
	}

	/** The squared distance (in 1/256 cells) to the centre of cell. */
	private int distanceTo(int cell) {
		int dx = (((cell & 127) << 16 | 32768) - position.x) >> 8;
		int dz = (((cell >> 7) << 16 | 32768) - position.z) >> 8;
		return dx * dx + dz * dz;
	}

	/** A new route from the cell: cars along the lanes, pedestrians back to the other end. */
	private void replan(TileMap world, int cell) {
		int[] path;
		if (type == 1) {
			int end = cell == pathTo ? pathFrom : pathTo;
			path = world.getPath(cell, end);
		} else {
			path = world.getPath(cell, -1);
		}
		int n = Math.min(path.length, waypoints.length - 1);
		System.arraycopy(path, 0, waypoints, 0, n);
		waypoints[n] = -1;
		waypoint = 0;
		skipReached(cell);
	}

	/** The heading (16.16 degrees) from the unit towards the centre of cell. */
	private int headingTo(int cell) {
		int dx = ((cell & 127) << 16 | 32768) - position.x;
		int dz = ((cell >> 7) << 16 | 32768) - position.z;
		if (dx == 0 && dz == 0) {
			return angle;
		}
		int degrees = (int) Math.toDegrees(Math.atan2(-dx, -dz));
		return wrap(degrees << 16);
	}

	private static int wrap(int a) {
		a %= FULL_TURN;
		return a < 0 ? a + FULL_TURN : a;
	}

	/** Turns from towards to by at most limit, the short way round. */
	private static int turnTowards(int from, int to, int limit) {
		int gap = wrap(to - from);
		if (gap > HALF_TURN) {
			gap -= FULL_TURN;
		}
		if (gap > limit) {
			gap = limit;
		} else if (gap < -limit) {
			gap = -limit;
		}
		return wrap(from + gap);
	}

	private void setDirection() {
		int radians = GameUtil.fixedMul(angle, 1144);
		direction.set(-GameUtil.fixedSin(radians), 0, -GameUtil.fixedCos(radians));
	}

	/** Once a frame: the heading vector follows the angle and the unit stands on the ground. */
	public final void updateMotion() {
		setDirection();
		if (map != null) {
			position.y = map.getHeight(position.x, position.z);
		}
	}

	/** After the collisions: a move into a building is taken back. */
	public final void finishMove() {
		if (map != null && state != 4 && !map.isPassable(TileMap.cellAt(position.x, position.z))
				&& map.isPassable(TileMap.cellAt(lastPosition.x, lastPosition.z))) {
			position.set(lastPosition.x, lastPosition.y, lastPosition.z);
			speed = 0;
			pushX = pushZ = 0;
		}
	}

	/** Forgets the route; the next plan makes a new one. */
	public final void clearRoute() {
		waypoints[0] = -1;
		waypoint = 0;
	}

	/**
	 * A collision with other: the unit is knocked, pushed along normal (pointing away from other)
	 * by the rebound speed, and when it drove into other head-on it also backs off at rebound.
	 */
	public final void collide(Unit other, Vector3i normal, int impact, int rebound, boolean headOn) {
		state = 3;
		knockTime = KNOCK_TIME;
		// Out of the overlap at once, this unit taking its half and a little more.
		int dx = position.x - other.position.x;
		int dz = position.z - other.position.z;
		int gap = (int) Math.sqrt((double) dx * dx + (double) dz * dz);
		int overlap = radius + other.radius - gap;
		if (overlap > 0) {
			int shift = (overlap >> 1) + 1024;
			position.x += GameUtil.fixedMul(normal.x, shift);
			position.z += GameUtil.fixedMul(normal.z, shift);
		}
		int push = -rebound;
		pushX = GameUtil.fixedMul(normal.x, push);
		pushZ = GameUtil.fixedMul(normal.z, push);
		if (headOn) {
			speed = rebound;
		} else {
			speed /= 2;
			// A blow from the side spins the unit a little, away from the side it was hit on.
			int side = GameUtil.fixedMul(direction.x, normal.z) - GameUtil.fixedMul(direction.z, normal.x);
			int spin = Math.min(impact, 4000) * 256;
			angle = wrap(side > 0 ? angle - spin : angle + spin);
			setDirection();
		}
	}

	/**
	 * Slows down and steers away from a point ahead in its way: it stops and waits a moment when
	 * the point is closer than a car length. Points behind, aside or over 1.5 cells away are
	 * ignored.
	 */
	public final void avoid(Vector3i point) {
		if (state != 2) {
			return;
		}
		int dx = point.x - position.x;
		int dz = point.z - position.z;
		if (Math.abs(dx) > 98304 || Math.abs(dz) > 98304) {
			return;
		}
		int ahead = GameUtil.fixedMul(dx, direction.x) + GameUtil.fixedMul(dz, direction.z);
		// side > 0: the point lies to the left.
		int side = GameUtil.fixedMul(dx, direction.z) - GameUtil.fixedMul(dz, direction.x);
		if (ahead <= 0 || ahead > 98304 || Math.abs(side) > 52429) {
			return;
		}
		if (ahead < 62259) {
			// Too close: this step's move is taken back, and the unit waits.
			position.set(lastPosition.x, lastPosition.y, lastPosition.z);
			speed = 0;
			waitTime = 120;
		} else {
			speed -= speed / 4;
		}
		// A point clearly to one side is steered around; one straight ahead is waited behind.
		if (Math.abs(side) > 9830) {
			angle = wrap(side > 0 ? angle - 196608 : angle + 196608);
			setDirection();
		}
	}

	/** Tests bits of the map object's flags. */
	public final boolean hasFlag(int f) {
		return sprite != null && (sprite.flags & f) != 0;
	}
}
