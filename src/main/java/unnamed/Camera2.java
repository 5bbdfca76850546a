package unnamed;

/**
 * The player's taxi. Position in 16.16 cells, angles in 16.16 degrees (forward is (-sin yaw,
 * -cos yaw)), speeds in 16.16 cells per second, negative when reversing. ObjectManager.tick runs
 * one 20 ms step as beginStep (controls: speed and yaw) then endStep (lean, move, ground).
 */
public final class Camera2 {
	private static final int FULL_TURN = 23592960;
	private static final int DEGREE = 65536;
	/** Steps per second. */
	private static final int STEPS = 50;
	/** Half the width and half the length of the taxi, in cells. */
	private static final int HALF_WIDTH = 14418;
	private static final int HALF_LENGTH = 24904;

	/** Gears as setGear takes them. */
	private static final int COAST = 0;
	private static final int ACCELERATE = 1;
	private static final int BOOST = 3;
	private static final int REVERSE = -1;
	private static final int BRAKE = 4;
	private static final int HARD_BRAKE = 6;

	/** Top speeds of the four models, in cells per second. */
	private static final int[] TOP_SPEED = { 8 << 16, 9 << 16, 10 << 16, 11 << 16 };
	/** Acceleration of the four models, in cells per second squared. */
	private static final int[] ACCELERATION = { 5 << 16, 11 << 15, 6 << 16, 13 << 15 };
	private static final int COAST_DRAG = 2 << 16;
	private static final int BRAKE_DRAG = 12 << 16;
	private static final int HARD_BRAKE_DRAG = 20 << 16;
	private static final int BOOST_TIME = 1200;

	private final ObjectManager objects;

	public Vector3i position = new Vector3i();
	public int yaw;
	public int pitch;
	public int roll;
	public int shadowPitch;
	public int shadowRoll;
	public int speed;
	public int maxSpeed;
	public int maxReverseSpeed;
	public boolean boosting;
	/** The extra forward speed of a boost. */
	public int boostSpeed;
	public int model;

	private int gear;
	private int steering;
	private int acceleration;
	private int boostTime;
	/** The lean the body settles to this step. */
	private int leanPitch;
	private int leanRoll;

	public Camera2(TaxiGame game, ObjectManager objects) {
		this.objects = objects;
		setModel(0);
	}

	public final int getX() {
		return position.x;
	}

	public final int getY() {
		return position.y;
	}

	public final int getZ() {
		return position.z;
	}

	/** Models 0-3: faster ones have a higher top speed and pull harder. */
	public final void setModel(int m) {
		model = m < 0 ? 0 : m > 3 ? 3 : m;
		maxSpeed = TOP_SPEED[model];
		maxReverseSpeed = maxSpeed * 3 / 8;
		acceleration = ACCELERATION[model];
	}

	public final void setPosition(int x, int z) {
		position.x = x;
		position.z = z;
		position.y = ground(x, z);
	}

	public final void setVelocity(int v) {
		speed = v;
	}

	/** Stands still with no pedal or steering held. */
	public final void stop() {
		speed = 0;
		gear = COAST;
		steering = 0;
		endBoost();
	}

	/** At rest, level, facing north. */
	public final void resetPhysics() {
		stop();
		yaw = 0;
		pitch = roll = 0;
		shadowPitch = shadowRoll = 0;
	}

	/** -2..2: positive turns left (raises yaw), 2 is the harder turn. */
	public final void setSteering(int s) {
		steering = s < -2 ? -2 : s > 2 ? 2 : s;
	}

	/** 0 coast, 1 accelerate, 3 boost, -1 reverse, 4 brake, 6 hard brake. */
	public final void setGear(int g) {
		gear = g;
		if (g == BOOST && !boosting) {
			boosting = true;
			boostTime = BOOST_TIME;
		}
	}

	/** The boost effect shows while a boost is on. */
	public final boolean isEffectVisible() {
		return boosting;
	}

	private void endBoost() {
		boosting = false;
		boostSpeed = 0;
		boostTime = 0;
	}

	/** Controls of one step: the speed from the gear, the boost, and the yaw from the steering. */
	public final void beginStep() {
		int drive = 0;
		int drag = COAST_DRAG;
		switch (gear) {
			case ACCELERATE:
			case BOOST:
				drive = speed < 0 ? BRAKE_DRAG : acceleration;
				drag = 0;
				break;
			case REVERSE:
				drive = speed > 0 ? -BRAKE_DRAG : -acceleration / 2;
				drag = 0;
				break;
			case BRAKE:
				drag = BRAKE_DRAG;
				break;
			case HARD_BRAKE:
				drag = HARD_BRAKE_DRAG;
				break;
			default:
				break;
		}
		speed += drive / STEPS;
		if (speed > maxSpeed) {
			speed = maxSpeed;
		}
		if (speed < -maxReverseSpeed) {
			speed = -maxReverseSpeed;
		}
		int slow = drag / STEPS;
		speed = speed > slow ? speed - slow : speed < -slow ? speed + slow : 0;

		if (boosting) {
			if (boostTime > 0) {
				boostTime -= 1000 / STEPS;
				boostSpeed = Math.min(boostSpeed + maxSpeed / 10, maxSpeed / 2);
			} else {
				boostSpeed -= maxSpeed / 25;
			}
			if (boostSpeed <= 0 || speed < 0 || gear == BRAKE || gear == HARD_BRAKE || gear == REVERSE) {
				endBoost();
			}
		}

		// Turning needs motion: full rate from 2 cells per second, the other way when reversing.
		int moving = Math.min(Math.abs(speed), 2 << 16);
		int rate = steering * 75 * DEGREE;
		if (gear == HARD_BRAKE && speed != 0) {
			rate += rate / 2;
		}
		int turn = (int) ((long) rate * moving / (2 << 16) / STEPS);
		int turned = wrap(speed < 0 ? yaw - turn : yaw + turn);
		// No turning into a wall.
		int radians = GameUtil.fixedMul(turned, 1144);
		if (turn == 0 || fits(position.x, position.z, GameUtil.fixedSin(radians), GameUtil.fixedCos(radians))) {
			yaw = turned;
		}

		leanPitch = drive > 0 ? 2 * DEGREE : gear == BRAKE || gear == HARD_BRAKE || drive < 0 ? -3 * DEGREE : 0;
		if (speed == 0) {
			leanPitch = 0;
		}
		leanRoll = (int) ((long) -steering * 2 * DEGREE * moving / (2 << 16));
	}

	/** Motion of one step: lean, move (stopping against solid cells), height and shadow tilt. */
	public final void endStep() {
		pitch += (leanPitch - pitch) / 4;
		roll += (leanRoll - roll) / 4;

		int velocity = speed + (boosting ? boostSpeed : 0);
		int radians = GameUtil.fixedMul(yaw, 1144);
		int sin = GameUtil.fixedSin(radians);
		int cos = GameUtil.fixedCos(radians);
		if (velocity != 0) {
			int dx = -GameUtil.fixedMul(sin, velocity / STEPS);
			int dz = -GameUtil.fixedMul(cos, velocity / STEPS);
			int x = position.x;
			int z = position.z;
			boolean stuck = !fits(x, z, sin, cos);
			if (fits(x + dx, z + dz, sin, cos) || stuck && passable(x + dx, z + dz)) {
				position.x = x + dx;
				position.z = z + dz;
			} else {
				// Against a building: slide along it for this step, then stand.
				if (fits(x + dx, z, sin, cos)) {
					position.x = x + dx;
				} else if (fits(x, z + dz, sin, cos)) {
					position.z = z + dz;
				}
				speed = 0;
				endBoost();
			}
		}
		position.y = ground(position.x, position.z);

		// The shadow lies on the ground: its tilt follows the height across the taxi.
		int fx = -GameUtil.fixedMul(sin, HALF_LENGTH);
		int fz = -GameUtil.fixedMul(cos, HALF_LENGTH);
		int rx = -GameUtil.fixedMul(cos, HALF_WIDTH);
		int rz = GameUtil.fixedMul(sin, HALF_WIDTH);
		int rise = ground(position.x + fx, position.z + fz) - ground(position.x - fx, position.z - fz);
		int tilt = ground(position.x + rx, position.z + rz) - ground(position.x - rx, position.z - rz);
		shadowPitch = slope(rise, HALF_LENGTH * 2);
		shadowRoll = slope(tilt, HALF_WIDTH * 2);
	}

	/** The angle (16.16 degrees) of a rise over a run. */
	private static int slope(int rise, int run) {
		return rise == 0 ? 0 : GameUtil.fixedMul(GameUtil.fixedAtan2(rise, run), 3754936);
	}

	private int ground(int x, int z) {
		return objects.world != null ? objects.world.getHeight(x, z) : 0;
	}

	private boolean passable(int x, int z) {
		return objects.world != null && objects.world.isPassable(TileMap.cellAt(x, z));
	}

	/** True when all four corners of the taxi at (x, z) lie on passable cells. */
	private boolean fits(int x, int z, int sin, int cos) {
		int fx = -GameUtil.fixedMul(sin, HALF_LENGTH);
		int fz = -GameUtil.fixedMul(cos, HALF_LENGTH);
		int rx = -GameUtil.fixedMul(cos, HALF_WIDTH);
		int rz = GameUtil.fixedMul(sin, HALF_WIDTH);
		return passable(x + fx + rx, z + fz + rz) && passable(x + fx - rx, z + fz - rz)
				&& passable(x - fx + rx, z - fz + rz) && passable(x - fx - rx, z - fz - rz);
	}

	private static int wrap(int a) {
		a %= FULL_TURN;
		return a < 0 ? a + FULL_TURN : a;
	}
}
