/*
 * Keeps a pool of Shape particles whose first count entries are live. spawn fills the next slot,
 * reusing a Shape already stored there. drawAll erases and advances every live particle, then
 * culls expired ones by swapping them past the end and redraws the rest. Because live shapes stay
 * packed at the front, nothing is ever shifted.
 */
import java.awt.Color;

/*
 * Trails manages the pool of Shape particles;
 * spawned particles fly out with the velocity they were given
 * and are removed once their life runs out.
 */

public class Trails {

  /**
   * spawn and drawAll index it up to capacity-1, so it must be allocated with at least capacity
   * slots before the first spawn.
   */
  public static Shape[] pool;
  public static int capacity = 512;
  public static int count = 0;
  public static int index;

  public static Shape swapTemp;

  public static void spawn(int aX, int aY, int bX, int bY, int v1, int v2, int speed) {

    if (count < capacity) {
      if (pool[count] == null) {
        pool[count++] = new Shape(aX, aY, bX, bY, v1, v2, speed);
      } else {
        pool[count++].reinit(aX, aY, bX, bY, v1, v2, speed);
      }
    }

  }

  public static void drawAll() {

    if (Shoals.showExhaust && count > 0) {

      Display.graphics.setColor(Display.defaultColour);

      // Every particle is erased before any is redrawn, so the new lines are not clipped by
      // erasing a neighbour.
      for (index = 0; index < count; ++index) {
        pool[index].erase();
        pool[index].advance();
      }

      Display.graphics.setColor(Color.white);

      // The loop stops only when index reaches count-1. A dead particle is swapped with the last
      // live one, and index steps back so the swapped-in one is checked. Colour turns red at a
      // quarter of count and yellow at half, so the front quarter draws white.
      for (index = 0; ;++index) {

        if (pool[index].life < 0) {
          if (index != count - 1) {
            swapTemp = pool[index];
            pool[index] = pool[count - 1];
            pool[count - 1] = swapTemp;
          }
          --count;
          --index;
        } else {
          if (index == count >> 1) {
            Display.graphics.setColor(Color.yellow);
          }
          if (index == count >> 2) {
            Display.graphics.setColor(Color.red);
          }
          pool[index].draw();
        }

        if (index == count - 1) {
          break;
        }

      }

    }

// render reset

    Display.lastColourIndex = -1;

  }

}
