/**
 * A creature: the agents it is made of, its rhythm, its data and the schedule of its life. Ages
 * are counted in ticks of WorldTicker, one every 8 frames.
 */
public class Entity {

  public EntityWorld world;
  public Oscillator oscillator;
  public IntArrayList data;

  public Boid[] members;
  public int memberCount;

  // write point (eggs are laid and tied here) and read point, with the first link of each
  public Boid writePoint;
  public Boid readPoint;
  public Effect writeLink;
  public Effect readLink;

  public boolean spawnsPrivateWorld;
  public boolean eggAttached;
  public boolean fission;

  public int age, nextSpawnAge, spawnInterval, maxAge;

  public static int growStep = 16;

  // scratch variables
  public static Boid[] grownMembers;
  public static int index, value;

  public Entity() {
    oscillator = new Oscillator();
    data = new IntArrayList();
    members = new Boid[growStep];
  }

  public final void addNode(Boid node) {
    // Grows by growStep when full: 16, 32, 48 slots.
    if (memberCount >= members.length) {
      grownMembers = new Boid[members.length + growStep];
      for (index = memberCount; --index >= 0; ) {
        grownMembers[index] = members[index];
      }
      members = grownMembers;
    }
    members[memberCount++] = node;
    // The back-reference lets an agent find its creature, as EntityList.add does through group.
    node.group = this;
  }

  /**
   * One step of the data: 1 sets and 0 clears the oscillation bit of the write point's first
   * link. The cursor goes back to 0 at the end of the data or at a value above 1 (the 999 mark).
   */
  public final void periodicUpdate() {
    value = data.elements[data.cursor];
    if (writeLink != null) {
      if (value == 1) writeLink.flags |= 0x40000000;
      if (value == 0) writeLink.flags &= ~0x40000000;
    }
    // The next value is checked before the step ends, so the cursor never rests on a value above 1
    // and the read above sees only 0, 1 or something it ignores.
    if (++data.cursor >= data.size || data.elements[data.cursor] > 1) {
      data.cursor = 0;
    }
  }

  // fission: a copy in this creature's own world, and the data starts over
  public final void spawnAlternate() {
    // The copy goes into this creature's own world and is registered in that world's list.
    world.contacts.spawnFrom(this, world);
    data.cursor = 0;
  }
}
