/*
 * Shape is a particle in the Trails pool.
 */

public class Shape {

// Shape data

  public int posX, posY;
  public int velX, velY;
  public int angle;
  public int curl;
  public byte halfLength;
  public byte life;

  public static int screenX, screenY;
  public static int dx;
  public static int dy;

  public static Hortensius32Fast random = new Hortensius32Fast();

// constructors

  public Shape(int aX, int aY, int bX, int bY, int v1, int v2, int speed) {

// initialise this particle

    posX = (aX + bX) >> 1;
    // Places the particle at the segment midpoint. halfLength is half the segment length in
    // pixels, and values above 127 wrap when cast to byte.
    posY = (aY + bY) >> 1;

    int x = (bX - aX) >> 8;
    int y = (bY - aY) >> 8;

    halfLength = (byte) (MathUtil.sqrt(1 + (x * x + y * y)) >> 1);

    velX = v1;
    velY = v2;

    // The shift leaves a fractional low byte so that curl can turn the angle by less than one
    // table step.
    angle = Shoals.world.pickDirection(x, y) << 8;

    // A curl closer to zero than 256 is pushed out to ±256, and zero becomes +256. For example, -2
    // becomes -256.
    curl = random.nextInt(speed);
    curl -= (speed >> 1);
    if (curl < 256 && curl >= 0) {
      curl = 256;
    }
    if (curl > -256 && curl <= 0) {
      curl = -256;
    }

    // Life starts at 0..63, taken from position and velocity bits, so particles expire at
    // staggered times. advance decrements it.
    life = (byte) ((posX + velX + velY) & 0x3F);

  }

  public final void reinit(int aX, int aY, int bX, int bY, int v1, int v2, int speed) {

// initialise this particle

    posX = (aX + bX) >> 1;
    posY = (aY + bY) >> 1;

    int x = (bX - aX) >> 8;
    int y = (bY - aY) >> 8;

    halfLength = (byte) (MathUtil.sqrt(1 + (x * x + y * y)) >> 1);

    velX = v1;
    velY = v2;

    angle = Shoals.world.pickDirection(x, y) << 8;

    curl = random.nextInt(speed);
    curl -= (speed >> 1);
    // Differs from the constructor: the minimum curl magnitude is 128, and a zero curl stays 0.
    if (curl < 128 && curl > 0) {
      curl = 128;
    }
    if (curl > -128 && curl < 0) {
      curl = -128;
    }

    life = (byte) ((posX + velX + velY) & 0x3F);

  }

// drawing methods

  public final void draw() {
    screenX = posX >>> 8;
    screenY = posY >>> 8;
    // The table index is the angle's high byte, masked to 0..255.
    dx = ((halfLength * Boid.cosTable[(angle >>> 8) & 0xFF]) >> Boid.angleBits);
    dy = ((halfLength * Boid.sinTable[(angle >>> 8) & 0xFF]) >> Boid.angleBits);
    Display.graphics.drawLine(screenX - dx, screenY - dy, screenX + dx, screenY + dy);
  }

  /**
   * Draws exactly the same line as draw. Trails sets the background colour first, so this must run
   * before advance moves the particle.
   */
  public final void erase() {
    screenX = posX >>> 8;
    screenY = posY >>> 8;
    dx = ((halfLength * Boid.cosTable[(angle >>> 8) & 0xFF]) >> Boid.angleBits);
    dy = ((halfLength * Boid.sinTable[(angle >>> 8) & 0xFF]) >> Boid.angleBits);
    Display.graphics.drawLine(screenX - dx, screenY - dy, screenX + dx, screenY + dy);
  }

// advance

  public final void advance() {
    posX = posX + velX;
    posY = posY + velY;
    // The mask keeps the fractional byte and wraps the index to the table range.
    angle = (angle + curl) & (0x00FF | (Boid.angleMask << 8));
    --life;
  }

}
