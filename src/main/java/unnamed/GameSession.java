package unnamed;

import java.io.IOException;

/**
 * One game: the clock, the cash, the customers and the phase of the current fare, and in mode 2
 * the tutorial script, which fires its events in turn as their goals are met.
 * Phases: 0 not started, 1 intro sweep, 2 free driving, 3 a passenger walks to the taxi, 4 the
 * passenger boards, 5 the fare runs, 6 the passenger walks off, 7 time is up, 8 a tutorial event
 * is pending.
 */
public final class GameSession {
	/** One map cell in 16.16. */
	private static final int CELL = 65536;
	/** The taxi stops this near (16.16) a passenger or a destination to pick up or drop off. */
	private static final int NEAR = 98304;
	/** The taxi comes this near a tutorial marker to reach it. */
	private static final int REACH = 98304;
	/** Event 1 says a passenger is near once the taxi comes this near one. */
	private static final int NOTICE = 4 * CELL;
	/** The tutorial puts the taxi back (event 4) beyond this many cells from its start. */
	private static final int STRAY_CELLS = 24;
	/** Walking speed of a passenger, 16.16 cells per 20 ms. */
	private static final int WALK_SPEED = 700;
	/** How far (16.16) from the taxi a passenger walks off. */
	private static final int WALK_OFF = 81920;
	/** A passenger leaving the taxi is gone after this long at the latest (ms). */
	private static final int WALK_LIMIT = 6000;
	/** Reversing this long (ms) is special move 2. */
	private static final int REVERSE_TIME = 1000;
	/** Special move 1 starts from at least a third of the top speed... */
	private static final int DRIFT_SPEED = 21845;
	/** ...and slows by at least this much (16.16 cells per second squared) while turning, for... */
	private static final int DRIFT_BRAKING = 16 << 16;
	/** ...at least this long (ms): a hard brake slows by 20 cells/s², a plain one by 12. */
	private static final int DRIFT_TIME = 150;
	/** Cash (cents) that each rank from 1 to 7 needs. */
	private static final int[] RANK_CASH = { 1000, 2500, 5000, 10000, 20000, 40000, 80000 };
	/** The tutorial marker that events 8 to 20 ask to reach, -1 where the goal is another. */
	private static final int[] REACH_MARKER = { 1, -1, -1, 2, -1, 3, 4, -1, 5, 6, -1, 7, 8 };

	public int mode;
	public int baseTime;
	public int totalTime;
	public int timeLeft;
	public int cash;
	public int extraScore;
	public int customers;
	public int phase;
	public int passengerIndex = -1;
	public Vector3i target;
	public Camera2 car;
	public int group;

	private TaxiGame game;
	private ObjectManager objects;
	private SceneView scene;

	/** The fare of the passenger aboard (cents), the time it has run and the time for a tip (ms). */
	private int fare;
	private int fareTime;
	private int tipTime;
	/** Time (ms) added when the passenger aboard is delivered, in mode 0. */
	private int bonusTime;
	/** Where the passenger aboard goes (16.16). */
	private int destX;
	private int destZ;
	private int walkTime;

	/** The tutorial event whose goal is awaited, 0 before the first, 5 once finished. */
	private int step;
	private boolean noticeShown;
	/** The special move awaited (0 boost, 1 hard-brake drift, 2 reverse), or -1. */
	private int specialEvent = -1;
	private boolean specialDone;
	private int reverseTime;
	/** A drift so far: how long (ms), the speed lost and the speed it started from. */
	private int driftTime;
	private int driftLoss;
	private int driftSpeed;
	private int lastSpeed;
	private int lastYaw;
	/** Where the tutorial started (16.16). */
	private int startX;
	private int startZ;

	/** A new game: keeps mode, and the round length in mode 1. */
	public final void reset() {
		cash = 0;
		extraScore = 0;
		customers = 0;
		if (mode == 1) {
			timeLeft = totalTime;
		} else {
			totalTime = baseTime;
			timeLeft = baseTime;
		}
		phase = 0;
		passengerIndex = -1;
		target = null;
		group = 0;
		step = 0;
		noticeShown = false;
		setSpecialEvent(-1);
		if (objects == null) {
			return;
		}
		TileMap world = objects.world;
		for (int i = 0; i < world.count; i++) {
			Passenger p = world.passengers[i];
			p.state = 0;
			p.x = p.homeX;
			p.z = p.homeZ;
			// A saved game puts the taxi where its last passenger was left, at that passenger's
			// destination; the world's reset sends those not delivered back to their spots.
			Sprite marker = mode == 3 ? world.findMarker(2, p.destination) : null;
			if (marker != null) {
				p.x = marker.x;
				p.z = marker.y;
			}
		}
		world.setTarget(-1, 0);
		car.setPosition(world.startX, world.startZ);
		car.stop();
		car.resetPhysics();
		startX = world.startX;
		startZ = world.startZ;
	}

	public final void init(Platform platform, TaxiGame game, ObjectManager objects, SceneView scene) {
		this.game = game;
		this.objects = objects;
		this.scene = scene;
		car = objects.car;
	}

	/** One frame of driving: the clock, the fare's phase, the walking passenger and the tutorial. */
	public final void update(int ms) {
		// Only while driving: an event's dialog may open within the frame that calls this.
		if (objects == null || phase < 2 || phase > 6 || TaxiGame.getGameState() != 7) {
			return;
		}
		Passenger p = passengerIndex >= 0 ? objects.getPassenger(passengerIndex) : null;
		// A tutorial dialog leaves phase 2 behind it; a passenger aboard or leaving keeps its phase.
		if (phase == 2 && p != null) {
			if (p.state == 2) {
				phase = 5;
			} else if (p.state == 3) {
				phase = 6;
			}
		}
		if (mode != 2) {
			timeLeft -= ms;
			if (timeLeft <= 0) {
				timeLeft = 0;
				endRound();
				return;
			}
		}
		switch (phase) {
		case 2:
			findPassenger();
			break;
		case 3:
			p.update(ms);
			break;
		case 4:
			advancePhase();
			break;
		case 5:
			fareTime += ms;
			if (car.speed == 0 && isNear(destX, destZ, NEAR)) {
				advancePhase();
			}
			break;
		case 6:
			p.update(ms);
			walkTime += ms;
			if (p.hasArrived() || walkTime >= WALK_LIMIT) {
				advancePhase();
			}
			break;
		default:
			break;
		}
		if (mode == 2 && TaxiGame.getGameState() == 7 && phase >= 2 && phase <= 6) {
			tutorial(ms);
		}
		lastSpeed = car.speed;
		lastYaw = car.yaw;
	}

	public final void setPhase(int p) {
		phase = p;
		// A saved game that loaded has its own mode by the intro; one that could not be read
		// plays as a new arcade game, saved and scored as one.
		if (p == 1 && mode == 3) {
			mode = 0;
		}
	}

	/** Moves the fare on: 3 boards, 4 starts the fare, 5 pays, 6 ends the walk off, 7 shows the results. */
	public final void advancePhase() {
		switch (phase) {
		case 3:
			board();
			break;
		case 4:
			phase = 5;
			break;
		case 5:
			pay();
			break;
		case 6:
			objects.removePassenger(passengerIndex);
			if (mode == 0 || mode == 1) {
				game.saveGame(passengerIndex);
			}
			game.cameraMode = 0;
			group = 0;
			scene.clearMarkers();
			phase = 2;
			break;
		case 7:
			phase = 0;
			car.stop();
			try {
				game.setState(3);
				game.showMenu(7);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/** Puts the taxi in the middle of that cell. */
	public final void setStart(int cell) {
		if (cell < 0) {
			return;
		}
		startX = (cell & 127) << 16 | 32768;
		startZ = cell >> 7 << 16 | 32768;
		car.setPosition(startX, startZ);
		car.stop();
		car.resetPhysics();
	}

	public final void setTotalTime(int t) {
		totalTime = t;
	}

	public final void setCash(int c) {
		cash = c;
	}

	/** Adds to the time granted; the caller adds to timeLeft. */
	public final void addTime(int ms) {
		totalTime += ms;
	}

	/** Arms the tutorial's watch for special move e, -1 for none. */
	public final void setSpecialEvent(int e) {
		specialEvent = e;
		specialDone = false;
		reverseTime = 0;
		driftTime = 0;
	}

	public final boolean hasPassenger() {
		return passengerIndex >= 0 && objects != null && objects.getPassenger(passengerIndex).state == 2;
	}

	/** The taxi takes keys while driving free, with a fare running, and while a passenger leaves. */
	public final boolean isControllable() {
		return phase == 2 || phase == 5 || phase == 6;
	}

	/** The rank (0-7) that the cash (cents) earns. */
	public static int getRank(int cash) {
		int rank = 0;
		while (rank < RANK_CASH.length && cash >= RANK_CASH[rank]) {
			rank++;
		}
		return rank;
	}

	/**
	 * Tests two boxes {halfWidth, halfLength}, each at a position and an angle (16.16 degrees), on
	 * the x/z plane by separating axes; true when they touch or overlap.
	 */
	public static boolean checkCollision(int[] bodyA, Vector3i posA, int angleA, int[] bodyB, Vector3i posB, int angleB) {
		int angle = GameUtil.fixedMul(angleA, 1144);
		int sinA = GameUtil.fixedSin(angle);
		int cosA = GameUtil.fixedCos(angle);
		angle = GameUtil.fixedMul(angleB, 1144);
		int sinB = GameUtil.fixedSin(angle);
		int cosB = GameUtil.fixedCos(angle);
		// Each box has a forward axis (-sin, -cos) and a side axis (cos, -sin).
		int[] axes = { -sinA, -cosA, cosA, -sinA, -sinB, -cosB, cosB, -sinB };
		long dx = posB.x - posA.x;
		long dz = posB.z - posA.z;
		for (int i = 0; i < axes.length; i += 2) {
			long distance = Math.abs(dx * axes[i] + dz * axes[i + 1]);
			long reach = extent(bodyA, sinA, cosA, axes[i], axes[i + 1]) + extent(bodyB, sinB, cosB, axes[i], axes[i + 1]);
			if (distance > reach) {
				return false;
			}
		}
		return true;
	}

	/** Half the box's extent along the axis (ax, az), in 32.32. */
	private static long extent(int[] body, int sin, int cos, long ax, long az) {
		long side = Math.abs((long) cos * ax - (long) sin * az) >> 16;
		long forward = Math.abs((long) sin * ax + (long) cos * az) >> 16;
		return body[0] * side + body[1] * forward;
	}

	/** Phase 2: the arrow points at the nearest waiting passenger, who is picked up once the taxi stops by. */
	private void findPassenger() {
		TileMap world = objects.world;
		int best = -1;
		long bestDistance = Long.MAX_VALUE;
		// The tutorial lets a passenger be picked up only when it asks for one.
		if (mode != 2 || step == 9) {
			for (int i = 0; i < world.count; i++) {
				Passenger p = objects.getPassenger(i);
				if (p.state == 0) {
					long d = distanceSquared(p.x, p.z);
					if (d < bestDistance) {
						best = i;
						bestDistance = d;
					}
				}
			}
		}
		if (best < 0) {
			if (world.tracking) {
				world.setTarget(-1, 0);
			}
			return;
		}
		if (!world.tracking || world.target != best || world.targetMode != 0) {
			world.setTarget(best, 0);
		}
		if (mode == 2 && !noticeShown && bestDistance <= (long) NOTICE * NOTICE) {
			noticeShown = true;
			game.triggerEvent(1);
			return;
		}
		if (car.speed == 0 && bestDistance <= (long) NEAR * NEAR) {
			passengerIndex = best;
			phase = 3;
			game.focusPassenger(best);
		}
	}

	/** Phase 3 to 4: the passenger gets in, and the fare is set by the distance to its destination. */
	private void board() {
		Passenger p = objects.getPassenger(passengerIndex);
		p.state = 2;
		destX = p.homeX;
		destZ = p.homeZ;
		Sprite marker = objects.world.findMarker(2, p.destination);
		if (marker != null) {
			destX = marker.x;
			destZ = marker.y;
			group = marker.group;
		}
		objects.world.setTarget(passengerIndex, 1);
		long dx = destX - p.homeX;
		long dz = destZ - p.homeZ;
		int cells = (int) (Math.sqrt((double) (dx * dx + dz * dz)) / CELL);
		fare = 250 + cells * 50;
		tipTime = 5000 + cells * 700;
		bonusTime = (5 + cells / 2) * 1000;
		fareTime = 0;
		game.cameraMode = 0;
		phase = 4;
		if (mode == 2) {
			game.triggerEvent(2);
		}
	}

	/** Phase 5 to 6: the fare is paid, with a tip when quick and more time, and the passenger walks off. */
	private void pay() {
		int tip = 0;
		if (fareTime < tipTime) {
			// Up to half the fare, less the quicker the ride was not.
			tip = (int) ((long) fare * (tipTime - fareTime) / (2 * tipTime));
		}
		cash += fare + tip;
		extraScore += tip;
		customers++;
		String text = "+" + GameUtil.formatCash(fare);
		if (tip > 0) {
			text += " +" + GameUtil.formatCash(tip);
		}
		// A timed round keeps its length; the tutorial has no clock.
		if (mode == 0) {
			timeLeft += bonusTime;
			addTime(bonusTime);
			text += " +" + bonusTime / 1000 + "\u79d2";
		}
		scene.showMessage(text, 2000, 0xFFFF00);
		// The passenger gets out on its side of the taxi and walks off that way, or the other way
		// where a building stands.
		Passenger p = objects.getPassenger(passengerIndex);
		int radians = GameUtil.fixedMul(car.yaw, 1144) + 102944;
		int sideX = GameUtil.fixedCos(radians);
		int sideZ = GameUtil.fixedSin(radians);
		if (p.flags[1] != 0) {
			sideX = -sideX;
			sideZ = -sideZ;
		}
		if (objects.world.isSolid(car.getX() + GameUtil.fixedMul(sideX, WALK_OFF), car.getZ() + GameUtil.fixedMul(sideZ, WALK_OFF))) {
			sideX = -sideX;
			sideZ = -sideZ;
		}
		p.state = 3;
		p.x = car.getX() + GameUtil.fixedMul(sideX, 8126);
		p.z = car.getZ() + GameUtil.fixedMul(sideZ, 8126);
		p.moveTo(car.getX() + GameUtil.fixedMul(sideX, WALK_OFF), car.getZ() + GameUtil.fixedMul(sideZ, WALK_OFF), WALK_SPEED);
		walkTime = 0;
		objects.world.setTarget(-1, 0);
		try {
			game.selectSideView();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		phase = 6;
		if (mode == 2) {
			game.triggerEvent(3);
		}
	}

	/** Time is up: the taxi brakes and the camera swings round; TaxiGame then calls advancePhase. */
	private void endRound() {
		phase = 7;
		car.setSteering(0);
		car.setGear(4);
		game.lookBehind();
		try {
			game.selectAlternateView();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/** Mode 2: checks the goal of the awaited event and fires the next one once it is met. */
	private void tutorial(int ms) {
		if (step == 5) {
			return;
		}
		// Events 6 and 7 came first; driving starts with event 8.
		if (step == 0) {
			fire(8);
			return;
		}
		long dx = (car.getX() - startX) >> 8;
		long dz = (car.getZ() - startZ) >> 8;
		if (dx * dx + dz * dz > (long) STRAY_CELLS * STRAY_CELLS << 16) {
			game.triggerEvent(4);
			return;
		}
		watchSpecialMove(ms);
		if (phase != 2 && phase != 5) {
			return;
		}
		boolean met;
		switch (step) {
		case 9:
			met = hasPassenger() || customers > 0;
			break;
		case 10:
			met = phase == 2 && customers > 0;
			break;
		case 12:
		case 15:
		case 18:
			met = specialDone;
			break;
		case 21:
		case 22:
			// Met once their dialog has closed.
			met = true;
			break;
		default:
			met = reached(REACH_MARKER[step - 8]);
			break;
		}
		if (met) {
			fire(step < 22 ? step + 1 : 5);
		}
	}

	/** Shows the reach goal's marker and points the arrow at it; true once the taxi is there. */
	private boolean reached(int id) {
		Sprite marker = objects.world.findMarker(12, id);
		if (marker == null) {
			return true;
		}
		// TaxiGame clears the target with each event's dialog, so it is set again after it.
		if (target == null) {
			target = new Vector3i();
			target.set(marker.x, 0, marker.y);
		}
		group = marker.group;
		if (isNear(marker.x, marker.y, REACH)) {
			target = null;
			group = 0;
			return true;
		}
		return false;
	}

	private void fire(int event) {
		step = event;
		game.triggerEvent(event);
	}

	/** Special moves: 0 a boost, 1 a hard brake while turning at speed, 2 reversing a while. */
	private void watchSpecialMove(int ms) {
		switch (specialEvent) {
		case 0:
			if (car.boosting) {
				specialDone = true;
			}
			break;
		case 1:
			// The taxi's gear is its own, so a hard brake shows by how fast it slows.
			if (car.speed > 0 && car.speed < lastSpeed && car.yaw != lastYaw) {
				if (driftTime == 0) {
					driftSpeed = lastSpeed;
					driftLoss = 0;
				}
				driftTime += ms;
				driftLoss += lastSpeed - car.speed;
				if (driftTime >= DRIFT_TIME && (long) driftSpeed * 65536 >= (long) car.maxSpeed * DRIFT_SPEED
						&& (long) driftLoss * 1000 >= (long) DRIFT_BRAKING * driftTime) {
					specialDone = true;
				}
			} else {
				driftTime = 0;
			}
			break;
		case 2:
			if (car.speed < 0) {
				reverseTime += ms;
				if (reverseTime >= REVERSE_TIME) {
					specialDone = true;
				}
			} else {
				reverseTime = 0;
			}
			break;
		default:
			break;
		}
	}

	private long distanceSquared(int x, int z) {
		long dx = x - car.getX();
		long dz = z - car.getZ();
		return dx * dx + dz * dz;
	}

	private boolean isNear(int x, int z, int range) {
		return distanceSquared(x, z) <= (long) range * range;
	}
}
