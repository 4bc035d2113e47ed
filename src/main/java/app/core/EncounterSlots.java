package app.core;

import app.bait.GameData;

import app.cards.Creature;
import app.cards.RatingPair;

import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;

import java.util.Random;

import org.json.JSONObject;

/**
 * This handler creates and manages the area encounters in eight slots,
 * each with its own seed and screen position.
 */
public abstract class EncounterSlots {

	private static final int SLOT_COUNT = 8;

	// Slots data
	private static int activeSlot = -1;
	private static long[] seeds = new long[SLOT_COUNT];
	private static Creature[] encounters = new Creature[SLOT_COUNT];
	private static float[][] positions = new float[SLOT_COUNT][];

	// Computation data
	private static RatingPair lastLocation;
	private static RatingPair currentLocation;

	// Who do we want to encounter?
	private static boolean fixedMode;
	private static int[] selectionFilter;
	private static double lastValue;

	/**
	 * All draws come from the slot's seeded generator in a fixed order: x, y, the activity roll,
	 * then the encounter table. Reordering or adding draws changes what a seed produces. Fixed
	 * mode skips the position and activity draws.
	 */
	private static void generateSlot(int slot) {
		final Random generator = new Random(seeds[slot]);

		// Is this an active slot?
		boolean active;
		if (fixedMode) {
			// Centered on screen
			positions[slot] = new float[] { 0.5f, 0.5f };
		} else {
			// Compute the positions to actually be on screen
			float x = 0.95f * generator.nextFloat() + 0.025f;
			float y = 0.95f * generator.nextFloat() + 0.025f;
			positions[slot] = new float[] { x, y };
		}

		final int visibility = GameData.getOptionIndex(OptionsActivity.visibleWildKey);

		// Only one slot may be active at a time
		if (fixedMode || ((generator.nextDouble() < lastValue) && (visibility == 0))) {
			// A slot turns active only if none is active or it already is.
			active = activeSlot < 0 || activeSlot == slot;
		} else {
			active = false;
		}

		// Get bait distance for the slot
		final long baitDistance;
		if (BaitManager.baitActive) {
			final float[] spot = positions[slot];
			baitDistance = GridMath.buildPoint(spot[0], spot[1])
						.distanceTo(BaitManager.bait.position);
		} else {
			// Long.MAX_VALUE stands for no bait.
			baitDistance = Long.MAX_VALUE;
		}

		final SpeciesData.EncounterTable table = SpeciesData.buildEncounterTable();
		encounters[slot] = table.createEncounterFull(selectionFilter, active, generator,
					baitDistance, fixedMode || (visibility == 0));

		if (active) {
			activeSlot = slot;
		} else if (activeSlot == slot) {
			activeSlot = -1;
		}
		showSlot(slot);
	}

	private static boolean isModeChanged() {
		return SpeciesData.isRareActive() != fixedMode;
	}

	public static void clearCache() {
		lastLocation = null;
	}

	public static Creature getEncounter(int slot) {
		return encounters[slot];
	}

	public static String getEncounterName(int slot) {
		final Creature monster = encounters[slot];
		return monster != null ? monster.getName() : null;
	}

	public static boolean hasActiveSlot() {
		return activeSlot >= 0;
	}

	/**
	 * Is this updated current location the same as the last?
	 * @return sameness
	 */
	private static boolean isSameLocation() {
		return (lastLocation != null) &&
			(lastLocation.kind == currentLocation.kind) &&
			lastLocation.first.equals(currentLocation.first) &&
			lastLocation.second.equals(currentLocation.second);
	}

	public static void refresh() {
		// A new location reseeds, a mode change reloads the filter and reseeds, a ratio change
		// reuses seeds.
		if ((GameData.getOptionIndex(OptionsActivity.visibleWildKey) < 2) && BaitManager.ready) {
			currentLocation = new RatingPair(
						BaitManager.originX,
						BaitManager.originY,
						BaitManager.zoneType);
			if (!isSameLocation()) {
				// New seeds when moving to a new place
				loadState();
				lastLocation = currentLocation;
				regenerateAll();
			} else if (isModeChanged()) {
				loadState();
				regenerateAll();
			} else if (updateRatio()) {
				// Regenerate when the rare chance changed
				generateAll();
			} else if (MainActivity.areaView.hasNoMovers()) {
				generateAll();
			}
		}
	}

	/**
	 * Generates every slot again from its current seed.
	 */
	public static void generateAll() {
		// Do we have a fixed-mode now?
		if (fixedMode) {
			// Do only the first slot
			generateSlot(0);
		} else {
			for (int k=0; k<SLOT_COUNT; k++) {
				generateSlot(k);
			}
		}
	}

	/**
	 * Just create the mons again in random seeds and positions.
	 */
	public static void regenerateAll() {
		// Reset first so the first slot that rolls active can claim it.
		activeSlot = -1;

		// Do we have a fixed-mode now?
		if (fixedMode) {
			MainActivity.areaView.clearMovers();
			regenerateSlot(0);
		} else {
			// Do all the slots
			for (int k=0; k<SLOT_COUNT; k++) {
				regenerateSlot(k);
			}
		}
	}

	public static void regenerateSlot(int slot) {
		if ((slot != 0) && fixedMode) {
			return;
		}

		// Regenerate this seed and create a specie in it
		seeds[slot] = new Random().nextLong();
		generateSlot(slot);
	}

	private static void loadState() {
		selectionFilter = GameData.getLevelBracket();

		// Ask for the fixed-mode
		fixedMode = SpeciesData.isRareActive();
		updateRatio();
	}

	/**
	 * Answers if the rare chance value changed.
	 * @return change
	 */
	private static boolean updateRatio() {
		// Get the active legendary also for the ratio value now
		double value;
		final JSONObject altMonster = SpeciesData.getAltMonster();
		if ((altMonster == null) ||
					!SpeciesData.isFamilyAvailable(altMonster, true, selectionFilter)) {
			// Ratio 0 means the roll never passes, so non-fixed slots stay inactive.
			value = 0;
		} else {
			value = SpeciesData.getRareChance();
		}

		// Detect if it's the same as the last
		boolean changed = lastValue != value;
		lastValue = value;
		return changed;
	}

	private static void showSlot(int slot) {
		final float[] spot = positions[slot];
		// Unseeded, so motion varies even when a seed is reused.
		final boolean fastMotion = new Random().nextBoolean();

		MainActivity.showMonsterMarker(slot, spot[0], spot[1], encounters[slot].getName(), true, fastMotion);
	}
}
