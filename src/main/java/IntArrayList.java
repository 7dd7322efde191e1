public class IntArrayList {

  // stored values
  public int[] elements;

  // internal variables
  public int size, capacity, cursor;
  public boolean flagged;

  // Constructors
  //-------------
  public IntArrayList() {
    // Starting at capacity 1 and growing by one slot makes each add past capacity copy the whole
    // array, so filling n items costs about n²/2 copies.
    capacity = 1;
    elements = new int[this.capacity];
    clear();
  }

  // Methods
  //--------

  public final void clear() {
    size = 0;
    cursor = 0;
    flagged = false;
    // clear also drops the read and write points and resets cursor and flag, not just size.
    readPoint = null;
    writePoint = null;
  }

  public Boid readPoint;
  public Boid writePoint;

  /**
   * Shared static scratch fields mean grow and copyFrom must not run on two lists at the same
   * time.
   */
  public static int[] tempBuffer;
  public static int _loopIndex;

  public final void add(int item) {
    if (size >= capacity) {
      grow();
    }
    elements[size++] = item;
  }



  public final void copyFrom(IntArrayList array) {

    // Copying a list into itself empties it first, so the result is empty.
    clear();

    for (_loopIndex = 0; _loopIndex < array.size; _loopIndex++) {
      add(array.elements[_loopIndex]);
    }

  }

  // enlarge the backing array by one slot
  public final void grow() {

    capacity++;
    tempBuffer = new int[capacity];

    for (_loopIndex = 0; _loopIndex < capacity-1; _loopIndex++) {
      tempBuffer[_loopIndex] = elements[_loopIndex];
    }

    elements = tempBuffer;

  }

  public final void resetFlags() {
    flagged = false;
    cursor = 0;
  }

}
