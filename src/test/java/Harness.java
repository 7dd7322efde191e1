import java.awt.EventQueue;

/**
 * Starts the program as Shoals.main does, once per test class (all its state is static), with the
 * mouse resting over the middle of the canvas, and runs checks between frames on the event thread,
 * where the canvas runs the frames and the queued commands.
 */
public class Harness {

  public static void start() throws Exception {
    ShoalsCanvas.mouseX = 270 << 8;
    ShoalsCanvas.mouseY = 300 << 8;
    Shoals.main(new String[0]);
    waitFrames(20);
  }

  public static void onCanvas(Runnable check) throws Exception {
    EventQueue.invokeAndWait(check);
  }

  public static void waitFrames(int frames) throws Exception {
    int end = Display.frameCounter + frames;
    for (int tries = 0; Display.frameCounter < end; tries++) {
      if (tries > 3000) throw new AssertionError("frames do not advance");
      Thread.sleep(10);
    }
  }

  // queues a command as the listeners do, and waits until the canvas has run it
  public static void command(int code, int x, int y) throws Exception {
    onCanvas(() -> Shoals.queueCommand(code, x, y));
    drain();
  }

  public static void drain() throws Exception {
    final boolean[] pending = {true};
    for (int tries = 0; pending[0]; tries++) {
      if (tries > 3000) throw new AssertionError("commands are not run");
      Thread.sleep(10);
      onCanvas(() -> pending[0] = Shoals.commandCount != 0);
    }
  }
}
