/**
 * Keeps a growable, unordered array of Boid references in which only the first size slots are
 * live. add appends the node, and remove finds it by reference identity and then fills the gap, so
 * the order of entries is not preserved.
 */
public class AgentList {

  public Boid[] nodes;
  public int capacity, size;

  public static int _loopIndex;
  public static Boid[] tempNodes;

  // Constructors
  //-------------

  public AgentList() {
    capacity = 0;
    size = 0;
    nodes = new Boid[0];
  }

  // Methods
  //--------

  public final void add(Boid node) {
    if (size >= capacity) {
      // Capacity grows by exactly one slot per overflow, so every add past capacity copies all
      // existing entries into a fresh array.
      tempNodes = new Boid[++capacity];
      if (capacity > 1) {
        for (_loopIndex = 0; _loopIndex < capacity-1; _loopIndex++) {
          tempNodes[_loopIndex] = nodes[_loopIndex];
        }
      }
      nodes = tempNodes;
    }
    nodes[size++] = node;
  }



  public final int indexOf(Boid node) {
    for (int a = 0; a < size; a++) {
      if (nodes[a] == node) {
        return a;
      }
    }
    return -1;
  }

  // removes by moving the last node into the freed slot
  public final void remove(Boid node) {
    _loopIndex = indexOf(node);
    if (_loopIndex >= 0) {
      // Removing the last live entry just shrinks size; a missing node changes nothing.
      nodes[_loopIndex] = nodes[--size];
    }
  }

}
