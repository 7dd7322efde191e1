/*
 * Effect represents
 * a connection
 * between two Boids.
 */

public class Effect {

// effect data

  public Boid endA;
  /**
   * The two linked Boids. update changes their velocities by equal and opposite amounts, and
   * otherEnd returns one given the other.
   */
  public Boid endB;

  /**
   * Screen pixel ends written only by paint. erase, drawMarks and emitAlongLine read them, so they
   * hold the last painted frame, not the current Boid positions.
   */
  public int startX;
  public int startY;

  public int endX;
  public int endY;

  /**
   * setRadius, initLength and adjustLength always set length and baseLength together. The squared
   * fields cache r*r so update can compare against a squared distance without a root.
   */
  public int length;
  public int baseLength;
  public int lengthSquared;
  public int baseLengthSquared;
  /**
   * initLength sets this to 256. update breaks a stretched link only when the distance also
   * exceeds this value.
   */
  public int minSpacing;
  /**
   * stepLength moves length toward this a little at a time. When mutate changes it, it keeps it
   * within 2..1000.
   */
  public int targetLength;

  /**
   * Zero turns off all forces in update. update zeroes it when the link breaks, and when mutate
   * changes it, it clamps it to 1..200.
   */
  public int strength;

  /**
   * Bit 0x40000000 turns on the oscillating ideal length in update and is toggled by mutate. Bit
   * 0x02000000 makes paint and erase also handle the side marks.
   */
  public int flags;

  /**
   * Colour index passed to Display by paint. Zero hides the link and also skips the mark-transfer
   * branch in update.
   */
  public int colorIndex = 255;
  /**
   * When mutate changes it, it keeps it below baseLength.
   */
  public char amplitude = 0;
  /**
   * Read as unsigned and halved (0..127), then added to the group oscillator sample before the
   * sine lookup, so links in one group can swing out of step.
   */
  public byte phase = 0;

  public static Hortensius32Fast random = new Hortensius32Fast();

  /**
   * Cap on the damping factor R in update, which is strength/8 until it reaches this value.
   */
  public static int maxPull = 30;
  public static int pullScale = 700;

// calculation variables

  public static int loopIndex;

  /**
   * segmentCount and the other static working fields are shared by every instance. update, paint,
   * erase, drawMarks and emitAlongLine overwrite them, so effects must be processed one at a time.
   */
  public static int segmentCount;

  public static int jitterY;
  public static int jitterX;

  public static int distance;
  public static int distanceSquared;
  public static int deltaX;
  public static int deltaY;

  public static int unitX;
  public static int unitY;

  public static int halfSize;
  public static int size;

// used to determine which world to use

  public static EntityWorld scene;

// rendering options

  public static boolean forceVisible = false;

  public static int shapeMode = 1;
  /**
   * When 1, paint pulls each drawn end in from its Boid's centre by that Boid's halfSize along the
   * link. Otherwise the line joins the two centres.
   */
  public static int useTrueEnds = 1;

  /*
   * 1 = line
   * 2 = dotted line
   * 3 = circle
   * 5 = dot
   * other = no shape
   */

// explosive decay

  public static int runX;
  public static int runY;

  public static int stepX;
  public static int stepY;

  public static int cursorX;
  public static int cursorY;
  public static int deltaStepX;
  public static int deltaStepY;

// constructors

  public Effect(Boid A, Boid B, int l, int s) {
    endA = A;
    endB = B;
    // Length and target start equal, so stepLength leaves the length alone until a new target is
    // set.
    initLength(l, l);
    strength = s;
    flags = 0;
    setAmplitude((char) 0);
    setPhase((byte) 0);
  }

  public Effect(Boid A, Boid B, int l, int s, int c, int f) {
    endA = A;
    endB = B;
    initLength(l, l);
    strength = s;
    colorIndex = c;
    flags = f;
    setAmplitude((char) 0);
    setPhase((byte) 0);
  }

  public Effect(Boid A, Boid B, Effect E) {
    // copyFrom also copies E's ends, so it must run before the new ends are assigned.
    copyFrom(E);
    endA = A;
    endB = B;
  }

// methods

  public final void initEnds(Boid A, Boid B, int l, int s) {

    // Resets a reused instance the same way as the four-argument constructor. colorIndex keeps
    // whatever value it already had.
    endA = A;
    endB = B;

    initLength(l, l) ;
    strength = s;

    flags = 0;
    setAmplitude((char) 0) ;
    setPhase((byte) 0) ;
  }

  /**
   * Resets a reused instance the same way as the six-argument constructor.
   */
  public final void initEndsFull(Boid A, Boid B, int l, int s, int c, int f) {

    endA = A;
    endB = B;

    initLength(l, l) ;
    strength = s;

    colorIndex = c;
    flags = f;

    setAmplitude((char) 0) ;
    setPhase((byte) 0) ;

  }

  /**
   * Copies every instance field except the cached screen ends startX, startY, endX and endY.
   */
  public final void copyFrom(Effect E) {

    length = E.length;
    baseLength = E.baseLength;
    baseLengthSquared = E.baseLengthSquared;
    lengthSquared = E.lengthSquared;
    targetLength = E.targetLength;
    minSpacing = E.minSpacing;

    endA = E.endA;
    endB = E.endB;

    strength = E.strength;
    amplitude = E.amplitude;
    phase = E.phase;

    colorIndex = E.colorIndex;
    flags = E.flags;

  }

  public final void initFrom(Boid A, Boid B, Effect E) {
    copyFrom(E);
    endA = A;
    endB = B;
  }

  /**
   * Unlike initLength, leaves targetLength and minSpacing alone, so stepLength later drifts the
   * length back toward the old target. r*r overflows int above 46340.
   */
  public final void setRadius(int r) {
    length = r;
    baseLength = r;
    baseLengthSquared = r * r;
    lengthSquared = r * r;
  }

  public final void setTargetLength(int l) {
    targetLength = l;
  }

  /**
   * Also resets minSpacing to 256, which setRadius and adjustLength do not touch.
   */
  public final void initLength(int r, int l) {
    length = r;
    baseLength = r;
    baseLengthSquared = r * r;
    lengthSquared = r * r;
    targetLength = l;
    minSpacing = 256;
  }

  public final void adjustLength(int r) {
    length = r;
    baseLength = r;
    baseLengthSquared = r * r;
    lengthSquared = r * r;
  }

  public final void setStrength(int s) {
    strength = s;
  }

  public final void setAmplitude(char c) {
    amplitude = c;
  }

  public final void setPhase(byte p) {
    phase = p;
  }

  /**
   * Applies one damped-spring step between the ends, may break an overstretched link, passes the
   * 0x00100000 mark between the ends, and finally calls stepLength. stepLength runs even when
   * strength is zero.
   */
  public final void update() {

    if (strength != 0) {

// get ideal length

      int a = 0;
      int idealSquared;
      // With this flag set, the ideal length oscillates by amplitude around baseLength, clamped at
      // 0. If endA has no group, the ideal length stays 0.
      if ((flags & 0x40000000) != 0) {
        if (endA.group != null) {
          // The oscillator sample plus half the phase is wrapped with angleMask to stay inside the
          // sine table. The product is scaled back down by angleBits.
          a = (baseLength + ((amplitude * Boid.sinTable[(endA.group.oscillator.sample() + ((phase & 0xFF) >>> 1)) & Boid.angleMask]) >> Boid.angleBits));
          if (a < 0) {
            a = 0;
          }
        }
        idealSquared = a * a;
      } else {
        a = baseLength;
        idealSquared = baseLengthSquared;
      }

// get delta x and y

      int dx = (endA.posX - endB.posX) >> 8;
      int dy = (endA.posY - endB.posY) >> 8;
      distanceSquared = dx * dx + dy * dy;

      // When the squared distance equals the ideal exactly, no force is applied and the break
      // check is skipped too.
      if (distanceSquared != idealSquared) {

// get effect length

        distance = MathUtil.sqrt(1 + distanceSquared);

// get approach velocity

        int v = ((dx * (endA.velX - endB.velX) + dy * (endA.velY - endB.velY)) / distance) >> 4;

// calculate x and y magnitudes

        int ux = ((dx << 8) / distance);
        int uy = ((dy << 8) / distance);

// Check whether effect has become overstretched;
// if so, both ends are reported to the world's contacts
// and the connection is disabled.

        if (distanceSquared > idealSquared && distance > minSpacing && (endA.flags & 0x00020000) == 0 && (endB.flags & 0x00020000) == 0 && strength != 0 && scene == Shoals.world) {
          scene.contacts.add(endA);
          scene.contacts.add(endB);
          strength = 0;
          colorIndex = 0;
        }

// get resistance force

        int R = maxPull < (strength >> 3) ? maxPull : (strength >> 3);

// get elastic stiffness

        int E = 0;
        if (strength > 0) {
          // For example, strength 100 gives 1 + (70000 >> 8) = 274.
          E = 1 + ((pullScale * strength) >> 8);
        }

// exchange impulses

        int ix = ux * (((distance - a) * E + v * R + 512) >> 10);
        int iy = uy * (((distance - a) * E + v * R + 512) >> 10);
        endA.velX -= ix;
        endA.velY -= iy;
        endB.velX += ix;
        endB.velY += iy;

      }

// transfer mark

      if (colorIndex != 0) {

        // A marked endA sets colour 79. By endA's low byte: above 192 nothing more happens.
        // Otherwise endB inherits from endA if endB is unmarked, and then: exactly 192 sets the
        // radius to a plus a sixteenth and halves strength; 97..191 leaves the link as is; 96 or
        // below hides it; exactly 96 also emits particles and zeroes strength.
        if ((endA.flags & 0x00100000) != 0) {
          colorIndex = 79;
          if ((endA.flags & 0x000000FF) > 192) {
          } else {
            if ((endB.flags & 0x00100000) == 0) {
              Boid.inheritStateDeep(endB, endA);
            }
            if ((endA.flags & 0x000000FF) > 96) {
              if ((endA.flags & 0x000000FF) == 192) {
                setRadius(a + (a >> 4));
                strength >>= 1;
              }
            } else {
              if ((endA.flags & 0x000000FF) == 96) {
                emitAlongLine();
                strength = 0;
              }
              colorIndex = 0;
            }
          }
        }

        // Skipped when the endA branch already hid the link; otherwise the same rules apply with
        // the ends swapped.
        if (colorIndex != 0 && (endB.flags & 0x00100000) != 0) {
          colorIndex = 79;
          if ((endB.flags & 0x000000FF) > 192) {
          } else {
            if ((endA.flags & 0x00100000) == 0) {
              Boid.inheritStateDeep(endA, endB);
            }
            if ((endB.flags & 0x000000FF) > 96) {
              if ((endB.flags & 0x000000FF) == 192) {
                setRadius(a + (a >> 4));
                strength >>= 1;
              }
            } else {
              if ((endB.flags & 0x000000FF) == 96) {
                emitAlongLine();
                strength = 0;
              }
              colorIndex = 0;
            }
          }
        }

      } else {
        // For a link that is already hidden, a marked endB with low byte below 96, or a marked
        // endA with low byte up to 96, drops strength to 0.
        if (strength != 0) {
          if ((endB.flags & 0x00100000) != 0) {
            if ((endB.flags & 0x000000FF) < 96) {
              strength = 0;
            }
          }
          if ((endA.flags & 0x00100000) != 0) {
            if ((endA.flags & 0x000000FF) <= 96) {
              strength = 0;
            }
          }
        }
      }

    }

// step length toward target, if scheduled to

    stepLength();
  }

  /**
   * Runs once every 8 frames when basicCreatures is set, otherwise once every 32. Growth steps by
   * a sixteenth of the gap once the gap is 32 or more, else by 1. Shrinking steps by a quarter
   * once the gap is 8 or more, else by 1. For example, length 10 with target 74 grows by 4.
   */
  public final void stepLength() {
    if ((Display.frameCounter & (Shoals.basicCreatures ? 0x7 : 0x1F)) == 3) {
      if (length < targetLength) {
        int delta1 = 1;
        if (targetLength - length >= 32) {
          delta1 = (targetLength - length) >> 4;
        }
        adjustLength(length + delta1);
      } else if (length > targetLength) {
        int delta2 = 1;
        if (length - targetLength >= 8) {
          delta2 = (length - targetLength) >> 2;
        }
        adjustLength(length - delta2);
      }
    }
  }

// explosive dispersion

  public final void emitAlongLine() {

// distance between ends

    // Uses the end points cached by the last paint, not the current Boid positions.
    runX = startX << 8;
    runY = startY << 8;
    stepX = endX - startX;
    stepY = endY - startY;
    // A 100-pixel link gives 10 segments. Any link of 20 pixels or less gets 4.
    segmentCount = MathUtil.sqrt(1 + (stepX * stepX + stepY * stepY));
    if (segmentCount > 20) {
      segmentCount = segmentCount / 10;
    } else {
      segmentCount = 4;
    }

// divide segments into smaller chunks

    stepX = (stepX << 8) / segmentCount;
    stepY = (stepY << 8) / segmentCount;

// interpolate velocity from end to end

    cursorX = endA.velX;
    cursorY = endA.velY;
    deltaStepX = (endB.velX - endA.velX) / segmentCount;
    deltaStepY = (endB.velY - endA.velY) / segmentCount;

// spawn particles

    if (Shoals.explosions) {
      for (loopIndex = 0; loopIndex < segmentCount; ++loopIndex) {
        jitterY = random.nextInt();
        // Both jitters come from one random int: jitterX from bits 15..23 and jitterY from the top
        // 9 bits, each a signed value in -256..255. jitterY is added to the X velocity and jitterX
        // to the Y.
        jitterX = ((jitterY << 8) >> 23);
        jitterY >>= 23;
        // Each particle spans one segment. Trails.spawn drops it when the pool is full.
        Trails.spawn(runX, runY, runX + stepX, runY + stepY, cursorX + jitterY, cursorY + jitterX, 4);
        runX += stepX;
        runY += stepY;
        cursorX += deltaStepX;
        cursorY += deltaStepY;
      }
    }
  }

// draw and erase

  public final void paint() {

    // forceVisible also paints hidden links, using colour 511.
    if (colorIndex != 0 || forceVisible) {

// colour selection

      loopIndex = forceVisible ? 511 : colorIndex;

      // Skipped when lastColourIndex already matches. Trails.drawAll sets it to -1, so the first
      // link painted afterward re-applies its colour.
      if (Display.lastColourIndex != loopIndex) {
        Display.colourIndex = loopIndex;
        Display.applyColour();
      }

// get ends

      if (useTrueEnds == 1) {

        deltaX = (endA.posX - endB.posX) >> 8;
        deltaY = (endA.posY - endB.posY) >> 8;
        distanceSquared = deltaX * deltaX + deltaY * deltaY;
        distance = MathUtil.sqrt(1 + distanceSquared);

        unitX = ((deltaX << 8) / distance);
        unitY = ((deltaY << 8) / distance);

        startX = (endA.posX - unitX * endA.halfSize) >> 8;
        startY = (endA.posY - unitY * endA.halfSize) >> 8;
        endX = (endB.posX + unitX * endB.halfSize) >> 8;
        endY = (endB.posY + unitY * endB.halfSize) >> 8;

      } else {

        startX = endA.posX >> 8;
        startY = endA.posY >> 8;
        endX = endB.posX >> 8;
        endY = endB.posY >> 8;

      }

    } else {
      return;
    }

// draw

    switch (shapeMode) {
      case 1: {
        Display.graphics.drawLine(startX, startY, endX, endY);
        break;
      }
      case 2: {
        // Plots three single pixels: loopIndex 0 gives the end point, 1 the midpoint and 2 the
        // start point.
        for (loopIndex = 0; loopIndex <= 2; ++loopIndex) {
          Display.graphics.fillRect((startX * loopIndex + endX * (2 - loopIndex)) >> 1, (startY * loopIndex + endY * (2 - loopIndex)) >> 1, 1, 1);
        }
        break;
      }
      case 3: {
        // Twice the smaller halfSize, capped at 16. For example, halfSizes 5 and 12 give 10.
        size = endA.halfSize > endB.halfSize ? endB.halfSize << 1 : endA.halfSize << 1;
        size = size > 16 ? 16 : size;
        halfSize = size >> 1;
        // Quality selects a filled oval, an outline oval, a half-size outline square or a
        // half-size filled square. Any other value draws nothing.
        switch (Shoals.quality) {
          case 0:
          case 1:
          case 2:
            Display.graphics.fillOval(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size, size);
            break;
          case 3:
          case 4:
            Display.graphics.drawOval(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size, size);
            break;
          case 5:
          case 6:
            size >>= 1;
            halfSize >>= 1;
            Display.graphics.drawRect(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size, size);
            break;
          case 7:
          case 8:
            size >>= 1;
            halfSize >>= 1;
            Display.graphics.fillRect(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size, size);
            break;
          default:
            break;
        }
        break;
      }
      case 5: {
        Display.graphics.fillRect(((startX + endX) >> 1) - 1, ((startY + endY) >> 1) - 1, 2, 2);
        break;
      }
      default: {
        // do nothing
      }
    }

    // Marks are drawn after the shape, in the highlight colour.
    if ((flags & 0x02000000) != 0) {
      Display.useHighlightColour();
      drawMarks();
    }

  }

  /**
   * In circle mode, draws a 16-pixel ring at the midpoint. Otherwise draws four lines parallel to
   * the link, offset about 8 and 4 pixels to each side along its perpendicular, reusing the ends
   * cached by paint.
   */
  public final void drawMarks() {
    switch (shapeMode) {
      case 3:
        Display.graphics.drawOval(((startX + endX) >> 1) - 8, ((startY + endY) >> 1) - 8, 16, 16);
        break;
      default:
        stepX = startY - endY;
        stepY = endX - startX;
        cursorX = (1 + MathUtil.sqrt(stepX * stepX + stepY * stepY));
        stepX = (stepX << 3) / cursorX;
        stepY = (stepY << 3) / cursorX;
        Display.graphics.drawLine(startX + stepX, startY + stepY, endX + stepX, endY + stepY);
        Display.graphics.drawLine(startX - stepX, startY - stepY, endX - stepX, endY - stepY);
        stepX >>= 1;
        stepY >>= 1;
        Display.graphics.drawLine(startX + stepX, startY + stepY, endX + stepX, endY + stepY);
        Display.graphics.drawLine(startX - stepX, startY - stepY, endX - stepX, endY - stepY);
        break;
    }
  }

  /**
   * Uses the ends cached by the last paint, so it must run before the next paint overwrites them.
   * shapeMode and quality must also match the values paint used.
   */
  public final void erase() {

    // Must see the same colorIndex and forceVisible as the matching paint, or the old shape
    // stays on screen.
    if (colorIndex == 0 && !forceVisible) return;

// draw

    switch (shapeMode) {
      case 1: {
        Display.useBackgroundColour();
        Display.graphics.drawLine(startX, startY, endX, endY);
        break;
      }
      case 2: {
        for (loopIndex = 0; loopIndex <= 2; ++loopIndex) {
          Display.graphics.clearRect((startX * loopIndex + endX * (2 - loopIndex)) >> 1, (startY * loopIndex + endY * (2 - loopIndex)) >> 1, 1, 1);
        }
        break;
      }
      case 3: {
        size = endA.halfSize > endB.halfSize ? endB.halfSize << 1 : endA.halfSize << 1;
        size = size > 16 ? 16 : size;
        halfSize = size >> 1;
        // Each quality case clears the box paint used for that quality, widened where paint drew
        // an outline, because AWT outlines reach one pixel past their width.
        switch (Shoals.quality) {
          case 0:
          case 1:
            Display.useBackgroundColour();
            Display.graphics.fillOval(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size, size);
            break;
          case 2:
            Display.graphics.clearRect(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size, size);
            break;
          case 3:
            Display.useBackgroundColour();
            Display.graphics.fillOval(((startX + endX) >> 1) - halfSize - 1, ((startY + endY) >> 1) - halfSize - 1, size + 3, size + 3);
            break;
          case 4:
            Display.graphics.clearRect(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size + 1, size + 1);
            break;
          case 5:
          case 6:
            size >>= 1;
            halfSize >>= 1;
            Display.graphics.clearRect(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size + 1, size + 1);
            break;
          case 7:
          case 8:
            size >>= 1;
            halfSize >>= 1;
            Display.graphics.clearRect(((startX + endX) >> 1) - halfSize, ((startY + endY) >> 1) - halfSize, size, size);
            break;
          default:
            break;
        }
        break;
      }
      case 5: {
        Display.graphics.clearRect(((startX + endX) >> 1) - 1, ((startY + endY) >> 1) - 1, 2, 2);
        break;
      }
      default: {
        // do nothing
      }
    }

    // Marks are erased by redrawing them in the background colour.
    if ((flags & 0x02000000) != 0) {
      Display.useBackgroundColour();
      drawMarks();
    }

  }

// other end

  public final Boid otherEnd(Boid R) {

    // Returns endA for any argument that is not endA, including a Boid that is not on this link.
    if (endA == R) {
      return endB;
    } else {
      return endA;
    }

  }

// mutate

  public final void mutate() {

    // For each random int, the top 10 bits are compared with mutAmp and the low 10 bits with the
    // other rates, so each rate is a chance out of 1024.
    int val0 = random.nextInt();
    if ((val0) >>> 22 < Shoals.mutAmp) {
      flags ^= 0x40000000;
    }
    if ((val0 & 0x3FF) < Shoals.mutPhase) {
      // Moves phase by -3..3, wrapping as a byte.
      phase += ((val0 >> 24) & 3) - ((val0 >> 26) & 3);
    }

    int val1 = random.nextInt();
    if ((val1) >>> 22 < Shoals.mutAmp) {
      // amplitude is an unsigned char, so a step below zero wraps to a large value, which the next
      // check clamps to baseLength-1.
      amplitude += ((val1 >> 20) & 3) - ((val1 >> 18) & 3);
      if (amplitude >= baseLength) {
        amplitude = (char) (baseLength - 1);
      }
    }
    if ((val1 & 0x3FF) < Shoals.mutLen) {
      // Steps by -3..3 using the same bits as the amplitude step, then clamps to 2..1000.
      int r = targetLength + ((val1 >> 20) & 3) - ((val1 >> 18) & 3);
      if (r > 1000) {
        r = 1000;
      }
      if (r < 2) {
        r = 2;
      }
      setTargetLength(r);
    }

    int val2 = random.nextInt();
    if ((val2 & 0x3FF) < Shoals.mutE) {
      // Steps by -3..3, then clamps to 1..200.
      strength += ((val2 >> 20) & 3) - ((val2 >> 18) & 3);
      if (strength > 200) {
        strength = 200;
      }
      if (strength < 1) {
        strength = 1;
      }
    }

  }

}
