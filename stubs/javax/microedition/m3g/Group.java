/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

/** A node that holds child nodes. */
public class Group extends Node {
	private final Vector children = new Vector();

	/** Adds a node that has no parent yet. */
	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException();
		}
		if (child == this || child.parent != null) {
			throw new IllegalArgumentException();
		}
		child.parent = this;
		children.addElement(child);
	}

	/** Removes a child; a node that is not a child is ignored. */
	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			child.parent = null;
			children.removeElement(child);
		}
	}
}
