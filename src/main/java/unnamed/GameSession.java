package unnamed;

/** TODO(session): skeleton. */
public final class GameSession {
	public int mode;
	public int baseTime;
	public int totalTime;
	public int timeLeft;
	public int cash;
	public int extraScore;
	public int customers;
	public int phase;
	public int passengerIndex;
	public Vector3i target;
	public Camera2 car;
	public int group;

	public final void reset() {
	}

	public final void init(Platform platform, TaxiGame game, ObjectManager objects, SceneView scene) {
	}

	public final void update(int ms) {
	}

	public final void setPhase(int p) {
		phase = p;
	}

	public final void advancePhase() {
	}

	public final void setStart(int cell) {
	}

	public final void setTotalTime(int t) {
		totalTime = t;
	}

	public final void setCash(int c) {
		cash = c;
	}

	public final void addTime(int ms) {
	}

	public final void setSpecialEvent(int e) {
	}

	public final boolean hasPassenger() {
		return false;
	}

	/** The taxi takes keys while driving free, with a fare running, and while a passenger leaves. */
	public final boolean isControllable() {
		return phase == 2 || phase == 5 || phase == 6;
	}

	public static int getRank(int cash) {
		return 0;
	}

	public static boolean checkCollision(int[] bodyA, Vector3i posA, int angleA, int[] bodyB, Vector3i posB, int angleB) {
		return false;
	}
}
