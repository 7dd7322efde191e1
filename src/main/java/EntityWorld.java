/**
 * Keeps a growable pool of Boid entities moving inside one target Boid, together with a LinkPool
 * of Effect links and a contact list, and advances them each frame. step and solveIterations drive
 * the frame: they erase, update, collide and repaint entities and links, then run pairwise forces
 * through relaxPairs. collide pushes back an entity that reaches the target's rim while moving
 * outward. Iteration state lives in shared static scratch fields such as current, other and
 * loopIndex, so each call overwrites them and the methods must run one at a time.
 */
public class EntityWorld {
    public Boid target;
    public Boid[] entities;
    /**
     * Slots from count up to capacity may still hold Boids left by removal or reset; the spawn
     * methods reuse those objects instead of allocating new ones.
     */
    public int count = 0;
    public int capacity = 1;
    public LinkPool links;
    public EntityList contacts;

    public static Hortensius32Fast random = new Hortensius32Fast();

    /**
     * Positions are fixed point with shift fractional bits, so 256 position units make one radius
     * unit; collide and distance convert between the two by shifting.
     */
    public static int shift = 8;
    public static int slop = 0;
    /**
     * Caps the minimum impulse that collide enforces.
     */
    public static int maxImpulse = 1 << 24;
    /**
     * growPool adds this many slots, so the first growth takes capacity from 1 to 257.
     */
    public static int growStep = 256;

    // scratch variables
    public static Boid[] grownEntities;
    /**
     * Being static, these are shared by every EntityWorld and overwritten by each call; distance,
     * for example, writes innerIndex, which relaxPairs also uses as its inner loop counter.
     */
    public static int normX, normY, distSq;
    public static Boid current, other;
    public static int loopIndex, innerIndex;
    public static int dx, dy, absDx, absDy;
    public static int radiusGap, scaledGap, halfGap, gapSq;
    public static boolean sameMaterial;
    public static int impulse;
    public static int iterIndex, passIndex;
    public static int tmpX, tmpY, clampedImpulse;
    public static int massRatioShift;
    public static int sumX, sumY;

    public EntityWorld() {
        // The pools must exist before reset runs, because reset calls clear on links and contacts.
        initPools();
        reset(null);
    }

    public EntityWorld(Boid newTarget) {
        initPools();
        reset(newTarget);
    }

    public final void initPools() {
        capacity = 1;
        entities = new Boid[capacity];
        links = new LinkPool();
        contacts = new EntityList();
    }

    public final void reset(Boid newTarget) {
        // Zeroing count drops every entity, but the Boid objects stay in entities for reuse.
        target = newTarget;
        count = 0;
        links.clear();
        contacts.clear();
    }

    public final void clear() { reset(null); }

    public final Boid addEntity(Boid proto) {
        if (count >= capacity) {
            growPool();
        }
        // The Boid parked at slot count is reused and refilled from proto; a new one is built only
        // when that slot is empty. Either way count rises by one.
        if (entities[count] == null) {
            current = new Boid(proto);
            entities[count++] = current;
        } else {
            current = entities[count++];
            current.copyFrom(proto);
        }
        return current;
    }

    public void step() {
        // Every link and entity is erased before anything is painted, and painting happens only
        // after all of them have moved.
        if (Shoals.activeLinks) {
            Effect.scene = this;
            links.prepareAll();
            links.updateAll();
        }
        if (count > 0) {
            prepareAll();
            // While paused, entities are erased and then repainted at their old positions without
            // moving.
            if (!Shoals.paused) collideAll();
        }
        if (Shoals.activeLinks) links.renderAll();
        if (count > 0) finishAll();
        if (Shoals.detectCollisions && !Shoals.paused) relaxPairs();
    }

    public final void solveIterations() {
        // Boid.world is set before any update so that it points at this world while the updates
        // run.
        Boid.world = this;
        // Mode 0 handles the entities one at a time, from the last slot down: erase, then move and
        // collide unless paused, then paint.
        if (Shoals.showMode == 0) {
            if (count > 0) {
                iterIndex = count;
                while (--iterIndex >= 0) {
                    current = entities[iterIndex];
                    Display.useBackgroundColour();
                    current.erase();
                    if (!Shoals.paused) {
                        current.update();
                        collide();
                    }
                    current.paint();
                }
            }
            if (Shoals.activeLinks) {
                Effect.scene = this;
                links.runAll();
            }
            if (!Shoals.paused && Shoals.detectCollisions) relaxPairs();
        } else {
            // Any other mode runs showMode + 1 solver passes between a single erase and a single
            // paint. For showMode 2 that means three passes of collideAll, links and relaxPairs,
            // then three more relaxPairs passes after painting.
            if (count > 0) prepareAll();
            for (passIndex = 0; passIndex <= Shoals.showMode; passIndex++) {
                if (!Shoals.paused) {
                    if (count > 0) collideAll();
                    if (Shoals.activeLinks) {
                        Effect.scene = this;
                        links.runAll();
                    }
                    if (Shoals.detectCollisions) relaxPairs();
                }
            }
            if (count > 0) finishAll();
            for (passIndex = 0; passIndex <= Shoals.showMode; passIndex++) {
                if (!Shoals.paused && Shoals.detectCollisions) relaxPairs();
            }
        }
    }

    public void relaxPairs() {
        // Each unordered pair is visited once; for count 4 the pairs are (0,1), (0,2), (0,3),
        // (1,2), (1,3) and (2,3), six calls in all. The pair is handed over through the static
        // current and other fields, and Shoals.world applies the force.
        for (loopIndex = 0; loopIndex < count - 1; loopIndex++) {
            selectFirst();
            for (innerIndex = loopIndex + 1; innerIndex < count; innerIndex++) {
                selectSecond();
                Shoals.world.applyPairForce();
            }
        }
    }

    public final void selectFirst() { current = entities[loopIndex]; }
    public final void selectSecond() { other = entities[innerIndex]; }

    public void finishAll() {
        // Reset to -1 so the painting below does not start from a colour index recorded earlier.
        Display.lastColourIndex = -1;
        iterIndex = count;
        while (--iterIndex >= 0) entities[iterIndex].paint();
    }

    public void prepareAll() {
        for (iterIndex = 0; iterIndex < count; iterIndex++) {
            entities[iterIndex].erase();
        }
    }

    public final void prepare() { prepareAll(); }

    public void collideAll() {
        Boid.world = this;
        iterIndex = count;
        while (--iterIndex >= 0) {
            current = entities[iterIndex];
            current.update();
            collide();
        }
    }

    public final Boid spawn() {
        if (count >= capacity) growPool();
        if (entities[count] == null) {
            // A new entity starts at (0, 0) with a value from random.nextInt; a reused slot is
            // reset with the same arguments.
            current = new Boid(0, 0, random.nextInt());
            entities[count++] = current;
        } else {
            current = entities[count++];
            current.reset(0, 0, random.nextInt());
        }
        return current;
    }

    public final Boid spawnDetailed(int x, int y, char col, byte rad, byte wt, int flags) {
        if (count >= capacity) growPool();
        if (entities[count] == null) {
            current = new Boid(x, y, random.nextInt());
            entities[count++] = current;
        } else {
            current = entities[count++];
            current.reset(x, y, random.nextInt());
        }
        current.colour = col;
        current.flags = flags;
        // The same rad is passed as both init arguments.
        current.init(rad, rad);
        current.setWeight(wt);
        return current;
    }

    public final Boid spawnFrom(Boid source) {
        if (count >= capacity) growPool();
        if (entities[count] == null) {
            current = new Boid(source);
            entities[count++] = current;
        } else {
            current = entities[count++];
            current.copyFrom(source);
        }
        return current;
    }

    public final void growPool() {
        grownEntities = new Boid[capacity + growStep];
        // Every slot up to the old capacity is copied, including Boids parked beyond count, so
        // they stay reusable.
        for (loopIndex = capacity; --loopIndex >= 0; ) {
            grownEntities[loopIndex] = entities[loopIndex];
        }
        entities = grownEntities;
        capacity += growStep;
    }

    public boolean removeEntity(Boid target) {
        // Matches by reference, not by contents; on a miss it logs a message and returns false.
        for (loopIndex = count; --loopIndex >= 0; ) {
            if (entities[loopIndex] == target) {
                removeAt(loopIndex);
                return true;
            }
        }
        log("Target entity not found!");
        return false;
    }

    public void removeAt(int index) {
        Display.useBackgroundColour();
        // The entity is erased and its links removed first, while entities[index] still names the
        // removed Boid.
        entities[index].erase();
        links.removeLinksOf(entities[index]);
        // The removed Boid is swapped into slot count - 1 before count drops, so it stays parked
        // for reuse while the former last entity fills the gap. Entity order is therefore not
        // preserved.
        current = entities[index];
        entities[index] = entities[count - 1];
        entities[--count] = current;
    }

    public int distance(Boid p1, Boid p2) {
        // Each difference is shifted down to radius units before squaring; offsets of 768 and 1024
        // become 3 and 4, giving a distSq of 25 and a distance of 5.
        innerIndex = (p1.posX - p2.posX) >> shift;
        dx = (p1.posY - p2.posY) >> shift;
        distSq = innerIndex * innerIndex + dx * dx;
        return MathUtil.sqrt(distSq);
    }

    public final int indexOf(Boid target) {
        for (loopIndex = count; --loopIndex >= 0; ) {
            if (entities[loopIndex] == target) return loopIndex;
        }
        log("Entity not found...");
        return -1;
    }

    public final void resetPositions() {
        for (loopIndex = count; --loopIndex >= 0; ) {
            current = entities[loopIndex];
            // target must be non-null here; the no-argument constructor leaves it null.
            current.posX = target.posX;
            current.posY = target.posY;
        }
    }

    public final void collide() {
        // Needs target set and current selected. radiusGap is how far current's centre may sit
        // from the target's centre before collide reacts.
        radiusGap = target.radius - current.radius;
        scaledGap = radiusGap << shift;
        halfGap = scaledGap >> 1;
        dx = current.posX - target.posX;
        absDx = dx < 0 ? -dx : dx;
        dy = current.posY - target.posY;
        absDy = dy < 0 ? -dy : dy;
        // Cheap rejection: if both offsets are within half the gap, or absDx + absDy is at most
        // the gap, the centre is surely inside, so the square root below is skipped.
        if ((absDy > halfGap || absDx > halfGap) && scaledGap - absDx < absDy) {
            tmpX = absDx >> shift;
            tmpY = absDy >> shift;
            distSq = tmpX * tmpX + tmpY * tmpY;
            gapSq = radiusGap * radiusGap;
            // Exact test in radius units. For a gap of 10, dx = 12 << 8 = 3072 and dy = 0, both
            // tests pass and distSq is 144, which is at least 100.
            if (distSq >= gapSq) {
                sameMaterial = current.group == target.group && current.group != null;
                distSq = MathUtil.sqrt(1 + distSq);
                // Dividing the offset by the distance in radius units makes a unit direction come
                // out near 256. In the example distSq becomes sqrt(145), about 12, so normX is
                // 3072 / 12 = 256. The 1 + keeps the divisor above zero.
                normX = dx / distSq;
                normY = dy / distSq;
                tmpX = current.velX - target.velX;
                tmpY = current.velY - target.velY;
                // The relative velocity along that direction; a positive value means current is
                // moving outward relative to the target.
                impulse = (tmpX * normX + tmpY * normY) >> (shift - 1);
                if (impulse > 0) {
                    // impulse is raised to at least the overshoot (distance minus gap) times 256
                    // plus slop, capped at maxImpulse. In the example that floor is (12 - 10) << 8
                    // = 512.
                    clampedImpulse = ((distSq - radiusGap) << 8) + slop;
                    if (clampedImpulse > maxImpulse) clampedImpulse = maxImpulse;
                    if (impulse < clampedImpulse) impulse = clampedImpulse;
                    normX = -(normX * impulse);
                    normY = -(normY * impulse);
                    // The weight difference acts as a shift. The entity with the smaller weight
                    // gets the impulse shifted right by the difference, and the other gets twice
                    // the impulse minus that share, so the total handed out stays twice the
                    // impulse; equal weights split it evenly. The >> 9 scales the products back
                    // down.
                    massRatioShift = current.weight - target.weight;
                    if (massRatioShift < 0) {
                        tmpX = normX >> -massRatioShift;
                        tmpY = normY >> -massRatioShift;
                        current.velX += tmpX >> 9;
                        current.velY += tmpY >> 9;
                        target.velX -= ((normX << 1) - tmpX) >> 9;
                        target.velY -= ((normY << 1) - tmpY) >> 9;
                    } else {
                        tmpX = normX >> massRatioShift;
                        tmpY = normY >> massRatioShift;
                        current.velX += ((normX << 1) - tmpX) >> 9;
                        current.velY += ((normY << 1) - tmpY) >> 9;
                        target.velX -= tmpX >> 9;
                        target.velY -= tmpY >> 9;
                    }
                    // The two calls pull the pair's velocities toward each other twice.
                    separate();
                    separate();
                }
            }
        }
    }

    public final void separate() {
        // Each velocity becomes (15 v + other + 8) >> 4, moving a sixteenth of the way toward the
        // other, with the + 8 rounding, so the pair's sum is roughly kept. Starting from 160 and
        // 0, one call gives 150 and 10 and a second gives 141 and 19.
        sumX = current.velX + target.velX + 8;
        sumY = current.velY + target.velY + 8;
        current.velX = (current.velX * 14 + sumX) >> 4;
        current.velY = (current.velY * 14 + sumY) >> 4;
        target.velX = (target.velX * 14 + sumX) >> 4;
        target.velY = (target.velY * 14 + sumY) >> 4;
    }

    public static void log(String msg) {
        System.out.println(msg);
    }
}
