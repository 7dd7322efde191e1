import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Runs an applet on its own: holds it, sizes itself, runs init and start, and on closing stops the
 * applet and exits.
 */
public class AppFrame extends Frame {

  /**
   * The applet is public so code outside can reach the running instance through its frame.
   */
  public Applet applet;

  public AppFrame(String title, Applet app, int width, int height) {
    super(title);
    applet = app;
    add("Center", applet);
    setSize(width, height);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        dispose();
        // Closing the window stops the applet first, then ends the whole program with status 0.
        System.exit(0);
      }
    });
    applet.init();
    applet.start();
  }
}
