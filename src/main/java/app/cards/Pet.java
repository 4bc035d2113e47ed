/*
 * Holds a creature's stored record on top of Creature: experience, catch and trade details, battle
 * damage, distance walked and PP use. It is loaded from a HashMap or JSONObject and written back
 * by toMap and toJson. Each constructor condenses the record into 14 bucket indexes.
 * computeEffects runs those through personalityEffect to get points per bucket, and their sum
 * becomes a satisfaction level from -2 to 2. That level, together with level and evolution stage,
 * drives the affinity score and tier, the TM learning rules and the daily happiness message.
 * Buckets are computed only at construction, so setter changes and elapsed time reach them only
 * when a new Pet is built.
 */
package app.cards;

import app.core.CalendarUtils;
import app.core.SpeciesData;
import app.core.BaitManager.MissionSlot;

import app.bait.GameData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pet extends Creature {

    /**
     * Lower bounds of the five battle-count ranges read by bucketIndex: 50 battles falls in
     * [40,85) and gives index 2, and 150 or more gives 4.
     */
    private static int[] bucketsBattlesCount = new int[]{0,15,40,85,150};
    /**
     * Halved to 15 in computeBuckets, so each 15 of net wins moves the win-loss bucket one step.
     */
    private static int bucketsWinLossDiff = 30;
    /**
     * Halved to 25 in computeBuckets as the step for net damage.
     */
    private static int bucketsDamageDiff = 50;
    /**
     * Day thresholds since catch or trade; the arrays below work the same way, each with five
     * ascending lower bounds giving indexes 0 to 4.
     */
    private static int[] bucketsCatchDate = new int[]{0,10,45,180,365};
    private static int[] bucketsCatchLevelDiff = new int[]{0,10,30,60,90};
    private static int[] bucketsTradesCount = new int[]{0,1,3,5,10};
    private static int[] bucketsMissionsCount = new int[]{0,5,15,30,50};
    private static int[] bucketsMonthDays = new int[]{0, 5, 15, 40, 100};
    private static int[] bucketsMonthDaysHalfRecord = new int[]{0, 5, 15, 40, 100};
    private static int[] bucketsTotalDist = new int[]{0,10,50,300,1500};
    /**
     * First walking threshold in kilometres and the factor that multiplies each later one, giving
     * 5, 10, 20, 40 and so on.
     */
    private static int[] monthDistHalfRecord = new int[]{5,2};
    /**
     * Ceiling of the affinity scale used by computeAffinity and getAffinityTier; getMinAffinity
     * picks which floor applies.
     */
    private static double maxAffinity = 8.0;
    private static double minAffinity = 0.1f;
    private static double minAffinityJan = 1.5f;

    /**
     * Box position; set only by the JSON constructor and the setters, and written by neither toMap
     * nor toJson, so a map-built pet starts at box 0, slot 0.
     */
    private int boxNumber;
    private int boxSlot;
    /**
     * Cached result of computeBuckets. Setters that change the underlying fields do not refresh
     * it, and the day counts inside it are measured at construction time.
     */
    private int[] buckets;
    /**
     * Position in the six-step cycle advanced by getAnimationIndex.
     */
    private int animationState;

    /**
     * Restores a pet from a map such as toMap produces. Apart from timesPetted, pettedLastRecord
     * and petPPRec, each key is cast without a presence check. The map must therefore hold every
     * int-typed key with a non-null value of the right boxed type; the Long and Integer wrapper
     * fields may be null.
     */
    public Pet(HashMap map){
        super(map);

        uid = (String)map.get("uid");
        exp = (Integer)map.get("exp");
        ppUsed = (Integer)map.get("ppUsed");
        ready = (Long)map.get("ready");
        ppLastRecord = (Long)map.get("ppLastRecord");
        nickname = (String)map.get("nickname");
        damageDone = (Integer)map.get("damageDone");
        damageTaken = (Integer)map.get("damageTaken");
        catchLevel = (Integer)map.get("catchLevel");
        catchRegion = (String)map.get("catchRegion");
        catchRoute = (Integer)map.get("catchRoute");
        catchDate = (Long)map.get("catchDate");
        tradeId = (String)map.get("tradeId");
        tradeLevel = (Integer)map.get("tradeLevel");
        tradeDate = (Long)map.get("tradeDate");
        mission = (Boolean)map.get("mission");
        missCompl = (Integer)map.get("missCompl");
        distance = (Integer)map.get("distance");
        dayDistance = (Integer)map.get("dayDistance");
        distLastRecord = (Long)map.get("distLastRecord");
        distBigLastRecord = (Long)map.get("distBigLastRecord");
        distDays = (Integer)map.get("distDays");
        distBigDays = (Integer)map.get("distBigDays");
        timesPetted = map.containsKey("timesPetted") ? ((Integer)map.get("timesPetted")).intValue() : 0;
        pettedLastRecord = map.containsKey("pettedLastRecord") ? (Long)map.get("pettedLastRecord") : null;
        petPPRec = map.containsKey("petPPRec") ? ((Integer)map.get("petPPRec")).intValue() : 0;
        trainerUID = (String)map.get("trainerUID");
        trainerID = (String)map.get("trainerID");
        trainerName = (String)map.get("trainerName");
        timesTraded = (Integer)map.get("timesTraded");

        // Must follow every assignment above, since the buckets read damage, catch, trade, mission
        // and distance values.
        buckets = computeBuckets();
    }

    /**
     * Restores a pet from JSON such as toJson writes. Only uid and exp are required; missing
     * counters default to 0, and missing dates, levels and strings default to null. If a required
     * key is absent, the exception is printed and the remaining assignments are skipped, including
     * buckets and the box position.
     */
    public Pet(JSONObject jInfo, int boxNum, int boxSlot) {
        super(jInfo);
        try {
            this.uid = jInfo.getString("uid");
            this.exp = jInfo.getInt("exp");
            this.ppUsed = jInfo.optInt("ppUsed", 0);
            this.ready = jInfo.has("ready") ? jInfo.getLong("ready") : null;
            this.ppLastRecord = jInfo.has("ppLastRecord") ? jInfo.getLong("ppLastRecord") : null;
            // A null default keeps absent strings as null, matching toJson, where a null string
            // leaves no key because org.json removes a key put with null.
            this.nickname = jInfo.optString("nickname", null);
            this.damageDone = jInfo.optInt("damageDone", 0);
            this.damageTaken = jInfo.optInt("damageTaken", 0);
            this.catchLevel = jInfo.has("catchLevel") ? jInfo.getInt("catchLevel") : null;
            this.catchRegion = jInfo.optString("catchRegion", null);
            this.catchRoute = jInfo.has("catchRoute") ? jInfo.getInt("catchRoute") : null;
            this.catchDate = jInfo.has("catchDate") ? jInfo.getLong("catchDate") : null;
            this.tradeId = jInfo.optString("tradeId", null);
            this.tradeLevel = jInfo.has("tradeLevel") ? jInfo.getInt("tradeLevel") : null;
            this.tradeDate = jInfo.has("tradeDate") ? jInfo.getLong("tradeDate") : null;
            this.mission = jInfo.optBoolean("mission", false);
            this.missCompl = jInfo.optInt("missCompl", 0);
            this.distance = jInfo.optInt("distance", 0);
            this.dayDistance = jInfo.optInt("dayDistance", 0);
            this.distLastRecord = jInfo.has("distLastRecord") ? jInfo.getLong("distLastRecord") : null;
            this.distBigLastRecord = jInfo.has("distBigLastRecord") ? jInfo.getLong("distBigLastRecord") : null;
            this.distDays = jInfo.optInt("distDays", 0);
            this.distBigDays = jInfo.optInt("distBigDays", 0);
            this.timesPetted = jInfo.optInt("timesPetted", 0);
            this.pettedLastRecord = jInfo.has("pettedLastRecord") ? jInfo.getLong("pettedLastRecord") : null;
            this.petPPRec = jInfo.optInt("petPPRec", 0);
            this.trainerUID = jInfo.optString("trainerUID", null);
            this.trainerID = jInfo.optString("trainerID", null);
            this.trainerName = jInfo.optString("trainerName", null);
            this.timesTraded = jInfo.optInt("timesTraded", 0);
            this.buckets = computeBuckets();
            this.boxNumber = boxNum;
            this.boxSlot = boxSlot;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1.5 while CalendarUtils.isInYearRange() holds and about 0.1 otherwise; the tier
     * slices in getAffinityTier shift with it.
     */
    private double getMinAffinity(){
        return CalendarUtils.isInYearRange() ? minAffinityJan : minAffinity;
    }

    // Level weighs two thirds, evolution stage one third; the satisfaction level scales the sum
    private double computeAffinity(int level, int evo, int friendship){
        // With the 0.1 floor, take level 50, stage 1 and satisfaction 0. The level term is
        // 0.6667*49/99 ≈ 0.330 and the stage term is 0.3333*2/5 ≈ 0.133, summing to 0.463. Times
        // 0.8 that is 0.371, so the result is 0.1 + 7.9*0.371 ≈ 3.03. Level 100, stage 4 and
        // satisfaction 2 give about the 8.0 ceiling.
        return getMinAffinity() + (maxAffinity - getMinAffinity()) * (((double)(0.6666666f * ((float)(level - 1)/99f)) + 0.3333333f * ((float)(evo + 1)/5f)) * (0.8f + 0.1f * friendship));
    }

    // Groups the pet's history into 14 bucket indexes used by the satisfaction effects
    private int[] computeBuckets(){
        int[] traits = new int[14];
        // Battles are wins plus losses as reported by Creature.
        int exp = bucketIndex(getWins() + getLosses(), bucketsBattlesCount);
        // Integer division truncates toward zero. A net of 14 wins gives 0 and 20 gives 1; 35
        // gives 2, which the next step halves to 1; 50 gives 3, clamped to 2. The bucket always
        // ends in -2..2.
        int winsLossesDiff = (getWins() - getLosses()) / (bucketsWinLossDiff / 2);
        if(winsLossesDiff == -2 || winsLossesDiff == 2){
            winsLossesDiff = winsLossesDiff / 2;
        }else if(winsLossesDiff < -2){
            winsLossesDiff = -2;
        }else if(winsLossesDiff > 2){
            winsLossesDiff = 2;
        }
        // Same scheme with a step of 25 points: net damage 60 gives 2, halved to 1, and 100 gives
        // 4, clamped to 2.
        int damagesDiff = (damageDone - damageTaken) / (bucketsDamageDiff / 2);
        if(damagesDiff == -2 || damagesDiff == 2){
            damagesDiff = damagesDiff / 2;
        }else if(damagesDiff < -2){
            damagesDiff = -2;
        }else if(damagesDiff > 2){
            damagesDiff = 2;
        }
        // 2 when another trainer owns the pet, 0 when getEggCycles() is nonzero, and 1 otherwise.
        // It picks trade or catch data for the next two buckets and is passed into every
        // personalityEffect call.
        int acquisition = !isOwnedByPlayer() ? 2 : (getEggCycles() != 0 ? 0 : 1);
        Long tmp;
        if(acquisition == 2){
            tmp = tradeDate;
        }else{
            tmp = catchDate;
        }
        // Whole days since that date; a null date counts as 0 days, which gives index 0.
        int days = (int)(tmp != null ? (System.currentTimeMillis() - tmp) / (1000*60*60*24) : 0);
        int acquiredAt = bucketIndex(days, bucketsCatchDate);

        int levelDiff;
        if(acquisition == 2){
            // Levels gained since trade or catch; a null record gives 0. A negative difference is
            // below every threshold, so bucketIndex returns -1 for it.
            levelDiff = tradeLevel != null ? getLevel() - tradeLevel : 0;
        }else{
            levelDiff = catchLevel != null ? getLevel() - catchLevel : 0;
        }

        int levelGain = bucketIndex(levelDiff, bucketsCatchLevelDiff);
        int tradesCount = bucketIndex(timesTraded, bucketsTradesCount);
        int missionsCount = bucketIndex(missCompl, bucketsMissionsCount);
        // Counts the doubling thresholds passed by lifetime distance in kilometres, capped at 15.
        // For example, 25 km passes 5, 10 and 20 but not 40, giving 3. The cap keeps currentStep
        // far below int overflow.
        int walkingDistance = 0;
        int currentStep = monthDistHalfRecord[0];
        int distance = this.distance / 1000;
        while(walkingDistance < 15){
            if(distance >= currentStep){
                ++walkingDistance;
                currentStep *= monthDistHalfRecord[1];
            }else{
                break;
            }
        }
        // dayDistance and distDays are bucketed directly. The two record timestamps are first
        // turned into elapsed days, with null treated as 0 days.
        int monthDist = bucketIndex(dayDistance / 1000, bucketsTotalDist);
        int total = bucketIndex(distDays, bucketsMonthDays);
        Long curTmp = distLastRecord;
        days = (int)(curTmp != null ? (System.currentTimeMillis() - curTmp) / (1000*60*60*24) : 0);
        int lastMonthRecord = bucketIndex(days, bucketsMonthDaysHalfRecord);
        int monthDaysHalf = bucketIndex(distBigDays, bucketsMonthDays);
        Long tmp2 = distBigLastRecord;
        days = (int)(tmp2 != null ? (System.currentTimeMillis() - tmp2) / (1000*60*60*24) : 0);
        int lastMonthHalfRecord = bucketIndex(days, bucketsMonthDaysHalfRecord);
        // personalityEffect and computeEffects key on these positions (3 acquisition, 5 level
        // gain, 8 walking distance), so the order must stay fixed.
        traits[0] = exp;
        traits[1] = winsLossesDiff;
        traits[2] = damagesDiff;
        traits[3] = acquisition;
        traits[4] = acquiredAt;
        traits[5] = levelGain;
        traits[6] = tradesCount;
        traits[7] = missionsCount;
        traits[8] = walkingDistance;
        traits[9] = monthDist;
        traits[10] = total;
        traits[11] = lastMonthRecord;
        traits[12] = monthDaysHalf;
        traits[13] = lastMonthHalfRecord;
        return traits;
    }

    /**
     * Uses the nickname only when asked to and when one is set; otherwise Creature's display name
     * is used, so getSpeciesName never shows a nickname.
     */
    private String nameOrDefault(boolean nicknameEnabled){
        return nicknameEnabled && nickname != null ? nickname : super.displayName();
    }

    /**
     * Points one bucket contributes for this pet's personality. buckerIdx selects the bucket and v
     * is its value or a trial bound from computeEffects. friendship receives the acquisition
     * bucket (0, 1 or 2). Personalities outside 0 to 5, and buckets a personality does not list,
     * yield 0. Example: personality 1, bucket 4 at value 3 with acquisition 2 gives 15*3 = 45, but
     * value 2 gives only 5*2 = 10.
     */
    private int personalityEffect(int buckerIdx, int v, int friendship){
        int p = getPersonality();
        if(p == 0){
            if(buckerIdx == 0){
                return 20 * v;
            }else if(buckerIdx == 1){
                return 0;
            }else if(buckerIdx == 2){
                // Values 0 and 1 earn 30 per step, while other values use 50: value 2 earns 100
                // and -1 costs 50.
                return v >= 0 && v <= 1 ? 30 * v : 50 * v;
            }else if(buckerIdx == 3){
                return friendship == 0 || friendship == 1 ? 30 : 0;
            }else if(buckerIdx == 4){
                return friendship == 0 ? 10 * v : 5 * v;
            }else if(buckerIdx == 5){
                return 35 * v;
            }else if(buckerIdx == 8){
                return 10 * v;
            }else if(buckerIdx == 10){
                return 5 * v;
            }else if(buckerIdx == 11){
                return -40 * v;
            }else if(buckerIdx == 13){
                return -20 * v;
            }
        }else if(p == 1){
            if(buckerIdx == 0){
                return 20 * v;
            }else if(buckerIdx == 3){
                return friendship == 2 ? -15 : 30;
            }else if(buckerIdx == 4){
                return (friendship == 2 ? (v < 3 ? (5 * v) : (15 * v)) : 0) + (friendship == 1 ? 10 * v : 0) + (friendship == 0 ? 20 * v : 0);
            }else if(buckerIdx == 5){
                return 25 * v;
            }else if(buckerIdx == 6){
                return -5 * v;
            }else if(buckerIdx == 7){
                return -5 * v;
            }else if(buckerIdx == 8){
                return 10 * v;
            }else if(buckerIdx == 9){
                return 10 * v;
            }else if(buckerIdx == 10){
                return 10 * v;
            }else if(buckerIdx == 11){
                return -5 * v;
            }else if(buckerIdx == 12){
                return 10 * v;
            }else if(buckerIdx == 13){
                return -5 * v;
            }
        }else if(p == 2){
            if(buckerIdx == 0){
                // Battle count only costs points past index 1 here: index 4 gives -15.
                return v > 1 ? -5 * (v - 1) : 0;
            }else if(buckerIdx == 1){
                return v > 0 ? 20 * v : 0;
            }else if(buckerIdx == 2){
                return v < 0 ? 20 * v : 0;
            }else if(buckerIdx == 3){
                return friendship == 1 ? -15 : friendship == 2 ? 30 : 5;
            }else if(buckerIdx == 4){
                return friendship == 0 ? 10 * v : 0;
            }else if(buckerIdx == 5){
                return 20 * v;
            }else if(buckerIdx == 6){
                return 10 * v;
            }else if(buckerIdx == 7){
                return 35 * v;
            }else if(buckerIdx == 8){
                return 10 * v;
            }else if(buckerIdx == 9){
                return 10 * v;
            }else if(buckerIdx == 10){
                return 10 * v;
            }else if(buckerIdx == 11){
                return -5 * v;
            }else if(buckerIdx == 13){
                return -5 * v;
            }
        }else if(p == 3){
            if(buckerIdx == 0){
                // Index 0 gives -20, 1 gives -10, 2 gives 0, 3 gives 40 and 4 gives 80.
                return v > 1 ? 40 * (v - 2) : 10 * (v - 2);
            }else if(buckerIdx == 1){
                return v > 0 ? 20 * v : 0;
            }else if(buckerIdx == 2){
                return 20 * v;
            }else if(buckerIdx == 3){
                return friendship == 0 ? 30 : 0;
            }else if(buckerIdx == 4){
                return friendship == 0 || friendship == 2 ? 20 * v : 10 * v;
            }else if(buckerIdx == 5){
                return 20 * v;
            }else if(buckerIdx == 6){
                return -5 * v;
            }else if(buckerIdx == 8){
                return 10 * v;
            }else if(buckerIdx == 10){
                return 5 * v;
            }else if(buckerIdx == 13){
                return 10 * v;
            }
        }else if(p == 4){
            if(buckerIdx == 0){
                // Index 0, meaning under 15 battles, costs 10; each higher index earns 5.
                return v == 0 ? -10 : (5 * v);
            }else if(buckerIdx == 1){
                return 20 * v;
            }else if(buckerIdx == 3){
                return friendship == 2 ? 0 : 30;
            }else if(buckerIdx == 4){
                return friendship == 0 ? 20 * v : 10 * v;
            }else if(buckerIdx == 5){
                return 25 * v;
            }else if(buckerIdx == 7){
                return 15 * v;
            }else if(buckerIdx == 8){
                return 10 * v;
            }else if(buckerIdx == 9){
                return 10 * v;
            }else if(buckerIdx == 10){
                return 10 * v;
            }
        }else if(p == 5){
            if(buckerIdx == 0){
                return v == 0 ? -10 : (5 * v);
            }else if(buckerIdx == 1){
                return 20 * v;
            }else if(buckerIdx == 2){
                return v > 0 ? 20 * v : 0;
            }else if(buckerIdx == 3){
                return 10;
            }else if(buckerIdx == 4){
                return friendship == 0 ? 10 * v : 0;
            }else if(buckerIdx == 5){
                return 25 * v;
            }else if(buckerIdx == 7){
                return 15 * v;
            }else if(buckerIdx == 8){
                return 10 * v;
            }else if(buckerIdx == 9){
                return 10 * v;
            }else if(buckerIdx == 10){
                return 10 * v;
            }else if(buckerIdx == 11){
                return -5 * v;
            }else if(buckerIdx == 12){
                return 5 * v;
            }else if(buckerIdx == 13){
                return -5 * v;
            }
        }
        return 0;
    }

    /**
     * Builds the affinity list on first use, then only checks membership.
     */
    private boolean hasAffinity(String type){
        if(affinityNames == null){
            initAffinities();
        }
        return affinityNames.contains(type);
    }

    // Picks a third of the type names, seeded by the pet's uid so the choice is stable
    private void initAffinities(){
        // String.hashCode is fixed by the language and Random is deterministic for a given seed,
        // so the same uid yields the same set on every run. uid must be non-null.
        Random affRand = new Random(uid.hashCode());
        List typeNames = SpeciesData.getTypeNames();
        // Floor of a third: 18 type names give 6 affinities, and fewer than 3 give none. Each pick
        // is removed from typeNames, so no type is chosen twice.
        int maxAffinities = (int)(typeNames.size() / 3f);
        List affinityNames = new ArrayList();
        for(int i=0;i<maxAffinities && !typeNames.isEmpty();++i){
            affinityNames.add(typeNames.remove(affRand.nextInt(typeNames.size())));
        }
        this.affinityNames = affinityNames;
    }

    /**
     * Returns the index i with buckets[i] <= value < buckets[i+1], where the last range is
     * open-ended, or -1 when value is below buckets[0]. The array must be ascending. With
     * {0,10,45,180,365}, 44 gives 1, 45 gives 2 and 1000 gives 4.
     */
    private int bucketIndex(int value, int[] buckets){
        int selectedIdx = -1;
        for(int i=0;i<buckets.length&&selectedIdx<0;++i){
            int left = buckets[i];
            int right = i == buckets.length-1 ? -1 : buckets[i+1];
            if(value >= left && (right < 0 || value < right)){
                selectedIdx = i;
            }
        }
        return selectedIdx;
    }

    /**
     * Recomputes on every call: satisfaction reruns computeEffects over the cached buckets, and
     * the evolution stage rescans species data.
     */
    public double getAffinity(){
        return computeAffinity((getLevel()), getEvolutionStage(), getSatisfactionLevel());
    }

    /**
     * Splits the span above the floor into five equal slices and subtracts one, so non-egg pets at
     * levels 1 to 100 land in -1..4. With the 0.1 floor a slice is 1.58. The 3.03 from
     * computeAffinity's example gives 2.93/1.58 ≈ 1.85, truncated to 1, so the tier is 0.
     */
    public int getAffinityTier(){
        if(isEgg()){
            return -2;
        }
        double affinity = getAffinity();
        double slice = (maxAffinity - getMinAffinity()) / 5.0;
        double diff = (affinity - getMinAffinity()) / slice;
        return ((int)diff) - 1;
    }

    /**
     * Returns 0 when twenty more levels (capped at 100) would raise affinity more than one more
     * satisfaction level (capped at 2), and 1 otherwise, ties included. valueIfEvoUp changes the
     * satisfaction argument, not the stage.
     */
    public int getTrainingHint(){
        int level = getLevel();
        int currentEvo = getEvolutionStage();
        int currentFriendship = getSatisfactionLevel();
        double valueIfLevelUp = computeAffinity(Math.min(level + 20, 100), currentEvo, currentFriendship);
        double valueIfEvoUp = computeAffinity(level, currentEvo, Math.min(currentFriendship + 1, 2));
        return valueIfLevelUp > valueIfEvoUp ? 0 : 1;
    }

    public String getNickname() {
        return nickname;
    }

    public Long getReady() {
        return ready;
    }

    public String getSpeciesName() {
        return nameOrDefault(false);
    }

    public int getSatisfactionLevel(){
        return toSatisfactionLevel(sumEffects(computeEffects()));
    }

    /**
     * Thresholds on summed points: 350 and up gives 2, 150 to 349 gives 1, 50 to 149 gives 0, -150
     * to 49 gives -1, and anything lower gives -2. A sum of 200 gives 1.
     */
    public int toSatisfactionLevel(int sum){
        return sum >= 350 ? 2 : (sum >= 150 ? 1 : (sum >= 50 ? 0 : (sum >= -150 ? -1 : -2)));
    }

    // Per bucket: {current effect, effect at minimum, effect at maximum, 1 if already maxed}
    public int[][] computeEffects(){
        int[] buckets = this.buckets;
        int[][] total = new int[14][];
        // The acquisition bucket becomes the third argument of every personalityEffect call in the
        // loop.
        int trainingIdx = buckets[3];
        for(int bucketIdx = 0;bucketIdx<14;++bucketIdx){
            // Trial bounds: buckets 1 and 2 span -2..2, bucket 3 is fixed at 0, bucket 8 spans
            // 0..15 and every other bucket spans 0..4.
            int min = (bucketIdx == 1 || bucketIdx == 2) ? -2 : 0;
            int max = (bucketIdx == 1 || bucketIdx == 2) ? 2 : (bucketIdx == 3 ? 0 : (bucketIdx == 8 ? 15 : 4));
            // Flag 1 marks a bucket treated as unable to improve. Bucket 3 is always flagged;
            // bucket 5 at index 4 or at level 100; bucket 8 at 15; buckets 0, 4, 6, 7, 9, 10 and
            // 12 at 4. Buckets 1, 2, 11 and 13 are never flagged, and getHappinessMessage skips
            // flagged rows.
            boolean special = bucketIdx == 3 || ((bucketIdx == 5 && (buckets[bucketIdx] == 4 || getLevel() == 100)) || (bucketIdx == 8 && (buckets[bucketIdx] == 15)) || ((bucketIdx == 0 || bucketIdx == 4 || bucketIdx == 6 || bucketIdx == 7 || bucketIdx == 9 || bucketIdx == 10 || bucketIdx == 12) && (buckets[bucketIdx] == 4)));
            total[bucketIdx] = new int[]{personalityEffect(bucketIdx, buckets[bucketIdx], trainingIdx), personalityEffect(bucketIdx, min, trainingIdx), personalityEffect(bucketIdx, max, trainingIdx), special ? 1 : 0};
        }
        return total;
    }

    /**
     * Adds only the current-effect column of each row; the trial bounds and the flag are ignored.
     */
    public int sumEffects(int[][] effects){
        int sum = 0;
        for(int[] e : effects){
            sum += e[0];
        }
        return sum;
    }

    public int getTimesTraded() {
        return timesTraded;
    }

    public Long getTradeDate() {
        return tradeDate;
    }

    public Integer getTradeLevel() {
        return tradeLevel;
    }

    public String getTrainerId() {
        return trainerID;
    }

    public String getTrainerName() {
        return trainerName;
    }

    public String getTrainerUid() {
        return trainerUID;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Compares lifetime distance with getDistanceRequirement and is false for any hatched pet.
     */
    public boolean hasEnoughDistance(){
        return isEgg() && distance >= getDistanceRequirement();
    }

    public boolean isOnMission(){
        return mission;
    }

    /**
     * hasEnoughDistance already includes isEgg, so this is true only for an egg that has walked
     * its full requirement.
     */
    public boolean canDoMission(){
        return isEgg() && hasEnoughDistance();
    }

    /**
     * Uses used PP after time-based recovery, not the stored ppUsed, against getPpRequirement.
     */
    public boolean isWornOut(){
        return getCurrentPp() >= getPpRequirement();
    }

    /**
     * Returns null when the TM type may be learned; otherwise it returns the message of the first
     * failing rule. Checks run in this order: both slots full, same type already learned, at most
     * one TM without affinity, then a satisfaction floor that depends on the type count and
     * affinity.
     */
    public String getLearnError(String tmType) {
        String tm1 = getTms()[0];
        String tm2 = getTms()[1];

        if (tm1 != null && tm2 != null) {
            return "This " + SpeciesData.tmKeyword + " can't be learned.\n" + displayName() + " already learned 2 " + SpeciesData.tmKeyword + "s.";
        }

        if ((tm1 != null && tm1.equalsIgnoreCase(tmType)) ||
            (tm2 != null && tm2.equalsIgnoreCase(tmType))) {
            return "This " + SpeciesData.tmKeyword + " can't be learned.\n" + displayName() + " already learned a " + AppUtils.capitalize(tmType) + "-type " + SpeciesData.tmKeyword + ".";
        }

        boolean hasAffinity = hasAffinity(tmType);

        if (!hasAffinity && ((tm1 != null && !hasAffinity(tm1)) || (tm2 != null && !hasAffinity(tm2)))) {
            return "This " + SpeciesData.tmKeyword + " can't be learned.\n" + displayName() + " already learned a " + SpeciesData.tmKeyword + " without affinity.";
        }

        // A null type list ends the checks and allows learning.
        String[] types = getTypeNames();

        if (types == null) {
            return null;
        }

        int satisfaction = getSatisfactionLevel();

        // Floors by case: multi-type without affinity needs 2; multi-type with affinity, or
        // single-type without it, needs at least 1; single-type with affinity needs at least 0.
        // For example, a single-type pet without affinity at satisfaction 0 gets the 'at least
        // high' message.
        if (types.length > 1 && !hasAffinity && satisfaction < 2) {
            return "This " + SpeciesData.tmKeyword + " can't be learned.\n" + displayName() + "'s satisfaction must become very high.";
        }

        if ((types.length > 1 && hasAffinity || types.length == 1 && !hasAffinity) && satisfaction < 1) {
            return "This " + SpeciesData.tmKeyword + " can't be learned.\n" + displayName() + "'s satisfaction must become at least high.";
        }

        if (types.length == 1 && hasAffinity && satisfaction < 0) {
            return "This " + SpeciesData.tmKeyword + " can't be learned.\n" + displayName() + "'s satisfaction must become at least medium.";
        }

        return null;
    }

    /**
     * True once the pet has been traded and tradeId matches the current species id ignoring case.
     */
    public boolean isTradeRecord(){
        return timesTraded > 0 && tradeId != null && tradeId.equalsIgnoreCase(getId());
    }

    /**
     * Writes the Creature values through getters plus this record. Boxed values are added only
     * when non-null, and null strings leave no key. Any JSONException makes the whole result null.
     */
    public JSONObject toJson(){
        try{
            JSONObject j = new JSONObject();
            j.put("uid", uid);
            j.put("id", getId());
            j.put("lvl", getLevel());
            j.put("lvlx", getLevelX());
            j.put("exp", exp);
            j.put("gender", getGender());
            j.put("gene", getGene());
            j.put("personality", getPersonality());
            j.put("special", getSpecial());
            j.put("eggCycles", getEggCycles());
            j.put("item", getItem());

            j.put("nickname", nickname);
            j.put("catchRegion", catchRegion);
            if(catchRoute != null){
                j.put("catchRoute", catchRoute.intValue());
            }
            if(catchLevel != null){
                j.put("catchLevel", catchLevel.intValue());
            }
            if(catchDate != null){
                j.put("catchDate", catchDate.longValue());
            }
            j.put("trainerUID", trainerUID);
            j.put("trainerID", trainerID);
            j.put("trainerName", trainerName);
            j.put("mission", mission);
            j.put("missCompl", missCompl);
            j.put("wins", getWins());
            j.put("losses", getLosses());
            j.put("damageDone", damageDone);
            j.put("damageTaken", damageTaken);
            j.put("lastIsLoss", isLastLoss());
            if(ready != null){
                j.put("ready", ready.longValue());
            }
            j.put("ppUsed", ppUsed);
            if(ppLastRecord != null){
                j.put("ppLastRecord", ppLastRecord.longValue());
            }
            j.put("distance", distance);
            if(distLastRecord != null){
                j.put("distLastRecord", distLastRecord.longValue());
            }
            j.put("dayDistance", dayDistance);
            if(distBigLastRecord != null){
                j.put("distBigLastRecord", distBigLastRecord.longValue());
            }
            j.put("distBigDays", distBigDays);
            j.put("distDays", distDays);
            j.put("timesPetted", timesPetted);
            if(pettedLastRecord != null){
                j.put("pettedLastRecord", pettedLastRecord.longValue());
            }
            j.put("petPPRec", petPPRec);
            j.put("timesTraded", timesTraded);
            j.put("tradeId", tradeId);
            if(tradeLevel != null){
                j.put("tradeLevel", tradeLevel.intValue());
            }
            if(tradeDate != null){
                j.put("tradeDate", tradeDate.longValue());
            }

            String[] tms = getTms();
            j.put("tm1", tms[0]);
            j.put("tm2", tms[1]);

            return j;
        }catch(JSONException ex){
            return null;
        }
    }

    public boolean isOwnedByPlayer() {
        // Counts the pet as the player's when either UID is unknown or the two match ignoring
        // case; computeBuckets relies on this for the acquisition bucket.
        String playerUID = GameData.getPlayerUid();
        return playerUID == null || trainerUID == null || trainerUID.equalsIgnoreCase(playerUID);
    }

    /**
     * Builds the list on the first call and returns the same list object afterwards.
     */
    public List getAffinityNames() {
        if(affinityNames == null){
            initAffinities();
        }
        return affinityNames;
    }

    /**
     * route must be non-null. A route of 0 or less leaves the previous catchRoute unchanged, while
     * level, region and date are always overwritten. None of this reaches the cached buckets.
     */
    public void setCatchDetails(Integer lvl, String region, Integer route, Long date) {
        catchLevel = lvl;
        catchRegion = region;
        if(route.intValue() > 0){
            catchRoute = route;
        }
        catchDate = date;
    }

    public Long getCatchDate() {
        return catchDate;
    }

    public void setDayDistance(int distance){
        dayDistance = distance;
    }

    public Integer getCatchLevel() {
        return catchLevel;
    }

    public void setDistBigDays(int distBigDays) {
        this.distBigDays = distBigDays;
    }

    public String getCatchRegion() {
        return catchRegion;
    }

    public void setDistBigLastRecord(Long distBigLastRecord) {
        this.distBigLastRecord = distBigLastRecord;
    }

    public Integer getCatchRoute() {
        return catchRoute;
    }

    public void setDistDays(int distDays) {
        this.distDays = distDays;
    }

    /**
     * Evaluates getPpAt at the current system time.
     */
    public int getCurrentPp() {
        return getPpAt(System.currentTimeMillis());
    }

    public void setDistLastRecord(Long distLastRecord) {
        this.distLastRecord = distLastRecord;
    }

    // Used PP recovers by one every five minutes since the last record
    public int getPpAt(long timestamp){
        int pp = ppUsed;
        if(ppLastRecord != null){
            long t = timestamp - ppLastRecord;
            if(t >= 0){
                // Counts full five-minute periods only. With ppUsed 4 and twelve minutes elapsed,
                // min is 2 and the result is 2; after twenty-five minutes it floors at 0. A
                // timestamp before ppLastRecord gives no recovery.
                int min = (int)(t / (5*1000*60));
                if(min > pp){
                    pp = 0;
                }else{
                    pp -= min;
                }
            }
        }
        return pp;
    }

    public void setDistance(int distance){
        this.distance = distance;
    }

    /**
     * For each unflagged row, adds a buildLevelTitle result with true when the current effect is
     * below the max trial, and one with false when it is below the min trial; null titles are
     * dropped. When nothing is collected, the happy fallback is used. The rows must be shaped like
     * computeEffects output.
     */
    public String getHappinessMessage(int[][] effects) {
        List msgs = new ArrayList();
        for(int i=0;i<effects.length;++i){
            int[] entry = effects[i];
            if(entry[3] <= 0){
                int current = entry[0];
                int min = entry[1];
                int max = entry[2];
                if(current < max){
                    String msg = NameGenerator.buildLevelTitle(this, i, true);
                    if(msg != null){
                        msgs.add(msg);
                    }
                }
                if(current < min){
                    String msg = NameGenerator.buildLevelTitle(this, i, false);
                    if(msg != null){
                        msgs.add(msg);
                    }
                }
            }
        }
        if(msgs.isEmpty()){
            msgs.add(displayName() + " seems extremely happy!");
        }
        // Same message for the whole day, different per pet
        int[] currentDate = CalendarUtils.getCurrentDate();
        // Multiplies the three date values into a seed, draws through a first Random and adds one,
        // then mixes in the uid hash so the same day and list give the same pick.
        long seed = new Random(currentDate[0] * currentDate[1] * currentDate[2]).nextInt(Integer.MAX_VALUE) + 1;
        Random r = new Random(seed + uid.hashCode());
        return (String)msgs.get(r.nextInt(msgs.size()));
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getDamageDone() {
        return damageDone;
    }

    public void setMission(boolean mission) {
        this.mission = mission;
    }

    public int getDamageTaken() {
        return damageTaken;
    }

    public void setBoxSlot(int boxSlot) {
        this.boxSlot = boxSlot;
    }

    public int getDayDistance() {
        return dayDistance;
    }

    public void setBoxNumber(int boxNumber) {
        this.boxNumber = boxNumber;
    }

    public int getDistBigDays() {
        return distBigDays;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Long getDistBigLastRecord() {
        return distBigLastRecord;
    }

    /**
     * Sets a new baseline for getPpAt; last should be the moment the used count applies to.
     */
    public void setPpState(int used, long last) {
        ppUsed = used;
        ppLastRecord = last;
    }

    public int getDistDays() {
        return distDays;
    }

    public void setReady(Long ready) {
        this.ready = ready;
    }

    public Long getDistLastRecord() {
        return distLastRecord;
    }

    public void setTimesTraded(int timesTraded) {
        this.timesTraded = timesTraded;
    }

    public int getDistance() {
        return distance;
    }

    public void setTradeDate(Long tradeDate) {
        this.tradeDate = tradeDate;
    }

    /**
     * Null for eggs; otherwise SpeciesData.getEvolution decides. canEvolve and isReadyToEvolve
     * both build on this result.
     */
    public EvolutionInfo getShelter(){
        return isEgg() ? null : SpeciesData.getEvolution(this);
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public int getExp() {
        return exp;
    }

    public void setTradeLevel(Integer tradeLevel) {
        this.tradeLevel = tradeLevel;
    }

    public String getDescription() {
        return NameGenerator.buildTitle(this);
    }

    @Override
    public String displayName() {
        return nameOrDefault(true);
    }

    public int getBoxSlot() {
        return boxSlot;
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    /**
     * fillMap adds the Creature values first, and these keys match what the map constructor reads.
     * Box position, animation state and affinities are not stored.
     */
    public HashMap toMap() {
        HashMap map = new HashMap();
        fillMap(map);
        map.put("uid", uid);
        map.put("exp", exp);
        map.put("ppUsed", ppUsed);
        map.put("ready", ready);
        map.put("ppLastRecord", ppLastRecord);
        map.put("nickname", nickname);
        map.put("damageDone", damageDone);
        map.put("damageTaken", damageTaken);
        map.put("catchLevel", catchLevel);
        map.put("catchRegion", catchRegion);
        map.put("catchRoute", catchRoute);
        map.put("catchDate", catchDate);
        map.put("tradeId", tradeId);
        map.put("tradeLevel", tradeLevel);
        map.put("tradeDate", tradeDate);
        map.put("mission", mission);
        map.put("missCompl", missCompl);
        map.put("distance", distance);
        map.put("dayDistance", dayDistance);
        map.put("distLastRecord", distLastRecord);
        map.put("distBigLastRecord", distBigLastRecord);
        map.put("distDays", distDays);
        map.put("distBigDays", distBigDays);
        map.put("timesPetted", timesPetted);
        map.put("pettedLastRecord", pettedLastRecord);
        map.put("petPPRec", petPPRec);
        map.put("trainerUID", trainerUID);
        map.put("trainerID", trainerID);
        map.put("trainerName", trainerName);
        map.put("timesTraded", timesTraded);
        return map;
    }

    /** Meters an egg must travel to hatch, 0 for a hatched pet. */
    public int getDistanceRequirement(){
        return isEgg() ? getEggCycles() * stepSize : 0;
    }

    /** How many evolutions led to this species, 0 for a first stage, at most 4. */
    public int getEvolutionStage(){
        int stage = 0;
        // Each step rescans every species through findPreEvolution, and the cap of 4 also ends the
        // walk if evolution data loops back.
        for(String from = findPreEvolution(getSpeciesId()); from != null && stage < 4; from = findPreEvolution(from)){
            ++stage;
        }
        return stage;
    }

    /**
     * Returns the first species, in getSpeciesNames order, whose "evolutions" array has an entry
     * with this id ignoring case, or null if none does. Species without that array, and entries
     * without an id, are skipped.
     */
    private static String findPreEvolution(String id){
        for(Object name : SpeciesData.getSpeciesNames()){
            JSONObject species = SpeciesData.getMonster((String)name);
            JSONArray evolutions = species == null ? null : species.optJSONArray("evolutions");
            for(int i=0;evolutions!=null&&i<evolutions.length();++i){
                JSONObject e = evolutions.optJSONObject(i);
                if(e != null && id.equalsIgnoreCase(e.optString("id", ""))){
                    return (String)name;
                }
            }
        }
        return null;
    }

    // Ten points, one more per ten levels
    public int getMaxPp(){
        // For example, level 45 gives 10 + 4 = 14.
        return 10 + getLevel() / 10;
    }

    // Used PP at or above this leaves the pet worn out
    public int getPpRequirement(){
        return getMaxPp();
    }

    // Satisfaction -2..2, used for the tie-break rolls of exhibit fights
    public int getSpeed(){
        return getSatisfactionLevel();
    }

    public boolean canEvolve(){
        return getShelter() != null;
    }

    public boolean isReadyToEvolve(){
        EvolutionInfo evolution = getShelter();
        // Needs both an evolution entry and that entry reporting itself available.
        return evolution != null && evolution.isAvailable();
    }

    // Returns the current animation and moves on to the next one
    public int getAnimationIndex(){
        // Returns the stored value before advancing: after setAnimationState(2) the next call
        // returns 2 and leaves 3, and 5 wraps to 0.
        int index = animationState;
        animationState = (animationState + 1) % 6;
        return index;
    }

    public void setAnimationState(int state){
        animationState = state;
    }

    public MissionSlot getSpeciesInfo(){
        // Finds the mission slot holding this uid through GameData; a negative index means no
        // slot, so null is returned.
        int slotIdx = GameData.findSlotIndex(uid);
        if(slotIdx < 0){
            return null;
        }
        return GameData.getMission(slotIdx);
    }

    private String uid;
    private int exp;
    /**
     * Used PP as of ppLastRecord; getPpAt derives the current value from both.
     */
    private int ppUsed;
    private Long ready;
    private Long ppLastRecord;
    private String nickname;
    private int damageDone;
    private int damageTaken;
    private Integer catchLevel;
    private String catchRegion;
    private Integer catchRoute;
    private Long catchDate;
    private String tradeId;
    private Integer tradeLevel;
    private Long tradeDate;
    private boolean mission;
    private int missCompl;
    /**
     * Lifetime distance in the unit of getDistanceRequirement. hasEnoughDistance compares it
     * directly, and computeBuckets divides it by 1000.
     */
    private int distance;
    private int dayDistance;
    private Long distLastRecord;
    private Long distBigLastRecord;
    private int distDays;
    private int distBigDays;
    private int timesPetted;
    private Long pettedLastRecord;
    private int petPPRec;
    private String trainerUID;
    private String trainerID;
    private String trainerName;
    private int timesTraded;
    /**
     * Null until hasAffinity or getAffinityNames calls initAffinities. The list is never
     * serialized, because the uid seed rebuilds the same set.
     */
    private List affinityNames;

}
