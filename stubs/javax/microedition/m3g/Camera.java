/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the game
 * calls. The nodes keep their state; rendering draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {
}
