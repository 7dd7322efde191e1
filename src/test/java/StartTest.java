/*
 * Starts the program with its default choices and checks what it set up: the creature mode, lower
 * bounds on agents, links and creatures, that each creature's seventeenth member points back to
 * its creature, and three private worlds. It then waits 200 frames and expects the first agent to
 * have moved on either axis.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

  @Test
  public void mainLoadsTheChosenCreaturesAndTheEggsAndRunsFrames() throws Exception {
    Harness.start();
    final int[] before = new int[2];
    Harness.onCanvas(() -> {
      // wrigglers: three copies of a 17-agent, 38-link creature, plus three egg agents
      assertEquals(27, Shoals.creatureMode);
      assertTrue(Shoals.world.count >= 3 * 17 + 3);
      assertTrue(Shoals.world.links.count >= 3 * 38);
      assertTrue(Shoals.world.contacts.count >= 3);
      for (int n = 0; n < Shoals.world.contacts.count; n++) {
        Entity creature = Shoals.world.contacts.entries[n];
        assertEquals(17, creature.memberCount);
        assertSame(creature, creature.members[16].group);
      }
      assertEquals(3, PrivateWorldRegistry.count);
      assertEquals(1, PrivateWorldRegistry.worlds[0].contacts.count);
      before[0] = Shoals.world.entities[0].posX;
      before[1] = Shoals.world.entities[0].posY;
    });
    Harness.waitFrames(200);
    Harness.onCanvas(() -> assertTrue(before[0] != Shoals.world.entities[0].posX
        || before[1] != Shoals.world.entities[0].posY));
  }
}
