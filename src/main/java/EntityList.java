/**
 * The creatures of one world. Only entries[0..count) are live; retired entries are parked past
 * count and reused by allocate.
 */
public class EntityList {

  public Entity[] entries;
  /**
   * One slot at first, then 17, 33 and so on.
   */
  public int capacity = 1;
  public int count;

  // deadly touches recorded during a step: first is the victim, second the source
  public PairPool contacts = new PairPool();
  // originals and their copies, while spawnFrom runs
  public static PairPool partners = new PairPool();

  public static int growStep = 16;

  // scratch variables
  public static Entity[] grownEntries;
  public static Entity current, child;
  public static Boid original, copy;
  public static Effect link, copyLink;
  public static int index, linkIndex;

  public EntityList() {
    entries = new Entity[capacity];
    clear();
  }

  public final void clear() {
    count = 0;
    contacts.clear();
  }

  public final Entity allocate() {
    if (count >= capacity) {
      grownEntries = new Entity[capacity + growStep];
      for (index = capacity; --index >= 0; ) {
        grownEntries[index] = entries[index];
      }
      entries = grownEntries;
      capacity += growStep;
    }
    // Parked Entity objects are reused, so every field a new creature depends on is reset below; a
    // field added to Entity needs a reset here too.
    if (entries[count] == null) entries[count] = new Entity();
    current = entries[count++];
    current.memberCount = 0;
    current.writePoint = null;
    current.readPoint = null;
    current.writeLink = null;
    current.readLink = null;
    current.spawnsPrivateWorld = false;
    current.eggAttached = false;
    current.fission = false;
    current.data.clear();
    current.oscillator.reset();
    current.age = 0;
    // With rapid birth: interval 32, first spawn at age 32, death at 256; otherwise 128, 128 and
    // 1024.
    current.spawnInterval = Shoals.rapidBirthRate ? 32 : 128;
    current.nextSpawnAge = current.spawnInterval;
    current.maxAge = current.spawnInterval << 3;
    return current;
  }

  /**
   * Takes the entity out of the list, swapping in the last live entry; nothing when absent. It
   * then belongs to no world, so WorldTicker no longer spawns from it.
   */
  public final void release(Entity entity) {
    for (index = count; --index >= 0; ) {
      if (entries[index] == entity) {
        entity.world = null;
        // Swapping with the last live entry keeps entries[0..count) without gaps but changes the
        // order; the removed entity is parked at the old last slot for allocate to reuse.
        entries[index] = entries[count - 1];
        entries[--count] = entity;
        return;
      }
    }
  }

  // the agent is lost to its creature: its death starts, and the creature leaves the list
  public final void add(Boid agent) {
    // The agent's death starts before its creature leaves the list.
    Boid.respawn(agent);
    release(agent.group);
  }

  public final void addContact(Boid victim, Boid source) {
    contacts.addPair(victim, source);
  }

  /**
   * Advances every creature's rhythm, then infects the victims of this step's deadly touches
   * that are not dying already.
   */
  public final void beginStep() {
    // Every rhythm advances before any infection of this step.
    for (index = count; --index >= 0; ) {
      entries[index].oscillator.advance();
    }
    for (linkIndex = 0; linkIndex < contacts.count; linkIndex++) {
      original = contacts.pairs[linkIndex].first;
      // Victims with 0x100000 set are already dying and are skipped.
      if ((original.flags & 0x100000) == 0) {
        Boid.inheritState(original, contacts.pairs[linkIndex].second);
        release(original.group);
      }
    }
    // Touches count only for the step that recorded them.
    contacts.clear();
  }

  /**
   * Makes a mutated copy of parent in the world into and registers it here. Unless offspring are
   * fully grown, copied agents and links start at half size and grow to full.
   */
  public final Entity spawnFrom(Entity parent, EntityWorld into) {
    child = allocate();
    child.world = into;
    // partners is static, so one spawnFrom must finish before another starts.
    partners.clear();
    for (index = 0; index < parent.memberCount; index++) {
      original = parent.members[index];
      copy = into.spawnFrom(original);
      // The copy has no grid cell yet.
      copy.gridCellX = -1;
      copy.gridCellY = -1;
      copy.mutateTraits();
      // Size starts at half the target: a target of 40 starts at 20.
      if (!Shoals.fullyGrownOffspring) copy.init((byte) (original.targetSize >> 1), original.targetSize);
      child.addNode(copy);
      partners.addPair(original, copy);
    }
    // each link is copied once, from its endA
    for (index = 0; index < parent.memberCount; index++) {
      original = parent.members[index];
      for (linkIndex = 0; linkIndex < original.neighbours.count; linkIndex++) {
        link = original.neighbours.items[linkIndex];
        // Links to agents outside the parent have no partner and are not copied.
        if (link.endA == original && (copy = partners.findPartner(link.endB)) != null) {
          // child.members[index] is the copy of original, since agents were added in the parent's
          // order.
          copyLink = into.links.createLinkFrom(child.members[index], copy, link);
          copyLink.mutate();
          if (!Shoals.fullyGrownOffspring) copyLink.initLength(copyLink.targetLength >> 1, copyLink.targetLength);
          // Matched by identity, so the child keeps a write or read link only if that link was
          // copied.
          if (link == parent.writeLink) child.writeLink = copyLink;
          if (link == parent.readLink) child.readLink = copyLink;
        }
      }
    }
    child.oscillator.setRate(parent.oscillator.getRate());
    // Copied, then jittered, so offspring drift from the parent's rhythm.
    child.oscillator.jitterRate();
    child.data.copyFrom(parent.data);
    child.data.readPoint = partners.findPartner(parent.data.readPoint);
    child.data.writePoint = partners.findPartner(parent.data.writePoint);
    child.data.flagged = parent.data.flagged;
    child.writePoint = partners.findPartner(parent.writePoint);
    child.readPoint = partners.findPartner(parent.readPoint);
    child.spawnsPrivateWorld = parent.spawnsPrivateWorld;
    child.eggAttached = parent.eggAttached;
    child.fission = parent.fission;
    return child;
  }
}
