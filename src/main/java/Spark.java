/**
 * Holds one particle in fixed-point coordinates with shift fractional bits; advance moves it by
 * its velocity and counts life down. draw and drawAlt render it by kind: 0 as one pixel, 1 as a
 * cross and 2 as a small rectangle, with the last two sized from life.
 */
public class Spark {

    public int x, y;
    public int vx, vy;
    public int life;
    public int kind;

    public static int shift = 8;

    // lookup tables for drawing
    public static final int[] spanX = {0, 1, 1, 2, 2, 3, 3, 4};
    public static final int[] spanY = {0, 0, 1, 1, 2, 2, 3, 3};

    // shared scratch for draw methods
    public static int halfWidth, halfHeight;

    public Spark(int xPos, int yPos, int dx, int dy, int type) {
        x = xPos;
        y = yPos;
        vx = dx;
        vy = dy;
        // Position and velocity are mixed into a starting life from 0 to 63. For example, 100 + 5
        // + 3 = 108, and 108 & 63 is 44; 44 >> 3 is 5, so a cross gets arms of 3 and 2.
        life = (x + vx + vy) & 63;
        kind = type;
    }

    public final void reinit(int xPos, int yPos, int dx, int dy, int type) {
        x = xPos;
        y = yPos;
        vx = dx;
        vy = dy;
        life = (x + vx + vy) & 63;
        kind = type;
    }

    public final void draw() {
        switch (kind) {
            case 0:
                Display.graphics.fillRect(x >>> shift, y >>> shift, 1, 1);
                break;
            case 1:
                halfWidth = spanX[life >> 3];
                halfHeight = spanY[life >> 3];
                Display.graphics.drawLine((x >>> shift) - halfWidth, y >>> shift, (x >>> shift) + halfWidth, y >>> shift);
                Display.graphics.drawLine(x >>> shift, (y >>> shift) - halfHeight, x >>> shift, (y >>> shift) + halfHeight);
                break;
            case 2:
                Display.graphics.fillRect(x >>> shift, y >>> shift, spanX[life >> 3], spanY[life >> 3]);
                break;
        }
    }

    public final void drawAlt() {
        switch (kind) {
            case 0:
                Display.graphics.fillRect(x >>> shift, y >>> shift, 1, 1);
                break;
            case 1:
                halfWidth = spanX[life >> 3];
                halfHeight = spanY[life >> 3];
                Display.graphics.drawLine((x >>> shift) - halfWidth, y >>> shift, (x >>> shift) + halfWidth, y >>> shift);
                Display.graphics.drawLine(x >>> shift, (y >>> shift) - halfHeight, x >>> shift, (y >>> shift) + halfHeight);
                break;
            case 2:
                Display.graphics.fillRect(x >>> shift, y >>> shift, spanX[life >> 3], spanY[life >> 3]);
                break;
        }
    }

    public final void advance() {
        x += vx;
        y += vy;
        life--;
    }
}
