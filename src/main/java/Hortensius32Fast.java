import java.io.Serializable;

/**
 * A 48-bit linear congruential generator with java.util.Random's constants; equal seeds give equal
 * sequences.
 */
public class Hortensius32Fast implements Serializable {

  // Constructors
  //--------------

  public Hortensius32Fast() {
    // seed from the current time
    this(System.currentTimeMillis());
  }

  public Hortensius32Fast(long seed) {
    this.setSeed(seed);
  }

  // Misc Variables
  //---------------

  public long seed;
  private static final long multiplier = 0x5DEECE66DL;
  private static final long addend = 0xBL;
  private static final long bottomMask = (1L << 48) - 1;

  // Methods
  //--------

  public void setSeed(long seed) {
    // Only the low 48 bits are kept. XOR with the multiplier means seed 0 is stored as the
    // multiplier itself.
    this.seed = (seed ^ multiplier) & bottomMask;
  }

  public int next(int bits) {
    // Masking to 48 bits keeps the state in range after the multiply overflows.
    seed = (seed * multiplier + addend) & bottomMask;
    // Returns the top bits of the 48-bit state, so bits must be 1..32. For 32 this is bits 47..16
    // of the state.
    return (int)(seed >>> (48 - bits));
  }

  public final int nextInt() {
    return next(32);
  }

  // 0 <= value < n: the top 31 bits scaled into the range
  public final int nextInt(int n) {
    // For n = 10 and next(31) = 2^30 this gives 5; n = 0 gives 0.
    return (int)(((long)next(31) * n) >>> 31);
  }

}
