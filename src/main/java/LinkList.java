/**
 * Keeps an unordered list of Effect references that grows by one slot whenever it is full. Removal
 * swaps the last entry into the freed slot, and clear only resets count.
 */
public class LinkList {

    // arrays
    public Effect items[];

    // counters
    public int capacity = 1, count = 0;

    // arrays
    public static Effect grownItems[];

    // scratch variables
    public static Effect last;
    public static int index, found;

    public LinkList() {
        items = new Effect[capacity];
        clear();
    }

    public final void clear() {
        count = 0;
    }

    public final void add(Effect link) {
        if (count >= capacity) grow();
        items[count++] = link;
    }

    public final void grow() {
        // Because capacity grows by one, every add past capacity copies the whole array.
        capacity++;
        grownItems = new Effect[capacity];
        for (index = 0; index < capacity - 1; index++) {
            grownItems[index] = items[index];
        }
        items = grownItems;
    }

    public final void remove(Effect link) {
        found = indexOf(link);
        removeAt(found);
    }

    public final void removeAt(int idx) {
        // The removed Effect ends up at slot count - 1, just past the live entries.
        last = items[idx];
        items[idx] = items[count - 1];
        items[--count] = last;
    }

    public final int indexOf(Effect link) {
        for (index = 0; index < count; index++) {
            if (items[index] == link) return index;
        }
        return -1;
    }
}
