/**
 * Draws a circular agent at its fixed-point position and erases it again. At quality 0 it uses a
 * cached shaded image shared by all instances, and at other qualities it draws an outline. paint
 * computes the screen position that erase reuses, so erase only clears the right spot after a
 * paint.
 */
public class CircleSprite extends Boid {

  public CircleSprite(int x, int y, int seed) {

    //init pos
    this.posX = x;
    this.posY = y;

    //init random seed
    Boid.random.setSeed(seed);
    this.velX = 0;
    this.velY = 0;

    //no rotation
    this.heading = 0;

    this.dead = true;
    this.phase = 32;
    super.init(Camera.agentSize, Camera.agentSize);
    this.weight = 15;
    this.flags = 120<<20;

  }

  public final void buildImage() {

    Boid.spriteCache = new ShadedSpherePanel();
    spriteCache.baseColor = 0;
    spriteCache.rimStart = 0.5;
    spriteCache.darkFactor = 0.5;

    spriteCache.renderFlat(this.size);
    Boid.image = spriteCache.image;

  }

  public final void drawCached() {

    // The image is built lazily on first use and then reused through the static Boid.image.
    if (Boid.image == null) {
      buildImage();
    }

    if (ShoalsCanvas.observer != null && Display.graphics != null) {
      Display.graphics.drawImage(Boid.image, Boid.drawX, Boid.drawY,
          this.size, this.size, null);
    }

  }

  public final void paint() {

    //set position on screen
    this.screenX = (this.posX >>> 8);
    this.screenY = (this.posY >>> 8);
    // Subtracting halfSize puts the centre of the size-by-size square on the position.
    Boid.drawX = this.screenX-this.halfSize;
    Boid.drawY = this.screenY-this.halfSize;

    //draw according to graphics quality
    switch (Shoals.quality) {

      case 0:

        drawCached();

        break;

      default:

        // The colour is applied only when lastColourIndex differs from this agent's colour.
        if (Display.lastColourIndex != this.colour) {
          Display.colourIndex = this.colour;
          Display.applyColour();
        }

        Display.graphics.drawOval(Boid.drawX, Boid.drawY, this.size, this.size);

        break;
    }

  }

  public final void erase() {

    //erase
    Boid.drawX = this.screenX-this.halfSize;
    Boid.drawY = this.screenY-this.halfSize;

    switch (Shoals.quality) {

      case 0:

        Display.graphics.clearRect(Boid.drawX, Boid.drawY, this.size, this.size);

        break;

      // Qualities 1 to 8 overdraw the outline in the background colour; any other non-zero quality
      // erases nothing.
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        Display.useBackgroundColour();
        Display.graphics.drawOval(Boid.drawX, Boid.drawY, this.size, this.size);

        break;

    }

  }

}
