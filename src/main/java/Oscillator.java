/**
 * Keeps a 16-bit phase that advance steps by rate, wrapping around, and sample returns the top
 * Boid.cacheBits bits of that phase. reset takes the phase from random.nextInt and sets the rate
 * to 2048, so a full cycle takes 32 advances.
 */
public class Oscillator {
    public char phase;
    public char rate;

    public static Hortensius32Fast random = new Hortensius32Fast();

    public Oscillator() {
        reset();
    }

    public final void reset() {
        initialize(2048);
    }

    public final void initialize(int rate) {
        phase = (char) random.nextInt();
        setRate((char) rate);
    }

    public final void setRate(char rate) {
        this.rate = rate;
    }

    public final char getRate() {
        return rate;
    }

    public final void advance() {
        phase += rate;
    }

    public final int sample() {
        return phase >>> 16 - Boid.cacheBits;
    }

    public final void jitterRate() {
        rate += random.nextInt() >> 24;
        // Because rate is an unsigned char, this test only replaces 0 with 1.
        if (rate < 1) rate = 1;
    }
}
