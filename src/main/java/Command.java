/**
 * One queued command: a code and two values, overwritten in place by Shoals.queueCommand.
 */
public class Command {
  public int code;
  public int x, y;

  /**
   * Fields stay public and writable because queued slots are reused rather than replaced.
   */
  public Command(int code, int x, int y) {
    this.code = code;
    this.x = x;
    this.y = y;
  }
}
