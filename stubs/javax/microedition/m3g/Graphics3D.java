/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a world into a bound lcdui Graphics. The stand-in only clears the target's clip area to
 * the world's background colour (black without a background); it draws no geometry.
 */
public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	/** Binds an lcdui Graphics; a target must be released before another is bound. */
	public void bindTarget(Object target) {
		if (this.target != null) {
			throw new IllegalStateException("target already bound");
		}
		if (!(target instanceof Graphics)) {
			throw new IllegalArgumentException();
		}
		this.target = (Graphics) target;
	}

	public void render(World world) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
		if (world.getActiveCamera() == null) {
			throw new IllegalStateException("no active camera");
		}
		Background background = world.getBackground();
		int colour = target.getColor();
		target.setColor(background == null ? 0 : background.getColor() & 0xffffff);
		target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		target.setColor(colour);
	}

	public void releaseTarget() {
		target = null;
	}
}
