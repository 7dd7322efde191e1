/*
 * Renders a sphere into an ARGB pixel array and wraps it as an Image through MemoryImageSource and
 * createImage. Both render methods walk a square of size + 2 pixels. At each pixel they store
 * state such as shade, highlight, row and column in fields, then call computeBrightness, which
 * reads those fields, so its result is meaningful only inside those loops. renderRotating adds
 * random noise coefficients and two red spots placed by an angle, and those spots need initTables
 * to have filled the sine tables first. renderFlat uses zero coefficients and cuts out the centre
 * to leave a ring.
 */
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 * A Panel that builds a shaded sphere image with optional procedural noise,
 * two highlight spots placed according to an angle, and colour blending.
 * Workhorse method: renderRotating().
 */
public class ShadedSpherePanel extends Panel
{
    /**
     * Holds the result of the most recent render; each call replaces it.
     */
    public Image image;
    public int baseColor = 0x00f0c8c0;
    public static Hortensius32Fast rng = new Hortensius32Fast();
    public double lightAngle;
    public double lightSin, lightCos;
    public int noiseScale;
    public int noiseAmp = 48;
    public int size;
    public double coefColSq, coefRowSq, coefCross;
    public double scaleFactor, dx, dy, dz, shade, highlight, edgeDist;
    public int rowIndex, colIndex, brightness, pixelIndex;
    public static int noise;
    public static int distSq;
    public static int scratch;
    public int plainShading = 0;
    /**
     * Pixels closer than this many pixel units to the edge are blended toward the base colour.
     */
    public double rimStart = 0.9;
    public double darkFactor = 0.7;
    public int useAltLight = 0;
    public int useFlatLight = 0;
    public static int tableSize = 32;
    public static int tableMask = tableSize - 1;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int fixedBits = 8;
    public static int fixedOne = 1 << fixedBits;
    public static int lookupIndex;
    public static int cx, cy, orbitRadius, midRadius;
    public static int innerR2, midR2, outerR2;

    public static final void initTables()
    {
        sinTable = new int[tableSize];
        cosTable = new int[tableSize];
        scratch = 0;
        while (scratch < tableSize)
        {
            // Entry i holds 256 times the sine of i thirty-seconds of a turn, truncated toward
            // zero: entry 8 is 256 and entry 4 is 181.
            sinTable[scratch] = (int) (fixedOne * Math.sin(scratch * 2 * Math.PI / tableSize));
            cosTable[scratch] = (int) (fixedOne * Math.cos(scratch * 2 * Math.PI / tableSize));
            scratch++;
        }
    }

    public final void renderRotating(int size, int angle)
    {
        // angle counts thirty-seconds of a turn, shifted by 8, a quarter turn: angle 0 gives pi/2,
        // so lightSin is 1 and lightCos is about 0.
        lightAngle = (angle + 8) * 2 * Math.PI / 32.0;
        int blue = baseColor & 255;
        int green = (baseColor & 65280) >> 8;
        int red = (baseColor & 16711680) >> 16;
        this.size = size;
        lightSin = Math.sin(lightAngle);
        lightCos = Math.cos(lightAngle);
        // Noise bands widen with size but never drop below 6: size 40 gives 5, which is raised to
        // 6.
        noiseScale = this.size / 8;
        if (noiseScale < 6) { noiseScale = 6; }
        scaleFactor = 1280.0 * this.size;
        coefColSq = (rng.nextInt() & 127) / scaleFactor;
        // The discarded draw still advances the shared generator, so removing it would change the
        // coefficients that follow.
        rng.nextInt();
        coefRowSq = (rng.nextInt() & 127) / scaleFactor;
        coefCross = (rng.nextInt() & 511) / scaleFactor;
        // Adds a one-pixel border on each side: size 30 gives dim 32, centre 15.5 and radius 15.3.
        int dim = this.size + 2;
        int[] pixels = new int[dim * dim];
        double centre = dim / 2.0 - 0.5;
        double radius = centre - 0.2;
        double sqrt3 = Math.sqrt(3.0);
        pixelIndex = 0;
        rowIndex = 0;
        while (rowIndex < dim)
        {
            colIndex = 0;
            while (colIndex < dim)
            {
                double px = rowIndex - centre;
                double py = colIndex - centre;
                edgeDist = radius - Math.sqrt(px * px + py * py);
                if (edgeDist >= 0.0)
                {
                    // dz is the sphere's height at this point scaled by the square root of 3, and
                    // it is 0 where the difference under the root is not positive.
                    if ((dz = radius * radius - px * px - py * py) > 0.0) { dz = Math.sqrt(dz) * sqrt3; }
                    else { dz = 0.0; }
                    dx = px; dy = py;
                    // The divisor is sqrt 6 times a length with x and y weighted 0.88, and sqrt 6
                    // is the length of the light vector (-1, -1, 2), so shade behaves like a
                    // cosine. At the centre, shade is 2/sqrt 6, about 0.816, which gives highlight
                    // (0.816 - 0.75) * 2, about 0.13.
                    shade = Math.sqrt(6.0 * (0.88 * dx * dx + 0.88 * dy * dy + dz * dz));
                    if (useAltLight == 0) { shade = (2.0 * dz - dx - dy) / shade; }
                    else if (useFlatLight == 0) { shade = (1.85 * dz + dx + dy) / shade; }
                    else { shade = 0.0; }
                    if (shade > 0.75) { highlight = (shade - 0.75) * 2.0; } else { highlight = 0.0; }
                    if (edgeDist > rimStart)
                    {
                        brightness = computeBrightness();
                        pixels[pixelIndex] = 0xff000000 | (brightness << 16 | brightness << 8 | brightness);
                    }
                    else
                    {
                        // edgeDist is remapped to run from 0 at rimStart to 1 at the edge: with
                        // rimStart 0.9, a pixel 0.45 from the edge gets 0.5.
                        edgeDist = (rimStart - edgeDist) / rimStart;
                        double tint;
                        // The half toward low row and column takes the full base colour, and the
                        // other half takes darkFactor of it.
                        if (py + px < radius / 3.0) { tint = 1.0; } else { tint = darkFactor; }
                        brightness = computeBrightness();
                        // A linear mix of grey and tinted base colour with no clamp; each channel
                        // stays within 0 to 255 while tint is at most 1.
                        pixels[pixelIndex] = 0xff000000
                            | (int)((1.0 - edgeDist) * brightness + edgeDist * tint * red) << 16
                            | (int)((1.0 - edgeDist) * brightness + edgeDist * tint * green) << 8
                            | (int)((1.0 - edgeDist) * brightness + edgeDist * tint * blue);
                    }
                }
                else { pixels[pixelIndex] = 0; }
                if (!Shoals.hideDetails)
                {
                    // Two spots on a circle, an eighth of a turn either side of the angle
                    orbitRadius = (int)(centre * 2.0 / 3.0);
                    // The mask wraps out-of-range indices: angle 2 gives 6 here, and for the
                    // second spot 2 - 4 = -2 becomes 30.
                    lookupIndex = (angle + (tableSize >>> 3)) & tableMask;
                    cx = (int)((centre + 1.0) + ((sinTable[lookupIndex] * orbitRadius) >> fixedBits));
                    cy = (int)((centre + 1.0) + ((cosTable[lookupIndex] * orbitRadius) >> fixedBits));
                    // Size 30 gives squared radii 15, 22 and 45: solid red inside, then red fading
                    // to near-black, then near-black fading into the pixel beneath.
                    innerR2 = this.size * this.size / 60;
                    midR2 = this.size * this.size / 40;
                    outerR2 = this.size * this.size / 20;
                    distSq = (rowIndex - cx) * (rowIndex - cx) + (colIndex - cy) * (colIndex - cy);
                    // blendColor always returns an opaque value, so the halo also makes
                    // transparent pixels outside the sphere opaque.
                    if (distSq < innerR2) { pixels[pixelIndex] = 0xffff2020; }
                    else if (distSq < midR2) { pixels[pixelIndex] = blendColor(0x00ff2020, 0x00010101, (distSq - innerR2) * 100 / (midR2 - innerR2)); }
                    else if (distSq < outerR2) { pixels[pixelIndex] = blendColor(0x00010101, pixels[pixelIndex], (distSq - midR2) * 100 / (outerR2 - midR2)); }
                    lookupIndex = (angle - (tableSize >>> 3)) & tableMask;
                    cx = (int)((centre + 1.0) + ((sinTable[lookupIndex] * orbitRadius) >> fixedBits));
                    cy = (int)((centre + 1.0) + ((cosTable[lookupIndex] * orbitRadius) >> fixedBits));
                    innerR2 = this.size * this.size / 60;
                    midR2 = this.size * this.size / 40;
                    outerR2 = this.size * this.size / 20;
                    distSq = (rowIndex - cx) * (rowIndex - cx) + (colIndex - cy) * (colIndex - cy);
                    if (distSq < innerR2) { pixels[pixelIndex] = 0xffff2020; }
                    else if (distSq < midR2) { pixels[pixelIndex] = blendColor(0x00ff2020, 0x00010101, (distSq - innerR2) * 100 / (midR2 - innerR2)); }
                    else if (distSq < outerR2) { pixels[pixelIndex] = blendColor(0x00010101, pixels[pixelIndex], (distSq - midR2) * 100 / (outerR2 - midR2)); }
                }
                pixelIndex++;
                colIndex++;
            }
            rowIndex++;
        }
        image = createImage(new MemoryImageSource(dim, dim, ColorModel.getRGBdefault(), pixels, 0, dim));
    }

    public final void renderFlat(int size)
    {
        int blue = baseColor & 255;
        int green = (baseColor & 65280) >> 8;
        int red = (baseColor & 16711680) >> 16;
        this.size = size;
        // With lightSin, lightCos and every coefficient at 0, the noise sum is the constant 8000,
        // and 8000 % 48 is 32, so each shaded pixel gains exactly 32; the shared generator is not
        // touched.
        lightAngle = 0.0;
        lightSin = 0.0;
        lightCos = 0.0;
        noiseScale = 100;
        if (noiseScale < 6) { noiseScale = 6; }
        scaleFactor = 0.0;
        coefColSq = 0.0;
        coefRowSq = 0.0;
        coefCross = 0.0;
        int dim = this.size + 2;
        int[] pixels = new int[dim * dim];
        double centre = dim / 2.0 - 0.5;
        double radius = centre - 0.2;
        double sqrt3 = Math.sqrt(3.0);
        pixelIndex = 0;
        rowIndex = 0;
        while (rowIndex < dim)
        {
            colIndex = 0;
            while (colIndex < dim)
            {
                double px = rowIndex - centre;
                double py = colIndex - centre;
                edgeDist = radius - Math.sqrt(px * px + py * py);
                if (edgeDist >= 0.0)
                {
                    if ((dz = radius * radius - px * px - py * py) > 0.0) { dz = Math.sqrt(dz) * sqrt3; }
                    else { dz = 0.0; }
                    dx = px; dy = py;
                    shade = Math.sqrt(6.0 * (0.88 * dx * dx + 0.88 * dy * dy + dz * dz));
                    if (useAltLight == 0) { shade = (2.0 * dz - dx - dy) / shade; }
                    else if (useFlatLight == 0) { shade = (1.85 * dz + dx + dy) / shade; }
                    else { shade = 0.0; }
                    if (shade > 0.75) { highlight = (shade - 0.75) * 2.0; } else { highlight = 0.0; }
                    if (edgeDist > rimStart)
                    {
                        brightness = computeBrightness();
                        pixels[pixelIndex] = 0xff000000 | (brightness << 16 | brightness << 8 | brightness);
                    }
                    else
                    {
                        edgeDist = (rimStart - edgeDist) / rimStart;
                        double tint;
                        if (py + px < radius / 3.0) { tint = 1.0; } else { tint = darkFactor; }
                        brightness = computeBrightness();
                        pixels[pixelIndex] = 0xff000000
                            | (int)((1.0 - edgeDist) * brightness + edgeDist * tint * red) << 16
                            | (int)((1.0 - edgeDist) * brightness + edgeDist * tint * green) << 8
                            | (int)((1.0 - edgeDist) * brightness + edgeDist * tint * blue);
                    }
                }
                else { pixels[pixelIndex] = 0; }
                // Cut out the centre, leaving a ring that fades at its inner edge
                orbitRadius = (int)(centre * 48.0 / 64.0);
                midRadius = (int)(centre * 63.0 / 64.0);
                innerR2 = orbitRadius * orbitRadius;
                midR2 = midRadius * midRadius;
                // The ring centre is truncated to a whole pixel, half a pixel off the sphere
                // centre: size 30 gives 15 against 15.5, with inner radius 11 and outer radius 15.
                cx = (int) centre;
                cy = (int) centre;
                distSq = (rowIndex - cx) * (rowIndex - cx) + (colIndex - cy) * (colIndex - cy);
                // Inside the inner radius, pixels become fully transparent; between the two radii
                // they fade from near-black to the sphere shading.
                if (distSq < innerR2) { pixels[pixelIndex] = 0; }
                else if (distSq < midR2) { pixels[pixelIndex] = blendColor(0x00010101, pixels[pixelIndex], (distSq - innerR2) * 100 / (midR2 - innerR2)); }
                pixelIndex++;
                colIndex++;
            }
            rowIndex++;
        }
        image = createImage(new MemoryImageSource(dim, dim, ColorModel.getRGBdefault(), pixels, 0, dim));
    }

    /** Blends two RGB colours; percent runs from 0 (colA) to 100 (colB). The result is opaque. */
    public final int blendColor(int colA, int colB, int percent)
    {
        int redA = colA >>> 16 & 255;
        int redB = colB >>> 16 & 255;
        int greenA = colA >>> 8 & 255;
        int greenB = colB >>> 8 & 255;
        int blueA = colA & 255;
        // Integer division truncates toward zero: blending red 255 toward 1 at 50 gives 255 + 50 *
        // -254 / 100 = 128, and a percent outside 0 to 100 extrapolates.
        return 0xff000000
            | (redA + percent * (redB - redA) / 100) << 16
            | (greenA + percent * (greenB - greenA) / 100) << 8
            | (blueA + percent * ((colB & 255) - blueA) / 100);
    }

    private final int computeBrightness()
    {
        // At the centre pixel, shade is about 0.816 and highlight about 0.13, which gives 64 + 78
        // + 12, truncated to 155.
        brightness = (int)(64.0 + 96.0 * shade + highlight * 96.0);
        // With plainShading set, the value is returned without the clamp below.
        if (plainShading != 0) { return brightness; }
        // The linear part makes stripes along the light angle and the quadratic parts bend them;
        // the 8000 offset keeps the sum positive for moderate values, so the remainder below is
        // non-negative.
        noise = 8000 + (int)((rowIndex * lightSin + colIndex * lightCos + colIndex * colIndex * coefColSq + rowIndex * rowIndex * coefRowSq + rowIndex * colIndex * coefRowSq - rowIndex * colIndex * coefCross) * noiseAmp / noiseScale);
        distSq = noise % noiseAmp;
        // Remainders 0 to 6 become 48 - 8r, which gives each stripe a sharp bright edge: r = 2
        // gives 32, while other remainders add themselves.
        if (distSq <= noiseAmp / 8) { distSq = noiseAmp - distSq * 8; }
        brightness += distSq;
        if (brightness > 255) { brightness = 255; }
        if (brightness < 0) { brightness = 0; }
        return brightness;
    }
}
