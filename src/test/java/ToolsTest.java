/*
 * Drives the mouse tools and Controls buttons through Harness, which turns button masks and pixel
 * coordinates into mouse events and runs world reads and writes on the canvas. Agent positions
 * carry eight fraction bits, so tests shift them by 8 to get pixels, and a drag of n pixels shows
 * up as n << 8 in a position. Before each test the tools are reset and the world is rebuilt
 * paused, so no test depends on another's choices.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mouse tools of the left- and right-click menus, and the Controls frame acting on the
 * selection, on a fresh paused world.
 */
public class ToolsTest {

  /**
   * These masks are OR'd with Harness.LEFT or Harness.RIGHT to hold the key down for a whole click
   * or drag.
   */
  static final int CTRL = InputEvent.CTRL_DOWN_MASK, SHIFT = InputEvent.SHIFT_DOWN_MASK;

  @BeforeClass
  public static void start() throws Exception {
    Harness.start();
  }

  @Before
  public void freshWorld() throws Exception {
    Harness.choose(Shoals.leftClickChoice, "select");
    Harness.choose(Shoals.rightClickChoice, "kill");
    Harness.choose(Shoals.brushChoice, "potato printing");
    Harness.freshPausedWorld();
  }

  static boolean selected(Boid agent) {
    return (agent.flags & 0x80000) != 0;
  }

  @Test
  public void selectCtrlTogglesAndShiftDragsTheSelection() throws Exception {
    Boid a = Harness.agentInMiddle(0), b = Harness.agentInMiddle(3);
    int ax = a.posX, bx = b.posX, by = b.posY;
    Harness.clickAgent(Harness.LEFT, a);
    // Ctrl-click adds b without dropping a, and a second Ctrl-click on b removes it again, so Ctrl
    // toggles a single agent.
    Harness.clickAgent(Harness.LEFT | CTRL, b);
    assertTrue(selected(a) && selected(b));
    assertEquals("clicks move nothing", ax, a.posX);
    Harness.clickAgent(Harness.LEFT | CTRL, b);
    assertTrue(selected(a) && !selected(b));
    Harness.clickAgent(Harness.LEFT | SHIFT, b);
    assertTrue(selected(a) && selected(b));

    // Shift-drag from a's pixel through +10,+5 to +20,+10 moves every selected agent by the whole
    // path, 20 pixels across and 10 down, which is 5120 and 2560 in position units.
    Harness.mouse(Harness.LEFT | SHIFT, a.posX >> 8, a.posY >> 8, (a.posX >> 8) + 10, (a.posY >> 8) + 5,
        (a.posX >> 8) + 20, (a.posY >> 8) + 10);
    assertEquals(20 << 8, a.posX - ax);
    assertEquals(20 << 8, b.posX - bx);
    assertEquals(10 << 8, b.posY - by);

    // a plain click starts a fresh selection; Deselect nodes clears it
    Boid other = Harness.agentInMiddle(1);
    for (int n = 2; other == a || other == b; n++) other = Harness.agentInMiddle(n);
    Boid c = other;
    Harness.clickAgent(Harness.LEFT, c);
    assertTrue(!selected(a) && !selected(b) && selected(c));
    Harness.press(Shoals.deselectNodesButton);
    assertFalse(selected(c));
  }

  @Test
  public void setButtonsBoxesAndDeleteActOnTheSelection() throws Exception {
    Boid a = Harness.agentInMiddle(0);
    Harness.clickAgent(Harness.LEFT, a);
    // Each field is written on the canvas and then applied by pressing its Set button, which sets
    // the value on the selected agent a.
    Harness.onCanvas(() -> Shoals.colourField.setText("300"));
    Harness.press(Shoals.setColourButton);
    Harness.onCanvas(() -> Shoals.sizeField.setText("31"));
    Harness.press(Shoals.setSizeButton);
    Harness.onCanvas(() -> Shoals.phaseField.setText("7"));
    Harness.press(Shoals.setPhaseButton);
    assertEquals(300, a.colour);
    assertEquals(31, a.size);
    assertEquals(7, a.phaseOffset);
    java.awt.Checkbox[] boxes = {Shoals.dragBox, Shoals.roundBox, Shoals.hollowBox, Shoals.deadlyBox, Shoals.frozenBox,
        Shoals.eyeBox, Shoals.oscillateBox, Shoals.chaseBox, Shoals.fearBox, Shoals.immuneBox, Shoals.immortalBox};
    // Each bit lines up with the checkbox at the same index; toggling flips the box whatever its
    // state, and the agent's bit must follow the box's new state, with the label as the failure
    // message.
    int[] bits = {0x10000000, 0x4000000, 0x2000000, 0x200000, 0x40000, 0x40000000, 0x10000, 0x20000000, 0x8000000,
        0x1000000, 0x800000};
    for (int n = 0; n < boxes.length; n++) {
      Harness.toggle(boxes[n]);
      assertEquals(boxes[n].getLabel(), boxes[n].getState() ? bits[n] : 0, a.flags & bits[n]);
    }
    // Clicking a again reads its values back into the Controls, so the fields and boxes show what
    // was just set.
    Harness.clickAgent(Harness.LEFT, a);
    assertEquals("31", Shoals.sizeFromField.getText());
    assertTrue(Shoals.deadlyBox.getState());

    // a link, clicked where no agent is, joins the selection of links
    final Effect[] link = new Effect[1];
    Harness.onCanvas(() -> {
      // Looks for a coloured link that does not touch a, whose midpoint lies in the middle half of
      // the canvas with no agent on it, and which pickLink returns there, so a shift-click at that
      // pixel hits only this link. The midpoint is halved and turned into pixels at once: ends at
      // 1000 and 3000 give 4000 >> 9 = 7 pixels, 1792 units.
      for (int n = 0; n < Shoals.world.links.count && link[0] == null; n++) {
        Effect l = Shoals.world.links.links[n];
        int x = (l.endA.posX + l.endB.posX) >> 9 << 8, y = (l.endA.posY + l.endB.posY) >> 9 << 8;
        if (l.colorIndex != 0 && l.endA != a && l.endB != a && x > ShoalsCanvas.quarterWidth && x < ShoalsCanvas.threeQuarterWidth
            && y > ShoalsCanvas.quarterHeight && y < ShoalsCanvas.threeQuarterHeight
            && Shoals.world.findAgentAtPoint(x, y) == null && Shoals.world.links.pickLink(x, y) == l) link[0] = l;
      }
    });
    Effect l = link[0];
    Harness.mouse(Harness.LEFT | SHIFT, (l.endA.posX + l.endB.posX) >> 9, (l.endA.posY + l.endB.posY) >> 9);
    assertTrue((l.flags & 0x2000000) != 0 && selected(a));
    Harness.onCanvas(() -> {
      Shoals.eField.setText("77");
      Shoals.ampField.setText("5");
    });
    // With the link selected, Set E and Set Amp change the link, and Set colour reaches it too,
    // using the 300 still in the field.
    Harness.press(Shoals.setEButton);
    Harness.press(Shoals.setAmpButton);
    Harness.press(Shoals.setColourButton);
    assertEquals(77, l.strength);
    assertEquals(5, l.amplitude);
    assertEquals(300, l.colorIndex);
    Harness.press(Shoals.eFixButton);
    assertEquals(Shoals.eFromField.getText(), Shoals.eField.getText());
    Harness.press(Shoals.deselectLinksButton);
    assertTrue((l.flags & 0x2000000) == 0 && selected(a));
    Harness.mouse(Harness.LEFT | SHIFT, (l.endA.posX + l.endB.posX) >> 9, (l.endA.posY + l.endB.posY) >> 9);

    int agents = Shoals.world.count, links = Shoals.world.links.count, ownLinks = a.neighbours.count;
    Harness.press(Shoals.deleteButton);
    assertEquals(agents - 1, Shoals.world.count);
    assertEquals(-1, (int) Harness.read(() -> Shoals.world.indexOf(a)));
    assertEquals(-1, (int) Harness.read(() -> Shoals.world.links.indexOfLink(l)));
    // Delete removes a with all of its links plus the reselected link l, which the search kept
    // clear of a, hence ownLinks + 1 fewer links.
    assertEquals(links - ownLinks - 1, Shoals.world.links.count);
  }

  @Test
  public void linkUnlinkAndUnlinkAllTools() throws Exception {
    Boid a = Harness.agentInMiddle(0), other = Harness.agentInMiddle(1);
    // Steps on until b belongs to a different creature than a.
    for (int n = 2; other.group == a.group; n++) other = Harness.agentInMiddle(n);
    Boid b = other;
    int links = Shoals.world.links.count, ofA = a.neighbours.count;
    Harness.choose(Shoals.leftClickChoice, "link");
    // Drags from a through the midpoint to b in pixels; the new link is appended at index links
    // with its length set to the current distance between a and b.
    Harness.mouse(Harness.LEFT, a.posX >> 8, a.posY >> 8, ((a.posX + b.posX) >> 9), ((a.posY + b.posY) >> 9),
        b.posX >> 8, b.posY >> 8);
    assertEquals(links + 1, Shoals.world.links.count);
    assertTrue(Harness.read(() -> Shoals.world.links.hasLinkEitherWay(a, b)));
    assertEquals((int) Harness.read(() -> Shoals.world.distance(a, b)), Shoals.world.links.links[links].length);
    // a click with the link tool leaves no link behind
    Harness.clickAgent(Harness.LEFT, a);
    assertEquals(links + 1, Shoals.world.links.count);

    Harness.choose(Shoals.leftClickChoice, "unlink");
    Harness.clickAgent(Harness.LEFT, a);
    // The a–b link is gone, and a is back to the neighbour count it had before linking.
    assertEquals(links, Shoals.world.links.count);
    assertEquals(ofA, a.neighbours.count);
    assertFalse(Harness.read(() -> Shoals.world.links.hasLinkEitherWay(a, b)));

    int ofB = b.neighbours.count;
    Harness.choose(Shoals.rightClickChoice, "unlink all");
    // Unlink all on b removes every one of b's ofB links.
    Harness.clickAgent(Harness.RIGHT, b);
    assertEquals(0, b.neighbours.count);
    assertEquals(links - ofB, Shoals.world.links.count);
  }

  @Test
  public void killInfectAndDeleteBrushes() throws Exception {
    Boid a = Harness.agentInMiddle(0), b = Harness.agentInMiddle(8);
    int creatures = Shoals.world.contacts.count;
    // a pencil kills just the agent under it; its creature leaves the list
    Harness.choose(Shoals.brushChoice, "a pencil");
    Harness.clickAgent(Harness.RIGHT, a);
    // The 0x100000 bit is set and 0x200000, the deadly box's bit, is clear, so a pencil kills
    // without infecting.
    assertEquals(0x100000, a.flags & 0x300000);
    assertEquals(creatures - 1, Shoals.world.contacts.count);
    for (int n = 0; n < Shoals.world.count; n++) {
      Boid other = Shoals.world.entities[n];
      if (other != a) assertEquals(0, other.flags & 0x100000);
    }
    // an immortal agent is not killed; infection also makes the agent deadly
    Harness.onCanvas(() -> b.flags |= 0x800000);
    Harness.clickAgent(Harness.RIGHT, b);
    assertEquals(0, b.flags & 0x100000);
    Harness.choose(Shoals.rightClickChoice, "infect");
    Harness.clickAgent(Harness.RIGHT, b);
    assertEquals(0x300000, b.flags & 0x300000);
    // an immune agent is not infected
    Boid c0 = Harness.agentInMiddle(12);
    Harness.onCanvas(() -> c0.flags |= 0x1000000);
    // The right tool is now infect, and with the immune bit set neither 0x100000 nor 0x200000
    // appears.
    Harness.clickAgent(Harness.RIGHT, c0);
    assertEquals(0, c0.flags & 0x300000);

    // potato printing deletes every agent within its disc
    Harness.freshPausedWorld();
    Boid c = Harness.agentInMiddle(0);
    // References are copied before deleting, since deleted agents leave the world's list and the
    // survivors must still be looked up afterwards.
    Boid[] before = java.util.Arrays.copyOf(Shoals.world.entities, Shoals.world.count);
    Harness.choose(Shoals.brushChoice, "potato printing");
    Harness.choose(Shoals.leftClickChoice, "delete");
    Harness.clickAgent(Harness.LEFT, c);
    assertEquals(-1, (int) Harness.read(() -> Shoals.world.indexOf(c)));
    assertTrue(before.length - Shoals.world.count > 1);
    for (Boid other : before) {
      // the disc's radius is 64 pixels
      int dx = (other.posX - c.posX) >> 8, dy = (other.posY - c.posY) >> 8, reach = 64 + other.radius + 8;
      if (dx * dx + dy * dy > reach * reach) assertTrue(Harness.read(() -> Shoals.world.indexOf(other)) >= 0);
    }

    // a deleted leader leaves the collision grid, so the tools no longer find it
    Harness.slide(Shoals.eggsSlider, 1);
    Harness.runFrames(3);
    Boid leader = Shoals.world.creatures[0];
    Harness.clickAgent(Harness.LEFT, leader);
    assertEquals(0, Camera.creatureCount);
    assertNotSame(leader, Harness.read(() -> Shoals.world.findAgentAtPoint(leader.posX, leader.posY)));
  }

  @Test
  public void flagColourSizeAndCloneTools() throws Exception {
    Boid a = Harness.agentInMiddle(0);
    String[] tools = {"follow", "fear", "sight", "freeze", "drag", "active feet"};
    int[] bits = {0x20000000, 0x8000000, 0x40000000, 0x40000, 0x10000000, 0x10000};
    String[] undo = {"ignore", "ignore", "blind", "melt", "don't drag", "inactive"};
    for (int n = 0; n < tools.length; n++) {
      Harness.choose(Shoals.leftClickChoice, tools[n]);
      Harness.clickAgent(Harness.LEFT, a);
      // The tool name is the failure message, so a failing step names its tool.
      assertEquals(tools[n], bits[n], a.flags & bits[n]);
      Harness.choose(Shoals.leftClickChoice, undo[n]);
      Harness.clickAgent(Harness.LEFT, a);
      assertEquals(undo[n], 0, a.flags & bits[n]);
    }

    int size = a.size;
    Harness.choose(Shoals.leftClickChoice, "grow");
    Harness.clickAgent(Harness.LEFT, a);
    assertEquals(size + 1, a.size);
    Harness.choose(Shoals.leftClickChoice, "shrink");
    Harness.clickAgent(Harness.LEFT, a);
    // Shrink is clicked twice to go from size + 1 down to size - 1.
    Harness.clickAgent(Harness.LEFT, a);
    assertEquals(size - 1, a.size);

    Harness.choose(Shoals.leftClickChoice, "read colour");
    Harness.clickAgent(Harness.LEFT, a);
    assertEquals("" + (int) a.colour, Shoals.colourField.getText());
    Harness.onCanvas(() -> Shoals.colourField.setText("123"));
    Harness.choose(Shoals.leftClickChoice, "set colour");
    Harness.clickAgent(Harness.LEFT, a);
    assertEquals(123, a.colour);

    // clone copies the selected agent, unselected, where the mouse is
    Harness.choose(Shoals.leftClickChoice, "select");
    Harness.clickAgent(Harness.LEFT, a);
    Harness.choose(Shoals.leftClickChoice, "clone");
    int agents = Shoals.world.count;
    // Clone at pixel (280, 300); the copy is appended, so it sits at index agents.
    Harness.mouse(Harness.LEFT, 280, 300);
    assertEquals(agents + 1, Shoals.world.count);
    Boid copy = Shoals.world.entities[agents];
    assertEquals(a.colour, copy.colour);
    assertEquals(a.size, copy.size);
    assertFalse(selected(copy));
  }
}
