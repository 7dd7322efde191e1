/**
 * Every eighth frame, ages the contact entries of the shared world. Each entry past its next spawn
 * age spawns new contacts, either into the shared world or into a fresh private world registered
 * with PrivateWorldRegistry. Once the count exceeds the minimum, entries older than their maximum
 * age have their first member passed to contacts.add. tick picks tickNearest in starfield mode,
 * which acts only on the group of the outermost agent toward whichever outer screen quarter the
 * camera focus has entered, and picks tickAll otherwise. spawned, target and world are static, so
 * their values persist between entries and calls.
 */
public class WorldTicker
{
    public static int index;
    public static Entity current;
    public static Boid target;
    public static Effect effect;
    public static int maxWorlds;
    public static int minWorlds;

    static
    {
        // Spawning stops once the shared world holds 6 contacts in a compact layout, or 20
        // otherwise; ageing out stops at 5.
        maxWorlds = Shoals.compactLayout ? 6 : 20;
        minWorlds = 5;
    }
    public static Boid spawned;
    public static EntityWorld world;

    public static final void tick()
    {
        if (Shoals.starfield) { tickNearest(); }
        else { tickAll(); }
    }

    public static final void tickAll()
    {
        // Runs on frames 0, 8, 16 and so on, judged by the counter's low three bits.
        if ((Display.frameCounter & 7) == 0)
        {
            // Iteration starts from the count read before the loop, so entries placed beyond it
            // are not visited in this pass.
            index = Shoals.world.contacts.count;
            while (--index >= 0)
            {
                current = Shoals.world.contacts.entries[index];
                // The comparison sees the age before the increment: age 10 against nextSpawnAge 10
                // does not spawn, and the next pass at age 11 does.
                if (current.age++ > current.nextSpawnAge)
                {
                    // The spawn age advances even when the cap or the world check below blocks
                    // spawning.
                    current.nextSpawnAge += current.spawnInterval;
                    if (Shoals.world.contacts.count < maxWorlds && current.world == Shoals.world)
                    {
                        if (current.spawnsPrivateWorld)
                        {
                            target = current.writePoint;
                            // The private world's target boid is placed at the write point, then
                            // detached from any group and deactivated before registration.
                            spawned = current.world.spawnDetailed(target.posX, target.posY, '\u01ff', (byte) 96, (byte) 16, 6 << 24);
                            spawned.group = null;
                            spawned.init((byte)30, (byte) 96);
                            spawned.deactivate();
                            world = PrivateWorldRegistry.createWorld(spawned);
                        }
                        else { world = Shoals.world; }
                        if (!current.fission)
                        {
                            world.contacts.spawnFrom(current, world);
                            if (current.spawnsPrivateWorld) { world.resetPositions(); }
                            if (current.eggAttached)
                            {
                                // spawned and target are only assigned when spawnsPrivateWorld is
                                // true; with eggAttached set alone, they would hold values left
                                // from an earlier call.
                                effect = current.world.links.createLink(spawned, target, 40, 200, 255, 0);
                                effect.initLength(16, 32);
                            }
                        }
                        else { current.spawnAlternate(); }
                    }
                }
                // Checked for every entry, separately from the spawn step, using the already
                // incremented age.
                if (current.age > current.maxAge && Shoals.world.contacts.count > minWorlds && current.world == Shoals.world)
                {
                    target = current.members[0];
                    Shoals.world.contacts.add(target);
                }
            }
        }
    }

    public static final void tickNearest()
    {
        if ((Display.frameCounter & 7) == 0)
        {
            current = null;
            Shoals.world.updateBounds();
            // Later checks overwrite earlier ones in the order min-x, min-y, max-x, max-y, so a
            // focus low on both axes picks the min-y agent's group.
            if (Camera.focusX < ShoalsCanvas.quarterWidth)
            {
                if (Camera.minXAgent != null) { current = Camera.minXAgent.group; }
            }
            if (Camera.focusY < ShoalsCanvas.quarterHeight)
            {
                if (Camera.minYAgent != null) { current = Camera.minYAgent.group; }
            }
            if (Camera.focusX > ShoalsCanvas.threeQuarterWidth)
            {
                if (Camera.maxXAgent != null) { current = Camera.maxXAgent.group; }
            }
            if (Camera.focusY > ShoalsCanvas.threeQuarterHeight)
            {
                if (Camera.maxYAgent != null) { current = Camera.maxYAgent.group; }
            }
            // With no edge group, the whole shared world ticks instead; the frame test inside
            // tickAll passes again on the same counter value.
            if (current == null) { tickAll(); }
            else if (current.age++ > current.nextSpawnAge)
            {
                // Only the chosen group ages on this path, and no ageing-out step follows.
                current.nextSpawnAge += current.spawnInterval;
                if (Shoals.world.contacts.count < maxWorlds && current.world == Shoals.world)
                {
                    if (current.spawnsPrivateWorld)
                    {
                        target = current.writePoint;
                        spawned = current.world.spawnDetailed(target.posX, target.posY, '\u01ff', (byte) 96, (byte) 16, 6 << 24);
                        spawned.group = null;
                        spawned.init((byte)30, (byte) 96);
                        spawned.deactivate();
                        world = PrivateWorldRegistry.createWorld(spawned);
                    }
                    else { world = Shoals.world; }
                    if (!current.fission)
                    {
                        world.contacts.spawnFrom(current, world);
                        if (current.spawnsPrivateWorld) { world.resetPositions(); }
                        if (current.eggAttached)
                        {
                            // spawned and target carry the same stale-value caveat as in tickAll.
                            effect = current.world.links.createLink(spawned, target, 40, 200, 255, 0);
                            effect.initLength(16, 32);
                        }
                    }
                    else { current.spawnAlternate(); }
                }
            }
        }
    }
}
