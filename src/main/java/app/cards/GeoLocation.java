package app.cards;

import app.core.GridMath;

import java.math.BigDecimal;

/**
 * A RatingPair seen as a position on the map: latitude, longitude and direction are first,
 * second and kind under their geographic names.
 */
public class GeoLocation extends RatingPair {
    public final BigDecimal latitude;
    public final BigDecimal longitude;
    public final int direction;

    public GeoLocation(BigDecimal latitude, BigDecimal longitude) {
        this(latitude, longitude, GridMath.quadrantOf(latitude, longitude));
    }

    public GeoLocation(BigDecimal latitude, BigDecimal longitude, int direction) {
        super(latitude, longitude, direction);
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
    }

    // Degrees clockwise from north towards other.
    public Float bearingTo(GeoLocation other) {
        return GridMath.bearingAngle(latitude, longitude, other.latitude, other.longitude);
    }
}
