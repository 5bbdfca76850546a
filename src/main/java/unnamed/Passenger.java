package unnamed;

/**
 * A fare waiting at its spot on the pavement. States: 0 waiting, 1 walking to the taxi, 2 aboard,
 * 3 walking away, -1 delivered. Positions are 16.16 cells.
 */
public final class Passenger {
	public int x;
	public int z;
	public int state;
	/** flags[1] is the side of the taxi the passenger walks to (0 right, 1 left). */
	public int[] flags = new int[2];
	/** The spot where the passenger waits. */
	public int homeX;
	public int homeZ;
	/** The id of the destination marker (type 2). */
	public int destination;

	private int goalX;
	private int goalZ;
	/** Walking speed in 16.16 cells per 20 ms. */
	private int walkSpeed;

	public Passenger(int x, int z, int destination) {
		homeX = x;
		homeZ = z;
		this.destination = destination;
		returnHome();
	}

	/** Back to the spot, waiting, standing still. */
	public final void returnHome() {
		x = goalX = homeX;
		z = goalZ = homeZ;
		state = 0;
		flags[0] = flags[1] = 0;
	}

	/** Starts walking towards (x, z) at speed (16.16 cells per 20 ms). */
	public final void moveTo(int x, int z, int speed) {
		goalX = x;
		goalZ = z;
		walkSpeed = speed;
	}

	/** Walks towards the moveTo point for ms milliseconds. */
	public final void update(int ms) {
		int dx = goalX - x;
		int dz = goalZ - z;
		if (dx == 0 && dz == 0) {
			return;
		}
		long length = (long) Math.sqrt((double) dx * dx + (double) dz * dz);
		long stride = (long) walkSpeed * ms / 20;
		if (stride >= length) {
			x = goalX;
			z = goalZ;
		} else {
			x += (int) (dx * stride / length);
			z += (int) (dz * stride / length);
		}
	}

	/** True once the passenger stands at the moveTo point. */
	public final boolean hasArrived() {
		return x == goalX && z == goalZ;
	}
}
