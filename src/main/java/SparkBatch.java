/*
 * Manages one shared, fixed-size batch of Spark particles: addSpark fills free slots, and drawAll
 * draws, advances and culls them each frame. Dead sparks are swapped past count and reused by
 * later addSpark calls.
 */
import java.awt.Color;

public class SparkBatch {

    /**
     * addSpark and drawAll index this array without allocating it, so it must hold at least
     * capacity entries before either runs.
     */
    public static Spark[] sparks;
    public static int count = 0;
    public static int capacity = 512;
    public static int index;
    public static Spark temp;

    public static void addSpark(int x, int y, int vx, int vy, int kind) {
        // When the batch is full, the new spark is dropped.
        if (count < capacity) {
            if (sparks[count] == null) {
                sparks[count++] = new Spark(x, y, vx, vy, kind);
            } else {
                sparks[count++].reinit(x, y, vx, vy, kind);
            }
        }
    }

    public static void drawAll() {
        if (Shoals.showExhaust && count > 0) {
            Display.graphics.setColor(Display.defaultColour);
            // first pass - draw with default colour
            index = 0;
            while (index < count) {
                sparks[index].drawAlt();
                sparks[index].advance();
                index++;
            }
            // second pass - draw with bright colours
            Display.graphics.setColor(Color.white);
            index = 0;
            // The count > 0 guard above is what makes this do-while safe on its first step.
            do {
                if (sparks[index].life < 0) {
                    if (index != count - 1) {
                        temp = sparks[index];
                        sparks[index] = sparks[count - 1];
                        sparks[count - 1] = temp;
                    }
                    count--;
                    // index is stepped back so that the spark swapped in from the end is examined
                    // on the next turn.
                    index--;
                } else {
                    // Colour bands follow position: with count 8, slots 0 and 1 draw white, 2 and
                    // 3 red, and 4 to 7 yellow. count shrinks as sparks die, so the band edges
                    // move during the loop.
                    if (index == count >> 1) Display.graphics.setColor(Color.yellow);
                    if (index == count >> 2) Display.graphics.setColor(Color.red);
                    sparks[index].draw();
                }
                index++;
            } while (index < count);
        }
        Display.lastColourIndex = -1;
    }
}
