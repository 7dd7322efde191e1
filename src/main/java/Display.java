/*
 * Holds the static drawing state for the program: a 512-entry colour palette, the current Graphics
 * target, a frame counter and the status-bar refresh flags. initialise builds the palette and
 * allocates the camera world and effect pools before any frame runs. With double buffering on,
 * tickBuffered draws a frame into the canvas's offscreen graphics. With it off, paintStatusBar
 * draws the bar straight to the screen and then calls tickUnbuffered. Colour changes go through
 * applyColour, which records lastColourIndex so that repeated requests for the same index skip
 * setColor.
 */
import java.awt.Color;
import java.awt.Graphics;

public class Display
{
   	public static int barY;
   	public static int lastColourIndex;
   	public static int colourIndex;

   	public static Color[] palette;

	public static Graphics graphics;

   	public static int messageFrames;
   	public static int frameStep = 1;
   	public static int frameCounter;
   	static public boolean refreshDisplay = true;
	static public boolean doubleBuffered = false;

   	static final public Color defaultColour = Color.black;

   	// Colour initialisation.
   	public static void initialise (int width, int height)
   	{
		// Set up 512 colours spread over the RGB cube.

   		palette = new Color [512];
   		// Each index packs three 3-bit channels, bits 0-2 red, 3-5 green and 6-8 blue, each scaled
   		// to 0..224; for example 7 gives (224,0,0) and 511 gives (224,224,224).
   		for (int i = 0; i < 512; i ++)
      		palette [i] = new Color ((i & 7) * 32, (i & 56) * 4, (i & 448) / 2);

   		// Allocate camera.
   		Shoals.world = new Camera ();

   		SparkBatch.sparks = new Spark [SparkBatch.capacity];

   		Trails.pool = new Shape [Trails.capacity];

   		Grid.allocateCells ();

   		// Initialise the worlds.
   		PrivateWorldRegistry.initWorlds ();
	}

	public static void resetAll ()
	{
    	Shoals.world.reset ();
   		PrivateWorldRegistry.initWorlds ();
	    ShadedSpherePanel.initTables ();
	}

	public static void refreshDisplay ()
	{
	    Shoals.world.rebuildGrid ();
   		ShadedSpherePanel.initTables ();
	}

	public static void clearAll ()
	{
		PrivateWorldRegistry.releaseAll ();

		Shoals.world.contacts.clear ();
    	Shoals.world.reset ();
    	Shoals.world.contacts.clear ();
    	// Both targets are zeroed before the match calls below, so those calls run against targets
    	// of zero.
    	Camera.agentCountTarget = 0;
    	Camera.creatureCountTarget = 0;

    	Shoals.world.matchAgentTarget ();
    	Shoals.world.matchCreatureTarget ();
	}

	// Update image to be shown on the screen.
	public static final void tickBuffered ()
	{
		if (doubleBuffered)
		{
	    	// Draw into the offscreen buffer.
			graphics = ShoalsCanvas.offscreenGraphics;

	 		Shoals.world.step ();

			// Show other worlds and effects.
			PrivateWorldRegistry.renderAll ();
			SparkBatch.drawAll ();
			Trails.drawAll ();
			Grid.draw ();

			WorldTicker.tick ();
			EntityTicker.tickEntities (Shoals.world.contacts);

			// Paused frames leave frameCounter unchanged, which keeps ShoalsCanvas.update's
			// frame-mask test fixed while paused.
			if (!Shoals.paused)
				frameCounter += frameStep;
		}
	}

	public static final void tickUnbuffered ()
	{
		// A frame without double buffering. The frame counter and the
		// effects only advance if not paused.

		if (!doubleBuffered)
		{
			if (!Shoals.paused)
			{
				frameCounter += frameStep;
				SparkBatch.drawAll ();
				Trails.drawAll ();

				Grid.draw ();
				WorldTicker.tick ();
				EntityTicker.tickEntities (Shoals.world.contacts);
			}

			Shoals.world.runPhysicsLoop ();
    		PrivateWorldRegistry.updateAll ();
		}
	}

	public static void updateColour ()
	{
		// Comparing against the cached index means setColor is only called when the colour
		// changes; graphics must already be set.
		if (colourIndex != lastColourIndex)
			applyColour ();
	}

	public static void applyColour ()
	{
		graphics.setColor (palette [colourIndex]);
		lastColourIndex = colourIndex;
	}

	public static final void paintStatusBar (Graphics g)
	{
		// Overlay the taskbar and status messages.
		Display.graphics = g;

		if (refreshDisplay)
		{
			Display.graphics.clearRect (0, 0, 9999, 9999);
			Display.graphics.setColor (Color.cyan);
			// With a 444-pixel canvas and floorOffset 0, this gives 444*50/1050+2 = 23.
			barY = ShoalsCanvas.height * (Camera.floorOffset + 50) / 1050 + 2;
			Display.graphics.drawRect (3 * ShoalsCanvas.width >> 3, barY + 4, ShoalsCanvas.width >> 2, ShoalsCanvas.height - 1 - barY);
			Display.graphics.setColor (Color.green);
			Display.graphics.drawRect (0, barY, ShoalsCanvas.width - 1, 4);
			// The bar is redrawn while messageFrames counts down and once more at zero, after
			// which refreshDisplay stays off until something sets it again.
			if (messageFrames > 0)
				messageFrames --;
			else
				refreshDisplay = false;
		}

		tickUnbuffered ();
	}

	public static final void useBackgroundColour ()
	{
		if (lastColourIndex != 0)
		{
			colourIndex = 0;
			applyColour ();
		}
	}

	public static final void useHighlightColour ()
	{
		if (lastColourIndex != 7)
		{
			colourIndex = 7;
			applyColour ();
		}
	}
}
