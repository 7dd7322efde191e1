/**
 * Pools Effect links between pairs of Boids, reusing Effect objects parked past count and growing
 * the array 16 slots at a time. Creating a link registers it with the neighbours of both end
 * Boids; killAt undoes that, moves the dead link past count and marks it with bit 31. The bulk
 * methods erase, update and paint all live links, and pickLink finds a visible link near a point.
 * Links with bit 25 set form a selection that the later methods recolour, resize, retune or remove
 * as a group.
 */
public class LinkPool {
    public Effect[] links;
    public Effect[] grownLinks;
    public int capacity = 128;
    public int count;

    // scratch variables
    public static int iterIndex;
    public static int index, found;
    public static Effect current;

    public static int shift = 8;
    /**
     * This is 2048 position units, which is 8 pixels once shifted down by 8; pickLink pads each
     * link's bounding box by this much.
     */
    public static int tolerance = shift << 8;
    public static int growStep = 16;

    public LinkPool() {
        links = new Effect[capacity];
        clear();
    }

    public final void clear() {
        count = 0;
    }

    public final Effect createLink(Boid first, Boid second, int length, int strength, int colour, int flags) {
        if (count >= capacity) grow();
        if (links[count] == null) {
            current = new Effect(first, second, length, strength, colour, flags);
            links[count++] = current;
        } else {
            current = links[count++];
            current.initEndsFull(first, second, length, strength, colour, flags);
        }
        // Both ends must be non-null, because each Boid records the link so that killAt can later
        // detach it.
        first.addNeighbour(current);
        second.addNeighbour(current);
        return current;
    }

    public final Effect createLinkFrom(Boid first, Boid second, Effect source) {
        if (count >= capacity) grow();
        if (links[count] == null) {
            current = new Effect(first, second, source);
            links[count++] = current;
        } else {
            current = links[count++];
            current.initFrom(first, second, source);
        }
        first.addNeighbour(current);
        second.addNeighbour(current);
        return current;
    }

    public final Effect createBlankLink() {
        if (count >= capacity) grow();
        if (links[count] == null) {
            // A blank link has no ends and is registered with no Boid.
            links[count] = new Effect(null, null, 0, 0);
        } else {
            links[count].initEnds(null, null, 0, 0);
        }
        current = links[count++];
        return current;
    }

    public final void grow() {
        grownLinks = new Effect[capacity + growStep];
        // Every slot up to the old capacity is copied, including links parked past count.
        for (index = capacity; --index >= 0; ) {
            grownLinks[index] = links[index];
        }
        links = grownLinks;
        capacity += growStep;
    }

    public final boolean hasLinkEitherWay(Boid first, Boid second) {
        for (index = count; --index >= 0; ) {
            // Matches the pair in either order, unlike containsLink, which needs first as endA.
            if (links[index].endA == first && links[index].endB == second) return true;
            if (links[index].endA == second && links[index].endB == first) return true;
        }
        return false;
    }

    public final void removeLinksBetween(Boid first, Boid second) {
        // Walks downward so that any link killAt swaps in from the end has already been checked.
        for (index = count; --index >= 0; ) {
            if (links[index].endA == first && links[index].endB == second) killAt(index);
            if (links[index].endA == second && links[index].endB == first) killAt(index);
        }
    }

    public final boolean containsLink(Boid first, Boid second) {
        Effect link;
        for (index = count; --index >= 0; ) {
            link = links[index];
            if (link.endA == first && link.endB == second) return true;
        }
        return false;
    }

    public final void removeLinksOf(Boid target) {
        // Removes every link touching target; EntityWorld.removeAt calls this before it drops an
        // entity.
        for (index = count; --index >= 0; ) {
            if (links[index].endA == target || links[index].endB == target) killAt(index);
        }
    }

    public final boolean removeFirstLinkOf(Boid target) {
        // Stops after the highest-indexed match and returns false when target has no link.
        for (index = count; --index >= 0; ) {
            if (links[index].endA == target || links[index].endB == target) {
                killAt(index);
                return true;
            }
        }
        return false;
    }

    public final void killAt(int idx) {
        current = links[idx];
        // bit 31 marks a link that has already been removed
        if ((current.flags & (1 << 31)) == 0) {
            // The link is erased and detached from both ends before they are nulled, since the
            // ends are needed to reach their neighbour lists.
            current.erase();
            current.endA.neighbours.remove(current);
            current.endB.neighbours.remove(current);
            current.endA = null;
            current.endB = null;
            // The dead link moves to slot count - 1 and stays there for reuse by the create
            // methods.
            links[idx] = links[count - 1];
            links[--count] = current;
            current.flags |= 1 << 31;
        } else {
            log("ATTEMPT TO KILL DEAD LINK!");
        }
    }

    public final int indexOfLink(Effect target) {
        for (index = count; --index >= 0; ) {
            if (links[index] == target) return index;
        }
        return -1;
    }

    public final void killLink(Effect target) {
        // Skips links already marked dead, so killing a link twice through this method is silent,
        // whereas a direct killAt logs a message.
        if ((target.flags & (1 << 31)) == 0) {
            index = indexOfLink(target);
            killAt(index);
        }
    }

    public final void renderAll() {
        for (iterIndex = count; --iterIndex >= 0; ) {
            links[iterIndex].paint();
        }
    }

    public final void updateAll() {
        for (iterIndex = count; --iterIndex >= 0; ) {
            links[iterIndex].update();
        }
    }

    public final void prepareAll() {
        Display.useBackgroundColour();
        for (iterIndex = count; --iterIndex >= 0; ) {
            links[iterIndex].erase();
        }
    }

    public final void runAll() {
        // Each link is erased, moved unless paused, and repainted before the next one, unlike the
        // separate prepareAll, updateAll and renderAll passes.
        for (iterIndex = count; --iterIndex >= 0; ) {
            links[iterIndex].erase();
            if (!Shoals.paused) links[iterIndex].update();
            links[iterIndex].paint();
        }
    }

    public final Effect pickLink(int mx, int my) {
        // Returns the first link, in slot order, whose box padded by tolerance holds (mx, my),
        // given in position units, and whose line passes within shift (8) pixels of it. Links with
        // colorIndex 0 are skipped unless Effect.forceVisible is set.
        for (found = 0; found < count; found++) {
            current = links[found];
            if (current.colorIndex == 0 && !Effect.forceVisible) continue;
            // first end lies left of the second
            if (mx >= current.endA.posX - tolerance && mx <= current.endB.posX + tolerance) {
                if (my >= current.endA.posY - tolerance && my <= current.endB.posY + tolerance) {
                    if (pointDistance(mx, my, current.endA.posX, current.endA.posY, current.endB.posX, current.endB.posY) < shift) return current;
                }
                if (my >= current.endB.posY - tolerance && my <= current.endA.posY + tolerance) {
                    if (pointDistance(mx, my, current.endA.posX, current.endA.posY, current.endB.posX, current.endB.posY) < shift) return current;
                }
            }
            // second end lies left of the first
            if (mx >= current.endB.posX - tolerance && mx <= current.endA.posX + tolerance) {
                if (my >= current.endA.posY - tolerance && my <= current.endB.posY + tolerance) {
                    if (pointDistance(mx, my, current.endA.posX, current.endA.posY, current.endB.posX, current.endB.posY) < shift) return current;
                }
                if (my >= current.endB.posY - tolerance && my <= current.endA.posY + tolerance) {
                    if (pointDistance(mx, my, current.endA.posX, current.endA.posY, current.endB.posX, current.endB.posY) < shift) return current;
                }
            }
        }
        return null;
    }

    public static final int pointDistance(int px, int py, int x1, int y1, int x2, int y2) {
        // (nx, ny) is the segment direction turned a quarter turn, in pixels, and the result is
        // the pixel distance from the point to the infinite line through both ends. For ends (0,0)
        // and (2560,0) and the point (1280,768): nx is 0, ny is 10, len is about 10, dot is 256 *
        // 3 = 768, and 768 >> 8 gives 3.
        int nx = (y1 - y2) >> 8;
        int ny = (x2 - x1) >> 8;
        int len = MathUtil.sqrt(1 + nx * nx + ny * ny);
        int dot = (((nx << 8) / len) * ((px - x1) >> 8)) + (((ny << 8) / len) * ((py - y1) >> 8));
        dot = dot >> 8;
        return dot < 0 ? -dot : dot;
    }

    // the methods below act on links whose flags have bit 25 set
    public final void deselectLinks() {
        // Each selected link is erased as it leaves the selection.
        for (index = count; --index >= 0; ) {
            current = links[index];
            if ((current.flags & (1 << 25)) != 0) {
                current.erase();
                current.flags &= ~(1 << 25);
            }
        }
    }

    public final void killMarked() {
        // Walking downward keeps the index valid, since killLink swaps the last live link into the
        // freed slot and that link has already been visited.
        for (index = count; --index >= 0; ) {
            current = links[index];
            if ((current.flags & (1 << 25)) != 0) killLink(current);
        }
    }

    public final void setMarkedColour(int colour) {
        for (index = count; --index >= 0; ) {
            current = links[index];
            if ((current.flags & (1 << 25)) != 0) {
                current.colorIndex = colour;
                Display.refreshDisplay = true;
            }
        }
    }

    public final void setMarkedSize(int size) {
        for (index = count; --index >= 0; ) {
            current = links[index];
            if ((current.flags & (1 << 25)) != 0) {
                // size is passed as both initLength arguments.
                current.initLength(size, size);
            }
        }
    }

    public final void setMarkedStrength(int value) {
        for (int idx = count; --idx >= 0; ) {
            current = links[idx];
            if ((current.flags & (1 << 25)) != 0) current.setStrength(value);
        }
    }

    public final void setMarkedAmplitude(char value) {
        for (int idx = count; --idx >= 0; ) {
            current = links[idx];
            if ((current.flags & (1 << 25)) != 0) current.setAmplitude(value);
        }
    }

    public final void setMarkedPhase(byte value) {
        for (int idx = count; --idx >= 0; ) {
            current = links[idx];
            if ((current.flags & (1 << 25)) != 0) current.setPhase(value);
        }
    }

    public final void maskSelectionFlags(int mask, int bits) {
        for (int idx = 0; idx < count; idx++) {
            current = links[idx];
            if ((current.flags & (1 << 25)) != 0) {
                // Keeps the bits in mask, then toggles those in bits; a mask without bit 25 drops
                // the link from the selection. For flags 0x02000003, mask ~1 and bits 4, the
                // result is 0x02000006.
                current.flags = (current.flags & mask) ^ bits;
            }
        }
    }

    public static final void log(String msg) {
        System.out.println(msg);
    }
}
