/*
 * Stores per-cell bait, base and family data in the shared two-level JSON object
 * GameData.cellData, with an outer key built by GameData.xKey and an inner key built by
 * GameData.yKey. Each cell can hold a "base" object and the flags commonFamily, rareFamily and
 * photographed. Writers walk down to the cell, change it, put each level back and then call
 * GameData.save, or GameData.saveHomeChange when a home base appears or disappears. Bait
 * timestamps link the methods: setLastBait starts a bait, setTrainers attaches a trainer list,
 * markRecord ticks trainers off, and activateBait, isRecorded and getTrainers check these
 * timestamps against each other.
 */
package app.bait;

import app.cards.BaitRecord;
import app.cards.RatingPair;
import app.cards.RegionMap;
import app.core.BaitManager;
import app.core.EncounterSlots;
import app.core.GridMath;
import app.core.SpeciesData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaitStore {

    /**
     * Holds one region's centre, area and in-range count as listFamilies reports them; the two
     * ints are copied at construction, while cell refers to the region's own centre object.
     */
    public static class CellInfo {

        RatingPair cell;

        int zone;

        int id;

        public CellInfo(RegionMap region) {
            this.cell = region.center;
            this.zone = region.getArea();
            this.id = region.getInRangeCount();
        }
    }

    /**
     * Same as load with no previous pair, so the record is built with a null final argument.
     */
    public static BaitRecord get(RatingPair selected) {
        return load(selected, null);
    }

    /**
     * Looks up one cell in two steps, outer key then inner key, and returns null if either level
     * is missing.
     */
    private static JSONObject findJson(RatingPair selected) throws JSONException {
        String xStr = GameData.xKey(selected.first, selected.kind);
        String yStr = GameData.yKey(selected.second, selected.kind);
        if (GameData.cellData.has(xStr)) {
            JSONObject xJson = GameData.cellData.getJSONObject(xStr);
            if (xJson.has(yStr)) return xJson.getJSONObject(yStr);
        }
        return null;
    }

    /**
     * Returns true only when the cell has a base whose lastBaitSetDate is later than its
     * lastBaitActivatedDate, or has no activation yet. It then stamps the activation with the
     * current time, so the same bait is accepted once. Example: bait set at 5000 with no
     * activation gives true and stores a stamp such as 7000; a second call sees 7000 < 5000 is
     * false and returns false. It also returns false for a missing cell, a missing base or no bait
     * set.
     */
    public static synchronized boolean activateBait(RatingPair selected) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");
                        // The two timestamps are boxed so that a missing key can be null rather
                        // than a sentinel number.
                        Long setDate = base.has("lastBaitSetDate") ? base.getLong("lastBaitSetDate") : null;
                        Long prevActivation = base.has("lastBaitActivatedDate") ? base.getLong("lastBaitActivatedDate") : null;
                        if (setDate != null) {
                            if (prevActivation == null || prevActivation < setDate) {
                                base.put("lastBaitActivatedDate", System.currentTimeMillis());
                                yJson.put("base", base);
                                xJson.put(yStr, yJson);
                                GameData.cellData.put(xStr, xJson);
                                GameData.save();
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Builds a BaitRecord for every cell that has a base and passes person through to each one. A
     * base without latitude, longitude or setdate throws inside the loop, and the whole listing
     * then returns null instead of a partial list.
     */
    public static synchronized List listAll(RatingPair person) {
        try {
            List all = new ArrayList();
            Iterator iter = GameData.cellData.keys();
            String xStr, yStr;
            JSONObject yJson, xJson;
            String latitude, longitude;
            long setDate;
            String lastBait;
            Long lastBaitSetDate, lastBaitActivatedDate;
            String category;

            String name;
            while (iter.hasNext()) {
                xStr = (String) iter.next();
                xJson = GameData.cellData.getJSONObject(xStr);
                Iterator iter2 = xJson.keys();
                while (iter2.hasNext()) {
                    yStr = (String) iter2.next();
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");

                        latitude = base.getString("latitude");
                        longitude = base.getString("longitude");
                        setDate = base.getLong("setdate");
                        lastBait = base.optString("lastBait", null);
                        lastBaitSetDate = base.has("lastBaitSetDate") ? base.getLong("lastBaitSetDate") : null;
                        lastBaitActivatedDate = base.has("lastBaitActivatedDate") ? base.getLong("lastBaitActivatedDate") : null;
                        name = base.has("name") ? base.getString("name") : null;
                        // A base stored without a type is reported as "home", the same default
                        // that load and setType use.
                        category = base.has("type") ? base.getString("type") : "home";

                        // base_coord is the position the base was set from, while coord is the
                        // cell key the base is stored under; the two can differ.
                        RatingPair base_coord = GameData.fromKeys(latitude, longitude);
                        RatingPair coord = GameData.fromKeys(xStr, yStr);
                        all.add(new BaitRecord(coord, base_coord, name, category, setDate, lastBait, lastBaitSetDate, lastBaitActivatedDate, person));

                    }
                }

            }
            return all;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects one CellInfo per default region that contains at least one cell flagged
     * commonFamily or rareFamily. Regions are deduplicated by their centre's key pair joined with
     * "_", so only the first matching cell seen for a region is kept. HashMap order means the
     * result order is unspecified. It returns null on a JSON failure.
     */
    protected static List listFamilies() {
        try {
            Map detections = new HashMap();
            Iterator iter = GameData.cellData.keys();
            String xStr, yStr;
            JSONObject yJson, xJson;
            String cell;
            while (iter.hasNext()) {
                xStr = (String) iter.next();
                xJson = GameData.cellData.getJSONObject(xStr);
                Iterator iter2 = xJson.keys();
                while (iter2.hasNext()) {
                    yStr = (String) iter2.next();
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.optBoolean("commonFamily") || yJson.optBoolean("rareFamily")) {
                        RegionMap detectionCell = BaitManager.buildDefaultRegion(GameData.fromKeys(xStr, yStr));
                        cell = GameData.xKey(detectionCell.center.first, detectionCell.center.kind) +
                                "_" + GameData.yKey(detectionCell.center.second, detectionCell.center.kind);
                        if (!detections.containsKey(cell))
                            detections.put(cell, new CellInfo(detectionCell));
                    }
                }
            }
            return new ArrayList(detections.values());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the base at BaitManager's origin, using the coordinate kind of the current point; it
     * returns null before BaitManager.ready is set.
     */
    public static BaitRecord getCurrent() {
        return BaitManager.ready ? BaitStore.get(new RatingPair(BaitManager.originX, BaitManager.originY, GridMath.currentPoint.kind)) : null;
    }

    /**
     * Returns null when the cell or its base is missing, or when a required base field (latitude,
     * longitude, setdate) fails to parse; the exception is printed and swallowed. prev is handed
     * unchanged to the BaitRecord.
     */
    public static synchronized BaitRecord load(RatingPair selected, RatingPair prev) {
        BaitRecord record = null;
        try {
            JSONObject json = findJson(selected);
            if (json != null && json.has("base")) {
                JSONObject base = json.getJSONObject("base");
                String latitude = base.getString("latitude");
                String longitude = base.getString("longitude");
                long setDate = base.getLong("setdate");
                // A missing lastBait gives null rather than an empty string, because of the
                // explicit optString default.
                String lastBait = base.optString("lastBait", null);
                Long lastBaitSetDate = base.has("lastBaitSetDate") ? base.getLong("lastBaitSetDate") : null;
                Long lastBaitActivatedDate = base.has("lastBaitActivatedDate") ? base.getLong("lastBaitActivatedDate") : null;
                String name = base.has("name") ? base.getString("name") : null;
                String category = base.has("type") ? base.getString("type") : "home";
                RatingPair base_coord = GameData.fromKeys(latitude, longitude);
                record = new BaitRecord(selected, base_coord, name, category, setDate, lastBait,
                        lastBaitSetDate, lastBaitActivatedDate, prev);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Index 0 is commonFamily and index 1 is rareFamily; missing flags stay false. A non-boolean
     * value throws and leaves the flags read so far in place.
     */
    public static synchronized boolean[] getFamilies(RatingPair selected) {
        boolean[] ret = new boolean[]{false, false};
        try {
            JSONObject json = findJson(selected);
            if (json != null) {
                if (json.has("commonFamily"))
                    ret[0] = json.getBoolean("commonFamily");
                if (json.has("rareFamily"))
                    ret[1] = json.getBoolean("rareFamily");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike getFamilies, optBoolean treats any missing or non-boolean flag as false, so this
     * method never trips on a bad value.
     */
    public static synchronized boolean hasFamily(RatingPair selected) {
        try {
            JSONObject json = findJson(selected);
            if (json != null)
                return json.optBoolean("commonFamily") || json.optBoolean("rareFamily");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Looks up the trainer entry that matches zone and id and returns its record flag. The list is
     * used only when lastBaitTrainersSetDate is later than lastBaitSetDate, which means
     * setTrainers has run since the last setLastBait. Missing dates default to -1 and fail the >=
     * 0 test. The first matching entry decides the result.
     */
    public static synchronized boolean isRecorded(int zone, int id, RatingPair selected) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            long lastBaitSetDate, lastBaitTrainersSetDate;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");
                        lastBaitSetDate = base.optLong("lastBaitSetDate", -1);
                        lastBaitTrainersSetDate = base.optLong("lastBaitTrainersSetDate", -1);
                        if (lastBaitSetDate >= 0 && lastBaitTrainersSetDate >= 0 &&
                                lastBaitTrainersSetDate > lastBaitSetDate && base.has("lastBaitTrainers")) {
                            JSONArray lastBaitTrainers = base.getJSONArray("lastBaitTrainers");
                            JSONObject trainer;
                            for (int i = 0; i < lastBaitTrainers.length(); i++) {
                                trainer = lastBaitTrainers.optJSONObject(i);
                                if (trainer != null) {
                                    // Entries lacking zone or id read as -1, so a caller passing
                                    // -1 would match them.
                                    if (zone == trainer.optInt("zone", -1) &&
                                            id == trainer.optInt("id", -1)) {
                                        return trainer.optBoolean("record");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the trainer list of the current bait as up to three {zone, id, recorded 0/1} rows,
     * or null. baitDate must exactly equal the stored lastBaitSetDate, so a caller holding an
     * older bait's date, or one backdated by markRecord, gets null. Example: bait set at 1000,
     * trainers set at 1500, baitDate 1000 gives the array; baitDate 999 gives null.
     */
    public static synchronized int[][] getTrainers(long baitDate, RatingPair selected) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            long lastBaitSetDate, lastBaitTrainersSetDate;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");
                        lastBaitSetDate = base.optLong("lastBaitSetDate", -1);
                        lastBaitTrainersSetDate = base.optLong("lastBaitTrainersSetDate", -1);
                        if (lastBaitSetDate >= 0 && lastBaitTrainersSetDate >= 0 &&
                                lastBaitTrainersSetDate > lastBaitSetDate && baitDate == lastBaitSetDate && base.has("lastBaitTrainers")) {
                            JSONArray lastBaitTrainers = base.getJSONArray("lastBaitTrainers");
                            // The result always has three slots; slots beyond the stored list, and
                            // stored entries that are not objects, stay null.
                            int[][] trainers = new int[3][];
                            JSONObject jsonTrainer;
                            for (int i = 0; i < 3; i++) {
                                if (i < lastBaitTrainers.length()) {
                                    jsonTrainer = lastBaitTrainers.optJSONObject(i);
                                    if (jsonTrainer == null)
                                        trainers[i] = null;
                                    else {
                                        trainers[i] = new int[3];
                                        // getInt throws if zone or id is missing, and that makes
                                        // the whole method return null.
                                        trainers[i][0] = jsonTrainer.getInt("zone");
                                        trainers[i][1] = jsonTrainer.getInt("id");
                                        trainers[i][2] = jsonTrainer.optBoolean("record") ? 1 : 0;
                                    }
                                }
                            }
                            return trainers;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only a cell that already has a base can be named; otherwise nothing is saved and false is
     * returned. With org.json, putting a null name removes the key, and load then reports the name
     * as null.
     */
    public static synchronized boolean setName(RatingPair selected, String name) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");
                        base.put("name", name);
                        yJson.put("base", base);
                        xJson.put(yStr, yJson);
                        GameData.cellData.put(xStr, xJson);
                        GameData.save();
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The old type is read before it is overwritten so that the home transition can be detected.
     * Leaving "home" calls saveHomeChange(true), becoming "home" calls saveHomeChange(false), and
     * any other change, including home to home, uses a plain save. Comparisons ignore case.
     */
    public static synchronized boolean setType(RatingPair selected, String type) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");
                        String category = base.has("type") ? base.getString("type") : "home";
                        base.put("type", type);
                        yJson.put("base", base);
                        xJson.put(yStr, yJson);
                        GameData.cellData.put(xStr, xJson);
                        if (category.equalsIgnoreCase("home") && !type.equalsIgnoreCase("home")) {
                            GameData.saveHomeChange(true);
                        } else if (!category.equalsIgnoreCase("home") && type.equalsIgnoreCase("home")) {
                            GameData.saveHomeChange(false);
                        } else {
                            GameData.save();
                        }
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the base's trainer list and stamps lastBaitTrainersSetDate with the current time,
     * which makes the list valid for isRecorded and getTrainers until the next setLastBait. Each
     * entry is written with only zone and id, so every trainer starts unrecorded even if it was
     * recorded in an earlier list. Each row must have at least two elements.
     */
    public static synchronized boolean setTrainers(int trainers[][], RatingPair selected) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");
                        JSONArray arrTrainers = new JSONArray();
                        JSONObject jsonTrainer;
                        for (int i = 0; i < trainers.length; i++) {
                            if (trainers[i] != null) {
                                jsonTrainer = new JSONObject();
                                jsonTrainer.put("zone", trainers[i][0]);
                                jsonTrainer.put("id", trainers[i][1]);
                                arrTrainers.put(jsonTrainer);
                            } else {
                                // A null row still takes a slot so that later trainers keep the
                                // same index as in the input array.
                                arrTrainers.put(null);
                            }
                        }
                        base.put("lastBaitTrainers", arrTrainers);
                        base.put("lastBaitTrainersSetDate", System.currentTimeMillis());
                        yJson.put("base", base);
                        xJson.put(yStr, yJson);
                        GameData.cellData.put(xStr, xJson);
                        GameData.save();
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Synchronized entry point for setBase; setCurrentBase is the other, so setBase always runs
     * under the class lock.
     */
    public static synchronized boolean saveBase(RatingPair selected, String type, boolean enable) {
        return setBase(selected, type, enable);
    }

    /**
     * Creates the outer and inner cell objects if they are missing, so enabling works on a cell
     * never seen before. Enabling builds a completely new base object, which drops any earlier
     * name, bait and trainer data in that cell. Disabling removes the base but still writes the
     * (possibly empty) cell back. The home flag comes from the type argument, not from the stored
     * type: saveHomeChange(true) when a home base is removed and false when one is set.
     */
    private static boolean setBase(RatingPair selected, String type, boolean enable) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject xJson, yJson;
            if (!GameData.cellData.has(xStr))
                xJson = new JSONObject();
            else
                xJson = GameData.cellData.getJSONObject(xStr);
            if (!xJson.has(yStr))
                yJson = new JSONObject();
            else
                yJson = xJson.getJSONObject(yStr);

            if (enable) {
                // the base remembers the current position it was set from
                String latitude = GameData.xKey(GridMath.currentPoint.first, GridMath.currentPoint.kind);
                String longitude = GameData.yKey(GridMath.currentPoint.second, GridMath.currentPoint.kind);
                JSONObject base = new JSONObject();
                base.put("type", type);
                base.put("latitude", latitude);
                base.put("longitude", longitude);
                base.put("setdate", System.currentTimeMillis());
                yJson.put("base", base);
            } else if (yJson.has("base")) {
                yJson.remove("base");
            }

            xJson.put(yStr, yJson);
            GameData.cellData.put(xStr, xJson);

            if (type.equalsIgnoreCase("home")) {
                GameData.saveHomeChange(!enable);
            } else {
                GameData.save();
            }
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Flags the origin cell with family marks that depend on SpeciesData and EncounterSlots.
     * Example: with no rare species active, commonFamily is set if absent; if an encounter slot is
     * also active, rareFamily is set too. With a rare species active, only rareFamily can be set.
     * Nothing is saved when neither flag changes.
     */
    public static synchronized void markFamilies() {
        try {
            RatingPair selected = new RatingPair(BaitManager.originX, BaitManager.originY, GridMath.currentPoint.kind);
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (!GameData.cellData.has(xStr))
                xJson = new JSONObject();
            else
                xJson = GameData.cellData.getJSONObject(xStr);
            if (!xJson.has(yStr))
                yJson = new JSONObject();
            else
                yJson = xJson.getJSONObject(yStr);

            // c and r are read before any change so that anyFamily reflects the cell's state
            // before this call.
            boolean c = yJson.optBoolean("commonFamily"), r = yJson.optBoolean("rareFamily");
            boolean anyFamily = c || r;
            boolean rareActive = SpeciesData.isRareActive();
            boolean rare = rareActive || EncounterSlots.hasActiveSlot();

            // The && parts bind before ||, so this reads as (no rare active and common not yet
            // set) or (rare and rare not yet set), matching the two inner checks.
            if (!rareActive && !c || rare && !r) {
                if (!rareActive && !c)
                    yJson.put("commonFamily", true);
                if (rare && !r)
                    yJson.put("rareFamily", true);

                xJson.put(yStr, yJson);
                GameData.cellData.put(xStr, xJson);
                GameData.save();

                // The area visit is recorded only when the cell gets its first family flag, so
                // adding rareFamily to a cell that already has commonFamily does not count again.
                if (!anyFamily) {
                    RegionMap currentRegion = BaitManager.buildDefaultRegion(selected);
                    ProgressStore.recordAreaVisit(currentRegion.center, currentRegion.getArea());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets or removes the base at BaitManager's origin, using the current point's coordinate kind.
     */
    public static synchronized boolean setCurrentBase(String type, boolean enable) {
        return setBase(new RatingPair(BaitManager.originX, BaitManager.originY, GridMath.currentPoint.kind), type, enable);
    }

    /**
     * Sets photographed once per cell, creating the cell if needed, and on that first time
     * increments the photographed-area count for the cell's default region centre. Repeat calls do
     * nothing.
     */
    protected static void markPhotographed(RatingPair selected) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (!GameData.cellData.has(xStr))
                xJson = new JSONObject();
            else
                xJson = GameData.cellData.getJSONObject(xStr);
            if (!xJson.has(yStr))
                yJson = new JSONObject();
            else
                yJson = xJson.getJSONObject(yStr);

            if (!yJson.optBoolean("photographed")) {
                yJson.put("photographed", true);
                xJson.put(yStr, yJson);
                GameData.cellData.put(xStr, xJson);
                GameData.save();
                RegionMap currentRegion = BaitManager.buildDefaultRegion(GameData.fromKeys(xStr, yStr));
                ProgressStore.incrementPhdAreas(currentRegion.center);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the bait and stamps lastBaitSetDate with the current time. That stamp is returned so
     * that it can later be passed to getTrainers, which needs an exact match. The new stamp makes
     * any existing trainer list stale (its date is no longer later) and makes activateBait succeed
     * again. It returns -1 if the cell has no base. addedBait is registered with GameData before
     * the save.
     */
    public static synchronized long setLastBait(String lastBait, String addedBait, RatingPair selected) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");

                        base.put("lastBait", lastBait);
                        long lastBaitSetDate = System.currentTimeMillis();
                        base.put("lastBaitSetDate", lastBaitSetDate);

                        yJson.put("base", base);
                        xJson.put(yStr, yJson);
                        GameData.cellData.put(xStr, xJson);

                        GameData.registerBait(addedBait);
                        GameData.save();

                        return lastBaitSetDate;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sets record on every trainer entry matching zone and id and returns true if any matched.
     * hasAllRecord is built only from the non-matching, non-null entries, so it is true when all
     * the others were already recorded. In that case lastBaitSetDate is moved back, and
     * getTrainers calls that pass the old date then return null. When nothing matches, nothing is
     * saved and false is returned.
     */
    public static synchronized boolean markRecord(int zone, int id, RatingPair selected) {
        try {
            String xStr = GameData.xKey(selected.first, selected.kind);
            String yStr = GameData.yKey(selected.second, selected.kind);
            JSONObject yJson, xJson;
            if (GameData.cellData.has(xStr)) {
                xJson = GameData.cellData.getJSONObject(xStr);
                if (xJson.has(yStr)) {
                    yJson = xJson.getJSONObject(yStr);
                    if (yJson.has("base")) {
                        JSONObject base = yJson.getJSONObject("base");
                        if (base.has("lastBaitTrainers")) {
                            boolean updated = false;
                            boolean hasAllRecord = true;
                            JSONArray trainers = base.getJSONArray("lastBaitTrainers");
                            JSONObject trainer;
                            for (int i = 0; i < trainers.length(); i++) {
                                trainer = trainers.optJSONObject(i);
                                if (trainer != null) {
                                    if (zone == trainer.optInt("zone", -1) &&
                                            id == trainer.optInt("id", -1)) {
                                        updated = true;
                                        trainer.put("record", true);
                                        trainers.put(i, trainer);
                                        base.put("lastBaitTrainers", trainers);
                                    } else if (!trainer.optBoolean("record")) {
                                        hasAllRecord = false;
                                    }
                                }
                            }

                            if (updated) {

                                // Moving the set date back keeps the trainer list valid for
                                // isRecorded, because lastBaitTrainersSetDate stays later than
                                // lastBaitSetDate, while the bait itself now looks older to code
                                // that reads lastBaitSetDate.
                                if (hasAllRecord) {
                                    // backdate the bait by 36 hours
                                    long lastBaitSetDate = System.currentTimeMillis() - 129600000L;
                                    base.put("lastBaitSetDate", lastBaitSetDate);
                                }

                                yJson.put("base", base);
                                xJson.put(yStr, yJson);
                                GameData.cellData.put(xStr, xJson);
                                GameData.save();
                                return true;
                            }

                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
