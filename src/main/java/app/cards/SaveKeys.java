/*
 * Holds the string keys that read condition entries from a data pack, as constants only. The
 * evolution-condition keys and the form-condition keys for level, gender, gene, item, hour, season
 * and tm are the same strings, so both kinds of condition read the same JSON names.
 */
package app.cards;

/**
 * Keys of the conditions in a data pack: an evolution's "conditions" (the ...Key and ...KeyAlt
 * names) and a form's conditions (the saved... names).
 */
public final class SaveKeys {
    public static final String levelKeyAlt = "level";
    public static final String genderKeyAlt = "gender";
    public static final String geneKeyAlt = "gene";
    public static final String itemKeyAlt = "item";
    public static final String hourKeyAlt = "hour";
    public static final String seasonKeyAlt = "season";
    /**
     * These keys have no ...KeyAlt spelling and no saved counterpart.
     */
    public static final String orientationKey = "orientation";
    public static final String tradedKey = "traded";
    public static final String happinessKey = "happiness";
    public static final String tmKeyAlt = "tm";
    public static final String distanceKey = "distance";
    public static final String coinsKey = "coins";
    public static final String consumeKey = "consume";

    /**
     * Each of these up to savedTm must stay equal to its ...KeyAlt partner, or the two kinds of
     * condition would read different JSON names.
     */
    public static final String savedItem = "item";
    public static final String savedGene = "gene";
    public static final String savedGender = "gender";
    public static final String savedSeason = "season";
    public static final String savedHour = "hour";
    public static final String savedLevel = "level";
    public static final String savedTm = "tm";
    public static final String savedLastOutcome = "lastOutcome";
    public static final String savedBattles = "battles";
    public static final String savedBattlesRng = "battlesRng";

    /**
     * Private so the class is never instantiated.
     */
    private SaveKeys() {
    }
}
