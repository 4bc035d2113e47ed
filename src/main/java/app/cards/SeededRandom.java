package app.cards;

import java.util.Random;

/**
 * A Random built from a fixed seed, so the same cell always draws the same values.
 */
public class SeededRandom extends Random {
    public SeededRandom(long seed) {
        super(seed);
    }

    // A new generator seeded from this one's next value, so draws taken from it leave this
    // sequence one step further on.
    public SeededRandom fork() {
        return new SeededRandom(nextLong());
    }
}
