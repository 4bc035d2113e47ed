package app.cards;

import app.core.BaitManager;

/**
 * A mark (base) stored for one grid cell, with the bait last set there. The records of a
 * listing sort by their distance from the player (unknown last), then by the date they were set.
 */
public class BaitRecord implements Comparable<BaitRecord> {
    // The cell the mark belongs to, as stored by BaitStore
    public final RatingPair id;
    // Where the player stood when the mark was set
    public final RatingPair position;
    public final String note;
    // Mark type, also the name of its drawable: home, heart, star, cross or circle
    public final String key;
    public final long setDate;
    // Bait last set here, e.g. "swarm-fire" or "meeting-loc-25"
    public final String type;
    public final Long setTime;
    public final Long seenTime;
    // Distance in metres from the point the listing was made for, null without one
    public final Long distance;
    // Direction code from that point (see RatingPair.rank), -1 without one
    public final int direction;

    public BaitRecord(RatingPair id, RatingPair position, String note, String key, long setDate,
                      String type, Long setTime, Long seenTime, RatingPair from) {
        this.id = id;
        this.position = position;
        this.note = note;
        this.key = key;
        this.setDate = setDate;
        this.type = type;
        this.setTime = setTime;
        this.seenTime = seenTime;
        this.distance = from == null ? null : from.distanceTo(position);
        this.direction = from == null ? -1 : from.rank(position);
    }

    public RegionMap getRegion() {
        return BaitManager.buildDefaultRegion(id);
    }

    @Override
    public int compareTo(BaitRecord other) {
        if (distance != null && other.distance != null && !distance.equals(other.distance))
            return distance.compareTo(other.distance);
        if (distance != null && other.distance == null)
            return -1;
        if (distance == null && other.distance != null)
            return 1;
        return Long.compare(setDate, other.setDate);
    }
}
