/*
 * Keeps the map's units in two linked lists threaded through the units array by index, an active
 * list and an idle list, and decides which units should be active near the taxi. initialize loads
 * the map, builds one Unit per map object and chains them all into the idle list. moveUnits then
 * scans units round-robin, activating those in range, deactivating those beyond it and respawning
 * active type-4 units near the taxi. tick runs fixed 20-unit steps of route planning and pairwise
 * collision, then settles motion and continues the scan. Callers read list changes through a flag
 * and counters that they also reset.
 */
package unnamed;

import java.io.IOException;

public final class ObjectManager {
    private TaxiGame game = null;

    /**
     * Map data: object definitions, paths, passability per cell, next-cell links and passengers.
     * Units are indexed in the same order as its objects.
     */
    public TileMap world;
    /**
     * Only its position and its beginStep/endStep calls are used here. Its position is the centre
     * for range checks, respawns and avoidance.
     */
    public Camera2 car;

    /**
     * Supplies group, which filters type-2 and type-12 units, and mode, which chooses the sprite
     * type searched by findUnitIndex and findUnitCell.
     */
    private GameSession session;

    // Scratch vectors reused by the collision and spawn checks
    public Vector3i workA = new Vector3i();
    /**
     * Holds the taxi position in resolveCollisions, so no new vector is made each step.
     */
    public Vector3i workB = new Vector3i();
    /**
     * Used only by isCrowded, so it never clashes with workA while resolveCollisions is running.
     */
    public Vector3i workC = new Vector3i();

    /**
     * Each unit sits on exactly one of the two lists, linked by its prev and next indices, with -1
     * ending a list. Killed units (type -1) stay on the idle list.
     */
    private Unit[] units;

    /**
     * Set by every activation or deactivation and cleared only by pollChanged.
     */
    private boolean changed;

    /**
     * Round-robin cursor for moveUnits. It starts at -1 so the first scan begins at index 0, and
     * later scans resume where the last one stopped.
     */
    private int scanIndex = -1;

    /**
     * Index of the first active unit, or -1 when none is active. activateUnit pushes new units
     * here, so the list runs from the newest activation to the oldest.
     */
    public int activeHead = -1;
    /**
     * Index of the first idle unit, or -1 when every unit is active.
     */
    private int idleHead;
    private int unitCount = 0;
    /**
     * Count of active-list members, raised and lowered together with the list links.
     */
    private int activeCount = 0;
    /**
     * Deactivations and activations since the last takeRemovedCount or takeAddedCount call.
     */
    private int removedCount = 0;
    private int addedCount = 0;

    private boolean phase = true;

    /**
     * Elapsed time not yet used up by 20-unit steps. tick keeps it between 0 and below 20 once a
     * call ends normally.
     */
    private int tickAccumulator;

    /**
     * The session must be stored before loadMap too, since activateUnit and moveUnits read
     * session.group during the first scan.
     */
    public final void initialize(TaxiGame game, GameSession session) throws IOException {
        this.game = game;
        this.world = new TileMap();
        this.session = session;
        // The taxi must exist before loadMap, since moveUnits reads its position.
        this.car = new Camera2(this.game, this);
        this.loadMap();
    }

    /**
     * The unit count comes from the loaded map's object count, so the units array is resized for
     * each load.
     */
    private void loadMap() throws IOException {
        this.world.load(GameUtil.loadResource("/testmap.dat"));
        this.unitCount = this.world.objectCount;
        this.units = new Unit[this.unitCount];

        int i;
        for(i = 0; i < this.unitCount; ++i) {
            this.units[i] = new Unit();
            this.units[i].game = this.game;
            // Stores the unit's array index back on its map object.
            this.world.getObject(i).index = i;
            this.units[i].setDefinition(this.world.getObject(i));
            // The path is looked up from the unit's pathFrom and pathTo, which are read only after
            // setDefinition has run on it.
            this.units[i].setPath(this.world.getPath(this.units[i].pathFrom, this.units[i].pathTo));
            // Chains every unit in index order. For three objects: unit 0 has prev -1 and next 1,
            // and unit 2 has prev 1 and next -1. This chain becomes the idle list at the next
            // step.
            this.units[i].prev = i - 1;
            this.units[i].next = i == this.world.objectCount - 1 ? -1 : i + 1;
            this.units[i].active = false;
            // Only types 12, 1, 2 and 4 are kept. Since active is false here, killUnit only sets
            // type -1 and the unit stays linked in the chain.
            if (this.units[i].type != 12 && this.units[i].type != 1 && this.units[i].type != 2 && this.units[i].type != 4) {
                this.killUnit(i);
            }
        }

        this.idleHead = this.world.objectCount > 0 ? 0 : -1;
        this.activeHead = -1;

        // A full pass activates the units within range of the taxi.
        this.moveUnits(-1);
    }

    /**
     * Re-initialises every unit, kills disallowed types again, then moves every remaining unit to
     * the idle list. After this call no unit is active until a later moveUnits pass.
     */
    public final void updateUnits() {
        int index;
        for(index = 0; index < this.unitCount; ++index) {
            this.units[index].reset();
            this.units[index].init();
            if (this.units[index].type != 12 && this.units[index].type != 1 && this.units[index].type != 2 && this.units[index].type != 4) {
                this.killUnit(index);
            }
        }

        for(index = 0; index < this.unitCount; ++index) {
            this.deactivateUnit(index);
        }

        // The third pass kills type-1 units whose sprite id is 29, so the next scans never bring
        // them back.
        for(index = 0; index < this.world.objectCount; ++index) {
            Unit unit;
            if ((unit = this.getUnit(index)).type == 1 && unit.sprite.id == 29) {
                this.killUnit(index);
            }
        }

    }

    /**
     * Does nothing for a unit that is already active, or for a type-2 unit from another session
     * group. Otherwise it unlinks the unit from the idle list and pushes it onto the front of the
     * active list, which takes constant time.
     */
    public final void activateUnit(int index) {
        if (!this.units[index].active) {
            if (this.units[index].type != 2 || this.units[index].group == this.session.group) {
                // An inactive unit lies only on the idle list, so prev -1 means it is that list's
                // head and the head must move to its successor.
                if (this.units[index].prev == -1) {
                    this.idleHead = this.units[index].next;
                    if (this.idleHead != -1) {
                        this.units[this.idleHead].prev = -1;
                    }
                } else {
                    this.units[this.units[index].prev].next = this.units[index].next;
                    if (this.units[index].next != -1) {
                        this.units[this.units[index].next].prev = this.units[index].prev;
                    }
                }

                this.units[index].active = true;
                this.units[index].next = this.activeHead;
                this.units[index].prev = -1;
                if (this.activeHead != -1) {
                    this.units[this.activeHead].prev = index;
                }

                this.activeHead = index;
                this.changed = true;
                ++this.addedCount;

                ++this.activeCount;
            }
        }
    }

    /**
     * The mirror of activateUnit: it unlinks the unit from the active list and pushes it onto the
     * front of the idle list. It bumps removedCount and sets changed only if the unit was active.
     */
    public final void deactivateUnit(int index) {
        if (this.units[index].active) {
            if (this.units[index].prev == -1) {
                this.activeHead = this.units[index].next;
                if (this.activeHead != -1) {
                    this.units[this.activeHead].prev = -1;
                }
            } else {
                this.units[this.units[index].prev].next = this.units[index].next;
                if (this.units[index].next != -1) {
                    this.units[this.units[index].next].prev = this.units[index].prev;
                }
            }

            this.units[index].active = false;

            this.units[index].next = this.idleHead;
            this.units[index].prev = -1;
            if (this.idleHead != -1) {
                this.units[this.idleHead].prev = index;
            }

            this.idleHead = index;
            this.changed = true;
            ++this.removedCount;

            --this.activeCount;
        }
    }

    /**
     * Type -1 makes moveUnits skip the unit and matches none of the type checks in updateUnits or
     * releaseUnits. The unit therefore stays idle unless activateUnit is called on it directly.
     */
    public final void killUnit(int index) {
        if (this.units[index].active) {
            this.deactivateUnit(index);
        }

        this.units[index].type = -1;
    }

    /**
     * Checks count units after scanIndex, wrapping at the end. A negative count or one above
     * unitCount means one full pass: with 50 units, count -1 or 80 both become 50.
     */
    private void moveUnits(int count) {
        if (count > this.unitCount || count < 0) {
            count = this.unitCount;
        }

        // The taxi position is read once per call. 655360 below is ten cells, since one cell is
        // 65536 in these positions (see the >>16 conversions).
        int carX = this.car.getX();
        int carZ = this.car.getZ();
        // Counts rejected respawns in this call only; each new call starts again from zero.
        int failedSpawns = 0;

        for(int step = 0; step < count; ++step) {
            if (++this.scanIndex >= this.unitCount) {
                this.scanIndex = 0;
            }

            if (this.units[this.scanIndex].type != -1) {
                boolean outOfRange = this.units[this.scanIndex].isFarFrom(carX, carZ, 655360);
                // Type-2 and type-12 units from another group count as out of range wherever they
                // are, so they get deactivated or never activated.
                if ((this.units[this.scanIndex].type == 2 || this.units[this.scanIndex].type == 12) && this.units[this.scanIndex].group != this.session.group) {
                    outOfRange = true;
                }

                // An active type-4 unit never leaves the active list just for being out of range.
                // It is moved back near the taxi instead, which is why outOfRange is cleared
                // here.
                if (outOfRange && this.units[this.scanIndex].type == 4 && this.units[this.scanIndex].active) {
                    outOfRange = false;
                    // After two failed respawns in one call, further candidates are parked at -4
                    // cells on both axes without calling chooseSpawnCell. They remain active, and
                    // continue skips the list update below.
                    if (failedSpawns >= 2) {
                        this.units[this.scanIndex].setPosition(-262144, -262144);
                        continue;
                    }

                    // Respawn near the taxi; on failure park the unit off the map
                    int cell = this.chooseSpawnCell();
                    // Converts the packed cell (z*128 + x) to the centre of that cell. Cell 300
                    // gives z 2 and x 44, so posZ is 2*65536+32768 = 163840 and posX is
                    // 44*65536+32768 = 2916352. The position is set before the checks because
                    // isCrowded and isFarFrom measure from it.
                    int posZ = cell >> 7 << 16 | 32768;
                    this.units[this.scanIndex].setPosition(32768 | (cell & 127) << 16, posZ);
                    // The respawn is kept only when a cell was found, no active state-2 unit is
                    // within four radii and the new spot is more than 6 cells (393216) from the
                    // taxi. Then the old waypoints are dropped and a new route is planned.
                    // Otherwise the unit is parked at -4 cells and counts as a failed spawn.
                    if (cell >= 0 && !this.isCrowded(this.units[this.scanIndex])) {
                        if (this.units[this.scanIndex].isFarFrom(this.car.getX(), this.car.getZ(), 393216)) {
                            this.units[this.scanIndex].waypoints[0] = -1;
                            this.units[this.scanIndex].plan(this.world);
                        } else {
                            this.units[this.scanIndex].setPosition(-262144, -262144);
                            ++failedSpawns;
                            continue;
                        }
                    } else {
                        this.units[this.scanIndex].setPosition(-262144, -262144);
                        ++failedSpawns;
                        continue;
                    }
                }

                // Active type-4 units reach this point with outOfRange false, so they are never
                // deactivated here. Type-1 units are reset as they leave the active list.
                if (this.units[this.scanIndex].active && outOfRange) {
                    if (this.units[this.scanIndex].type == 1) {
                        this.units[this.scanIndex].reset();
                    }

                    this.deactivateUnit(this.scanIndex);
                } else if (!this.units[this.scanIndex].active && !outOfRange) {
                    this.activateUnit(this.scanIndex);
                }
            }
        }

    }

    /**
     * Reports whether any list change happened since the previous call, and clears the flag so
     * each batch of changes is reported once.
     */
    public final boolean pollChanged() {
        if (this.changed) {
            this.changed = false;
            return true;
        } else {
            return false;
        }
    }

    public final int takeAddedCount() {
        int count = this.addedCount;
        this.addedCount = 0;
        return count;
    }

    public final int takeRemovedCount() {
        int count = this.removedCount;
        this.removedCount = 0;
        return count;
    }

    /**
     * Returns null for an empty list (index -1), which ends the loops that walk the list with
     * getNext.
     */
    public final Unit getActiveHead() {
        return this.activeHead >= 0 && this.activeHead < this.unitCount ? this.units[this.activeHead] : null;
    }

    public final Unit getIdleHead() {
        return this.idleHead >= 0 && this.idleHead < this.unitCount ? this.units[this.idleHead] : null;
    }

    /**
     * Out-of-range indices, -1 included, give null, so getNext returns null at the end of a list.
     */
    public final Unit getUnit(int index) {
        return index >= 0 && index < this.unitCount ? this.units[index] : null;
    }

    public final Unit getNext(Unit unit) {
        return unit != null ? this.getUnit(unit.next) : null;
    }

    /**
     * Reads the link without a bounds check and gives -1 for a null unit.
     */
    public static int getNextIndex(Unit unit) {
        return unit != null ? unit.next : -1;
    }

    /**
     * Matches on the sprite's type and id, not the unit's type. Outside mode 2 it looks for sprite
     * type 2. In mode 2 it first looks for type 12 and then falls back to type 2. It returns the
     * lowest matching index, or -1 when nothing matches.
     */
    public final int findUnitIndex(int id) {
        int index;
        Sprite sprite;
        for(index = 0; index < this.unitCount; ++index) {
            if ((sprite = this.units[index].sprite) != null && ((this.session.mode != 2 && sprite.type == 2) || (this.session.mode == 2 && sprite.type == 12)) && sprite.id == id) {
                return index;
            }
        }

        if (this.session.mode == 2) {
            for(index = 0; index < this.unitCount; ++index) {
                if ((sprite = this.units[index].sprite) != null && sprite.type == 2 && sprite.id == id) {
                    return index;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public final int findUnitCell(int id) {
        int index;
        Sprite sprite;
        for(index = 0; index < this.unitCount; ++index) {
            if ((sprite = this.units[index].sprite) != null && ((this.session.mode != 2 && sprite.type == 2 && sprite.id == id) || (sprite.type == 12 && sprite.id == id && this.session.mode == 2))) {
                // Packs the sprite's cell, with sprite.y as the row: x 5.5 cells and y 3 cells
                // give 5 + 3*128 = 389.
                return (sprite.x >> 16) + (sprite.y >> 16 << 7);
            }
        }

        if (this.session.mode == 2) {
            for(index = 0; index < this.unitCount; ++index) {
                if ((sprite = this.units[index].sprite) != null && sprite.type == 2 && sprite.id == id) {
                    return (sprite.x >> 16) + (sprite.y >> 16 << 7);
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    // Random walk away from the taxi's cell, then along the map; returns a passable cell or -1
    private int chooseSpawnCell() {
        int x = this.car.getX() >> 16;
        int z = this.car.getZ() >> 16;

        int nextX = 0;
        int nextZ = 0;

        int direction;
        int step;
        int tries;
        for(step = 0; step < 4; ++step) {
            tries = 0;
            // The direction is incremented before use, so the first one tried is one past the
            // random pick. Up to nine directions are tried: all eight, then the first one again.
            // If none is passable, the walk still moves to the last one tried.
            direction = GameUtil.random(8);

            do {
                ++tries;
                // Directions 0, 2, 4 and 6 are +z, -x, -z and +x; the odd values are the diagonals
                // between them.
                switch(direction = direction + 1 & 7) {
                    case 0:
                        nextX = x;
                        nextZ = z + 1;
                        break;
                    case 1:
                        nextX = x - 1;
                        nextZ = z + 1;
                        break;
                    case 2:
                        nextX = x - 1;
                        nextZ = z;
                        break;
                    case 3:
                        nextX = x - 1;
                        nextZ = z - 1;
                        break;
                    case 4:
                        nextX = x;
                        nextZ = z - 1;
                        break;
                    case 5:
                        nextX = x + 1;
                        nextZ = z - 1;
                        break;
                    case 6:
                        nextX = x + 1;
                        nextZ = z;
                        break;
                    default:
                        nextX = x + 1;
                        nextZ = z + 1;
                        break;
                }
            } while (!this.world.isPassable((nextZ << 7) + nextX) && tries <= 8);

            x = nextX;
            z = nextZ;
        }

        int followSteps = 6 + GameUtil.random(4);

        for(step = 0; step < followSteps; ++step) {
            // nextX briefly holds the packed cell returned by nextCell, which is then split back
            // into x and z.
            nextX = this.world.nextCell(x | z << 7);
            x = nextX & 127;
            z = nextX >> 7;
        }

        int wanderSteps = 2 + GameUtil.random(2);

        for(step = 0; step < wanderSteps; ++step) {
            tries = 0;
            direction = GameUtil.random(8);

            do {
                ++tries;
                switch(direction = direction + 1 & 7) {
                    case 0:
                        nextX = x;
                        nextZ = z + 1;
                        break;
                    case 1:
                        nextX = x - 1;
                        nextZ = z + 1;
                        break;
                    case 2:
                        nextX = x - 1;
                        nextZ = z;
                        break;
                    case 3:
                        nextX = x - 1;
                        nextZ = z - 1;
                        break;
                    case 4:
                        nextX = x;
                        nextZ = z - 1;
                        break;
                    case 5:
                        nextX = x + 1;
                        nextZ = z - 1;
                        break;
                    case 6:
                        nextX = x + 1;
                        nextZ = z;
                        break;
                    default:
                        nextX = x + 1;
                        nextZ = z + 1;
                        break;
                }
            } while (!this.world.isPassable((nextZ << 7) + nextX) && tries <= 8);

            x = nextX;
            z = nextZ;
        }

        // Only the final cell's passability decides the result; the cells passed on the way are
        // not checked.
        if (!this.world.isPassable(nextX + (nextZ << 7))) {
            return -1;
        } else {
            return nextX + (nextZ << 7);
        }
    }

    /**
     * Among type-4 units in index order, the first count are activated and the rest are parked at
     * -4 cells and deactivated. With count 2 and three type-4 units, the third is parked. Two full
     * passes follow because moveUnits allows only two respawn failures per call, so units that
     * fail in the first pass get another attempt in the second.
     */
    public final void releaseUnits(int count) {
        for(int index = 0; index < this.unitCount; ++index) {
            if (this.units[index].type == 4) {
                if (count-- > 0) {
                    this.activateUnit(index);
                } else {
                    this.units[index].setPosition(-262144, -262144);
                    this.deactivateUnit(index);
                }
            }
        }

        this.moveUnits(-1);
        this.moveUnits(-1);
    }

    /**
     * Plans a route for each active unit, newest activation first.
     */
    private void refreshUnits() {
        Unit unit;
        for(unit = this.getActiveHead(); unit != null; unit = this.getNext(unit)) {
            unit.plan(this.world);
        }

    }

    private void settleUnits() {
        Unit unit;
        for(unit = this.getActiveHead(); unit != null; unit = this.getNext(unit)) {
            unit.updateMotion();
        }

    }


    /**
     * Compares each active unit with every unit after it in the list, so each pair is checked
     * once. Units in state 0 or 4 take no part on either side, and two state-3 units ignore each
     * other. When a unit's turn ends, all its pairs have been handled, which is why finishMove is
     * called there.
     */
    private void resolveCollisions() {
        Unit unit = this.getActiveHead();

        while (unit != null) {
            if (unit.state != 0 && unit.state != 4) {
                Unit other = this.getNext(unit);

                while (other != null) {
                    if (other.state != 0 && other.state != 4 && (other.state != 3 || unit.state != 3)) {
                        int dx = Math.abs(unit.position.x - other.position.x);
                        int dz = Math.abs(unit.position.z - other.position.z);
                        int reach = unit.extent + other.extent;
                        // A box overlap on the summed extents comes first; the squared-distance
                        // and checkCollision tests run only for pairs that pass it.
                        if (dx <= reach && dz <= reach) {
                            this.workA.setDifference(unit.lastPosition, other.lastPosition);
                            int lastDistance = this.workA.lengthSquared();
                            this.workA.setDifference(unit.position, other.position);
                            int distance = this.workA.lengthSquared();
                            int radii;
                            // A hit needs the centres within the summed radii and a distance that
                            // is not growing since the last positions. Then checkCollision
                            // compares the two bodies at their current positions and angles.
                            if (distance <= GameUtil.fixedMul(radii = unit.radius + other.radius, radii) && lastDistance >= distance) {
                                if (GameSession.checkCollision(other.body, other.position, other.angle, unit.body, unit.position, unit.angle)) {
                                    // The impact is the larger of the two speeds, at least 500.
                                    // The rebound is -(impact*3/16), floored at -2800: impact 8000
                                    // gives -1500, while impact 20000 gives -3750, which is
                                    // clamped to -2800.
                                    int impact = Math.max(Math.max(Math.abs(unit.speed), Math.abs(other.speed)), 500);
                                    // The difference vector is flattened to the x-z plane and
                                    // normalised to serve as the contact normal.
                                    this.workA.y = 0;
                                    this.workA.normalize();
                                    int rebound;
                                    if ((rebound = -(impact * 3 >> 4)) < -2800) {
                                        rebound = -2800;
                                    }

                                    int otherDot = Vector3i.dot(this.workA, other.direction);
                                    // workA is negated for other's collide call and restored
                                    // before the unit's call, so each side gets the normal
                                    // pointing its own way. The flag goes to whichever unit's
                                    // direction lines up more with its own normal.
                                    this.workA.x = -this.workA.x;
                                    this.workA.z = -this.workA.z;
                                    int unitDot = Vector3i.dot(this.workA, unit.direction);
                                    other.collide(unit, this.workA, impact, rebound, otherDot > unitDot);
                                    this.workA.x = -this.workA.x;
                                    this.workA.z = -this.workA.z;
                                    unit.collide(other, this.workA, impact, rebound, unitDot > otherDot);
                                }

                                other = this.getNext(other);
                                continue;
                            }

                            // Two state-2 units inside the boxes that are closing in, but not yet
                            // a hit, steer away from each other.
                            if (unit.state == 2 && other.state == 2 && lastDistance > distance) {
                                unit.avoid(other.position);
                                other.avoid(unit.position);
                            }

                            other = this.getNext(other);
                            continue;
                        }

                        // Two state-2 units whose boxes don't overlap still steer apart when the
                        // gap on either axis has shrunk since their last positions.
                        if (unit.state == 2 && other.state == 2) {
                            int lastDx = Math.abs(unit.lastPosition.x - other.lastPosition.x);
                            int lastDz = Math.abs(unit.lastPosition.z - other.lastPosition.z);
                            if (lastDx > dx || lastDz > dz) {
                                unit.avoid(other.position);
                                other.avoid(unit.position);
                            }
                        }

                        other = this.getNext(other);
                        continue;
                    }

                    other = this.getNext(other);
                }

                // A moving state-2 unit without flags 1 or 4 also steers away from the taxi's
                // position.
                if (unit.state == 2 && unit.speed != 0 && !unit.hasFlag(1) && !unit.hasFlag(4)) {
                    this.workB.set(this.car.getX(), this.car.getY(), this.car.getZ());
                    unit.avoid(this.workB);
                }

                unit.finishMove();
                unit = this.getNext(unit);
                continue;
            }

            // Units in state 0 or 4 skip the pair checks but are still finished, and type-1 units
            // among them lose their route.
            unit.finishMove();
            if (unit.type == 1) {
                unit.clearRoute();
            }

            unit = this.getNext(unit);
        }
    }


    // Returns true when an active unit in state 2 is within four radii of the given unit
    private boolean isCrowded(Unit unit) {
        if (unit == null) {
            return false;
        } else {
            // The threshold is (4r + other radius) squared, using the same fixedMul scale as the
            // hit test. For r 100 and another radius of 50, that is fixedMul(450, 450). Only the
            // active list is searched, and the unit itself is excluded.
            int range = unit.radius << 2;
            Unit other = this.getActiveHead();

            while (other != null) {
                if (unit != other && other.state == 2) {
                    this.workC.setDifference(unit.position, other.position);
                    if (this.workC.lengthSquared() < GameUtil.fixedMul(range + other.radius, range + other.radius)) {
                        return true;
                    }
                    other = this.getNext(other);
                } else {
                    other = this.getNext(other);
                }
            }

            return false;
        }
    }

    /**
     * Runs one 20-unit step per 20 units of time, at most six per call. Elapsed 50 from an empty
     * accumulator gives two steps and leaves 10. Elapsed 200 gives six steps, and the remaining 80
     * is dropped. settleUnits and a 30-unit scan run once per call, even when no step ran.
     */
    public final void tick(int elapsed) {
        this.tickAccumulator += elapsed;
        int steps;
        for(steps = 0; this.tickAccumulator >= 20 && steps < 6; ++steps) {
            // Route planning happens between the taxi's beginStep and endStep, and collisions are
            // resolved after endStep.
            this.car.beginStep();
            // phase flips every step and persists across calls, so planning and collisions run
            // every other step (every 40 units). The taxi steps on every one.
            if (this.phase) {
                this.refreshUnits();
            }

            this.car.endStep();
            if (this.phase) {
                this.resolveCollisions();
            }

            this.tickAccumulator -= 20;
            this.phase = !this.phase;
        }

        // A negative elapsed value also resets the accumulator, so time never runs backwards.
        if (steps >= 6 || this.tickAccumulator < 0) {
            this.tickAccumulator = 0;
        }

        this.settleUnits();
        this.moveUnits(30);
    }

    /**
     * Indexes the map's passenger array directly; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Passenger getPassenger(int index) {
        return this.world.passengers[index];
    }

    /** The passenger is delivered and leaves the game. */
    public final void removePassenger(int index) {
        this.world.passengers[index].state = -1;
    }

    /** The passenger starts walking to the taxi. */
    public final void activatePassenger(int index) {
        this.world.passengers[index].state = 1;
    }

    /** The guidance points at the passenger's spot. */
    public final void selectPassenger(int index) {
        this.world.setTarget(index, 0);
    }
}
