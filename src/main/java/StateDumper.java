/*
 * Writes the world state as a plain-text dump made of space-separated Key:value tokens. It starts
 * with a creature header giving the oscillator rate, then writes one block per agent, one per
 * leader and one per link. An empty writeLine ends each block and becomes a newline only when
 * Shoals.showStats is set. Any exception is caught and printed instead of reaching the caller.
 */
import java.io.FileWriter;
import java.io.Writer;

public class StateDumper {

  public int weight;
  public String label;

  public static int index, index2;
  public static Writer writer;

  public static Boid tempAgent;
  public static Effect tempLink;

  public static Entity creature;

  public StateDumper(int id, String desc) {

    label = desc;
    weight = id;

  }

  public static void writeOutFile (String fileName) {
    try {

      //open file
      writer = new FileWriter(fileName);

      //write header
      creature = Shoals.world.contacts.entries[0];
      writeLine("Creature");
      writeLine("");
      writeLine("Frequency:"+(int)creature.oscillator.getRate());
      writeLine("Key_Node:0 Data:0 ");
      writeLine("");

      // write out agents
      for (index = 0; index < Shoals.world.count; index++) {
        writeLine("Agent");
        tempAgent = Shoals.world.entities[index];
        writeLine("X:"+tempAgent.posX);
        writeLine("Y:"+tempAgent.posY);
        writeLine("D:"+tempAgent.size);
        // Colour 511 and zero flags or phase are treated as defaults and left out, so a reader
        // must assume them when the key is absent.
        if (tempAgent.colour != 511) {
          writeLine("C:"+(int)tempAgent.colour);
        }
        if (tempAgent.flags != 0) {
          writeLine("Status:"+tempAgent.flags);
        }
        if (tempAgent.phaseOffset != 0) {
          // Masking with 255 keeps the low byte, e.g. a phase of -1 is written as Phase:255.
          writeLine("Phase:"+(255 & tempAgent.phaseOffset));
        }
        writeLine("");
      }

      // write out leaders
      for (index = 0; index < Camera.creatureCount; index++) {

        writeLine("Leader");

        tempAgent = Shoals.world.creatures[index];

        writeLine("X:"+tempAgent.posX);
        writeLine("Y:"+tempAgent.posY);
        writeLine("D:"+tempAgent.size);
        if (tempAgent.colour != 511) {
          writeLine("C:"+(int)tempAgent.colour);
        }
        if (tempAgent.flags != 0) {
          writeLine("Status:"+tempAgent.flags);
        }

        writeLine("");

      }

      // write out links
      for (index = 0; index < Shoals.world.links.count; index++) {

        writeLine("Link");

        tempLink = Shoals.world.links.links[index];

        // Each link end is written as the value Shoals.world.indexOf returns for that agent.
        index2 = Shoals.world.indexOf(tempLink.endA);
        writeLine("One:"+index2);

        index2 = Shoals.world.indexOf(tempLink.endB);
        writeLine("Two:"+index2);

        writeLine("ULL:"+tempLink.length);
        // LLL appears only when the target length differs from the length written as ULL.
        if (tempLink.length != tempLink.targetLength) {
          writeLine("LLL:"+tempLink.targetLength);
        }
        writeLine("E:"+tempLink.strength);
        if (tempLink.colorIndex != 255) {
          writeLine("C:"+tempLink.colorIndex);
        }
        if (tempLink.flags != 0) {
          writeLine("Status:"+tempLink.flags);
        }
        if (tempLink.phase != 0) {
          writeLine("Phase:"+(255 & tempLink.phase));
        }
        if (tempLink.amplitude != 0) {
          writeLine("Amp:"+(int)tempLink.amplitude);
        }

        writeLine("");

      }

      //flush and close
      writer.write("\n");
      // The trailing newline is written whatever showStats says, and closing flushes the output to
      // the file.
      writer.close();

    } catch (Exception e) {
      System.out.println("TT_Error (writeOutFile): "+e.toString());
    }
  }

  /**
   * An empty string stands for a block end. It becomes a newline only when Shoals.showStats is
   * set, otherwise nothing is written. Every other token gets a trailing space.
   */
  public static void writeLine(String s) {

    try {

      // A null token throws here and is caught below, so only a message is printed.
      if (s.equals("")) {
        if (Shoals.showStats) {
          writer.write("\n");
        }
      } else {
        writer.write(s+" ");
      }

    } catch (Exception e2) {
      System.out.println("TT_Error (writeOutFile): "+e2.toString());
    }

  }

}
