import java.awt.Button;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

/**
 * Starts the program as Shoals.main does, once per test class (all its state is static), with the
 * mouse resting over the middle of the canvas, and runs checks between frames on the event thread,
 * where the canvas runs the frames and the queued commands.
 */
public class Harness {

  public static void start() throws Exception {
    // Positions are fixed point, pixels times 256: 270 << 8 is pixel 270.
    ShoalsCanvas.mouseX = 270 << 8;
    ShoalsCanvas.mouseY = 300 << 8;
    Shoals.main(new String[0]);
    // Returns only once frames are counting, so the canvas is running before any test.
    waitFrames(20);
  }

  public static void onCanvas(Runnable check) throws Exception {
    // Blocks until the check has run; an assertion failing inside comes back wrapped and fails the
    // test.
    EventQueue.invokeAndWait(check);
  }

  // the program's answer, asked between frames: its methods share static scratch fields
  public static <T> T read(java.util.function.Supplier<T> question) throws Exception {
    // The array carries the answer out of the lambda.
    final Object[] answer = new Object[1];
    onCanvas(() -> answer[0] = question.get());
    @SuppressWarnings("unchecked") T result = (T) answer[0];
    return result;
  }

  // polls the condition between frames for up to about 30 seconds
  public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
    final boolean[] done = new boolean[1];
    for (int tries = 0; !done[0]; tries++) {
      if (tries > 3000) throw new AssertionError(what);
      // The sleep lets frames run between checks; each check itself runs on the event thread.
      Thread.sleep(10);
      onCanvas(() -> done[0] = condition.getAsBoolean());
    }
  }

  public static void waitFrames(int frames) throws Exception {
    int end = Display.frameCounter + frames;
    waitFor("frames do not advance", () -> Display.frameCounter >= end);
  }

  // queues a command as the listeners do, and waits until the canvas has run it
  public static void command(int code, int x, int y) throws Exception {
    onCanvas(() -> Shoals.queueCommand(code, x, y));
    drain();
  }

  // from a pause: runs so many frames, then pauses again
  public static void runFrames(int frames) throws Exception {
    // Code 8 toggles the pause, so it is sent once to run and once to stop.
    command(8, 0, 0);
    waitFrames(frames);
    command(8, 0, 0);
  }

  // a fresh world of the chosen creatures, filed in the collision grid, then paused
  public static void freshPausedWorld() throws Exception {
    // Unpauses first so the restart (code 30) and the frames after it run.
    if (Shoals.paused) command(8, 0, 0);
    command(30, 0, 0);
    // These frames let the new world be filed in the grid before the pause.
    waitFrames(3);
    command(8, 0, 0);
  }

  public static final int LEFT = InputEvent.BUTTON1_DOWN_MASK, RIGHT = InputEvent.BUTTON3_DOWN_MASK;

  // the mouse on the canvas: a press at the first point, drags through the others, a release at the last
  public static void mouse(int modifiers, int... points) throws Exception {
    int button = (modifiers & RIGHT) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
    onCanvas(() -> {
      for (int n = 0; n < points.length; n += 2) {
        int id = n == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
        Shoals.boidCanvas.dispatchEvent(new MouseEvent(Shoals.boidCanvas, id, 0, modifiers, points[n], points[n + 1], 1, false, button));
      }
      int x = points[points.length - 2], y = points[points.length - 1];
      Shoals.boidCanvas.dispatchEvent(new MouseEvent(Shoals.boidCanvas, MouseEvent.MOUSE_RELEASED, 0, modifiers, x, y, 1, false, button));
      // Only a single point counts as a click, not a drag.
      if (points.length == 2) {
        Shoals.boidCanvas.dispatchEvent(new MouseEvent(Shoals.boidCanvas, MouseEvent.MOUSE_CLICKED, 0, modifiers, x, y, 1, false, button));
      }
    });
    // The listeners only queue commands; this waits until the canvas has run them.
    drain();
  }

  // the n-th agent of a creature, away from the canvas' edges, that a click on its pixel finds
  public static Boid agentInMiddle(int n) throws Exception {
    final Boid[] found = new Boid[1];
    onCanvas(() -> {
      int skip = n;
      for (int i = 0; i < Shoals.world.count && found[0] == null; i++) {
        Boid agent = Shoals.world.entities[i];
        // Half a quarter of the size is an eighth: on a canvas 540 wide the margin is 67.5 pixels,
        // held as 17280.
        int left = ShoalsCanvas.quarterWidth >> 1, top = ShoalsCanvas.quarterHeight >> 1;
        if (agent.posX > left && agent.posX < (ShoalsCanvas.width << 8) - left
            && agent.posY > top && agent.posY < (ShoalsCanvas.height << 8) - top
            && agent.group != null && clickFinds(agent)
            && skip-- == 0) {
          found[0] = agent;
        }
      }
    });
    if (found[0] == null) throw new AssertionError("no agent in the middle");
    return found[0];
  }

  // whether a click on the agent's pixel finds it, and not another agent laid over it
  public static boolean clickFinds(Boid agent) {
    // Dropping the fraction gives the pixel that a click lands on.
    return Shoals.world.findAgentAtPoint(agent.posX >> 8 << 8, agent.posY >> 8 << 8) == agent;
  }

  // a click on the agent, where the canvas shows it
  public static void clickAgent(int modifiers, Boid agent) throws Exception {
    mouse(modifiers, agent.posX >> 8, agent.posY >> 8);
  }

  public static void press(Button button) throws Exception {
    // Calls the listener directly, as a press would.
    onCanvas(() -> ((Shoals) Shoals.applet).actionPerformed(
        new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
    drain();
  }

  public static void toggle(Checkbox box) throws Exception {
    onCanvas(() -> {
      // AWT's setState fires no item event, so one is sent by hand; the same holds for select and
      // setValue below.
      box.setState(!box.getState());
      ((Shoals) Shoals.applet).itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED,
          box.getLabel(), box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    });
    drain();
  }

  public static void choose(ChoiceMenu menu, String label) throws Exception {
    onCanvas(() -> {
      menu.choice.select(label);
      ((Shoals) Shoals.applet).itemStateChanged(new ItemEvent(menu.choice, ItemEvent.ITEM_STATE_CHANGED,
          label, ItemEvent.SELECTED));
    });
    drain();
  }

  public static void slide(Scrollbar slider, int value) throws Exception {
    onCanvas(() -> {
      slider.setValue(value);
      ((Shoals) Shoals.applet).adjustmentValueChanged(new AdjustmentEvent(slider,
          AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
    });
    drain();
  }

  public static void drain() throws Exception {
    // commandCount is 0 once every queued command has run.
    waitFor("commands are not run", () -> Shoals.commandCount == 0);
  }
}
