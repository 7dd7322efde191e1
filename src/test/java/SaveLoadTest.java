/*
 * Checks saving and loading on the one paused world that the class setup builds. The first test
 * saves, reloads in place and saves again, then loads the same file over the reloaded world to
 * show that loading appends. The second reloads a hand-written two-creature file and runs frames.
 * The third loads a missing file while standard output is captured.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveLoadTest {

  @BeforeClass
  public static void startPausedOnAFreshWorld() throws Exception {
    Harness.start();
    Harness.command(8, 0, 0); // Paused
    Harness.command(30, 0, 0); // Restart
    Harness.command(12, 0, 0); // Add: a world whose file is longer than 10000 characters
  }

  /**
   * Reads the whole file with the platform's default charset, so the two saved files can be
   * compared as text.
   */
  static String read(String name) throws Exception {
    return new String(Files.readAllBytes(Paths.get(name)));
  }

  @Test
  public void savedWorldReloadsIntoTheMainWorldAndSavesTheSame() throws Exception {
    // Lambdas can only capture effectively final locals, so the counts leave the canvas block
    // through this array: agents and links before the reload, then after it.
    final int[] counts = new int[4];
    Harness.onCanvas(() -> {
      counts[0] = Shoals.world.count;
      counts[1] = Shoals.world.links.count;
      StateDumper.writeOutFile("target/saved1.txt");
      ShoalsLoader.reloadFile("target/saved1.txt");
      counts[2] = Shoals.world.count;
      counts[3] = Shoals.world.links.count;
      StateDumper.writeOutFile("target/saved2.txt");
    });
    assertEquals(counts[0], counts[2]);
    assertEquals(counts[1], counts[3]);
    assertTrue(read("target/saved1.txt").startsWith("Creature \nFrequency:"));
    assertTrue(read("target/saved1.txt").length() > 10000);
    assertEquals(read("target/saved1.txt"), read("target/saved2.txt"));
    Harness.onCanvas(() -> {
      // the file's world is one creature of every agent
      assertEquals(1, Shoals.world.contacts.count);
      assertEquals(counts[0], Shoals.world.contacts.entries[0].memberCount);
      // loadFile adds to the current world instead of replacing it, so every count doubles and a
      // second creature appears.
      ShoalsLoader.loadFile("target/saved1.txt");
      assertEquals(2 * counts[0], Shoals.world.count);
      assertEquals(2 * counts[1], Shoals.world.links.count);
      assertEquals(2, Shoals.world.contacts.count);
      // Loaded agents and links go after the existing ones: the first new link's first end belongs
      // to a creature whose first member is the first new agent.
      assertSame(Shoals.world.entities[counts[0]], Shoals.world.links.links[counts[1]].endA.group.members[0]);
    });
  }

  @Test
  public void eachCreatureOfAFilePlaysItsOwnData() throws Exception {
    // Two creatures of two agents and one link each; the second link names agents 2 and 3, so link
    // ends index agents across the whole file, not within one creature.
    Files.write(Paths.get("target/two.txt"), ("Creature Data: 1 Agent X:25600 Y:25600 D:20 Write_point Read_point"
        + " Agent X:30720 Y:25600 D:20 Link One:0 Two:1 ULL:20 E:160 Creature Data: 1 Agent X:51200 Y:51200 D:20"
        + " Write_point Read_point Agent X:56320 Y:51200 D:20 Link One:2 Two:3 ULL:20 E:160 ").getBytes());
    Harness.onCanvas(() -> ShoalsLoader.reloadFile("target/two.txt"));
    assertEquals(2, Shoals.world.contacts.count);
    Harness.runFrames(20);
    for (int n = 0; n < 2; n++) {
      assertEquals(0x40000000, Shoals.world.links.links[n].flags & 0x40000000);
    }
  }

  @Test
  public void aMissingFileIsReportedAndAddsNothing() throws Exception {
    final int[] counts = new int[2];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // System.out is swapped for an autoflushing stream into the buffer and put back in finally, so
    // a failed assertion still restores the console.
    System.setOut(new PrintStream(out, true));
    try {
      Harness.onCanvas(() -> {
        counts[0] = Shoals.world.count;
        counts[1] = Shoals.world.links.count;
        ShoalsLoader.loadFile("target/no-such-world.txt");
        assertEquals(counts[0], Shoals.world.count);
        assertEquals(counts[1], Shoals.world.links.count);
      });
    } finally {
      System.setOut(console);
    }
    assertTrue(out.toString().contains("TT_Error (readInShoalsFile 2): java.io.FileNotFoundException"));
  }
}
