package unnamed;

/** TODO(world): a passenger; skeleton. */
public final class Passenger {
	public int x;
	public int z;
	public int state;
	public int[] flags = new int[2];

	public final void moveTo(int x, int z, int speed) {
	}

	public final boolean hasArrived() {
		return true;
	}
}
