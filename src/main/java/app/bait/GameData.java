package app.bait;

import android.net.Uri;
import android.util.Pair;

import app.cards.AppUtils;
import app.cards.CardData;
import app.cards.CollectionStats;
import app.cards.EvolutionInfo;
import app.cards.FormData;
import app.cards.Pet;
import app.cards.RatingPair;
import app.core.AchievementText;
import app.core.BaitManager;
import app.core.BaitManager.MissionSlot;
import app.core.CalendarUtils;
import app.core.DataPackStorage;
import app.core.SpeciesData;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's game state and its persistence. The whole state is one JSON document held in
 * memory and written to "<pack>.savedata" among the app's internal files, so a backup of that
 * file holds everything. Boxes keep their pets as Pet JSON: box 0 is the team (at most 6),
 * box 1 the reserve box, and boxes from 2 on are the player's own.
 */
public abstract class GameData {

    public static final int MAX_TEAM = 6;
    private static final int SAVE_VERSION = 1;
    private static final int MISSION_SLOTS = 3;
    private static final int PETS_PER_PP = 10;
    private static final long MISSION_TRAVEL = 3600000L;
    private static final long MISSION_RECOVERY = 7200000L;

    /** Region cells (bases, baits) keyed by xKey then yKey; BaitStore reads and writes it. */
    public static JSONObject cellData = new JSONObject();
    /** Region progress keyed by firstKey then secondKey; ProgressStore reads and writes it. */
    public static JSONObject progress = new JSONObject();
    /** The team's pets as stored; ProgressStore copies it when a champion medal is set. */
    public static JSONArray championSquad = new JSONArray();

    private static JSONObject data;
    private static JSONObject records;
    private static String loadedPack;

    // ── Loading and saving ───────────────────────────────────────────────────

    private static String fileName() {
        return SpeciesData.setName + ".savedata";
    }

    /**
     * Reads the current pack's save, or starts a new one when there is none. With keepLoaded a
     * save already loaded for this pack is kept. False when the stored save can't be read.
     */
    public static synchronized boolean loadSave(boolean keepLoaded) {
        if (keepLoaded && data != null && SpeciesData.setName != null && SpeciesData.setName.equals(loadedPack)) {
            return true;
        }
        JSONObject json;
        try {
            json = new JSONObject(DataPackStorage.readInternalText(fileName()));
        } catch (FileNotFoundException e) {
            json = new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            use(json);
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
            return false;
        }
        return save();
    }

    public static synchronized void loadIfNeeded() {
        loadSave(true);
    }

    private static void use(JSONObject json) throws JSONException {
        data = json;
        loadedPack = SpeciesData.setName;
        if (!data.has("version")) {
            data.put("version", SAVE_VERSION);
        }
        records = obj(data, "generalRecords");
        records.put("packName", loadedPack);
        if (!records.has("playerUid")) {
            records.put("playerUid", UUID.randomUUID().toString());
        }
        JSONArray boxes = arr(data, "boxes");
        while (boxes.length() < 2) {
            boxes.put(new JSONObject());
        }
        for (int i = 0; i < boxes.length(); i++) {
            arr(boxes.getJSONObject(i), "pets");
        }
        JSONArray missions = arr(data, "missions");
        while (missions.length() < MISSION_SLOTS) {
            missions.put(JSONObject.NULL);
        }
        cellData = obj(data, "cellData");
        progress = obj(data, "progress");
        championSquad = pets(0);
    }

    /** The save as JSON text, or null when no save is loaded. */
    public static synchronized String currentSaveFile() {
        return data == null ? null : data.toString();
    }

    public static synchronized boolean save() {
        return data != null && DataPackStorage.writeInternalText(fileName(), data.toString());
    }

    /** Records that a home base was removed (true) or placed (false), then saves. */
    public static synchronized void saveHomeChange(boolean removed) {
        putNumber(records, "homesLeft", getUnlockedTypeCount() + (removed ? 1 : -1));
        save();
    }

    /** How many home bases can still be placed. */
    public static synchronized int getUnlockedTypeCount() {
        return records.optInt("homesLeft", 1);
    }

    private static JSONObject obj(JSONObject parent, String key) throws JSONException {
        JSONObject o = parent.optJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            parent.put(key, o);
        }
        return o;
    }

    private static JSONArray arr(JSONObject parent, String key) throws JSONException {
        JSONArray a = parent.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            parent.put(key, a);
        }
        return a;
    }

    private static JSONObject section(String key) {
        try {
            return obj(data, key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putNumber(JSONObject o, String key, long value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void count(String key, int amount) {
        putNumber(records, key, records.optLong(key) + amount);
        save();
    }

    // ── Region keys ─────────────────────────────────────────────────────────

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /** Key of a cell's first coordinate; it also carries the quadrant, which fromKeys reads back. */
    public static String xKey(BigDecimal first, int kind) {
        return kind + "|" + plain(first);
    }

    public static String yKey(BigDecimal second, int kind) {
        return plain(second);
    }

    public static RatingPair fromKeys(String x, String y) {
        int bar = x.indexOf('|');
        return new RatingPair(new BigDecimal(x.substring(bar + 1)), new BigDecimal(y), Integer.parseInt(x.substring(0, bar)));
    }

    public static String firstKey(BigDecimal first, int kind) {
        return xKey(first, kind);
    }

    public static String secondKey(BigDecimal second, int kind) {
        return yKey(second, kind);
    }

    public static RatingPair locationFromKeys(String first, String second) {
        return fromKeys(first, second);
    }

    // ── Options ─────────────────────────────────────────────────────────────

    /** The chosen value index of a single-choice option; 0, the first value, when never set. */
    public static synchronized int getOptionIndex(String key) {
        return data == null ? 0 : section("options").optInt(key, 0);
    }

    public static synchronized void setOptionIndex(String key, int index) {
        putNumber(section("options"), key, index);
        save();
    }

    /** The stored flags of a multi-choice option, or null when never set. */
    public static synchronized boolean[] getOptionFlags(String key) {
        JSONArray a = data == null ? null : section("optionFlags").optJSONArray(key);
        if (a == null) {
            return null;
        }
        boolean[] flags = new boolean[a.length()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = a.optBoolean(i);
        }
        return flags;
    }

    public static synchronized void setOptionFlags(String key, boolean[] flags) {
        JSONArray a = new JSONArray();
        for (boolean f : flags) {
            a.put(f);
        }
        put(section("optionFlags"), key, a);
        save();
    }

    public static synchronized boolean getSettingFlag(String key, int index, boolean def) {
        boolean[] flags = getOptionFlags(key);
        return flags != null && index < flags.length ? flags[index] : def;
    }

    /** Unlocks a feature, such as the badge hider a gift code gives. */
    public static synchronized void setFlag(String flag) {
        put(section("flags"), flag, true);
        save();
    }

    public static synchronized boolean isOptionEnabled(String flag) {
        return data != null && section("flags").optBoolean(flag);
    }

    // ── Profile ─────────────────────────────────────────────────────────────

    public static synchronized String getPlayerUid() {
        return records == null ? null : records.optString("playerUid", null);
    }

    public static synchronized String getPlayerName() {
        return records == null ? null : records.optString("playerName", null);
    }

    public static synchronized boolean isTrainerNameSet() {
        return getPlayerName() != null;
    }

    public static synchronized void setPlayerName(String name) {
        put(records, "playerName", name);
        save();
    }

    /** The five-digit trainer number shown on the card, taken from the player uid. */
    private static String getTrainerId() {
        return String.format("%05d", (getPlayerUid().hashCode() & 0x7fffffff) % 100000);
    }

    public static synchronized String getTrainerImage() {
        return records.optString("trainerImage", null);
    }

    public static synchronized void setTrainerImage(String image) {
        put(records, "trainerImage", image);
        save();
    }

    public static synchronized String getLastSeenChangelogVersion() {
        return records.optString("changelogSeen", null);
    }

    public static synchronized void setLastSeenChangelogVersion(String version) {
        put(records, "changelogSeen", version);
        save();
    }

    public static synchronized boolean isStartTextShown() {
        return records.optBoolean("startTextShown");
    }

    public static synchronized void markStartTextShown() {
        put(records, "startTextShown", true);
        save();
    }

    public static synchronized int getLoadedVersion() {
        return data.optInt("version", SAVE_VERSION);
    }

    public static synchronized HashSet getSelectedGenerations() {
        HashSet gens = new HashSet();
        JSONArray a = data.optJSONArray("gens");
        for (int i = 0; a != null && i < a.length(); i++) {
            gens.add(a.optInt(i));
        }
        return gens;
    }

    /** Stores the pack generations the adventure plays with, as DataPackStorage reads them back. */
    public static synchronized void saveGenerations(List generations) {
        put(data, "gens", new JSONArray(generations));
        save();
    }

    public static synchronized Uri getMusicFolderUri() {
        String uri = records == null ? null : records.optString("musicFolderUri", null);
        return uri == null ? null : Uri.parse(uri);
    }

    public static synchronized String getMusicFolderPath() {
        return records == null ? null : records.optString("musicFolder", null);
    }

    public static synchronized void setMusicFolderUri(Uri uri) {
        put(records, "musicFolderUri", uri == null ? null : uri.toString());
        save();
    }

    public static synchronized void setLastStoreVisit(long time) {
        putNumber(records, "lastStoreVisit", time);
        save();
    }

    // ── Coins, items and counters ───────────────────────────────────────────

    public static synchronized int getCoins() {
        return records == null ? 0 : records.optInt("coins");
    }

    public static synchronized void addCoins(int amount) {
        count("coins", amount);
    }

    /** Spends coins on a purchase; the purchase and the coins count for the profile. */
    public static synchronized void spendCoins(int amount) {
        putNumber(records, "coins", getCoins() - amount);
        putNumber(records, "spentCoins", getSpentCoins() + amount);
        count("purchases", 1);
    }

    public static synchronized int getSpentCoins() {
        return records.optInt("spentCoins");
    }

    public static synchronized int getPurchases() {
        return records.optInt("purchases");
    }

    public static synchronized int getCatchItemCount() {
        return records == null ? 0 : records.optInt("catchItems");
    }

    public static synchronized void addCatchItems(int amount) {
        count("catchItems", amount);
    }

    public static synchronized void addCatchItem() {
        addCatchItems(1);
    }

    /** Spends the catch item that a catch uses. */
    public static synchronized void consumeBait() {
        if (getCatchItemCount() > 0) {
            count("catchItems", -1);
        }
    }

    public static synchronized int getElixirCount() {
        return records.optInt("elixirs");
    }

    public static synchronized void addElixirs(int amount) {
        count("elixirs", amount);
    }

    public static synchronized void useElixir() {
        if (getElixirCount() > 0) {
            count("elixirs", -1);
        }
    }

    /** Normal items and their counts, as a copy the caller may change. */
    public static synchronized Map<String, Integer> getItems() {
        Map<String, Integer> items = new HashMap<>();
        JSONObject o = section("items");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String name = it.next();
            items.put(name, o.optInt(name));
        }
        return items;
    }

    /** Key items as {count, active (1) or not (0)}. */
    public static synchronized Map<String, Integer[]> getKeyItems() {
        Map<String, Integer[]> items = new HashMap<>();
        JSONObject o = section("keyItems");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray a = o.optJSONArray(name);
            items.put(name, new Integer[]{a.optInt(0), a.optInt(1)});
        }
        return items;
    }

    public static synchronized int getItemCount(String name) {
        JSONArray key = section("keyItems").optJSONArray(name);
        return key != null ? key.optInt(0) : section("items").optInt(name);
    }

    public static synchronized boolean hasItem(String name) {
        return getItemCount(name) > 0;
    }

    public static synchronized boolean hasActiveItem(String name) {
        JSONArray key = data == null ? null : section("keyItems").optJSONArray(name);
        return key != null && key.optInt(0) > 0 && key.optInt(1) > 0;
    }

    public static synchronized void addItem(String name, int amount) {
        JSONArray key = section("keyItems").optJSONArray(name);
        if (key != null) {
            put(key, 0, key.optInt(0) + amount);
        } else {
            JSONObject items = section("items");
            int left = items.optInt(name) + amount;
            if (left > 0) {
                putNumber(items, name, left);
            } else {
                items.remove(name);
            }
        }
        save();
    }

    public static synchronized void addItem(String name) {
        addItem(name, 1);
    }

    public static synchronized void removeItems(String name, int amount) {
        addItem(name, -amount);
    }

    /** Adds a key item, which can be switched on and off; active tells its state when new. */
    public static synchronized void addItemWithFlag(String name, int amount, boolean active) {
        JSONObject keys = section("keyItems");
        JSONArray key = keys.optJSONArray(name);
        if (key == null) {
            key = new JSONArray();
            put(key, 0, 0);
            put(key, 1, active ? 1 : 0);
            put(keys, name, key);
        }
        put(key, 0, key.optInt(0) + amount);
        save();
    }

    public static synchronized void setItemActive(String name, boolean active) {
        JSONArray key = section("keyItems").optJSONArray(name);
        if (key != null) {
            put(key, 1, active ? 1 : 0);
            save();
        }
    }

    private static void put(JSONArray a, int index, Object value) {
        try {
            a.put(index, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A bait from the inventory was placed on a base. */
    public static synchronized void registerBait(String name) {
        if (name != null) {
            removeItems(name, 1);
        }
        count("baitsUsed", 1);
    }

    public static synchronized int getBaitsUsed() {
        return records.optInt("baitsUsed");
    }

    /** Gives an item bought in one of the store's once-a-day slots. */
    public static synchronized void addDailyItem(String name, int slot, int[] date) {
        markDailySlot(date, slot);
        addItem(name, 1);
    }

    public static synchronized boolean isDailySlotBought(int[] date, int slot) {
        JSONObject daily = section("daily");
        return dateKey(date).equals(daily.optString("date")) && daily.optJSONObject("slots") != null
                && daily.optJSONObject("slots").optBoolean(String.valueOf(slot));
    }

    private static void markDailySlot(int[] date, int slot) {
        JSONObject daily = section("daily");
        if (!dateKey(date).equals(daily.optString("date"))) {
            put(daily, "date", dateKey(date));
            put(daily, "slots", new JSONObject());
        }
        put(daily.optJSONObject("slots"), String.valueOf(slot), true);
    }

    private static String dateKey(int[] date) {
        return date[0] + "-" + date[1] + "-" + date[2];
    }

    public static synchronized boolean isCodeUsed(String code) {
        return data != null && section("codes").has(code);
    }

    /** A redeemed gift code; it also counts for the profile. */
    public static synchronized void markCodeUsed(String code) {
        putNumber(section("codes"), code, System.currentTimeMillis());
        count("redeemedRewards", 1);
    }

    public static synchronized void markGiftClaimed(String code) {
        markCodeUsed(code);
    }

    public static synchronized int getRedeemedRewards() {
        return records.optInt("redeemedRewards");
    }

    public static synchronized int getItemsPickedUp() {
        return records.optInt("itemsPickedUp");
    }

    public static synchronized int getItemsPickedUpWM() {
        return records.optInt("itemsPickedUpWM");
    }

    public static synchronized int getItemsFoundIB() {
        return records.optInt("itemsFoundIB");
    }

    public static synchronized int getTMsLearned() {
        return records.optInt("tmsLearned");
    }

    /** Photos saved from the route camera: kind 0 for encounters, 1 for the player's pets. */
    public static synchronized int getPhotosTaken(int kind) {
        return records.optInt(kind == 0 ? "routePhotos" : "teamPhotos");
    }

    public static synchronized void recordRouteVisit(RatingPair route, int kind) {
        count(kind == 0 ? "routePhotos" : "teamPhotos", 1);
        // The photo's cell (null without a region) counts once towards its region's photographed routes
        if (route != null) {
            BaitStore.markPhotographed(route);
        }
    }

    public static synchronized void recordBattles(int battles, int wins, int losses, boolean wild) {
        putNumber(records, "battles", records.optInt("battles") + battles);
        putNumber(records, "battleWins", records.optInt("battleWins") + wins);
        count("battleLosses", losses);
    }

    // ── Distance ────────────────────────────────────────────────────────────

    /**
     * Adds walked metres: to the totals, to today's distance and to every team pet that is not
     * away on a mission (eggs hatch from it). Each of today's goals passed gives a coin.
     */
    public static synchronized void addDistance(int[] date, int meters) {
        String day = dateKey(date);
        long today = day.equals(records.optString("day")) ? records.optLong("dayDistance") : 0L;
        putNumber(records, "coins", getCoins() + goalsReached(today + meters) - goalsReached(today));
        today += meters;
        put(records, "day", day);
        putNumber(records, "dayDistance", today);
        putNumber(records, "totalDistance", getTotalDistance() + meters);
        putNumber(records, "maxDayDistance", Math.max(getMaxDayDistance(), today));
        long now = System.currentTimeMillis();
        JSONArray team = pets(0);
        for (int i = 0; i < team.length(); i++) {
            Pet pet = new Pet(team.optJSONObject(i), 0, i);
            if (!pet.isOnMission()) {
                Long last = pet.getDistLastRecord();
                boolean sameDay = last != null && dateKey(CalendarUtils.toDateFields(last)).equals(day);
                if (!sameDay) {
                    pet.setDistDays(pet.getDistDays() + 1);
                }
                pet.setDayDistance(sameDay ? pet.getDayDistance() + meters : meters);
                pet.setDistance(pet.getDistance() + meters);
                pet.setDistLastRecord(now);
                put(team, i, pet.toJson());
            }
        }
        save();
    }

    public static synchronized long getTotalDistance() {
        return records.optLong("totalDistance");
    }

    public static synchronized long getMaxDayDistance() {
        return records.optLong("maxDayDistance");
    }

    /** Metres walked today. */
    public static synchronized long getCurrentMillis() {
        return dateKey(CalendarUtils.getCurrentFields()).equals(records.optString("day")) ? records.optLong("dayDistance") : 0L;
    }

    /** {today's next coin goal, walked}. */
    public static long[] splitDuration(long walked) {
        return new long[]{coinGoal(goalsReached(walked) + 1), walked};
    }

    /** Today's n-th coin needs n km more than the one before: 1, 3, 6, 10 km ... */
    private static long coinGoal(int n) {
        return 500L * n * (n + 1);
    }

    private static int goalsReached(long walked) {
        int n = 0;
        while (coinGoal(n + 1) <= walked) {
            n++;
        }
        return n;
    }

    // ── Boxes ───────────────────────────────────────────────────────────────

    private static JSONArray boxes() {
        return data.optJSONArray("boxes");
    }

    private static JSONObject box(int index) {
        return boxes().optJSONObject(index);
    }

    private static JSONArray pets(int box) {
        JSONObject b = box(box);
        return b == null ? new JSONArray() : b.optJSONArray("pets");
    }

    private static Pet[] toPets(JSONArray list, int box, int max) {
        int n = Math.min(list.length(), max);
        Pet[] result = new Pet[n];
        for (int i = 0; i < n; i++) {
            result[i] = new Pet(list.optJSONObject(i), box, i);
        }
        return result;
    }

    public static synchronized Pet[] getBoxPets(int box) {
        return toPets(pets(box), box, Integer.MAX_VALUE);
    }

    /** The first count pets of a box. */
    public static synchronized Pet[] getPetsFrom(int box, int count) {
        return toPets(pets(box), box, count);
    }

    public static synchronized int getBoxSize(int box) {
        return pets(box).length();
    }

    public static synchronized int getCustomBoxCount() {
        return boxes().length() - 2;
    }

    public static synchronized String getBoxName(int box) {
        JSONObject b = box(box);
        String name = b == null ? null : b.optString("name", null);
        if (name != null) {
            return name;
        }
        if (box == 0) {
            return "Team";
        }
        return box == 1 ? "Reserves" : AppUtils.capitalize(SpeciesData.boxKeyword) + " " + (box - 1);
    }

    public static synchronized void setBoxName(String name, int box) {
        put(box(box), "name", name);
        save();
    }

    /** Adds an empty box at the end and returns its index. */
    public static synchronized int addNewBox() {
        JSONObject b = new JSONObject();
        put(b, "pets", new JSONArray());
        boxes().put(b);
        save();
        return boxes().length() - 1;
    }

    /** Deletes one of the player's own boxes, releasing the pets still inside. */
    public static synchronized boolean removeBox(int box) {
        if (box < 2 || box >= boxes().length()) {
            return false;
        }
        for (Pet pet : getBoxPets(box)) {
            releasePet(pet, false);
        }
        boxes().remove(box);
        int[] saved = getSavedBoxes();
        for (int i = 0; i < 2; i++) {
            if (saved[i] == box) {
                saved[i] = i;
            } else if (saved[i] > box) {
                saved[i]--;
            }
        }
        put(data, "defaultBoxes", new JSONArray(Arrays.asList(saved[0], saved[1])));
        return save();
    }

    public static synchronized void moveBox(int from, int to) {
        JSONObject b = box(from);
        boxes().remove(from);
        insert(boxes(), to, b);
        save();
    }

    private static void insert(JSONArray a, int index, Object value) {
        for (int i = a.length(); i > index; i--) {
            put(a, i, a.opt(i - 1));
        }
        put(a, index, value);
    }

    public static synchronized int[] getSavedBoxes() {
        JSONArray a = data.optJSONArray("defaultBoxes");
        return a == null ? new int[]{0, 1} : new int[]{a.optInt(0), a.optInt(1, 1)};
    }

    /** The two boxes the team screen opens with. */
    public static synchronized boolean saveDefaultSetup(int left, int right) {
        put(data, "defaultBoxes", new JSONArray(Arrays.asList(left, right)));
        return save();
    }

    /** Moves a pet within or between boxes; false when it is no longer where the board had it. */
    public static synchronized boolean movePet(String uid, int fromBox, int fromRow, int toBox, int toRow) {
        JSONArray from = pets(fromBox);
        JSONObject pet = from.optJSONObject(fromRow);
        if (pet == null || !uid.equals(pet.optString("uid")) || box(toBox) == null) {
            return false;
        }
        from.remove(fromRow);
        JSONArray to = pets(toBox);
        insert(to, Math.max(0, Math.min(toRow, to.length())), pet);
        return save();
    }

    /**
     * Moves a pet to the end of another box when the team keeps between 1 and 6 members and no
     * pet away on a mission leaves the team.
     */
    public static synchronized boolean canMovePet(String uid, int fromBox, int toBox) {
        int row = indexOf(pets(fromBox), uid);
        if (row < 0 || fromBox == toBox || box(toBox) == null) {
            return false;
        }
        Pet pet = new Pet(pets(fromBox).optJSONObject(row), fromBox, row);
        if (fromBox == 0 && (getBoxSize(0) <= 1 || pet.isOnMission()) || toBox == 0 && getBoxSize(0) >= MAX_TEAM) {
            return false;
        }
        return movePet(uid, fromBox, row, toBox, getBoxSize(toBox));
    }

    private static int indexOf(JSONArray list, String uid) {
        for (int i = 0; i < list.length(); i++) {
            if (uid.equals(list.optJSONObject(i).optString("uid"))) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized int getAutoSortType(int box) {
        return box(box).optInt("sort", -1);
    }

    public static synchronized void setAutoSortType(int type, int box) {
        putNumber(box(box), "sort", type);
        save();
    }

    /** Sorts the box by its auto-sort, if it has one; true when it was sorted. */
    public static synchronized boolean applyAutoSort(int box) {
        int type = getAutoSortType(box);
        if (type < 0) {
            return false;
        }
        sortBox(type, box);
        return true;
    }

    /**
     * Sort kinds: 0/1 level up/down, 2/3 power up/down, 4/5 catch date newest/oldest first,
     * 6 dex number, 7 name, 8 satisfaction, highest first.
     */
    public static synchronized void sortBox(int type, int box) {
        List<Pet> list = new ArrayList<>(Arrays.asList(getBoxPets(box)));
        final List dex = SpeciesData.getSpeciesNames();
        Comparator<Pet> order;
        switch (type) {
            case 0: case 1:
                order = Comparator.comparingInt(Pet::getLevel);
                break;
            case 2: case 3:
                order = Comparator.comparingInt(p -> p.getLevel() + p.getBonusLevel());
                break;
            case 4: case 5:
                order = Comparator.comparingLong(p -> p.getCatchDate() == null ? 0L : p.getCatchDate());
                break;
            case 6:
                order = Comparator.comparingInt(p -> dex == null ? 0 : dex.indexOf(p.getSpeciesId()));
                break;
            case 7:
                order = (a, b) -> a.displayName().compareToIgnoreCase(b.displayName());
                break;
            case 8:
                order = Comparator.comparingInt(Pet::getSatisfactionLevel).reversed();
                break;
            default:
                return;
        }
        if (type == 1 || type == 3 || type == 4) {
            order = order.reversed();
        }
        list.sort(order);
        JSONArray sorted = new JSONArray();
        for (Pet pet : list) {
            sorted.put(pet.toJson());
        }
        put(box(box), "pets", sorted);
        if (box == 0) {
            championSquad = sorted;
        }
        save();
    }

    // ── Pets ────────────────────────────────────────────────────────────────

    /** The stored pet with this uid, looked for in the given box first; null when gone. */
    public static synchronized Pet findPet(int box, String uid) {
        int row = indexOf(pets(box), uid);
        if (row >= 0) {
            return new Pet(pets(box).optJSONObject(row), box, row);
        }
        for (int b = 0; b < boxes().length(); b++) {
            row = indexOf(pets(b), uid);
            if (row >= 0) {
                return new Pet(pets(b).optJSONObject(row), b, row);
            }
        }
        return null;
    }

    /**
     * The player pets the pet (status screen): the petting is counted and, while its PP is not
     * full, every PETS_PER_PP-th petting restores one PP.
     */
    public static synchronized boolean updatePet(Pet pet) {
        Pet current = findPet(pet.getBoxNumber(), pet.getUid());
        if (current == null) {
            return false;
        }
        JSONObject j = current.toJson();
        long now = System.currentTimeMillis();
        putNumber(j, "timesPetted", j.optInt("timesPetted") + 1);
        putNumber(j, "pettedLastRecord", now);
        if (current.getCurrentPp() > 0) {
            int count = j.optInt("petPPRec") + 1;
            if (count >= PETS_PER_PP) {
                count = 0;
                int used = j.optInt("ppUsed") - 1;
                long last = j.optLong("ppLastRecord", now);
                putNumber(j, "ppUsed", used);
                putNumber(j, "ppLastRecord", last);
                pet.setPpState(used, last);
            }
            putNumber(j, "petPPRec", count);
        }
        store(pet.getUid(), j);
        return true;
    }

    /** The stored JSON of a pet, changed by the caller and stored again by store(). */
    private static JSONObject stored(Pet pet) {
        Pet current = findPet(pet.getBoxNumber(), pet.getUid());
        return current == null ? null : current.toJson();
    }

    private static void store(String uid, JSONObject json) {
        for (int b = 0; b < boxes().length(); b++) {
            int row = indexOf(pets(b), uid);
            if (row >= 0) {
                put(pets(b), row, json);
                save();
                return;
            }
        }
    }

    public static synchronized void setNickname(String nickname, Pet pet) {
        pet.setNickname(nickname);
        JSONObject j = stored(pet);
        if (j != null) {
            put(j, "nickname", nickname);
            store(pet.getUid(), j);
        }
    }

    /** Gives an item from the inventory to the pet; an item it held goes back to the inventory. */
    public static synchronized void giveItem(String name, Pet pet) {
        JSONObject j = stored(pet);
        if (j == null || getItemCount(name) <= 0) {
            return;
        }
        String held = j.optString("item", null);
        if (held != null) {
            addItem(held, 1);
        }
        addItem(name, -1);
        put(j, "item", name);
        pet.setHeldItem(name);
        store(pet.getUid(), j);
    }

    public static synchronized void removeItem(Pet pet) {
        JSONObject j = stored(pet);
        String held = j == null ? null : j.optString("item", null);
        if (held != null) {
            addItem(held, 1);
            j.remove("item");
            pet.setHeldItem(null);
            store(pet.getUid(), j);
        }
    }

    /** Fills the pet's PP again. */
    public static synchronized void restorePp(Pet pet) {
        long now = System.currentTimeMillis();
        pet.setPpState(0, now);
        JSONObject j = stored(pet);
        if (j != null) {
            putNumber(j, "ppUsed", 0);
            putNumber(j, "ppLastRecord", now);
            store(pet.getUid(), j);
        }
    }

    /** The pet learns the TM it holds; the TM item is used up. */
    public static synchronized void learnMove(Pet pet) {
        JSONObject j = stored(pet);
        String tm = j == null ? null : SpeciesData.getTmName(j.optString("item", null));
        if (tm == null) {
            return;
        }
        put(j, j.has("tm1") ? "tm2" : "tm1", tm);
        j.remove("item");
        pet.setHeldItem(null);
        putNumber(records, "tmsLearned", getTMsLearned() + 1);
        store(pet.getUid(), j);
    }

    public static synchronized void forgetMove(Pet pet, String move) {
        JSONObject j = stored(pet);
        if (j == null) {
            return;
        }
        if (move.equalsIgnoreCase(j.optString("tm1"))) {
            j.remove("tm1");
            if (j.has("tm2")) {
                put(j, "tm1", j.opt("tm2"));
                j.remove("tm2");
            }
        } else if (move.equalsIgnoreCase(j.optString("tm2"))) {
            j.remove("tm2");
        }
        store(pet.getUid(), j);
    }

    /** Releases a pet for good; with saveNow the save is written at once. */
    public static synchronized boolean releasePet(Pet pet, boolean saveNow) {
        for (int b = 0; b < boxes().length(); b++) {
            int row = indexOf(pets(b), pet.getUid());
            if (row >= 0) {
                Pet stored = new Pet(pets(b).optJSONObject(row), b, row);
                pets(b).remove(row);
                if (!stored.isEgg()) {
                    lost(stored, "released");
                }
                int mission = findSlotIndex(pet.getUid());
                if (mission >= 0) {
                    put(missions(), mission, JSONObject.NULL);
                }
                return !saveNow || save();
            }
        }
        return false;
    }

    /**
     * The team's members filtered: onlyReady keeps pets that can battle now (not tired, no
     * recovery pending), noMission drops pets away on a mission, noEggs drops eggs.
     */
    public static synchronized Pet[] getTeam(boolean onlyReady, boolean noMission, boolean noEggs) {
        List<Pet> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Pet pet : getBoxPets(0)) {
            if (onlyReady && !isReady(pet, now) || noMission && pet.isOnMission() || noEggs && pet.isEgg()) {
                continue;
            }
            result.add(pet);
        }
        return result.toArray(new Pet[0]);
    }

    private static boolean isReady(Pet pet, long now) {
        return !pet.isEgg() && !pet.isWornOut() && (pet.getReady() == null || pet.getReady() <= now);
    }

    public static synchronized Pet[] getTeamOfSize(boolean onlyReady, boolean noMission, boolean noEggs, int size) {
        Pet[] team = getTeam(onlyReady, noMission, noEggs);
        return Arrays.copyOf(team, Math.min(size, team.length));
    }

    /** Swaps every tired team member for the first ready pet of the reserve box. */
    public static synchronized void replaceTiredWithReserves() {
        long now = System.currentTimeMillis();
        JSONArray team = pets(0);
        JSONArray reserves = pets(1);
        for (int i = 0; i < team.length(); i++) {
            Pet member = new Pet(team.optJSONObject(i), 0, i);
            if (member.isEgg() || member.isOnMission() || isReady(member, now)) {
                continue;
            }
            for (int r = 0; r < reserves.length(); r++) {
                Pet reserve = new Pet(reserves.optJSONObject(r), 1, r);
                if (isReady(reserve, now)) {
                    JSONObject tired = team.optJSONObject(i);
                    put(team, i, reserves.optJSONObject(r));
                    put(reserves, r, tired);
                    break;
                }
            }
        }
        save();
    }

    /** Notice 0: a team member is too tired to battle. */
    public static synchronized boolean hasNotice(int notice) {
        if (notice != 0) {
            return false;
        }
        for (Pet pet : getTeam(false, true, true)) {
            if (pet.isWornOut()) {
                return true;
            }
        }
        return false;
    }

    /** The mean level of the team's hatched members; 5 with none. */
    public static synchronized int getPlayerLevel() {
        int sum = 0;
        int n = 0;
        for (Pet pet : getTeam(false, false, true)) {
            sum += pet.getLevel();
            n++;
        }
        return n == 0 ? 5 : Math.round((float) sum / n);
    }

    /** The level range of wild encounters, which follows the player's level up to 70. */
    public static synchronized int[] getLevelBracket() {
        int level = getPlayerLevel();
        return new int[]{Math.max(1, level - 7), Math.min(70, Math.max(level + 2, 10))};
    }

    // ── Collection ──────────────────────────────────────────────────────────
    // dex[species] holds the species' counters for CollectionStats and "forms": per gene and
    // gender ("gene_gender") the counts {seen, obtained, lost, seen shiny, obtained shiny, lost shiny}.

    private static JSONObject species(String id) {
        try {
            return obj(section("dex"), id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray form(String id, int gene, int gender) {
        JSONObject forms;
        try {
            forms = obj(species(id), "forms");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String key = gene + "_" + gender;
        JSONArray counts = forms.optJSONArray(key);
        if (counts == null) {
            counts = new JSONArray();
            for (int i = 0; i < 6; i++) {
                counts.put(0);
            }
            put(forms, key, counts);
        }
        return counts;
    }

    private static void bump(JSONArray counts, int index, boolean shiny) {
        put(counts, index, counts.optInt(index) + 1);
        if (shiny) {
            put(counts, index + 3, counts.optInt(index + 3) + 1);
        }
    }

    private static void countFor(String id, String key) {
        JSONObject s = species(id);
        putNumber(s, key, s.optInt(key) + 1);
    }

    /** Records a pet that joined the player; true when its species was never obtained before. */
    private static boolean obtained(String id, int gene, int gender, boolean shiny, String how) {
        boolean isNew = getSpeciesStatus(id, -1, false) < 2;
        JSONArray counts = form(id, gene, gender);
        bump(counts, 0, shiny);
        bump(counts, 1, shiny);
        if (how != null) {
            countFor(id, how);
        }
        if (shiny) {
            countFor(id, "special");
        }
        return isNew;
    }

    private static void lost(Pet pet, String how) {
        bump(form(pet.getSpeciesId(), pet.getGene(), pet.getGender()), 2, pet.isShiny());
        countFor(pet.getSpeciesId(), how);
    }

    private static JSONObject forms(String id) {
        JSONObject s = data == null ? null : section("dex").optJSONObject(id);
        return s == null ? null : s.optJSONObject("forms");
    }

    /**
     * 0 never seen, 1 seen, 2 obtained at some time, 3 one is owned now. gene -1 takes every
     * gene; shiny counts shiny ones only.
     */
    public static synchronized int getSpeciesStatus(String id, int gene, boolean shiny) {
        JSONObject forms = forms(id);
        if (forms == null) {
            return 0;
        }
        int seen = 0, obtained = 0, lost = 0;
        int offset = shiny ? 3 : 0;
        for (Iterator<String> it = forms.keys(); it.hasNext(); ) {
            String key = it.next();
            if (gene < 0 || key.startsWith(gene + "_")) {
                JSONArray counts = forms.optJSONArray(key);
                seen += counts.optInt(offset);
                obtained += counts.optInt(offset + 1);
                lost += counts.optInt(offset + 2);
            }
        }
        return obtained > lost ? 3 : obtained > 0 ? 2 : seen > 0 ? 1 : 0;
    }

    /** {seen, obtained, owned now}; the last is only worked out when owned is asked for. */
    public static synchronized boolean[] getStatusFlags(String id, boolean shiny, boolean owned) {
        int status = getSpeciesStatus(id, -1, shiny);
        return new boolean[]{status >= 1, status >= 2, owned && status >= 3};
    }

    public static synchronized boolean[] getDexFlags(String id, boolean shiny) {
        return getStatusFlags(id, shiny, false);
    }

    /** Whether a catch of the species would be a new entry for the collection. */
    public static synchronized boolean isCatchable(String id, boolean shiny) {
        return getSpeciesStatus(id, -1, shiny) < 2;
    }

    /** The species' seen genes as forms, each with its {obtained, lost} counts, in gene order. */
    public static synchronized List getForms(String id, boolean shiny) {
        Map<Integer, int[]> genes = new TreeMap<>();
        JSONObject forms = forms(id);
        int offset = shiny ? 3 : 0;
        for (Iterator<String> it = forms == null ? null : forms.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            JSONArray counts = forms.optJSONArray(key);
            if (counts.optInt(offset) > 0) {
                int gene = Integer.parseInt(key.substring(0, key.indexOf('_')));
                int[] sum = genes.computeIfAbsent(gene, g -> new int[2]);
                sum[0] += counts.optInt(offset + 1);
                sum[1] += counts.optInt(offset + 2);
            }
        }
        List result = new ArrayList();
        for (Map.Entry<Integer, int[]> e : genes.entrySet()) {
            result.add(new Pair(new FormData(id, e.getKey(), shiny), e.getValue()));
        }
        return result;
    }

    public static synchronized CollectionStats getSpeciesStats(String id) {
        JSONObject s = section("dex").optJSONObject(id);
        CollectionStats stats = new CollectionStats();
        int status = getSpeciesStatus(id, -1, false);
        stats.seen = status >= 1;
        stats.obtained = status >= 2;
        if (s != null) {
            stats.caught = s.optInt("caught");
            stats.gifted = s.optInt("gifted");
            stats.hatched = s.optInt("hatched");
            stats.tradedIn = s.optInt("tradedIn");
            stats.wins = s.optInt("wins");
            stats.evolved = s.optInt("evolved");
            stats.traded = s.optInt("traded");
            stats.released = s.optInt("released");
            stats.specialCount = s.optInt("special");
        }
        return stats;
    }

    /** A wild creature was fought: it counts as seen. */
    public static synchronized void recordFight(String id, int gene, int gender, boolean won, boolean shiny) {
        bump(form(id, gene, gender), 0, shiny);
        save();
    }

    // ── Achievements and titles ─────────────────────────────────────────────

    public static synchronized int getAchievementLevel(String key) {
        return data == null ? 0 : section("achievements").optInt(key);
    }

    public static synchronized void setAchievementLevel(String key, int level) {
        putNumber(section("achievements"), key, level);
        save();
    }

    /** Unlocks the first level of an achievement that is reached by a single event. */
    public static synchronized void unlockAchievement(String key) {
        if (getAchievementLevel(key) < 1) {
            setAchievementLevel(key, 1);
        }
    }

    public static synchronized boolean isHidden(String key) {
        return section("hidden").optBoolean(key);
    }

    public static synchronized void setHidden(String key, boolean hidden) {
        if (hidden) {
            put(section("hidden"), key, true);
        } else {
            section("hidden").remove(key);
        }
        save();
    }

    private static String[] titles(String field) {
        JSONArray slots = data == null ? null : data.optJSONArray("titles");
        String[] result = new String[3];
        for (int i = 0; i < 3 && slots != null; i++) {
            JSONObject slot = slots.optJSONObject(i);
            result[i] = slot == null ? null : slot.optString(field, null);
        }
        return result;
    }

    /** The titles shown in the three title slots; null for an empty slot. */
    public static synchronized String[] getSelectedTitles() {
        return titles("title");
    }

    /** The achievement keys behind the three title slots. */
    public static synchronized String[] getTitleKeys() {
        return titles("key");
    }

    public static synchronized void setTitleOption(int index, String key, String title) {
        try {
            JSONArray slots = arr(data, "titles");
            JSONObject slot = new JSONObject();
            slot.put("key", key);
            slot.put("title", title);
            slots.put(index, slot);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        save();
    }

    // ── Missions ────────────────────────────────────────────────────────────
    // A mission sends a team pet to a spawn's item. It reaches the item after an hour and waits
    // there until the player comes near, or returns when recalled. Slots stay filled until the
    // mission ends; an unended mission expires after a week.

    private static JSONArray missions() {
        return data.optJSONArray("missions");
    }

    public static synchronized int findFreeMissionSlot() {
        for (int i = 0; i < MISSION_SLOTS; i++) {
            if (missions().optJSONObject(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /** The slot of the mission a pet is on, or -1. */
    public static synchronized int findSlotIndex(String uid) {
        for (int i = 0; data != null && i < MISSION_SLOTS; i++) {
            JSONObject m = missions().optJSONObject(i);
            if (m != null && m.optString("uid").equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized boolean startMission(int slot, RatingPair target, Pet pet, RatingPair region, int[] date, int hourSlot, int index) {
        JSONObject j = stored(pet);
        if (j == null || missions().optJSONObject(slot) != null) {
            return false;
        }
        JSONObject m = new JSONObject();
        try {
            m.put("uid", pet.getUid());
            m.put("x", xKey(target.first, target.kind));
            m.put("y", yKey(target.second, target.kind));
            m.put("date", new JSONArray(Arrays.asList(date[0], date[1], date[2])));
            m.put("hourSlot", hourSlot);
            m.put("index", index);
            m.put("species", pet.getSpeciesId());
            m.put("image", pet.getIconName());
            m.put("start", System.currentTimeMillis());
            j.put("mission", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pet.setMission(true);
        put(missions(), slot, m);
        markSpawn("spawns", region, date, hourSlot, index);
        store(pet.getUid(), j);
        return true;
    }

    public static synchronized MissionSlot getMission(int slot) {
        JSONObject m = data == null ? null : missions().optJSONObject(slot);
        if (m == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        long recall = m.optLong("recall", -1L);
        JSONArray date = m.optJSONArray("date");
        MissionSlot s = new MissionSlot();
        s.position = fromKeys(m.optString("x"), m.optString("y"));
        s.stats = new int[]{date.optInt(0), date.optInt(1), date.optInt(2)};
        s.rank = m.optInt("hourSlot");
        s.level = m.optInt("index");
        s.speciesName = m.optString("species", null);
        s.imageName = m.optString("image", null);
        s.returning = recall >= 0;
        s.cancelled = s.returning;
        s.onMission = !s.returning;
        s.completed = now - m.optLong("start") >= MISSION_TRAVEL;
        s.available = s.completed;
        s.duration = s.returning ? now - recall : now - m.optLong("start");
        return s;
    }

    /** Recalls the pet of a mission; it is back once completeMission runs. */
    public static synchronized void refreshMission(int slot) {
        JSONObject m = missions().optJSONObject(slot);
        if (m != null && !m.has("recall")) {
            putNumber(m, "recall", System.currentTimeMillis());
            save();
        }
    }

    /** The recalled pet is back. */
    public static synchronized void completeMission(int slot) {
        endMission(slot, false);
    }

    /** Ends a mission; the pet rests a while unless the mission expired. */
    public static synchronized void endMission(int slot, boolean expired) {
        JSONObject m = missions().optJSONObject(slot);
        if (m == null) {
            return;
        }
        put(missions(), slot, JSONObject.NULL);
        Pet pet = findPet(0, m.optString("uid"));
        if (pet != null) {
            JSONObject j = pet.toJson();
            put(j, "mission", false);
            if (!expired) {
                putNumber(j, "ready", System.currentTimeMillis() + MISSION_RECOVERY);
                if (System.currentTimeMillis() - m.optLong("start") >= MISSION_TRAVEL) {
                    putNumber(j, "missCompl", j.optInt("missCompl") + 1);
                }
            }
            store(pet.getUid(), j);
        }
        save();
    }

    /** An item brought back by a mission. */
    public static synchronized void countMissionReturned() {
        count("itemsPickedUpWM", 1);
    }

    // ── Spawns ──────────────────────────────────────────────────────────────
    // Only the current region and time slot are kept: marking a spawn of a newer one drops the rest.

    private static String spawnKey(RatingPair region, int[] date, int hourSlot) {
        return xKey(region.first, region.kind) + "_" + yKey(region.second, region.kind) + "_" + dateKey(date) + "_" + hourSlot;
    }

    private static boolean isSpawnMarked(String kind, RatingPair region, int[] date, int hourSlot, int index) {
        JSONObject s = section(kind);
        return spawnKey(region, date, hourSlot).equals(s.optString("key")) && s.optJSONObject("done") != null
                && s.optJSONObject("done").optBoolean(String.valueOf(index));
    }

    private static void markSpawn(String kind, RatingPair region, int[] date, int hourSlot, int index) {
        JSONObject s = section(kind);
        String key = spawnKey(region, date, hourSlot);
        if (!key.equals(s.optString("key"))) {
            put(s, "key", key);
            put(s, "done", new JSONObject());
        }
        put(s.optJSONObject("done"), String.valueOf(index), true);
        save();
    }

    public static synchronized boolean isSpawnCollected(RatingPair region, int[] date, int hourSlot, int index) {
        return isSpawnMarked("spawns", region, date, hourSlot, index);
    }

    public static synchronized void markSpawnCollected(RatingPair region, int[] date, int hourSlot, int index) {
        markSpawn("spawns", region, date, hourSlot, index);
    }

    /** An item the player picked up from a spawn. */
    public static synchronized void countSpawnCollected() {
        count("itemsPickedUp", 1);
    }

    public static synchronized boolean isMeetingSpawnBeaten(RatingPair region, int[] date, int hourSlot, int species) {
        return isSpawnMarked("meetings", region, date, hourSlot, species);
    }

    /** A meeting spawn was beaten in battle. */
    public static synchronized void recordEncounter(RatingPair region, int[] date, int hourSlot, int species) {
        markSpawn("meetings", region, date, hourSlot, species);
    }

    // ── Trainer cards ───────────────────────────────────────────────────────

    private static JSONArray petList(Object pets) {
        JSONArray a = new JSONArray();
        if (pets instanceof Pet[]) {
            pets = Arrays.asList((Pet[]) pets);
        }
        for (Object pet : (List) pets) {
            a.put(((Pet) pet).toJson());
        }
        return a;
    }

    private static List<Pet> fromList(JSONArray a) {
        List<Pet> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(new Pet(a.optJSONObject(i), -1, -1));
        }
        return list;
    }

    /** The team registered on the player's card, or null. */
    public static synchronized Pet[] getCardTeam() {
        JSONArray a = data.optJSONArray("cardTeam");
        return a == null ? null : fromList(a).toArray(new Pet[0]);
    }

    public static synchronized boolean hasCardTeam() {
        return data.has("cardTeam");
    }

    public static synchronized void saveCardTeam() {
        put(data, "cardTeam", petList(getTeam(false, false, false)));
        save();
    }

    /** The player's own card; its registration (uid) is there once the name is set. */
    public static synchronized CardData getPlayerCard() {
        String[] keys = getTitleKeys();
        String[] titles = AchievementText.getTitles();
        int maxLevel = 0;
        for (int b = 0; b < boxes().length(); b++) {
            for (Pet pet : getBoxPets(b)) {
                maxLevel = Math.max(maxLevel, pet.getLevel());
            }
        }
        Pet[] team = getCardTeam();
        return new CardData(getPlayerName(), isTrainerNameSet() ? getPlayerUid() : null, getTrainerId(), maxLevel,
                titles[0], keys[0], keys[0] == null ? 0 : getAchievementLevel(keys[0]),
                titles[1], keys[1], keys[1] == null ? 0 : getAchievementLevel(keys[1]),
                titles[2], keys[2], keys[2] == null ? 0 : getAchievementLevel(keys[2]),
                getTrainerImage(), team == null ? null : Arrays.asList(team));
    }

    /** The card of another trainer met in a trade or battle, kept with the record against them. */
    private static JSONObject card(CardData card) {
        JSONArray cards;
        try {
            cards = arr(data, "cards");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject c = null;
        for (int i = 0; i < cards.length(); i++) {
            if (card.uid != null && card.uid.equals(cards.optJSONObject(i).optString("uid"))) {
                c = cards.optJSONObject(i);
                cards.remove(i);
                break;
            }
        }
        if (c == null) {
            c = new JSONObject();
        }
        insert(cards, 0, c);
        put(c, "name", card.name);
        put(c, "uid", card.uid);
        put(c, "id", card.cardId);
        putNumber(c, "maxLevel", card.maxLevel);
        put(c, "title", card.title);
        put(c, "titleid", card.titleId);
        putNumber(c, "titlegrade", card.titleGrade);
        put(c, "title2", card.title2);
        put(c, "titleid2", card.titleId2);
        putNumber(c, "titlegrade2", card.titleGrade2);
        put(c, "title3", card.title3);
        put(c, "titleid3", card.titleId3);
        putNumber(c, "titlegrade3", card.titleGrade3);
        put(c, "cardImage", card.cardImage);
        if (card.cards != null) {
            put(c, "team", petList(card.cards));
        }
        return c;
    }

    public static synchronized int getCardCount() {
        JSONArray cards = data.optJSONArray("cards");
        return cards == null ? 0 : cards.length();
    }

    /** Up to count cards of other trainers from index from on, the last met first. */
    public static synchronized List getCards(int from, int count) {
        List<CardData> result = new ArrayList<>();
        JSONArray cards = data.optJSONArray("cards");
        for (int i = from; cards != null && i < cards.length() && i < from + count; i++) {
            JSONObject c = cards.optJSONObject(i);
            JSONArray team = c.optJSONArray("team");
            CardData card = new CardData(c.optString("name", null), c.optString("uid", null), c.optString("id", null), c.optInt("maxLevel"),
                    c.optString("title", null), c.optString("titleid", null), c.optInt("titlegrade"),
                    c.optString("title2", null), c.optString("titleid2", null), c.optInt("titlegrade2"),
                    c.optString("title3", null), c.optString("titleid3", null), c.optInt("titlegrade3"),
                    c.optString("cardImage", null), team == null ? null : fromList(team));
            card.trades = c.optInt("trades");
            card.wins = c.optInt("wins");
            card.draws = c.optInt("draws");
            card.losses = c.optInt("losses");
            result.add(card);
        }
        return result;
    }

    /** Records a battle against another trainer on their card: a win, a draw or a loss. */
    public static synchronized void applyBattleRewards(CardData remote, Pet[] remoteTeam, int wins, int losses) {
        CardData met = remote;
        if (remoteTeam != null) {
            met.cards = Arrays.asList(remoteTeam);
        }
        JSONObject c = card(met);
        String result = wins > losses ? "wins" : wins == losses ? "draws" : "losses";
        putNumber(c, result, c.optInt(result) + 1);
        save();
    }

    // ── Trades ──────────────────────────────────────────────────────────────

    /** Puts the received pet in the place of the given one; cancelTrade undoes it. */
    public static synchronized boolean tradePets(Pet local, Pet remote) {
        for (int b = 0; b < boxes().length(); b++) {
            int row = indexOf(pets(b), local.getUid());
            if (row >= 0) {
                JSONObject pending = new JSONObject();
                put(pending, "local", pets(b).optJSONObject(row));
                put(pending, "remote", remote.getUid());
                put(data, "pendingTrade", pending);
                put(pets(b), row, remote.toJson());
                return save();
            }
        }
        return false;
    }

    /** The other side failed: the given pet comes back in place of the received one. */
    public static synchronized void cancelTrade(Pet local) {
        JSONObject pending = data.optJSONObject("pendingTrade");
        if (pending == null) {
            return;
        }
        String remote = pending.optString("remote");
        for (int b = 0; b < boxes().length(); b++) {
            int row = indexOf(pets(b), remote);
            if (row >= 0) {
                put(pets(b), row, pending.optJSONObject("local"));
            }
        }
        data.remove("pendingTrade");
        save();
    }

    /** The trade is written on the other trainer's card. */
    public static synchronized void recordTrade(CardData remote, Pet local, Pet received) {
        JSONObject c = card(remote);
        putNumber(c, "trades", c.optInt("trades") + 1);
        data.remove("pendingTrade");
        save();
    }

    /**
     * The collection side of a finished trade: the given pet is gone and the received one was
     * obtained. True when the received species is new. A null species stands for an empty side.
     */
    public static synchronized boolean applyTrade(String localId, int localGene, int localGender, boolean localShiny,
                                                  String remoteId, int remoteGene, int remoteGender, boolean remoteShiny) {
        if (localId != null) {
            bump(form(localId, localGene, localGender), 2, localShiny);
            countFor(localId, "traded");
        }
        boolean isNew = remoteId != null && obtained(remoteId, remoteGene, remoteGender, remoteShiny, "tradedIn");
        save();
        return isNew;
    }

    // ── New pets ────────────────────────────────────────────────────────────

    /** A new pet of the player's, as Pet JSON. */
    private static JSONObject newPet(String id, int level, int gender, int gene, int personality, boolean shiny,
                                     String item, int eggCycles) {
        JSONObject j = new JSONObject();
        try {
            j.put("uid", UUID.randomUUID().toString());
            j.put("id", id);
            j.put("lvl", level);
            j.put("lvlx", 0);
            j.put("exp", 0);
            j.put("gender", gender);
            j.put("gene", gene);
            j.put("personality", personality);
            j.put("special", shiny);
            j.put("eggCycles", eggCycles);
            j.put("item", item);
            j.put("trainerUID", getPlayerUid());
            j.put("trainerID", getTrainerId());
            j.put("trainerName", getPlayerName());
            if (eggCycles <= 0) {
                setCaught(j, level, BaitManager.regionLoaded ? BaitManager.region.getCacheKey() : null,
                        BaitManager.regionLoaded ? BaitManager.region.getPointCount() : -1);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    private static void setCaught(JSONObject j, int level, String region, int route) throws JSONException {
        j.put("catchLevel", level);
        j.put("catchRegion", region);
        if (route > 0) {
            j.put("catchRoute", route);
        }
        j.put("catchDate", System.currentTimeMillis());
    }

    /** Puts a new pet in the team, or in the reserve box once the team is full. */
    private static void place(JSONObject pet) {
        pets(getBoxSize(0) < MAX_TEAM ? 0 : 1).put(pet);
    }

    /** A caught creature joins the player; true when its species is new to the collection. */
    public static synchronized boolean catchCreature(String id, int level, int gender, int gene, int personality, boolean shiny,
                                                     String item, String baitId, int itemChance) {
        place(newPet(id, level, gender, gene, personality, shiny, item, 0));
        boolean isNew = obtained(id, gene, gender, shiny, "caught");
        save();
        return isNew;
    }

    /** A creature given as a battle reward by a trainer. */
    public static synchronized boolean storeCreature(String id, int level, int gender, int gene, int personality, boolean shiny,
                                                     String item, String trainerTitle, int trainerLevel) {
        place(newPet(id, level, gender, gene, personality, shiny, item, 0));
        obtained(id, gene, gender, shiny, "gifted");
        return save();
    }

    /** An egg found on the map or brought back by a mission. */
    public static synchronized void addEgg(String id, int level, int gender, int gene, int personality, boolean shiny, int eggCycles) {
        place(newPet(id, level, gender, gene, personality, shiny, null, Math.max(1, eggCycles)));
        save();
    }

    /** An egg bought in the store's daily slot. */
    public static synchronized void addEgg(String id, int level, int gender, int gene, int personality, boolean shiny, int eggCycles,
                                           int[] date, int slot) {
        markDailySlot(date, slot);
        addEgg(id, level, gender, gene, personality, shiny, eggCycles);
    }

    /** The egg hatches: it becomes a pet of the player's, caught where it hatched. */
    public static synchronized void hatchEgg(Pet pet, String region, int route) {
        JSONObject j = stored(pet);
        if (j == null) {
            return;
        }
        try {
            j.put("eggCycles", -1);
            setCaught(j, j.optInt("lvl", 1), region, route);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pet.setCatchDetails(j.optInt("lvl", 1), region, route, j.optLong("catchDate"));
        obtained(j.optString("id"), j.optInt("gene"), j.optInt("gender"), j.optBoolean("special"), "hatched");
        store(pet.getUid(), j);
    }

    /** The pet evolves as the evolution says, paying its coins. */
    public static synchronized void evolve(Pet pet, EvolutionInfo info) {
        JSONObject j = stored(pet);
        if (j == null) {
            return;
        }
        Pet before = new Pet(j, -1, -1);
        lost(before, "evolved");
        put(j, "id", info.speciesId);
        putNumber(j, "gene", info.gene);
        put(j, "item", info.heldItem);
        pet.setHeldItem(info.heldItem);
        obtained(info.speciesId, info.gene, before.getGender(), before.isShiny(), null);
        putNumber(records, "coins", getCoins() - info.coinCost);
        store(pet.getUid(), j);
    }

    /**
     * Applies a fight to the stored pet: experience and the level-ups it gives, PP spent, the win
     * or loss, and an item the beaten creature dropped. Returns the levels gained.
     */
    public static synchronized int applyFightResult(Pet pet, int finalLevel, int opponentLevel, boolean won, int exp,
                                                    int levelPercent, int ppSpent, String droppedItem) {
        JSONObject j = stored(pet);
        if (j == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        Pet current = new Pet(j, -1, -1);
        int used = Math.min(current.getMaxPp(), current.getCurrentPp() + ppSpent);
        int total = j.optInt("exp") + exp;
        int gained = 0;
        try {
            while (current.getLevel() < 100 && total >= current.getMaxExp()) {
                total -= current.getMaxExp();
                j.put("lvl", current.getLevel() + 1);
                current = new Pet(j, -1, -1);
                gained++;
            }
            j.put("exp", total);
            j.put("ppUsed", used);
            j.put("ppLastRecord", now);
            j.put(won ? "wins" : "losses", j.optInt(won ? "wins" : "losses") + 1);
            j.put("lastIsLoss", !won);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pet.setPpState(used, now);
        if (gained == 0) {
            pet.setExp(total);
        }
        if (won) {
            countFor(current.getSpeciesId(), "wins");
        }
        if (droppedItem != null) {
            addItem(droppedItem, 1);
        }
        store(pet.getUid(), j);
        return gained;
    }
}
