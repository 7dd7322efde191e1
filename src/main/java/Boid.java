/*
 * Boid holds one agent's fixed-point position and velocity (8 fractional bits, so pixels are pos
 * >>> 8), its flag word, size, heading and links, and moves, draws and retires it. Each frame
 * update clamps and integrates velocity, applies drag, walls, heading and size easing, damps
 * motion across links, and runs the low-byte countdown that finally removes the boid from the
 * static world. paint and erase pick the same shape from Shoals.quality and the flags; erase works
 * from the screenX/screenY that paint last stored. initTables must run before any drawing or
 * particle emission, since it allocates the angle tables and sprite array. The static scratch
 * fields are shared by every instance, so their values never survive between calls.
 */
import java.awt.Image;

public class Boid {

	/**
	 * Fixed-point x; paint turns it into pixels with >>> 8 and bounceOffWalls with >> 8.
	 */
	public int    posX;
	
	public int    posY;

	/**
	 * Added to posX every update unless flag 0x40000 is set, in the same fixed-point scale.
	 */
	public int    velX;
	
	public int    velY;

	/**
	 * Pixel position recorded by paint and reused by erase and the pointer methods.
	 */
	public int    screenX;
	
	public int    screenY;
	
	public int    phase;
	
	/**
	 * Palette index sent to Display; zero skips body drawing in both paint and erase, and the
	 * countdown in update rewrites it each frame.
	 */
	public char   colour = 511;
	
	/**
	 * Bit word: the low byte is a countdown, 0x10000 marks, 0x80000 highlights, 0x10000000 means
	 * chasing, 0x40000000 adds a pointer, 0x4000000 and 0x2000000 remap the shape, 0x40000 freezes
	 * position.
	 */
	public int    flags;
	
	/**
	 * Index into the angle tables; steerHeading keeps it within 0..angleMask.
	 */
	public byte   heading;
	
	/**
	 * Direction steerHeading turns toward; applyPush measures heading against it.
	 */
	public byte   lastHeading;

	/**
	 * Set by resize to halfSize + 1 and used as the wall margin in pixels.
	 */
	public int    radius;
	
	public byte   size = 18;
	
	/**
	 * Field initialisers run in order, so this sees size 18 and gives 9.
	 */
	public byte   halfSize = (byte)(size >>> 1);
	
	/**
	 * adjustSize eases size toward this value.
	 */
	public byte   targetSize;
	
	public byte   weight;
	
	public byte   phaseOffset;

	/**
	 * -1 means not yet placed; updateGridCell moves the boid when its computed cell differs.
	 */
	public int    gridCellX = -1;

	public int    gridCellY = -1;

	/**
	 * Links this boid belongs to, scanned by update when Shoals.activeLinks is set.
	 */
	public LinkList neighbours;

	public Entity group;

	public boolean dead;

	/**
	 * One generator for every boid, so seeding through one boid reseeds it for all.
	 */
	public static Hortensius32Fast random = new Hortensius32Fast();

	/**
	 * Used by clampVelocity; zero stops any boid whose velocity exceeds it.
	 */
	public static int maxSpeed;

	/**
	 * 3200 >> 2 = 800, used in the link damping where products are shifted right by 8.
	 */
	public static int friction = 3200 >> 2;

	/**
	 * Out of 256; applied only to chasing boids that are not marked.
	 */
	public static int drag;

	public static int newGridCellX;

	public static int newGridCellY;
	
	/**
	 * Scratch values shared by several methods, overwritten by each call.
	 */
	public static int loopIndex;
	
	public static int shape;
	
	public static int rollBits;
	
	public static int tempY;
	
	public static int tempX;
	
	public static int relHeading;
	
	public static int drawX;
	
	public static int drawY;
	
	public static int drawSize;

	/**
	 * Filled by initTables with angleSteps entries scaled by tableScale.
	 */
	public static int[]        sinTable;

	public static int[]        cosTable;

	/**
	 * angleBits 8 gives tableScale 256; products with table values are shifted right by angleBits
	 * to undo the scale.
	 */
	public static int   angleBits = 8;

	public static int   tableScale = 1 << angleBits;

	/**
	 * cacheBits 7 gives angleSteps 128 (a full turn), angleMask 127 and halfTurn 64.
	 */
	public static int   cacheBits = 7;
	
	public static int   angleSteps = 1 << cacheBits;

	public static int   angleMask = angleSteps - 1;

	public static int   halfTurn = angleSteps >>> 1;

	public static int    imageIndex;

	/**
	 * One cached sprite per heading step.
	 */
	public static int    imageCount = angleSteps;

	public static ShadedSpherePanel spriteCache;

	public static Image[] images;

	public static Image image;

	public static byte bias = 0;

	/**
	 * World the countdown removes this boid from; it must be set before any countdown ends.
	 */
	public static EntityWorld world;

	public Boid() {
		// Everything else keeps its field default.
		neighbours = new LinkList();
	}
	
	public Boid(int initX, int initY, int seed) {
		posX = initX;
		posY = initY;

		// Reseeds the shared generator, not a per-boid one.
		random.setSeed(seed);

		velX = 0;
		velY = 0;

		flags = 0;

		heading = 0;

		dead = false;

		phase = 4;

		neighbours = new LinkList();
		// Size and target are equal, so adjustSize leaves the boid alone until targetSize changes.
		init(Camera.agentSize, Camera.agentSize);

		weight = 16;
	}

	public Boid(Boid source) {
		neighbours = new LinkList();
		// copyFrom clears the new list, so links are never shared with source.
		copyFrom(source);
	}

	/**
	 * Same state as the seeding constructor but reuses the existing neighbour list.
	 */
	public final void reset(int initX, int initY, int seed) {
		posX = initX;
		posY = initY;

		random.setSeed(seed);

		velX = 0;
		velY = 0;

		flags = 0;

		heading = 0;

		dead = false;

		phase = 4;

		neighbours.clear();

		init(Camera.agentSize, Camera.agentSize);

		weight = 16;
	}

	/**
	 * Copies every field except neighbours, which is cleared; the copy inherits the grid cell
	 * coordinates without being added to the grid.
	 */
	public final void copyFrom(Boid source) {
		posX = source.posX;
		posY = source.posY;
		velX = source.velX;
		velY = source.velY;
		colour = source.colour;
		dead = source.dead;
		phase = source.phase;
		flags = source.flags;
		group = source.group;
		targetSize = source.targetSize;
		size = source.size;
		halfSize = source.halfSize;
		radius = source.radius;
		phaseOffset = source.phaseOffset;
		weight = source.weight;
		gridCellX = source.gridCellX;
		gridCellY = source.gridCellY;
		screenX = source.screenX;
		screenY = source.screenY;
		heading = source.heading;
		lastHeading = source.lastHeading;

		neighbours.clear();
	}

	public static final void initTables() {
		sinTable = new int[angleSteps];
		cosTable = new int[angleSteps];

		loopIndex = 0;
		while (loopIndex < angleSteps) {
			// Step i is the angle i*2π/128, so index 32 gives sin 256 and cos 0; each value adds
			// 0.5 before the int cast truncates.
			sinTable[loopIndex] = (int)(tableScale * Math.sin(loopIndex * 2 * Math.PI / angleSteps) + 0.5d);
			cosTable[loopIndex] = (int)(tableScale * Math.cos(loopIndex * 2 * Math.PI / angleSteps) + 0.5d);
			loopIndex++;
		}

		// drawSprite indexes this array, so it must exist before the first paint.
		images = new Image[imageCount];
	}

	/**
	 * The parameters are ignored: the image is rendered from this boid's size and heading and
	 * stored at the static imageIndex that drawSprite set.
	 */
	public final void buildImage(int size, int index) {
		spriteCache = new ShadedSpherePanel();
		spriteCache.baseColor = 8 << 10 | 1 << 5 | 0;
		spriteCache.rimStart = 0.5d;
		spriteCache.darkFactor = 0.5d;
		// A fixed seed makes each render repeatable.
		spriteCache.rng.setSeed(1L);
		spriteCache.renderRotating(this.size, heading);

		images[imageIndex] = spriteCache.image;
	}

	/**
	 * Sprites are cached per heading only, so the first boid to need a heading fixes its image and
	 * others are scaled to their own size.
	 */
	public final void drawSprite() {
		drawSize = size;

		imageIndex = heading & angleMask;

		// The image is built even when there is no observer to draw with.
		if (images[imageIndex] == null) {
			buildImage(size, imageIndex);
		}

		if (ShoalsCanvas.observer == null) {
			return;
		}

		if (Display.graphics != null) {
			Display.graphics.drawImage(images[imageIndex], drawX, drawY, drawSize, drawSize, ShoalsCanvas.observer);
		}
	}

	public void paint() {
		if (colour != 0) {
			// Pixel coordinates come from the fixed-point position; erase reuses the screenX and
			// screenY stored here, so paint must run before erase for the same frame.
			screenX = posX >>> 8;
			screenY = posY >>> 8;

			drawX = screenX - halfSize;
			drawY = screenY - halfSize;

			loopIndex = halfSize + 2;

			// Worked example: quality 7 with both flags 0x4000000 and 0x2000000 becomes 1 in the
			// first block, then 3, an outline circle.
			shape = Shoals.quality;

			// Some flag combinations override the global draw mode
			if ((flags & 0x6000000) != 0) {
				if ((flags & 0x4000000) != 0) {
					switch (shape) {
						case 5:
							shape = 3;
							break;
						case 7:
							shape = 1;
							break;
					}
				}

				if ((flags & 0x2000000) != 0) {
					switch (shape) {
						case 1:
							shape = 3;
							break;
						case 2:
							shape = 4;
							break;
						case 7:
							shape = 5;
							break;
						case 8:
							shape = 6;
							break;
					}
				}
			}

			// Colour is re-applied only when it differs from the last one used; shape values
			// outside 0..9 draw no body.
			switch (shape) {
				case 0:
					drawSprite();
					break;

				case 1:
				case 2:
					if (Display.lastColourIndex != colour) {
						Display.colourIndex = colour;
						Display.applyColour();
					}

					// A circle of diameter size whose box starts halfSize up and left of the
					// centre.
					Display.graphics.fillOval(drawX, drawY, size, size);

					if ((flags & 0x40000000) != 0) {
						fillPointer();
					}
					break;

				case 3:
				case 4:
					if (Display.lastColourIndex != colour) {
						Display.colourIndex = colour;
						Display.applyColour();
					}

					Display.graphics.drawOval(drawX, drawY, size, size);

					if ((flags & 0x40000000) != 0) {
						drawPointer();
					}
					break;

				case 5:
					if (Display.lastColourIndex != colour) {
						Display.colourIndex = colour;
						Display.applyColour();
					}

					if ((flags & 0x4000000) != 0) {
						Display.graphics.drawOval(drawX, drawY, size, size);

						if ((flags & 0x40000000) != 0) {
							drawPointer();
						}
					} else {
						// A square of side halfSize centred on the boid, e.g. 9 pixels for size
						// 18.
						Display.graphics.drawRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize, halfSize);
					}
					break;

				case 6:
					if (Display.lastColourIndex != colour) {
						Display.colourIndex = colour;
						Display.applyColour();
					}

					Display.graphics.drawRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize, halfSize);
					break;

				case 7:
					if (Display.lastColourIndex != colour) {
						Display.colourIndex = colour;
						Display.applyColour();
					}

					if ((flags & 0x4000000) != 0) {
						Display.graphics.fillOval(drawX, drawY, size, size);

						if ((flags & 0x40000000) != 0) {
							fillPointer();
						}
					} else {
						Display.graphics.fillRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize, halfSize);
					}
					break;

				case 8:
					if (Display.lastColourIndex != colour) {
						Display.colourIndex = colour;
						Display.applyColour();
					}

					Display.graphics.fillRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize, halfSize);
					break;

				case 9:
					if (Display.lastColourIndex != colour) {
						Display.colourIndex = colour;
						Display.applyColour();
					}

					Display.graphics.fillRect(screenX - 1, screenY - 1, 2, 2);
					break;
			}

			// Overlays: a 2x2 dot for chasing when links are off, otherwise a box a few pixels
			// wider than the square for marked boids.
			if (isChasing() && !Shoals.activeLinks) {
				Display.useHighlightColour();
				Display.graphics.fillRect(screenX - 1, screenY - 1, 2, 2);
			} else if (isMarked()) {
				Display.useHighlightColour();
				Display.graphics.drawRect(screenX - (halfSize >> 1) - 2, screenY - (halfSize >> 1) - 2, halfSize + 3, halfSize + 3);
			}
		}

		if (isHighlighted()) {
			Display.useHighlightColour();
			// The halo is drawn even when colour is zero.
			Display.graphics.drawOval(drawX - 8, drawY - 8, size + 16, size + 16);
		}
	}

	/**
	 * Mirrors paint's shape choice, so any change to one must be made in the other or traces are
	 * left on screen.
	 */
	public void erase() {
		if (colour != 0) {
			// Uses the position stored by the last paint, not the current posX/posY.
			drawX = screenX - halfSize;
			drawY = screenY - halfSize;

			shape = Shoals.quality;

			// Some flag combinations override the global draw mode
			if ((flags & 0x6000000) != 0) {
				if ((flags & 0x4000000) != 0) {
					switch (shape) {
						case 5:
							shape = 3;
							break;
						case 7:
							shape = 1;
							break;
					}
				}

				if ((flags & 0x2000000) != 0) {
					switch (shape) {
						case 1:
							shape = 3;
							break;
						case 2:
							shape = 4;
							break;
						case 7:
							shape = 5;
							break;
						case 8:
							shape = 6;
							break;
					}
				}
			}

			switch (shape) {
				case 0:
				case 2:
					Display.graphics.clearRect(drawX, drawY, size, size);
					break;

				case 9:
					Display.graphics.clearRect(screenX - 1, screenY - 1, 2, 2);
					break;

				case 1:
					// Shapes that overlap neighbours are redrawn in the background colour rather
					// than cleared as a rectangle.
					Display.useBackgroundColour();
					Display.graphics.fillOval(drawX, drawY, size, size);
					break;

				case 3:
					if ((flags & 0x40000000) != 0) {
						Display.useBackgroundColour();
						Display.graphics.drawOval(drawX, drawY, size, size);
						// drawPointer sets no colour, so it draws in the background colour chosen
						// above.
						drawPointer();
					} else {
						Display.useBackgroundColour();
						Display.graphics.drawOval(drawX, drawY, size, size);
					}
					break;

				case 4:
					// One pixel wider than the outline because drawOval covers size + 1 pixels.
					Display.graphics.clearRect(drawX, drawY, size + 1, size + 1);
					break;

				case 5:
					if ((flags & 0x4000000) != 0) {
						Display.useBackgroundColour();
						Display.graphics.drawOval(drawX, drawY, size, size);

						if ((flags & 0x40000000) != 0) {
							drawPointer();
						}
					} else {
						Display.graphics.clearRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize + 1, halfSize + 1);
					}
					break;

				case 6:
					Display.graphics.clearRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize + 1, halfSize + 1);
					break;

				case 7:
					if ((flags & 0x4000000) != 0) {
						Display.graphics.clearRect(screenX - halfSize, screenY - halfSize, size, size);
					} else {
						Display.graphics.clearRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize, halfSize);
					}
					break;

				case 8:
					Display.graphics.clearRect(screenX - (halfSize >> 1), screenY - (halfSize >> 1), halfSize, halfSize);
					break;
			}

			if (isChasing() && !Shoals.activeLinks) {
				Display.graphics.clearRect(screenX - 1, screenY - 1, 2, 2);
			} else if (isMarked()) {
				Display.graphics.clearRect(screenX - (halfSize >> 1) - 2, screenY - (halfSize >> 1) - 2, halfSize + 4, halfSize + 4);
			}
		}

		if (isHighlighted()) {
			Display.useBackgroundColour();
			Display.graphics.drawOval(drawX - 8, drawY - 8, size + 16, size + 16);
		}
	}

	public final boolean isHighlighted() {
		return (flags & 0x80000) != 0;
	}

	public final boolean isMarked() {
		return (flags & 0x10000) != 0;
	}

	public final boolean isChasing() {
		return (flags & 0x10000000) != 0;
	}

	public final void drawPointer() {
		// Offset of the pointer centre from the boid centre, half the radius.
		shape = halfSize >> 1;

		// Worked example: size 18, halfSize 9, heading 0 gives offset 4 and a 9-pixel circle
		// spanning screenX..screenX+9, touching the body's right edge from inside.
		Display.graphics.drawOval((screenX - shape) + ((cosTable[heading] * shape) >> angleBits), (screenY - shape) + (
			(sinTable[heading] * shape) >> angleBits), halfSize, halfSize);
	}

	public final void fillPointer() {
		// Pointer is drawn in palette index 0 regardless of body colour.
		Display.colourIndex = 0;
		Display.updateColour();
		shape = halfSize >> 1;

		Display.graphics.fillOval((screenX - shape) + ((cosTable[heading] * shape) >> angleBits), (screenY - shape) + (
			(sinTable[heading] * shape) >> angleBits), halfSize, halfSize);
	}

	public final void setWeight(byte weight) {
		this.weight = weight;
	}

	/**
	 * Example: size 18 gives halfSize 9 and radius 10.
	 */
	public final void setSize(byte size) {
		this.size = size;
		halfSize = (byte)(this.size >>> 1);
		radius = halfSize + 1;
	}

	public final void resize(byte size) {
		this.size = size;
		halfSize = (byte)(this.size >>> 1);
		radius = halfSize + 1;
	}

	public final void init(byte size, byte targetSize) {
		this.targetSize = targetSize;
		// Target first, then the current size with its derived halfSize and radius.
		resize(size);
	}

	public final void update() {
		// Clamping before integration bounds the step taken this frame.
		clampVelocity();

		if ((flags & 0x40000) == 0) {
			posX += velX;
			posY += velY;
		}

		if (Shoals.starfield) {
			// In starfield mode every boid also shifts by the camera offset.
			posX += Camera.offsetX;
			posY += Camera.offsetY;
		}

		applyDrag();
		bounceOffWalls();
		steerHeading();
		adjustSize();

		if ((flags & 0x10000) != 0 && group != null) {
			// A marked boid is chasing only during the half of its group oscillator cycle given by
			// its phaseOffset, so boids in one group switch over at different moments.
			if (((group.oscillator.sample() - ((phaseOffset & 0xff) >>> 1)) & angleMask) < halfTurn) {
				// Example: phaseOffset 200 is halved to 100; a sample of 150 gives 50, below 64,
				// so the chasing bit is set.
				flags |= 0x10000000;
			} else {
				flags &= ~0x10000000;
			}
		}

		// Damp the velocity component across each active link
		if (Shoals.activeLinks) {
			int sumX = 0;
			int sumY = 0;

			for (int n = 0; n < neighbours.count; n++) {
				Effect link = neighbours.items[n];

				if ((link.flags & 0x20000000) != 0 && link.strength != 0) {
					int cellDx;
					int cellDy;

					// Orders the difference so the vector always points from the other end of the
					// link toward this boid.
					if (link.endB == this) {
						cellDx = link.endB.posX - link.endA.posX >> 8;
						cellDy = link.endB.posY - link.endA.posY >> 8;
					} else {
						cellDx = link.endA.posX - link.endB.posX >> 8;
						cellDy = link.endA.posY - link.endB.posY >> 8;
					}
					
					// Adding 1 keeps dist above zero when both ends share a pixel.
					int dist = MathUtil.sqrt((1 + (cellDx * cellDx + cellDy * cellDy)));
					
					// Perpendicular to the link, scaled to about 256 in length.
					int normX = (cellDy << 8) / dist;
					int normY = -(cellDx << 8) / dist;

					// cross and dot both measure velocity along that perpendicular, cross scaled
					// by link length and dot by 256.
					int cross = cellDy * velX - cellDx * velY;
					int dot = velX * normX + velY * normY;

					// Caps how much of the sideways component is removed relative to dot.
					if (friction > 0) {
						if (dot > 0) {
							if ((cross >> 8) * friction > dot) {
								cross = ((dot / friction) << 8);
							}
						} else if ((cross >> 8) * friction < dot) {
							cross = ((dot / friction) << 8);
						}
					}

					// Removes the capped sideways component scaled by friction/256, leaving motion
					// along the link.
					velX -= ((normX * cross >> 16) * friction) >> 8;
					velY -= ((normY * cross >> 16) * friction) >> 8;
				}
			}
		}

		// Countdown: while the low byte is nonzero, the colour cycles 1..8 when bit 3 is clear and
		// takes a random odd index when it is set.
		if ((flags & 0xff) != 0) {
			flags--;
			colour = (flags & 8) == 0 ? (char)((flags & 7) + 1) : (char)(random.nextInt() >>> 23 | 1);

			// On reaching zero the boid is merged if flagged 0x20000, bursts, loses its links and
			// leaves the world.
			if ((flags & 0xff) == 0) {
				if ((flags & 0x20000) != 0) {
					PrivateWorldRegistry.mergeWorlds(this, world);
				}

				emitParticles();

				world.links.removeLinksOf(this);
				world.removeEntity(this);
			}
		}
	}

	public final void emitParticles() {
		// Tables must already be built, since every spark reads them.
		if (!Shoals.explosions) {
			return;
		}

		loopIndex = 0;

		// Each pass uses one random int for four sparks at angles i and i+1, then skips ahead 9,
		// giving 15 passes and 60 sparks.
		while (loopIndex < angleSteps) {
			rollBits = random.nextInt();

			drawSize = 256 + (rollBits & 0xff);

			// Sign-extending shifts take signed byte-sized jitter from different bits of the roll.
			drawX = rollBits >> 24;
			drawY = rollBits << 8 >> 24;

			// Each spark starts on the rim opposite the table angle and moves away from the centre
			// at 1 to 2 pixels of speed plus jitter.
			SparkBatch.addSpark(posX - cosTable[loopIndex] * halfSize, posY - sinTable[loopIndex] * halfSize, velX - (cosTable[loopIndex] * drawSize >> angleBits) + drawX, velY - ((sinTable[loopIndex] * drawSize) >> angleBits) + drawY,
				0);

			drawSize = 256 + (rollBits >> 8 & 0xff);

			drawX = rollBits << 22 >> 24;
			drawY = rollBits << 18 >> 24;

			SparkBatch.addSpark(posX - cosTable[loopIndex] * halfSize, posY - sinTable[loopIndex] * halfSize, velX - (cosTable[loopIndex] * drawSize >> angleBits) + drawX, velY - ((sinTable[loopIndex] * drawSize) >> angleBits) + drawY,
				0);

			loopIndex++;

			drawSize = 256 + (rollBits >> 10 & 0xff);

			drawX = rollBits << 12 >> 24;
			drawY = rollBits << 4 >> 24;

			SparkBatch.addSpark(posX - cosTable[loopIndex] * halfSize, posY - sinTable[loopIndex] * halfSize, velX - (cosTable[loopIndex] * drawSize >> angleBits) + drawX, velY - ((sinTable[loopIndex] * drawSize) >> angleBits) + drawY,
				1);

			drawSize = 256 + (rollBits >> 12 & 0xff);

			drawX = rollBits << 16 >> 24;
			drawY = rollBits << 20 >> 24;

			SparkBatch.addSpark(posX - cosTable[loopIndex] * halfSize, posY - sinTable[loopIndex] * halfSize, velX - (cosTable[loopIndex] * drawSize >> angleBits) + drawX, velY - ((sinTable[loopIndex] * drawSize) >> angleBits) + drawY,
				2);

			loopIndex += 8;
		}

		// Step between trail points; size 18 gives 3, so 42 trails; a size of zero throws
		// ArithmeticException.
		tempX = 40 / size + 1;
		loopIndex = 0;

		while (loopIndex <= angleSteps - tempX) {
			tempY = loopIndex + tempX & angleMask;

			rollBits = random.nextInt();

			drawSize = rollBits & 0x1ff;
			drawX = 0;
			drawY = 0;

			// Each trail joins two rim points one step apart and moves outward from the boid.
			Trails.spawn(posX - cosTable[loopIndex] * halfSize, posY - sinTable[loopIndex] * halfSize, posX - cosTable[tempY] * halfSize, posY - sinTable[tempY] * halfSize, velX - (cosTable[loopIndex] * drawSize >> angleBits) + drawX, velY - ((sinTable[loopIndex] * drawSize) >> angleBits) + drawY, 1024);

			loopIndex += tempX;
		}
	}

	/**
	 * Pushes only when heading is within a quarter turn of lastHeading (difference below 32 or
	 * above 96).
	 */
	public final void applyPush(int amount) {
		if ((flags & 0x20000000) != 0) {
			relHeading = heading - lastHeading & angleMask;

			if (relHeading < angleSteps >>> 2 || relHeading > (angleSteps * 3) >>> 2) {
				// Precedence makes this >> 16, so an amount of 65536 adds exactly the table value.
				velX += cosTable[heading] * amount >> 8 + angleBits;
				velY += sinTable[heading] * amount >> 8 + angleBits;
			}
		}

		if ((flags & 0x8000000) != 0) {
			relHeading = heading - lastHeading & angleMask;

			if (relHeading < angleSteps >>> 2 || relHeading > (angleSteps * 3) >>> 2) {
				// When both push bits are set, the two identical terms cancel.
				velX -= cosTable[heading] * amount >> 8 + angleBits;
				velY -= sinTable[heading] * amount >> 8 + angleBits;
			}
		}
	}

	public final void steerHeading() {
		// Example: heading 10 and lastHeading 20 give -10 & 127 = 118, above 64, so heading
		// becomes 11.
		final int diff = (heading & angleMask) - (lastHeading & angleMask) & angleMask;

		// Turns one step per update toward lastHeading, the way to the focus, then steps to either
		// side of it, where applyPush acts; a difference of exactly a half turn leaves heading
		// unchanged.
		if (diff > halfTurn) {
			heading = (byte)((heading + 1) & angleMask);
		} else if (diff < halfTurn) {
			heading = (byte)((heading - 1) & angleMask);
		}
	}

	public final void clampVelocity() {
		// Skipped entirely while both components are within maxSpeed.
		if (velX > maxSpeed || velX < -maxSpeed || velY > maxSpeed || velY < -maxSpeed) {
			if (maxSpeed != 0) {
				// Components are first capped at four times maxSpeed, which keeps the squares
				// below from overflowing for moderate maxSpeed.
				if (velX > maxSpeed << 2) {
					velX = maxSpeed << 2;
				}

				if (velX < -(maxSpeed << 2)) {
					velX = -(maxSpeed << 2);
				}

				if (velY > maxSpeed << 2) {
					velY = maxSpeed << 2;
				}

				if (velY < -(maxSpeed << 2)) {
					velY = -(maxSpeed << 2);
				}

				// Halving both keeps direction; example maxSpeed 100 and velocity (500, 0) capped
				// to 400 halves twice to 100.
				while ((velX * velX + velY * velY) > (maxSpeed * maxSpeed) << 1) {
					velX >>= 1;
					velY >>= 1;
				}
			} else {
				velY = 0;
				velX = 0;
			}
		}
	}

	public final void bounceOffWalls() {
		// Works in pixels: walls at 0 and the canvas width, the floor at height*(24 +
		// floorOffset)/1024.
		if (Shoals.boundaries) {
			if ((posX >> 8) + radius > ShoalsCanvas.width) {
				posX = ShoalsCanvas.width - radius << 8;

				if (velX > 0) {
					// Reverses with 5% loss only when moving outward, so a boid already heading
					// back is not flipped again.
					velX = -(int)(0.95d * velX);
				}
			}

			if (posX >> 8 < radius) {
				posX = radius << 8;

				if (velX < 0) {
					velX = -(int)(0.95d * velX);
				}
			}

			loopIndex = (ShoalsCanvas.height * (24 + Camera.floorOffset)) >>> 10;

			if ((posY >> 8) + radius > loopIndex) {
				posY = loopIndex - radius << 8;

				if (velY > 0) {
					velY = -(int)(0.95d * velY);
				}
			}

			if (posY >> 8 < radius) {
				posY = radius << 8;

				if (velY < 0) {
					velY = -(int)(0.95d * velY);
				}
			}
		}
	}

	public final void adjustSize() {
		// Size changes once every 16 frames in rapid mode, otherwise every 64.
		int mask = Shoals.rapidBirthRate ? 15 : 63;

		if ((Display.frameCounter & mask) == 11) {
			if (size < targetSize) {
				int step;

				// Large gaps close by an eighth, small ones by 1; example size 10, target 50 grows
				// to 15.
				if (targetSize - size >= 16) {
					step = (targetSize - size) >> 3;
				} else {
					step = 1;
				}

				resize((byte)(size + step));
			} else if (size > targetSize) {
				int step;

				if (size - targetSize >= 16) {
					step = (size - targetSize) >> 3;
				} else {
					step = 1;
				}

				resize((byte)(size - step));
			}
		}
	}

	public final void applyDrag() {
		// Marked chasing boids have velocity divided by 64; other chasing boids lose drag/256 of
		// it.
		if ((flags & 0x10000000) != 0) {
			if ((flags & 0x10000) != 0) {
				velX >>= 6;
				velY >>= 6;
			} else if (drag > 0) {
				velX = (velX * (256 - drag)) >> 8;
				velY = (velY * (256 - drag)) >> 8;
			}
		}
	}

	public final void updateGridCell() {
		if (Shoals.useSquareAlgorithm) {
			return;
		}

		// Cells come straight from the fixed-point position; cellShift includes the 8 fraction
		// bits.
		newGridCellX = posX >>> Grid.cellShift;
		newGridCellY = posY >>> Grid.cellShift;

		if (gridCellX != newGridCellX || gridCellY != newGridCellY) {
			// Added to the new cell before leaving the old one.
			Grid.addToCell(newGridCellX, newGridCellY, this);
			Grid.removeFromCell(gridCellX, gridCellY, this);

			gridCellX = newGridCellX;
			gridCellY = newGridCellY;
		}
	}

	public final void removeFromGrid() {
		if (Shoals.useSquareAlgorithm) {
			return;
		}

		Grid.removeFromCell(gridCellX, gridCellY, this);
	}

	public final void addNeighbour(Effect link) {
		neighbours.add(link);
	}

	/**
	 * Boids already flagged 0x100000 keep their running countdown.
	 */
	public final static void respawn(Boid boid) {
		boid.erase();

		if ((boid.flags & 0x100000) == 0) {
			// The mask clears the countdown byte, the marked bit and both push bits; the boid is
			// set chasing with a countdown of 255 minus a random roll.
			boid.flags = boid.flags & 0xd7feff00 | (0x10100000 | (255 - random.nextInt(32)));
		}
	}

	public final void recycle() {
		// Flags 0x800000 or 0x100000 exempt the boid.
		if ((flags & 0x800000) == 0 && (flags & 0x100000) == 0) {
			erase();
			flags = flags & 0xd7feff00 | (0x10100000 | (255 - random.nextInt(32)));
			Shoals.world.contacts.release(group);
		}
	}

	public final void deactivate() {
		erase();
		// Starts a 63-update countdown without setting the chasing bit.
		flags = flags & 0xd7feff00 | (0x3f);
	}

	public final static void inheritState(Boid target, Boid source) {
		target.erase();
		target.flags = target.flags & 0xd7feff00 | (0x10100000 | (255 - random.nextInt(32)));

		// Bits 0x600000 are copied only when the source has 0x400000.
		if ((source.flags & 0x400000) != 0) {
			target.flags |= source.flags & 0x600000;
		}
	}

	public final static void inheritStateDeep(Boid target, Boid source) {
		target.erase();
		// Copies bits 0x600000 from the source unconditionally.
		target.flags = target.flags & 0xd7feff00 | (0x10100000 | (255 - random.nextInt(32)) | (source.flags & 0x600000));
	}

	public final void mutateTraits() {
		int roll = random.nextInt();

		// Marked status flips when the roll's bits 16..25 fall below mutAmp out of 1024.
		if (Shoals.fullCreatures && ((roll >> 16) & 1023) < Shoals.mutAmp) {
			flags ^= 0x10000;
		}

		if ((roll & 1023) < Shoals.mutPhase) {
			// Shifts phaseOffset by a difference of two 2-bit fields, between -3 and 3.
			phaseOffset += ((roll >> 24) & 3) - ((roll >> 26) & 3);
		}
	}
}
