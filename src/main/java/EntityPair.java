/**
 * Holds two Boid references, first and second, which set overwrites in place.
 */
public class EntityPair {
    public Boid first;
    public Boid second;

    public EntityPair(Boid start, Boid end) {
        first = start;
        second = end;
    }

    public final void set(Boid start, Boid end) {
        first = start;
        second = end;
    }
}
