/*
 * Holds the loaded content for one game set in static fields, and builds the current wild
 * encounter from it. loadConfig copies tuning values, UI keywords and image names from a JSON
 * config. It keeps the types, monsters, families and items tables, and derives lookup indexes from
 * them: cumulative spawn weights, type-to-family lists, summed item probabilities, egg
 * frequencies, event lists and a TM name index. rollEncounter then picks a common family, a rare
 * family and one family for each of four neighbouring cells, sets the ready flag, and calls
 * refreshEncounter, which rolls rare status and pushes the result to the main screen.
 * buildEncounterTable copies that state into an EncounterTable, whose methods choose a slot and
 * hand off to createEncounterFor to roll level, member, gender, gene, personality, held item and
 * shininess. loadConfig must run before any lookup here, and rollEncounter before the encounter
 * table or the display give anything but empty results.
 */
package app.core;

import app.map.view.RegionMapView;

import app.bait.BaitStore;
import app.bait.GameData;

import app.cards.AppUtils;
import app.cards.Creature;
import app.cards.EvolutionInfo;
import app.cards.GeoLocation;
import app.cards.MonsterData;
import app.cards.RegionNameGenerator;
import app.cards.Pet;
import app.cards.RatingPair;
import app.cards.SaveKeys;
import app.cards.SeededRandom;
import app.cards.TeamViews;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.galleto.gms.activities.DexActivity;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;
import com.galleto.gms.services.LocationService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and members are static and the class is abstract, so it works as one process-wide
 * store; every caller sees the same loaded set and the same current encounter.
 */
public abstract class SpeciesData
{
	/**
	 * Snapshot of the candidate families for one encounter, filled by buildEncounterTable. Slot 0
	 * is the regular family (or the rare one when forced), slot 1 the swarm family, slot 2 the
	 * event family and slots 3 to 6 the four neighbouring-cell families held in geneForms.
	 */
	public static class EncounterTable {
	    /**
	     * Draws one uniform number and walks slots 1 to 6, adding a weight only for filled slots:
	     * slot 1 gets BaitManager.timeFraction(timeRef), slot 2 gets 0.15, and each filled
	     * neighbour slot gets 0.018. The first slot whose running total exceeds the draw wins; a
	     * draw past every total falls back to slot 0. Example with no swarm, an event family and
	     * all four neighbours: totals are 0.15, 0.168, 0.186, 0.204 and 0.222, so a draw of 0.17
	     * gives slot 4 and a draw of 0.5 gives slot 0. The weights are not normalised, so filled
	     * slots only eat into slot 0's share.
	     */
	    private int pickEncounterSlot(Random rng, long timeRef) {
	        // While the rare family is active every encounter comes from slot 0, which
	        // getFormBySlot then maps to the rare form.
	        if (this.useAlt) return 0;

	        int result = -1;
	        // A null rng falls back to Math.random, so that draw cannot be reproduced from a seed.
	        double rand = (rng == null) ? Math.random() : rng.nextDouble();
	        double running = 0.0;

	        // Slot 1 is the swarm family, slot 2 the event family, slots 3-6 the neighbouring cells
	        for (int i = 1; i < 7 && result < 0; i++) {
	            double add = 0.0;
	            if (i == 1 && this.rareForm != null) {
	                add = BaitManager.timeFraction(timeRef);
	                running += add;
	            } else if (i == 2 && this.eventForm != null) {
	                add = SpeciesData.getDefaultBaitBoost().doubleValue();
	                running += add;
	            } else if (i >= 3 && this.geneForms[i - 3] != null) {
	                add = SpeciesData.getDefaultItemBoost().doubleValue();
	                running += add;
	            }
	            // The loop stops as soon as result is set, so only the first slot whose total
	            // passes the draw is kept.
	            if (rand < running) result = i;
	        }

	        return (result >= 0) ? result : 0;
	    }

	    /**
	     * Uses the table's own useAlt flag, so while the rare family is active this always
	     * produces a rare encounter.
	     */
	    public Creature createEncounter(int[] levelRange) {
	        return createEncounterWith(levelRange, this.useAlt);
	    }

	    public Creature createEncounterWith(int[] levelRange, boolean forceAlt) {
	        // Without a swarm end time, Long.MAX_VALUE is used as the time reference passed to
	        // timeFraction for slot 1.
	        long timeRef = (this.seed != null) ? this.seed.longValue() : Long.MAX_VALUE;
	        return createEncounterFull(levelRange, forceAlt, null, timeRef, true);
	    }

	    /**
	     * Chooses a slot (slot 0 when forced) and resolves it to a family object. It then hands
	     * that family to SpeciesData.createEncounterFor together with the level bounds from
	     * levelRange[0] and levelRange[1]. A null rng makes every roll unseeded.
	     */
	    public Creature createEncounterFull(int[] levelRange, boolean forceAlt, Random rng, long timeRef, boolean allowShiny) {
	        int slot = forceAlt ? 0 : pickEncounterSlot(rng, timeRef);
	        JSONObject chosenForm = getFormBySlot(slot, forceAlt);
	        
	        // Only a slot 2 pick during the Christmas window counts as an event encounter.
	        // Downstream, this flag replaces the family item roll with pickRandomItem and prefers
	        // a species' christmasGene.
	        boolean isEvent = (slot == 2 && SpeciesData.isChristmasSeason());
	        // For ordinary encounters the rare family's item list is merged into the drawn
	        // family's items. Forced rare encounters, event encounters and tables without a rare
	        // family get no extra items.
	        JSONArray items = (forceAlt || isEvent || this.altForm == null) ? null : this.altForm.optJSONArray("items");

	        // forceAlt doubles as considerPassing, so rare encounters clamp their level to the
	        // family's range and leave out members whose status is above 2.
	        return SpeciesData.createEncounterFor(
	                chosenForm, levelRange[0], levelRange[1], forceAlt, false, items, isEvent, rng, allowShiny);
	    }

	    /**
	     * Resolves a slot using the table's own useAlt flag; see getFormBySlot.
	     */
	    public JSONObject getForm(int index) {
	        return getFormBySlot(index, this.useAlt);
	    }

	    /**
	     * Maps a slot to its stored family object. Callers pass 0 to 6, since slots 3 to 6 index
	     * the four-element geneForms array; a negative slot yields null. Any slot may hold null
	     * when that candidate was not set.
	     */
	    public JSONObject getFormBySlot(int slot, boolean forceAlt) {
	        if (slot == 0) return forceAlt ? this.altForm : this.normalForm;
	        if (slot == 1) return this.rareForm;
	        if (slot == 2) return this.eventForm;
	        if (slot >= 3) return this.geneForms[slot - 3];
	        return null;
	    }

	    /**
	     * True when the rare family is active; then only altForm is filled and every encounter is
	     * rare.
	     */
	    public boolean useAlt;
	    /**
	     * Regular common family of the current cell.
	     */
	    public JSONObject normalForm = null;
	    /**
	     * Rare family of the current cell. Without a forced pick it only supplies extra items.
	     */
	    public JSONObject altForm = null;
	    /**
	     * Swarm family, set only when BaitManager reports a swarm whose species name starts with
	     * "swarm".
	     */
	    public JSONObject rareForm = null;
	    /**
	     * Family drawn from the current Halloween, Christmas or New Year event lists, or null
	     * outside those windows.
	     */
	    public JSONObject eventForm = null;
	    /**
	     * One family per neighbouring cell, copied from partyMonsters; entries stay null for cells
	     * without a neighbour tile.
	     */
	    public JSONObject[] geneForms = new JSONObject[4];
	    /**
	     * Swarm end time, used as the time reference for slot 1's weight.
	     */
	    public Long seed = null;
	}

	/**
	 * UI wording for the keywords below. resetDefaults sets English defaults, and loadConfig's
	 * "keywords" object overrides each one separately.
	 */
	public static String seekKeyword; 
    public static String monsterKeyword;
    public static String trainerKeyword;
    public static String catchKeyword;
    public static String boxKeyword;
    public static String ppKeyword;
    public static String eggKeyword;
    public static String catchItemKeyword;
    public static String evolveKeyword;
    public static String hatchKeyword;
    public static String releaseKeyword;
    public static String abandonKeyword;
    public static String badgeKeyword;
    public static String catchItemKeyword0;
    public static String catchItemKeyword1;
    public static String catchItemKeyword2;
    public static String catchItemKeyword3;
    public static String eggDescription0;
    public static String eggDescription1;
    public static String eggDescription2;
    public static String eggDescription3;
    public static String regionKeyword;
    public static String routeKeyword;
    public static String routeAbbrKeyword;
    public static String gymKeyword;
    public static String trainerNpcKeyword;
    public static String tmKeyword;
    public static String leaderKeyword;
    public static String foodKeyword;
    public static String eliteFourKeyword;
    public static String championKeyword;
    public static String ppElixirKeyword;
    /**
     * Largest number of types seen on one form while types were derived in getTypes, never below
     * 1. findBestMatch uses it to turn a zero multiplier into 2 to the power of minus typeCap.
     */
    private static int typeCap = 1;
    /**
     * Type name to the list of common family indexes whose types include it, built by loadConfig
     * from the gen-filtered families.
     */
    private static Map typeToFamilies;
    /**
     * Reverse of typesTMs: maps a TM's display name back to its key, so a later duplicate name
     * overwrites an earlier one.
     */
    private static Map tmNameIndex;
    /**
     * Common family indexes whose eventFamily is "halloween"; the next two lists do the same for
     * Christmas and New Year.
     */
    private static List halloweenFamilies;
    private static List christmasFamilies;
    private static List newYearFamilies;
    /**
     * Type names whose eventType is "halloween"; every family of such a type joins the Halloween
     * event pool in getEventSpecies. The next two lists do the same for Christmas and New Year.
     */
    private static List halloweenSpecies;
    private static List christmasSpecies;
    private static List newYearSpecies;
    /**
     * Species ids in monsters key order, filled lazily by getSpeciesNames and emptied again by
     * each loadConfig.
     */
    private static List speciesNames;
    /**
     * Holding this item satisfies a traded condition in getEvolutionFor, which then treats the
     * item as the required held item.
     */
    private static final String MEMENTO = "Trade Memento";
    /**
     * Holding this item satisfies a happiness condition in the same way.
     */
    private static final String HAPPINESS = "Happiness Bell";
    /**
     * Built-in tuning values, used until the config overrides them and whenever a config value is
     * not a number.
     */
    private static final BigDecimal defaultRareChance = new BigDecimal("0.01");
    private static final BigDecimal defaultCharmBoost = new BigDecimal("1.5");
    private static final BigDecimal defaultBaitBoost = new BigDecimal("5");
    private static final BigDecimal defaultShinyChance = new BigDecimal("0.003");
    private static final BigDecimal defaultShinyCharmBoost = new BigDecimal("2");
    private static final BigDecimal defaultShinyHexBoost = new BigDecimal("0.083");
    private static final BigDecimal defaultSecondaryChance = new BigDecimal("0.025");
    /**
     * Also the per-slot weight for each neighbouring-cell family in
     * EncounterTable.pickEncounterSlot.
     */
    private static final BigDecimal defaultItemBoost = new BigDecimal("0.018");
    /**
     * Also the weight for the event slot in EncounterTable.pickEncounterSlot, through
     * getDefaultBaitBoost.
     */
    private static final BigDecimal defaultLegendaryBoost = new BigDecimal("0.15");
    /**
     * Active tuning values, reset by resetDefaults and overridden by loadConfig.
     */
    private static BigDecimal rareChance = defaultRareChance;
    private static BigDecimal rareCharmBoost = defaultCharmBoost;
    private static BigDecimal rareBaitBoost = defaultBaitBoost;
    private static BigDecimal shinyChance = defaultShinyChance;
    private static BigDecimal shinyCharmBoost = defaultShinyCharmBoost;
    private static BigDecimal shinyHexBoost = defaultShinyHexBoost;
    /**
     * Chance that pickMonsterOfType marks a trainer's monster as alternate; zeroed when shinies
     * are disabled.
     */
    public static BigDecimal secondaryChance = defaultSecondaryChance;
    public static int regionNamesStyle = 0;
    public static boolean shinyEnabled = true;
    public static boolean autoShinies = false;
    public static boolean dexEnabled = false;
    public static boolean attributesEnabled = false;
    public static JSONArray shopItems = null;
    public static boolean noPixelatedImages = false;
    public static String tileMode = "repeat";
    public static String generalAuthorId = null;
    public static String generalAuthorName = null;
    public static String generalAuthorLink = null;
    /**
     * Zoom steps per image slot; applyPaddingCapped turns each step into padding proportional to
     * the view size. loadConfig only ever creates a one-element array.
     */
    public static int[] monsterZoom = null;
    public static String compassImage = null;
    public static String foodImage = null;
    public static String posterLocImage = null;
    public static String posterRegImage = null;
    public static String testBackgroundTile = null;
    public static int testCommonFamily = -1;
    public static int testRareFamily = -1;
    public static String testStartText = null;
    public static String startText = null;
    public static JSONObject regionNames = null;
    public static Long testRegionNames = null;
    public static String imageSuffix = null;
    public static String imageSuffixB = null;
    public static String imageSuffixS = null;
    public static String imageSuffixSB = null;
    public static String[] imageStyles = null;
    public static String[] catchItemImages = null;
    public static String[] caughtSpeciesImages = null;
    public static String[] eggImages = null;
    public static String[] wildItemImages = null;
    public static String[] ppElixirImages = null;
    public static List monsterNameStyles = null;
    /**
     * Every member id of every rare family, gathered regardless of the generation filter;
     * isRareSpecies checks it.
     */
    private static Set knownMonsterIds;
    private static JSONObject types;
    /**
     * True when no item declares an "elite" key, which makes isElite report every item as elite.
     */
    private static boolean eliteUnlocked;
    private static JSONObject items;
    /**
     * Item id to the sum of its "prob" values across all gen-filtered common families.
     */
    private static Map itemProbabilities;
    private static JSONObject authors;
    private static JSONObject monsters;
    private static JSONArray typesNames;
    /**
     * Raw "gens" array from the config.
     */
    public static JSONArray gens;
    private static JSONObject typesTMs;
    private static JSONArray families;
    private static JSONArray rareFamilies;
    private static JSONArray trainerImages;
    private static JSONArray trainerClasses;
    public static List extraList;
    /**
     * Common family index to its cumulative diffusion weight in familyIndexes order;
     * findIndexByWeight searches it.
     */
    private static SparseArray diffusionWeights;
    /**
     * Indexes of common families that passed the generation filter, in ascending order.
     */
    private static List familyIndexes;
    /**
     * Indexes of rare families that passed the generation filter.
     */
    private static List rareFamilyIndexes;
    private static BigDecimal totalDiffusion;
    private static BigDecimal totalItemProbability;
    /**
     * Sum of the egg frequencies of the filtered common families; hasEggs and pickRandomEncounter
     * read it.
     */
    private static BigDecimal totalEggFrequency;
    private static SparseArray eggFrequencies;
    /**
     * Set by rollEncounter once the current families exist, cleared by clearCurrent; most
     * encounter methods return empty results while false.
     */
    private static boolean isReady;
    public static String setName;
    public static String setTitle;
    public static String setCode;
    /**
     * Distinct item ids from the filtered families' item lists, in first-seen order.
     * pickRandomItem and pickDailyItems walk this order with itemProbabilities.
     */
    private static String[] monsterIds;
    public static int versionStart;
    public static int versionEnd;
    /**
     * The current cell's common family, rare family and the four neighbouring-cell families, all
     * set together by rollEncounter.
     */
    private static JSONObject normalMonster;
    private static JSONObject altMonster;
    private static JSONObject[] partyMonsters;
    /**
     * Whether the rare family is the active encounter, as rolled by refreshEncounter.
     */
    private static boolean isRare;
    
    /**
     * Loads a game set from config into the static fields and rebuilds every derived index.
     * Optional keys only overwrite their field when present, so absent keys keep the current
     * value; call resetDefaults first to start from the built-in defaults. selectedGens limits
     * families to those generations, and null or empty means no filtering. A config lacking
     * "types", "monsters" or "families" leaves the content tables and most indexes null.
     */
    public static void loadConfig(String setName2, String setCode2, String setTitle2, List extraList2, int versionStart2, int versionEnd2, HashSet selectedGens, JSONObject config)
    {
        setName = setName2;
        setCode = setCode2;
        setTitle = setTitle2;
        extraList = extraList2;
        versionStart = versionStart2;
        versionEnd = versionEnd2;
        
        // Numbers go through String.valueOf so the BigDecimal keeps the short decimal form, for
        // example 0.02 rather than its binary expansion. A value optDouble cannot read as a number
        // gives NaN and restores the default.
        if (config.has("rareFamilyProbability"))
        {
        	double num = config.optDouble("rareFamilyProbability");
        	rareChance = (Double.isNaN(num) ? defaultRareChance : new BigDecimal(String.valueOf(num)));
        }
        
        if (config.has("rareFamilyProbabilityCharmBoost"))
        {
        	double num = config.optDouble("rareFamilyProbabilityCharmBoost");
        	rareCharmBoost = (Double.isNaN(num) ? defaultCharmBoost : new BigDecimal(String.valueOf(num)));
        }
        
        if (config.has("rareFamilyProbabilityBaitBoost"))
        {
        	double num = config.optDouble("rareFamilyProbabilityBaitBoost");
        	rareBaitBoost = (Double.isNaN(num) ? defaultBaitBoost : new BigDecimal(String.valueOf(num)));
        }
        
        // Only an explicit false disables shinies; it zeroes both the shiny and the secondary
        // chance, and the other shiny keys are then ignored.
        if (config.has("shinies") && !config.optBoolean("shinies", true))
        {
            shinyEnabled = false;
            shinyChance = new BigDecimal("0");
            secondaryChance = new BigDecimal("0");
        }
        else
        {
            if (config.has("shiniesProbability"))
            {
            	double num = config.optDouble("shiniesProbability");
            	shinyChance = (Double.isNaN(num) ? defaultShinyChance : new BigDecimal(String.valueOf(num)));
            }
            
            if (config.has("shiniesProbabilityCharmBoost"))
            {
            	double num = config.optDouble("shiniesProbabilityCharmBoost");
            	shinyCharmBoost = (Double.isNaN(num) ? defaultShinyCharmBoost : new BigDecimal(String.valueOf(num)));
            }
            
            if (config.has("shiniesProbabilityHexDrop"))
            {
            	double num = config.optDouble("shiniesProbabilityHexDrop");
            	shinyHexBoost = (Double.isNaN(num) ? defaultShinyHexBoost : new BigDecimal(String.valueOf(num)));
            }
            
            if (config.has("autoShinies"))
            {
                autoShinies = config.optBoolean("autoShinies", false);
            }
        }
        
        if (config.has("regionNamesStyle"))
        {
            regionNamesStyle = config.optInt("regionNamesStyle", 0);
        }
        
        if (config.has("dexentries"))
        {
            dexEnabled = config.optBoolean("dexentries", false);
        }
        
        if (config.has("attributes"))
        {
            attributesEnabled = config.optBoolean("attributes", false);
        }
        
        if (config.has("shop"))
        {
        	shopItems = config.optJSONArray("shop");
        }
        
        if (config.has("regionNames"))
        {
        	regionNames = config.optJSONObject("regionNames");
        }
        
        if (config.has("noPixelatedMonsImages"))
        {
            noPixelatedImages = config.optBoolean("noPixelatedMonsImages", false);
        }
        
        if (config.has("tileMode"))
        {
            tileMode = config.optString("tileMode", "repeat");
        }
        
        if (config.has("generalAuthorId"))
        {
        	generalAuthorId = config.optString("generalAuthorId", null);
        }
        
        if (config.has("generalAuthorName"))
        {
        	generalAuthorName = config.optString("generalAuthorName", null);
        }
        
        if (config.has("generalAuthorLink"))
        {
        	generalAuthorLink = config.optString("generalAuthorLink", null);
        }
        
        // noSpaceMonsImages sets a zoom of -3. Since imagesZoom is read afterwards, it takes
        // precedence when both are present.
        if (config.optBoolean("noSpaceMonsImages", false))
        {
            monsterZoom = new int[]{-3};
        }
        
        if (config.has("imagesZoom"))
        {
        	JSONObject jsonObject = config.optJSONObject("imagesZoom");
        	
        	if (jsonObject != null)
        	{
            	// Only the "monsters" entry is read, defaulting to 0 steps, so monsterZoom always
            	// has exactly one element here.
            	monsterZoom = new int[]{jsonObject.optInt("monsters")};
        	}
        }
        
        if (config.has("compass"))
        {
        	compassImage = config.optString("compass", null);
        }
        
        if (config.has("food"))
        {
        	foodImage = config.optString("food", null);
        }
        
        if (config.has("posterLoc"))
        {
            posterLocImage = config.optString("posterLoc", null);
        }
        
        if (config.has("posterReg"))
        {
        	posterRegImage = config.optString("posterReg", null);
        }
        
        if (config.has("testBGTile"))
        {
        	testBackgroundTile = config.optString("testBGTile", null);
        }
        
        if (config.has("testCommonFamily"))
        {
        	testCommonFamily = config.optInt("testCommonFamily", -1);
        }
        
        if (config.has("testRareFamily"))
        {
        	testRareFamily = config.optInt("testRareFamily", -1);
        }
        
        if (config.has("testStartText"))
        {
        	testStartText = config.optString("testStartText", null);
        }
        
        if (config.has("testRegionNames"))
        {
        	testRegionNames = Long.valueOf(config.optLong("testRegionNames", -1));
        }
        
        if (config.has("startText"))
        {
        	startText = config.optString("startText", null);
        }
        
        if (config.has("imageSuffix"))
        {
        	imageSuffix = config.optString("imageSuffix", null);
        }
        
        if (config.has("imageSuffixB"))
        {
        	imageSuffixB = config.optString("imageSuffixB", null);
        }
        
        if (config.has("imageSuffixS"))
        {
        	imageSuffixS = config.optString("imageSuffixS", null);
        }
        
        if (config.has("imageSuffixSB"))
        {
        	imageSuffixSB = config.optString("imageSuffixSB", null);
        }
        
        // Each image list below replaces its array only when present; the getters index it by
        // ImageLoader.getSampleSize, so the list needs an entry for every sample size in use.
        JSONArray array1 = config.optJSONArray("imageStyles");
        
        if (array1 != null)
        {
        	int length = array1.length();
        	imageStyles = new String[length];
        	
        	for (int i=0; i<length; i++)
        	{
        		imageStyles[i] = array1.optString(i);
        	}
        }
        
        JSONArray array2 = config.optJSONArray("catchItemImage");
        
        if (array2 != null)
        {
        	int length = array2.length();
        	catchItemImages = new String[length];
        	
        	for (int i=0; i<length; i++)
        	{
        		catchItemImages[i] = array2.optString(i);
        	}
        }
        
        JSONArray array3 = config.optJSONArray("caughtSpeciesImage");
        
        if (array3 != null)
        {
        	int length = array3.length();
        	caughtSpeciesImages = new String[length];
        	
        	for (int i=0; i<length; i++)
        	{
        		caughtSpeciesImages[i] = array3.optString(i);
        	}
        }
        
        JSONArray array4 = config.optJSONArray("eggImage");
        
        if (array4 != null)
        {
        	int length = array4.length();
        	eggImages = new String[length];
        	
        	for (int i=0; i<length; i++)
        	{
        		eggImages[i] = array4.optString(i);
        	}
        }
        
        JSONArray array5 = config.optJSONArray("wildItemImage");
        
        if (array5 != null)
        {
        	int length = array5.length();
        	wildItemImages = new String[length];
        	
        	for (int i=0; i<length; i++)
        	{
        		wildItemImages[i] = array5.optString(i);
        	}
        }
        
        JSONArray array6 = config.optJSONArray("ppElixirImage");
        
        if (array6 != null)
        {
        	int length = array6.length();
        	ppElixirImages = new String[length];
        	
        	for (int i=0; i<length; i++)
        	{
        		ppElixirImages[i] = array6.optString(i);
        	}
        }
        
        JSONArray array7 = config.optJSONArray("monsterNamesStyles");
        
        if (array7 != null)
        {
        	int length = array7.length();
        	// A malformed entry throws partway through, leaving the entries before it in the list.
        	monsterNameStyles = new ArrayList(length);
        	
        	try {
            	for (int i=0; i<length; i++)
            	{
            		monsterNameStyles.add(i, new Pair(array7.getJSONObject(i).getString("code"), array7.getJSONObject(i).getString("name")));
            	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // Each keyword keeps its current value when the key is absent. trainerNPC falls back to
        // the trainer keyword just read, so setting only "trainer" renames both.
        JSONObject jsonObject2 = config.optJSONObject("keywords");
        
        if (jsonObject2 != null)
        {
        	monsterKeyword = jsonObject2.optString("monster", monsterKeyword);
        	catchItemKeyword = jsonObject2.optString("catchitem", catchItemKeyword);
        	trainerKeyword = jsonObject2.optString("trainer", trainerKeyword);
        	trainerNpcKeyword = jsonObject2.optString("trainerNPC", trainerKeyword);
        	catchKeyword = jsonObject2.optString("catch", catchKeyword);
        	boxKeyword = jsonObject2.optString("box", boxKeyword);
        	ppKeyword = jsonObject2.optString("pp", ppKeyword);
        	eggKeyword = jsonObject2.optString("egg", eggKeyword);
        	seekKeyword = jsonObject2.optString("seek", seekKeyword);
        	evolveKeyword = jsonObject2.optString("evolve", evolveKeyword);
        	hatchKeyword = jsonObject2.optString("hatch", hatchKeyword);
        	releaseKeyword = jsonObject2.optString("release", releaseKeyword);
        	abandonKeyword = jsonObject2.optString("abandon", abandonKeyword);
        	badgeKeyword = jsonObject2.optString("badge", badgeKeyword);
        	catchItemKeyword0 = jsonObject2.optString("catchitem_0", catchItemKeyword0);
        	catchItemKeyword1 = jsonObject2.optString("catchitem_1", catchItemKeyword1);
        	catchItemKeyword2 = jsonObject2.optString("catchitem_2", catchItemKeyword2);
        	catchItemKeyword3 = jsonObject2.optString("catchitem_3", catchItemKeyword3);
        	eggDescription0 = jsonObject2.optString("eggdesc_0", eggDescription0);
        	eggDescription1 = jsonObject2.optString("eggdesc_1", eggDescription1);
        	eggDescription2 = jsonObject2.optString("eggdesc_2", eggDescription2);
        	eggDescription3 = jsonObject2.optString("eggdesc_3", eggDescription3);
        	regionKeyword = jsonObject2.optString("region", regionKeyword);
        	routeKeyword = jsonObject2.optString("route", routeKeyword);
        	routeAbbrKeyword = jsonObject2.optString("routeAbbr", routeAbbrKeyword);
        	gymKeyword = jsonObject2.optString("gym", gymKeyword);
        	tmKeyword = jsonObject2.optString("tm", tmKeyword);
        	leaderKeyword = jsonObject2.optString("leader", leaderKeyword);
        	foodKeyword = jsonObject2.optString("food", foodKeyword);
        	eliteFourKeyword = jsonObject2.optString("elitefour", eliteFourKeyword);
        	championKeyword = jsonObject2.optString("champion", championKeyword);
        	ppElixirKeyword = jsonObject2.optString("ppelixir", ppElixirKeyword);
        }
        
        // types, monsters and families are read with get*, so any of them being absent throws and
        // nulls every table in this block, including those already read.
        try {
			gens = config.optJSONArray("gens");
			typesNames = config.optJSONArray("typesNames");
			typesTMs = config.optJSONObject("typesTMs");
			types = config.getJSONObject("types");
			
			// Without an explicit typesNames list, the type order comes from the key order of the
			// types object.
			if (typesNames == null)
			{
				typesNames = new JSONArray();
				Iterator itr = types.keys();
				
				while (itr.hasNext())
				{
					typesNames.put(itr.next());
				}
			}
			
			items = config.optJSONObject("items");
			trainerImages = config.optJSONArray("trainerImages");
			trainerClasses = config.optJSONArray("trainerClasses");
			monsters = config.getJSONObject("monsters");
			families = config.getJSONArray("families");
			rareFamilies = config.optJSONArray("rarefamilies");
			authors = config.optJSONObject("authors");
		} catch (JSONException e) {
			gens = null;
			typesNames = null;
			typesTMs = null;
			types = null;
			items = null;
			trainerImages = null;
			trainerClasses = null;
			monsters = null;
			families = null;
			rareFamilies = null;
			authors = null;
		}
        
        // Must follow the items assignment, because the elite flag is computed from the loaded
        // items.
        updateEliteFlag();
        
        // Rebuilds every derived index from scratch. On a JSONException only the structures nulled
        // in the catch are cleared; the rest keep whatever was built before the failure.
        try
        {
            diffusionWeights = new SparseArray();
            totalDiffusion = new BigDecimal("0");
        	speciesNames = new ArrayList();
            familyIndexes = new ArrayList();
            rareFamilyIndexes = new ArrayList();
            typeCap = 1;
            typeToFamilies = new HashMap();
            tmNameIndex = new HashMap();
            halloweenFamilies = new ArrayList();
            christmasFamilies = new ArrayList();
            newYearFamilies = new ArrayList();
            halloweenSpecies = new ArrayList();
            christmasSpecies = new ArrayList();
            newYearSpecies = new ArrayList();
            
            List arrayList = new ArrayList();
            itemProbabilities = new HashMap();
            eggFrequencies = new SparseArray();
            knownMonsterIds = new HashSet();
            
            // typesNames is null only when the previous block failed, so this sends a config
            // without types, monsters or families to the catch.
            if (typesNames == null)
            {
            	throw new JSONException("types, monsters or families missing");
            }
            
            int typeLength = typesNames.length();
            totalItemProbability = new BigDecimal(0);
            totalEggFrequency = new BigDecimal(0);

            // Families without a "gen" key always pass the filter. selectedGens is tested with a
            // boxed Integer, so it must hold Integers to match.
            final boolean noFiltering = (selectedGens == null || selectedGens.isEmpty());
            
            for (int i=0; i<typeLength; i++)
            {
                String string = typesNames.getString(i);
                JSONObject object = types.getJSONObject(string);
                if (object.has("eventType") && object.optString("eventType").equalsIgnoreCase("halloween"))
                {
                	halloweenSpecies.add(string);
                }
                if (object.has("eventType") && object.optString("eventType").equalsIgnoreCase("christmas"))
                {
                	christmasSpecies.add(string);
                }
                if (object.has("eventType") && object.optString("eventType").equalsIgnoreCase("newyear"))
                {
                	newYearSpecies.add(string);
                }
            }

            int familyLength = families.length();
            JSONObject object2;
            int index;
            
            for (index=0; index<familyLength; index++)
            {
            	object2 = families.getJSONObject(index);
            	if (noFiltering ||
            			!object2.has("gen") || selectedGens.contains(object2.getInt("gen")))
            	{
                	familyIndexes.add(index);
                	// Diffusion defaults to 1.0 and is rounded to five decimals before being
                	// added. Example: diffusions 1, 0.5 and 2 on families 0, 1 and 2 store
                	// cumulative weights 1, 1.5 and 3.5, with a total of 3.5.
                	BigDecimal bd = new BigDecimal(String.valueOf(object2.optDouble("diffusion", 1.0))).setScale(5, BigDecimal.ROUND_HALF_UP);
                	totalDiffusion = totalDiffusion.add(bd);
                	// Cumulative weight, searched by findIndexByWeight
                	diffusionWeights.put(index, totalDiffusion.doubleValue());
                	
                    // A family without "types" gets its types derived from its members' forms,
                    // which may also raise typeCap.
                    JSONArray jsonArray = getTypes(object2, false);
                    int jsonArrayLength = jsonArray.length();
                    String typeName;
                    
                    for (int j=0; j<jsonArrayLength; j++)
                    {
                        typeName = jsonArray.getString(j);
                        
                        if (!typeToFamilies.containsKey(typeName))
                        {
                            typeToFamilies.put(typeName, new ArrayList());
                        }
                        
                        ((List)typeToFamilies.get(typeName)).add(index);
                    }
                    
                    JSONArray jsonArray2 = object2.optJSONArray("items");
                    String itemName;
                    
                    if (jsonArray2 != null)
                    {
                        int length2 = jsonArray2.length();
                        
                        for (int k=0; k<length2; k++)
                        {
                            itemName = jsonArray2.getJSONObject(k).getString("id");
                            // Every item entry needs "id" and a numeric "prob"; otherwise the
                            // whole index build goes to the catch.
                            BigDecimal probability = new BigDecimal(String.valueOf(jsonArray2.getJSONObject(k).getDouble("prob"))).setScale(5, BigDecimal.ROUND_HALF_UP);
                        	totalItemProbability = totalItemProbability.add(probability);

                            if (!arrayList.contains(itemName))
                            {
                                arrayList.add(itemName);
                            }
                            
                            // The same item in several families sums up. Example: prob 2 in one
                            // family and 3 in another gives 5.0 here, and both amounts are added
                            // to totalItemProbability.
                            if (!itemProbabilities.containsKey(itemName))
                            {
                                itemProbabilities.put(itemName, probability.doubleValue());
                            }
                            else
                            {
                            	itemProbabilities.put(itemName, ((Double)itemProbabilities.get(itemName)).doubleValue() + probability.doubleValue());
                            }
                        }
                    }
                    
                    // eggFrequency falls back to frequency and then to 1.0.
                    BigDecimal frequency = new BigDecimal(String.valueOf(object2.optDouble("eggFrequency", object2.optDouble("frequency", 1.0)))).setScale(5, BigDecimal.ROUND_HALF_UP);
                    totalEggFrequency = totalEggFrequency.add(frequency);
                    eggFrequencies.put(index, frequency.doubleValue());
                    
                    if (object2.has("eventFamily") && object2.optString("eventFamily").equalsIgnoreCase("halloween"))
                    {
                    	halloweenFamilies.add(index);
                    }
                    
                    if (object2.has("eventFamily") && object2.optString("eventFamily").equalsIgnoreCase("christmas"))
                    {
                    	christmasFamilies.add(index);
                    }
                    
                    if (object2.has("eventFamily") && object2.optString("eventFamily").equalsIgnoreCase("newyear"))
                    {
                    	newYearFamilies.add(index);
                    }
            	}
            }
            
            // Freezes the first-seen item order into an array for the weighted walks in
            // pickRandomItem and pickDailyItems.
            monsterIds = new String[arrayList.size()];
            
            for (index=0; index<monsterIds.length; index+=1)
            {
                monsterIds[index] = (String)arrayList.get(index);
            }
            
            // The rarefamilies key is optional, and without it there are no rare candidates.
            int length3 = rareFamilies == null ? 0 : rareFamilies.length();

            for (index=0; index<length3; index++)
            {
                object2 = rareFamilies.getJSONObject(index);
                if (noFiltering ||
                		!object2.has("gen") || selectedGens.contains(object2.getInt("gen")))
                {
                	rareFamilyIndexes.add(index);
                }
                
                // Member ids are recorded for every rare family, even those excluded by the
                // generation filter.
                JSONArray jsonArray = object2.getJSONArray("members");
                String string;
                
                for (int i=0; i<jsonArray.length(); i++)
                {
                    string = jsonArray.getJSONObject(i).getString("id");
                    
                    if (!knownMonsterIds.contains(string))
                    {
                        knownMonsterIds.add(string);
                    }
                }
            }
            
            Iterator itr;
            String string;
            
            // typesTMs maps a TM key to its display name; this builds the reverse map used by
            // getTmKey.
            if (typesTMs != null)
            {
                itr = typesTMs.keys();
                
                while (itr.hasNext())
                {
                    string = (String)itr.next();
                    tmNameIndex.put(typesTMs.getString(string), string);
                }
            }
        }
        catch (JSONException ex)
        {
        	typeCap = 1;
            typeToFamilies = null;
            tmNameIndex = null;
            halloweenFamilies = null;
            christmasFamilies = null;
            newYearFamilies = null;
            halloweenSpecies = null;
            christmasSpecies = null;
            newYearSpecies = null;
            monsterIds = null;
            knownMonsterIds = null;
        }
        
        // Runs even when loading failed.
        ItemCatalog.initialize();
    }

    /**
     * Looks up the experience needed at a level for a growth rate named case-insensitively. Levels
     * outside 1 to 99 and unknown rate names give 0, and growthRate must not be null. Example:
     * "fast" at level 10 reads experienceTables[1][9], which is 180.
     */
    public static int experienceFor(String growthRate, int level, int place)
    {
    	if (level<1 || level>=100) return 0;
    	
    	int index = -1;

    	if (growthRate.equalsIgnoreCase("slowfast"))
    	{
    		index = 0;
    	}
    	else if (growthRate.equalsIgnoreCase("fast"))
    	{
    		index = 1;
    	}
    	else if (growthRate.equalsIgnoreCase("mediumfast"))
    	{
    		index = 2;
    	}
    	else if (growthRate.equalsIgnoreCase("mediumslow"))
    	{
    		index = 3;
    	}
    	else if (growthRate.equalsIgnoreCase("slow"))
    	{
    		index = 4;
    	}
    	else if (growthRate.equalsIgnoreCase("fastslow"))
    	{
    		index = 5;
    	}
    	
    	if (index < 0) return 0;
    	
    	if (level < 100)
    	{
    		// Rows hold one entry per level starting at level 1, hence the minus one.
    		return experienceTables[index][level-1];
    	}
    	
    	return ((experienceTables[index][98] * experienceTables[index][place]) / 2) / 5 * 5;
    }
    
    /**
     * Each row is a {low, high} level pair; both columns rise or stay equal down the rows.
     */
    public static final int[][] shortLevelBrackets = new int[][] 
    { 
         { 11, 14 },
         { 17, 20 },
         { 23, 26 },
         { 29, 32 },
         { 35, 38 },
         { 41, 44 },
         { 47, 50 },
         { 53, 56 },
         { 55, 60 },
         { 57, 62 },
         { 59, 64 },
         { 61, 66 },
         { 65, 70 }
    };

    /**
     * Each row is a {low, high} level pair; the lows never decrease and the highs rise to 70 in
     * the last row.
     */
    public static final int[][] levelBrackets = new int[][] 
    { 
         { 5, 14 },
         { 11, 20 },
         { 17, 26 },
         { 23, 32 },
         { 29, 38 },
         { 35, 44 },
         { 41, 50 },
         { 47, 56 },
         { 50, 62 },
         { 50, 70 }
    };

    /**
     * Six rows in the order experienceFor maps growth rates, each indexed by level minus one.
     */
    public static final int[][] experienceTables = new int[][] 
	{
		new int[] { // slowfast (0)
			15,35,70,115,170,230,305,385,475,570,670,780,895,1020,1145,1275,
			1410,1545,1690,1830,1980,2125,2275,2425,2575,2725,2875,3020,3170,
			3310,3455,3590,3725,3855,3980,4105,4220,4330,4430,4525,4615,4695,
			4755,4770,4885,4930,4965,4985,5000,6025,6270,6515,6755,6890,7025,
			7150,7275,7390,7505,7615,7715,7810,7905,7990,8065,8120,8135,8200,
			8345,9050,9410,9570,9725,9870,9995,10030,10215,10305,10380,10410,
			10455,10490,10510,10530,10710,10845,11075,11195,11395,11505,11665,
			11760,11890,11970,12055,12115,12165,12200,12205 },
			
		new int[] { // fast (1)
			5,15,30,45,50,55,80,105,140,180,230,290,350,425,500,585,680,775,
			885,1000,1110,1215,1325,1440,1560,1685,1815,1950,2090,2230,2380,
			2535,2695,2855,3025,3200,3375,3560,3745,3935,4135,4335,4540,4830,
			4970,5190,5415,5645,5880,6120,6365,6615,6870,7130,7390,7660,7935,
			8215,8495,8785,9080,9375,9680,9985,10295,10615,10935,11260,11595,
			11930,12270,12615,12965,13320,13680,14045,14415,14790,15170,15550,
			15940,16335,16735,17135,17545,17960,18375,18800,19225,19655,20095,
			20535,20980,21435,21890,22350,22815,23285,23760 },
			
		new int[] { // mediumfast (2)
			10,20,35,50,70,100,135,175,215,265,320,375,440,505,575,655,735,820,
			915,1010,1120,1250,1385,1525,1675,1835,2000,2170,2350,2535,2725,2930,
			3135,3350,3570,3800,4040,4280,4535,4790,5055,5330,5605,5895,6190,6485,
			6770,7055,7350,7650,7955,8270,8585,8910,9240,9575,9920,10265,10620,10980,
			11345,11720,12095,12480,12870,13265,13670,14075,14490,14910,15335,15770,
			16205,16650,17100,17555,18020,18485,18960,19440,19925,20420,20915,21420,
			21930,22445,22970,23495,24030,24570,25115,25670,26225,26790,27360,27935,
			28520,29105,29700 },
			
		new int[] { // mediumslow (3)
			10,20,40,60,90,125,170,215,270,330,395,470,545,630,720,815,920,1025,
			1140,1260,1385,1520,1655,1800,1950,2105,2270,2435,2610,2790,2975,3170,
			3365,3570,3780,3995,4220,4445,4680,4920,5165,5420,5675,5940,6210,6490,
			6800,7115,7435,7765,8105,8450,8800,9160,9525,9895,10280,10665,11060,11460,
			11870,12290,12710,13145,13580,14025,14480,14935,15405,15880,16360,16850,
			17345,17845,18355,18875,19400,19930,20470,21015,21565,22130,22695,23270,
			23850,24440,25040,25640,26255,26870,27495,28130,28765,29415,30070,30730,
			31400,32075,32755 },
			
		new int[] { // slow (4)
			10,30,45,75,115,160,210,270,340,415,495,585,685,790,900,1020,1150,1285,
			1425,1575,1735,1900,2070,2250,2440,2635,2835,3045,3265,3490,3720,3960,4210,
			4465,4725,4995,5275,5560,5850,6150,6460,6775,7095,7135,7720,7905,8460,8720,9190,
			9565,9945,10335,10735,11140,11550,11970,12400,12835,13275,13725,14185,14650,
			15120,15600,16090,16585,17085,17595,18115,18640,19170,19710,20260,20815,21375,
			21945,22525,23110,23700,24300,24910,25525,26145,26775,27415,28060,28710,29370,
			30040,30715,31395,32085,32785,33490,34200,34920,35650,36385,37125 },
			
		new int[] { // fastslow (5)
			5,10,20,35,45,65,100,115,145,205,220,265,360,365,500,590,685,795,915,1040,1185,
			1335,1505,1680,1875,2080,2300,2535,2785,3050,3335,3635,3950,3995,4285,4535,4640,
			5115,5315,5745,6055,6415,6855,7425,7765,8110,8655,8820,9590,9660,10515,10735,11490,
			11885,12525,13110,13615,14415,14765,15805,15975,17245,17280,18580,18835,19980,20485,
			21445,22225,22980,24060,24580,25990,26250,27995,28015,29810,30145,31705,32380,33670,
			34715,35715,37165,37840,39720,40045,42330,42390,44700,45180,47155,48085,51110,54255,
			57525,60925,64455,68115 }
	};
    
    /**
     * Evolution check at the monster's current level.
     */
    public static EvolutionInfo getEvolution(Pet monster)
    {
    	return getEvolutionFor(monster, -1);
    }
    
    /**
     * Decides which evolution, if any, the monster can take now and how far it is from it. Each
     * alternative condition set is sorted into a tier: 1 when everything is met, 2 when only the
     * held item is lacking, 3 when the TM and possibly the held item are lacking, and 4 when only
     * gender and gene match. Within a tier a later entry replaces an earlier one. The best tier is
     * returned as an EvolutionInfo, and any exception returns null. customLevel of 0 or more
     * replaces the monster's level.
     */
    public static EvolutionInfo getEvolutionFor(Pet monster, int customLevel)
    {
    	try
    	{
        	int currentLevel = (customLevel >= 0) ? customLevel : monster.getLevel();
        	
        	JSONObject monsterInfo = monsters.getJSONObject(monster.getSpeciesId());
        	// expandConditions gives one copied entry per alternative condition set, so the
        	// rewrites for the memento and happiness items below never touch the loaded species
        	// data.
        	JSONArray evolutionsInfo = expandConditions(monsterInfo.optJSONArray("evolutions"));
        	
        	// Tiers: 1 all met, 2 all but the held item, 3 all but the TM or held item, 4 gene and gender met
        	JSONObject possibleEvolution = null, possibleEvolution2 = null, possibleEvolution3 = null, possibleEvolution4 = null;
        	JSONObject finalEvolution;
        	boolean holdsItem, ownsItem, missingItem, missingTm, pending;
        	
        	for (int m=0; m<evolutionsInfo.length(); m++)
        	{
        		JSONObject conditionsObject = evolutionsInfo.getJSONObject(m);
        		JSONObject conditions = conditionsObject.getJSONObject("conditions");
        		int numConditions = 0;
        		boolean allMet1 = true, allMet2 = true, allMet3 = true, allMet4 = true;
        		
				// numConditions counts recognised keys so that the check after the last condition
				// can reject sets that carry an unknown key.
				if (conditions.has(SaveKeys.levelKeyAlt))
				{
					numConditions++;
					
					if (currentLevel < conditions.getInt(SaveKeys.levelKeyAlt))
					{
						allMet1 = false;
						allMet2 = false;
						allMet3 = false;
					}
				}
				
				if (conditions.has(SaveKeys.genderKeyAlt))
				{
					numConditions++;
					
					if (monster.getGender() != conditions.getInt(SaveKeys.genderKeyAlt))
					{
						allMet1 = false;
						allMet2 = false;
						allMet3 = false;
						allMet4 = false;
					}
				}
				
                if (conditions.has(SaveKeys.geneKeyAlt))
                {
                	numConditions++;
                	
                	if (monster.getGene() != conditions.getInt(SaveKeys.geneKeyAlt))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                		allMet4 = false;
                	}
                }
                
                // A wrong or absent held item clears tiers 1 and 3 but leaves tier 2, which is
                // what lets the tier 2 result report an item-only shortfall.
                if (conditions.has(SaveKeys.itemKeyAlt))
                {
                	numConditions++;
                	
                	if (monster.getHeldItem() == null || !monster.getHeldItem().equalsIgnoreCase(conditions.getString(SaveKeys.itemKeyAlt)))
                	{
                		allMet1 = false;
                		allMet3 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.hourKeyAlt))
                {
                	numConditions++;
                	
                	// "dusk" is special-cased to CalendarUtils.isFivePm; any other value must
                	// equal the current day period.
                	if (conditions.getString(SaveKeys.hourKeyAlt).equalsIgnoreCase("dusk") ?
                				!CalendarUtils.isFivePm() :
                				!CalendarUtils.getDayPeriod().equalsIgnoreCase(conditions.getString(SaveKeys.hourKeyAlt)))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.seasonKeyAlt))
                {
                	numConditions++;
                	
                	if (!CalendarUtils.getSeason().equalsIgnoreCase(conditions.getString(SaveKeys.seasonKeyAlt)))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.orientationKey))
                {
                	numConditions++;
                	// Heading is in degrees. Mode 0 needs the device within 5 degrees of a
                	// cardinal point; for example 47 fails and 92 passes. Modes 1 to 4 need the
                	// heading in [0,90), [270,360), [180,270) and [90,180) respectively, and other
                	// mode values add no requirement.
                	float yaw = MainActivity.getHeading();
                	int rightYaw = conditions.getInt(SaveKeys.orientationKey);
                	
                	if (rightYaw==0 &&
                			( (yaw>5 && yaw<85) ||
                					(yaw>95 && yaw<175) ||
                							(yaw>185 && yaw<265) ||
                									(yaw>275 && yaw<355)
                			))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                	else if(
                			(rightYaw==1 && yaw>=90) ||
                			(rightYaw==2 && yaw<270) ||
                			(rightYaw==3 && (yaw<180 || yaw>=270)) ||
                			(rightYaw==4 && (yaw<90 || yaw>=180))
                	)
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.tradedKey))
                {
                	numConditions++;
                	
                	// Putting null removes the traded key in org.json, and the memento becomes the
                	// required item. The consume rule below then drops the memento unless consume
                	// is false.
                	if (monster.getHeldItem() != null && monster.getHeldItem().equalsIgnoreCase(MEMENTO))
                	{
                		// The memento replaces the trade requirement with a held item requirement
                		conditions.put(SaveKeys.tradedKey, null);
                		conditions.put(SaveKeys.itemKeyAlt, MEMENTO);
                		conditionsObject.put("conditions", conditions);
                	}
                	else if (monster.isTradeRecord() != conditions.getBoolean(SaveKeys.tradedKey))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.happinessKey))
                {
                	numConditions++;
                	
                	// Same substitution as for the memento: the bell stands in for the happiness
                	// threshold and becomes the required item.
                	if (monster.getHeldItem() != null && monster.getHeldItem().equalsIgnoreCase(HAPPINESS))
                	{
                		conditions.put(SaveKeys.happinessKey, null);
                		conditions.put(SaveKeys.itemKeyAlt, HAPPINESS);
                		conditionsObject.put("conditions", conditions);
                	}
                	else if (monster.getSatisfactionLevel() < conditions.getInt(SaveKeys.happinessKey))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.tmKeyAlt))
                {
                	// An unknown TM clears only tiers 1 and 2, so such a set can still reach tier
                	// 3.
                	numConditions++;
                	
                	if (!monster.knowsTm(conditions.getString(SaveKeys.tmKeyAlt)))
                	{
                		allMet1 = false;
                		allMet2 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.distanceKey))
                {
                	numConditions++;
                	
                	if (monster.getDistance() < conditions.getInt(SaveKeys.distanceKey))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                }
                
                if (conditions.has(SaveKeys.coinsKey))
                {
                	numConditions++;
                	
                	if (GameData.getCoins() < conditions.getInt(SaveKeys.coinsKey))
                	{
                		allMet1 = false;
                		allMet2 = false;
                		allMet3 = false;
                	}
                }
                
                // Consume is never tested; it only decides below whether the held item is kept.
                if (conditions.has(SaveKeys.consumeKey))
                {
                	numConditions++;
                }
                
                // More keys than were recognised means an unknown condition, which rules the set
                // out of every tier.
                if (conditions.length() > numConditions)
                {
                	allMet1 = false;
                	allMet2 = false;
                	allMet3 = false;
                	allMet4 = false;
                }
                
                // The tiers are exclusive and later entries overwrite earlier ones, so the last
                // qualifying set of each tier is the one kept.
                if (allMet1)
                {
                	possibleEvolution = conditionsObject;
                }
                else if (allMet2)
                {
                	possibleEvolution2 = conditionsObject;
                }
                else if (allMet3)
                {
                	possibleEvolution3 = conditionsObject;
                }
                else if (allMet4)
                {
                	possibleEvolution4 = conditionsObject;
                }
        	}
        	
        	if (possibleEvolution == null && possibleEvolution2 == null && possibleEvolution3 == null && possibleEvolution4 == null)
        	{
        		return null;
        	}
        	
        	if (possibleEvolution != null)
        	{
        		finalEvolution = possibleEvolution;
        		holdsItem = false;
        		ownsItem = false;
        		missingItem = false;
        		missingTm = false;
        		pending = false;
        	}
        	else if (possibleEvolution2 == null && possibleEvolution3 == null)
        	{
        		finalEvolution = possibleEvolution4;
        		holdsItem = false;
        		ownsItem = false;
        		missingItem = false;
        		missingTm = false;
        		pending = true;
        	}
        	else
        	{
        		holdsItem = false;
        		ownsItem = false;
        		
        		// For a tier 3 candidate that needs a TM, checks whether the player owns or the
        		// monster holds the item that getTmKey maps the TM name to.
        		if (possibleEvolution3 != null)
        		{
        			JSONObject conditions = possibleEvolution3.getJSONObject("conditions");
        			
        			if (conditions.has(SaveKeys.tmKeyAlt))
        			{
        				String key = getTmKey(conditions.getString(SaveKeys.tmKeyAlt));
        				ownsItem = GameData.getItemCount(key) > 0;
        				holdsItem = monster.getHeldItem() != null && monster.getHeldItem().equalsIgnoreCase(key);
        			}
        		}
        		
        		// Tier 3 wins when there is no tier 2 candidate or the TM item is at hand;
        		// otherwise tier 2 is reported together with whether the player owns the required
        		// held item.
        		if (possibleEvolution2 == null || holdsItem || ownsItem)
        		{
        			finalEvolution = possibleEvolution3;
        			missingItem = false;
        			missingTm = true;
        		}
        		else
        		{
        			JSONObject conditions = possibleEvolution2.getJSONObject("conditions");
        			
        			if (conditions.has(SaveKeys.itemKeyAlt))
        			{
        				ownsItem = GameData.getItemCount(conditions.getString(SaveKeys.itemKeyAlt)) > 0;
        			}
        			
        			finalEvolution = possibleEvolution2;
        			missingItem = true;
        			missingTm = false;
        		}
        		
        		pending = false;
        	}
        	
        	JSONObject conditions = finalEvolution.getJSONObject("conditions");
        	String monsterName = finalEvolution.getString("id");
        	int gen;
        	
        	// An explicit gene on the evolution wins. Otherwise the monster's gene is kept when
        	// the target has at least that many genes, and a random one is drawn when it does not;
        	// for example, gene 3 into a target with 2 genes draws 0 or 1. A target without genes
        	// counts as having one.
        	if(finalEvolution.has("gene"))
        	{
        		gen = finalEvolution.getInt("gene");
        	}
        	else
        	{
        		JSONObject monsterInfo2 = getMonster(monsterName);
        		int maxGen = 1;
        		
        		if(monsterInfo2.has("genes"))
        		{
        			maxGen = monsterInfo2.getJSONArray("genes").length();
        		}
        		
        		if (monster.getGene() < maxGen)
        		{
        			gen = monster.getGene();
        		}
        		else
        		{
        			gen = (int)(Math.random()*maxGen);
        		}
        	}
        	
        	// The held item is kept unless it is consumed by this evolution
        	String device = (monster.getHeldItem()!=null &&
        			(!conditions.has(SaveKeys.itemKeyAlt) ||
        					!monster.getHeldItem().equalsIgnoreCase(conditions.getString(SaveKeys.itemKeyAlt)) ||
        					(conditions.has(SaveKeys.consumeKey) && !conditions.getBoolean(SaveKeys.consumeKey)) ||
        					monster.getHeldItem().equalsIgnoreCase("N-Solarizer") ||
        					monster.getHeldItem().equalsIgnoreCase("N-Lunarizer")))
        					? monster.getHeldItem() : null;
        	
        	// Coin cost shown with the evolution; 0 when the set has no coin condition.
        	int coins = conditions.has(SaveKeys.coinsKey) ? conditions.getInt(SaveKeys.coinsKey) : 0;
        	
        	// The target form is resolved with the monster's TMs and battle record, so TM-based
        	// and battle-based forms of the target can apply.
        	MonsterData monsterData = new MonsterData(findForm(monsterName, currentLevel, monster.getGender(), gen, null, monster.getTms(), monster.getBattleRecord()), monsterName);
        	
            return new EvolutionInfo(monsterData, monsterName, gen, monster.isShiny(), device, coins, missingItem, missingTm, ownsItem, holdsItem, pending);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Wraps a conditions value as a list: a single object becomes a one-element list, and an array
     * becomes its objects in order. Callers pass a JSONObject or a JSONArray; an array holding a
     * non-object element returns null.
     */
    public static List toObjectList(Object object)
    {
    	List list = new ArrayList();
    	
    	try {
    		if (object instanceof JSONObject)
    		{
    			list.add((JSONObject)object);
    		}
    		else
    		{
    			for(int m=0; m<((JSONArray)object).length(); m++)
    			{
        			list.add(((JSONArray)object).getJSONObject(m));
        		}
    		}
    		
    		return list;
		} catch (JSONException e) {}
    	
    	return null;
    }
    
    /**
     * Flattens evolution entries whose "conditions" is an array of alternatives into one entry per
     * alternative. Example: one entry with conditions [{level 16}, {item X}] becomes two entries
     * with the same id. Each new entry is a deep copy made through a string round trip, so callers
     * may modify it. A null input gives an empty array. Any JSON error, such as an entry without
     * conditions, also returns an empty array.
     */
    public static JSONArray expandConditions(JSONArray original) {
    	try {
    		JSONArray expanded = new JSONArray();
    		
    		if (original != null) {
    			for (int m=0; m<original.length(); m++)
            	{
            		JSONObject original2 = original.getJSONObject(m);
            		List list = toObjectList(original2.get("conditions"));
            		
            		// Entries whose conditions array holds non-objects are dropped.
            		if (list != null)
            		{
            			// One entry per alternative condition set
            			for (int n=0; n<list.size(); n++)
                		{
                			JSONObject object = (JSONObject)list.get(n);
                			JSONObject newOne = new JSONObject(original2.toString());
                			
                			newOne.put("conditions", new JSONObject(object.toString()));
                			
                			expanded.put(newOne);
                		}
            		}
            	}
    		}
    		
    		return expanded;
    	} catch (JSONException e) {
    		return new JSONArray();
    	}
    }
    
    /**
     * Maps a TM display name back to its key through the reverse index; null before loading, after
     * a failed load, or for an unknown name.
     */
    public static String getTmKey(String partialName)
    {
    	if (tmNameIndex != null)
    	{
    		return (String)tmNameIndex.get(partialName);
    	}
    	
    	return null;
    }
    
    /**
     * Padding from the view's current height; see applyPaddingCapped.
     */
    public static void applyPadding(ImageView imageView, int index)
    {
    	applyPaddingCapped(imageView, index, AppUtils.pxToDp(imageView.getHeight()), null);
    }
    
    public static void applyPaddingSized(ImageView imageView, int index, int innerSize)
    {
    	applyPaddingCapped(imageView, index, innerSize, null);
    }
    
    public static void applyPaddingMax(ImageView imageView, int index, Integer maxOffset)
    {
    	applyPaddingCapped(imageView, index, AppUtils.pxToDp(imageView.getHeight()), maxOffset);
    }
    
    /**
     * Turns the zoom steps for index into equal padding on all sides. One step is innerSize/20
     * rounded, and the padding is minus zoom times step in dp. Example: zoom -3 and innerSize 100
     * give a step of 5 and 15 dp of padding, which shrinks the image; a zoom of 2 gives -10 dp,
     * which enlarges it. maxOffset caps positive values, and without a zoom entry for index the
     * padding is cleared.
     */
    public static void applyPaddingCapped(ImageView imageView, int index, int innerSize, Integer maxOffset)
    {
        if (SpeciesData.monsterZoom != null && index < SpeciesData.monsterZoom.length)
        {
            int scaleStep = (int)(innerSize / 20.0f + 0.5f);
        	int padding = 0 - SpeciesData.monsterZoom[index] * scaleStep;
        	
            if (maxOffset != null && padding > maxOffset)
            {
            	padding = maxOffset;
            }
        	
        	int padding2 = AppUtils.dpToPx(padding);
            imageView.setPadding(padding2, padding2, padding2, padding2);
            return;
        }
        
        imageView.setPadding(0, 0, 0, 0);
    }
    
    public static void clearPadding(ImageView imageView)
    {
        imageView.setPadding(0, 0, 0, 0);
    }
    
    /**
     * Size change in pixels for the same zoom steps, with innerSize given in pixels and the step
     * rounded as (dp + 5) / 20. Example: 100 dp and zoom -3 give 15 dp converted to pixels.
     * Returns 0 without a zoom entry.
     */
    public static int getSizeOffset(int index, int innerSize)
    {
        int offset = 0;
        
        if (SpeciesData.monsterZoom != null && index < SpeciesData.monsterZoom.length)
        {
            int scaleStep = (AppUtils.pxToDp(innerSize) + 5) / 20;
            offset = 0 - AppUtils.dpToPx(SpeciesData.monsterZoom[index] * scaleStep);
        }
        
        return offset;
    }
    
    /**
     * Fresh copy of the type names in config order; empty before loading.
     */
    public static List getTypeNames()
    {
    	List list = new ArrayList();
    	
    	if (typesNames != null)
    	{
        	try
        	{
        		for (int m=0; m<typesNames.length(); m++)
                {
                    list.add(typesNames.getString(m));
                }
        	}
        	catch (JSONException ex)
        	{
        		ex.printStackTrace();
        	}
    	}
    	
    	return list;
    }
    
    /**
     * Species object for an id, or null with a printed stack trace when it is unknown.
     */
    public static JSONObject getMonster(String monsterId)
    {
    	try
    	{
    		return monsters.getJSONObject(monsterId);
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Picks a trainer appearance from the configured classes for a team summarised by counters.
     * Classes are tried in order: a class fits when it has no conditions or when any alternative
     * condition set matches, and a fitting class is accepted with its "prob" chance (default 1). A
     * rejected roll moves on to the next class. Returns null when nothing is accepted. Each
     * fitting class consumes one draw from rand, so a seeded rand always gives the same choice.
     */
    public static AppearanceOverride pickTrainerAppearance(Random rand, boolean male, int trainerLevel, Map counters)
    {
    	if (trainerClasses != null)
    	{
    		List typeNames = getTypeNames();
    		JSONObject trainerClass;
    		List trainerClassConditions;
    		boolean fit;
    		int b, c, g;
    		String colonIndex;
    		boolean genderMatch, levelMatch, mainTypeMatch, allTypesMatch, hasAllMatches;
    		Iterator itr;
    		JSONObject jsonObject;
    		
	    	for (b=0; b < trainerClasses.length(); b++)
	    	{
	    		trainerClass = trainerClasses.optJSONObject(b);
	    		
	    		if (trainerClass == null) continue;
	    		
	    		fit = false;
	    		
	    		if (!trainerClass.has("conditions"))
	    		{
	    			fit = true;
	    		}
	    		else
	    		{
	            	trainerClassConditions = toObjectList(trainerClass.opt("conditions"));
	            	
	            	for (c=0; !fit && c<trainerClassConditions.size(); c++)
	            	{
	            		genderMatch = true;
	            		levelMatch = true;
	            		mainTypeMatch = true;
	            		allTypesMatch = true;
	            		hasAllMatches = true;
	            		
	            		jsonObject = (JSONObject)trainerClassConditions.get(c);
	            		
	            		// gender 1 means male and 0 female; minlvl is a lower bound on
	            		// trainerLevel; maintype needs a counter for that key whose flagged field
	            		// is set.
	            		if (jsonObject.has("gender") &&
	            				jsonObject.optInt("gender") != (male ? 1 : 0))
	            		{
	            			genderMatch = false;
	            		}
	            		
	            		if (jsonObject.has("minlvl") &&
	            				trainerLevel < jsonObject.optInt("minlvl", 0))
	            		{
	            			levelMatch = false;
	            		}
	            		
	            		if (jsonObject.has("maintype") &&
	            				(!counters.containsKey(jsonObject.optString("maintype")) ||
	            						!((TeamViews.Counter)counters.get(jsonObject.optString("maintype"))).flagged))
	            		{
	            			mainTypeMatch = false;
	            		}
	            		
	            		if (genderMatch && levelMatch && mainTypeMatch)
	            		{
	            			itr = jsonObject.keys();
	            			
	            			// Remaining keys are type or monster counts: 0 means none allowed, above 0 a minimum
	            			while (itr.hasNext())
	            			{
	            				colonIndex = (String)itr.next();
	            				
	            				if (colonIndex.equalsIgnoreCase("gender") ||
	            						colonIndex.equalsIgnoreCase("minlvl"))
	            					continue;
	            				
	            				// Type names and species ids are both checked against counters;
	            				// keys that are neither are ignored. Example: {"fire": 2} needs at
	            				// least two in the fire counter, and {"fire": 0} rejects any team
	            				// with a non-zero fire count.
	            				if (typeNames.contains(colonIndex))
	            				{
	            					if ((jsonObject.optInt(colonIndex) == 0 && counters.containsKey(colonIndex) &&
	            							((TeamViews.Counter)counters.get(colonIndex)).count>0) ||
	            								(jsonObject.optInt(colonIndex) > 0 &&
	            								(!counters.containsKey(colonIndex) ||
	            										((TeamViews.Counter)counters.get(colonIndex)).count < jsonObject.optInt(colonIndex))))
	            					{
	            						allTypesMatch = false;
	            					}
	            				}
	            				else if (hasMonster(colonIndex) &&
	            						(((jsonObject.optInt(colonIndex) == 0) && counters.containsKey(colonIndex) &&
	            								((TeamViews.Counter)counters.get(colonIndex)).count>0) ||
	            									(jsonObject.optInt(colonIndex) > 0 &&
	            									(!counters.containsKey(colonIndex) ||
	            											((TeamViews.Counter)counters.get(colonIndex)).count < jsonObject.optInt(colonIndex)))))
	            				{
	            					hasAllMatches = false;
	            				}
	            			}
	            		}
	            		
	            		if (genderMatch && levelMatch && mainTypeMatch && allTypesMatch && hasAllMatches)
	            		{
	            			fit = true;
	            		}
	            	}
	    		}
	    		
	    		if (fit)
	    		{
	    			if (rand.nextDouble() < trainerClass.optDouble("prob", 1.0))
	    			{
	    				String myName;
	    				String startCaption, endCaption;
	    				boolean x = false;
	    				myName = null;
	    				startCaption = trainerClass.optString("icon", null);
	    				endCaption = null;
	    				
		    			// Without usable appearances the class icon is returned alone.
		    			if (trainerClass.has("appearances"))
		    			{
		    				JSONArray appearancesArr = trainerClass.optJSONArray("appearances");
		    				
		    				if (appearancesArr != null)
		    				{
				    			int totalAppearances = appearancesArr.length();
				    			BigDecimal totalProb = new BigDecimal(0);
				    			JSONObject jsonObject3;
				    			
			    				for (g=0; g<totalAppearances; g++)
				    			{
				    				jsonObject3 = appearancesArr.optJSONObject(g);
				    				
				    				if (jsonObject3 == null) continue;
				    				
				    				// Appearance weights default to 1 and are summed at five
				    				// decimals. Example: weights 1 and 3 with a draw of 0.5 scale
				    				// to 2.0, which passes the first total of 1 and falls under 4,
				    				// so the second appearance is chosen. An empty list returns
				    				// only the class icon.
				    				totalProb = totalProb.add(new BigDecimal(String.valueOf(jsonObject3.optDouble("prob", 1.0))).setScale(5, BigDecimal.ROUND_HALF_UP));
				    			}
				    			
		    					double randomWeight = rand.nextDouble();
		    					randomWeight *= totalProb.doubleValue();
				    			double totalWeight = 0;
					    		
				    			for (g=0; g<totalAppearances && !x; g++)
				    			{
				    				jsonObject3 = appearancesArr.optJSONObject(g);
				    				
				    				if (jsonObject3 == null) continue;
				    				
				    				totalWeight += jsonObject3.optDouble("prob", 1.0);
				    				
				    				if (randomWeight<totalWeight)
				    				{
			    						myName = jsonObject3.optString("name", null);
			    						startCaption = jsonObject3.optString("icon", null);
			    						endCaption = jsonObject3.optString("image", null);
				    					x = true;
				    				}
				    			}
			    				
		    					return new AppearanceOverride(myName, startCaption, endCaption);
		    				}
		    			}
		    			
		    			return new AppearanceOverride(null, startCaption, null);
	    			}
	    		}
	    	}
    	}
    	
    	return null;
    }
    
    /**
     * Whether a species id exists in the loaded monsters table.
     */
    public static boolean hasMonster(String searchTerm)
    {
    	return monsters.has(searchTerm);
    }
    
    /**
     * Formats index plus one with leading zeros to the digit width of the species count. Example:
     * 151 species give width 3, so index 4 becomes "005".
     */
    public static String padIndex(int index)
    {
    	int count = (int)(Math.log10(getSpeciesNames().size()) + 1);
    	String indexStr = String.valueOf(index+1);
    	StringBuilder sb1 = new StringBuilder(indexStr);
    	
    	while (sb1.length() < count)
    	{
    		sb1.insert(0, 0);
    	}
    	
    	return sb1.toString();
    }
    
    /**
     * An unknown species gives indexOf -1, which formats as all zeros.
     */
    public static String getPaddedIndex(String speciesName)
    {
    	return padIndex(getSpeciesNames().indexOf(speciesName));
    }
    
    /**
     * Filled on first use after each load, in monsters key order; requires loadConfig to have
     * created the list.
     */
    public static List getSpeciesNames()
    {
    	if (speciesNames.isEmpty())
    	{
    		Iterator itr = monsters.keys();
    		
    		while (itr.hasNext())
    		{
    			speciesNames.add(itr.next());
    		}
    	}
    	
    	return speciesNames;
    }
    
    /**
     * Picks a trainer's monster of the given type at a fixed level, avoiding families already used
     * for this trainer. Random draws happen in a fixed order, family, member, form, gender,
     * optional gene and optional alternate flag, so reordering them changes every seeded team. The
     * chosen family index and name are appended to the caller's lists. The type needs at least one
     * family with a usable member, because when candidates run out rand.nextInt(0) throws an
     * IllegalArgumentException that is not caught here; JSON errors return null.
     */
    public static Creature pickMonsterOfType(String type, List pickedIndexes, List pickedNames, int level, boolean allowElite, Random rand)
    {
    	try
    	{
    		List candidates = new ArrayList((Collection)typeToFamilies.get(type));
    		List skipped = new ArrayList();
    		JSONObject monsterInfo = null;
    		JSONArray validForms = null;
    		boolean found = false;
    		JSONObject chosenMember = null;
    		Integer familyIndex;
    		JSONObject family;
    		String familyName;
    		
    		do
    		{
    			int pick = rand.nextInt(candidates.size());
    			familyIndex = (Integer)candidates.get(pick);
    			family = getMonsterByIndex(familyIndex, true);
    			familyName = getDisplayName(family, true);
    			
    			// Families that were already picked often enough are set aside for now
    			if (!(Collections.frequency(pickedIndexes, familyIndex) >= 6.0 / candidates.size())
    					&& (versionStart <= 1 || !(6.0 / candidates.size() < 1.0) || !pickedNames.contains(familyName)))
    			{
    				JSONArray members = family.getJSONArray("members");
    				JSONArray matching = new JSONArray();
    				
    				for (int m=0; m<members.length(); m++)
    				{
    					JSONObject member = members.getJSONObject(m);
    					int[] levelRange = getLevelRange(member);
    					
    					// A member qualifies inside its level range when it has an explicit flag
    					// for the type (1, or 2 when elite forms are allowed). Without the flag it
    					// qualifies when versionEnd is below 226 or one of its forms has the type.
    					if (level >= levelRange[0] && level <= levelRange[1] &&
    							(member.has(type) && (member.getInt(type) == 1 || member.getInt(type) == 2 && allowElite) ||
    							!member.has(type) && (versionEnd < 226 || formHasType(family, member, type, allowElite))))
    					{
    						matching.put(member);
    					}
    				}
    				
    				if (matching.length() == 0)
    				{
    					// An unusable family is removed for good, and the families set aside
    					// return to the pool so they can be drawn again.
    					candidates.remove(pick);
    					candidates.addAll(skipped);
    					skipped.clear();
    				}
    				else
    				{
    					chosenMember = matching.getJSONObject(rand.nextInt(matching.length()));
    					String monsterId = chosenMember.getString("id");
    					monsterInfo = getMonster(monsterId);
    					int familyGene = family.optInt("familyGene", -1);
    					JSONArray forms = monsterInfo.getJSONArray("forms");
    					validForms = new JSONArray();
    					
    					for (int m=0; m<forms.length(); m++)
    					{
    						JSONObject form = forms.getJSONObject(m);
    						
    						// A form must carry the type, fit the family gene, and, unless elite
    						// is allowed, need no elite item.
    						if (new MonsterData(form, monsterId).hasType(type) && (familyGene < 0 || meetsGeneCondition(form, familyGene))
    								&& (allowElite || meetsItemConditions(form)))
    						{
    							validForms.put(form);
    						}
    					}
    					
    					if (validForms.length() == 0)
    					{
    						candidates.remove(pick);
    						candidates.addAll(skipped);
    						skipped.clear();
    					}
    					else
    					{
    						found = true;
    					}
    				}
    			}
    			else
    			{
    				skipped.add((Integer)candidates.remove(pick));
    			}
    		}
    		while (!found);
    		
    		JSONObject form = validForms.getJSONObject(rand.nextInt(validForms.length()));
    		double total = 0.0;
    		JSONArray genders;
    		
    		if (monsterInfo.has("genders"))
    		{
    			genders = monsterInfo.getJSONArray("genders");
    		}
    		else
    		{
    			genders = new JSONArray();
    			genders.put(0.0);
    			genders.put(0.0);
    		}
    		
    		// Gender rates are percentages. Example: genders [50, 50] give 0 for a roll of 0.3 and
    		// 1 for 0.7. Without a genders array both rates are 0, so the gender is always 2.
    		double genderRoll = rand.nextDouble();
    		int gender = 0;
    		
    		if (!(genderRoll < genders.getDouble(0) / 100.0))
    		{
    			gender = genderRoll < (genders.getDouble(0) + genders.getDouble(1)) / 100.0 ? 1 : 2;
    		}
    		
    		int gene;
    		
    		// A form's gene condition wins. Otherwise a species without genes gets 0, a family
    		// gene is used when set, and gene percentages are rolled last. Percentages summing
    		// below the roll leave the gene at -1.
    		if (form.has("conditions") && ((JSONObject)toObjectList(form.get("conditions")).get(0)).has("gene"))
    		{
    			gene = ((JSONObject)toObjectList(form.get("conditions")).get(0)).getInt("gene");
    		}
    		else if (!monsterInfo.has("genes"))
    		{
    			gene = 0;
    		}
    		else if (family != null && family.has("familyGene"))
    		{
    			gene = family.getInt("familyGene");
    		}
    		else
    		{
    			JSONArray genes = monsterInfo.getJSONArray("genes");
    			double geneRoll = rand.nextDouble();
    			gene = -1;
    			
    			for (int m=0; gene < 0 && m<genes.length(); m++)
    			{
    				total += genes.getDouble(m);
    				
    				if (geneRoll < total / 100.0)
    				{
    					gene = m;
    				}
    			}
    		}
    		
    		String item = form.has("conditions") && ((JSONObject)toObjectList(form.get("conditions")).get(0)).has("item")
    				? ((JSONObject)toObjectList(form.get("conditions")).get(0)).getString("item") : null;
    		// The alternate flag is only rolled from versionStart 2 on, so earlier sets consume no
    		// draw here.
    		boolean alternate = versionStart > 1 && rand.nextDouble() < secondaryChance.doubleValue();
    		pickedIndexes.add(familyIndex);
    		pickedNames.add(familyName);
    		
    		return new Creature(chosenMember.getString("id"), level, 0, gender, gene, item, alternate);
    	}
    	catch (JSONException e)
    	{
    		return null;
    	}
    }
    
    public static boolean hasTmData()
    {
    	return typesTMs != null;
    }
    
    /**
     * Picks a common family weighted by egg frequency with an unseeded Random. Example:
     * frequencies 1 and 3 give a total of 4, and a draw of 2.5 picks the second family. Returns
     * null when the total is 0 or nothing is loaded.
     */
    public static JSONObject pickRandomEncounter()
    {
    	int index = -1;

    	if (familyIndexes != null && eggFrequencies != null
    			&& totalEggFrequency.doubleValue() > 0)
    	{
    		double chance = new Random().nextDouble() * totalEggFrequency.doubleValue();
    		double total = 0;
    		
    		for (int d=0; index<0 && d<familyIndexes.size(); d++)
    		{
    			total += (Double)eggFrequencies.get(((Integer)familyIndexes.get(d)).intValue());
    			
    			if (chance < total)
    			{
    				index = (Integer)familyIndexes.get(d);
    			}
    		}
    	}
    	
    	return getMonsterByIndex(index, true);
    }
    
    public static boolean isChristmasSeason()
    {
    	return CalendarUtils.isChristmas();
    }
    
    /**
     * True during any of the Christmas, New Year, Halloween or special-day windows.
     */
    public static boolean isEventActive() {
    	return isChristmasSeason() ||
    		isNewYearSeason() ||
    			isHalloweenSeason() ||
    				isSpecialDay();
    }
    
    public static boolean isHalloweenSeason()
    {
    	return CalendarUtils.isHalloweenWindow();
    }
    
    public static boolean isNewYearSeason()
    {
    	return CalendarUtils.isNewYearWindow();
    }
    
    public static boolean isSpecialDay()
    {
    	return CalendarUtils.isInEventWindow();
    }
    
    /**
     * When no item declares an elite key, every item counts as elite; otherwise only items with
     * elite true do.
     */
    public static boolean isElite(String itemName)
    {
    	if (eliteUnlocked) return true;
    	
        JSONObject I = items == null ? null : items.optJSONObject(itemName);
        return I != null && I.optBoolean("elite", false);
    }
    
    /**
     * Recomputed from the loaded items; any item that has an elite key, whatever its value, turns
     * the blanket rule off. With no items it stays on.
     */
    public static void updateEliteFlag()
    {
    	// Every item counts as elite unless some item declares the flag
    	eliteUnlocked = true;
    	
        if (items != null)
        {
        	try
        	{
        		for(Iterator<String> keys = items.keys(); eliteUnlocked && keys.hasNext();)
        		{
        			JSONObject I = items.getJSONObject(keys.next());
        			
        			if (I.has("elite"))
        			{
        				eliteUnlocked = false;
        			}
        		}
        	}
        	catch (JSONException e)
        	{
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * An icon value of "null" counts as no icon.
     */
    public static Drawable getIconDrawable(String itemName)
    {
        JSONObject I = items == null ? null : items.optJSONObject(itemName);
        String resource = I == null ? null : I.optString("icon", null);
        if (resource != null && !resource.equalsIgnoreCase("null"))
            return ImageLoader.getBitmapDrawable(resource);
        return null;
    }

    /**
     * Summed raw probability across families, not normalised; 0 for unknown items.
     */
    public static double getItemProbability(String itemName)
    {
        if (itemProbabilities != null && itemProbabilities.containsKey(itemName))
        {
        	return ((Double)itemProbabilities.get(itemName)).doubleValue();
        }
        
        return 0.0;
    }
    
    /**
     * Item description with placeholders replaced by species form names; null when the item or its
     * description is absent.
     */
    public static String getDescription(String itemName)
    {
    	JSONObject I = items == null ? null : items.optJSONObject(itemName);
        String description = I == null ? null : I.optString("desc", null);
        
        if (description != null)
        {
            description = formatName(description, -1, false);
        }
        
        return description;
    }
    
    public static String getTmName(String tmKey)
    {
    	if (tmKey != null && typesTMs != null)
    	{
    		return typesTMs.optString(tmKey, null);
    	}
    	
    	return null;
    }
    
    /**
     * Requires a load that reached the frequency setup; false when every family's egg frequency is
     * 0.
     */
    public static boolean hasEggs()
    {
    	return totalEggFrequency.compareTo(new BigDecimal("0")) > 0;
    }

    /**
     * A configured list is indexed by the image sample size. Otherwise the full image is used when
     * present, and the icon file when not. The next getters follow the same pattern.
     */
    public static String getCatchItemImage()
    {
        if (catchItemImages == null)
        {
        	if (ImageLoader.hasImage("catchItem.png")) return "catchItem.png";
            return "catchItem_ico.png";
        }
        return catchItemImages[ImageLoader.getSampleSize()];
    }

    public static String getCaughtSpeciesImage()
    {
        if (caughtSpeciesImages == null)
        {
        	if (ImageLoader.hasImage("caughtSpecies.png")) return "caughtSpecies.png";
            return "caughtSpecies_ico.png";
        }
        return caughtSpeciesImages[ImageLoader.getSampleSize()];
    }
    
    public static String getEggImage()
    {
        if (eggImages == null)
        {
        	if (ImageLoader.hasImage("egg.png")) return "egg.png";
            return "egg_ico.png";
        }
        return eggImages[ImageLoader.getSampleSize()];
    }
    
    public static String getWildItemImage()
    {
        if (wildItemImages == null)
        {
        	if (ImageLoader.hasImage("wildItem.png")) return "wildItem.png";
            return "wildItem_ico.png";
        }
        return wildItemImages[ImageLoader.getSampleSize()];
    }
    
    /**
     * Without its own images the PP elixir falls back to the wild item image.
     */
    public static String getPpElixirImage()
    {
    	if (ppElixirImages == null)
    	{
    		if (ImageLoader.hasImage("ppElixir.png")) return "ppElixir.png";
    		if (ImageLoader.hasImage("ppElixir_ico.png")) return "ppElixir_ico.png";
    		return getWildItemImage();
    	}
    	
    	return ppElixirImages[ImageLoader.getSampleSize()];
    }
    
    /**
     * Weighted item pick over the first-seen order with an unseeded Random. Example: items A and B
     * with summed probabilities 2 and 3 give a total of 5, and a draw of 4 returns B. Returns null
     * when no items are loaded.
     */
    public static String pickRandomItem()
    {
    	String sample = null;
    	
    	if (monsterIds != null && itemProbabilities != null)
    	{
    		int d=monsterIds.length;

    		double chance = new Random().nextDouble() * totalItemProbability.doubleValue();
    		double total = 0;

    		for (int x=0; sample==null && x<d; x++)
    		{
    			total += (Double)itemProbabilities.get(monsterIds[x]);

    			if (chance < total)
    			{
    				sample = monsterIds[x];
    			}
    		}
    	}
    	
    	return sample;
    }
    
    /**
     * Picks two different items weighted by probability, seeded from the date so the pair stays
     * the same all day. The product of the date fields seeds a Random whose next value plus one
     * becomes the real seed. Returns null when no second item with a positive weight exists, which
     * also guarantees the redraw loop ends.
     */
    public static String[] pickDailyItems()
    {
    	if (monsterIds != null && monsterIds.length > 0 && itemProbabilities != null)
    	{
    		// Seeded by the current date so the pair stays the same for the whole day
    		int[] dateFields = CalendarUtils.getCurrentDate();
    		long seed = (new Random(dateFields[0]*dateFields[1]*dateFields[2])).nextInt(Integer.MAX_VALUE) + 1L;
    		Random rand = new Random(seed);
    		int length = monsterIds.length;
    		double chance = rand.nextDouble() * totalItemProbability.doubleValue();
    		double total = 0.0;
    		String first = null;
    		
    		for (int x=0; x<length && first == null; x++)
    		{
    			total += (Double)itemProbabilities.get(monsterIds[x]);
    			
    			if (chance < total)
    			{
    				first = monsterIds[x];
    			}
    		}
    		
    		String second;
    		boolean hasOther = false;
    		
    		for (int x=0; first != null && x<length && !hasOther; x++)
    		{
    			hasOther = ((Double)itemProbabilities.get(monsterIds[x])).doubleValue() > 0 && !first.equalsIgnoreCase(monsterIds[x]);
    		}
    		
    		// Without a first pick, or without another item that can be drawn, there is no pair.
    		if (!hasOther)
    		{
    			return null;
    		}
    		
    		// Redraws until the second item differs from the first, compared case-insensitively.
    		do
    		{
    			double chance2 = rand.nextDouble() * totalItemProbability.doubleValue();
    			double total2 = 0.0;
    			second = null;
    			
    			for (int x=0; x<length && second == null; x++)
    			{
    				total2 += (Double)itemProbabilities.get(monsterIds[x]);
    				
    				if (chance2 < total2)
    				{
    					second = monsterIds[x];
    				}
    			}
    		}
    		while (first.equalsIgnoreCase(second));
    		
    		return new String[] {first, second};
    	}
    	
    	return null;
    }
    
    /**
     * Chooses a TM key from the same date seed. The keys are sorted first so the result does not
     * depend on JSON key order.
     */
    public static String pickRandomTmKey()
    {
    	if (typesTMs != null)
    	{
    		Iterator itr = typesTMs.keys();
    		List keys = new ArrayList();
    		
    		while (itr.hasNext())
    		{
    			keys.add((String)itr.next());
    		}

        	if (keys.size()>0)
        	{
        		Collections.sort(keys);
        		
        		int[] dateFields = CalendarUtils.getCurrentDate();

                long seed = (new Random(dateFields[0]*dateFields[1]*dateFields[2])).nextInt(Integer.MAX_VALUE) + 1L;
        		
        		return (String)keys.get(new Random(seed).nextInt(keys.size()));
        	}
    	}
    	
    	return null;
    }
    
    /**
     * Chooses a type name from the date seed in config order; "" when no types are loaded.
     */
    public static String pickRandomTypeName()
    {
    	try
    	{
    		if (typesNames != null && typesNames.length()>0)
    		{
    			int dateFields[] = CalendarUtils.getCurrentDate();
                long seed = (new Random(dateFields[0]*dateFields[1]*dateFields[2])).nextInt(Integer.MAX_VALUE) + 1L;
        		
        		return typesNames.getString(new Random(seed).nextInt(typesNames.length()));
    		}
    	}
    	catch (JSONException ex) {}
    	
    	return "";
    }

    /**
     * Restores every tuning value, flag, image setting and keyword to its built-in default, and
     * resets the region name generator. The loaded content tables are left alone. The static
     * initializer runs this, and it belongs before loadConfig when switching sets, since
     * loadConfig only overrides keys that are present.
     */
    public static void resetDefaults()
    {
    	rareChance = defaultRareChance;
        rareCharmBoost = defaultCharmBoost;
        rareBaitBoost = defaultBaitBoost;
        shinyChance = defaultShinyChance;
        shinyCharmBoost = defaultShinyCharmBoost;
        shinyHexBoost = defaultShinyHexBoost;
        secondaryChance = defaultSecondaryChance;
        regionNamesStyle = 0;
        shinyEnabled = true;
        autoShinies = false;
        dexEnabled = false;
        attributesEnabled = false;
        shopItems = null;
        noPixelatedImages = false;
        tileMode = "repeat";
        generalAuthorId = null;
        generalAuthorName = null;
        generalAuthorLink = null;
        monsterZoom = null;
        compassImage = null;
        foodImage = null;
        posterLocImage = null;
        posterRegImage = null;
        testBackgroundTile = null;
        testCommonFamily = -1;
        testRareFamily = -1;
        testStartText = null;
        startText = null;
        regionNames = null;
        RegionNameGenerator.reset();
        testRegionNames = null;
        imageSuffix = null;
        imageSuffixB = null;
        imageSuffixS = null;
        imageSuffixSB = null;
        imageStyles = null;
        catchItemImages = null;
        caughtSpeciesImages = null;
        eggImages = null;
        wildItemImages = null;
        ppElixirImages = null;
        monsterNameStyles = null;
        seekKeyword = "Seek Monsters"; 
        monsterKeyword = "Monster";
        trainerKeyword = "Trainer";
        catchKeyword = "Catch";
        boxKeyword = "Box";
        ppKeyword = "PP";
        eggKeyword = "Egg";
        catchItemKeyword = "Catch Item";
        evolveKeyword = "Evolve";
        hatchKeyword = "Hatch";
        releaseKeyword = "Release";
        abandonKeyword = "Abandon";
        badgeKeyword = "Badge";
        catchItemKeyword0 = "Catch Item";
        catchItemKeyword1 = "Catch Item";
        catchItemKeyword2 = "Catch Item";
        catchItemKeyword3 = "Catch Item";
        eggDescription0 = "It's making sounds inside.\nIt's going to hatch soon!";
        eggDescription1 = "It moves around inside sometimes.\nIt must be close to hatching.";
        eggDescription2 = "Wonder what's inside?\nIt needs more time, though.";
        eggDescription3 = "It looks like this egg will take a long time to hatch.";
        regionKeyword = "Region";
        routeKeyword = "Route";
        routeAbbrKeyword = "Rt.";
        gymKeyword = "Gym";
        trainerNpcKeyword = "Trainer";
        tmKeyword = "TM";
        leaderKeyword = "Leader";
        foodKeyword = "Food";
        eliteFourKeyword = "Elite Four";
        championKeyword = "Champion";
        ppElixirKeyword = "PP Elixir";
    }
    
    /**
     * Copies the current encounter state into a new table. Before rollEncounter the table is empty
     * and every slot resolves to null. While the rare family is active only altForm is set and
     * useAlt forces it.
     */
    public static EncounterTable buildEncounterTable()
    {
    	EncounterTable table = new EncounterTable();
    	
    	if (isReady)
    	{
    		if (isRare)
    		{
    			table.altForm = altMonster;
    			table.useAlt = true;
    			return table;
    		}
    		
    		table.normalForm = normalMonster;
    		table.altForm = altMonster;
    		table.useAlt = false;
    		
    		BaitManager.BaitInfo swarm = BaitManager.getSwarmInfo();
    		
    		// Only swarms whose species name starts with "swarm" add a slot 1 family; the swarm's
    		// end time becomes the table's time reference.
    		if (swarm != null && swarm.speciesName.startsWith("swarm"))
    		{
    			table.seed = swarm.endTime;
    			table.rareForm = pickSwarmMonster(swarm.startTime, swarm.speciesName, swarm.position);
    		}
    		
    		// Halloween is tested first, so it wins when windows overlap; the event family is
    		// drawn with an unseeded Random, and duplicates in the event list weigh the draw.
    		if (isHalloweenSeason())
    		{
    			List eventFamilies = getEventSpecies("halloween");
    			
    			if (eventFamilies != null && eventFamilies.size() > 0)
    			{
    				table.eventForm = getMonsterByIndex((Integer)eventFamilies.get(new Random().nextInt(eventFamilies.size())), true);
    			}
    		}
    		else if (isChristmasSeason())
    		{
    			List eventFamilies = getEventSpecies("christmas");
    			
    			if (eventFamilies != null && eventFamilies.size() > 0)
    			{
    				table.eventForm = getMonsterByIndex((Integer)eventFamilies.get(new Random().nextInt(eventFamilies.size())), true);
    			}
    		}
    		else if (isNewYearSeason())
    		{
    			List eventFamilies = getEventSpecies("newyear");
    			
    			if (eventFamilies != null && eventFamilies.size() > 0)
    			{
    				table.eventForm = getMonsterByIndex((Integer)eventFamilies.get(new Random().nextInt(eventFamilies.size())), true);
    			}
    		}
    		
    		// Needs partyMonsters from rollEncounter; entries for cells without a neighbour tile
    		// stay null.
    		JSONObject[] geneForms = table.geneForms;
    		geneForms[0] = partyMonsters[0];
    		geneForms[1] = partyMonsters[1];
    		geneForms[2] = partyMonsters[2];
    		geneForms[3] = partyMonsters[3];
    	}
    	
    	return table;
    }
    
    /**
     * Pushes the current encounter to the main screen and the location notification. It shows the
     * rare family while it is active and the common family otherwise, with caught markers per
     * member. All view work is posted with runOnUiThread, so it can be called from another thread.
     * Does nothing before rollEncounter.
     */
    public static void updateDisplay()
    {
    	if (!isReady) return;
    	
    	boolean common = isRare;
    	final JSONObject monster = common ? altMonster : normalMonster;
    	// The complete family name with " Family" is used only for the common family.
    	boolean displayRepMember = !common;
    	
    	final String text = getDisplayName(monster, displayRepMember);
    	String resource = resolveImageName(monster);
    	boolean[] caughtInfo, monsterExistInfo2;
    	
    	try
    	{
    		// A status above 1 marks a member as caught; option index 1 makes the check use base
    		// forms.
    		boolean baseForm = GameData.getOptionIndex(OptionsActivity.dexTypeKey) == 1;

    		if (altMonster != null)
    		{
    			int gene0 = altMonster.optInt("familyGene", -1);
    			JSONArray members0 = altMonster.getJSONArray("members");
    			caughtInfo = new boolean[members0.length()];

    			for (int x=0; x<caughtInfo.length; x++)
    			{
    				caughtInfo[x] = GameData.getSpeciesStatus(members0.getJSONObject(x).getString("id"), gene0, baseForm) > 1;
    			}
    		}
    		else
    		{
    			caughtInfo = null;
    		}

			int gene = normalMonster.optInt("familyGene", -1);
			JSONArray members = normalMonster.getJSONArray("members");
			monsterExistInfo2 = new boolean[members.length()];

			for (int x=0; x<monsterExistInfo2.length; x++)
			{
				monsterExistInfo2[x] = GameData.getSpeciesStatus(members.getJSONObject(x).getString("id"), gene, baseForm) > 1;
			}
		}
    	catch (Exception ex)
    	{
    		// Any failure while reading the members shows no caught markers at all, rather than
    		// partial ones.
    		caughtInfo = null;
    		monsterExistInfo2 = null;
    	}
    	
    	if (isRare)
    	{
    		Analytics.track(new Analytics.StatEntry("rare", 4));
    	}
    	
    	// The drawable is loaded here, before posting, so the UI runnable only applies ready
    	// values.
    	final Drawable icon = ImageLoader.getBitmapDrawable(resource);
    	final boolean[] rareCaught = caughtInfo;
    	final boolean[] commonCaught = monsterExistInfo2;

        MainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (text != null)
				{
					MainActivity.versionText.setText(text);
				}

				if (icon != null)
				{
					Drawable tool = MainActivity.collectionBackdrop.getBackground().mutate();
					((GradientDrawable)tool).setColor(AppUtils.averageColorAdjusted(AppUtils.drawableToBitmap(icon), 0.5f, true, 64));
					MainActivity.collectionBackdrop.setBackgroundDrawable(tool);
					MainActivity.sideIcon.setImageDrawable(icon);
					SpeciesData.applyPadding(MainActivity.sideIcon, CounterHolder.count);
					MainActivity.sideIcon.setVisibility(View.VISIBLE);
				}

				MainActivity.collectionCircleView.setCollectionStates(rareCaught, commonCaught);

				MainActivity.collectionLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						// Opens the dex at the family's representative member with its family
						// gene.
						DexActivity.setPending(SpeciesData.getRepMemberIdFor(monster), monster.optInt("familyGene", -1), -1);
						ScreenNavigator.showDex();
					}
				});
			}
		});
        
        LocationService service = MainActivity.locationService;
        
        if (service != null)
        {
        	service.updateNotification(text, icon, BaitManager.region.getCacheKey(), BaitManager.region.getPointCount());
        }
    }
    
    /**
     * Family display name. An explicit "name" has its placeholders expanded. Otherwise the
     * representative member's form name is used, with familyPrefix before it and " Family" after
     * it when completeName is set. Returns null for a null family.
     */
    public static String getDisplayName(JSONObject monster, boolean completeName)
    {
    	String name = null;
    	
    	if (monster != null)
    	{
    		int gene = monster.optInt("familyGene", -1);
    		boolean fullName = monster.optBoolean("fullName", true);
    		
    		name = monster.optString("name", null);
    		
    		if (name == null)
    		{
        		try {
        			String defaultRepMember = monster.optString("repMember",
        					monster.getJSONArray("members").getJSONObject(0).getString("id"));
					name = getFormName(defaultRepMember, gene, fullName);
					
					name = monster.optString("familyPrefix", "") + name + (completeName ? " Family" : "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		else
    		{
        		name = formatName(name, gene, fullName);
    		}
    	}
    	
    	return name;
    }
    
    /**
     * The repMember key if present, otherwise the first member's id; null when neither can be
     * read.
     */
    private static String getRepMemberId(JSONObject monster)
    {
    	try {
			return monster.optString("repMember",
					monster.getJSONArray("members").getJSONObject(0).getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return null;
    }
    
    static String getRepMemberIdFor(JSONObject monster)
    {
    	return getRepMemberId(monster);
    }
    
    /**
     * Collects each alias found between << and >> and replaces every occurrence with that species'
     * form name for gene. Aliases whose form name resolves to null stay as written. replaceAll
     * treats its pattern as a regular expression.
     */
    public static String formatName(String name, int gene, boolean completeName)
    {
    	// Replaces every <<monsterId>> placeholder by that monster's form name
    	if (name != null && name.contains("<<"))
    	{
			ArrayList<String> aliases = new ArrayList<String>();
			String[] parts = name.split("<<");

			for (int m=1; m<parts.length; m++)
			{
				int j = parts[m].indexOf(">>");

				if (j>=0)
				{
					aliases.add(parts[m].substring(0, j));
				}
			}
			
			String formName;

			for (String alias : aliases)
			{
				formName = getFormName(alias, gene, completeName);

				if (formName != null)
				{
					name = name.replaceAll("<<" + alias + ">>", formName);
				}
			}
    	}
    	
		return name;
    }
    
    /**
     * Display name of the first form whose gene condition fits (any form when gene is negative),
     * falling back to the first form.
     */
    private static String getFormName(String monsterName, int gene, boolean completeName)
    {
    	try
    	{
    		JSONArray alternates = getMonster(monsterName).getJSONArray("forms");
    		JSONObject item = null;
    		boolean isForm = false;

    		for (int x=0; !isForm && x<alternates.length(); x++)
    		{
    			item = alternates.getJSONObject(x);

    			if (gene < 0 || meetsGeneCondition(item, gene))
    			{
    				isForm = true;
    			}
    		}
    		
    		if (!isForm)
    		{
    			item = alternates.getJSONObject(0);
    		}

    		MonsterData data = new MonsterData(item, monsterName, true);

    		return data.getDisplayName(completeName);
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Rolls the current cell's encounter. One Random from BaitManager drives the common pick, the
     * rare pick and the background tile, in that order. Test family overrides are used when they
     * are in range, and the rare list's length is read only when a rare test override is set.
     * isReady is set before the tile and refresh steps because refreshEncounter returns early
     * without it.
     */
    public static void rollEncounter()
    {
    	Random rand = BaitManager.newRandom();
        int index0 = pickMonsterIndex(rand, true);
        int index1 = testCommonFamily >= 0 && testCommonFamily < families.length() ?
        		testCommonFamily : index0;
        int index2 = pickMonsterIndex(rand, false);
        int index3 = testRareFamily >= 0 && testRareFamily < rareFamilies.length() ?
        		testRareFamily : index2;
        normalMonster = getMonsterByIndex(index1, true);
        altMonster = getMonsterByIndex(index3, false);
        
        partyMonsters = new JSONObject[4];
        
        for (int m=0; m<4; m++)
        {
        	GeoLocation cell = BaitManager.region.getNeighborTile(m);
        	
        	if (cell != null)
        	{
        		// Each neighbour family is seeded from the cell's coordinates and direction rather
        		// than from rand.
        		SeededRandom rand2 = GridMath.seedFor(cell.latitude, cell.longitude, cell.direction, 0L);
        		
        		partyMonsters[m] = getMonsterByIndex(pickMonsterIndex(rand2, true), true);
        	}
        }
        
        isReady = true;
        
        setRandomTile(rand);

        refreshEncounter(false);
    }
    
    /**
     * Common picks are weighted by diffusion when the total is positive and uniform otherwise;
     * rare picks are always uniform. Returns -1 when there are no rare families.
     */
    public static int pickMonsterIndex(Random rand, boolean common)
    {
        if (common)
        {
        	if (diffusionWeights != null && totalDiffusion.doubleValue() > 0)
        	{
        		return findIndexByWeight(rand.nextDouble() * totalDiffusion.doubleValue());
        	}
        	else
        	{
        		return (Integer)familyIndexes.get(rand.nextInt(familyIndexes.size()));
        	}
        }
        
        if (rareFamilyIndexes.size() > 0)
        {
        	return (Integer)rareFamilyIndexes.get(rand.nextInt(rareFamilyIndexes.size()));
        }
        
        return -1;
    }
    
    /**
     * Each family in familyIndexes covers the half-open interval from the previous cumulative
     * weight up to its own. A draw equal to a boundary goes to the next family, and a family with
     * diffusion 0 is never picked. Example: weights 1, 1.5 and 3.5; a draw of 1.2 returns the
     * second family, 0.5 the first and 1.5 the third. Returns -1 for an empty list.
     */
    private static int findIndexByWeight(double probability)
    {
    	// Binary search over the cumulative diffusion weights
    	for (int topIndex=familyIndexes.size()-1, bottomIndex=0; bottomIndex<=topIndex;)
        {
    		double currentWeight = (Double)SpeciesData.diffusionWeights.get((Integer)familyIndexes.get(bottomIndex+(topIndex-bottomIndex)/2));
    		
    		if (probability > currentWeight)
        	{
        		bottomIndex = bottomIndex+(topIndex-bottomIndex)/2 + 1;
        	}
        	else if (probability == currentWeight)
        	{
        		return (Integer)familyIndexes.get(bottomIndex+(topIndex-bottomIndex)/2 + 1);
        	}
        	else if (bottomIndex+(topIndex-bottomIndex)/2 == bottomIndex ||
        			probability >= (Double)SpeciesData.diffusionWeights.get((Integer)familyIndexes.get(bottomIndex+(topIndex-bottomIndex)/2 - 1)))
        	{
        		return (Integer)familyIndexes.get(bottomIndex+(topIndex-bottomIndex)/2);
        	}
            else
        	{
        		topIndex = bottomIndex+(topIndex-bottomIndex)/2 - 1;
        	}
        }
        
        return -1;
    }
    
    /**
     * Rolls whether the rare family is active. It must pass the chance roll and still have a
     * member with status below 3 that suits the player's level bracket. setup also refreshes the
     * encounter slots, bait markers and every region map page before the display update.
     */
    public static void refreshEncounter(boolean setup)
    {
    	if (!isReady)
    		return;
    	
    	boolean rare = rollRare();
    	rare = rare && isRareFamily(altMonster, true);
    	isRare = rare;
    	
    	if (setup)
    	{
    		EncounterSlots.refresh();
    		BaitStore.markFamilies();
    		
    		for (View view : MainActivity.regionGrid.getPagesList())
    		{
    			((RegionMapView)view).updateCell();
    		}
    	}
    	
    	updateDisplay();
    }
    
    /**
     * Form lookup without TMs and with an all-zero battle record, so TM-bound forms never match
     * and battle forms are judged against zero battles.
     */
    public static JSONObject getMonsterForm(String monsterName, int level, int gender, int gene, String item)
    {
    	return findForm(monsterName, level, gender, gene, item, null, new int[3]);
    }
    
    /**
     * Picks a background tile at random from testBackgroundTile or, failing that, from the
     * deduplicated tiles of the common family's basic types. It sets the battle target and draws
     * the tile at 32 dp. rand is consumed only when tiles exist, and errors are only printed.
     */
    public static void setRandomTile(Random rand)
    {
    	try
    	{
    		List allTiles = new ArrayList();
    		
    		if (testBackgroundTile != null)
    		{
    			allTiles.add(testBackgroundTile);
    		}
    		else
	    	{
	    		JSONArray monsterTypes = getTypes(normalMonster, true);
	    		JSONObject typeObj;
	    		JSONArray tiles;
	    		String string;
	
	    		for (int d=0; d < monsterTypes.length(); d++)
	    		{
	    			string = monsterTypes.getString(d);
	    			
	    			if (types.has(string))
	    			{
	    				typeObj = types.getJSONObject(string);
	
	    				if (typeObj.has("tiles"))
	    				{
	    					tiles = typeObj.getJSONArray("tiles");
	    					
	    					for (int c=0; c<tiles.length(); c++)
	    					{
	    						string = tiles.getString(c);
	    						
	    						if (allTiles.indexOf(string)<0)
	    						{
	    							allTiles.add(string);
	    						}
	    					}
	    				}
	    			}
	    		}
    		}

    		if (!allTiles.isEmpty())
    		{
    			String string = (String)allTiles.get(rand.nextInt(allTiles.size()));
    			MainActivity.battleTarget = string;

    			int res = AppUtils.dpToPx(32);
    			BitmapDrawable bitmapDrawable = ImageLoader.buildBitmapDrawable(string, res, res, false, false, true);

    			if (bitmapDrawable != null)
    			{
    				MainActivity.fieldView.setTile(bitmapDrawable);
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Drops the current encounter; display and table calls stay empty until the next
     * rollEncounter.
     */
    public static void clearCurrent()
    {
    	normalMonster = null;
    	altMonster = null;
    	partyMonsters = null;
    	isRare = false;
    	isReady = false;
    }
    
    public static JSONObject[] getMonsterPair()
    {
    	return isReady ? new JSONObject[] {normalMonster, altMonster} : null;
    }
    
    public static JSONObject getAltMonster()
    {
    	return isReady ? altMonster : null;
    }
    
    public static boolean isRareActive()
    {
    	return isRare;
    }
    
    /**
     * True for any member of any rare family, including families excluded by the generation
     * filter.
     */
    public static boolean isRareSpecies(String monsterId)
    {
    	return knownMonsterIds != null && knownMonsterIds.contains(monsterId);
    }
    
    /**
     * Negative indexes give null; an out-of-range index prints the error and gives null.
     */
    public static JSONObject getMonsterByIndex(int index, boolean common)
    {
    	if (index >= 0)
    	{
	    	try
	    	{
	    		return common ? families.getJSONObject(index) : rareFamilies.getJSONObject(index);
	    	} catch (JSONException ex) {
	    		ex.printStackTrace();
	    	}
    	}
    	
    	return null;
    }
    
    public static String getMonsterImage(int index, boolean common)
    {
    	return resolveImageName(getMonsterByIndex(index, common));
    }
    
    /**
     * The flag selects both the common list and the " Family" suffix, so common families get the
     * complete name and rare ones do not.
     */
    public static String getMonsterName(int index, boolean familyName)
    {
    	return getDisplayName(getMonsterByIndex(index, familyName), familyName);
    }
    
    public static String getPartyMonsterImage(int index)
    {
    	if (partyMonsters != null && index < partyMonsters.length)
    	{
    		return resolveImageName(partyMonsters[index]);
    	}
    	
    	return null;
    }
    
    /**
     * Image name by precedence: baseImages, then icon, then image, then the image of the
     * representative member's first form that fits the family gene. That last case gives null when
     * no form fits, unlike getFormName.
     */
    private static String resolveImageName(JSONObject monster)
    {
    	String resource = null;
		
    	if (monster != null)
    	{
    		try
    		{
    			if (monster.has("baseImages"))
        		{
        			return buildImageName(monster.optJSONArray("baseImages"), monster.optJSONArray("baseImagesS"), false, false);
        		}
        		else if (monster.has("icon"))
        		{
        			return monster.getString("icon");
        		}
        		else if (monster.has("image"))
        		{
        			return monster.getString("image");
        		}
    			else
    			{
    				int gene = monster.optInt("familyGene", -1);
    				String defaultRepMember = monster.optString("repMember",
        					monster.getJSONArray("members").getJSONObject(0).getString("id"));
    	    		
    	    		JSONArray alternates = getMonster(defaultRepMember).getJSONArray("forms");
    	    		JSONObject item;
    	    		boolean isForm = false;
    	    		
    	    		for (int x=0; !isForm && x<alternates.length(); x++)
    	    		{
    	    			item = alternates.getJSONObject(x);
    	    			
    	    			if (gene < 0 || meetsGeneCondition(item, gene))
    	    			{
    	    				resource = new MonsterData(item, defaultRepMember).resolveImage(false, false);
    	    				isForm = true;
    	    			}
    	    		}
    	    		
    	    		return resource;
    			}
    		}
    		catch (JSONException ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    	
    	return resource;
    }
    
    /**
     * True when the form has no conditions or any alternative either has no gene key or asks for
     * this gene. Unreadable conditions give false.
     */
    private static boolean meetsGeneCondition(JSONObject mutation, int gene)
    {
    	try
    	{
    		List conditionsArray = null;
    		
    		if (mutation.has("conditions"))
    		{
        		conditionsArray = toObjectList(mutation.get("conditions"));
    		}
    		
    		if (conditionsArray != null)
    		{
    			boolean refused = true;
    			
        		JSONObject condition;
        		
        		for (Iterator i = conditionsArray.iterator(); i.hasNext();)
        		{
        			condition = (JSONObject)i.next();
        			
        			if (!condition.has("gene") || condition.getInt("gene") == gene) {
        				refused = false;
        			}
        		}
        		
        		if (refused)
        			return false;
    		}
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Event pool: the families tagged for the event plus every family of each type tagged for it.
     * A family in both appears twice. Returns null for an unknown event name.
     */
    public static List getEventSpecies(String eventType)
    {
    	if (eventType.equalsIgnoreCase("halloween"))
    	{
    		List eventFamilies = new ArrayList(halloweenFamilies);
    		
    		if (!halloweenSpecies.isEmpty())
    		{
    			for (int m=0; m<halloweenSpecies.size(); m++)
		    	{
    				eventFamilies.addAll(getFamiliesByType((String)halloweenSpecies.get(m)));
		    	}
    		}
    		
    		return eventFamilies;
    	}
    	else if (eventType.equalsIgnoreCase("christmas"))
    	{
    		List eventFamilies = new ArrayList(christmasFamilies);
    		
    		if (!christmasSpecies.isEmpty())
    		{
    			for (int m=0; m<christmasSpecies.size(); m++)
		    	{
    				eventFamilies.addAll(getFamiliesByType((String)christmasSpecies.get(m)));
		    	}
    		}
    		
    		return eventFamilies;
    	}
    	else if (eventType.equalsIgnoreCase("newyear"))
    	{
    		List eventFamilies = new ArrayList(newYearFamilies);
    		
    		if (!newYearSpecies.isEmpty())
    		{
    			for (int m=0; m<newYearSpecies.size(); m++)
		    	{
    				eventFamilies.addAll(getFamiliesByType((String)newYearSpecies.get(m)));
		    	}
    		}
    		
    		return eventFamilies;
    	}
    	
    	return null;
    }
    
    /**
     * Returns a copy, so callers may change it freely; empty for unknown types.
     */
    public static List getFamiliesByType(String type)
    {
    	if (typeToFamilies != null && typeToFamilies.containsKey(type))
    	{
        	return new ArrayList((List)typeToFamilies.get(type));
    	}
    	
    	return new ArrayList();
    }
    
    /**
     * True when some member has a status below 3. With ignoreGens false the level range is
     * ignored. With ignoreGens true a null range rejects every member, and a member is skipped
     * when range[1] is not 70 and lies below its minimum level. Example: range {23, 32} skips a
     * member starting at level 35 but accepts one starting at 30.
     */
    public static boolean isFamilyAvailable(JSONObject family, boolean ignoreGens, int[] range)
    {
    	if (!ignoreGens)
    	{
        	range = null;
    	}
    	
		try
		{
			int gene = family.optInt("familyGene", -1);
			JSONArray members = family.getJSONArray("members");

			for (int x=0; x<members.length(); x++)
			{
				JSONObject member = members.getJSONObject(x);

				int[] levelRange = getLevelRange(member);

				if (GameData.getSpeciesStatus(member.getString("id"), gene, false) < 3)
				{
					if (ignoreGens && (range == null || (range[1] != 70 && range[1] < levelRange[0])))
						continue;
					
					return true;
				}
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		
		return false;
    }
    
    /**
     * Raises minLevel to the lowest starting level among members with status below 3. Example:
     * members starting at 1, 16 and 36 where only the third qualifies turn 20 into 36. minLevel is
     * unchanged when no member qualifies.
     */
    public static int familyMinLevel(JSONObject family, int minLevel)
    {
    	int minimumRequired = Integer.MAX_VALUE;
    	
    	try
    	{
    		int gene = family.optInt("familyGene", -1);
    		JSONArray members = family.getJSONArray("members");
    		
    		for (int x=0; x<members.length(); x++)
    		{
    			JSONObject member = members.getJSONObject(x);

				int[] levelRange = getLevelRange(member);
    			
				if (GameData.getSpeciesStatus(member.getString("id"), gene, false) < 3 && levelRange[0] < minimumRequired)
    			{
    				minimumRequired = levelRange[0];
    			}
    		}
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	if (minimumRequired != Integer.MAX_VALUE)
    	{
    		minLevel = Math.max(minLevel, minimumRequired);
    	}
    	
    	return minLevel;
    }
    
    /**
     * The family's minlvl, or, when that is absent or exactly 100, the lowest starting level among
     * its members; 100 when there are none.
     */
    public static int getMinLevel(JSONObject family)
    {
    	int minimumRequired = family.optInt("minlvl", 100);
    	
		if (minimumRequired == 100)
		{
			JSONArray members = family.optJSONArray("members");
			
			if (members != null)
			{
				JSONObject member;
				
				for (int x=0; x<members.length(); x++)
				{
					member = members.optJSONObject(x);
					
					if (member != null)
					{
						int minForMember = getLevelRange(member)[0];
						
						if (minForMember < minimumRequired)
						{
							minimumRequired = minForMember;
						}
					}
				}
			}
		}
    	
    	return minimumRequired;
    }
    
    /**
     * Concatenates the non-null arrays in order; null when every input is null.
     */
    private static JSONArray mergeArrays(JSONArray... arrays) throws JSONException
    {
    	JSONArray finalArray = null;
    	
		for (JSONArray member : arrays)
		{
			if (member != null)
			{
				if (finalArray == null)
				{
					finalArray = new JSONArray();
				}
				
				for (int m=0; m<member.length(); m++)
				{
					finalArray.put(member.get(m));
				}
			}
		}
    	
		return finalArray;
    }
    
    /**
     * Unseeded encounter with shininess allowed.
     */
    public static Creature createEncounter(JSONObject family, int minLevel, int maxLevel, boolean considerPassing, boolean isEgg, JSONArray extraItems, boolean replaceWithTree)
    {
    	return createEncounterFor(family, minLevel, maxLevel, considerPassing, isEgg, extraItems, replaceWithTree, null, true);
    }
    
    /**
     * Builds one wild or egg creature from a family. Rolls are made in this order: level, family
     * item, member, gender, gene, personality, type item and shininess. rand drives every roll
     * except the item rolls, which always use Math.random. Any exception, including having no
     * member valid at the rolled level, is printed and returns null.
     */
    public static Creature createEncounterFor(JSONObject family, int minLevel, int maxLevel, boolean considerPassing, boolean isEgg, JSONArray extraItems, boolean replaceWithTree, Random rand, boolean canBeShiny)
    {
    	String item = null;
    	
    	try
    	{
			JSONArray members = family.getJSONArray("members");
			
			// Clamps levels to the family. The minimum is raised to the family's lowest level, and
			// the maximum becomes the first member's maximum, capped by the requested maximum when
			// that reaches the family minimum. Example: family minimum 20, first member max 100
			// and request 5 to 14 give 20 to 20; request 23 to 32 gives 23 to 32.
			if (considerPassing)
			{
				int refLevel = getMinLevel(family);
				
	    		if (minLevel < refLevel)
	    		{
	    			minLevel = refLevel;
	    		}
	    		
	    		if (maxLevel >= refLevel)
	    		{
	    			refLevel = maxLevel;
	    		}
	    		
	    		maxLevel = getLevelRange(members.getJSONObject(0))[1];
	    		
	    		if (minLevel > maxLevel)
	    		{
	    			minLevel = maxLevel;
	    		}
	    		
	    		if (refLevel <= maxLevel)
	    		{
	    			maxLevel = refLevel;
	    		}
			}

			// With several members the lower bound also rises to the lowest level of a member with
			// status below 3.
			int level = rollLevel(considerPassing && members.length() > 1 ? familyMinLevel(family, minLevel) : minLevel, maxLevel, rand);
			
			JSONArray possibleMonsters = new JSONArray();
			double bonus = 0.0;
			double filter = 0.0;
			double chance = 0.0;
			
			if (!isEgg)
        	{
				// Event encounters take a random item from the global item weights instead of the
				// family list.
				if (replaceWithTree)
				{
					item = SpeciesData.pickRandomItem();
				}
				else
				{
					JSONArray monsterItems = mergeArrays(family.optJSONArray("items"), extraItems);
	    			
	    			if (monsterItems != null && monsterItems.length()>0)
	    			{
	    				JSONArray possibleItems = new JSONArray();
	    				
	    				for (int x=0; x<monsterItems.length(); x++)
	    				{
	    					JSONObject itemObject = monsterItems.getJSONObject(x);
	    					
	    					// Item entries with a minlvl above the rolled level are left out.
	    					int min = itemObject.optInt("minlvl", -1);
	    					
	    					if (min<0 || level>=min)
	    					{
	    						possibleItems.put(itemObject);
	    					}
	    				}
	    				
	    				if (possibleItems.length()>0)
	    				{
	    					// A single draw against cumulative percentages, doubled by the Item
	    					// Charm. Example: probs 5 and 10 without the charm and a draw of 0.12
	    					// miss 0.05 and hit 0.15, giving the second item.
	    					bonus = Math.random();
	    					filter = getItemCharmMultiplier();
	    					
	    					for (int x=0; x<possibleItems.length() && item == null; x++)
	    					{
	    						JSONObject itemObject = possibleItems.getJSONObject(x);
	    						chance += itemObject.getDouble("prob")*filter;

	    						if (bonus < chance/100)
	    						{
	    							item = itemObject.getString("id");
	    						}
	    					}
	    				}
	    			}
				}
        	}
			
			// Status filtering applies only when clamping; it uses the family gene, or -1 when not
			// clamping.
			int genFamilyRef = considerPassing ? family.optInt("familyGene", -1) : -1;
			
			for (int x=0; x<members.length(); x++)
			{
				JSONObject member = members.getJSONObject(x);

				if (!considerPassing || GameData.getSpeciesStatus(member.getString("id"), genFamilyRef, false) <= 2)
				{
					int[] levelRange = getLevelRange(member);

					if (level >= levelRange[0] && level <= levelRange[1])
					{
						possibleMonsters.put(member);
					}
				}
			}

			double pick = (rand == null) ? Math.random() : rand.nextDouble();

			// Picks uniformly among members valid at the level; when none is valid, index 0 throws
			// and the method returns null.
			JSONObject chosen = possibleMonsters.getJSONObject((int)(possibleMonsters.length() * pick));
			JSONObject monsterInfo2 = getMonster(chosen.getString("id"));

			JSONArray monsterGenders;
			int gender = 0;

			if (monsterInfo2.has("genders"))
			{
				monsterGenders = monsterInfo2.getJSONArray("genders");
			}
			else
			{
				monsterGenders = new JSONArray();
				monsterGenders.put(0.0);
				monsterGenders.put(0.0);
			}

			double genderRoll = ((rand == null) ? Math.random() : rand.nextDouble());

			if (!(genderRoll < monsterGenders.getDouble(0)/100))
			{
				if (genderRoll < (monsterGenders.getDouble(0)+monsterGenders.getDouble(1))/100)
				{
					gender = 1;
				}
				else
				{
					gender = 2;
				}
			}

			int generation;
			
			if (!monsterInfo2.has("genes"))
			{
				generation = 0;
			}
			else if (replaceWithTree && monsterInfo2.has("christmasGene"))
			{
				generation = monsterInfo2.getInt("christmasGene");
			}
			else if (family.has("familyGene"))
			{
				generation = family.getInt("familyGene");
			}
			else
			{
				JSONArray genes = monsterInfo2.getJSONArray("genes");
				double geneRoll = ((rand == null) ? Math.random() : rand.nextDouble());
				double geneTotal = 0.0;
				generation = -1;

				for (int m=0; generation<0 && m<genes.length(); m++)
				{
					geneTotal += genes.getDouble(m);
					
					if (geneRoll < geneTotal/100)
					{
						generation = m;
					}
				}
			}
			
			int personalityIndex = -1;

			double personalityRoll = ((rand == null) ? Math.random() : rand.nextDouble());

			// Without a personalities list, the personality is uniform from 0 to 5. With one, a
			// listed value is chosen uniformly, and an empty list gives -1.
			if (!family.has("personalities"))
			{
				personalityIndex = (int)(personalityRoll*6);
			}
			else
			{
				JSONArray personalities = family.getJSONArray("personalities");

				if (personalities.length() > 0)
				{
					personalityIndex = personalities.getInt((int)(personalityRoll*personalities.length()));
				}
			}

			// Without a family item, fall back to the items of the form's types
			if (!isEgg && !replaceWithTree && item == null)
        	{
				// Type items come from the types of the form the creature would have, and they are
				// not filtered by minlvl.
				String[] types = MonsterData.parseTypes(findFormForStats(monsterInfo2.getJSONArray("forms"), level, gender, generation, item));
				JSONArray monsterItems = null;
				
				for (String m : types)
				{
					if (monsterItems == null)
					{
						monsterItems = getTypeItems(m);
					}
					else
					{
						monsterItems = mergeArrays(monsterItems, getTypeItems(m));
					}
				}
				
				if (monsterItems != null && monsterItems.length()>0)
				{
					// When a family item draw already missed, the same draw and running total
					// continue. Example: family items totalling 15% and a draw of 0.20 miss, then
					// a type item with prob 10 reaches 25% and hits.
					if (filter == 0.0)
					{
						bonus = Math.random();
						filter = getItemCharmMultiplier();
						chance = 0.0;
					}
					
					for (int x=0; x<monsterItems.length() && item == null; x++)
					{
						JSONObject monsterInfo = monsterItems.getJSONObject(x);
						chance += monsterInfo.getDouble("prob")*filter;

						if (bonus < chance/100)
						{
							item = monsterInfo.getString("id");
						}
					}
				}
        	}

			double shinyProb = ((rand == null) ? Math.random() : rand.nextDouble());

			// The shiny roll is consumed even when shininess is not allowed, so the seeded
			// sequence stays the same.
			final boolean shiny = canBeShiny && shinyProb < getShinyChance();
			
			// Eggs default to 20 cycles; wild creatures get 0.
			int eggCycles = isEgg ? family.optInt("eggCycles", 20) : 0;
			
			return new Creature(chosen.getString("id"), level, 0,
					gender, generation, item, personalityIndex, shiny,
					eggCycles);
		}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
		}

    	return null;
    }
    
    private static double getItemCharmMultiplier()
    {
    	if (GameData.hasActiveItem("Item Charm"))
    	{
    		return 2.0;
    	}
    	
    	return 1.0;
    }
    
    /**
     * Finds the candidate type whose multipliers for all criteria have the largest product,
     * defaulting each to 1. The first maximum is kept, unknown types are skipped, and null is
     * returned when none is known. A zero product becomes 2 to the power of minus typeCap; for
     * example, typeCap 2 gives 0.25.
     */
    public static TypeMatch findBestMatch(String[][] evolutionTypes, String[] criteria)
    {
        TypeMatch bestMatch = null;
        BigDecimal matchProb;
        JSONObject jsonObject;

        for (int m=0; m<evolutionTypes.length; m++)
        {
            for (int x=0; x<evolutionTypes[m].length; x++)
            {
            	jsonObject = types.optJSONObject(evolutionTypes[m][x]);
                
                if (jsonObject == null) continue;
                
                matchProb = BigDecimal.ONE;

                for (int y=0; y<criteria.length; y++)
                {
                	matchProb = matchProb.multiply(BigDecimal.valueOf(jsonObject.optDouble(criteria[y], 1)));
                }
                
                if (matchProb.compareTo(BigDecimal.ZERO) == 0)
                {
                	matchProb = new BigDecimal("2").pow(-typeCap, new MathContext(5));
                }
                
                // The penalty is 1 for a neutral product on a type marked noAdv, and one lower for
                // types in the last row.
                int penal = matchProb.compareTo(BigDecimal.ONE) == 0 &&
                		jsonObject.optBoolean("noAdv") ? 1 : 0;
                
                if (m == evolutionTypes.length-1)
                {
                	penal--;
                }
                
                if (bestMatch == null || matchProb.compareTo(bestMatch.probability) > 0)
                {
                	bestMatch = new TypeMatch(matchProb, evolutionTypes[m][x], penal);
                }
            }
        }
        
        return bestMatch;
    }

    /**
     * The type's trainer names; null when the type is unknown or lists none.
     */
    public static String[] getTrainers(String typeName)
    {
    	try
    	{
    		JSONObject typeInfo = types.getJSONObject(typeName);
        	
        	if (!typeInfo.has("trainers"))
        	{
        		return null;
        	}
        	
        	JSONArray trainerList = typeInfo.getJSONArray("trainers");
        	String[] trainerNames = new String[trainerList.length()];
        
    		for (int m=0; m<trainerList.length(); m++)
        	{
        		trainerNames[m] = trainerList.getString(m);
        	}
    		
    		return trainerNames;
		}
    	catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return null;
    }
    
    /**
     * Parsed type colour; white when the type is unknown.
     */
    public static int getColor(String type)
    {
		try
		{
			return Color.parseColor(getColorCode(type, types.getJSONObject(type)));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    	
    	return Color.parseColor("#ffffff");
    }
    
    /**
     * Without a configured colour, a Random seeded by the name's hashCode gives the same colour
     * for that name every time.
     */
    private static String getColorCode(String type, JSONObject typeObject)
    {
		String color = typeObject.optString("color", null);

		if (color == null)
		{
			// Stable color derived from the type name
			Random rand = new Random(type.hashCode());
			color = "#"+AppUtils.toHexByte(rand.nextInt(256))+AppUtils.toHexByte(rand.nextInt(256))+AppUtils.toHexByte(rand.nextInt(256));
		}
    	
    	return color;
    }
    
    /**
     * Display name, short code and colour for a type. Example: "fire" without overrides gives
     * "Fire" and "FIR". Returns null for an unknown type.
     */
    public static String[] getNameParts(String type)
    {
    	try
    	{
    		String[] typeInfo = new String[3];
    		JSONObject typeObject = types.getJSONObject(type);
    		typeInfo[0] = typeObject.optString("name", type.substring(0, 1).toUpperCase() + type.substring(1));
    		typeInfo[1] = typeObject.optString("short", type.substring(0, Math.min(3, type.length())).toUpperCase());
    		typeInfo[2] = getColorCode(type, typeObject);
            
            return typeInfo;
		}
    	catch (JSONException e)
    	{
    		return null;
		}
    }
    
    /**
     * Member level range from minlvl and maxlvl (1 and 100 by default), replaced by a "range" pair
     * when one is given. Example: {"range": [10, 30]} gives {10, 30}.
     */
    public static int[] getLevelRange(JSONObject monsterInfo)
    {
        int min = monsterInfo.optInt("minlvl", 1);
        int max = monsterInfo.optInt("maxlvl", 100);
        JSONArray range = monsterInfo.optJSONArray("range");

        if (range != null && range.length() > 1)
        {
            min = range.optInt(0, min);
            max = range.optInt(1, max);
        }

        return new int[] {min, max};
    }
    
    /**
     * Items listed on a type, or null when the type is unknown or lists none.
     */
    public static JSONArray getTypeItems(String type)
    {
    	try
    	{
			return types.getJSONObject(type).optJSONArray("items");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	return null;
    }
    
    /**
     * Legendary Bait takes precedence over Legendary Charm, and the boosts are not combined.
     * Example: the default 0.01 becomes 0.05 with the bait and 0.015 with the charm.
     */
    public static double getRareChance()
    {
    	if (GameData.hasActiveItem("Legendary Bait"))
    	{
    		return rareChance.multiply(rareBaitBoost).doubleValue();
    	}
        else if (GameData.hasActiveItem("Legendary Charm"))
        {
        	return rareChance.multiply(rareCharmBoost).doubleValue();
        }
    	
    	return rareChance.doubleValue();
    }
    
    /**
     * Unseeded rare roll; always false without a rare family.
     */
    public static boolean rollRare()
    {
    	return altMonster != null && Math.random() < getRareChance();
    }
    
	/**
	 * The lower levels (the larger half for an odd range) weigh 1 each. The upper levels fall off
	 * as 1 - 0.66k/n for k from 1 to n. Example: levels 10 to 13 weigh 1, 1, 0.67 and 0.34 out of
	 * 3.01. When min equals max that level is returned, and a draw past the sum falls back to
	 * minLevel.
	 */
	private static int rollLevel(int minLevel, int maxLevel, Random rand)
	{
		// Levels in the lower part get one ticket each, the upper half gets fewer tickets as the level rises
		int matchingCount = 0;
		int range = maxLevel-minLevel+1;
		int firstHalfTickets = range/2;
		int secondHalfTickets = range-firstHalfTickets;
		int position = -1;
		double totalTickets = secondHalfTickets;

		while (matchingCount < firstHalfTickets)
		{
			++matchingCount;
			totalTickets += 1 - 0.66*(matchingCount)/firstHalfTickets;
		}

		double chance = ((rand == null) ? Math.random() : rand.nextDouble());
		double tickets = chance * totalTickets;
		double ticketCount = 0;

		for (int m=0; m<secondHalfTickets && position<0; m++)
		{
			ticketCount += 1;

			if (tickets < ticketCount)
			{
				position = minLevel + m;
			}
		}
		
		int m = 0;

		while (m < firstHalfTickets && position < 0)
		{
			ticketCount += 1 - 0.66*(m+1)/firstHalfTickets;

			if (tickets < ticketCount)
			{
				position = minLevel + secondHalfTickets + m;
			}
			++m;
		}

		if (position < 0)
		{
			position = minLevel;
		}
		
		return position;
	}
	
	/**
	 * Picks the file for the current sample size, preferring the box-sprite list for box sprites.
	 * It appends the suffix for box, big, box-and-big or plain sprites.
	 */
	public static String buildImageName(JSONArray filenamePart, JSONArray filenamePart2, boolean boxSprite, boolean useBigSprite)
	{
		int quality = ImageLoader.getSampleSize();
		String filename = null;
		
		if (boxSprite && filenamePart2 != null)
		{
			filename = filenamePart2.optString(quality, null);
		}
		
		if (filename == null)
		{
			filename = filenamePart.optString(quality);
		}
		
		if (boxSprite && useBigSprite)
		{
			return filename + imageSuffixSB;
		}
		
		if (boxSprite)
		{
			return filename + imageSuffixS;
		}
		
		if (useBigSprite)
		{
			return filename + imageSuffixB;
		}
		
		return filename + imageSuffix;
	}
	
	/**
	 * Family types in this order: basicTypes (only when optimize is set), then the types key, then
	 * the deduplicated types of every member form that fits the family gene. Returns null when
	 * none are found. Deriving types raises typeCap to the largest number of types on any one
	 * form.
	 */
	public static JSONArray getTypes(JSONObject monsterObject, boolean optimize)
	{
		JSONArray types = optimize ? monsterObject.optJSONArray("basicTypes") : null;

		if (types == null)
		{
			types = monsterObject.optJSONArray("types");

			if (types == null)
			{
				try
				{
					int gene = monsterObject.optInt("familyGene", -1);
					List reference = new ArrayList();
					JSONArray members = monsterObject.getJSONArray("members");

					for (int m=0; m<members.length(); m++)
					{
						JSONObject member = getMonster(members.getJSONObject(m).getString("id"));
						JSONArray formsArray = member.getJSONArray("forms");

						JSONObject item;
						JSONArray formTypes;
						String type;

						for (int x=0; x<formsArray.length(); x++)
						{
							item = formsArray.getJSONObject(x);

							if (gene < 0 || meetsGeneCondition(item, gene))
							{
								formTypes = item.getJSONArray("types");

								for (int y=0; y<formTypes.length(); y++)
								{
									type = formTypes.getString(y);

									if (!reference.contains(type))
									{
										reference.add(type);
									}

									if (y == typeCap)
									{
										++typeCap;
									}
								}
							}
						}
					}

					if (reference.size() > 0)
					{
						types = new JSONArray(reference);
					}
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return types;
	}
    
    /**
     * True when more than three families have the type. Otherwise it needs one family whose
     * members with the type include one starting at level 1 and one reaching level 100, which may
     * be the same member. Unknown types give false. optimize skips the elite item check in
     * formHasType.
     */
    public static boolean hasAllVariants(String type, boolean optimize)
    {
    	List indexes = (List)typeToFamilies.get(type);
    	
    	if (indexes != null && indexes.size()!=0)
    	{
        	if (indexes.size()>3)
        	{
        		return true;
        	}
        	
        	boolean alreadyFound = false;
        	
        	// Looks for a family covering both level 1 and level 100 with this type
        	for (int m=0; !alreadyFound && m<indexes.size(); m++)
        	{
        		int family = (Integer)indexes.get(m);
        		
        		try
				{
        			JSONObject monsterObject = getMonsterByIndex(family, true);
        			
        			if (monsterObject != null)
        			{
                		JSONArray members = monsterObject.getJSONArray("members");
                		
                		JSONObject member;
                		
                		boolean baseForm = false, devolvedForm = false;
                		int[] validLevelLimits;
                		for (int x=0; (!baseForm || !devolvedForm) && x<members.length(); x++)
                		{
                			member = members.getJSONObject(x);

                			if (formHasType(monsterObject, member, type, optimize))
                			{
                				validLevelLimits = getLevelRange(member);
                				
                				if (!baseForm && validLevelLimits[0] == 1)
                				{
                					baseForm = true;
                				}
                				
                				if (!devolvedForm && validLevelLimits[1] == 100)
                				{
                					devolvedForm = true;
                				}
                			}
                		}
                		
                		if (baseForm && devolvedForm)
                		{
        					alreadyFound = true;
                		}
                		else
                		{
        					alreadyFound = false;
                		}
        			}
				}
        		catch (JSONException ex) {}
        	}
        	
        	return alreadyFound;
    	}
    	
    	return false;
    }
    
    /**
     * Whether any form of the member that fits the family gene lists the type, ignoring case.
     * Unless optimize is set, the form must also need no elite item.
     */
    private static boolean formHasType(JSONObject monsterObject, JSONObject member, String type, boolean optimize)
    {
    	JSONArray formsArray;

    	try
    	{
    		int gene = monsterObject.optInt("familyGene", -1);
    		monsterObject = getMonster(member.getString("id"));
    		formsArray = monsterObject.getJSONArray("forms");

    		JSONObject item;
    		JSONArray formTypes;

    		for (int z=0; z<formsArray.length(); z++)
    		{
    			item = formsArray.getJSONObject(z);

    			if ((gene < 0 || meetsGeneCondition(item, gene)) && (optimize || meetsItemConditions(item)))
    			{
    				formTypes = item.getJSONArray("types");

    				for (int y=0; y<formTypes.length(); y++)
    				{
    					if (type.equalsIgnoreCase(formTypes.getString(y)))
    					{
    						return true;
    					}
    				}
    			}
    		}
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return false;
    }
    
    /**
     * True when the form has no conditions, or when some alternative needs no item or a non-elite
     * one. Since every item is elite when none declares the flag, such sets reject every
     * item-bound form.
     */
    private static boolean meetsItemConditions(JSONObject form)
    {
    	try
    	{
    		List conditionsArray = null;
    		
    		if (form.has("conditions"))
    		{
        		conditionsArray = toObjectList(form.get("conditions"));
    		}
    		
    		if (conditionsArray == null) return true;
    		
    		boolean meets = false;
    		JSONObject condition;
    		
    		for (Iterator i = conditionsArray.iterator(); !meets && i.hasNext();)
    		{
    			condition = (JSONObject)i.next();
    			
    			if (!condition.has("item") ||
    					!isElite(condition.getString("item"))) {
    				meets = true;
    			}
    		}
    		
    		return meets;
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return true;
    }
    
    /**
     * Author record by id, or null when no authors are configured.
     */
    public static JSONObject getAuthor(String authorId)
    {
    	return authors == null ? null : authors.optJSONObject(authorId);
    }
	
	/**
	 * Shiny Charm and Shiny Hex multiply together. Example: the defaults 0.003 × 2 × 0.083 give
	 * 0.000498.
	 */
	private static double getShinyChance()
    {
		boolean shinyCharmActive = GameData.hasActiveItem("Shiny Charm");
		boolean shinyHexActive = GameData.hasActiveItem("Shiny Hex");
        BigDecimal bonus = shinyChance;
        
        if (shinyCharmActive)
        {
        	bonus = bonus.multiply(shinyCharmBoost);
        }
        
        if (shinyHexActive)
        {
        	bonus = bonus.multiply(shinyHexBoost);
        }
        
        return bonus.doubleValue();
    }
   
    /**
     * Form lookup for stats without TMs and with an all-zero battle record.
     */
    public static JSONObject findFormForStats(JSONArray formsArray, int level, int gender, int gene, String item)
    {
    	return findForm(formsArray, level, gender, gene, item, null, new int[3]);
    }
    
    /**
     * Looks up a species' forms by id; null with a printed stack trace when the id is unknown.
     */
    public static JSONObject findForm(String monsterName, int level, int gender, int gene, String item, String[] trainerMessages, int[] battleLog)
    {
    	try
    	{
    		return findForm(monsters.getJSONObject(monsterName).getJSONArray("forms"), level, gender, gene, item, trainerMessages, battleLog);
		}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
		}
    	
    	return null;
    }

    /**
     * A conditioned form matches when any alternative meets all of its recognised keys and has no
     * other keys. The last matching form in array order wins, and the last unconditioned form is
     * the fallback. Returns null when neither exists or the JSON is malformed. noErrors counts the
     * recognised keys.
     */
    public static JSONObject findForm(JSONArray formsArray, int level, int gender, int gene, String item, String[] trainerMessages, int[] battleLog)
    {
        JSONObject lastGood = null;
        JSONObject unconditioned = null;
		
        try
        {
			for (int y=0; y<formsArray.length(); y++)
			{
				JSONObject tempJObject = formsArray.getJSONObject(y);
				
				if (!tempJObject.has("conditions"))
				{
					unconditioned = tempJObject;
				}
				else
				{
					List currentConditions = toObjectList(tempJObject.get("conditions"));
					boolean formMatch = false;
					JSONObject condition;
					
					for (int w=0; !formMatch && w<currentConditions.size(); w++)
					{
						condition = (JSONObject)currentConditions.get(w);
						int noErrors;
						
						if (condition.has(SaveKeys.savedItem))
						{
							noErrors = 1;
							formMatch = item != null && condition.getString(SaveKeys.savedItem).equalsIgnoreCase(item);
						}
						else
						{
							noErrors = 0;
							formMatch = true;
						}
						
						if (condition.has(SaveKeys.savedGene))
						{
							++noErrors;
							
							if (condition.getInt(SaveKeys.savedGene) != gene)
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedGender))
						{
							++noErrors;
							
							if (condition.getInt(SaveKeys.savedGender) != gender)
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedSeason))
						{
							++noErrors;
							
							if (!condition.getString(SaveKeys.savedSeason).equalsIgnoreCase(CalendarUtils.getSeason()))
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedHour))
						{
							++noErrors;
							
							if (condition.getString(SaveKeys.savedHour).equalsIgnoreCase("dusk") ?
										!CalendarUtils.isFivePm() :
										!condition.getString(SaveKeys.savedHour).equalsIgnoreCase(CalendarUtils.getDayPeriod()))
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedLevel))
						{
							++noErrors;
							
							if (condition.getInt(SaveKeys.savedLevel) > level)
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedTm))
						{
							++noErrors;
							
							// A TM condition matches either of the first two entries of
							// trainerMessages.
							if (trainerMessages != null)
							{
								String first = trainerMessages[0];
								
								if (first == null || !first.equalsIgnoreCase(condition.getString(SaveKeys.savedTm)))
								{
									String second = trainerMessages[1];
									
									if (second == null || !second.equalsIgnoreCase(condition.getString(SaveKeys.savedTm)))
									{
										formMatch = false;
									}
								}
							}
							else
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedLastOutcome))
						{
							++noErrors;
							String associatedValue = condition.getString(SaveKeys.savedLastOutcome);
							
							// A "win" condition is rejected when battleLog[2] is 1 and a "loss"
							// condition when it is 0; without a battle log both fail.
							if (battleLog == null ||
									(associatedValue.equalsIgnoreCase("win") && battleLog[2] == 1) ||
									(associatedValue.equalsIgnoreCase("loss") && battleLog[2] == 0))
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedBattles))
						{
							++noErrors;
							String associatedValue = condition.getString(SaveKeys.savedBattles);
							
							// The parity test uses the sum of the first two battle counts.
							if (battleLog == null ||
									(associatedValue.equalsIgnoreCase("even") && (battleLog[0]+battleLog[1])%2 == 1) ||
									(associatedValue.equalsIgnoreCase("odd") && (battleLog[0]+battleLog[1])%2 == 0))
							{
								formMatch = false;
							}
						}
						
						if (condition.has(SaveKeys.savedBattlesRng))
						{
							++noErrors;
							
							if (battleLog != null)
							{
								JSONArray associatedValue = condition.getJSONArray(SaveKeys.savedBattlesRng);
								double trainerChance;
								
								// Deterministic roll from the level and the battle record
								if (battleLog[0]+battleLog[1]>0)
								{
									// Example: level 30 with counts 4 and 2 gives the seed
									// 30004002, so the roll stays fixed until the level or the
									// record changes. With no battles the roll is 0.0, which
									// passes only ranges starting at 0.
									trainerChance = new Random(level*1000000L + battleLog[0]*1000L + battleLog[1]).nextDouble();
								}
								else
								{
									trainerChance = 0.0;
								}
								
								if (trainerChance < associatedValue.getDouble(0) ||
										trainerChance >= associatedValue.getDouble(1))
								{
									formMatch = false;
								}
							}
							else
							{
								formMatch = false;
							}
						}
						
						if (condition.length() > noErrors)
						{
							formMatch = false;
						}
						
						if (formMatch)
						{
							lastGood = tempJObject;
						}
					}
				}
			}
        }
        catch (JSONException e)
        {
        	e.printStackTrace();
        	return null;
        }
        
        return lastGood!=null?lastGood:unconditioned;
    }
    
    /**
     * Availability check against the player's current level bracket.
     */
    public static boolean isRareFamily(JSONObject familyObject, boolean matchRegion)
    {
    	return isFamilyAvailable(familyObject, matchRegion, GameData.getLevelBracket());
    }
    
    /**
     * Picks the swarm family for a cell and date, different from the cell's regular family. The
     * date fields seed the base Random, with the fourth field added inside the year range. Its
     * value then seeds a Random tied to the cell.
     */
    public static JSONObject pickSwarmMonster(long dateRef, String monsterType, RatingPair region)
    {
		Random rand;
    	
    	if(!CalendarUtils.isInYearRange())
		{
			int[] calendar = CalendarUtils.toDateFields(dateRef);
			rand = new Random(calendar[0]*calendar[1]*calendar[2]);
		}
		else
		{
			int[] calendar = CalendarUtils.toFields(dateRef);
			rand = new Random(calendar[0]*calendar[1]*calendar[2]*(calendar[3]+1));
		}

		long seed = rand.nextInt(Integer.MAX_VALUE) + 1L;
		
		Random rand2 = GridMath.seedFor(region.first, region.second, region.kind, seed);
		
		// The swarm family must differ from the cell's regular family
		int i = pickMonsterIndex(GridMath.seedFor(region.first, region.second, region.kind, 0L), true);
		int b;
		
		do
		{
			if (monsterType.equalsIgnoreCase("swarm"))
			{
				b = pickMonsterIndex(rand2, true);
			}
			else
			{
				// A type swarm is written "swarm-" plus the type name. An unknown type, or one
				// with no family other than the cell's regular one, falls back to a weighted
				// common pick.
				List typeFamilies = getFamiliesByType(monsterType.substring(monsterType.indexOf("-")+1));
				
				if (typeFamilies != null && typeFamilies.size() > Collections.frequency(typeFamilies, i))
				{
					b = (Integer)typeFamilies.get(rand2.nextInt(typeFamilies.size()));
				}
				else
				{
					b = pickMonsterIndex(rand2, true);
				}
			}
		}
		while (b<0 || b==i);
		
		return getMonsterByIndex(b, true);
    }

    /**
     * Result of findBestMatch: the product of the multipliers, the type name and the penalty.
     */
    public static class TypeMatch {
        public TypeMatch(BigDecimal prob, String type, int penal) 
        { 
        	probability = prob; 
        	typeName = type;
        	penalty = penal;
        }

        public BigDecimal probability;
        public String typeName;
        public int penalty;
    }
    
    /**
     * Chosen trainer name, icon and image; any of them may be null.
     */
    public static class AppearanceOverride
    {
    	public final String name, icon, image;
    	
    	public AppearanceOverride(String name, String icon, String image)
    	{
    		this.name = name;
    		this.icon = icon;
    		this.image = image;
    	}
    }
    
    public static class Badge
    {
    	public String name, icon;
    	
    	public Badge(String name, String icon)
    	{
    		this.name = name;
    		this.icon = icon;
    	}
    }
    
    /**
     * The type's badges, each needing a name and an icon; null when the type is unknown or lists
     * none.
     */
    public static Badge[] getBadges(String typeName)
    {
    	try
    	{
	    	JSONObject typeObject = types.getJSONObject(typeName);
			JSONArray badgesArray = typeObject.optJSONArray("badges");
			JSONObject badgeObject;
			
			if (badgesArray != null)
			{
				Badge[] badges = new Badge[badgesArray.length()];
				
				for (int x=0; x<badgesArray.length(); x++)
				{
					badgeObject = badgesArray.getJSONObject(x);
					badges[x] = new Badge(badgeObject.getString("name"), badgeObject.getString("icon"));
				}
				
				return badges;
			}
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Copy of the trainer image names, or null when none are configured.
     */
    public static List getTrainerImages()
    {
    	if (trainerImages != null)
    	{
        	List list = new ArrayList();
        	int noImages = trainerImages.length();
        	
        	for (int m=0; m<noImages; m++)
        	{
        		list.add(trainerImages.optString(m));
        	}
        	
        	return list;
    	}
    	
    	return null;
    }
    
    /**
     * Returns the 0.15 constant that pickEncounterSlot uses as the event slot weight.
     */
    static BigDecimal getDefaultBaitBoost()
    {
    	return defaultLegendaryBoost;
    }
    
    /**
     * Returns the 0.018 constant that pickEncounterSlot uses for each neighbouring-cell slot.
     */
    static BigDecimal getDefaultItemBoost()
    {
    	return defaultItemBoost;
    }
    
    public static abstract class CounterHolder
	{
		/**
		 * monsterZoom index used when updateDisplay pads the side icon.
		 */
		public static int count = 0;
	}

    /**
     * Sets the defaults when the class loads, so keywords and tuning values are never null before
     * a config is loaded.
     */
    static
    {
        resetDefaults();
        
        if (!DataPackStorage.importing)
        {
        	ScreenNavigator.showSplash();
        }
    }
}
