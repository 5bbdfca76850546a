package unnamed;

import java.util.Vector;

/**
 * The world: a 128 x 128 grid of cells (index z * 128 + x) read from a plain text map. Each cell is
 * a building (solid, height 1.0), a pavement, or a one-way road lane. The map also places the
 * objects (traffic, pedestrians, markers), the passengers and the taxi's start.
 */
public final class TileMap {
	private static final int SIZE = 128;

	/** Cell kinds: solid building, pavement, and road lanes heading east, south, west, north. */
	private static final byte SOLID = 0;
	private static final byte PAVEMENT = 1;
	private static final byte ROAD = 2;

	/** Steps of the four headings in the order east, south, west, north (right turn = +1). */
	private static final int[] STEP_X = { 1, 0, -1, 0 };
	private static final int[] STEP_Z = { 0, 1, 0, -1 };

	/** Routes are capped at this many cells. */
	public static final int MAX_PATH = 32;

	private final byte[] cells = new byte[SIZE * SIZE];
	private Sprite[] objects = new Sprite[0];

	public int objectCount;
	/** The passengers of the map; count of them. */
	public Passenger[] passengers = new Passenger[0];
	public int count;
	/** The taxi's start, the centre of the S cell (16.16). */
	public int startX;
	public int startZ;

	/** The guidance target: a passenger index (or -1) and whether it is followed. */
	public boolean tracking;
	public int target = -1;
	/** 0: the passenger's spot, 1: its destination. */
	public int targetMode;
	public Vector3i targetPosition = new Vector3i();

	/**
	 * Reads the ASCII map: rows of cells, then "O type id x z group pathFrom pathTo flags",
	 * "P x z destination" and "S x z" lines. Missing cells stay solid.
	 */
	public final void load(byte[] data) {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = SOLID;
		}
		Vector sprites = new Vector();
		Vector riders = new Vector();
		int row = 0;
		int start = 0;
		while (start < data.length) {
			int end = start;
			while (end < data.length && data[end] != '\n') {
				end++;
			}
			int length = end;
			if (length > start && data[length - 1] == '\r') {
				length--;
			}
			if (length > start + 1 && data[start + 1] == ' ' && (data[start] == 'O' || data[start] == 'P' || data[start] == 'S')) {
				int[] v = parseNumbers(new String(data, start + 2, length - start - 2));
				if (data[start] == 'O' && v.length >= 8) {
					Sprite s = new Sprite();
					s.type = v[0];
					s.id = v[1];
					s.x = v[2] << 16 | 32768;
					s.y = v[3] << 16 | 32768;
					s.group = v[4];
					s.pathFrom = v[5];
					s.pathTo = v[6];
					s.flags = v[7];
					s.index = sprites.size();
					sprites.addElement(s);
				} else if (data[start] == 'P' && v.length >= 3) {
					riders.addElement(new Passenger(v[0] << 16 | 32768, v[1] << 16 | 32768, v[2]));
				} else if (data[start] == 'S' && v.length >= 2) {
					startX = v[0] << 16 | 32768;
					startZ = v[1] << 16 | 32768;
				}
			} else if (row < SIZE) {
				for (int x = 0; x < SIZE && start + x < length; x++) {
					cells[row * SIZE + x] = kindOf(data[start + x]);
				}
				row++;
			}
			start = end + 1;
		}
		objects = new Sprite[sprites.size()];
		sprites.copyInto(objects);
		objectCount = objects.length;
		passengers = new Passenger[riders.size()];
		riders.copyInto(passengers);
		count = passengers.length;
		tracking = false;
		target = -1;
	}

	private static byte kindOf(byte c) {
		switch (c) {
			case '.':
				return PAVEMENT;
			case '>':
				return ROAD;
			case 'v':
				return ROAD + 1;
			case '<':
				return ROAD + 2;
			case '^':
				return ROAD + 3;
			default:
				return SOLID;
		}
	}

	private static int[] parseNumbers(String line) {
		Vector parts = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			int j = i;
			while (j < line.length() && line.charAt(j) != ' ') {
				j++;
			}
			if (j > i) {
				parts.addElement(line.substring(i, j));
			}
			i = j;
		}
		int[] v = new int[parts.size()];
		for (i = 0; i < v.length; i++) {
			v[i] = Integer.parseInt((String) parts.elementAt(i));
		}
		return v;
	}

	public final Sprite getObject(int i) {
		return objects[i];
	}

	/** The map's object of that type and id, or null. */
	public final Sprite findMarker(int type, int id) {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i].type == type && objects[i].id == id) {
				return objects[i];
			}
		}
		return null;
	}

	private byte kind(int cell) {
		return cell >= 0 && cell < SIZE * SIZE ? cells[cell] : SOLID;
	}

	/** The cell one step from cell in heading d, or -1 off the map. */
	private static int step(int cell, int d) {
		int x = (cell & 127) + STEP_X[d];
		int z = (cell >> 7) + STEP_Z[d];
		return x < 0 || z < 0 || x >= SIZE || z >= SIZE ? -1 : z * SIZE + x;
	}

	/** True for road and pavement cells on the map. */
	public final boolean isPassable(int cell) {
		return kind(cell) != SOLID;
	}

	/** True for road cells. */
	public final boolean isRoad(int cell) {
		return kind(cell) >= ROAD;
	}

	/** The lane heading of a road cell (0 east, 1 south, 2 west, 3 north), or -1. */
	private int laneDirection(int cell) {
		int k = kind(cell);
		return k >= ROAD ? k - ROAD : -1;
	}

	/** The cell index of a 16.16 point, or -1 off the map. */
	public static int cellAt(int x, int z) {
		int cx = x >> 16;
		int cz = z >> 16;
		return cx < 0 || cz < 0 || cx >= SIZE || cz >= SIZE ? -1 : cz * SIZE + cx;
	}

	/**
	 * The next cell along the lane: straight on, or turning right, then left, where straight on
	 * would run into a building or against a lane. A pavement cell leads onto a road next to it.
	 * Returns the cell itself where no way on exists.
	 */
	public final int nextCell(int cell) {
		int d = laneDirection(cell);
		if (d < 0) {
			if (isPassable(cell)) {
				for (int t = 0; t < 4; t++) {
					int n = step(cell, t);
					if (isRoad(n)) {
						return n;
					}
				}
			}
			return cell;
		}
		int[] turns = { d, (d + 1) & 3, (d + 3) & 3 };
		for (int i = 0; i < turns.length; i++) {
			int n = step(cell, turns[i]);
			if (isRoad(n) && laneDirection(n) != ((turns[i] + 2) & 3)) {
				return n;
			}
		}
		return cell;
	}

	/**
	 * The cells of a route from from to to, -1 ended. On a road (or with no end, to -1) it follows
	 * the lanes; on pavement it walks straight, one axis at a time. It ends at to or after MAX_PATH
	 * cells.
	 */
	public final int[] getPath(int from, int to) {
		int[] path = new int[MAX_PATH + 1];
		int n = 0;
		int cell = from;
		if (isPassable(from)) {
			path[n++] = from;
			boolean road = isRoad(from) || to < 0;
			while (cell != to && n < MAX_PATH) {
				int next = road ? nextCell(cell) : walkStep(cell, to);
				if (next == cell || next < 0) {
					break;
				}
				path[n++] = cell = next;
			}
		}
		path[n] = -1;
		int[] result = new int[n + 1];
		System.arraycopy(path, 0, result, 0, n + 1);
		return result;
	}

	/** One pavement step towards to: along x first, else along z; -1 when both are blocked. */
	private int walkStep(int cell, int to) {
		if (to < 0) {
			return -1;
		}
		int dx = (to & 127) - (cell & 127);
		int dz = (to >> 7) - (cell >> 7);
		if (dx != 0) {
			int n = step(cell, dx > 0 ? 0 : 2);
			if (kind(n) == PAVEMENT) {
				return n;
			}
		}
		if (dz != 0) {
			int n = step(cell, dz > 0 ? 1 : 3);
			if (kind(n) == PAVEMENT) {
				return n;
			}
		}
		return -1;
	}

	/** The ground height at a 16.16 point: 1.0 on buildings and off the map, else 0. */
	public final int getHeight(int x, int z) {
		return isSolid(x, z) ? 65536 : 0;
	}

	public final boolean isSolid(int x, int z) {
		return !isPassable(cellAt(x, z));
	}

	/**
	 * Points the guidance at passenger index: mode 0 at its spot, 1 at its destination marker;
	 * index -1 clears it.
	 */
	public final void setTarget(int index, int mode) {
		if (index < 0 || index >= count) {
			tracking = false;
			target = -1;
			return;
		}
		Passenger p = passengers[index];
		target = index;
		targetMode = mode;
		tracking = true;
		if (mode == 0) {
			targetPosition.set(p.x, 0, p.z);
		} else {
			Sprite marker = findMarker(2, p.destination);
			if (marker != null) {
				targetPosition.set(marker.x, 0, marker.y);
			}
		}
	}

	/** Every passenger not delivered goes back to its spot, waiting; the target is cleared. */
	public final void reset() {
		for (int i = 0; i < count; i++) {
			if (passengers[i].state != -1) {
				passengers[i].returnHome();
			}
		}
		setTarget(-1, 0);
	}
}
