/*
 * An AWT canvas that owns the offscreen image buffer, drives repainting and turns mouse input into
 * queued commands. update reads the component size and rebuilds the buffer and the 8-bit
 * fixed-point extents whenever the size changes. It then either paints through
 * Display.paintStatusBar when double buffering is off, or copies the offscreen image to the screen
 * when it is on. Mouse handlers shift coordinates left 8 bits and pass them to Shoals.queueCommand
 * with a numeric code, while press and release set and clear Shoals.hasPendingCommands. All state
 * is static and shared with Display.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

public class ShoalsCanvas extends Canvas implements MouseListener, MouseMotionListener
{
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static ImageObserver observer;
	public static int modifiers;

	public static Dimension size;
	public static int sizeWidth;
	public static int sizeHeight;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int width = 444;
	public static int height = 444;
	public static int drawX = 4;
	public static int drawY = 4;
	public static int quarterWidth;
	public static int threeQuarterWidth;
	public static int quarterHeight;
	public static int threeQuarterHeight;
	public static int sixteenthWidth;
	public static int fifteenSixteenthsWidth;
	public static int sixteenthHeight;
	public static int fifteenSixteenthsHeight;
	public static int lastWidth = -1;
	public static int lastHeight = -1;

	public static int mouseX;
	public static int mouseY;

   public ShoalsCanvas (Shoals applet)
   {
	   addMouseMotionListener (this);
	   addMouseListener (this);
   }

   	public final void rebuildBuffers ()
   	{
		// Zero or negative sizes fall back to 511, so the buffer and extents are never built from
		// an empty size.
		if (width < 1)
	    	width = 511;
 		if (height < 1)
    		height = 511;

		// Precalculate quarter and sixteenth extents in 8-bit fixed point.
		quarterWidth = width <<8 >>> 2;
		threeQuarterWidth  = (width <<8) * 3 >>> 2;

		quarterHeight = height <<8 >>> 2;
		threeQuarterHeight  = (height <<8) * 3 >>> 2;

		sixteenthWidth  = width <<8 >>> 4;
		fifteenSixteenthsWidth = (width <<8) * 15 >>> 4;

		sixteenthHeight  = height <<8 >>> 4;
		fifteenSixteenthsHeight = (height <<8) * 15 >>> 4;

   		// Set size of image buffer.
   		bufferWidth = width;
   		bufferHeight = height;

		// createImage returns null while the canvas is not displayable, and createBufferGraphics
		// then leaves offscreenGraphics unchanged.
		offscreenImage = createImage (bufferWidth, bufferHeight);

		createBufferGraphics ();
		Shoals.world.rebuildGrid ();
		Grid.allocateCells ();

		Display.refreshDisplay = true;
	}

	public static final void createBufferGraphics ()
	{
		if (offscreenImage != null)
		{
    		offscreenGraphics = offscreenImage.getGraphics ();
		}
	}

	@Override
    public final synchronized void update (Graphics g)
   	{
		observer = this;

		if (!Display.doubleBuffered)
		{
			// Without double buffering, drawing goes straight to the screen graphics, not to the
			// offscreen buffer.
			offscreenGraphics = g;
			Display.paintStatusBar (g);

			if (Shoals.commandCount != 0)
				Shoals.processCommands ();
		}

		size = getSize ();
		sizeWidth = size.width;
		sizeHeight = size.height;
		width = sizeWidth;
		height = sizeHeight;

		// lastWidth and lastHeight start at -1, so the first update always rebuilds the buffers.
		if ((width != lastWidth) || (height != lastHeight))
		{
			lastWidth = width;
			lastHeight = height;
			rebuildBuffers ();
		}

		drawX = 0;
		drawY = 0;

		// Show the offscreen image if double buffering is on, AND
		// we're at the appropriate frame, OR paused.
		if (Display.doubleBuffered && ((Display.frameCounter & Shoals.showMode) == 0 || Shoals.paused))
		{
			if (offscreenImage != null)
				g.drawImage (offscreenImage, drawX, drawY, this);
		}
	}

   	public final void paint (Graphics g)
   	{
	 	// Without double buffering, refresh the status bar.
		if (!Display.doubleBuffered)
		{
			Display.refreshDisplay = true;
			// Forces the status bar to show on the next repaint.
			Display.messageFrames = 1;
		}

		update (g);
	}

	public final void mouseReleased (MouseEvent e)
	{
		Shoals.hasPendingCommands = false;
		Shoals.queueCommand (4, e.getX () <<8, e.getY () <<8);
	}

	public final void mousePressed (MouseEvent e)
	{
		modifiers = e.getModifiers ();
		// hasPendingCommands stays true from the press until a release or a plain move clears it.
		Shoals.hasPendingCommands = true;
		Shoals.queueCommand (5, e.getX () <<8, e.getY () <<8);
	}

	public final void mouseDragged (MouseEvent e)
	{
		modifiers = e.getModifiers ();
		// Coordinates are kept in 8-bit fixed point, so pixel 10 becomes 2560.
		mouseX = e.getX () <<8;
		mouseY = e.getY () <<8;
		Shoals.queueCommand (2, e.getX () <<8, e.getY () <<8);
	}

	// A click follows its own press and release, which have already applied the tool.
	public final void mouseClicked (MouseEvent e)
	{
		modifiers = e.getModifiers ();
	}

	public final void mouseEntered (MouseEvent e)
	{
		Shoals.queueCommand (3, e.getX () <<8, e.getY () <<8);
	}

	public final void mouseExited (MouseEvent e)
	{
	}

	public final void mouseMoved (MouseEvent e)
	{
		Shoals.hasPendingCommands = false;
		mouseX = e.getX () <<8;
		mouseY = e.getY () <<8;
	}
}
