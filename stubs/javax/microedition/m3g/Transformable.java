/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

public class Transformable {
	/** Orientation as angle (degrees) and axis. */
	protected final float[] orientation = new float[] { 0, 0, 1, 0 };
	protected final float[] translation = new float[3];

	public void setOrientation(float angle, float ax, float ay, float az) {
		orientation[0] = angle;
		orientation[1] = ax;
		orientation[2] = ay;
		orientation[3] = az;
	}

	/** Keeps only the angle of a rotation about the same axis; other axes are not composed. */
	public void postRotate(float angle, float ax, float ay, float az) {
		if (orientation[1] == ax && orientation[2] == ay && orientation[3] == az) {
			orientation[0] += angle;
		}
	}

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}
}
