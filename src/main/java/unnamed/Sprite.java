package unnamed;

/** One object placed on the map: x and y (the z coordinate) in 16.16. */
public final class Sprite {
	public int index;
	public int id;
	public int type;
	public int x;
	public int y;
	public int group;
	public int pathFrom;
	public int pathTo;
	public int flags;
}
