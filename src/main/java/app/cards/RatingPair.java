package app.cards;

import app.core.GridMath;

import java.math.BigDecimal;

/**
 * A point of the grid: first is the latitude, second the longitude and kind the quadrant
 * (1 north-east, 2 north-west, 3 south-west, 4 south-east, see GridMath.quadrantOf).
 */
public class RatingPair {
    public final BigDecimal first;
    public final BigDecimal second;
    public final int kind;

    public RatingPair(BigDecimal first, BigDecimal second) {
        this(first, second, GridMath.quadrantOf(first, second));
    }

    public RatingPair(BigDecimal first, BigDecimal second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    // Distance in metres.
    public BigDecimal combine(RatingPair other) {
        return GridMath.distance(first, second, other.first, other.second);
    }

    // Distance in whole metres.
    public long distanceTo(RatingPair other) {
        return GridMath.roundHalfUp(combine(other));
    }

    // Eighth-of-a-circle direction towards other, -1 when both points coincide.
    public int rank(RatingPair other) {
        return GridMath.directionCode(first, second, other.first, other.second);
    }

    public boolean isSameAs(RatingPair other) {
        return other != null && kind == other.kind && first.compareTo(other.first) == 0 && second.compareTo(other.second) == 0;
    }
}
