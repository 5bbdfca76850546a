/*
 * Exercises the driving game end to end and in parts. start builds a fresh game through the
 * harness and steps it into driving state 7. objects builds an ObjectManager on a bare
 * GameSession, with no harness, so tests can call tick with exact millisecond counts. hold gives
 * timed input. The later tests load a small inline map and the map resource to check parsing,
 * passability, lanes, paths, markers and passengers. Positions are fixed point, with CELL units
 * per map cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
	/**
	 * One map cell in fixed point; shifting a position right by 16 gives its column or row, as
	 * testMapHoldsACity does with first.x >> 16.
	 */
	private static final int CELL = 65536;

	/**
	 * A game started as the player starts one: main menu, Play, the first car, the intro sweep;
	 * then driving in state 7 with that traffic setting.
	 */
	private static GameHarness start(int traffic) throws Exception {
		// Deleting both records means each game starts from default settings and no save game, so
		// earlier tests cannot change the menu path below.
		GameUtil.deleteRecord("settings.dat");
		GameUtil.deleteRecord("crazytaxi_savegame.dat");
		GameHarness h = new GameHarness();
		h.toMainMenu();
		// Traffic is written into the settings array after the main menu is reached and before
		// Play is chosen; trafficFollowsTheOptionAndTheTaxi expects traffic * 5 + 5 cars from it.
		h.game.settings[1] = traffic;
		h.key(1);
		h.run(300);
		h.key(1);
		// Polls in 30 ms steps for at most 400 rounds, about 12 s of game time, so a stalled intro
		// fails the assertion below instead of hanging.
		for (int i = 0; i < 400 && TaxiGame.getGameState() != 7; i++) {
			h.run(30);
		}
		assertEquals(7, TaxiGame.getGameState());
		assertEquals(0, h.game.session.mode);
		h.run(300);
		return h;
	}

	/**
	 * Sends action down with handleKey, runs ms of harness time and then releases it, so the key
	 * acts for exactly that long.
	 */
	private static void hold(GameHarness h, int action, int ms) throws Exception {
		h.game.handleKey(0, action);
		h.run(ms);
		h.game.handleKeyRelease(0, action);
	}

	/**
	 * initialize gets null as its first argument, so these tests reach only the world, the units
	 * and the taxi through the given session.
	 */
	private static ObjectManager objects(GameSession session) throws Exception {
		ObjectManager om = new ObjectManager();
		om.initialize(null, session);
		return om;
	}

	@Test
	public void drivesInState7() throws Exception {
		GameHarness h = start(0);
		Camera2 car = h.game.objects.car;
		TileMap world = h.game.objects.world;
		assertEquals(world.startZ, car.getZ());
		// Held 900 ms, action 2 drives forward from the start: z falls by more than a cell while x
		// stays on the start column.
		hold(h, 2, 900);
		assertTrue(car.speed > 0);
		assertTrue(car.getZ() < world.startZ - CELL);
		assertEquals(world.startX, car.getX());
		// A double press of up boosts, and the effect shows.
		h.press(2);
		h.press(2);
		h.run(60);
		assertTrue(car.boosting);
		assertTrue(h.game.scene.effectNode.isRenderingEnabled());
		// Action 1 brakes; 1.5 s brings the boosted taxi to a stop and turns the boost effect off.
		hold(h, 1, 1500);
		assertEquals(0, car.speed);
		assertFalse(h.game.scene.effectNode.isRenderingEnabled());
		// Action 3 from standstill gives negative speed.
		hold(h, 3, 600);
		assertTrue(car.speed < 0);
		hold(h, 1, 600);
		// Action 2 is pressed and never released, so the taxi keeps driving through the rest of
		// the test.
		h.game.handleKey(0, 2);
		h.run(600);
		h.game.handleKey(0, 4);
		h.run(150);
		h.game.handleKeyRelease(0, 4);
		// yaw is fixed point degrees, so the short tap of action 4 must turn the taxi by more than
		// 0 and less than 90 degrees.
		assertTrue(car.yaw > 0 && car.yaw < 90 * CELL);
		// Held on, the taxi runs into the buildings, and stays on passable cells.
		boolean stopped = false;
		for (int t = 0; t < 8000; t += 30) {
			h.run(30);
			assertTrue(world.isPassable(TileMap.cellAt(car.getX(), car.getZ())));
			// Records whether speed reached zero at any step, since the taxi may move off again
			// afterwards.
			stopped |= car.speed == 0;
		}
		assertTrue(stopped);
	}

	@Test
	public void pauseResumesStoppedChangesSoundAndHelpAndQuits() throws Exception {
		GameHarness h = start(0);
		// Action 2 stays held, so the taxi is moving when the pause opens, and the resume check
		// below shows that resuming stops it.
		h.game.handleKey(0, 2);
		h.run(600);
		// Key 18 opens pause state 8 here; later the same key resumes and then pauses again.
		h.key(18);
		h.run(300);
		assertEquals(8, TaxiGame.getGameState());
		// Music one step up, vibration off, then help and back to the pause menu.
		h.key(3);
		h.key(5);
		h.key(3);
		h.key(4);
		assertEquals(3, h.game.settings[3]);
		assertEquals(0, h.game.settings[4]);
		h.key(3);
		h.key(1);
		// Selecting help leads to state 3, and key 13 returns to pause state 8.
		assertEquals(3, TaxiGame.getGameState());
		h.key(13);
		assertEquals(8, TaxiGame.getGameState());
		h.run(300);
		// Resume: driving again, the taxi stopped.
		h.key(18);
		h.run(300);
		assertEquals(7, TaxiGame.getGameState());
		assertEquals(0, h.game.objects.car.speed);
		// Quit asks first, then leads to the main menu.
		h.key(18);
		h.run(300);
		// Four presses of key 3 reach the quit item; key 1 selects it and opens a question, which
		// key 3 then key 1 answer.
		for (int i = 0; i < 4; i++) {
			h.key(3);
		}
		h.key(1);
		h.key(3);
		h.key(1);
		h.run(300);
		assertEquals(3, TaxiGame.getGameState());
		// The harness reads the menu field by name; item 1 must be present on the main menu again.
		assertTrue(((OptionMenu) h.field("menu")).hasItem(1));
	}

	/**
	 * Walks the active list and counts type 4 units; a negative range counts them all, otherwise
	 * only those isFarFrom does not place beyond range of x, z.
	 */
	private static int countCars(ObjectManager om, int x, int z, int range) {
		int n = 0;
		for (Unit u = om.getActiveHead(); u != null; u = om.getNext(u)) {
			if (u.type == 4 && (range < 0 || !u.isFarFrom(x, z, range))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void trafficFollowsTheOptionAndTheTaxi() throws Exception {
		for (int traffic = 0; traffic < 3; traffic++) {
			GameHarness h = start(traffic);
			ObjectManager om = h.game.objects;
			assertEquals(traffic * 5 + 5, countCars(om, 0, 0, -1));
			// Only the heaviest setting, 15 cars, goes on to the movement and respawn checks.
			if (traffic < 2) {
				continue;
			}
			int moved = 0;
			// x + z is kept per unit as a signature; after 2 s a car counts as moved when its
			// signature differs.
			int[] x = new int[om.world.objectCount];
			for (int i = 0; i < x.length; i++) {
				x[i] = om.getUnit(i).position.x + om.getUnit(i).position.z;
			}
			h.run(2000);
			for (int i = 0; i < x.length; i++) {
				Unit u = om.getUnit(i);
				if (u.type == 4 && u.active && x[i] != u.position.x + u.position.z) {
					moved++;
				}
			}
			assertTrue(moved >= 5);
			// Left behind, the cars come back around the taxi.
			om.car.setPosition(22 * CELL + CELL / 2, 40 * CELL + CELL / 2);
			h.run(3000);
			// After the jump all 15 cars are still active, and at least 8 must now lie within 10
			// cells of the taxi.
			assertEquals(15, countCars(om, 0, 0, -1));
			assertTrue(countCars(om, om.car.getX(), om.car.getZ(), 10 * CELL) >= 8);
			for (Unit u = om.getActiveHead(); u != null; u = om.getNext(u)) {
				// Cars in state 4 are skipped; every other car must stand on a passable cell.
				if (u.type == 4 && u.state != 4) {
					assertTrue(om.world.isPassable(TileMap.cellAt(u.position.x, u.position.z)));
				}
			}
			// Walled in at the map's corner, with no cell to respawn on, they are parked.
			om.car.setPosition(3 * CELL + CELL / 2, 3 * CELL + CELL / 2);
			h.run(1000);
			for (Unit u = om.getActiveHead(); u != null; u = om.getNext(u)) {
				if (u.type == 4) {
					// Parked cars all stand at x of minus four cells, left of column 0.
					assertEquals(-4 * CELL, u.position.x);
				}
			}
		}
	}

	@Test
	public void activeAndIdleListsAndFixedSteps() throws Exception {
		GameSession session = new GameSession();
		ObjectManager om = objects(session);
		int count = om.world.objectCount;
		om.car.setPosition(om.world.startX, om.world.startZ);
		// Two 0 ms ticks run no 20 ms step, so the lists settle while nothing moves.
		om.tick(0);
		om.tick(0);
		// Every unit sits in exactly the list its flag says; near units are active.
		boolean[] seen = new boolean[count];
		// seen is indexed by sprite.index, so each unit must be met once across both lists.
		for (Unit u = om.getActiveHead(); u != null; u = om.getNext(u)) {
			assertTrue(u.active);
			seen[u.sprite.index] = true;
		}
		for (Unit u = om.getIdleHead(); u != null; u = om.getNext(u)) {
			assertFalse(u.active || seen[u.sprite.index]);
			seen[u.sprite.index] = true;
		}
		for (int i = 0; i < count; i++) {
			Unit u = om.getUnit(i);
			assertTrue(seen[i]);
			boolean near = !u.isFarFrom(om.car.getX(), om.car.getZ(), 10 * CELL);
			// A unit is active exactly when within 10 cells of the taxi and of neither type 2 nor
			// type 12; markers follow the group rule below instead.
			assertEquals(near && u.type != 2 && u.type != 12, u.active);
		}
		// A marker shows only with its group, and only in range.
		Sprite near = om.world.findMarker(12, 0);
		Sprite far = om.world.findMarker(2, 3);
		// near is the first type 12 marker and far a type 2 marker; giving the session near's
		// group activates near after two ticks.
		session.group = near.group;
		om.tick(0);
		om.tick(0);
		assertTrue(om.getUnit(near.index).active);
		// After the switch to far's group, near is hidden and far stays inactive because it is out
		// of range.
		session.group = far.group;
		for (int i = 0; i < 3; i++) {
			om.tick(0);
		}
		assertFalse(om.getUnit(near.index).active);
		assertFalse(om.getUnit(far.index).active);
		// 20 ms steps: 50 ms runs two and keeps 10; over six a call are dropped.
		om.car.setGear(1);
		om.tick(50);
		int step = om.car.speed / 2;
		assertTrue(step > 0);
		om.tick(10);
		assertEquals(3 * step, om.car.speed);
		om.tick(400);
		assertEquals(9 * step, om.car.speed);
	}

	@Test
	public void carsRecoverAfterACollision() throws Exception {
		GameSession session = new GameSession();
		ObjectManager om = objects(session);
		om.car.setPosition(om.world.startX, om.world.startZ);
		// After releaseUnits(2) the loop takes the first active type 4 unit as a and the last as
		// b.
		om.releaseUnits(2);
		Unit a = null;
		Unit b = null;
		for (Unit u = om.getActiveHead(); u != null; u = om.getNext(u)) {
			if (u.type == 4) {
				if (a == null) {
					a = u;
				} else {
					b = u;
				}
			}
		}
		// Two cars on the lane east of the taxi, the second driving into the first.
		a.setPosition(48 * CELL + CELL / 2, 21 * CELL + CELL / 2);
		b.setPosition(47 * CELL + CELL / 2, 21 * CELL + CELL / 2);
		om.tick(20);
		om.tick(20);
		// a stands still while b gets speed 4000, a last position 4000 behind and a place 40000
		// behind a, so the next ticks see b drive into a.
		a.speed = 0;
		b.speed = 4000;
		a.lastPosition.set(a.position.x, 0, a.position.z);
		b.lastPosition.set(b.position.x - 4000, 0, b.position.z);
		b.position.x = a.position.x - 40000;
		for (int i = 0; i < 4 && a.state != 3; i++) {
			om.tick(20);
		}
		assertEquals(3, a.state);
		assertEquals(3, b.state);
		// In state 3 the cars are pushed more than 40000 apart, and 200 ms later the gap has not
		// shrunk.
		assertTrue(a.position.x - b.position.x > 40000);
		int gap = a.position.x - b.position.x;
		om.tick(200);
		assertTrue(a.position.x - b.position.x >= gap);
		// Up to 60 ticks of 30 ms, 1.8 s, for both cars to leave state 3 and drive on in state 2.
		for (int i = 0; i < 60 && (a.state == 3 || b.state == 3); i++) {
			om.tick(30);
		}
		assertEquals(2, a.state);
		assertEquals(2, b.state);
	}

	@Test
	public void taxiStopsAgainstABuilding() throws Exception {
		ObjectManager om = objects(new GameSession());
		Camera2 car = om.car;
		// On the lane at x 42, facing east: pavement at 43, buildings from 44.
		car.setPosition(42 * CELL + CELL / 2, 15 * CELL + CELL / 2);
		// resetPhysics clears movement before the taxi is turned to 270 degrees in fixed point and
		// put in gear.
		car.resetPhysics();
		car.yaw = 270 * CELL;
		car.setGear(1);
		for (int i = 0; i < 100; i++) {
			om.tick(20);
			// Across 100 steps of 20 ms, 2 s, x must stay below column 44, so the taxi never
			// enters a building cell.
			assertTrue(car.getX() < 44 * CELL);
		}
		assertEquals(0, car.speed);
		assertTrue(car.getX() > 43 * CELL);
		int x = car.getX();
		// In reverse it must move back from the wall, so a stop against a building does not trap
		// it.
		car.setGear(-1);
		for (int i = 0; i < 20; i++) {
			om.tick(20);
		}
		assertTrue(car.speed < 0 && car.getX() < x);
	}

	@Test
	public void mapParsingAndLanes() throws Exception {
		TileMap map = new TileMap();
		// Four tile rows, then O lines for objects, P lines for passengers and an S line for the
		// start at column 2, row 1.
		map.load(("###\n>>>>\n^..v\n^<<<\n"
				+ "O 2 0 1 1 1 -1 -1 0\nO 4 0 0 1 0 128 -1 0\nP 1 2 0\nP 2 2 0\nS 2 1\n").getBytes());
		assertEquals(2, map.objectCount);
		assertEquals(2, map.count);
		assertEquals(2 * CELL + CELL / 2, map.startX);
		// Cells are row * 128 + column; cell 0 in the # row, -1 and row 5, past the four loaded
		// rows, are not passable.
		assertFalse(map.isPassable(0));
		assertFalse(map.isPassable(-1));
		assertFalse(map.isPassable(5 * 128));
		assertTrue(map.isPassable(2 * 128 + 1));
		// isSolid and getHeight take fixed point coordinates: half a cell into row 0 is solid and
		// one cell high, row 1 is at height 0, and negative x is solid.
		assertTrue(map.isSolid(CELL, CELL / 2));
		assertTrue(map.isSolid(-CELL, 0));
		assertEquals(CELL, map.getHeight(CELL, CELL / 2));
		assertEquals(0, map.getHeight(CELL, CELL + 1));
		// Straight on, turning at the building, round the loop; pavement leads onto the road.
		assertEquals(128 + 2, map.nextCell(128 + 1));
		assertEquals(2 * 128 + 3, map.nextCell(128 + 3));
		assertEquals(3 * 128 + 2, map.nextCell(3 * 128 + 3));
		assertEquals(2 * 128, map.nextCell(3 * 128));
		assertEquals(128, map.nextCell(2 * 128));
		assertEquals(2 * 128 + 3, map.nextCell(2 * 128 + 2));
		// From 128 the path runs 128, 129, 130, 131, 259 and 387, then -1 ends it at index 6; an
		// unreachable target -1 gives MAX_PATH + 1 entries.
		int[] path = map.getPath(128, 3 * 128 + 3);
		assertEquals(7, path.length);
		assertEquals(-1, path[6]);
		assertEquals(TileMap.MAX_PATH + 1, map.getPath(128, -1).length);
		assertEquals(3, map.getPath(2 * 128 + 1, 2 * 128 + 2).length);
		Sprite marker = map.findMarker(2, 0);
		assertEquals(1, marker.group);
		assertNull(map.findMarker(12, 0));
		// Guidance to a passenger and its destination; reset brings back those not delivered.
		Passenger p = map.passengers[1];
		// setTarget(1, 0) aims guidance at passenger 1's home, and setTarget(1, 1) at its
		// destination marker, whose y is the map z.
		map.setTarget(1, 0);
		assertTrue(map.tracking);
		assertEquals(p.homeX, map.targetPosition.x);
		map.setTarget(1, 1);
		assertEquals(marker.x, map.targetPosition.x);
		assertEquals(marker.y, map.targetPosition.z);
		// A 700 ms walk has not arrived at once; a 2000 ms update completes it.
		p.moveTo(p.x + CELL, p.z, 700);
		assertFalse(p.hasArrived());
		p.update(2000);
		assertTrue(p.hasArrived());
		// reset returns passenger 1 from state 2 to state 0 at its home, and leaves passenger 0 in
		// state -1.
		p.state = 2;
		map.passengers[0].state = -1;
		map.reset();
		assertFalse(map.tracking);
		assertEquals(-1, map.target);
		assertEquals(0, p.state);
		assertEquals(p.homeX, p.x);
		assertEquals(-1, map.passengers[0].state);
	}

	@Test
	public void testMapHoldsACity() throws Exception {
		TileMap map = new TileMap();
		map.load(GameUtil.loadResource("/testmap.dat"));
		// Each road cell's next cell is a road cell one step away, so lanes never break or jump.
		for (int c = 0; c < 128 * 128; c++) {
			if (map.isRoad(c)) {
				int n = map.nextCell(c);
				assertTrue(map.isRoad(n));
				assertEquals(1, Math.abs((n & 127) - (c & 127)) + Math.abs((n >> 7) - (c >> 7)));
			}
		}
		assertTrue(map.isRoad(18 * 128 + 42));
		assertTrue(map.isRoad(TileMap.cellAt(map.startX, map.startZ)));
		int cars = 0;
		for (int i = 0; i < map.objectCount; i++) {
			Sprite s = map.getObject(i);
			int cell = TileMap.cellAt(s.x, s.y);
			cars += s.type == 4 ? 1 : 0;
			// Type 1 objects stand on passable cells off the road; every other object stands on
			// road.
			assertTrue(s.type == 1 ? !map.isRoad(cell) && map.isPassable(cell) : map.isRoad(cell));
		}
		assertTrue(cars >= 15);
		Sprite first = map.findMarker(12, 0);
		// The first type 12 marker lies within 24 cells of column 42, row 18, the road cell
		// checked above.
		assertTrue(Math.abs((first.x >> 16) - 42) <= 24 && Math.abs((first.y >> 16) - 18) <= 24);
		for (int k = 1; k <= 8; k++) {
			// Type 12 markers 1 to 8 belong to groups 21 to 28.
			assertEquals(20 + k, map.findMarker(12, k).group);
		}
		assertTrue(map.count >= 8);
		for (int i = 0; i < map.count; i++) {
			Passenger p = map.passengers[i];
			int cell = TileMap.cellAt(p.x, p.z);
			// Each passenger waits on a passable cell off the road whose next cell is road, and
			// its destination has a type 2 marker.
			assertTrue(map.isPassable(cell) && !map.isRoad(cell) && map.isRoad(map.nextCell(cell)));
			assertNotNull(map.findMarker(2, p.destination));
		}
	}
}
