/**
 * Pools EntityPair objects in an array that grows 16 slots at a time. clear only resets count, so
 * later addPair calls reuse the parked pairs through set.
 */
public class PairPool {
    public EntityPair[] pairs;
    public EntityPair[] grownPairs;
    public int capacity = 1;
    public int count;

    public static int shift = 8;
    public static int growStep = 16;

    // scratch variables
    public static int index;
    public static EntityPair lastPair;

    public PairPool() {
        pairs = new EntityPair[capacity];
        clear();
    }

    public final void clear() {
        count = 0;
    }

    public final EntityPair addPair(Boid first, Boid second) {
        if (count >= capacity) grow();
        if (pairs[count] == null) {
            lastPair = new EntityPair(first, second);
            pairs[count++] = lastPair;
        } else {
            lastPair = pairs[count++];
            lastPair.set(first, second);
        }
        return lastPair;
    }

    public final void grow() {
        grownPairs = new EntityPair[capacity + growStep];
        for (index = capacity; --index >= 0; ) {
            grownPairs[index] = pairs[index];
        }
        pairs = grownPairs;
        capacity += growStep;
    }

    public final Boid findPartner(Boid key) {
        // Searches newest first and matches key only as first, returning that pair's second. With
        // pairs (a,b) then (a,c), findPartner(a) gives c; it returns null when nothing matches.
        for (index = count; --index >= 0; ) {
            if (pairs[index].first == key) return pairs[index].second;
        }
        return null;
    }
}
