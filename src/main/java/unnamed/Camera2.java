package unnamed;

/** TODO(world): the player's taxi; skeleton. */
public final class Camera2 {
	public Vector3i position = new Vector3i();
	public int yaw;
	public int pitch;
	public int roll;
	public int shadowPitch;
	public int shadowRoll;
	public int speed;
	public int maxSpeed = 1;
	public int maxReverseSpeed = 1;
	public boolean boosting;
	public int boostSpeed;
	public int model;

	public Camera2(TaxiGame game, ObjectManager objects) {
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

	public final void setModel(int m) {
		model = m;
	}

	public final void setPosition(int x, int z) {
	}

	public final void setVelocity(int v) {
	}

	public final void stop() {
	}

	public final void resetPhysics() {
	}

	public final void setSteering(int s) {
	}

	public final void setGear(int g) {
	}

	public final boolean isEffectVisible() {
		return false;
	}

	public final void beginStep() {
	}

	public final void endStep() {
	}
}
