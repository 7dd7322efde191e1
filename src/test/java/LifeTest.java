/*
 * Exercises creature life in the running program. Each test starts from a fresh, paused world of
 * wrigglers, drives it with Harness commands, menu choices and clicks, runs frames, and reads
 * creatures and agents between frames on the event thread. Creatures are the live entries of
 * Shoals.world.contacts; agents are Shoals.world.entities. All program state is static and shared,
 * so tests that change sliders, boxes or the mouse put them back in finally blocks.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Creature life as the running program shows it: rhythm, eggs, birth, fission, mutation, ageing,
 * infection, data, Repro and the starfield.
 */
public class LifeTest {

  @BeforeClass
  public static void start() throws Exception {
    Harness.start();
  }

  /**
   * Before each test, resets the menus to a pencil brush, select and kill clicks and delay 0,
   * whatever the last test left, then rebuilds the world. creatureMode is set first because the
   * fresh world is built from the chosen creatures.
   */
  @Before
  public void wrigglersAtRest() throws Exception {
    Harness.choose(Shoals.brushChoice, "a pencil");
    Harness.choose(Shoals.leftClickChoice, "select");
    Harness.choose(Shoals.rightClickChoice, "kill");
    Harness.choose(Shoals.delayChoice, "0");
    Shoals.creatureMode = 27;
    Harness.freshPausedWorld();
  }

  /**
   * Unpauses only when paused, because command 8 flips the pause either way and would stop a world
   * that is already running.
   */
  static void run() throws Exception {
    if (Shoals.paused) Harness.command(8, 0, 0);
  }

  /**
   * Scans only entries [0, count): entries past count are retired creatures kept for reuse.
   */
  static boolean listed(Entity creature) {
    for (int n = 0; n < Shoals.world.contacts.count; n++) {
      if (Shoals.world.contacts.entries[n] == creature) return true;
    }
    return false;
  }

  /**
   * Offspring get their members in the parent's order, so the index returned here also finds an
   * agent's copy in a child.
   */
  static int member(Entity creature, Boid agent) {
    for (int n = 0; n < creature.memberCount; n++) {
      if (creature.members[n] == agent) return n;
    }
    throw new AssertionError("not a member");
  }

  static void restartWith(int creatureMode) throws Exception {
    Shoals.creatureMode = creatureMode;
    Harness.freshPausedWorld();
  }

  /**
   * A foot is selected and set to oscillate, then samples are taken 3 frames apart. The phase must
   * advance by rate per frame, compared as 16-bit chars so wrap-around passes: with rate 300 and
   * phase 65400, three frames give 764, and (char)(764 - 65400) is 900. The foot must be seen both
   * with and without bit 0x10000000, and the link's length must swing by at least half its
   * amplitude.
   */
  @Test
  public void theRhythmAdvancesEveryStepAndMovesFeetAndLinks() throws Exception {
    Entity creature = Shoals.world.contacts.entries[0];
    Boid foot = Harness.agentInMiddle(0);
    Harness.clickAgent(Harness.LEFT, foot);
    Harness.toggle(Shoals.oscillateBox);
    assertEquals(0x10000, foot.flags & 0x10000);
    Effect link = null;
    for (int n = 0; n < Shoals.world.links.count; n++) {
      Effect l = Shoals.world.links.links[n];
      // Keeps the last of the creature's links that has the oscillation bit set and an amplitude
      // of at least 10, so the length swing checked below is large.
      if ((l.flags & 0x40000000) != 0 && l.amplitude >= 10 && l.endA.group == creature) link = l;
    }
    run();
    final int[] at = new int[2];
    Set<Boolean> footDown = new HashSet<>();
    int shortest = Integer.MAX_VALUE, longest = 0;
    for (int sample = 0; sample < 40; sample++) {
      Harness.onCanvas(() -> {
        at[0] = Display.frameCounter;
        at[1] = creature.oscillator.phase;
      });
      Harness.waitFrames(3);
      Harness.onCanvas(() -> {
        assertEquals((char) (creature.oscillator.rate * (Display.frameCounter - at[0])),
            (char) (creature.oscillator.phase - at[1]));
      });
      footDown.add((foot.flags & 0x10000000) != 0);
      Effect l = link;
      int length = Harness.read(() -> Shoals.world.distance(l.endA, l.endB));
      shortest = Math.min(shortest, length);
      longest = Math.max(longest, length);
    }
    assertEquals(2, footDown.size());
    assertTrue(longest - shortest >= link.amplitude / 2);
  }

  @Test
  public void anEggIsLaidAtTheWritePointAndHatchesIntoTheMainWorld() throws Exception {
    restartWith(1); // worms: Egg, Egg_attached
    Harness.choose(Shoals.delayChoice, "1");
    run();
    final EntityWorld[] egg = new EntityWorld[1];
    Harness.waitFor("an egg is laid", () -> {
      // The start's three eggs fill registry slots 0 to 2, so a fourth world is the first egg
      // laid. The check pauses at once, on the event thread, so the egg is inspected before it can
      // hatch.
      if (PrivateWorldRegistry.count <= 3) return false;
      egg[0] = PrivateWorldRegistry.worlds[3];
      Shoals.paused = true;
      return true;
    });
    Entity parent = null;
    for (int n = 0; n < Shoals.world.contacts.count; n++) {
      Entity creature = Shoals.world.contacts.entries[n];
      // The parent is the creature whose write point is linked to the egg, since eggs are tied at
      // the write point.
      if (Harness.read(() -> Shoals.world.links.hasLinkEitherWay(egg[0].target, creature.writePoint))) parent = creature;
    }
    assertNotNull("the egg is tied to a write point", parent);
    assertEquals(0x20000, egg[0].target.flags & 0x20000);
    assertEquals(1, egg[0].contacts.count);
    Entity child = egg[0].contacts.entries[0];
    assertSame(egg[0], child.world);
    assertEquals(parent.memberCount, child.memberCount);

    // Unpauses through the field alone. Once the child is listed in the main world, command 8
    // pauses again for the checks.
    Shoals.paused = false;
    Harness.waitFor("the egg hatches", () -> listed(child));
    Harness.command(8, 0, 0);
    assertTrue(listed(child));
    assertSame(Shoals.world, child.world);
    assertTrue(Harness.read(() -> Shoals.world.indexOf(child.members[0])) >= 0);
  }

  @Test
  public void creaturesGiveLiveBirthAndFissionCreaturesDivide() throws Exception {
    Entity first = Shoals.world.contacts.entries[0];
    run();
    // The first three entries are the start's creatures, so a fourth one is the first birth, and a
    // wriggler has 17 agents.
    Harness.waitFor("a birth", () -> Shoals.world.contacts.count > 3);
    Harness.command(8, 0, 0);
    Entity young = Shoals.world.contacts.entries[3];
    assertSame(Shoals.world, young.world);
    assertEquals(17, young.memberCount);
    assertTrue(Harness.read(() -> Shoals.world.indexOf(young.members[16])) >= 0);
    assertNotSame(first.members[0], young.members[0]);

    // Amoebas divide instead: the half keeps the fission flag and the parent's number of agents.
    restartWith(3); // amoebas: Fission
    Entity amoeba = Shoals.world.contacts.entries[0];
    assertTrue(amoeba.fission);
    run();
    Harness.waitFor("a fission", () -> Shoals.world.contacts.count > 3);
    Harness.command(8, 0, 0);
    Entity half = Shoals.world.contacts.entries[3];
    assertTrue(half.fission);
    assertEquals(amoeba.memberCount, half.memberCount);
  }

  @Test
  public void offspringGrowUnlessFullyGrownAndDifferOnlyWithMutation() throws Exception {
    // With all four mutation sliders at 0, a Repro copy must match its parent trait for trait,
    // starting only at half size and half link length.
    Harness.slide(Shoals.mutAmpSlider, 0);
    Harness.slide(Shoals.mutPhaseSlider, 0);
    Harness.slide(Shoals.mutLenSlider, 0);
    Harness.slide(Shoals.mutESlider, 0);
    Entity parent = Shoals.world.contacts.entries[0];
    Harness.command(39, 0, 0); // Repro
    // Repro gives each of the three creatures one offspring, in list order, so the first
    // creature's child is entry 3.
    Entity child = Shoals.world.contacts.entries[3];
    for (int n = 0; n < parent.memberCount; n++) {
      Boid a = parent.members[n], b = child.members[n];
      assertEquals(a.targetSize >> 1, b.size);
      assertEquals(a.targetSize, b.targetSize);
      assertEquals(a.flags, b.flags);
      assertEquals(a.phaseOffset, b.phaseOffset);
      assertSame(child, b.group);
      for (int k = 0; k < a.neighbours.count; k++) {
        Effect l = a.neighbours.items[k];
        // Checks each link once, from its endA, as spawnFrom copies it.
        if (l.endA != a) continue;
        Boid otherEnd = child.members[member(parent, l.endB)];
        Effect copy = null;
        for (int j = 0; j < b.neighbours.count; j++) {
          Effect c = b.neighbours.items[j];
          if (c.endA == b && c.endB == otherEnd && c.strength == l.strength && c.amplitude == l.amplitude) copy = c;
        }
        assertNotNull(copy);
        assertEquals(l.targetLength >> 1, copy.length);
        assertEquals(l.targetLength, copy.targetLength);
        assertEquals(l.flags, copy.flags);
      }
    }
    // A spawn interval of 32 means rapid birth is on at this point; the toggle below turns it off,
    // giving 128.
    assertEquals(32, child.spawnInterval);

    Harness.toggle(Shoals.fullyGrownBox);
    Harness.toggle(Shoals.rapidBirthBox);
    Harness.slide(Shoals.mutAmpSlider, 200);
    Harness.slide(Shoals.mutPhaseSlider, 200);
    try {
      Harness.command(39, 0, 0);
      // The second Repro runs over six creatures, so the first creature's new child is entry 6.
      Entity grown = Shoals.world.contacts.entries[6];
      assertEquals(128, grown.spawnInterval);
      int differ = 0;
      for (int n = 0; n < parent.memberCount; n++) {
        assertEquals(parent.members[n].targetSize, grown.members[n].size);
        if (parent.members[n].phaseOffset != grown.members[n].phaseOffset
            || parent.members[n].flags != grown.members[n].flags) differ++;
      }
      assertTrue(differ > 0);
    } finally {
      Harness.toggle(Shoals.fullyGrownBox);
      Harness.toggle(Shoals.rapidBirthBox);
      Harness.slide(Shoals.mutAmpSlider, 64);
      Harness.slide(Shoals.mutPhaseSlider, 64);
      Harness.slide(Shoals.mutLenSlider, 64);
      Harness.slide(Shoals.mutESlider, 64);
    }
  }

  /**
   * The first creature must leave the list once it is old. With a spawn interval of 32, its
   * maximum age is 32 << 3 = 256, so the last age seen while it was listed must be at least 248.
   * died keeps any poll that saw member 5 dying, and the second wait also needs sparks.
   */
  @Test
  public void oldCreaturesAreCulledAndExplode() throws Exception {
    Entity old = Shoals.world.contacts.entries[0];
    Boid member = old.members[5];
    final int[] lastAge = new int[1];
    final boolean[] died = new boolean[1];
    run();
    Harness.waitFor("the oldest is culled", () -> {
      died[0] |= (member.flags & 0x100000) != 0;
      if (listed(old)) lastAge[0] = old.age;
      return !listed(old) && Shoals.world.contacts.count >= 5;
    });
    assertTrue(lastAge[0] >= old.maxAge - 8);
    Harness.waitFor("its agents die and explode", () -> (died[0] |= (member.flags & 0x100000) != 0) && SparkBatch.count > 0);
  }

  /**
   * First, the infect brush takes the clicked creature out of the list at once, and each other end
   * of a's visible links (colorIndex not 0) must reach both bits of 0x300000. Second, a Deadly
   * agent is driven into another creature's agent, and the touch must mark the victim dying and
   * unlist its creature.
   */
  @Test
  public void deadlyAgentsInfectOthersAndDeathSpreadsAlongLinks() throws Exception {
    // the infect brush: its creature leaves the list, and death spreads along its visible links
    Boid a = Harness.agentInMiddle(0);
    Entity infected = a.group;
    Harness.choose(Shoals.rightClickChoice, "infect");
    Harness.clickAgent(Harness.RIGHT, a);
    assertFalse("the infected creature leaves the list", listed(infected));
    Set<Boid> linked = new HashSet<>();
    for (int n = 0; n < a.neighbours.count; n++) {
      if (a.neighbours.items[n].colorIndex != 0) linked.add(a.neighbours.items[n].otherEnd(a));
    }
    assertFalse("a has visible links", linked.isEmpty());
    run();
    Harness.waitFor("death spreads along the links", () -> {
      for (Boid agent : linked) {
        if ((agent.flags & 0x300000) != 0x300000) return false;
      }
      return true;
    });

    // an agent made deadly with the Deadly box runs into another creature's agent
    Harness.freshPausedWorld();
    Boid deadly = Harness.agentInMiddle(0), other = Harness.agentInMiddle(1);
    // Skips agents of the deadly agent's own creature, so the touch is between two creatures.
    for (int n = 2; other.group == deadly.group; n++) other = Harness.agentInMiddle(n);
    Boid victim = other;
    Entity touched = victim.group;
    Harness.clickAgent(Harness.LEFT, deadly);
    Harness.toggle(Shoals.deadlyBox);
    Harness.onCanvas(() -> {
      // Positions carry 8 fraction bits, so (r1 + r2 - 2) << 8 puts the centres 2 pixels closer
      // than touching; with radii 6 and 8, deadly sits 12 pixels left of the victim.
      deadly.posX = victim.posX - (deadly.radius + victim.radius - 2 << 8);
      deadly.posY = victim.posY;
      deadly.velX = 2000;
      victim.velX = -2000;
    });
    run();
    Harness.waitFor("the touch infects the victim, whose creature leaves the list",
        () -> (victim.flags & 0x100000) != 0 && !listed(touched));
  }

  @Test
  public void aCreatureWithAReadPointPlaysItsData() throws Exception {
    // Wrigglers have no flagged data; amoebas do, and their write link is the first link of the
    // write point.
    assertFalse(Shoals.world.contacts.entries[0].data.flagged);
    restartWith(3); // amoebas: Data, Read_point, Write_point
    Entity amoeba = Shoals.world.contacts.entries[0];
    assertTrue(amoeba.data.flagged);
    assertSame(amoeba.writePoint.neighbours.items[0], amoeba.writeLink);
    run();
    Set<Integer> cursors = new HashSet<>();
    Set<Boolean> bits = new HashSet<>();
    // Every 5 frames the cursor must sit on a 0 or 1, since periodicUpdate wraps at larger values.
    // Over all samples it must take more than three positions, and the write link's oscillation
    // bit must be seen both set and clear.
    for (int sample = 0; sample < 40; sample++) {
      Harness.waitFrames(5);
      Harness.onCanvas(() -> {
        cursors.add(amoeba.data.cursor);
        bits.add((amoeba.writeLink.flags & 0x40000000) != 0);
        assertTrue(amoeba.data.elements[amoeba.data.cursor] <= 1);
      });
    }
    assertTrue(cursors.size() > 3);
    assertEquals(2, bits.size());
  }

  @Test
  public void reproGivesEveryCreatureOneOffspring() throws Exception {
    int agents = Shoals.world.count, links = Shoals.world.links.count;
    Harness.command(39, 0, 0);
    // Three creatures of 17 agents and 38 links each add 51 agents and 114 links, all in the main
    // world.
    assertEquals(6, Shoals.world.contacts.count);
    assertEquals(agents + 3 * 17, Shoals.world.count);
    assertEquals(links + 3 * 38, Shoals.world.links.count);
    for (int n = 3; n < 6; n++) assertSame(Shoals.world, Shoals.world.contacts.entries[n].world);
  }

  @Test
  public void theStarfieldScrollsTowardTheMouseAndRecyclesWhatIsLeftBehind() throws Exception {
    // The middle agent is frozen, so a change in its position afterwards measures the scroll.
    Boid straggler = Harness.agentInMiddle(0), frozen = Harness.agentInMiddle(4), leader = Harness.agentInMiddle(8);
    Entity left = straggler.group;
    Harness.choose(Shoals.leftClickChoice, "freeze");
    Harness.clickAgent(Harness.LEFT, frozen);
    try {
      Harness.onCanvas(() -> {
        // the mouse moves to the left edge, a leader swims ahead, a straggler lies past the right edge
        straggler.posX = ShoalsCanvas.width - 5 << 8;
        leader.posX = 5 << 8;
        Shoals.boidCanvas.dispatchEvent(new MouseEvent(Shoals.boidCanvas, MouseEvent.MOUSE_MOVED, 0, 0, 2, 300, 0, false));
      });
      // One repaint with the mouse at x 2 must recycle the straggler: it starts dying and its
      // creature leaves the list.
      Harness.command(0, 0, 0); // one repaint while paused
      assertEquals(0x100000, straggler.flags & 0x100000);
      assertFalse(listed(left));

      int x = frozen.posX;
      Harness.runFrames(20);
      // Scrolling toward the mouse at the left edge carries the frozen agent right; with the
      // starfield off it must not move, even with the leader back at the edge.
      assertTrue("scrolled right", frozen.posX > x);
      Harness.toggle(Shoals.starfieldBox);
      x = frozen.posX;
      Harness.onCanvas(() -> leader.posX = 5 << 8);
      Harness.runFrames(20);
      assertEquals(x, frozen.posX);
    } finally {
      if (!Shoals.starfield) Harness.toggle(Shoals.starfieldBox);
      Harness.onCanvas(() -> Shoals.boidCanvas.dispatchEvent(
          new MouseEvent(Shoals.boidCanvas, MouseEvent.MOUSE_MOVED, 0, 0, 270, 300, 0, false)));
    }
  }

  @Test
  public void focusedSpawningAgesEveryCreatureWhileTheMouseIsAwayFromTheEdges() throws Exception {
    assertTrue(Shoals.starfield);
    // the canvas is taller than wide: below three quarters of its width, above three quarters of its height
    int y = (ShoalsCanvas.threeQuarterWidth + ShoalsCanvas.threeQuarterHeight) >> 9;
    // Both three-quarter values carry 8 fraction bits, so >> 9 gives their mean in pixels. On a
    // canvas 540 wide and 600 high they are 405 and 450, and y is 427, past 405.
    assertTrue(y << 8 > ShoalsCanvas.threeQuarterWidth);
    int[] ages = new int[3];
    for (int n = 0; n < 3; n++) ages[n] = Shoals.world.contacts.entries[n].age;
    try {
      Harness.onCanvas(() -> Shoals.boidCanvas.dispatchEvent(
          new MouseEvent(Shoals.boidCanvas, MouseEvent.MOUSE_MOVED, 0, 0, ShoalsCanvas.width / 2, y, 0, false)));
      Harness.runFrames(40);
      for (int n = 0; n < 3; n++) assertTrue(Shoals.world.contacts.entries[n].age > ages[n]);
    } finally {
      Harness.onCanvas(() -> Shoals.boidCanvas.dispatchEvent(
          new MouseEvent(Shoals.boidCanvas, MouseEvent.MOUSE_MOVED, 0, 0, 270, 300, 0, false)));
    }
  }

  @Test
  public void theEggsOfTheStartHatchWhenKilled() throws Exception {
    Boid egg = null;
    // Keeps the last egg that a click on its own pixel finds, so the right click below hits that
    // egg.
    for (int n = 0; n < Shoals.world.count; n++) {
      Boid agent = Shoals.world.entities[n];
      // the eggs start laid over each other, and a click finds the first one under it
      if ((agent.flags & 0x20000) != 0 && Harness.read(() -> Harness.clickFinds(agent))) egg = agent;
    }
    Boid shell = egg;
    EntityWorld inside = Harness.read(() -> PrivateWorldRegistry.findWorld(shell));
    Entity hatchling = inside.contacts.entries[0];
    Harness.clickAgent(Harness.RIGHT, egg);
    assertEquals(0x100000, egg.flags & 0x100000);
    run();
    Harness.waitFor("the egg hatches", () -> listed(hatchling));
    Harness.command(8, 0, 0);
    // Killing the egg leaves two of the start's three worlds registered, and the hatchling's
    // agents join the main world.
    assertEquals(2, PrivateWorldRegistry.count);
    assertSame(Shoals.world, hatchling.world);
    assertTrue(Harness.read(() -> Shoals.world.indexOf(hatchling.members[0])) >= 0);
  }
}
