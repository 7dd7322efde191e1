/*
 * Drives the panels' buttons, boxes, menus and sliders through Harness, as the listeners would,
 * and checks the static fields they set. There is no per-test reset, so tests that need frames
 * unpause first, and most put back the boxes and menus they change. One test runs with double
 * buffering on, where frames run off the event thread, hence waitUntil.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Component;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The south and east panels, the Controls frame's boxes and menus, and resizing the window.
 */
public class PanelsTest {

  @BeforeClass
  public static void start() throws Exception {
    Harness.start();
  }

  // the runner thread runs the frames and commands while double buffering is on
  static void waitUntil(String what, java.util.function.BooleanSupplier condition) throws Exception {
    Harness.waitFor(what, condition);
    // After the condition holds, sleeps briefly before the exact frame-count asserts that follow.
    Thread.sleep(100);
  }

  @Test
  public void addClearRestartAndTheCreatureMenu() throws Exception {
    // Three wrigglers of 17 agents plus the three start eggs make 54 agents; Add puts in one
    // creature of 17 agents and 38 links, with no egg.
    Harness.freshPausedWorld();
    assertEquals(3 * 17 + 3, Shoals.world.count);
    Harness.press(Shoals.addButton);
    assertEquals(4 * 17 + 3, Shoals.world.count);
    assertEquals(4 * 38, Shoals.world.links.count);
    assertEquals(4, Shoals.world.contacts.count);
    Harness.press(Shoals.clearButton);
    assertEquals(0, Shoals.world.count);
    assertEquals(0, Shoals.world.links.count);
    assertEquals(0, Shoals.world.contacts.count);
    assertEquals(0, PrivateWorldRegistry.count);

    // Hexapede is mode 24. Its agents per creature are counted as the occurrences of "Agent " in
    // its level data: split yields one piece more than there are separators.
    Harness.choose(Shoals.creatureChoice, "hexapede");
    Harness.press(Shoals.restartButton);
    assertEquals(24, Shoals.creatureMode);
    assertEquals(3, Shoals.world.contacts.count);
    assertEquals(3, PrivateWorldRegistry.count);
    String level = Shoals.world.getLevelData(24);
    int agents = level.split("Agent ").length - 1;
    assertEquals(3 * agents + 3, Shoals.world.count);
    Harness.choose(Shoals.creatureChoice, "wrigglers");
    Harness.press(Shoals.restartButton);
    assertEquals(3 * 17 + 3, Shoals.world.count);
  }

  /**
   * The west box shows and hides the Controls frame; the east box takes the east panel out of the
   * applet and puts it back.
   */
  @Test
  public void panelTogglesShowAndHideThePanels() throws Exception {
    Harness.toggle(Shoals.westPanelBox);
    assertTrue(Shoals.controlFrame.isVisible());
    Harness.toggle(Shoals.westPanelBox);
    assertFalse(Shoals.controlFrame.isVisible());
    Harness.toggle(Shoals.eastPanelBox);
    assertNull(Shoals.eastPanel.getParent());
    Harness.toggle(Shoals.eastPanelBox);
    assertSame(Shoals.applet, Shoals.eastPanel.getParent());
  }

  /**
   * Unpauses first so the paused box pauses, and keeps double buffering on until finally. Each
   * Step must leave the program paused at an exact frame count.
   */
  @Test
  public void stepRunsTheCountedFramesThenPauses() throws Exception {
    if (Shoals.paused) Harness.command(8, 0, 0);
    Harness.toggle(Shoals.doubleBufferBox);
    try {
      Harness.toggle(Shoals.pausedBox);
      waitUntil("paused", () -> Shoals.paused && Shoals.stepButton.isEnabled());
      int frame = Display.frameCounter;
      Harness.onCanvas(() -> Shoals.stepsField.setText("5"));
      Harness.press(Shoals.stepButton);
      waitUntil("five steps", () -> Shoals.paused && Display.frameCounter >= frame + 5);
      assertEquals(frame + 5, Display.frameCounter);
      assertEquals("Step", Shoals.stepButton.getLabel());

      // a count that is not a number runs one step
      Harness.onCanvas(() -> Shoals.stepsField.setText("five"));
      Harness.press(Shoals.stepButton);
      waitUntil("one step", () -> Shoals.paused && Display.frameCounter >= frame + 6);
      assertEquals(frame + 6, Display.frameCounter);

      // a count below 1 runs until Cancel
      Harness.onCanvas(() -> Shoals.stepsField.setText("-1"));
      Harness.press(Shoals.stepButton);
      waitUntil("running", () -> !Shoals.paused && "Cancel".equals(Shoals.stepButton.getLabel()));
      // Restart stays disabled while the open-ended stepping runs and is enabled again once it is
      // cancelled.
      assertFalse(Shoals.restartButton.isEnabled());
      Harness.waitFrames(20);
      Harness.press(Shoals.stepButton);
      waitUntil("cancelled", () -> Shoals.paused && Shoals.restartButton.isEnabled());
      Harness.toggle(Shoals.pausedBox);
      waitUntil("running", () -> !Shoals.paused);
    } finally {
      Harness.toggle(Shoals.doubleBufferBox);
    }
  }

  /**
   * Forty toggles, an even number, end with double buffering off as it began; the further 100
   * frames must still advance.
   */
  @Test
  public void doubleBufferingCanBeTurnedOnAndOffWhileRunning() throws Exception {
    if (Shoals.paused) Harness.command(8, 0, 0);
    for (int n = 0; n < 40; n++) {
      Harness.toggle(Shoals.doubleBufferBox);
      Harness.waitFrames(5);
    }
    assertFalse(Display.doubleBuffered);
    Harness.waitFrames(100);
  }

  /**
   * Show mode 1 is every other frame. Frames must keep advancing after the world is cleared and
   * after a private world is built around one fresh agent, within the two-minute timeout.
   */
  @Test(timeout = 120000)
  public void showingFewerFramesWithoutDoubleBufferingKeepsRunning() throws Exception {
    if (Shoals.paused) Harness.command(8, 0, 0);
    assertFalse(Display.doubleBuffered);
    Harness.choose(Shoals.showChoice, "every other frame");
    try {
      assertEquals(1, Shoals.showMode);
      Harness.waitFrames(200);
      // fewer agents than steps: an empty world, then an egg with nothing inside yet
      Harness.press(Shoals.clearButton);
      Harness.choose(Shoals.showChoice, "one frame in eight");
      Harness.waitFrames(50);
      Harness.onCanvas(() -> PrivateWorldRegistry.createWorld(
          Shoals.world.spawnDetailed(200 << 8, 200 << 8, '\u01ff', (byte) 96, (byte) 16, 6 << 24)));
      Harness.waitFrames(50);
    } finally {
      Harness.choose(Shoals.showChoice, "every frame");
    }
  }

  /**
   * Each slider writes its field, some scaled: speed 100 gives 100 << 5 = 3200, excite 40 gives 40
   * << 6 = 2560, like 300 gives 300 << 8 = 76800, and bias 90 gives 8.
   */
  @Test
  public void slidersWriteTheSimulationValues() throws Exception {
    Harness.freshPausedWorld();
    Harness.slide(Shoals.creaturesSlider, 7);
    Harness.slide(Shoals.speedSlider, 100);
    Harness.slide(Shoals.frictionSlider, 20);
    Harness.slide(Shoals.gravitySlider, 3);
    Harness.slide(Shoals.exciteSlider, 40);
    Harness.slide(Shoals.likeSlider, 300);
    Harness.slide(Shoals.followSlider, 60);
    Harness.slide(Shoals.biasSlider, 90);
    Harness.slide(Shoals.stiffnessSlider, 10);
    Harness.slide(Shoals.elasticitySlider, 500);
    Harness.slide(Shoals.viscositySlider, 900);
    Harness.slide(Shoals.mutAmpSlider, 1);
    Harness.slide(Shoals.mutPhaseSlider, 2);
    Harness.slide(Shoals.mutLenSlider, 3);
    Harness.slide(Shoals.mutESlider, 4);
    assertEquals(7, WorldTicker.maxWorlds);
    assertEquals(100 << 5, Boid.maxSpeed);
    assertEquals(20, Boid.drag);
    assertEquals(3, Camera.agentDrift);
    assertEquals(40 << 6, Camera.baseOffset);
    assertEquals(300 << 8, Camera.agentFriction);
    assertEquals(60, Camera.creatureAttraction);
    assertEquals(8, Boid.bias);
    assertEquals(10, Effect.maxPull);
    assertEquals(500, Effect.pullScale);
    assertEquals(900, Boid.friction);
    assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {Shoals.mutAmp, Shoals.mutPhase, Shoals.mutLen, Shoals.mutE});
    assertEquals("60", Shoals.followLabel.getText());

    // the eggs (leaders), their size, the agents' size and their number
    Harness.slide(Shoals.eggsSlider, 2);
    // The eggs slider sets Camera.creatureCount, the egg size shows on the world's creatures[1],
    // and population sets the agent count exactly.
    assertEquals(2, Camera.creatureCount);
    Harness.slide(Shoals.eggSizeSlider, 60);
    assertEquals(60, Shoals.world.creatures[1].size);
    Harness.slide(Shoals.sizeSlider, 12);
    assertEquals(12, Shoals.world.entities[0].size);
    Harness.slide(Shoals.populationSlider, 40);
    assertEquals(40, Shoals.world.count);
    Harness.slide(Shoals.eggsSlider, 0);
    assertEquals(0, Camera.creatureCount);
  }

  @Test
  public void linkStyleQualityAndSimulationBoxes() throws Exception {
    Harness.choose(Shoals.linkStyleChoice, "dotted");
    Harness.choose(Shoals.qualityChoice, "poor");
    Harness.choose(Shoals.delayChoice, "2");
    Harness.choose(Shoals.brushChoice, "a brush");
    assertEquals(2, Effect.shapeMode);
    assertEquals(1, Shoals.quality);
    assertEquals(2, Shoals.delayMode);
    assertEquals(1, Shoals.brushMode);
    // The long and short boxes set useTrueEnds to 0 and then 1.
    Harness.toggle(Shoals.longBox);
    assertEquals(0, Effect.useTrueEnds);
    Harness.toggle(Shoals.shortBox);
    assertEquals(1, Effect.useTrueEnds);
    Harness.toggle(Shoals.bleachedBox);
    assertTrue(Effect.forceVisible);

    // Each of these seven boxes must flip its own field and leave it equal to the box's state; the
    // label names any box that fails.
    Checkbox[] boxes = {Shoals.starfieldBox, Shoals.explosionsBox, Shoals.fullyGrownBox, Shoals.rapidBirthBox,
        Shoals.collideSelfBox, Shoals.detectCollisionsBox, Shoals.activeLinksBox};
    boolean[] before = {Shoals.starfield, Shoals.explosions, Shoals.fullyGrownOffspring, Shoals.rapidBirthRate,
        Shoals.collideSelfOnly, Shoals.detectCollisions, Shoals.activeLinks};
    for (Checkbox box : boxes) Harness.toggle(box);
    boolean[] after = {Shoals.starfield, Shoals.explosions, Shoals.fullyGrownOffspring, Shoals.rapidBirthRate,
        Shoals.collideSelfOnly, Shoals.detectCollisions, Shoals.activeLinks};
    for (int n = 0; n < boxes.length; n++) {
      assertEquals(boxes[n].getLabel(), boxes[n].getState(), after[n]);
      assertNotEquals(boxes[n].getLabel(), before[n], after[n]);
    }
    // Flips them all back and restores the menus before letting 50 frames run.
    for (Checkbox box : boxes) Harness.toggle(box);
    Harness.toggle(Shoals.bleachedBox);
    Harness.choose(Shoals.linkStyleChoice, "solid");
    Harness.choose(Shoals.qualityChoice, "abysmal");
    Harness.choose(Shoals.delayChoice, "0");
    Harness.waitFrames(50);
  }

  /**
   * Resizes the applet's frame to 900 by 720. After 20 frames, the canvas size, the offscreen
   * image, the grid (one cell more than size << 8 >> cellShift each way) and quarterWidth (width
   * << 8 >>> 2) must follow the new size.
   */
  @Test
  public void resizingTheWindowRebuildsTheBuffersAndTheGrid() throws Exception {
    if (Shoals.paused) Harness.command(8, 0, 0);
    Component frame = Shoals.applet.getParent();
    Harness.onCanvas(() -> {
      frame.setSize(900, 720);
      frame.validate();
    });
    Harness.waitFrames(20);
    Harness.onCanvas(() -> {
      assertEquals(Shoals.boidCanvas.getWidth(), ShoalsCanvas.width);
      assertEquals(Shoals.boidCanvas.getHeight(), ShoalsCanvas.height);
      assertEquals(ShoalsCanvas.width, ShoalsCanvas.offscreenImage.getWidth(null));
      assertEquals(((ShoalsCanvas.width << 8) >> Grid.cellShift) + 1, Grid.gridWidth);
      assertEquals(((ShoalsCanvas.height << 8) >> Grid.cellShift) + 1, Grid.gridHeight);
      assertEquals(ShoalsCanvas.width << 8 >>> 2, ShoalsCanvas.quarterWidth);
    });
    assertTrue(ShoalsCanvas.width > 559);
  }
}
