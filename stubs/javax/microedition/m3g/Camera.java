/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	/** Vertical field of view (degrees), aspect ratio, near and far distances. */
	private final float[] perspective = new float[] { 60, 1, 0.1f, 100 };

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
			throw new IllegalArgumentException();
		}
		perspective[0] = fovy;
		perspective[1] = aspectRatio;
		perspective[2] = near;
		perspective[3] = far;
	}
}
