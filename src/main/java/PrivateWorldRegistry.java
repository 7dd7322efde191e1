/**
 * Pools EntityWorld objects, each tied to one target Boid; slots below count are live, and slots
 * above it keep retired worlds for reuse. createWorld fills the next slot and grows the array when
 * it is full, while releaseAll and removeWorld retire worlds without dropping them. mergeWorlds
 * moves one boid's world contents into another world and then retires the emptied world. Every
 * loop counts with the shared static index, so calling one of these methods inside another's loop
 * would corrupt that loop.
 */
public class PrivateWorldRegistry
{
    public static EntityWorld[] worlds;
    public static EntityWorld[] grownWorlds;
    public static int capacity = 16;
    public static int count;
    public static int index;
    public static EntityWorld world;
    public static EntityWorld foundWorld;
    public static EntityWorld candidate;
    public static Boid spawned;
    public static Boid entity;
    public static Effect effect;
    public static Entity current;

    public static final void initWorlds()
    {
        // A fresh array drops every earlier world, reusable ones included, while capacity keeps
        // whatever size it had grown to.
        worlds = new EntityWorld[capacity];
        count = 0;
        if (!Shoals.compactLayout)
        {
            // For creatureMode 17 four fixed texts are loaded; otherwise the chosen text is built
            // three times.
            if (Shoals.creatureMode != 17)
            {
                buildTextWorld(Shoals.world.getLevelData(Shoals.creatureMode));
                buildTextWorld(Shoals.world.getLevelData(Shoals.creatureMode));
                buildTextWorld(Shoals.world.getLevelData(Shoals.creatureMode));
            }
            else
            {
                buildTextWorld(Shoals.world.getLevelData(4));
                buildTextWorld(Shoals.world.getLevelData(9));
                buildTextWorld(Shoals.world.getLevelData(8));
                buildTextWorld(Shoals.world.getLevelData(5));
            }
        }
    }

    public static final void buildTextWorld(String text)
    {
        spawned = Shoals.world.spawnDetailed(10000, 10000, '\u01ff', (byte) 96, (byte) (255 >>> 4), 88 << 22);
        world = createWorld(spawned);
        // The text is parsed into the new private world, not the shared one.
        ShoalsLoader.parseWithContext(text, world, 0, 0, 256);
        if (!Shoals.compactLayout)
        {
            // Unless the layout is compact, three extra boids go into the private world at the
            // same point.
            world.spawnDetailed(100, 100, '\u007f', (byte)10, (byte)18, 6 << 24);
            world.spawnDetailed(100, 100, '\u007f', (byte)13, (byte)17, 6 << 24);
            world.spawnDetailed(100, 100, '\u007f', (byte)20, (byte)16, 6 << 24);
        }
    }

    public static final void releaseAll()
    {
        index = 0;
        while (index < count)
        {
            // Worlds are cleared but left in their slots, so createWorld can reset them instead of
            // allocating new ones.
            worlds[index].clear();
            index++;
        }
        count = 0;
    }

    public static final EntityWorld createWorld(Boid boid)
    {
        if (count >= capacity)
        {
            // Growth is one slot at a time, so each overflow copies the whole array; for example,
            // capacity 16 becomes 17.
            capacity++;
            grownWorlds = new EntityWorld[capacity];
            index = 0;
            while (index < capacity - 1)
            {
                grownWorlds[index] = worlds[index];
                index++;
            }
            worlds = grownWorlds;
        }
        // The slot at count holds either nothing or a world retired by releaseAll or removeWorld.
        if (worlds[count] == null) { worlds[count] = new EntityWorld(boid); }
        else { worlds[count].reset(boid); }
        // 8 << 14 is bit 17, 0x20000, which is set on the target boid.
        boid.flags |= (8 << 14);
        return worlds[count++];
    }

    public static final void updateAll()
    {
        index = 0;
        while (index < count)
        {
            worlds[index].solveIterations();
            index++;
        }
    }

    public static final void renderAll()
    {
        index = 0;
        while (index < count)
        {
            worlds[index].step();
            index++;
        }
    }

    public static final EntityWorld findWorld(Boid boid)
    {
        index = 0;
        while (index < count)
        {
            candidate = worlds[index];
            // Matching is by identity and the lowest slot wins; slots at or above count are never
            // searched.
            if (candidate.target == boid) { return candidate; }
            index++;
        }
        log("Couldn't find the PrivateWorld associated with this entity :-(");
        return null;
    }

    /**
     * Moves every entity, link and contact from boid's world into the target world, then retires
     * that world; a boid with no world (an egg read from a file) has nothing to merge.
     */
    public static final void mergeWorlds(Boid boid, EntityWorld into)
    {
        foundWorld = findWorld(boid);
        if (foundWorld == null) return;
        foundWorld.prepare();
        if (foundWorld.count > 0)
        {
            index = 0;
            while (index < foundWorld.count)
            {
                if (into.count >= into.capacity) { into.growPool(); }
                entity = foundWorld.entities[index];
                // Entries are swapped, not copied: the destination's object at its next free slot
                // moves into the source slot, so neither pool loses an object.
                foundWorld.entities[index] = into.entities[into.count];
                into.entities[into.count++] = entity;
                index++;
            }
        }
        if (foundWorld.links.count > 0)
        {
            index = 0;
            while (index < foundWorld.links.count)
            {
                if (into.links.count >= into.links.capacity) { into.links.grow(); }
                effect = foundWorld.links.links[index];
                foundWorld.links.links[index] = into.links.links[into.links.count];
                into.links.links[into.links.count++] = effect;
                index++;
            }
        }
        relinkEntities(foundWorld, into);
        // The emptied world leaves the live range but stays in the array for reuse.
        removeWorld(foundWorld);
    }

    public static final void relinkEntities(EntityWorld from, EntityWorld to)
    {
        // Each source contact is traded for a freshly allocated destination entry. The real
        // contact, re-pointed at the destination, takes the newest destination slot, taken to be
        // count - 1. The new object, pointed at the source, fills the vacated source slot.
        index = from.contacts.count;
        while (--index >= 0)
        {
            current = to.contacts.allocate();
            current.world = from;
            from.contacts.entries[index].world = to;
            to.contacts.entries[to.contacts.count - 1] = from.contacts.entries[index];
            from.contacts.entries[index] = current;
        }
    }

    public static final int indexOf(EntityWorld world)
    {
        // The search runs from the last live slot downward; after logging, -1 is returned when the
        // world is absent.
        index = count;
        do
        {
            if (--index < 0)
            {
                log("PRIVATE WORLD NOT FOUND!!!");
                return -1;
            }
        }
        while (worlds[index] != world);
        return index;
    }

    public static final void removeWorld(EntityWorld world)
    {
        index = indexOf(world);
        candidate = worlds[index];
        // Swapping with the last live slot keeps removal constant-time but reorders the live
        // worlds; the removed world ends up just past count.
        worlds[index] = worlds[count - 1];
        worlds[--count] = candidate;
    }

    public static final void log(String message)
    {
        System.out.println(message);
    }
}
