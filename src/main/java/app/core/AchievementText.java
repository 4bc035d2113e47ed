/*
 * Turns achievement type keys into display titles and description text, using two static tables
 * and a default title that stay null until initTables fills them, so initTables has to run before
 * any lookup. A key is a table keyword, optionally followed by "-" and a subtype or by "_" and a
 * species id; when both appear, the "-" wins. getTitle and getLevelTitle both go through
 * buildTitle, which picks a title by level and then prefixes the subtype or the species name.
 * getDescription fills the "_type_" or "_species_" placeholder the same way, while getTitles and
 * saveOption read and store the player's chosen titles through GameData.
 */
package app.core;

import app.bait.GameData;

import app.cards.AppUtils;
import app.cards.SpeciesInfo;

import com.galleto.gms.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class AchievementText {
	/**
	 * Fallback title built from the trainer keyword in initTables. It is returned for a null type,
	 * for level 0 outside defaulting mode, and for empty slots in getTitles.
	 */
	private static String defaultTitle;
	/**
	 * Maps each keyword to a description template, which may contain "_type_" or "_species_" for
	 * getDescription to fill in.
	 */
	private static Map descriptions;
	/**
	 * Maps each keyword to a title array; how many entries the array has decides how buildTitle
	 * turns a level into text.
	 */
	private static Map levelTitles;

	/**
	 * The level stored in GameData for this type becomes the current level and the given level
	 * becomes the maximum, with defaulting off. A stored level of 0 therefore yields the default
	 * title, still prefixed by any subtype or species name.
	 */
	public static String getTitle(String type, int level) {
		if (type == null) {
			return defaultTitle;
		}
		final int custom = GameData.getAchievementLevel(type);
		return buildTitle(type, custom, level, false);
	}

	public static String getDescription(String type) {
		// Parses the key the same way buildTitle does. "typeobt-fire" gives keyword "typeobt" and
		// subtype "fire", and "everowned_42" gives keyword "everowned" and species id "42". When a
		// "-" is present, any "_" stays inside the keyword or the subtype.
		final int typeIndex = type.indexOf("-");
		final int speciesIndex = type.indexOf("_");
		String keyword;
		if (typeIndex >= 0) {
			keyword = type.substring(0, typeIndex);
		} else if (speciesIndex >= 0) {
			keyword = type.substring(0, speciesIndex);
		} else {
			keyword = type;
		}
		String subtype = null;
		if (typeIndex >= 0) {
			subtype = type.substring(typeIndex + 1);
		}
		String speciesId = null;
		if ((typeIndex < 0) && (speciesIndex >= 0)) {
			speciesId = type.substring(speciesIndex + 1);
		}
		// An unknown keyword leaves description null, which skips both substitutions and returns
		// null.
		String description = (String) descriptions.get(keyword);
		if ((subtype != null) && (description != null)) {
			// Every "_type_" in the template is replaced by the subtype passed through
			// AppUtils.capitalize.
			description = description.replaceAll("_type_", AppUtils.capitalize(subtype));
		}
		if ((speciesId != null) && (description != null)) {
			// The species id is resolved through SpeciesInfo to its form name, and every
			// "_species_" is replaced by that name.
			description = description.replaceAll("_species_", new SpeciesInfo(speciesId).form.getName());
		}
		return description;
	}

	public static String getLevelTitle(String type, int level, int max) {
		// Defaulting is on here, so a level of 0 shows the first title (with " Lv.1" for short
		// arrays) instead of the default title.
		return buildTitle(type, level, max, true);
	}

	/**
	 * Chooses the title by level against max and the size of the keyword's array, then adds the
	 * subtype or species prefix. An unknown keyword gives null.
	 */
	private static String buildTitle(String type, int level, int max, boolean defaulting) {
		final int typeIndex = type.indexOf("-");
		final int speciesIndex = type.indexOf("_");
		String keyword;
		if (typeIndex >= 0) {
			keyword = type.substring(0, typeIndex);
		} else if (speciesIndex >= 0) {
			keyword = type.substring(0, speciesIndex);
		} else {
			keyword = type;
		}
		String subtype = null;
		if (typeIndex >= 0) {
			subtype = type.substring(typeIndex + 1);
		}
		String speciesId = null;
		if ((typeIndex < 0) && (speciesIndex >= 0)) {
			speciesId = type.substring(speciesIndex + 1);
		}
		String baseTitle = null;
		// An unknown keyword leaves baseTitle null, so the method returns null with no prefix.
		final String[] specific = (String[]) levelTitles.get(keyword);
		if (specific != null) {
			// Maximum level reached: use the last title
			if ((max >= 0) && (level >= max)) {
				// Reaching or passing max picks the last entry whatever the array size, and a
				// negative max turns this off. For example, "totseen" with level 5 and max 5 gives
				// "Ultimate Researcher".
				baseTitle = specific[specific.length - 1];
			} else if (specific.length < 3) {
				if (level > 0) {
					baseTitle = specific[0] + " Lv." + level;
				} else if (defaulting) {
					baseTitle = specific[0] + " Lv.1";
				} else {
					baseTitle = defaultTitle;
				}
			} else if (level > 0) {
				baseTitle = specific[level - 1];
			} else if (defaulting) {
				baseTitle = specific[0];
			} else {
				baseTitle = defaultTitle;
			}
		}
		// The subtype prefix is added to the default title as well, not only to table titles.
		if ((subtype != null) && (baseTitle != null)) {
			baseTitle = AppUtils.capitalize(subtype) + " " + baseTitle;
		}
		// Only one of subtype and speciesId can be non-null, because the species id is read only
		// when the key has no "-".
		if ((speciesId != null) && (baseTitle != null)) {
			return new SpeciesInfo(speciesId).form.getName() + " " + baseTitle;
		}
		return baseTitle;
	}

	public static String[] getTitles() {
		// Null entries are replaced in place with the default title, so the returned array holds
		// no nulls.
		final String[] titles = GameData.getSelectedTitles();
		for (int k=0; k<titles.length; k++) {
			if (titles[k] == null) {
				titles[k] = defaultTitle;
			}
		}
		return titles;
	}

	public static void saveOption(int index, String type, String option) {
		GameData.setTitleOption(index, type, option);
		// Only a change at index 0 refreshes the profile view; other indexes are just stored.
		if (index == 0) {
			MainActivity.updateProfileView();
		}
	}

	public static void initTables() {
		// Every string is built once here from the current SpeciesData keywords, so a later
		// keyword change shows up only after another call.
		defaultTitle = "Novice " + SpeciesData.trainerKeyword;
		levelTitles = new HashMap();
		descriptions = new HashMap();
		// With two entries, the first is used with a "Lv." suffix below max and the second once
		// max is reached.
		levelTitles.put("totseen", new String[] { "Researcher", "Ultimate Researcher" });
		descriptions.put("totseen", "Encounter all kinds of "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s!");
		levelTitles.put("totobt", new String[] { "Collector", "Ultimate Collector" });
		descriptions.put("totobt", "Obtain all kinds of "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s!");
		levelTitles.put("totrare", new String[] { "Legend Seeker", "Legend Master" });
		descriptions.put("totrare", "Obtain all the legendary "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s!");

		// With three entries, the level picks the entry directly, from 1 up to 3.
		levelTitles.put("typeseen", new String[] { "Apprentice", "Researcher", "Expert" });
		// "_type_" templates are meant for keys written with a "-" subtype.
		descriptions.put("typeseen", "Encounter all the _type_-type "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s!");
		levelTitles.put("typeobt", new String[] { "Beginner", "Collector", "Master" });
		descriptions.put("typeobt", "Obtain all the _type_-type "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s!");

		// With one entry, levels below max show the title with a "Lv." suffix, and max shows the
		// bare title.
		levelTitles.put("spentcoins", new String[] { "Spendthrift" });
		descriptions.put("spentcoins", "Spend tons of coins in the shop!");
		levelTitles.put("purchases", new String[] { "Shopaholic" });
		descriptions.put("purchases", "Purchase things from the shop!");
		levelTitles.put("itemsPickedUp", new String[] { "Treasure Hunter" });
		descriptions.put("itemsPickedUp", "Follow the radar and find lost items by yourself!");
		levelTitles.put("itemsPickedUpWM", new String[] { "Commander" });
		descriptions.put("itemsPickedUpWM", "Send "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s on missions to retrieve lost items!");
		levelTitles.put("itemsFoundIB", new String[] { "Pickpocket" });
		descriptions.put("itemsFoundIB", "Obtain items by just defeating wild "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s in battle!");

		levelTitles.put("baitsUsed", new String[] { "Event Planner" });
		descriptions.put("baitsUsed", "Place lots of baits and attract "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s and "+AppUtils.toLowerLocale(SpeciesData.trainerNpcKeyword)+"s!");
		levelTitles.put("TMsLearned", new String[] { SpeciesData.tmKeyword+" Teacher" });
		descriptions.put("TMsLearned", "Let your "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s learn lots of "+SpeciesData.tmKeyword+"s!");

		levelTitles.put("everowned", new String[] { "Collector" });
		// "_species_" templates are meant for keys written with an "_" species id.
		descriptions.put("everowned", "For "+AppUtils.toLowerLocale(SpeciesData.trainerKeyword)+"s who really like collecting _species_s.");
		levelTitles.put("winscount", new String[] { "Beater" });
		descriptions.put("winscount", "For "+AppUtils.toLowerLocale(SpeciesData.trainerKeyword)+"s who spend lots of time training against _species_s.");

		levelTitles.put("totaldistance", new String[] { "Traveler" });
		descriptions.put("totaldistance", "Travel as much as you can!");
		levelTitles.put("maxdaydistance", new String[] { "Nomad" });
		descriptions.put("maxdaydistance", "Travel as much as you can in a single day!");

		levelTitles.put("redeemedRewards", new String[] { "Supporter" });
		descriptions.put("redeemedRewards", "Support the game acquiring special rewards!");

		levelTitles.put("catchcount", new String[] { "Catcher" });
		descriptions.put("catchcount", "Catch as many "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s as you can!");
		levelTitles.put("hatchcount", new String[] { SpeciesData.eggKeyword+" "+SpeciesData.hatchKeyword+"er" });
		descriptions.put("hatchcount", SpeciesData.hatchKeyword+" as many "+AppUtils.toLowerLocale(SpeciesData.eggKeyword)+"s as you can!");
		levelTitles.put("evolvecount", new String[] { "Scientist" });
		descriptions.put("evolvecount", SpeciesData.evolveKeyword+" as many "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s as you can!");
		levelTitles.put("tradecount", new String[] { "Trader" });
		descriptions.put("tradecount", "Trade "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s as much as you can!");
		levelTitles.put("releasecount", new String[] { "Ranger" });
		descriptions.put("releasecount", "For "+AppUtils.toLowerLocale(SpeciesData.trainerKeyword)+"s who "+AppUtils.toLowerLocale(SpeciesData.releaseKeyword)+" the "+AppUtils.toLowerLocale(SpeciesData.monsterKeyword)+"s they don't need anymore, like true rangers.");
		levelTitles.put("specialcount", new String[] { "Shiny Hunter" });
		descriptions.put("specialcount", "Collect as many shinies as you can!");

		levelTitles.put("regionswmcount", new String[] { "Famous "+SpeciesData.trainerKeyword });
		descriptions.put("regionswmcount", "Win "+AppUtils.toLowerLocale(SpeciesData.badgeKeyword)+"s in lots of different "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+"s!");
		levelTitles.put("badgescount", new String[] { AppUtils.capitalize(SpeciesData.badgeKeyword)+" Collector" });
		descriptions.put("badgescount", "Win as many "+AppUtils.toLowerLocale(SpeciesData.badgeKeyword)+"s as you can!");
		levelTitles.put("champcount", new String[] { "League "+AppUtils.capitalize(SpeciesData.championKeyword) });
		descriptions.put("champcount", "Become a "+AppUtils.capitalize(SpeciesData.championKeyword)+" in lots of "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+"s!");

		levelTitles.put("trainerscount", new String[] { "Urban Legend" });
		descriptions.put("trainerscount", "Challenge and defeat as many different npc "+AppUtils.toLowerLocale(SpeciesData.trainerNpcKeyword)+"s as you can!");
		levelTitles.put("trwinscount", new String[] { "Challenger" });
		descriptions.put("trwinscount", "Win as many times as you can against npc "+AppUtils.toLowerLocale(SpeciesData.trainerNpcKeyword)+"s!");
		levelTitles.put("trwinsmax", new String[] { "Rival" });
		descriptions.put("trwinsmax", "Defeat the same npc "+AppUtils.toLowerLocale(SpeciesData.trainerNpcKeyword)+" as many times as you can!");

		levelTitles.put("regionbadges", new String[] { SpeciesData.trainerKeyword, AppUtils.capitalize(SpeciesData.championKeyword) });
		descriptions.put("regionbadges", "Beat the league in the _type_ "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+"!");
		levelTitles.put("regionexpl", new String[] { "Explorer", "Grand Explorer" });
		descriptions.put("regionexpl", "Explore every "+AppUtils.toLowerLocale(SpeciesData.routeKeyword)+" of the _type_ "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+"!");
		levelTitles.put("regionphd", new String[] { "Wildlife Researcher", "Wildlife Expert" });
		descriptions.put("regionphd", "Photograph every "+AppUtils.toLowerLocale(SpeciesData.routeKeyword)+" of the _type_ "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+"!");

		levelTitles.put("visitedregions", new String[] { "Globetrotter" });
		descriptions.put("visitedregions", "Visit lots of different "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+"s!");
		levelTitles.put("phdregions", new String[] { "Documentarist" });
		descriptions.put("phdregions", "Take "+AppUtils.toLowerLocale(SpeciesData.routeKeyword)+" photos in lots of different "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+"s!");

		levelTitles.put("visitedareas", new String[] { AppUtils.capitalize(SpeciesData.routeKeyword)+" Explorer" });
		descriptions.put("visitedareas", "Visit lots of different "+AppUtils.toLowerLocale(SpeciesData.routeKeyword)+"s!");
		levelTitles.put("phdareas", new String[] { "Wildlife Researcher" });
		descriptions.put("phdareas", "Photograph lots of different "+AppUtils.toLowerLocale(SpeciesData.routeKeyword)+"s!");

		levelTitles.put("routePhotosTaken", new String[] { "Wildlife Photographer" });
		descriptions.put("routePhotosTaken", "Take lots of "+AppUtils.toLowerLocale(SpeciesData.routeKeyword)+" photos!");
		levelTitles.put("teamPhotosTaken", new String[] { "Proud Daddy" });
		descriptions.put("teamPhotosTaken", "Take lots of photos of your team!");
		levelTitles.put("photosTaken", new String[] { "Photographer" });
		descriptions.put("photosTaken", "Take lots of photos of any type!");
	}
}
