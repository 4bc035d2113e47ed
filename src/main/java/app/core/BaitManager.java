/*
 * Keeps the map screen's state for the player's position in static fields: the grid cell, the
 * hourly item spawns, the trainer spawns, the active bait and the mission slots.
 * updateGridPosition sets the cell and the ready flag. regenerateSpawns then seeds one Random from
 * the date, the hour block and the cell, and createSpawns and createMeetingSpawns draw from it in
 * that order. Other update methods compare GridMath.currentPoint with these spawns and missions,
 * and pass rewards, markers and dialogs to GameData, BaitStore, MainActivity and DialogHelper.
 * updateBait turns the stored bait's timestamps into a stage from 0 to 3, which picks its icon,
 * its tap dialog and whether trainer spawns are rebuilt; reset and resetUi bring everything back
 * to the not-ready state.
 */
package app.core;

import app.bait.BaitStore;
import app.bait.GameData;
import app.bait.ProgressStore;

import app.cards.Action;
import app.cards.AppUtils;
import app.cards.BaitRecord;
import app.cards.BooleanAction;
import app.cards.ChoiceItem;
import app.cards.Creature;
import app.cards.EntryListAdapter;
import app.cards.GridCell;
import app.cards.Pet;
import app.cards.RatingPair;
import app.cards.RegionMap;
import app.cards.SeededRandom;
import app.cards.SlotBank;
import app.cards.TeamViews;
import app.cards.TrainerNameLoader;

import app.map.view.RegionMapView;

import androidx.core.graphics.ColorUtils;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galleto.gms.R;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;
import com.galleto.gms.services.LocationService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Every member is static and shares the fields below, so any caller sees and changes the same map
 * state.
 */
public abstract class BaitManager
{
	/**
	 * Lower corner of the current grid cell, set by updateGridPosition as gridX times unitDegrees
	 * and gridY times the latitude's lookupFactor; spawn and meeting records are keyed by it.
	 */
	public static BigDecimal originX;
	public static BigDecimal originY;

	/**
	 * Integer cell indices of the player's position. They are null until updateGridPosition runs
	 * and again after reset, and several methods unbox them.
	 */
	public static Long gridX;
	public static Long gridY;
	/**
	 * Kind of the point when the cell was last computed; -1 means no cell yet, so the first
	 * updateGridPosition always reports a change.
	 */
	public static int zoneType = -1;

	/**
	 * Date and hour block captured by the last regenerateSpawns; null and -1 mean none, and
	 * getSeed and getSeedSalt then fall back to the current ones.
	 */
	private static int[] seed;
	private static int seedSalt;

	/**
	 * Item spawns of the current cell; indexes below guaranteedSpawns reward catch items and the
	 * rest eggs. Null until createSpawns runs.
	 */
	public static Spawn[] spawns;
	/**
	 * Trainer spawns: the region's own first, then those brought by a meeting poster; an entry
	 * stays null when its poster sample was null.
	 */
	public static Spawn[] meetingSpawns;

	/**
	 * Current bait and its stage from getBaitState (0 none or over, 1 set, 2 arrived, 3 seen by
	 * the swarm), kept in step by updateBait.
	 */
	public static BaitRecord bait;
	public static boolean baitActive;
	public static int baitStage;

	/**
	 * elapsedRealtime at which the 61.5-second swarm window opens; Long.MIN_VALUE keeps
	 * isSwarmActive false until setSwarmStart is called.
	 */
	private static long swarmStartTime = Long.MIN_VALUE;

	/**
	 * Null means the option has not been read yet; readers call loadSeekingFlag before unboxing
	 * it.
	 */
	public static Boolean seekingEnabled;

	/**
	 * Block grid built by updateRegionData around the current point; regionIndex is its type index
	 * and is -1 after reset.
	 */
	public static RegionMap region;
	public static int regionIndex;
	public static boolean regionLoaded;

	/**
	 * With these values a cell has 3 spawns, or 9 on special days. Spawn and mission levels below
	 * guaranteedSpawns give catch items, the others eggs.
	 */
	public static int guaranteedSpawns = 3;
	public static int bonusSpawns = 6;

	/**
	 * Set by updateGridPosition; spawn creation and regeneration return early while it is false.
	 */
	public static boolean ready;
	
	/**
	 * Reward roll for catch items: below 0.04 gives 3, below 0.20 gives 2, otherwise 1.
	 */
	private static final BigDecimal rareChance = new BigDecimal("0.16");
	private static final BigDecimal rarestChance = new BigDecimal("0.04");
	
	public static String[] shapeNames = {"home", "heart", "star", "cross", "circle"};
	
	/**
	 * Splits the band of cells holding centerPoint into blocks and returns the block holding the
	 * point, plus its 7x7 neighbourhood on request. cellWidth and the threshold pair come from
	 * GridMath for the point's latitude. The divisions use exact BigDecimal arithmetic and
	 * intValueExact, so they throw ArithmeticException unless 180 and the threshold span are whole
	 * multiples of the cell sizes. ignoreBounds replaces the point's cell offsets with -1, and
	 * separateMaster is only passed on to RegionMap.
	 */
	public static RegionMap buildRegion(RatingPair centerPoint, boolean needResidualGrid, boolean separateMaster, boolean ignoreBounds) {
		BigDecimal cellWidth = GridMath.lookupFactor(centerPoint.first);
		BigDecimal polarAngle = GridMath.previousThreshold(centerPoint.first);
		BigDecimal nextThreshold = GridMath.nextThreshold(centerPoint.first);
		
		// Cells across 180 degrees of the second coordinate, and cells between the two thresholds
		// of the first.
		int teamCount = new BigDecimal("180").divide(cellWidth).intValueExact();
		BigDecimal unitDegrees = GridMath.unitDegrees;
		int meridianSpan = nextThreshold.subtract(polarAngle).divide(unitDegrees).intValueExact();
		
		// both axes are split into blocks of about 30 cells; the remainder widens the first blocks by one cell
		int coreTeamCount = Math.round(teamCount / 30.0F);
		// Fewer than 15 cells round to zero blocks, so one block then covers them all.
		if(coreTeamCount == 0) coreTeamCount = 1;
		
		// Example: 100 cells give round(3.33) = 3 blocks with pitch 33 and remainder 1. Block 0
		// spans cells 0 to 33 (34 wide), and blocks 1 and 2 span 34 to 66 and 67 to 99.
		int coreTeamPitch = teamCount / coreTeamCount;
		int teamsNeedingExtra = teamCount % coreTeamCount;
		
		int coreMeridianCount = Math.round(meridianSpan / 30.0F);
		if(coreMeridianCount == 0) coreMeridianCount = 1;
		
		int coreMeridianStride = meridianSpan / coreMeridianCount;
		int meridiansNeedingExtra = meridianSpan % coreMeridianCount;
		
		// Zero-based cell index of the point along each axis. Absolute values are used, so both
		// signs index the same way.
		int teamArrayIndex = centerPoint.second.abs().divideToIntegralValue(cellWidth).intValue();
		int meridianArrayIndex = centerPoint.first.abs().subtract(polarAngle).divideToIntegralValue(unitDegrees).intValue();
		
		BigDecimal zero = new BigDecimal("0");
		new BigDecimal("180");
		new BigDecimal("360");
		
		int widePitch = coreTeamPitch + 1;
		int wideTeamCells = teamsNeedingExtra * widePitch;
		int teamBlock, teamCell, teamLastCell;
		boolean teamWide;
		BigDecimal stepA;
		
		// The point is in a leading wide block, so its block and offset come from dividing by
		// widePitch, and stepA is the block's start. With the numbers above, index 10 gives block
		// 0, cell 10 and start 0.
		if(teamArrayIndex < wideTeamCells) {
			teamBlock = teamArrayIndex / widePitch;
			stepA = new BigDecimal(teamBlock * widePitch).multiply(cellWidth);
			teamCell = teamArrayIndex % widePitch;
			if(centerPoint.second.compareTo(zero) < 0)
				teamCell = widePitch - (teamCell + 1);
			// The last valid offset is the pitch for a wide block and pitch minus 1 for a narrow
			// one.
			teamLastCell = coreTeamPitch;
			teamWide = true;
		}
		else {
			// Narrow blocks are located from the 180-degree end backward, counting the cells after
			// the point. With 100 cells and index 50 there are 49 trailing cells and a gap of
			// 49/33+1 = 2 blocks. The start is 180 minus 66 cells (cell 34), the block is
			// (50-34)/33+1 = 1 and the cell is 33-(16+1) = 16.
			teamBlock = (teamArrayIndex - wideTeamCells) / coreTeamPitch + teamsNeedingExtra;
			int trailingTeamCount = teamCount - (teamArrayIndex + 1);
			int gapAcrossPolar = trailingTeamCount / coreTeamPitch + 1;
			stepA = new BigDecimal("180").subtract(new BigDecimal(gapAcrossPolar * coreTeamPitch).multiply(cellWidth));
			teamCell = coreTeamPitch - (trailingTeamCount % coreTeamPitch + 1);
			teamLastCell = coreTeamPitch - 1;
			if(centerPoint.second.compareTo(zero) < 0)
				teamCell = coreTeamPitch - (teamCell + 1);
			teamWide = false;
		}
		
		int wideStride = coreMeridianStride + 1;
		int wideMeridianCells = meridiansNeedingExtra * wideStride;
		int meridianBlock, meridianCell, meridianLastCell;
		boolean meridianWide;
		BigDecimal stepB;
		
		// Same split on the first axis, measured from polarAngle, with nextThreshold as the far
		// end.
		if(meridianArrayIndex < wideMeridianCells) {
			meridianBlock = meridianArrayIndex / wideStride;
			stepB = polarAngle.add(new BigDecimal(meridianBlock * wideStride).multiply(unitDegrees));
			meridianCell = meridianArrayIndex % wideStride;
			if(centerPoint.first.compareTo(zero) < 0)
				meridianCell = wideStride - (meridianCell + 1);
			meridianLastCell = coreMeridianStride;
			meridianWide = true;
		}
		else {
			meridianBlock = (meridianArrayIndex - wideMeridianCells) / coreMeridianStride + meridiansNeedingExtra;

			int degreesAbovePolar = meridianSpan - (meridianArrayIndex + 1);
			int extraBlocksAbovePolar = degreesAbovePolar / coreMeridianStride + 1;
			stepB = nextThreshold.subtract(new BigDecimal(extraBlocksAbovePolar * coreMeridianStride).multiply(unitDegrees));

			meridianCell = coreMeridianStride - (degreesAbovePolar % coreMeridianStride + 1);
			meridianLastCell = coreMeridianStride - 1;
			if(centerPoint.first.compareTo(zero) < 0)
				meridianCell = coreMeridianStride - (meridianCell + 1);
			meridianWide = false;
		}

		// Block starts were computed on absolute values and get the point's sign back here.
		if(centerPoint.first.compareTo(zero) < 0)
			stepB = stepB.negate();

		if(centerPoint.second.compareTo(zero) < 0)
			stepA = stepA.negate();

		// With ignoreBounds the center cell carries offset -1 on both axes.
		if(ignoreBounds) {
			teamCell = -1;
			meridianCell = -1;
		}

		// RatingPair takes the first-axis value first, so the corner is (stepB, stepA), matching
		// the order of centerPoint's first and second.
		RatingPair topRight = new RatingPair(stepB, stepA, centerPoint.kind);
		GridCell center = new GridCell(topRight, teamCell, meridianCell, teamLastCell, meridianLastCell);

		GridCell[][] residualGrid = null;
		if(needResidualGrid) {
			// 7x7 neighbourhood of blocks around the center block
			residualGrid = new GridCell[7][7];

			for(int x = 0; x < residualGrid.length; x++) {
				for(int y = 0; y < residualGrid[x].length; y++) {
					// x runs left to right and y top to bottom, so dy grows toward the top. The
					// center (3,3) and blocks outside the band stay null.
					int dx = x - 3;
					int dy = 3 - y;
					int kind = centerPoint.kind;

					// Whether a step reaches a higher or lower block depends on the kind: kinds 1
					// and 4 keep the sign of dx, kinds 1 and 2 keep the sign of dy, and the others
					// reverse it.
					int neighborTeamBlock = teamBlock + (kind != 1 && kind != 4 ? -dx : dx);
					int neighborMeridianBlock = meridianBlock + (kind != 1 && kind != 2 ? -dy : dy);

					if((dx != 0 || dy != 0) && neighborTeamBlock >= 0 && neighborTeamBlock < coreTeamCount &&
						neighborMeridianBlock >= 0 && neighborMeridianBlock < coreMeridianCount) {

						int teamShift;
						boolean neighborTeamWide;
						// teamShift is the neighbour block's start in cells, relative to the
						// center block's start. Moving among wide blocks steps by widePitch and
						// among narrow ones by the pitch; crossing between them adds the wide part
						// and the narrow part separately. Example with pitch 33 and one wide
						// block: from block 0, dx = 2 gives (0+2-1)*33 + (1-0)*34 = 67, the start
						// of block 2.
						if(dx != 0) {
							if(teamWide && (dx < 0 || teamBlock + dx < teamsNeedingExtra)) {
								teamShift = dx * widePitch;
								neighborTeamWide = teamWide;
							}
							else if(teamWide || dx <= 0 && teamBlock + dx < teamsNeedingExtra) {
								if(teamWide) {
									teamShift = (teamBlock + dx - teamsNeedingExtra) * coreTeamPitch + (teamsNeedingExtra - teamBlock) * widePitch;
									neighborTeamWide = false;
								}
								else {
									// Narrow block reaching back into the wide ones: from block 2
									// with dx = -2 this gives (0-1)*34 + (1-2)*33 = -67, back to
									// cell 0.
									teamShift = (teamBlock + dx - teamsNeedingExtra) * widePitch + (teamsNeedingExtra - teamBlock) * coreTeamPitch;
									neighborTeamWide = true;
								}
							}
							else {
								teamShift = dx * coreTeamPitch;
								neighborTeamWide = teamWide;
							}
						}
						else {
							neighborTeamWide = teamWide;
							teamShift = 0;
						}

						int meridianShift;
						boolean neighborMeridianWide;
						// Same shift rules on the first axis, with the stride and
						// meridiansNeedingExtra.
						if(dy != 0) {
							if(meridianWide && (dy < 0 || meridianBlock + dy < meridiansNeedingExtra)) {
								meridianShift = dy * wideStride;
								neighborMeridianWide = meridianWide;
							}
							else if(meridianWide || dy <= 0 && meridianBlock + dy < meridiansNeedingExtra) {
								if(meridianWide) {
									meridianShift = (meridianBlock + dy - meridiansNeedingExtra) * coreMeridianStride + (meridiansNeedingExtra - meridianBlock) * wideStride;
									neighborMeridianWide = false;
								}
								else {
									meridianShift = (meridianBlock + dy - meridiansNeedingExtra) * wideStride + (meridiansNeedingExtra - meridianBlock) * coreMeridianStride;
									neighborMeridianWide = true;
								}
							}
							else {
								meridianShift = dy * coreMeridianStride;
								neighborMeridianWide = meridianWide;
							}
						}
						else {
							neighborMeridianWide = meridianWide;
							meridianShift = 0;
						}

						// Neighbour corners are offsets from the center block's signed start.
						// Neighbour cells get the last valid offset for their width instead of a
						// cell position.
						BigDecimal newEntryX = stepA.add((new BigDecimal(teamShift)).multiply(cellWidth));
						BigDecimal newEntryY = stepB.add((new BigDecimal(meridianShift)).multiply(GridMath.unitDegrees));

						RatingPair newEntryRating = new RatingPair(newEntryY, newEntryX, kind);
						residualGrid[x][y] = new GridCell(
							newEntryRating,
							neighborTeamWide ? coreTeamPitch : coreTeamPitch - 1,
							neighborMeridianWide ? coreMeridianStride : coreMeridianStride - 1);
					}
				}
			}
		}
		return new RegionMap(center, residualGrid, separateMaster);
	}

	/**
	 * Center block only, without the neighbourhood, and with the cell offsets kept; showBaitPicker
	 * uses it for the bait's position.
	 */
	public static RegionMap buildDefaultRegion(RatingPair centerPoint) {
		return buildRegion(centerPoint, false, false, false);
	}

	/**
	 * updateRegionData calls this with both flags true to get the neighbourhood grid.
	 */
	public static RegionMap buildRegionWithOptions(RatingPair centerPoint, boolean needResidualGrid, boolean separateMaster) {
		return buildRegion(centerPoint, needResidualGrid, separateMaster, false);
	}
	
	/**
	 * Builds a table of 13 typed slots from savedRandom: 8 primary slots with 8 teams each and 5
	 * secondary slots with one team each. All draws come from savedRandom, with badges drawn from
	 * a fork of it, so the order of the loops below fixes the table a given seed yields.
	 * Reordering them changes every later draw. Any exception is printed and null is returned.
	 */
	public static SlotBank generateSpeciesTable(SeededRandom savedRandom) {
		try {
			int[][] levelRanges = SpeciesData.shortLevelBrackets;
			
			SlotBank bank = new SlotBank();
			
			SlotBank.Slot[] slots = new SlotBank.Slot[13];
			
			List<String> types = SpeciesData.getTypeNames();
			
			// the first 8 slots are primary, the last 5 secondary
			for(int i = 0; i < slots.length; i++)
			{
				// Type names are drawn without repeats until the list runs out, then the list is
				// refilled. A type without the needed variants is dropped and the same index is
				// retried.
				if(types.isEmpty()) types = SpeciesData.getTypeNames();
				String slotTypeName = types.remove(savedRandom.nextInt(types.size()));
				
				boolean secondary = i >= 8;
				if(SpeciesData.hasAllVariants(slotTypeName, secondary)) {
					slots[i] = new SlotBank.Slot(slotTypeName, secondary);
				}
				else {
					i--;
				}
			}
			
			for(int i = 0; i < slots.length; i++) {
				SlotBank.Slot s = slots[i];

				// The title is one of the type's trainer names when it has any, otherwise a
				// generated name for that slot index.
				String[] trainers = SpeciesData.getTrainers(s.key);
				if(trainers != null) {
					s.setTitle(trainers[savedRandom.nextInt(trainers.length)]);
				} else {
					s.setTitle(TrainerNameLoader.loadTrainerName(savedRandom, i)[0]);
				}
			}

			// Only primary slots take badge texts.
			for(int i = 0; i < 8; i++) {
				SlotBank.Slot s = slots[i];
				SpeciesData.Badge[] badges = SpeciesData.getBadges(s.key);
				if(badges != null) {
					SpeciesData.Badge b = badges[savedRandom.fork().nextInt(badges.length)];
					s.copyTexts(b);
				}
			}

			for(int i = 0; i < 8; i++)
			{
				SlotBank.Slot slot = slots[i];
				
				// Row r of a primary slot uses level bracket r, and secondary slot i uses bracket
				// 8 + i, so shortLevelBrackets needs at least 13 entries.
				for(int row = 0; row < 8; row++) {
					Creature[] team = new Creature[6];
					
					int[] range = levelRanges[row];
					
					// Both lists are new for each team and shared by its six picks, so
					// pickMonsterOfType sees what this team already holds.
					ArrayList<Pet> possibleBranches = new ArrayList<Pet>();
					ArrayList<String> usedMonsters = new ArrayList<String>();
					
					for(int j = 0; j < 6; j++)
					{
						// If nextInt(n) returns 0 to n-1, the level lies in [range[0], range[1]);
						// for example, bracket {10, 15} yields 10 to 14.
						int creatureLevel = range[0] + savedRandom.nextInt(range[1] - range[0]);
						
						team[j] = SpeciesData.pickMonsterOfType(slot.key, usedMonsters, possibleBranches, creatureLevel, false, savedRandom);
					}
					
					slot.setEntryRow(row, team);
				}
				
				bank.setPrimarySlot(i, slot);
			}
			for(int i = 0; i < 5; i++) {
				int slotIndex = 8 + i;
				SlotBank.Slot slot = slots[slotIndex];
				
				Creature[] team = new Creature[6];
				
				int[] range = levelRanges[slotIndex];
				
				ArrayList<Pet> possibleBranches = new ArrayList<>();
				ArrayList<String> usedMonsters = new ArrayList<String>();
				
				for(int j = 0; j < 6; j++)
				{
					int creatureLevel = range[0] + savedRandom.nextInt(range[1] - range[0]);
					
					// true marks a pick for a secondary slot.
					team[j] = SpeciesData.pickMonsterOfType(slot.key, usedMonsters, possibleBranches, creatureLevel, true, savedRandom);
				}
				
				slot.setEntryRow(0, team);
				
				bank.setSecondarySlot(i, slot);
			}
			return bank;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps a distance to a share from 0 to 1: 5 or less gives 1, 100 or more gives 0, and in
	 * between it is (100 - d) / 95. Example: 40 gives 60/95, about 0.63.
	 */
	public static double timeFraction(long distance) {
		long j = Math.max(0L, Math.min(100 - distance, 95));
		return (double)j/95;
	}
	
	/**
	 * Checks whether point lies inside the player's current cell. Each axis is bounded by GridMath
	 * offsets for gridX or gridY under the current kind, and the second-axis bounds also depend on
	 * the current latitude. gridX and gridY must be set.
	 */
	public static boolean isInBounds(RatingPair point) {
		int kind = GridMath.currentPoint.kind;
		
		return point.first.compareTo(GridMath.offsetDegrees(kind, gridX)) <= 0 && point.first.compareTo(GridMath.lowerOffsetDegrees(kind, gridX)) >= 0 &&
			point.second.compareTo(GridMath.lowerOffsetMeters(kind, gridY, GridMath.currentPoint.first)) >= 0 && point.second.compareTo(GridMath.scaledDistance(kind, gridY, GridMath.currentPoint.first)) <= 0;
	}

	/**
	 * True for 61.5 seconds after setSwarmStart, measured on the elapsedRealtime clock, which
	 * counts time since boot and ignores wall-clock changes.
	 */
	public static boolean isSwarmActive() {
		long time = SystemClock.elapsedRealtime();
		return time >= swarmStartTime && time < swarmStartTime + 61500L;
	}
	
	/**
	 * Asks GameData to refresh the three mission slots, only when a current position exists, and
	 * returns whether it did.
	 */
	public static boolean refreshSlots() {
		RatingPair centerPoint = GridMath.currentPoint;
		if(centerPoint != null) {
			for(int i = 0; i < 3; i++)
				GameData.refreshMission(i);
			return true;
		}
		return false;
	}
	
	/**
	 * Re-reads the collected flags after a mission start and turns newly collected spawns into
	 * active markers; active spawns are left alone. Spawns from index 3 use marker type 1. spawns
	 * must be non-null.
	 */
	public static void updateSpawns() {
		RatingPair pair = new RatingPair(originX, originY, GridMath.currentPoint.kind);

		int[] currentDate = getSeed();
		int hourSlot = getSeedSalt();
		for(int i = 0; i < spawns.length; i++) {
			Spawn spawn = spawns[i];
			boolean found = GameData.isSpawnCollected(pair, currentDate, hourSlot, i);
			
			if(found && !spawn.active) {
				spawn.active = true;
				MainActivity.showMarker(spawn, true, true, i >= 3 ? 1 : 0);
			}
		}
			
		MainActivity.areaView.invalidateThrottled();
	}
	
	public static void loadSeekingFlag() {
		// Seeking counts as enabled when the swarm option is at index 0.
		seekingEnabled = GameData.getOptionIndex(OptionsActivity.swarmActivateKey) == 0;
	}
	
	/**
	 * Returns the map state to not-ready. bait itself, swarmStartTime and seekingEnabled are kept,
	 * while baitActive and baitStage are cleared.
	 */
	public static void reset() {
		gridX = null;
		gridY = null;
		zoneType = -1;
		originX = null;
		originY = null;
		regionIndex = -1;
		spawns = null;
		meetingSpawns = null;
		seed = null;
		seedSalt = -1;
		region = null;
		ready = false;
		regionLoaded = false;
		baitActive = false;
		baitStage = 0;
	}
	
	/**
	 * Starts a mission in the first free slot GameData reports, passing the current seed, hour
	 * block and spawn index along with the pet. On success updateSpawns redraws the markers; with
	 * no free slot or a failed start, a 2-second message shows.
	 */
	private static void startMission(RatingPair centerPoint, int index, RatingPair position, Pet pet) {
		int openSlot = GameData.findFreeMissionSlot();
		boolean success = false;
		if(openSlot >= 0)
			success = GameData.startMission(openSlot, position, pet, centerPoint, seed, seedSalt, index);
		
		if(openSlot < 0 || !success)
			DialogHelper.showTimedMessage("Max number of missions reached, the mission was aborted.", 2000L);
		else
			updateSpawns();
	}
	
	/**
	 * Syncs the static bait fields with BaitStore's current bait and redraws the bait marker. The
	 * old active flag, stage and type are compared with the new ones before they are overwritten:
	 * a meeting poster that appears, changes stage or goes away needs regenerateSpawns to add or
	 * drop its trainers. Encounter slots are regenerated only when the wild-visibility option
	 * index is below 2.
	 */
	public static void updateBait() {
		BaitRecord newBait = BaitStore.getCurrent();

		boolean showNotice = false;
		boolean visibilitySetting = GameData.getOptionIndex(OptionsActivity.visibleWildKey) < 2;

		if(newBait != null) {
			float mapX = GridMath.longitudeErrorPx(newBait.position, gridY);
			float mapY = GridMath.latitudeErrorPx(newBait.position, gridX);

			int iconId = getDrawableId(newBait.key);
			int state = getBaitState(newBait);
			// Stage 0 shows no bait badge (-1), stage 1 the bait icon, stage 2 the trail icon and
			// stage 3 the swarm icon.
			int baitIconId = state == 0?-1:(state == 1?R.drawable.bait:
				(state == 2?R.drawable.trail:R.drawable.swarm));

			MainActivity.areaView.addMarker(0, iconId, baitIconId, mapX, mapY, new BooleanAction() {
				@Override
				public boolean call() {
					// The handler reads the static bait and baitStage when tapped, not newBait, so
					// it acts on whatever updateBait synced last.
					if(baitStage == 0) {
						final String info = "No bait set.\nDo you want to set a bait?\n\n" +
								AppUtils.capitalize(SpeciesData.foodKeyword) + " will attract swarming " + SpeciesData.monsterKeyword + "s, and " +
								"Meeting posters will attract " + SpeciesData.trainerNpcKeyword + "s.\n" +
								"But it will take some time to see the effects.";

						DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(info, "Set a bait!", "Maybe not...");
						builder.setTitle(bait.note)
								.setPositiveStyleDefault()
								.setPositiveAction(new Action() {
									@Override
									public void call() {
										showBaitPicker(bait, new Action() {
											@Override
											public void call() {
												DialogHelper.showMessageDialog("The bait has been set!\n" +
														"It will take some time to see the effects.", "Ok", null);
											}
										});
									}
								}).show2();
					} else {
						if(seekingEnabled == null)
							loadSeekingFlag();
						// With seeking off, an arrived swarm asks the player to trigger it by
						// hand; with seeking on, checkSwarmProgress triggers it by distance
						// instead.
						if(!seekingEnabled && bait.type.startsWith("swarm") && baitStage == 2) {
							final String info = "The swarm is here!\nDo you want to start seeking them?\n\n" +
									"Attention: the swarm will start dispersing once they see you, so you'll have a limited time.\n" +
									"Otherwise, the effects of the bait will naturally expire in:\n" +
									CalendarUtils.formatDuration(bait.setTime + 129600000L - System.currentTimeMillis());

							DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(info, "Let's start!", "Maybe later...");
							builder.setTitle(bait.note)
									.setPositiveStyleDefault()
									.setPositiveAction(new Action() {
										@Override
										public void call() {
											onSwarmFound();
										}
									}).show2();
						}
						else {
							showBaitStatus(baitStage, bait);
						}
					}
					
					return true;
				}
			});

			// Only meeting baits trigger a rebuild, and only when the bait was inactive before or
			// its stage changed.
			showNotice = newBait.type != null && newBait.type.startsWith("meeting") && (!baitActive || baitStage != state);

			baitActive = true;
			baitStage = state;
			bait = newBait;
			
			if(showNotice)
				regenerateSpawns();
			if(visibilitySetting) {
				EncounterSlots.generateAll();
			}


		} else {
			MainActivity.areaView.clearMarkers();

			// bait is read only when baitActive was true, so a null bait is not dereferenced here.
			// A meeting past stage 1 had trainers that must now be removed.
			showNotice = baitActive && baitStage > 1 && bait.type != null && bait.type.startsWith("meeting");

			baitActive = false;
			baitStage = 0;
			bait = null;
			
			if(showNotice)
				regenerateSpawns();
			// Unlike the branch above, this one also requires ready.
			if(visibilitySetting && ready) {
				EncounterSlots.generateAll();
			}
		}
		
	}
	
	/**
	 * BaitStore.activateBait must succeed first. updateBait then recomputes the stage, and only
	 * stage 3 names the swarm monster picked from the seen time, type and id.
	 */
	private static void showSwarmFound() {
		if(BaitStore.activateBait(bait.id)) {
			updateBait();
						
			String swarmImageName = baitStage == 3 ? SpeciesData.getDisplayName(
				SpeciesData.pickSwarmMonster(bait.seenTime, bait.type, bait.id), true):null;
			String msg = "You found the swarm!";
			if(swarmImageName != null)
				msg += "\nSwarm: " + swarmImageName;
			msg += "\n\nHurry up! You have a limited time before the bait is consumed.";
			DialogHelper.showMessageDialog(msg, "Ok", null);
		}
	}
	
	/**
	 * For each of the four neighbour tiles the icon type is 2 when the region has no such tile, 1
	 * when its first family flag is false, and otherwise 0 with that index's party image. The four
	 * blocks differ only in the index, so a change must go into all of them. region must be set.
	 */
	public static void refreshRegionSlots() {
		RatingPair neighbor;
		boolean[] families;
		
		neighbor = region.getNeighborTile(0);
		String partyImage = null;
		int buttonType = 0;
		if(neighbor == null) buttonType = 2;
		else {
			families = BaitStore.getFamilies(neighbor);
			if(!families[0]) buttonType = 1;
			else {
				partyImage = SpeciesData.getPartyMonsterImage(0);
			}
		}
		MainActivity.setSlotIcon(0, buttonType, partyImage);

		neighbor = region.getNeighborTile(1);
		partyImage = null;
		buttonType = 0;
		if(neighbor == null) buttonType = 2;
		else {
			families = BaitStore.getFamilies(neighbor);
			if(!families[0]) buttonType = 1;
			else {
				partyImage = SpeciesData.getPartyMonsterImage(1);
			}
		}
		MainActivity.setSlotIcon(1, buttonType, partyImage);

		neighbor = region.getNeighborTile(2);
		partyImage = null;
		buttonType = 0;
		if(neighbor == null) buttonType = 2;
		else {
			families = BaitStore.getFamilies(neighbor);
			if(!families[0]) buttonType = 1;
			else {
				partyImage = SpeciesData.getPartyMonsterImage(2);
			}
		}
		MainActivity.setSlotIcon(2, buttonType, partyImage);

		neighbor = region.getNeighborTile(3);
		partyImage = null;
		buttonType = 0;
		if(neighbor == null) buttonType = 2;
		else {
			families = BaitStore.getFamilies(neighbor);
			if(!families[0]) buttonType = 1;
			else {
				partyImage = SpeciesData.getPartyMonsterImage(3);
			}
		}
		MainActivity.setSlotIcon(3, buttonType, partyImage);
	}
	
	/**
	 * Derives the stage from timestamps only. It is 0 without setTime, before setTime, after the
	 * bait's life, or after the seen window. It is 3 inside the seen window, 2 once
	 * getBaitDuration has passed since setTime, and 1 otherwise. Example with a 12-hour duration
	 * and set at T: unseen at T+13h gives 2; seen at T+20h, it gives 3 at T+20h10m and 0 at
	 * T+20h40m.
	 */
	public static int getBaitState(BaitRecord bait) {
		boolean active;
		
		Long swarmStart = bait.setTime;
		Long swarmDismiss = bait.seenTime;
		
		long now = System.currentTimeMillis();
		
		// a bait lasts 36 hours; once the swarm has seen the player it stays for 30 more minutes
		active = swarmStart != null && now >= swarmStart && now < swarmStart + 129600000L &&
			(swarmDismiss == null || swarmDismiss < swarmStart || now < swarmDismiss + 1800000L);
		
		// A seen time older than setTime counts as unseen, both here and in the active test.
		boolean visible = active && 
			swarmDismiss != null && swarmDismiss > swarmStart &&
			now >= swarmDismiss && now < swarmDismiss + 1800000L;
		boolean expiredInvisible = active && !visible &&
			now >= swarmStart + getBaitDuration();
		
		if(!active) return 0;
		if(visible) return 3;
		if(expiredInvisible) return 2;
		
		return 1;
	}
	
	/**
	 * Triggers the swarm once seeking is on, a swarm bait has arrived (stage 2) and the player is
	 * under 100 m from it. baitActive is tested before bait is dereferenced.
	 */
	public static void checkSwarmProgress() {
		if(seekingEnabled == null)
			loadSeekingFlag();
		
		if(seekingEnabled && baitActive && baitStage == 2 && bait.type.startsWith("swarm") &&
			GridMath.currentPoint.distanceTo(bait.position) < 100L) {
			
			showSwarmFound();
		}
	}
	
	/**
	 * Gets the cell indices by dividing the current point by the cell sizes with
	 * RoundingMode.DOWN, which truncates toward zero, so -0.3 and 0.3 cells both fall in cell 0.
	 * It stores the indices, kind and corner, enables the button and sets ready, and returns
	 * whether the cell or kind changed since the last call.
	 */
	public static boolean updateGridPosition() {
		boolean changed = false;
		
		long newX = GridMath.currentPoint.first.divide(GridMath.unitDegrees, 0, RoundingMode.DOWN).longValue();
		long newY = GridMath.currentPoint.second.divide(GridMath.lookupFactor(GridMath.currentPoint.first), 0, RoundingMode.DOWN).longValue();
		int newType = GridMath.currentPoint.kind;
		
		if(gridX == null || gridX.longValue() != newX || gridY == null || gridY.longValue() != newY || zoneType != newType)
			changed = true;
		
		gridX = newX;
		gridY = newY;
		zoneType = newType;
		originX = GridMath.unitDegrees.multiply(new BigDecimal(gridX.longValue()));
		originY = GridMath.lookupFactor(GridMath.currentPoint.first).multiply(new BigDecimal(gridY.longValue()));
		
		MainActivity.setButtonEnabled(true);
		
		ready = true;
		return changed;
	}
	
	/**
	 * Collects each spawn that is not yet active once it is within the catch distance, gives its
	 * reward and updates its marker, which counts as near within 60 m. The nearest spawn looked at
	 * is tracked: if it is beyond catch distance but within 200 m, playerPos.rank of its position
	 * goes to showSlotIcon, otherwise -1. With no spawns, the equalizer gets 201, just past that
	 * 200 m limit.
	 */
	public static void updateCatchableSpawns() {
		int catchDistance = getCatchDistance();
		
		RatingPair playerPos = GridMath.currentPoint;
		Long closestDistance = null;
		int closestIndex = -1;
		
		if(spawns != null) {
			
			for(int i = 0; i < spawns.length; i++) {
				Spawn spawn = spawns[i];
				if(spawn.active) continue;
				
				long distanceTo = playerPos.distanceTo(spawn.position);
				
				if(distanceTo <= catchDistance) {
					GameData.countSpawnCollected();
					GameData.markSpawnCollected(new RatingPair(originX, originY, GridMath.currentPoint.kind), getSeed(), getSeedSalt(), i);
					
					if(i < guaranteedSpawns) {
						int reward;
						// Example: a roll of 0.03 gives 3, 0.10 gives 2 because it is below 0.16 +
						// 0.04 = 0.20, and 0.5 gives 1.
						double roll = Math.random();
						if(roll < rarestChance.doubleValue()) reward = 3;
						else if(roll < rareChance.add(rarestChance).doubleValue()) reward = 2;
						else reward = 1;
						GameData.addCatchItems(reward);
						MainActivity.updateItemCount();
						DialogHelper.showToast(SpeciesData.catchItemKeyword + "s +" + reward);
					}
					else {
						JSONObject encounterSpecies = SpeciesData.pickRandomEncounter();
						Creature egg = SpeciesData.createEncounter(encounterSpecies, 1, 1, false, true, null, false);
						GameData.addEgg(egg.getSpeciesId(), egg.getLevel(), egg.getGender(), egg.getGene(), egg.getPersonality(), egg.isShiny(), egg.getEggCycles());
						DialogHelper.showToast("Obtained " + SpeciesData.eggKeyword + "!");
					}
					
					spawn.active = true;
				}
				
				// A spawn collected in this pass is drawn active at once and still counts in the
				// nearest-spawn search.
				MainActivity.showMarker(spawn, distanceTo <= 60L, spawn.active, i < 3 ? 0 : 1);
				
				if(closestDistance == null || distanceTo < closestDistance) {
					closestDistance = distanceTo;
					closestIndex = i;
				}
			}
			
			MainActivity.areaView.invalidateThrottled();
			
			if(closestIndex >= 0 && (closestDistance) > catchDistance && closestDistance <= 200L)
				closestIndex = playerPos.rank(spawns[closestIndex].position);
			else
				closestIndex = -1;
		}

		MainActivity.showSlotIcon(closestIndex);
		MusicPlayer.setEqualizerLevel(closestDistance == null?201:closestDistance.intValue(), catchDistance);
	}
	
	/**
	 * Walks the three mission slots. Expired ones end with the flag true. A non-cancelled slot
	 * within catch distance ends, with a reward if it was still on its mission. Any other slot has
	 * its marker drawn while inside the current cell, and it completes once returning with a
	 * duration of at least 5 seconds.
	 */
	public static void updateMissionSlots() {
		RatingPair position = GridMath.currentPoint;
		int distance = getCatchDistance();
		
		for(int i = 0; i < 3; i++) {
			MissionSlot slot = GameData.getMission(i);
			if(slot != null) {
				// missions expire after a week
				if(System.currentTimeMillis() - CalendarUtils.toMillis(slot.stats, slot.rank) >= 604800000L) {
					GameData.endMission(i, true);
					MainActivity.areaView.removeOverlay(i);
					continue;
				}
				
				BigDecimal balance = null;
				
				// Cancelled slots get no distance; the test below checks cancelled first, so the
				// null balance is never read.
				if(!slot.cancelled)
					balance = position.combine(slot.position);
				
				if(!slot.cancelled && balance.doubleValue() <= distance) {
					if(slot.onMission) {
						GameData.countMissionReturned();
						// The reward works as for item spawns: a level below guaranteedSpawns
						// gives one catch item, otherwise an egg.
						if(slot.level < guaranteedSpawns) {
							GameData.addCatchItem();
							MainActivity.updateItemCount();
						}
						else {
							JSONObject encounterSpecies = SpeciesData.pickRandomEncounter();
							Creature egg = SpeciesData.createEncounter(encounterSpecies, 1, 1, false, true, null, false);
							GameData.addEgg(egg.getSpeciesId(), egg.getLevel(), egg.getGender(), egg.getGene(), egg.getPersonality(), egg.isShiny(), egg.getEggCycles());
						}
					}

					GameData.endMission(i, false);
					MainActivity.areaView.removeOverlay(i);
				} else {
					if(isInBounds(slot.position)) {
						float mapX = GridMath.longitudeErrorPx(slot.position, gridY);
						float mapY = GridMath.latitudeErrorPx(slot.position, gridX);

						MainActivity.showSecondaryMarker(i, mapX, mapY, slot.imageName, true, slot.completed);
					}
					else {
						MainActivity.areaView.removeOverlay(i);
					}
					if(slot.returning && slot.duration >= 5000L) {
						GameData.completeMission(i);
					}
				}
			}
		}
		
		MainActivity.areaView.invalidateThrottled();
	}
	
	/**
	 * Highlights the nearest unbeaten trainer spawn within 60 m, and offers its battle only when
	 * GameData's team has at least six members. Otherwise, or without trainer spawns, it clears
	 * the highlight and the battle slot. Null entries are skipped.
	 */
	public static void updateNextSpawnUi() {
		
		RatingPair centerPoint = GridMath.currentPoint;

		if(meetingSpawns != null) {
			Long closestDistance = null;
			int closestIndex = -1;

			for(int i = 0; i < meetingSpawns.length; i++) {
				Spawn s = meetingSpawns[i];
				if(s == null || s.active) continue;
				
				long distance = centerPoint.distanceTo(s.position);
				
				if(closestDistance == null || distance < closestDistance) {
					closestDistance = distance;
					closestIndex = i;
				}
			}
			
			if(closestIndex >= 0 && closestDistance <= 60L) {
				Spawn closeSpawn = meetingSpawns[closestIndex];
				
				boolean teamReady = GameData.getTeam(true, true, true).length >= 6;
				MainActivity.areaView.highlightTile(closeSpawn.index, teamReady);
				
				if(teamReady)
					MainActivity.setBattleSelection(closeSpawn.species, closeSpawn.slot);
				else
					MainActivity.resetBattleSlot();
			}
			else {
				MainActivity.areaView.clearHighlight();
				MainActivity.resetBattleSlot();
			}
		}
		else {
			MainActivity.areaView.clearHighlight();
			MainActivity.resetBattleSlot();
		}
	}
	
	public static void updateMapMarker() {
		RatingPair centerPoint = GridMath.currentPoint;
		
		// Stores the mover nearest to the current point as the pending item.
		MainActivity.pendingItemId = MainActivity.areaView.findNearestMover(centerPoint);
	}
	
	/**
	 * Captures the current date and hour block, seeds a Random from them, and hands its output to
	 * newSeededRandom, which mixes in the grid cell. The int product wraps on overflow, and the +1
	 * keeps the value between 1 and Integer.MAX_VALUE. Both create methods draw from the same
	 * Random in this order, so swapping them or adding draws changes both layouts.
	 */
	public static void regenerateSpawns() {
		if(!ready) return;
		
		seed = CalendarUtils.getCurrentDate();
		seedSalt = CalendarUtils.getHourBlock();
		
		Random random = newSeededRandom(new Random(seed[0] * seed[1] * seed[2] * 100 + seedSalt).nextInt(Integer.MAX_VALUE) + 1L);
		
		createSpawns(random);
		createMeetingSpawns(random);
		
		updateNextSpawnUi();
	}
	
	/**
	 * region must be set. regionIndex picks the medal flag that decides the toggle icon, and the
	 * header shows the region's cache key and point count.
	 */
	public static void updateRegion() {
		regionIndex = region.getTypeIndex();
		MainActivity.countdownText.setText(AppUtils.capitalize(SpeciesData.regionKeyword) + " " + region.getCacheKey() + " - " + AppUtils.capitalize(SpeciesData.routeKeyword) + " " + region.getPointCount());
		MainActivity.setToggleIcon(ProgressStore.getCurrentMedals()[regionIndex]);
	}
	
	/**
	 * Re-reads the beaten flags of all trainer spawns: region trainers (slot -1) from GameData for
	 * this cell, date and hour, poster trainers from BaitStore by slot and species. Unbeaten ones
	 * get their encounter icon and beaten ones none. updateNextSpawnUi runs after each spawn, so
	 * the highlight follows the newest flags.
	 */
	public static void refreshSpawns() {
		if(meetingSpawns != null) {
			RatingPair pair = new RatingPair(originX, originY, GridMath.currentPoint.kind);
			
			for(int i = 0; i < meetingSpawns.length; i++) {
				Spawn spawn = meetingSpawns[i];
				if(spawn == null) continue;

				if(spawn.slot < 0) {
					spawn.active = GameData.isMeetingSpawnBeaten(pair, getSeed(), getSeedSalt(), spawn.species);
				}
				else {
					spawn.active = BaitStore.isRecorded(spawn.slot, spawn.species, new RatingPair(originX, originY, GridMath.currentPoint.kind));
				}

				BitmapDrawable image = null;
				if(!spawn.active) {
					int slotType = spawn.slot >= 0?spawn.slot:region.getTypeIndex();

					RegionMap.Encounter ec = region.newEncounter(slotType, spawn.species);
					SpeciesData.AppearanceOverride pc = ec.stats;
					if(pc != null && pc.icon != null)
						image = ImageLoader.getBitmapDrawableOpts(pc.icon, true);
				}
				MainActivity.showItemMarker(spawn, image, !spawn.active);
				updateNextSpawnUi();
			}
			
			MainActivity.areaView.invalidateThrottled();
		}
	}
	
	/**
	 * Creates getSpawnCount item spawns at random points inside the current cell. Each gets its
	 * collected flag for this cell, date and hour, its screen offsets and a tap handler that
	 * offers a mission. Each spawn takes two draws from random, in index order.
	 */
	private static void createSpawns(Random random) {
		if(!ready) return;
		
		int kind = GridMath.currentPoint.kind;

		RatingPair distanceRange = new RatingPair(originX, originY, kind);
		int[] currentDate = getSeed();
		int hourSlot = getSeedSalt();
		
		spawns = new Spawn[getSpawnCount()];
		
		for(int i = 0; i < spawns.length; i++) {
			Spawn spawn = new Spawn();
			spawn.index = i;
			
			BigDecimal rX = (BigDecimal.valueOf(random.nextDouble()));
			BigDecimal rY = (BigDecimal.valueOf(random.nextDouble()));
			
			// For kinds 3 and 4 the fraction is negated on the first axis, and for kinds 2 and 3
			// on the second. For a negative index such as gridX -5, fraction 0.4 gives -5.4 units,
			// which the truncating division in updateGridPosition maps back to cell -5.
			if(kind == 3 || kind == 4) {
				rX = rX.negate();
			}
			BigDecimal x = GridMath.unitDegrees.multiply(rX.add(new BigDecimal(gridX.longValue())));
			if(kind == 3 || kind == 2) {
				rY = rY.negate();
			}
			BigDecimal y = GridMath.lookupFactor(GridMath.currentPoint.first).multiply(rY.add(new BigDecimal(gridY.longValue())));
			spawn.active = GameData.isSpawnCollected(distanceRange, currentDate, hourSlot, i);
			
			spawn.position = new RatingPair(x, y);
			spawn.screenX = GridMath.longitudeErrorPx(spawn.position, gridY);
			spawn.screenY = GridMath.latitudeErrorPx(spawn.position, gridX);
			
			spawn.onClick = new BooleanAction() {
				@Override
				public boolean call() {
					// The handler uses the cell key, date and hour captured at creation, not the
					// current ones. It returns true while the spawn is uncollected, and the dialog
					// only shows when a mission slot is free.
					boolean collected = GameData.isSpawnCollected(distanceRange, currentDate, hourSlot, spawn.index);
					
					if(!collected && GameData.findFreeMissionSlot() >= 0) {
						String message = "You can try to reach this item yourself, or you can send one of your " +
								AppUtils.toLowerLocale(SpeciesData.monsterKeyword) + "s in mission to retrieve it.\n\n" +
								"A mission could take a long time, and your " + AppUtils.toLowerLocale(SpeciesData.monsterKeyword) +
								" will have to recover for a bit afterwards.\n" +
								"Do you want to start a mission?";

						DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(message, "Yes!", "No...");
						builder.setTitle("Sparkling Lost Item").setPositiveStyleDefault().setPositiveAction(new Action() {
							@Override
							public void call() {
								openMissionChooser(distanceRange, spawn.index, spawn.position);
							}
						}).show2();
					}
					
					return !collected;
				}
			};
			
			MainActivity.showMarker(spawn, spawn.active, spawn.active, spawn.index >= 3 ? 1 : 0);
			
			spawns[i] = spawn;
		}
		
		MainActivity.areaView.invalidateThrottled();
	}
	
	/**
	 * Creates trainer spawn index in meetingSpawns. With pos null it is a region trainer: its
	 * position comes from random, its beaten flag from GameData, and its slot stays -1. Otherwise
	 * pos holds the slot, the species and 1 for beaten; the position comes from savedRandom and is
	 * moved toward position, the bait, when more than 60 m away. The encounter uses the spawn's
	 * slot, or the region's type index for slot -1.
	 */
	private static void createSpawn(int index, Random random, int species, Random savedRandom, final int[] pos, final RatingPair position) {
		Spawn spawn = new Spawn();
		spawn.index = index;

		int kind = GridMath.currentPoint.kind;
		
		if(pos == null) {
			BigDecimal rX = (BigDecimal.valueOf(random.nextDouble()));
			BigDecimal rY = (BigDecimal.valueOf(random.nextDouble()));

			spawn.species = species;

			spawn.active = GameData.isMeetingSpawnBeaten(new RatingPair(originX, originY, kind), getSeed(), getSeedSalt(), spawn.species);

			if(kind == 3 || kind == 4) {
				rX = rX.negate();
			}
			BigDecimal x = GridMath.unitDegrees.multiply(rX.add(new BigDecimal(gridX.longValue())));
			if(kind == 3 || kind == 2) {
				rY = rY.negate();
			}
			BigDecimal y = GridMath.lookupFactor(GridMath.currentPoint.first).multiply(rY.add(new BigDecimal(gridY.longValue())));

			spawn.position = new RatingPair(x, y);
		}
		else {
			BigDecimal rX = (BigDecimal.valueOf(savedRandom.nextDouble()));
			BigDecimal rY = (BigDecimal.valueOf(savedRandom.nextDouble()));
			
			spawn.slot = pos[0];
			spawn.species = pos[1];
			spawn.active = pos[2] == 1;

			if(kind == 3 || kind == 4) {
				rX = rX.negate();
			}
			BigDecimal x = GridMath.unitDegrees.multiply(rX.add(new BigDecimal(gridX.longValue())));
			if(kind == 3 || kind == 2) {
				rY = rY.negate();
			}
			BigDecimal y = GridMath.lookupFactor(GridMath.currentPoint.first).multiply(rY.add(new BigDecimal(gridY.longValue())));

			RatingPair candidate = new RatingPair(x, y, kind);
			BigDecimal distanceTest = position.combine(candidate);
			// trainers too far from the bait are pulled towards it
			if(distanceTest.doubleValue() > 60.0) {
				// A candidate farther than 60 m from the bait is replaced by the
				// GridMath.destinationPoint between the bait and the candidate.
				RatingPair destinationPoint = GridMath.destinationPoint(position, candidate,
					Math.min(40.0, Math.max(40.0, distanceTest.doubleValue() / 10.0)) / distanceTest.doubleValue());
				x = destinationPoint.first;
				y = destinationPoint.second;
			}

			spawn.position = new RatingPair(x, y);
		}

		int slot = spawn.slot;

		if (slot < 0) {
			slot = region.getTypeIndex();
		}

		final RegionMap.Encounter enc = region.newEncounter(slot, spawn.species);
		SpeciesData.AppearanceOverride pc = enc.stats;
		BitmapDrawable image = null;
		if(pc != null && pc.icon != null)
			image = ImageLoader.getBitmapDrawableOpts(pc.icon, true);

		spawn.screenX = GridMath.longitudeErrorPx(spawn.position, gridY);
		spawn.screenY = GridMath.latitudeErrorPx(spawn.position, gridX);

		// Builds the team dialog: the title from the species key and override name, the text after
		// "Level: ~" from getHash, and times beaten from enc.level. Progress is level*100 over
		// computeLevelFloor; level 3 with a floor of 12 gives 25%. The team is shown only after it
		// has been beaten at least once.
		spawn.onClick = new BooleanAction() {
			@Override
			public boolean call() {
				LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
				RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.team, null);

				ImageView iv = (ImageView)layout.findViewById(R.id.team_preview);
				TextView name = (TextView)layout.findViewById(R.id.team_bait_name);
				TextView levels = (TextView)layout.findViewById(R.id.team_level_range);
				TextView progress = (TextView)layout.findViewById(R.id.team_desc);
				ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.team_progress_bar);
				TextView monster = (TextView)layout.findViewById(R.id.team_monster);
				LinearLayout petsView = (LinearLayout)layout.findViewById(R.id.team_pets);

				String dialogTitle = enc.speciesKey;
				SpeciesData.AppearanceOverride info = enc.stats;
				if(info != null) {
					if(info.name != null)
						dialogTitle += ", " + enc.stats.name;
					String dialogImageFile = enc.stats.image;
					BitmapDrawable preview = null;
					if(dialogImageFile != null)
						preview = ImageLoader.getBitmapDrawableSized(dialogImageFile, AppUtils.dpToPx(80), -1);
					if(preview != null) {
						iv.setImageDrawable(preview);
						iv.setVisibility(View.VISIBLE);
					}
				}
				name.setText(dialogTitle);

				String str = "Level: ~" + enc.getHash();
				levels.setText(str + "\nTimes beaten: " + enc.level);

				int totalMaxLevel = enc.computeLevelFloor();
				
				str = "Training progress: " + (enc.level * 100 / totalMaxLevel) + "%";
				progress.setText(str);

				progressBar.setMax(totalMaxLevel);
				progressBar.setProgress(enc.level);

				if (enc.level > 0) {
					// only the last team member holding an item keeps it
					boolean hasMerc = false;
					// Walking from the last member back means the first holder met keeps its item
					// and every earlier one loses it.
					for (int i2 = enc.getMonsters().length - 1; i2 >= 0; i2--) {
						Creature pet = enc.getMonsters()[i2];
						if (hasMerc) {
							if (pet.getHeldItem() != null) {
								pet.setHeldItem(null);
							}
						} else if (pet.getHeldItem() != null) {
							hasMerc = true;
						}
					}
					monster.setVisibility(View.VISIBLE);
					TeamViews.populateLayout(petsView, enc.getMonsters());
				}

				DialogHelper.showViewDialog(null, layout, "Ok", null);
				return true;
			}
		};
		
		MainActivity.showItemMarker(spawn, image, !spawn.active);
		
		meetingSpawns[index] = spawn;
	}
	
	/**
	 * Rebuilds meetingSpawns: the region's trainers for this date and hour, drawn with random,
	 * then any poster trainers. Poster samples are cached in BaitStore per setTime and cell, and
	 * picked and stored on first use, so later rebuilds reuse them. Their positions come from a
	 * Random seeded with setTime, so they depend only on setTime and the order of the samples.
	 */
	private static void createMeetingSpawns(Random random) {
		if(!ready) return;
		
		int[] zone = region.pickPair(getSeed(), getSeedSalt());

		final int baseCount = zone.length;
		
		int[][] poMaterial = null;
		
		// an arrived meeting poster adds trainers around the bait
		if(baitActive && baitStage > 1 && bait.type.startsWith("meeting")) {
			RatingPair key = new RatingPair(originX, originY, GridMath.currentPoint.kind);
			poMaterial = BaitStore.getTrainers(bait.setTime, key);
			if(poMaterial == null) {
				// The type has the form meeting-family-level. For meeting-reg-25, characters 8 to
				// 10 give reg and the rest from 12 gives 25, which is passed as the sample slot.
				boolean minorFaction = bait.type.substring(8, 11).equalsIgnoreCase("loc");
				int slot = Integer.parseInt(bait.type.substring(12));
				poMaterial = region.pickSamples(slot, bait.setTime, minorFaction);
				BaitStore.setTrainers(poMaterial, key);
			}
		}

		int extraCount = poMaterial == null? 0:poMaterial.length;
		meetingSpawns = new Spawn[baseCount + extraCount];
		
		for(int i = 0; i < baseCount; i++) {
			createSpawn(i, random, zone[i], null, null, null);
		}
		
		if(poMaterial != null) {
			Random savedRandom = new Random(bait.setTime.longValue());
			for(int i = 0; i < poMaterial.length; i++) {
				int[] pos = poMaterial[i];
				// A null sample leaves its meetingSpawns entry null, which is why the readers of
				// that array skip nulls.
				if(pos == null) continue;
				createSpawn(baseCount + i, null, -1, savedRandom, pos, bait.position);
			}
		}
		else {
			// Without poster trainers, tiles 2 to 4 are removed from the area view.
			MainActivity.areaView.removeTile(2);
			MainActivity.areaView.removeTile(3);
			MainActivity.areaView.removeTile(4);
		}
		
		MainActivity.areaView.invalidateThrottled();
	}
	
	/**
	 * Opens the 61.5-second swarm window; startTime must be on the elapsedRealtime clock.
	 */
	public static void setSwarmStart(long startTime) {
		swarmStartTime = startTime;
	}

	/**
	 * Rebuilds the region with its neighbourhood for the current point. It returns true when there
	 * was no region before or when the center's corner or kind differs, and the region grid gets
	 * the new region either way.
	 */
	public static boolean updateRegionData() {
		RegionMap baseRegion = buildRegionWithOptions(GridMath.currentPoint, true, true);
		boolean changed = region == null || region.center.first.compareTo(baseRegion.center.first) != 0 ||
			region.center.second.compareTo(baseRegion.center.second) != 0 ||
			region.center.kind != baseRegion.center.kind;
		
		region = baseRegion;
		
		regionLoaded = true;

		MainActivity.regionGrid.setRegionData(region);
		
		return changed;
	}

	/**
	 * Clears the map views, calls reset, then runs the update methods on the cleared state. With
	 * spawns and meetingSpawns null they hide the slot icon, set the equalizer to 201 and clear
	 * the highlights; with ready false, refreshBaitUi turns the toggle off. It then restores the
	 * placeholder texts, the backdrop colour and the notification.
	 */
	public static void resetUi() {
		MainActivity.fieldView.resetTile();
		MainActivity.areaView.clearBadges();

		MainActivity.areaView.clearAll();

		for(View v : MainActivity.regionGrid.getPagesList()) {
			RegionMapView RegionMapView = (RegionMapView)v;
			RegionMapView.reset();
		}
		BaitManager.reset();
		for(int i = 0; i < 4; i++)
			MainActivity.setSlotIcon(i, 0, null);

		MainActivity.resetAreaMarkers();
		MainActivity.resetAreaItemMarkers();
		MainActivity.resetAreaSecondaryMarkers();
		MainActivity.resetAreaMonsterMarkers();
		updateCatchableSpawns();
		BaitManager.updateMapMarker();
		BaitManager.updateNextSpawnUi();
		refreshBaitUi();
		MusicPlayer.pickRandomTrack();
		MusicPlayer.startPlayback();

		MainActivity.setButtonEnabled(false);
		MainActivity.countdownText.setText(AppUtils.capitalize(SpeciesData.regionKeyword) + " ? - " + AppUtils.capitalize(SpeciesData.routeKeyword) + " ?");
		MainActivity.versionText.setText("Family ?");
		Drawable wd = MainActivity.collectionBackdrop.getBackground().mutate();
		((GradientDrawable) wd).setColor(Color.parseColor("#c8fdce"));
		MainActivity.collectionBackdrop.setBackgroundDrawable(wd);
		MainActivity.sideIcon.setVisibility(View.INVISIBLE);
		MainActivity.collectionCircleView.clearCollection();
		MainActivity.collectionLayout.setOnClickListener(null);

		SpeciesData.clearCurrent();

		MainActivity.updateGpsStatus();

		LocationService j = MainActivity.locationService;
		if(j != null) {
			j.resetNotification();
		}
	}

	public static void refreshBaitUi() {
		MainActivity.setMenuButtonsEnabled(false);
		// ready is tested first, so the medal array is not indexed with regionIndex -1 after
		// reset.
		MainActivity.setToggleIcon(ready && ProgressStore.getCurrentMedals()[regionIndex]);
	}
	
	/**
	 * Lists the bait kinds the inventory holds, matched by display name, sorted by name, with
	 * their counts. Display names map to keys: generic food to swarm, each type's food to
	 * swarm-type, and the posters to meeting-loc and meeting-reg. A swarm bait stores its key
	 * directly; a poster first asks for a level and stores meeting-family-level, the form
	 * createMeetingSpawns and showBaitStatus parse. After a successful store the game is saved,
	 * updateBait resyncs and onBaitSet runs.
	 */
	public static void showBaitPicker(final BaitRecord bait, final Action onBaitSet) {
		List<String> typeNames = SpeciesData.getTypeNames();
		List<String> baitNames = new ArrayList<>();
		Map<String, String> baitKeys = new HashMap<>();
		
		String genericBait = SpeciesData.monsterKeyword + " " + AppUtils.capitalize(SpeciesData.foodKeyword);
		baitNames.add(genericBait);
		baitKeys.put(genericBait, "swarm");
		
		for(String typeName : typeNames) {
			String typedBait = SpeciesData.getNameParts(typeName)[0] + " " + AppUtils.capitalize(SpeciesData.foodKeyword);
			baitNames.add(typedBait);
			baitKeys.put(typedBait, "swarm-" + typeName);
		}
		
		baitNames.add("Local Meeting poster");
		baitKeys.put("Local Meeting poster", "meeting-loc");
		baitNames.add("Regional Meeting poster");
		baitKeys.put("Regional Meeting poster", "meeting-reg");
		
		Map<?, ?> inventory = GameData.getItems();
		List<Object> ownedKeys = inventory != null ? new ArrayList<Object>(inventory.keySet()) : null;
		
		List<String> ownedNames = new ArrayList<>();
		if(ownedKeys != null) {
			for(int i = 0; i < ownedKeys.size(); i++) {
				// Inventory keys are cast to String, so the inventory map needs String keys.
				String ownedName = (String)ownedKeys.get(i);
				if(baitNames.contains(ownedName))
					ownedNames.add(ownedName);
			}
		}
		
		int size = ownedNames.size();
		if(size > 0) {
			Collections.sort(ownedNames);
			List<ChoiceItem> choiceItems = new ArrayList<>();
			Action[] baitActions = new Action[size];
			for(int i = 0; i < size; i++) {
				final String baitName = ownedNames.get(i);
				final String baitKey = baitKeys.get(baitName);
				choiceItems.add(new ChoiceItem(baitName, baitName + " (" + inventory.get(baitName) + ")"));
				
				baitActions[i] = new Action() {
					@Override
					public void call() {
						if(baitKey.startsWith("meeting")) {
							final RegionMap baitRegion = buildDefaultRegion(bait.position);
							final boolean local = baitKey.substring(8, 11).equalsIgnoreCase("loc");
							// Levels are offered in steps of 5, from 5 up to five above the
							// player's level with a cap of 100, and only where the region counts
							// species at that level. Example: player level 12 gives a cap of 17
							// and candidates 5, 10 and 15.
							int maxLevel = Math.min(100, GameData.getPlayerLevel() + 5);
							
							List<Integer> levels = new ArrayList<>();
							SparseIntArray counts = baitRegion.countSpecies(local);
							for(int level = 5; level <= maxLevel; level += 5) {
								if(counts.get(level, 0) > 0)
									levels.add(level);
							}
							
							int count = levels.size();
							String[] labels = new String[count];
							Action[] levelActions = new Action[count];
							for(int j = 0; j < count; j++) {
								final int level = levels.get(j);
								int available = counts.get(level, 0);
								// A level with fewer than 3 species shows how many there are, for
								// example "Level ~10 (Only 2)".
								labels[j] = "Level ~" + level + (available >= 3 ? "" : " (Only " + available + ")");
								
								levelActions[j] = new Action() {
									@Override
									public void call() {
										// A negative return means the bait was not stored and
										// nothing else happens; otherwise the value seeds the
										// trainer sample.
										long trainerSeed = BaitStore.setLastBait(baitKey + "-" + level, baitName, bait.id);
										if(trainerSeed >= 0L) {
											BaitStore.setTrainers(baitRegion.pickSamples(level, trainerSeed, local), bait.id);
											GameData.save();
											updateBait();
											onBaitSet.call();
										}
									}
								};
							}
							DialogHelper.showItemsDialog("What level should the " + SpeciesData.trainerNpcKeyword + "s be?", labels, levelActions, null);
							return;
						}
						
						if(BaitStore.setLastBait(baitKey, baitName, bait.id) >= 0L) {
							GameData.save();
							updateBait();
							onBaitSet.call();
						}
					}
				};
			}
			
			DialogHelper.showChoiceDialog("Choose bait", new EntryListAdapter(choiceItems, AppUtils.dpToPx(6)), baitActions, null);
			return;
		}
		
		DialogHelper.showTimedMessage("No baits available", 2000L);
	}
	
	/**
	 * Lists the team from GameData with a subtitle and colour for each pet. Tapping sends the pet
	 * through sendOnMission; a slow pet first needs a confirmation, whose negative button reopens
	 * this chooser.
	 */
	private static void showMissionChooser(final RatingPair centerPoint, final int index, final RatingPair position) {
		final Pet[] pets = GameData.getTeam(true, true, true);
		if(pets.length > 0) {
			List<ChoiceItem> choiceItems = new ArrayList<>();
			Action[] petActions = new Action[pets.length];
			for(int i = 0; i < pets.length; i++) {
				final Pet pet = pets[i];
				
				int affinityTier = pet.getAffinityTier();
				float colorHue;
				String label = "";
				if(affinityTier < 0 && !CalendarUtils.isInYearRange()) {
					label = "Too slow for a mission";
				}
				else {
					label = AppUtils.getModeLabel(affinityTier);
				}
				// The hue falls 45 degrees per tier below 3: tier 3 gives 186, tier 0 gives 51 and
				// tier -1 gives 6.
				colorHue = 186.0f - (180f * (3 - affinityTier)) / 4;
				
				int clr = ColorUtils.HSLToColor(new float[]{colorHue, 0.78f, 0.47f});
				
				ChoiceItem item = new ChoiceItem(pet.getIconName(), pet.getName())
					.setSubtitle(label, clr)
					.setEnabled(affinityTier >= 0 || CalendarUtils.isInYearRange());
				
				if(!pet.isEgg()) {
					item = item.setDetails(pet.getLevel(), pet.getGender(), pet.isShiny(), pet.getHeldItem());
				}

				choiceItems.add(item);
				
				petActions[i] = new Action() {
					@Override
					public void call() {
						// The handler repeats the slowness test, so it asks for confirmation
						// whenever it runs for a slow pet.
						if(affinityTier < 0 && !CalendarUtils.isInYearRange()) {
							String p = "he";
							if(pet.getGender() == 1)
								p = "she";
							String msg = "Are you sure?\n" + pet.getName() + " is still slow, you should wait until " + p + "'s more ";
							// A training hint of 0 selects the grown-up wording; any other value
							// selects the attachment wording.
							if(pet.getTrainingHint() == 0) msg += "grown up";
							else msg += "attached to you";
							msg += "...";

							String positive = "Send anyway";
							String negative = "Maybe someone else...";

							DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(msg, positive, negative);
							builder.setPositiveStyleDanger().setPositiveAction(new Action() {
								@Override
								public void call() {
									sendOnMission(centerPoint, index, position, pet);
								}
							}).setNegativeAction(new Action() {
								@Override
								public void call() {
									openMissionChooser(centerPoint, index, position);
								}
							}).show2();
						}
						else
							sendOnMission(centerPoint, index, position, pet);
					}
				};
			}
			
			EntryListAdapter listAdapter = new EntryListAdapter(choiceItems, 0);
			DialogHelper.showChoiceDialog("Which one will go on a mission?\nChoose wisely!", listAdapter, petActions, null);
		}
		else
			DialogHelper.showTimedMessage("There's no one available in your team to go on a mission at the moment.", 2000L);
	}
	
	/**
	 * Returns data for an active swarm bait only while the seen window tested below is open, with
	 * the current distance to the bait; otherwise null.
	 */
	public static BaitInfo getSwarmInfo() {
		if(baitActive) {
			String type = bait.type;
			if(type != null && type.startsWith("swarm")) {
				Long swarmDismiss = bait.seenTime;
				
				long now = System.currentTimeMillis();
		
				// the swarm stays for 30 minutes after it has seen the player
				if(swarmDismiss != null && now >= swarmDismiss && now < swarmDismiss + 1800000L) {
					long distance = GridMath.currentPoint.distanceTo(bait.position);
					return new BaitInfo(swarmDismiss, type, distance, bait.id);
				}
			}
		}
		return null;
	}
	
	private static long getBaitDuration() {
		// Time from setting a bait until stage 2: 12 minutes when isInYearRange holds, otherwise
		// 12 hours.
		return CalendarUtils.isInYearRange() ? 720000L:43200000L;
	}
	
	/**
	 * Shows the status dialog for a swarm or meeting bait at the given stage. Swarm types are
	 * swarm or swarm-type. Meeting types are meeting-family-level as written by showBaitPicker, so
	 * meeting-loc-15 gives loc and 15. An unknown family or a null name part shows nothing.
	 */
	public static void showBaitStatus(int state, BaitRecord bait) {
		String type = bait.type;
		String imageName = null;
		String movementDeltaLabel = null;

		if (type.startsWith("swarm")) {
			if (type.equalsIgnoreCase("swarm")) {
				movementDeltaLabel = SpeciesData.monsterKeyword + " " + AppUtils.capitalize(SpeciesData.foodKeyword);
			} else {
				// Keeps the text after the first hyphen, so swarm-fire gives fire.
				type = type.substring(type.indexOf("-") + 1);
				imageName = SpeciesData.getNameParts(type)[0];
				if (imageName != null) {
					movementDeltaLabel = imageName + " " + AppUtils.capitalize(SpeciesData.foodKeyword);
				}
			}
			if (movementDeltaLabel != null) {
				long diff;
				if (state == 1) {
					diff = bait.setTime + BaitManager.getBaitDuration() - System.currentTimeMillis();
					String msg = "A bait has been set.\n\nBait used: " + movementDeltaLabel + "\nA swarm will arrive in:\n"
							+ CalendarUtils.formatDuration(diff);
					DialogHelper.showMessageDialog(msg, "Ok", null);
				} else if (state == 2) {
					diff = bait.setTime + 129600000L - System.currentTimeMillis();
					String msg = "The swarm is here! Hurry up!\n" +
						"Bait used: " + movementDeltaLabel + "\n\n" +
						"Attention: the swarm will start dispersing once they see you, so you'll have a limited time.\n" +
						"Otherwise, the effects of the bait will naturally expire in:\n"
						+ CalendarUtils.formatDuration(diff);
					DialogHelper.showMessageDialog(msg, "Ok", null);
				} else if (state == 3) {
					String swarmSubjectLabel = SpeciesData.getDisplayName(SpeciesData.pickSwarmMonster(bait.seenTime, bait.type, bait.id), true);
					long distance = GridMath.currentPoint.distanceTo(bait.position);
					// Example: 40 m from the bait gives round(60/95 * 100) = 63%.
					long chance = Math.round(BaitManager.timeFraction(distance) * 100.0);

					String distanceDelta;
					// Option index 0 means metric.
					if (GameData.getOptionIndex(OptionsActivity.measureSystemKey) == 0)
						distanceDelta = distance + "mt\n";
					else
						distanceDelta = AppUtils.metersToFeet(distance) + "ft\n";

					// Counts down to 30 minutes after the seen time.
					diff = bait.seenTime + 1800000L - System.currentTimeMillis();

					String mgs = "The swarm has started dispersing after seeing you!\nHurry up!\n\n" +
						"Bait used: " + movementDeltaLabel + "\n" +
						"Swarm: " + swarmSubjectLabel + "\n" +
						"Distance from bait: " + distanceDelta +
						"Chances to encounter: " + chance + "%\n\nThe bait will be consumed in:\n"
						+ CalendarUtils.formatDuration(diff);

					DialogHelper.showMessageDialog(mgs, "Ok", null);
				}
			}
		} else if (type.startsWith("meeting")) {
			// "meeting".length() is 7, so this takes characters 8 to 10, and the level is read
			// from character 12 on.
			String familyLabel = type.substring("meeting".length() + 1, "meeting".length() + 4);
			int level = Integer.parseInt(type.substring("meeting".length() + 5));

			String niceType = null;
			if (familyLabel.equalsIgnoreCase("loc")) {
				niceType = "Local Lv. ~" + level + " Meeting poster";
			} else if (familyLabel.equalsIgnoreCase("reg")) {
				niceType = "Regional Lv. ~" + level + " Meeting poster";
			}

			if (niceType != null) {
				long diff;
				String msg = null;
				if (state == 1) {
					diff = bait.setTime + BaitManager.getBaitDuration() - System.currentTimeMillis();

					msg = "A bait has been set.\n\nBait used: " + niceType + "\nSome " + SpeciesData.trainerNpcKeyword + "s should arrive in:\n"
							+ CalendarUtils.formatDuration(diff);

					DialogHelper.showMessageDialog(msg, "Ok", null);
				} else if (state > 1) {
					diff = bait.setTime + 129600000L - System.currentTimeMillis();
					msg = "The meeting has begun, the " + SpeciesData.trainerNpcKeyword + "s are here!\n" +
							"Bait used: " + niceType + "\n\n" +
							"The meeting will end when all the trainers have left, or in:\n"
							+ CalendarUtils.formatDuration(diff);

					DialogHelper.showMessageDialog(msg, "Ok", null);
				}
			}
		}
	}
	
	/**
	 * Package-level entry point used by the dialog callbacks; it only forwards to the private
	 * method, as the two below do too.
	 */
	static void openMissionChooser(RatingPair centerPoint, int index, RatingPair position) {
		showMissionChooser(centerPoint, index, position);
	}
	
	static void sendOnMission(RatingPair pair1, int index, RatingPair position, Pet pet) {
		startMission(pair1, index, position, pet);
	}
	
	static void onSwarmFound() {
		showSwarmFound();
	}
	
	/**
	 * Cell-seeded Random with value 0.
	 */
	public static Random newRandom() {
		return newSeededRandom(0L);
	}

	/**
	 * Combines the current cell's corner, the current point and value in GridMath.seedForQuadrant.
	 * gridX and gridY must be set, or unboxing throws NullPointerException.
	 */
	public static Random newSeededRandom(long value) {
		BigDecimal x = GridMath.unitDegrees.multiply(new BigDecimal(gridX.longValue()));
		BigDecimal y = GridMath.lookupFactor(GridMath.currentPoint.first).multiply(new BigDecimal(gridY.longValue()));
		
		return GridMath.seedForQuadrant(x, y, GridMath.currentPoint.first, GridMath.currentPoint.second, value);
	}
	
	public static SlotBank getSpeciesTable() {
		// Species table kept by the current region; region must be set.
		return region.labelSource;
	}

	public static int[] getSeed() {
		// Date saved by the last regeneration, or today's date when none is saved.
		return seed != null? seed:CalendarUtils.getCurrentDate();
	}

	public static int getSeedSalt() {
		// -1, set by reset, marks no saved hour block.
		return seedSalt >= 0? seedSalt:CalendarUtils.getHourBlock();
	}
	
	public static int getCatchDistance()
	{
		// Catch radius in metres: 30 inside a swarm window, otherwise 8.
		return isSwarmActive() ? 30 : 8;
	}
	
	private static int getSpawnCount() {
		return SpeciesData.isSpecialDay() ? guaranteedSpawns + bonusSpawns : guaranteedSpawns;
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name, and the launcher icon is used then.
	 */
	public static int getDrawableId(String icon) {
		int id = MainActivity.instance.getResources().getIdentifier(icon, "drawable", MainActivity.instance.getPackageName());
		if(id <= 0) id = R.drawable.ic_launcher;
		return id;
	}
	
	/**
	 * Milliseconds left in the swarm window, 0 outside it.
	 */
	public static long getSwarmRemainingTime() {
		if(!isSwarmActive())
			return 0l;
		return (swarmStartTime + 61500L) - SystemClock.elapsedRealtime();
	}

	/**
	 * Value holder built by getSwarmInfo; its fields are package-private.
	 */
	public static class BaitInfo {
		Long startTime;
		String speciesName;
		Long endTime;
		RatingPair position;

		public BaitInfo(Long startTime, String speciesName, Long endTime, RatingPair position) {
			this.startTime = startTime;
			this.speciesName = speciesName;
			this.endTime = endTime;
			this.position = position;
		}
	}
	/**
	 * Shared by item spawns and trainer spawns. species and slot are used only for trainers, where
	 * slot -1 marks a region trainer rather than a poster one; active means collected or beaten.
	 */
	public static class Spawn {
		public int index;
		/**
		 * Screen offsets from GridMath for the current cell, computed when the spawn is created.
		 */
		public float screenX;
		public float screenY;
		public RatingPair position;
		public boolean active;
		public int species;
		public BooleanAction onClick;
		public int slot = -1;
	}
	
	/**
	 * Read by updateMissionSlots: stats and rank give the start time through
	 * CalendarUtils.toMillis, level chooses the reward, returning with a duration of at least 5000
	 * ms completes the mission, and cancelled skips the distance check.
	 */
	public static class MissionSlot {
		public RatingPair position;
		public boolean onMission;
		public boolean available;
		public int[] stats;
		public int rank;
		public String speciesName;
		public boolean returning;
		public boolean completed;
		public long duration;
		public boolean cancelled;
		public int level;
		public String imageName;
	}
	
}
