/*
 * Turns GPS fixes into a position inside a latitude/longitude grid, credits travelled distance and
 * moves the on-screen marker. processLocation is the entry point: it filters a fix by accuracy and
 * timing, averages the last few fixes into currentPoint, keeps a short trail, adds distance in
 * whole steps, then returns BaitManager.updateGridPosition(). updateMarkerPosition later reads
 * currentPoint together with BaitManager.gridX and gridY to place the marker, badges and edge
 * distances, and reset clears that state again. Cell height in latitude is the fixed unitDegrees,
 * while cell width in longitude comes from lookupFactor, which picks a factor from an ascending
 * table of latitude bounds filled once by the static initializer. The other helpers compute cell
 * edges, in-cell fractions, direction codes 0 to 7, bearings, great-circle interpolation and
 * repeatable random seeds, and all state is static and shared by every caller.
 */
package app.core;

import app.bait.GameData;

import app.cards.AppUtils;
import app.cards.GeoLocation;
import app.cards.RatingPair;
import app.cards.SeededRandom;

import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Abstract with only static members, so every field below is process-wide state shared by all
 * callers.
 */
public abstract class GridMath {
    /**
     * Sliding window of the last fixes accepted by processLocation, capped at three, oldest first.
     */
    public static List<Location> recentLocations = new ArrayList();
    /**
     * Timestamps in milliseconds of recorded fixes only, capped at three; element 0 is the oldest
     * and drives the 5000 ms spacing check.
     */
    public static List<Long> recentTimes = new ArrayList();

    /**
     * Trail of smoothed points, newest at index 0, capped at five; a point is only added once it
     * lies at least 20 from the newest entry.
     */
    private static List<GeoLocation> pointHistory = new ArrayList();
    /**
     * Size of one distance award: accumulatedDistance is paid out in multiples of this value.
     */
    private static BigDecimal stepThreshold = new BigDecimal("10");
    /**
     * Smallest delta between anchor samples that is added to accumulatedDistance; smaller deltas
     * are dropped.
     */
    private static BigDecimal minStepDelta = new BigDecimal("0.5");
    /**
     * Number of smoothed points seen since anchorPoint was last moved; reset to zero on every
     * fifth sample.
     */
    private static int sampleCount = 0;
    private static GeoLocation anchorPoint = null;
    /**
     * Carries the remainder below stepThreshold between awards, so distance is never lost across
     * calls.
     */
    private static BigDecimal accumulatedDistance = new BigDecimal("0");
    /**
     * Latitude bounds in ascending order; nextThreshold, previousThreshold and lookupFactor scan
     * it from the start and rely on that order.
     */
    private static final List distanceSteps = new ArrayList();
    /**
     * Keyed by the very BigDecimal instances stored in distanceSteps, so lookups by list element
     * always find an entry.
     */
    private static final Map stepFactors = new HashMap();
    /**
     * Height of one grid cell in latitude degrees, and the base factor for the lowest latitude
     * band.
     */
    public static final BigDecimal unitDegrees = new BigDecimal("0.0045");
    /**
     * Compared with 100 times the smaller axis distance divided by the larger one in
     * directionCode.
     */
    public static final BigDecimal ratioLimit = new BigDecimal("41.4213562373095");
    /**
     * Bearing between the last two raw fixes, or null when they are under 5 apart or there is no
     * previous fix.
     */
    public static Float lastSpacing = null;
    /**
     * Average of recentLocations; stays null until the first accepted fix and after reset.
     */
    public static GeoLocation currentPoint = null;
    /**
     * Translation the overlay last animated to, used as the start of the next TranslateAnimation
     * so moves continue from where the marker sits.
     */
    private static float lastOffsetX = 0.0f;
    private static float lastOffsetY = 0.0f;
    /**
     * Read lazily from the options on the first processLocation call and cached; reset leaves it
     * set.
     */
    public static Boolean isMetric = null;

    static {
        initThresholds();
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0]; new
     * BigDecimal(float) keeps the float's exact binary value, so results carry many digits.
     */
    public static BigDecimal distance(BigDecimal lat1, BigDecimal lon1, BigDecimal lat2, BigDecimal lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1.doubleValue(), lon1.doubleValue(), lat2.doubleValue(), lon2.doubleValue(), results);
        return new BigDecimal(results[0]);
    }

    /**
     * Twenty-one bounds in ascending order, each paired with a growing factor; the last bound is
     * 90, so any valid latitude falls below some entry except exactly ±90.
     */
    private static void initThresholds() {
        BigDecimal threshold = new BigDecimal("14.8275");
        distanceSteps.add(threshold);
        stepFactors.put(threshold, new BigDecimal("0.0045"));
        BigDecimal threshold2 = new BigDecimal("33.8805");
        distanceSteps.add(threshold2);
        stepFactors.put(threshold2, new BigDecimal("0.005"));
        BigDecimal threshold3 = new BigDecimal("46.5615");
        distanceSteps.add(threshold3);
        stepFactors.put(threshold3, new BigDecimal("0.006"));
        BigDecimal threshold4 = new BigDecimal("52.3980");
        distanceSteps.add(threshold4);
        stepFactors.put(threshold4, new BigDecimal("0.0072"));
        BigDecimal threshold5 = new BigDecimal("56.7225");
        distanceSteps.add(threshold5);
        stepFactors.put(threshold5, new BigDecimal("0.0075"));
        BigDecimal threshold6 = new BigDecimal("61.7670");
        distanceSteps.add(threshold6);
        stepFactors.put(threshold6, new BigDecimal("0.009"));
        BigDecimal threshold7 = new BigDecimal("65.7360");
        distanceSteps.add(threshold7);
        stepFactors.put(threshold7, new BigDecimal("0.01"));
        BigDecimal threshold8 = new BigDecimal("70.3575");
        distanceSteps.add(threshold8);
        stepFactors.put(threshold8, new BigDecimal("0.012"));
        BigDecimal threshold9 = new BigDecimal("74.1105");
        distanceSteps.add(threshold9);
        stepFactors.put(threshold9, new BigDecimal("0.015"));
        BigDecimal threshold10 = new BigDecimal("76.3290");
        distanceSteps.add(threshold10);
        stepFactors.put(threshold10, new BigDecimal("0.018"));
        BigDecimal threshold11 = new BigDecimal("77.7915");
        distanceSteps.add(threshold11);
        stepFactors.put(threshold11, new BigDecimal("0.02"));
        BigDecimal threshold12 = new BigDecimal("79.4655");
        distanceSteps.add(threshold12);
        stepFactors.put(threshold12, new BigDecimal("0.024"));
        BigDecimal threshold13 = new BigDecimal("82.1385");
        distanceSteps.add(threshold13);
        stepFactors.put(threshold13, new BigDecimal("0.03"));
        BigDecimal threshold14 = new BigDecimal("83.9295");
        distanceSteps.add(threshold14);
        stepFactors.put(threshold14, new BigDecimal("0.04"));
        BigDecimal threshold15 = new BigDecimal("85.2930");
        distanceSteps.add(threshold15);
        stepFactors.put(threshold15, new BigDecimal("0.05"));
        BigDecimal threshold16 = new BigDecimal("86.0760");
        distanceSteps.add(threshold16);
        stepFactors.put(threshold16, new BigDecimal("0.06"));
        BigDecimal threshold17 = new BigDecimal("86.8635");
        distanceSteps.add(threshold17);
        stepFactors.put(threshold17, new BigDecimal("0.075"));
        BigDecimal threshold18 = new BigDecimal("87.2910");
        distanceSteps.add(threshold18);
        stepFactors.put(threshold18, new BigDecimal("0.09"));
        BigDecimal threshold19 = new BigDecimal("87.5745");
        distanceSteps.add(threshold19);
        stepFactors.put(threshold19, new BigDecimal("0.1"));
        BigDecimal threshold20 = new BigDecimal("88.4295");
        distanceSteps.add(threshold20);
        stepFactors.put(threshold20, new BigDecimal("0.15"));
        BigDecimal threshold21 = new BigDecimal("90");
        distanceSteps.add(threshold21);
        stepFactors.put(threshold21, new BigDecimal("0.18"));
    }

    /**
     * Rounds half up to a whole number first, then to the nearest 5: 22.4 becomes 22, 22/5.0 =
     * 4.4, rounded 4, giving 20; 23 gives 4.6, rounded 5, giving 25.
     */
    private static long roundToNearest5(BigDecimal value) {
        return Math.round(value.setScale(0, 4).longValue() / 5.0) * 5;
    }

    /**
     * Returns the first bound strictly above |value|, or the last bound (90) when none is. For 50
     * the scan passes 14.8275, 33.8805 and 46.5615 and returns 52.3980.
     */
    public static BigDecimal nextThreshold(BigDecimal value) {
        int i = 0;
        while (true) {
            List list = distanceSteps;
            if (i >= list.size()) {
                List list2 = distanceSteps;
                return (BigDecimal) list2.get(list2.size() - 1);
            } else if (value.abs().compareTo((BigDecimal) distanceSteps.get(i)) < 0) {
                return (BigDecimal) distanceSteps.get(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Returns the bound just below the one nextThreshold would pick: 0 when |value| is under the
     * first bound, the second-to-last bound (88.4295) when |value| is 90 or more. For 50 it
     * returns 46.5615.
     */
    public static BigDecimal previousThreshold(BigDecimal value) {
        int i = 0;
        while (true) {
            List list = distanceSteps;
            if (i >= list.size()) {
                List list2 = distanceSteps;
                return (BigDecimal) list2.get(list2.size() - 2);
            } else if (value.abs().compareTo((BigDecimal) distanceSteps.get(i)) < 0) {
                if (i == 0) {
                    return new BigDecimal("0");
                }
                return (BigDecimal) distanceSteps.get(i - 1);
            } else {
                i++;
            }
        }
    }

    /**
     * Needs currentPoint to be set, because the longitude factor is taken from its latitude band.
     * Zone types 1 and 2 mirror the longitude as 1 - lon, zone types 2 and 3 turn latitude into
     * lat - 1; the cell indices from BaitManager are then added before scaling. Example with zone
     * type 0, longitude 0.25 and gridX 100: (-0.25 + 100) × 0.0045 = 0.448875.
     */
    public static GeoLocation buildPoint(float latitude, float longitude) {
        BigDecimal y;
        BigDecimal y2;
        BigDecimal lat = BigDecimal.valueOf((double) latitude);
        BigDecimal lon = BigDecimal.valueOf((double) longitude);
        int i = BaitManager.zoneType;
        if (i == 1 || i == 2) {
            y = new BigDecimal("1").subtract(lon);
        } else {
            y = lon.negate();
        }
        BigDecimal lonOffset = y.add(new BigDecimal(BaitManager.gridX.longValue()));
        BigDecimal lonDegrees = unitDegrees.multiply(lonOffset);

        if (i == 3 || i == 2) {
            y2 = new BigDecimal("1").subtract(lat).negate();
        } else {
            y2 = lat;
        }
        // The cell width in degrees depends on the latitude band of the current point
        BigDecimal latAdjust = y2.add(new BigDecimal(BaitManager.gridY.longValue()));
        BigDecimal latDegrees = lookupFactor(currentPoint.latitude).multiply(latAdjust);
        return new GeoLocation(lonDegrees, latDegrees);
    }

    /**
     * Returns -1 when the two points coincide, otherwise a code 0 to 7 chosen from the quadrant of
     * point 2 relative to point 1 and whether the smaller axis distance is small against the
     * larger one.
     */
    public static int directionCode(BigDecimal lat1, BigDecimal lon1, BigDecimal lat2, BigDecimal lon2) {
        boolean latDiffer;
        int dir;
        BigDecimal zero = new BigDecimal("0");
        // Both distances are measured from point 1 along one axis only: dLon keeps lat1 fixed,
        // dLat keeps lon1 fixed.
        BigDecimal dLon = distance(lat1, lon1, lat1, lon2);
        BigDecimal dLat = distance(lat1, lon1, lat2, lon1);

        if (dLon.compareTo(zero) <= 0 && dLat.compareTo(zero) <= 0) {
            return -1;
        }

        // True when the east-west distance dominates.
        latDiffer = dLon.compareTo(dLat) > 0;
        boolean nearCardinal = false;

        // The divide only runs when the divisor is positive, so equal or zero distances never
        // reach it. Example: dLon 100, dLat 30 gives 30 × 100 / 100 = 30, below ratioLimit, so
        // nearCardinal is true; with dLat 50 the ratio is 50 and it stays false.
        if ((latDiffer && dLon.compareTo(zero) > 0 && dLat.multiply(new BigDecimal("100")).divide(dLon, 5, RoundingMode.CEILING).compareTo(ratioLimit) < 0) ||
            (!latDiffer && dLat.compareTo(zero) > 0 && dLon.multiply(new BigDecimal("100")).divide(dLat, 5, RoundingMode.CEILING).compareTo(ratioLimit) < 0)) {
            nearCardinal = true;
        }

        // Ties count as the non-negative side, so an equal latitude or longitude falls into
        // quadrant 1, 2 or 4 rather than 3.
        int quadrant;
        if (lat2.compareTo(lat1) >= 0 && lon2.compareTo(lon1) >= 0) {
            quadrant = 1;
        } else if (lat2.compareTo(lat1) >= 0) {
            quadrant = 2;
        } else if (lon2.compareTo(lon1) >= 0) {
            quadrant = 4;
        } else {
            quadrant = 3;
        }

        // Example: quadrant 1, dLon 100 and dLat 30 give latDiffer and nearCardinal, so the code
        // is 2; with dLat 50 it is 1. A dominant axis with nearCardinal picks 0, 2, 4 or 6,
        // otherwise the diagonal 1, 3, 5 or 7.
        switch (quadrant) {
            case 1:
                if (latDiffer) {
                    dir = nearCardinal ? 2 : 1;
                } else {
                    dir = nearCardinal ? 0 : 1;
                }
                break;
            case 2:
                if (latDiffer) {
                    dir = nearCardinal ? 6 : 7;
                } else {
                    dir = nearCardinal ? 0 : 7;
                }
                break;
            case 3:
                if (latDiffer) {
                    dir = nearCardinal ? 6 : 5;
                } else {
                    dir = nearCardinal ? 4 : 5;
                }
                break;
            default:
                if (latDiffer) {
                    dir = nearCardinal ? 2 : 3;
                } else {
                    dir = nearCardinal ? 4 : 3;
                }
                break;
        }

        return dir;
    }
    

    /**
     * Approximates the angle from the ratio of the axis distances, scaled by 45 around a base of
     * 0, 90, 180 or 270. Points that coincide make dLon zero and the divide throws
     * ArithmeticException. Example: point 2 north-east, dLon 100, dLat 50 gives 90 + (-45 × 0.5) =
     * 67.5.
     */
    public static float bearingAngle(BigDecimal lat1, BigDecimal lon1, BigDecimal lat2, BigDecimal lon2) {
        float baseAngle;
        float scale;
        BigDecimal dLon = distance(lat1, lon1, lat1, lon2);
        BigDecimal dLat = distance(lat1, lon1, lat2, lon1);

        int lonSign = lon2.compareTo(lon1) >= 0 ? 1 : -1;
        int latSign = lat2.compareTo(lat1) >= 0 ? 1 : -1;

        // Dividing by the larger distance keeps the ratio at most 1, so the offset from the base
        // angle stays within ±45.
        if (dLon.compareTo(dLat) >= 0) {
            scale = lonSign * -45.0f * latSign * dLat.divide(dLon, 5, RoundingMode.CEILING).floatValue();
            baseAngle = lonSign > 0 ? 90.0f : 270.0f;
        } else {
            scale = 45.0f * lonSign * latSign * dLon.divide(dLat, 5, RoundingMode.CEILING).floatValue();
            baseAngle = latSign > 0 ? 0.0f : 180.0f;
        }
        return baseAngle + scale;
    }

    /**
     * Quadrants 1 and 4 add one to the index before scaling by the latitude band factor. Example:
     * latitude 40 falls below 46.5615, factor 0.006, so quadrant 1 with index 10 gives 0.006 × 11
     * = 0.066.
     */
    public static BigDecimal scaledDistance(int quadrant, long index, BigDecimal latitude) {
        long adjusted = (quadrant == 1 || quadrant == 4) ? index + 1 : index;
        return lookupFactor(latitude).multiply(new BigDecimal(adjusted));
    }

    /**
     * Builds a repeatable SeededRandom from a coordinate pair, since java.util.Random with the
     * same seed yields the same sequence.
     */
    public static SeededRandom seedFor(BigDecimal lat, BigDecimal lon, int quadrant, long extra) {
        // Keeps four decimals and intValue drops the rest toward zero: 12.34567 becomes 123456.
        long latKey = lat.movePointRight(4).intValue();
        long lonKey = lon.movePointRight(4).intValue();

        // Both keys zero cannot feed the product below, so the seed falls back to quadrant plus
        // extra.
        if (latKey == 0 && lonKey == 0) {
            return new SeededRandom((long)quadrant + extra);
        }

        // A single zero key is replaced by a value from a fixed-seed Random chosen by side, so
        // keys on either side of a zero axis still differ.
        if (latKey == 0) {
            boolean north = quadrant == 1 || quadrant == 2;
            latKey = north ? new Random(2L).nextInt(Integer.MAX_VALUE) : new Random(12L).nextInt(Integer.MAX_VALUE);
        } else if (lonKey == 0) {
            boolean east = quadrant == 1 || quadrant == 4;
            lonKey = east ? new Random(4L).nextInt(Integer.MAX_VALUE) : new Random(6L).nextInt(Integer.MAX_VALUE);
        }

        // Adding 1 keeps each factor at least 1, so the product is never zero; each is below 2^31,
        // so their product fits in a long.
        long latSeed = new Random(latKey).nextInt(Integer.MAX_VALUE) + 1L;
        long lonSeed = new Random(lonKey).nextInt(Integer.MAX_VALUE) + 1L;
        // Combine the seeds of both axes with the extra value
        return new SeededRandom(latSeed * lonSeed + extra);
    }

    /**
     * Picks the quadrant from the reference point; a null reference gives quadrant -1, which
     * seedFor uses as is.
     */
    public static SeededRandom seedForQuadrant(BigDecimal lat, BigDecimal lon, BigDecimal refLat, BigDecimal refLon, long extra) {
        int quadrant = quadrantOf(refLat, refLon);
        return seedFor(lat, lon, quadrant, extra);
    }

    /**
     * Finds the point along the great circle from start toward end, with radius scaling the
     * angular distance: 0.5 gives the halfway point and 1 returns end. RatingPair.first is read as
     * latitude and second as longitude, in degrees.
     */
    public static GeoLocation destinationPoint(RatingPair start, RatingPair end, double radius) {
        double lat1 = Math.toRadians(start.first.doubleValue());
        double lon1 = Math.toRadians(start.second.doubleValue());
        double lat2 = Math.toRadians(end.first.doubleValue());
        double dLon = Math.toRadians(end.second.doubleValue()) - lon1;

        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);
        double sinLat2 = Math.sin(lat2);
        double cosLat2 = Math.cos(lat2);
        double cosDLon = Math.cos(dLon);

        // Central angle by the spherical law of cosines, and initial bearing from start toward
        // end.
        double angularDistance = Math.acos(sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosDLon);
        double bearing = Math.atan2(Math.sin(dLon) * cosLat2,
                cosLat1 * sinLat2 - sinLat1 * cosLat2 * cosDLon);

        // The scaled angle is used directly in radians in the destination formula that follows.
        double distance = angularDistance * radius;
        double sinAngularDistance = Math.sin(distance);
        double cosAngularDistance = Math.cos(distance);
        double resultLat = Math.asin(sinLat1 * cosAngularDistance +
                cosLat1 * sinAngularDistance * Math.cos(bearing));
        double resultLon = lon1 + Math.atan2(
                Math.sin(bearing) * sinAngularDistance * cosLat1,
                cosAngularDistance - sinLat1 * Math.sin(resultLat));

        double latDeg = Math.toDegrees(resultLat);
        double lonDeg = Math.toDegrees(resultLon);

        // Clamps latitude to ±90 and brings longitude into (-180, 180], so 190 becomes -170.
        if (latDeg > 90.0) latDeg = 90.0;
        if (latDeg < -90.0) latDeg = -90.0;

        while (lonDeg > 180.0) lonDeg -= 360.0;
        while (lonDeg <= -180.0) lonDeg += 360.0;

        return new GeoLocation(new BigDecimal(Double.toString(latDeg)),
                new BigDecimal(Double.toString(lonDeg)));
    }

    /**
     * Factor of the first bound strictly above |latitude|, or the last factor (0.18) at ±90 and
     * beyond. Example: 10 gives 0.0045, while exactly 14.8275 is not below its own bound and gives
     * 0.005.
     */
    public static BigDecimal lookupFactor(BigDecimal latitude) {
        int i = 0;
        while (true) {
            List list = distanceSteps;
            if (i >= list.size()) {
                List list2 = distanceSteps;
                return (BigDecimal) stepFactors.get(list2.get(list2.size() - 1));
            } else if (latitude.abs().compareTo((BigDecimal) distanceSteps.get(i)) < 0) {
                // Return lookups to grow distance multipliers as threshold values increase
                return (BigDecimal) stepFactors.get(distanceSteps.get(i));
            } else {
                i++;
            }
        }
    }

    /**
     * Returns an unbounded angle so callers can rotate the short way; Java's % keeps the sign of
     * the dividend. Example: start 350, target 10 gives diff -340, corrected to +20, returning
     * 370.
     */
    public static float shortestAngleTo(float startAngle, float targetAngle) {
        // Rotate by the smallest delta between the two angles
        float normalizedStart = startAngle % 360.0f;
        float normalizedTarget = targetAngle % 360.0f;
        float diff = normalizedTarget - normalizedStart;

        if (Math.abs(diff) > 180.0f) {
            diff = (diff > 0.0f) ? diff - 360.0f : diff + 360.0f;
        }

        // If startAngle + diff would pass the float range, the target itself is returned instead
        // of overflowing.
        if ((diff > 0.0f && startAngle > Float.MAX_VALUE - diff) ||
            (diff < 0.0f && startAngle < -Float.MAX_VALUE - diff)) {
            return targetAngle;
        }

        return startAngle + diff;
    }

    /**
     * Upper latitude edge of cell index: quadrants 1 and 2 add one. Example: quadrant 1, index
     * 8889 gives 0.0045 × 8890 = 40.005.
     */
    public static BigDecimal offsetDegrees(int quadrant, long index) {
        long adjusted = (quadrant == 1 || quadrant == 2) ? index + 1 : index;
        return unitDegrees.multiply(new BigDecimal(adjusted));
    }

    /**
     * Absolute latitude distance from the point to its upper cell edge, using the point's own kind
     * as the quadrant.
     */
    public static BigDecimal latitudeError(RatingPair point, long index) {
        return point.first.subtract(offsetDegrees(point.kind, index)).abs();
    }

    /**
     * Example: latitude 40.0027, quadrant 1, index 8889: |40.0027 - 40.005| = 0.0023, and 0.0023 /
     * 0.0045 rounded up to five places gives 0.51112.
     */
    public static float latitudeErrorPx(RatingPair point, long index) {
        // Position within the cell as a fraction of the cell height
        return latitudeError(point, index).divide(unitDegrees, 5, RoundingMode.CEILING).floatValue();
    }

    /**
     * Null coordinates yield -1; zero counts as non-negative, so (0, 0) is quadrant 1.
     */
    public static int quadrantOf(BigDecimal lat, BigDecimal lon) {
        if (lat == null || lon == null) {
            return -1;
        }
        BigDecimal zero = new BigDecimal("0");
        if (lat.compareTo(zero) >= 0 && lon.compareTo(zero) >= 0) {
            return 1;
        }
        if (lat.compareTo(zero) >= 0) {
            return 2;
        }
        return lon.compareTo(zero) >= 0 ? 4 : 3;
    }

    /**
     * HALF_UP rounds ties away from zero: 2.5 gives 3 and -2.5 gives -3.
     */
    public static long roundHalfUp(BigDecimal value) {
        return value.setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * Counterpart of offsetDegrees for the lower latitude edge: quadrants 3 and 4 subtract one
     * from the index instead of the others adding one.
     */
    public static BigDecimal lowerOffsetDegrees(int quadrant, long index) {
        long adjusted = (quadrant == 3 || quadrant == 4) ? index - 1 : index;
        return unitDegrees.multiply(new BigDecimal(adjusted));
    }

    /**
     * Lower longitude edge, scaled by the latitude band factor; quadrants 2 and 3 subtract one
     * from the index.
     */
    public static BigDecimal lowerOffsetMeters(int quadrant, long index, BigDecimal latitude) {
        long adjusted = (quadrant == 2 || quadrant == 3) ? index - 1 : index;
        return lookupFactor(latitude).multiply(new BigDecimal(adjusted));
    }

    /**
     * Absolute longitude distance from the point to the lower longitude edge, with the band taken
     * from the point's own latitude.
     */
    public static BigDecimal longitudeError(RatingPair point, long index) {
        return point.second.subtract(lowerOffsetMeters(point.kind, index, point.first)).abs();
    }

    public static float longitudeErrorPx(RatingPair point, long index) {
        // The cell width in longitude depends on the latitude of the point
        return longitudeError(point, index).divide(lookupFactor(point.first), 5, RoundingMode.CEILING).floatValue();
    }

    /**
     * Returns null when the fix is dropped, otherwise the result of
     * BaitManager.updateGridPosition(). Must be fed fixes in time order, because the timing check
     * and the averaging window assume the latest fix is the newest.
     */
    public static Boolean processLocation(Location location, long timestampMs, boolean shouldRecord) {
        if (isMetric == null) {
            // Cached on the first call, so later option changes are not seen here.
            isMetric = GameData.getOptionIndex(OptionsActivity.locationTrackKey) == 1;
        }

        // getAccuracy is a radius in metres; when isMetric is false, fixes worse than 500 m are
        // dropped.
        boolean qualifies = isMetric || (double) location.getAccuracy() <= 500.0d;
        if (!qualifies) {
            return null;
        }

        boolean needsInterval = false;
        // Unrecorded fixes are dropped while the oldest recorded timestamp is 5000 ms old or less;
        // recorded fixes always pass this check.
        if (!shouldRecord && !recentTimes.isEmpty()) {
            needsInterval = (timestampMs - recentTimes.get(0)) <= 5000;
        }

        if (needsInterval) {
            return null;
        }

        if (recentLocations.size() > 0) {
            Location last = recentLocations.get(recentLocations.size() - 1);
            GeoLocation currentLocation = new GeoLocation(new BigDecimal(Double.toString(location.getLatitude())),
                    new BigDecimal(Double.toString(location.getLongitude())));
            GeoLocation previousLocation = new GeoLocation(new BigDecimal(Double.toString(last.getLatitude())),
                    new BigDecimal(Double.toString(last.getLongitude())));
            // Compared against the raw previous fix, not the smoothed point. A jump of 1000 or
            // more discards the averaging window and the pending distance so old fixes do not pull
            // the average.
            long gap = previousLocation.distanceTo(currentLocation);
            if (gap >= 1000) {
                // Reset the fix history after a large jump
                recentLocations = new ArrayList();
                recentTimes = new ArrayList();
                sampleCount = 0;
                anchorPoint = null;
                accumulatedDistance = new BigDecimal("0");
            } else if (gap >= 5) {
                // Track bearing between fixes when movement is small but meaningful
                lastSpacing = previousLocation.bearingTo(currentLocation);
            } else {
                lastSpacing = null;
            }
        } else {
            lastSpacing = null;
        }

        // Called on every accepted fix, after lastSpacing has been updated.
        MainActivity.refreshHeading();

        // Window of three: adding a fourth drops the oldest, so the average below covers at most
        // the three newest fixes.
        recentLocations.add(location);
        if (recentLocations.size() > 3) {
            recentLocations.remove(0);
        }
        if (shouldRecord) {
            recentTimes.add(timestampMs);
            if (recentTimes.size() > 3) {
                recentTimes.remove(0);
            }
        }

        // Double.toString keeps the short decimal form, so the sums do not pick up binary noise.
        // Example: 10.0, 10.00003 and 10.00006 average to 10.00003000 at scale 8.
        BigDecimal latSum = new BigDecimal(Double.toString(recentLocations.get(0).getLatitude()));
        BigDecimal lonSum = new BigDecimal(Double.toString(recentLocations.get(0).getLongitude()));

        for (int i = 1; i < recentLocations.size(); i++) {
            latSum = latSum.add(new BigDecimal(Double.toString(recentLocations.get(i).getLatitude())));
            lonSum = lonSum.add(new BigDecimal(Double.toString(recentLocations.get(i).getLongitude())));
        }

        // Smooth out recent fixes before publishing the current point
        BigDecimal avgLatitude = latSum.divide(new BigDecimal(recentLocations.size()), 8, RoundingMode.HALF_UP);
        BigDecimal avgLongitude = lonSum.divide(new BigDecimal(recentLocations.size()), 8, RoundingMode.HALF_UP);

        currentPoint = new GeoLocation(avgLatitude, avgLongitude);
        // kind below 3 is passed on as the hemisphere flag, and the area alpha is restored on each
        // accepted fix.
        boolean mapEast = currentPoint.kind < 3;
        AppPrefs.setLastHemisphere(mapEast);
        MainActivity.restoreAreaAlpha();

        if (pointHistory.isEmpty() || pointHistory.get(0).distanceTo(currentPoint) >= 20) {
            // Keep a short trail of recent points
            pointHistory.add(0, currentPoint);
            if (pointHistory.size() > 5) {
                pointHistory.remove(pointHistory.size() - 1);
            }
        }

        // The first smoothed point only sets the anchor; distance is measured from the fifth point
        // after it.
        if (anchorPoint == null) {
            anchorPoint = currentPoint;
        } else {
            sampleCount++;
            // Every fifth sample compares the anchor with the current point and then moves the
            // anchor, even when the delta is too small to count.
            if (sampleCount >= 5) {
                BigDecimal delta = anchorPoint.combine(currentPoint);
                // Ignore deltas below the minimum before adding distance
                if (delta.compareTo(minStepDelta) >= 0) {
                    // Pays out whole multiples of stepThreshold and keeps the rest: 23.7 awards 20
                    // and leaves 3.7.
                    accumulatedDistance = accumulatedDistance.add(delta);
                    if (accumulatedDistance.compareTo(stepThreshold) >= 0) {
                        int awarded = 0;
                        while (accumulatedDistance.compareTo(stepThreshold) >= 0) {
                            accumulatedDistance = accumulatedDistance.subtract(stepThreshold);
                            awarded += stepThreshold.intValue();
                        }
                        if (awarded > 0) {
                            GameData.addDistance(CalendarUtils.getCurrentFields(), awarded);
                            long[] distances = GameData.splitDuration(GameData.getCurrentMillis());
                            MainActivity.updateDistance(distances[0], distances[1], 0L);
                            MainActivity.updateBallCount();
                        }
                    }
                }
                // Restarts the five-sample count from the current point.
                sampleCount = 0;
                anchorPoint = currentPoint;
            }
        }

        return BaitManager.updateGridPosition();
    }

    /**
     * Does nothing before the first accepted fix. Reads currentPoint and the cell indices
     * BaitManager.gridX and gridY, so both must describe the same cell for the fractions to fall
     * within 0 to 1.
     */
    public static void updateMarkerPosition(boolean animate) {
        if (currentPoint == null) {
            return;
        }

        // Horizontal fraction comes from the longitude index gridY, vertical from the latitude
        // index gridX.
        float lonOffset = longitudeErrorPx(currentPoint, BaitManager.gridY);
        float latOffset = latitudeErrorPx(currentPoint, BaitManager.gridX);
        BigDecimal lowerMeters = lowerOffsetMeters(currentPoint.kind, BaitManager.gridY, currentPoint.latitude);
        BigDecimal higherMeters = scaledDistance(currentPoint.kind, BaitManager.gridY, currentPoint.latitude);
        BigDecimal upperDegrees = offsetDegrees(currentPoint.kind, BaitManager.gridX);
        BigDecimal lowerDegrees = lowerOffsetDegrees(currentPoint.kind, BaitManager.gridX);

        // Four edge distances in metres: the first two run along the current latitude to the two
        // longitude edges, the last two along the current longitude to the two latitude edges.
        BigDecimal latMetric = distance(currentPoint.latitude, currentPoint.longitude, currentPoint.latitude, lowerMeters);
        BigDecimal lonMetric = distance(currentPoint.latitude, currentPoint.longitude, currentPoint.latitude, higherMeters);
        BigDecimal upperLatDistance = distance(currentPoint.latitude, currentPoint.longitude, upperDegrees, currentPoint.longitude);
        BigDecimal lowerLatDistance = distance(currentPoint.latitude, currentPoint.longitude, lowerDegrees, currentPoint.longitude);

        // Option index 1 switches the displayed distances from metres to yards.
        if (GameData.getOptionIndex(OptionsActivity.measureSystemKey) == 1) {
            upperLatDistance = AppUtils.metersToYardsDecimal(upperLatDistance);
            lowerLatDistance = AppUtils.metersToYardsDecimal(lowerLatDistance);
            latMetric = AppUtils.metersToYardsDecimal(latMetric);
            lonMetric = AppUtils.metersToYardsDecimal(lonMetric);
        }

        // Distances to the edges of the current grid cell
        MainActivity.setStatsText(String.valueOf(roundToNearest5(upperLatDistance)),
                String.valueOf(roundToNearest5(lowerLatDistance)),
                String.valueOf(roundToNearest5(latMetric)),
                String.valueOf(roundToNearest5(lonMetric)));

        // Subtracts half the marker size so the marker is centred on the point; markerW / 2 is
        // integer division.
        int markerW = MainActivity.circleSize;
        float targetX = lonOffset * MainActivity.areaView.getWidth() - markerW / 2;
        float targetY = latOffset * MainActivity.areaView.getHeight() - markerW / 2;

        Animation translate = new TranslateAnimation(lastOffsetX, targetX, lastOffsetY, targetY);
        // Zero duration when the flag is true or the overlay is not visible (0 is View.VISIBLE);
        // otherwise a 210 ms move.
        translate.setDuration((animate || MainActivity.overlayLayout.getVisibility() != 0) ? 0L : 210L);
        // Keeps the overlay at the end position after the animation, which is why lastOffsetX and
        // lastOffsetY are stored as the next start.
        translate.setFillAfter(true);
        MainActivity.overlayLayout.startAnimation(translate);
        lastOffsetX = targetX;
        lastOffsetY = targetY;

        // Visibility changes are posted to the UI thread.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.gpsWarningText.setVisibility(View.INVISIBLE);
                MainActivity.overlayLayout.setVisibility(View.VISIBLE);
            }
        });

        // Badge slots 0 to 3 show trail entries 1 to 4; entry 0 is the newest trail point and is
        // skipped. With an empty trail the bound is -1 and no slot is touched.
        for (int i = 0; i < 4 && i < pointHistory.size() - 1; i++) {
            // Show the recent trail points that lie in the current cell
            GeoLocation point = pointHistory.get(i + 1);
            // A trail point gets a badge only if it has the same kind and lies within the four
            // edges of the current cell.
            if (point.kind == currentPoint.kind &&
                    point.latitude.compareTo(upperDegrees) <= 0 &&
                    point.latitude.compareTo(lowerDegrees) >= 0 &&
                    point.longitude.compareTo(lowerMeters) >= 0 &&
                    point.longitude.compareTo(higherMeters) <= 0) {
                float historyLon = longitudeErrorPx(point, BaitManager.gridY);
                float historyLat = latitudeErrorPx(point, BaitManager.gridX);
                MainActivity.areaView.addBadge(i, historyLon, historyLat);
            } else {
                MainActivity.areaView.removeBadge(i);
            }
        }

        MainActivity.areaView.invalidateThrottled();
    }
    
    /**
     * Clears the fix window, current point and pending distance, and puts the screen back to its
     * waiting state; pointHistory, lastSpacing, isMetric and the last marker offsets are left
     * unchanged.
     */
    public static void reset() {
    	currentPoint = null;
        recentLocations = new ArrayList();
        recentTimes = new ArrayList();
        sampleCount = 0;
        anchorPoint = null;
        accumulatedDistance = new BigDecimal("0");
        MainActivity.setStatsText("?", "?", "?", "?");
        MainActivity.gpsWarningText.setVisibility(View.VISIBLE);
        MainActivity.overlayLayout.setVisibility(View.INVISIBLE);
        MainActivity.markerIcon8.setVisibility(View.INVISIBLE);
        // Turning off fill-after releases the translation the last move held on the overlay.
        Animation currentAnim = MainActivity.overlayLayout.getAnimation();
        if (currentAnim != null) {
            currentAnim.setFillAfter(false);
        }
        MainActivity.areaView.clearBadges();
        MainActivity.updateAreaAlpha();
    }
}
