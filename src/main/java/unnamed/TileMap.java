package unnamed;

/** TODO(world): skeleton. */
public final class TileMap {
	public int objectCount;
	public int count;
	public boolean tracking;
	public int target = -1;

	public final void load(byte[] data) {
	}

	public final Sprite getObject(int i) {
		return null;
	}

	public final int[] getPath(int from, int to) {
		return new int[] { -1 };
	}

	public final boolean isPassable(int cell) {
		return false;
	}

	public final int nextCell(int cell) {
		return cell;
	}

	public final int getHeight(int x, int z) {
		return 0;
	}

	public final boolean isSolid(int x, int z) {
		return false;
	}

	public final void setTarget(int index, int mode) {
	}

	public final void reset() {
	}
}
