public class MathUtil {

  // integer square root, rounded down
  public static final int sqrt(int n) {
    // For negative n, Math.sqrt gives NaN and the cast turns it into 0.
    return (int) Math.sqrt(n);
  }
}
