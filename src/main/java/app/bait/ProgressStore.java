/*
 * Reads and updates per-region progress stored in GameData.progress, a JSON tree of first key to
 * second key to a region record, where the keys come from GameData.firstKey and secondKey with a
 * RatingPair's first or second value and its kind. A record may hold "medals" (nine boolean slots)
 * with "medalsDates", "rewards" (eight slots), "zones" mapping zone numbers to "trainers" mapping
 * trainer ids to an "enh" count, the area counters "totAreas", "visAreas" and "phdAreas", and a
 * "championSquad" snapshot. Writers build any missing level as a new object, change the leaf, put
 * each level back into its parent up to GameData.progress and then call GameData.save, except
 * saveAreaCounts, which leaves saving to saveAllPendingAreas. Readers go through getRecordJson or
 * walk the whole tree and return defaults when a level is absent, and most public methods are
 * synchronized on the class.
 */
package app.bait;

import app.cards.RegionNameGenerator;
import app.cards.Pet;
import app.cards.RankedCandidate;
import app.cards.RatingPair;

import app.core.BaitManager;
import app.core.GridMath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Region progress (medals, enhancements, area counts, champion
 * squad snapshots, rewards). Owns read/write of the per-region
 * progress JSONObject keyed by the region's first and second keys.
 */
public abstract class ProgressStore {

    /**
     * Increments and returns the enhancement count of a trainer in a zone of the region.
     */
    public synchronized static int incrementEnhancement(RatingPair p, int zone, int id) {
        // Missing levels are created as new empty objects, and the puts below attach them
        // bottom-up; for an id never seen before, "enh" starts at 0 and 1 is stored and returned.
        // On a JSONException, 0 is returned and nothing is saved.
        try {
            String kkey = GameData.firstKey(p.first, p.kind);
            String ekey = GameData.secondKey(p.second, p.kind);

            JSONObject regs;
            if (!GameData.progress.has(kkey))
                regs = new JSONObject();
            else
                regs = GameData.progress.getJSONObject(kkey);

            JSONObject rec;
            if (!regs.has(ekey))
                rec = new JSONObject();
            else
                rec = regs.getJSONObject(ekey);

            JSONObject zones;
            if (!rec.has("zones"))
                zones = new JSONObject();
            else
                zones = rec.getJSONObject("zones");

            JSONObject zz;
            if (!zones.has(String.valueOf(zone)))
                zz = new JSONObject();
            else
                zz = zones.getJSONObject(String.valueOf(zone));

            JSONObject ovr;
            if (!zz.has("trainers"))
                ovr = new JSONObject();
            else
                ovr = zz.getJSONObject("trainers");

            JSONObject td;
            if (!ovr.has(String.valueOf(id)))
                td = new JSONObject();
            else
                td = ovr.getJSONObject(String.valueOf(id));

            int enh;
            if (!td.has("enh"))
                enh = 0;
            else
                enh = td.getInt("enh");
            enh++;

            // Putting every level back into its parent is what links newly created objects into
            // the tree; for levels that already existed the put only re-stores the same object.
            td.put("enh", enh);
            ovr.put(String.valueOf(id), td);
            zz.put("trainers", ovr);
            zones.put(String.valueOf(zone), zz);
            rec.put("zones", zones);
            regs.put(ekey, rec);
            GameData.progress.put(kkey, regs);
            GameData.save();
            return enh;

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Get the summary list for all region progress.
     *
     * @return the {@code List} with the summary list.
     */
    public synchronized static List getAllSummaries() {
        // Builds one RegionSummary for each record in the tree, in JSON key order rather than
        // sorted; the name comes from RegionNameGenerator with a seed from GridMath.seedFor on the
        // region's coordinates and kind with 0L, so the same region always gets the same name.
        try {
            List result = new ArrayList();
            Iterator k = GameData.progress.keys();
            while (k.hasNext()) {
                String first = (String) k.next();
                JSONObject rec = GameData.progress.getJSONObject(first);
                Iterator e = rec.keys();
                while (e.hasNext()) {
                    String second = (String) e.next();
                    JSONObject reg = rec.getJSONObject(second);
                    RatingPair region = GameData.locationFromKeys(first, second);
                    String name = RegionNameGenerator.generateName(GridMath.seedFor(region.first, region.second, region.kind, 0L));
                    // Counts only the true slots, so a medal array of [true, false, true] gives 2.
                    int medals = 0;
                    if (reg.has("medals")) {
                        JSONArray ma = reg.getJSONArray("medals");
                        for (int j = 0; j < ma.length(); j++) {
                            if (ma.optBoolean(j))
                                medals++;
                        }
                    }
                    // Collects the "enh" values of every trainer in every zone of the record into
                    // one flat list, without zone or id.
                    List elhs = new ArrayList();
                    if (reg.has("zones")) {
                        JSONObject zones = reg.getJSONObject("zones");
                        Iterator zit = zones.keys();
                        while (zit.hasNext()) {
                            JSONObject zz = zones.getJSONObject((String) zit.next());
                            if (zz.has("trainers")) {
                                JSONObject ovr = zz.getJSONObject("trainers");
                                Iterator oit = ovr.keys();
                                while (oit.hasNext()) {
                                    JSONObject td = ovr.getJSONObject((String) oit.next());
                                    if (td.has("enh")) {
                                        elhs.add(td.getInt("enh"));
                                    }
                                }
                            }
                        }
                    }
                    // optInt gives 0 for any counter that was never written.
                    int totAreas = reg.optInt("totAreas");
                    int visAreas = reg.optInt("visAreas");
                    int phdAreas = reg.optInt("phdAreas");
                    result.add(new RegionSummary(name, medals, elhs, totAreas, visAreas, phdAreas));
                }
            }
            // Returns null rather than a partial list when any level is not the expected JSON
            // type.
            return result;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Get the medal records of all regions that have medals.
     *
     * @return the {@code List} with the medal records.
     */
    public synchronized static List getMedalRecords(RatingPair p) {
        // Records without a "medals" array are skipped; p is not used for the lookup and is only
        // passed to each RankedCandidate.
        try {
            List result = new ArrayList();
            Iterator k = GameData.progress.keys();
            while (k.hasNext()) {
                String kk = (String) k.next();
                JSONObject rec = GameData.progress.getJSONObject(kk);
                Iterator e = rec.keys();
                while (e.hasNext()) {
                    String ek = (String) e.next();
                    JSONObject reg = rec.getJSONObject(ek);
                    if (!reg.has("medals"))
                        continue;
                    JSONArray ma = reg.getJSONArray("medals");
                    JSONArray mda = null;
                    if (reg.has("medalsDates"))
                        mda = reg.getJSONArray("medalsDates");
                    // Both arrays have nine slots, so stored medal arrays are expected to hold at
                    // most nine entries; a slot whose date is missing or negative stays null in
                    // mdates.
                    boolean[] medals = new boolean[9];
                    Long[] mdates = new Long[9];
                    for (int j = 0; j < ma.length(); j++) {
                        medals[j] = ma.optBoolean(j);
                        if (mda != null) {
                            long mdate = mda.optLong(j, -1);
                            if (mdate >= 0)
                                mdates[j] = mdate;
                        }
                    }
                    // champs stays null, not empty, when the record has no champion squad
                    // snapshot.
                    List champs = null;
                    if (reg.has("championSquad")) {
                        champs = new ArrayList();
                        JSONArray cha = reg.getJSONArray("championSquad");
                        for (int i = 0; i < cha.length(); i++)
                            champs.add(new Pet(cha.getJSONObject(i), -1, -1));
                    }

                    RatingPair r = GameData.locationFromKeys(kk, ek);
                    result.add(new RankedCandidate(r, medals, mdates,champs, p));
                }
            }
            return result;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Get the current medals for the region chosen by the player.
     *
     */
    public synchronized static boolean[] getCurrentMedals() {
        // The current region is the center of BaitManager.region combined with the kind of
        // GridMath.currentPoint.
        return loadCurrentMedals();
    }

    /**
     * Get the current medals and rewards for the region chosen by the player.
     *
     */
    public synchronized static boolean[][] getCurrentMedalsAndRewards() {
        // Element 0 holds the nine medal slots and element 1 the eight reward slots, both read
        // from the same region record.
        return getMedalsAndRewards(new RatingPair(BaitManager.region.center.first, BaitManager.region.center.second, GridMath.currentPoint.kind));
    }

    protected static boolean[] loadCurrentMedals() {
        return loadMedals(new RatingPair(BaitManager.region.center.first, BaitManager.region.center.second, GridMath.currentPoint.kind));
    }

    /**
     * Only reads, never creates: returns null when either key level is missing, so callers treat a
     * region with no record like one with no progress.
     */
    private static JSONObject getRecordJson(RatingPair p)
            throws JSONException {
        String kkey = GameData.firstKey(p.first, p.kind);
        if (!GameData.progress.has(kkey))
            return null;
        JSONObject rec = GameData.progress.getJSONObject(kkey);
        String ekey = GameData.secondKey(p.second, p.kind);
        if (!rec.has(ekey))
            return null;
        return rec.getJSONObject(ekey);
    }

    public synchronized static boolean[] getMedals(RatingPair p) {
        return loadMedals(p);
    }

    /**
     * Not synchronized itself; its only caller here, getCurrentMedalsAndRewards, holds the class
     * lock.
     */
    private static boolean[][] getMedalsAndRewards(RatingPair p) {
        boolean[][] result = new boolean[2][];
        result[0] = loadMedals(p);
        result[1] = loadRewards(p);
        return result;
    }

    /**
     * Always returns nine slots; a missing record or array leaves all false, and on a
     * JSONException the slots read before the error are kept.
     */
    protected static boolean[] loadMedals(RatingPair p) {
        boolean[] a = new boolean[9];
        try {
            JSONObject rec = getRecordJson(p);
            if (rec != null && rec.has("medals")) {
                JSONArray ma = rec.getJSONArray("medals");
                for (int j = 0; j < ma.length(); j++)
                    a[j] = ma.optBoolean(j);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return a;
    }

    /**
     * Same reading as loadMedals with eight slots and the "rewards" array.
     */
    private static boolean[] loadRewards(RatingPair p) {
        boolean[] a = new boolean[8];
        try {
            JSONObject rec = getRecordJson(p);
            if (rec != null && rec.has("rewards")) {
                JSONArray ma = rec.getJSONArray("rewards");
                for (int j = 0; j < ma.length(); j++)
                    a[j] = ma.optBoolean(j);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return a;
    }

    /**
     * Walks zones, trainers and the id without creating anything, and returns 0 when any level or
     * the "enh" field is absent.
     */
    public synchronized static int getEnhancement(RatingPair p, int zone, int id) {
        try {
            int result = 0;
            JSONObject rec = getRecordJson(p);
            if (rec != null && rec.has("zones")) {
                JSONObject zones = rec.getJSONObject("zones");
                if (zones.has(String.valueOf(zone))) {
                    JSONObject zz = zones.getJSONObject(String.valueOf(zone));
                    if (zz.has("trainers")) {
                        JSONObject ovr = zz.getJSONObject("trainers");
                        if (ovr.has(String.valueOf(id))) {
                            JSONObject td = ovr.getJSONObject(String.valueOf(id));
                            if (td.has("enh")) {
                                result = td.getInt("enh");
                            }
                        }
                    }
                }
            }
            return result;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Adds one to the record's "phdAreas", starting from 0 when absent, and saves at once.
     */
    protected static void incrementPhdAreas(RatingPair p) {
        try {
            String kkey = GameData.firstKey(p.first, p.kind);
            String ekey = GameData.secondKey(p.second, p.kind);

            JSONObject regs;
            if (!GameData.progress.has(kkey))
                regs = new JSONObject();
            else
                regs = GameData.progress.getJSONObject(kkey);

            JSONObject rec;
            if (!regs.has(ekey))
                rec = new JSONObject();
            else
                rec = regs.getJSONObject(ekey);

            int phdAreas = rec.optInt("phdAreas");
            phdAreas++;
            rec.put("phdAreas", phdAreas);
            regs.put(ekey, rec);
            GameData.progress.put(kkey, regs);
            GameData.save();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites "totAreas" only when it differs from the value passed, then adds one to
     * "visAreas" and saves.
     */
    protected static void recordAreaVisit(RatingPair p, int totAreas) {
        try {
            String kkey = GameData.firstKey(p.first, p.kind);
            String ekey = GameData.secondKey(p.second, p.kind);

            JSONObject regs;
            if (!GameData.progress.has(kkey))
                regs = new JSONObject();
            else
                regs = GameData.progress.getJSONObject(kkey);

            JSONObject rec;
            if (!regs.has(ekey))
                rec = new JSONObject();
            else
                rec = regs.getJSONObject(ekey);

            if (rec.optInt("totAreas")!=totAreas)
                rec.put("totAreas", totAreas);

            int visAreas = rec.optInt("visAreas");
            visAreas++;
            rec.put("visAreas", visAreas);
            regs.put(ekey, rec);
            GameData.progress.put(kkey, regs);
            GameData.save();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each family entry's zone is written as the cell's totAreas and its id as visAreas;
     * saveAreaCounts does not save, so one GameData.save runs after the loop, and only when the
     * list is non-empty.
     */
    protected static void saveAllPendingAreas() {
        List r = BaitStore.listFamilies();
        if (r != null && r.size() > 0) {
            for (int i = 0; i < r.size(); i++) {
                int zone = ((BaitStore.CellInfo) r.get(i)).zone;
                int id = ((BaitStore.CellInfo) r.get(i)).id;
                RatingPair c = ((BaitStore.CellInfo) r.get(i)).cell;
                saveAreaCounts(c, zone, id);
            }
            GameData.save();
        }
    }

    /**
     * Sets one medal slot, stamps its time in the matching "medalsDates" slot and saves.
     */
    public synchronized static void setMedal(RatingPair p, int medal) {
        try {
            String kkey = GameData.firstKey(p.first, p.kind);
            String ekey = GameData.secondKey(p.second, p.kind);

            JSONObject regs;
            if (!GameData.progress.has(kkey))
                regs = new JSONObject();
            else
                regs = GameData.progress.getJSONObject(kkey);

            JSONObject rec;
            if (!regs.has(ekey))
                rec = new JSONObject();
            else
                rec = regs.getJSONObject(ekey);

            JSONArray ma;
            if (!rec.has("medals"))
                ma = new JSONArray();
            else
                ma = rec.getJSONArray("medals");

            // Setting any medal other than slot 8 clears slot 8; for example, with slot 8 true,
            // setMedal(p, 2) leaves slot 2 true and slot 8 false. Its date and any champion
            // snapshot remain.
            if (medal != 8 && ma.optBoolean(8))
                ma.put(8, false);
            // Putting at an index past the end pads the gap with JSON nulls, which optBoolean
            // reads as false.
            ma.put(medal, true);

            JSONArray mda;
            if (!rec.has("medalsDates"))
                mda = new JSONArray();
            else
                mda = rec.getJSONArray("medalsDates");
            mda.put(medal, System.currentTimeMillis());

            rec.put("medals", ma);
            rec.put("medalsDates", mda);

            // Setting slot 8 also stores the entries of GameData.championSquad at that moment in
            // the record as "championSquad", replacing any earlier snapshot.
            if (medal == 8) {
                List old = new ArrayList();
                for (int j = 0, l = GameData.championSquad.length(); j < l; j++)
                    old.add(GameData.championSquad.getJSONObject(j));
                rec.put("championSquad", new JSONArray(old));
            }

            regs.put(ekey, rec);
            GameData.progress.put(kkey, regs);
            GameData.save();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks one reward slot true and saves; loadRewards reads only the first eight slots.
     */
    public synchronized static void setReward(RatingPair p, int reward) {
        try {
            String kkey = GameData.firstKey(p.first, p.kind);
            String ekey = GameData.secondKey(p.second, p.kind);

            JSONObject regs;
            if (!GameData.progress.has(kkey))
                regs = new JSONObject();
            else
                regs = GameData.progress.getJSONObject(kkey);

            JSONObject rec;
            if (!regs.has(ekey))
                rec = new JSONObject();
            else
                rec = regs.getJSONObject(ekey);

            JSONArray ra;
            if (!rec.has("rewards"))
                ra = new JSONArray();
            else
                ra = rec.getJSONArray("rewards");

            ra.put(reward, true);
            rec.put("rewards", ra);

            regs.put(ekey, rec);
            GameData.progress.put(kkey, regs);
            GameData.save();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets both counters outright instead of incrementing them, and builds missing levels like the
     * other writers; the caller must call GameData.save.
     */
    private static void saveAreaCounts(RatingPair p, int totAreas, int visAreas) {
        try {
            String kkey = GameData.firstKey(p.first, p.kind);
            String ekey = GameData.secondKey(p.second, p.kind);

            JSONObject regs;
            if (!GameData.progress.has(kkey))
                regs = new JSONObject();
            else
                regs = GameData.progress.getJSONObject(kkey);

            JSONObject rec;
            if (!regs.has(ekey))
                rec = new JSONObject();
            else
                rec = regs.getJSONObject(ekey);

            rec.put("totAreas", totAreas);
            rec.put("visAreas", visAreas);
            regs.put(ekey, rec);
            GameData.progress.put(kkey, regs);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // ── Inner classes ───────────────────────────────────────────────────────

    public static class RegionSummary implements Comparable {

        /**
         * Generated region name, also the only field used for ordering.
         */
        public String name;
        public int medalCount;
        /**
         * Integer "enh" values of all trainers in the region, in JSON key order.
         */
        public List enhancementLevels;
        public int totAreas;
        public int visAreas;
        public int phdAreas;

        /**
         * Case-insensitive comparison, so "abc" and "ABC" compare equal and summaries sort
         * alphabetically regardless of case.
         */
        public int compareLabelIgnoreCase(RegionSummary other) {
            return this.name.compareToIgnoreCase(other.name);
        }

        /**
         * Casts without checking, so comparing with anything other than a RegionSummary throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareLabelIgnoreCase((RegionSummary) o);
        }

        /**
         * Stores the list reference as passed, so getAllSummaries's freshly built list belongs to
         * this summary.
         */
        public RegionSummary(String name, int medalCount, List enhancementLevels, int totAreas, int visAreas, int phdAreas) {
            this.name = name;
            this.medalCount = medalCount;
            this.enhancementLevels = enhancementLevels;
            this.totAreas = totAreas;
            this.visAreas = visAreas;
            this.phdAreas = phdAreas;
        }
    }
}
