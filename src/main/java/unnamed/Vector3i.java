package unnamed;

/** A vector of 16.16 fixed point coordinates. */
public final class Vector3i {
	public int x;
	public int y;
	public int z;

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void setDifference(Vector3i a, Vector3i b) {
		set(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public final int lengthSquared() {
		return dot(this, this);
	}

	/** Scales the vector to length 1.0; a zero vector stays zero. */
	public final void normalize() {
		double length = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (length == 0) {
			return;
		}
		set((int) (x * 65536.0 / length), (int) (y * 65536.0 / length), (int) (z * 65536.0 / length));
	}

	public static int dot(Vector3i a, Vector3i b) {
		return GameUtil.fixedMul(a.x, b.x) + GameUtil.fixedMul(a.y, b.y) + GameUtil.fixedMul(a.z, b.z);
	}
}
