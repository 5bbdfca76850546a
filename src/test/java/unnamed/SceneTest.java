package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneTest {
	private GameHarness h;
	private ObjectManager objects;
	private SceneView scene;

	/** A scene loaded over the test map, outside the game's own loading. */
	private void build() throws Exception {
		h = new GameHarness();
		GameSession session = new GameSession();
		objects = new ObjectManager();
		objects.initialize(h.game, session);
		scene = new SceneView();
		scene.game = h.game;
		scene.session = session;
		int calls = 0;
		while (!scene.load(objects)) {
			assertTrue(++calls < 10);
		}
	}

	private int activeCount() {
		int n = 0;
		for (Unit u = objects.getActiveHead(); u != null; u = objects.getNext(u)) {
			n++;
		}
		return n;
	}

	@Test
	public void drivingSceneKeepsOneNodePerActiveUnitAndDrawsTheHud() throws Exception {
		GameUtil.deleteRecord("settings.dat");
		GameUtil.deleteRecord("crazytaxi_savegame.dat");
		h = new GameHarness();
		h.toMainMenu();
		h.key(1);
		h.run(600);
		h.key(1);
		for (int t = 0; t < 20000 && TaxiGame.getGameState() != 7; t += 300) {
			h.run(300);
		}
		assertEquals(7, TaxiGame.getGameState());
		objects = h.game.objects;
		scene = h.game.scene;
		Unit first = objects.getActiveHead();
		first.position.set(65536 * 40, 0, 65536 * 20);
		objects.deactivateUnit(objects.getNext(first).sprite.index);
		scene.update(30);
		assertEquals(activeCount(), scene.nodeCount);
		float[] at = new float[3];
		for (int i = 0; i < scene.nodeCount; i++) {
			assertTrue(scene.nodeUnits[i].active);
			if (scene.nodeUnits[i] == first) {
				scene.unitNodes[i].getTranslation(at);
			}
		}
		// Scene space is world space times 8, shifted by -4.0 on x and z, like the car node.
		assertEquals(40 * 8 - 4, at[0], 0.001f);
		assertEquals(20 * 8 - 4, at[2], 0.001f);

		// The world is cleared to the sky, the guidance arrow drawn over it.
		Image image = Image.createImage(240, 320);
		GameGraphics g = new GameGraphics();
		g.graphics = image.getGraphics();
		scene.paint(g);
		int[] rgb = new int[240 * 32];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 32);
		int arrow = 0;
		for (int i = 0; i < rgb.length; i++) {
			arrow += (rgb[i] & 0xffffff) == 0x00ff40 ? 1 : 0;
		}
		assertTrue(arrow > 20);
		assertEquals(0x80b0e0, rgb[rgb.length - 1] & 0xffffff);
	}

	@Test
	public void arrowPointsAtTheTargetAsTheCameraSeesIt() throws Exception {
		build();
		Vector3i dir = new Vector3i();
		objects.world.setTarget(-1, 0);
		assertFalse(scene.pointArrow(dir));

		objects.car.position.set(65536 * 10, 0, 65536 * 10);
		scene.session.target = new Vector3i();
		scene.session.target.set(65536 * 10, 0, 65536 * 4);
		h.game.cameraYaw = 0;
		// Yaw 0 looks north (-z): a target to the north is straight up on the screen.
		assertTrue(scene.pointArrow(dir));
		assertEquals(0, dir.x, 64);
		assertEquals(-65536, dir.y, 64);
		// A quarter turn left looks west: north lies to the right.
		h.game.cameraYaw = 90 << 16;
		scene.pointArrow(dir);
		assertEquals(65536, dir.x, 64);
		assertEquals(0, dir.y, 64);
		// Looking back south, a target to the east lies to the left.
		h.game.cameraYaw = 180 << 16;
		scene.session.target.set(65536 * 16, 0, 65536 * 10);
		scene.pointArrow(dir);
		assertEquals(-65536, dir.x, 64);
		assertEquals(0, dir.y, 64);
		// Without a session goal the arrow follows the world's guidance while it tracks.
		scene.session.target = null;
		assertFalse(scene.pointArrow(dir));
		Passenger p = objects.getPassenger(0);
		objects.car.position.set(p.x - 65536 * 3, 0, p.z);
		objects.world.setTarget(0, 0);
		h.game.cameraYaw = 0;
		scene.pointArrow(dir);
		assertEquals(65536, dir.x, 64);
	}

	@Test
	public void messagesAgeAndNewGamesClearThem() throws Exception {
		build();
		scene.showMessage("+30", 100, 0);
		scene.update(60);
		assertSame("+30", scene.message);
		scene.update(60);
		assertNull(scene.message);
		scene.showMessage("$5.00", 1500, -1);
		scene.resetScene();
		assertNull(scene.message);
	}
}
