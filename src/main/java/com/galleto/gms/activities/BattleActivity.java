/*
 * Runs the game's battle screen as a fragment. Static setters record the next battle's title,
 * level, background, saved map encounter and resume flag, and setPendingFlag marks a battle as
 * waiting. startPendingBattle then picks one of four flows: a region leader or final-region
 * challenge, a saved map encounter, a wild battle with the player's team, or a gift creature when
 * the team is empty. Leader, round and map fights build a BattleSession, ManualBattle or
 * AutoBattle according to the npcBattleKey option, advance it through the action button or on
 * their own, and turn the returned FightStats into a result dialog plus stored progress. Most of
 * the state is static, so it is shared by every instance and is cleared again by onCreateView and
 * resetBattleState.
 */
package com.galleto.gms.activities;

import app.map.view.RegionMapView;

import app.battle.AutoBattle;
import app.battle.BattleRunner;
import app.battle.BattleSession;
import app.battle.ManualBattle;

import app.core.BaitManager;
import app.core.DialogHelper;
import app.core.EncounterSlots;
import app.core.GridMath;
import app.core.ImageLoader;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import app.bait.BaitStore;
import app.bait.GameData;
import app.bait.ProgressStore;

import app.cards.Action;
import app.cards.AppUtils;
import app.cards.Creature;
import app.cards.DebouncedClickListener;
import app.cards.FightHelper;
import app.cards.GeoLocation;
import app.cards.IntCallback;
import app.cards.Pet;
import app.cards.RegionMap;
import app.cards.SlotBank;
import app.cards.TeamViews;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

public class BattleActivity extends Fragment {
	/**
	 * Static so that the static clearBattleArea can reach it; it stays null until onCreateView has
	 * run, so clearBattleArea called before that throws a NullPointerException.
	 */
	private static LinearLayout battleArea;
	Button actionButton;
	Button continueButton;
	/**
	 * savedRound, savedIndices, savedMode and savedSetup hold -1 or null when no map encounter is
	 * saved, and startPendingBattle treats any one of those values as "no saved encounter".
	 */
	private static int savedRound;
	private static int savedSlot;
	/**
	 * Set by setPendingFlag and cleared by startPendingBattle, so each set starts at most one
	 * battle.
	 */
	private static boolean pendingFlag;
	/**
	 * Checked before the saved encounter, so a resume request wins when both are set.
	 */
	private static boolean resumeFlag;
	/**
	 * battleTitle and battleLevel are handed unchanged to every battle runner and to storeCreature
	 * for the gift creature.
	 */
	private static String battleTitle;
	private static int battleLevel;
	/**
	 * Null selects the built-in background drawable instead of a loaded image.
	 */
	private static String backgroundName;
	private static int savedMode;
	/**
	 * A negative savedSlot is not a "none" marker; showEncounterDialog reads it as "use the
	 * setup's type index".
	 */
	private static int[] savedIndices;
	private static RegionMap savedSetup;
	// Battle slots and message.
	private HorizontalScrollView slotScroller;
	/**
	 * Indexed [side][0..5]: side 0 comes from the left container and side 1 from the right one,
	 * and both use the same six view ids. The array is passed to each battle runner.
	 */
	private ImageView[][] slotImages;
	private RelativeLayout messageLayout;
	private TextView messageText;
	private RelativeLayout rootLayout;
	private FragmentActivity hostActivity;
	/**
	 * Mirrors the continue button's enabled state; setButtonsEnabled keeps the two in step.
	 */
	public boolean buttonsEnabled;

	/**
	 * onCreateView resets these values to null and -1, so they must be set after the view exists
	 * or they are lost.
	 */
	public static void setBattleTitle(String title, int level)
	{
		battleTitle = title;
		battleLevel = level;
	}

	public static void setBackgroundName(String bg)
	{
		backgroundName = bg;
	}

	/**
	 * A saved encounter counts only when round >= 0, mode >= 0 and both setupIds and setup are
	 * non-null; slot may be -1 so that the encounter index comes from setup.getTypeIndex().
	 */
	public static void setSavedEncounter(int round, int slot, int[] setupIds, int mode, RegionMap setup)
	{
		savedRound = round;
		savedSlot = slot;
		savedIndices = setupIds;
		savedMode = mode;
		savedSetup = setup;
	}

	public static void setResumeFlag()
	{
		resumeFlag = true;
	}

	/**
	 * Valid only after onCreateView has assigned battleArea.
	 */
	public static void clearBattleArea()
	{
		battleArea.removeAllViews();
	}

	/**
	 * Converts dp to pixels with this fragment's resources, so it needs the fragment to be
	 * attached. Callers use 32 for the background tile and 80 for the encounter icon.
	 */
	private int toPixels(final int val)
	{
		return AppUtils.dpToPxWith(val, this.getResources());
	}

	/**
	 * Creates the view and sets private vars.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.hostActivity = super.getActivity();
		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// view itself.
		this.rootLayout = (RelativeLayout)inflater.inflate(2131492893, container, false);

		this.slotScroller = (HorizontalScrollView) this.rootLayout.findViewById(2131296384);
		battleArea = (LinearLayout) this.rootLayout.findViewById(2131296365);
		this.messageLayout = (RelativeLayout) this.rootLayout.findViewById(2131296402);
		this.messageText = (TextView) this.messageLayout.findViewById(2131296411);
		// Both slot rows reuse the same six child ids, so each lookup is made inside its own
		// container to keep left and right apart.
		final View slotsLeft = this.messageLayout.findViewById(2131296409);
		final View slotsRight = this.messageLayout.findViewById(2131296410);
		(this.slotImages = new ImageView[2][])[0] = new ImageView[6];
		this.slotImages[0][0] = (ImageView)slotsLeft.findViewById(2131296403);
		this.slotImages[0][1] = (ImageView)slotsLeft.findViewById(2131296404);
		this.slotImages[0][2] = (ImageView)slotsLeft.findViewById(2131296405);
		this.slotImages[0][3] = (ImageView)slotsLeft.findViewById(2131296406);
		this.slotImages[0][4] = (ImageView)slotsLeft.findViewById(2131296407);
		this.slotImages[0][5] = (ImageView)slotsLeft.findViewById(2131296408);
		(this.slotImages[1] = new ImageView[6])[0] = (ImageView)slotsRight.findViewById(2131296403);
		this.slotImages[1][1] = (ImageView)slotsRight.findViewById(2131296404);
		this.slotImages[1][2] = (ImageView)slotsRight.findViewById(2131296405);
		this.slotImages[1][3] = (ImageView)slotsRight.findViewById(2131296406);
		this.slotImages[1][4] = (ImageView)slotsRight.findViewById(2131296407);
		this.slotImages[1][5] = (ImageView)slotsRight.findViewById(2131296408);
		this.continueButton = (Button)this.rootLayout.findViewById(2131296358);
		this.actionButton = (Button)this.rootLayout.findViewById(2131296367);
		// Every new view starts with no pending battle and no saved setup; the setters must be
		// called again after this point.
		this.buttonsEnabled = false;
		pendingFlag = false;
		resumeFlag = false;
		savedRound = -1;
		savedSlot = -1;
		savedIndices = null;
		savedMode = -1;
		savedSetup = null;
		battleTitle = null;
		battleLevel = -1;
		backgroundName = null;
		// The continue button is the only way off this screen that is set up here, and it goes
		// through leaveBattle.
		this.continueButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				BattleActivity.this.leaveBattle();
			}
		});
		return this.rootLayout;
	}

	public void leaveBattle() {
		// The confirmation is asked only while a won creature missing from the dex can still be
		// caught and the player holds that item.
		// Otherwise the battle ends at once.
		if (GameData.hasItem("Dex Assistant") && FightHelper.hasActiveBait()) {
			// Only the positive action is set; it does exactly what the else branch does, so
			// confirming ends the battle the same way.
			new DialogHelper.DialogBuilder(getString(2131820646), getString(2131820648), getString(2131820647))
				.setPositiveStyleDanger()
				.setPositiveAction(() -> {
					SpeciesData.refreshEncounter(true);
					ScreenNavigator.showMain();
				})
				.show2();
		} else {
			SpeciesData.refreshEncounter(true);
			ScreenNavigator.showMain();
		}
	}

	/**
	 * Resets the saved battle state.
	 */
	public void resetBattleState() {
		MainActivity.setButtonEnabled(true);
		pendingFlag = false;
		resumeFlag = false;
		savedRound = -1;
		savedSlot = -1;
		savedIndices = null;
		savedMode = -1;
		savedSetup = null;
		battleTitle = null;
		battleLevel = -1;
		backgroundName = null;
	}

	/**
	 * Starts the pending battle, if there is one.
	 */
	public void startPendingBattle() {
		// The main button stays disabled until resetBattleState runs. When nothing is pending, the
		// continue button is enabled so the player can still leave.
		MainActivity.setButtonEnabled(false);
		if (pendingFlag) {
			pendingFlag = false;
			try {
				this.resetBattleView();
				final Drawable backgroundDrawable;
				// Option index 1 means no background image, which makes setBackgroundDrawable fall
				// back to a plain colour.
				if (GameData.getOptionIndex(OptionsActivity.battleBackgroundKey) == 1) {
					backgroundDrawable = null;
				} else if (backgroundName != null) {
					// The named image is loaded as a 32 dp square tile.
					final int size = this.toPixels(32);
					backgroundDrawable = ImageLoader.buildBitmapDrawable(backgroundName, size, size, false,
							false, true);
				} else {
					backgroundDrawable = this.getResources().getDrawable(2131230890);
				}
				// The drawable is cast to BitmapDrawable and set to repeat on both axes, so a
				// small tile covers the whole layout.
				if (backgroundDrawable != null) {
					((BitmapDrawable)backgroundDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				// The background is applied on the UI thread because this method may run off it.
				this.hostActivity.runOnUiThread(() -> setBackgroundDrawable(backgroundDrawable));
				if (resumeFlag) {
					showRegionBattleDialog();
				} else if (savedRound < 0 || savedIndices == null || savedMode < 0
						|| savedSetup == null) {
					// An empty or null team cannot fight, so the player receives a gift creature
					// instead.
					final Pet[] playerTeam = GameData.getTeam(false, false, false);
					if (playerTeam != null && playerTeam.length > 0) {
						this.beginPlayerSelection();
					} else {
						this.showRewardDialog();
					}
				} else {
					showEncounterDialog(savedRound, savedSlot, savedIndices, savedMode, savedSetup);
				}
			} catch (Exception e) {
				// Any failure while setting up re-enables the continue button, so the screen is
				// not left without a way out.
				e.printStackTrace();
				this.setButtonsEnabled(true);
			}
		} else {
			setButtonsEnabled(true);
		}
	}

	/**
	 * Run before each battle starts: it empties the board, clears the trade container and the
	 * active baits, disables continue and hides the message bar.
	 */
	private void resetBattleView() {
		battleArea.removeAllViews();
		TradeActivity.clearBattleContainer();
		setButtonsEnabled(false);
		setMessage(null);
		FightHelper.clearActiveBaits();
	}

	/**
	 * Enables or disables the continue button.
	 * 
	 * @param enabled
	 * 		True or False, depending on if the button is to be enabled
	 */
	private void setButtonsEnabled(final boolean enabled) {
		// The field is updated together with the button so outside code can read the state without
		// touching the view.
		this.continueButton.setEnabled(enabled);
		this.buttonsEnabled = enabled;
	}

	/**
	 * Handles the final region (index 8), where count is the number of medals held. Below 8 the
	 * dialog only informs and returns to the main screen; at 8 or more it offers the round series
	 * that starts at round 0 through showIntroNext. For example, count 7 gives the plain message
	 * and count 8 gives the challenge.
	 */
	private void showFinalRegionDialog(final SlotBank.Slot[] regions, final int count, final boolean seen, final String playerName, final GeoLocation playerLocation) {
		// When the region has already been won (seen), a fixed text replaces the pluralised medal
		// count.
		final String playerPart = getString(2131820889, playerName, AppUtils.decapitalize(SpeciesData.regionKeyword),
			seen ? getString(2131820694) : getResources().getQuantityString(2131755010, count, count, AppUtils.decapitalize(SpeciesData.badgeKeyword)));
		final String classicName = AppUtils.capitalize(SpeciesData.championKeyword);
		final String seenText = getString(seen ? 2131820692 : 2131820699);
		final String continueText;
		if (count >= 8) {
			continueText = getString(2131820741, getString(seen ? 2131820695 : 2131820693));
		} else {
			continueText = getString(2131820656,
				AppUtils.decapitalize(SpeciesData.regionKeyword), AppUtils.decapitalize(SpeciesData.gymKeyword), AppUtils.decapitalize(SpeciesData.badgeKeyword), AppUtils.capitalize(SpeciesData.championKeyword));
		}
		final String message = getString(2131820655, playerPart, SpeciesData.eliteFourKeyword, classicName, seenText, continueText);
		if (count < 8) {
			DialogHelper.showMessageDialog(message, getString(2131820657), ScreenNavigator::showMain);
		} else {
			new DialogHelper.DialogBuilder(message, getString(2131820653), getString(2131820652))
				.setPositiveStyleDefault()
				.setPositiveAction(() -> showIntroNext(regions, seen, playerName, playerLocation))
				.setNegativeAction(ScreenNavigator::showMain)
				.show2();
		}
	}

	private void showRegionBattleDialog() {
		final int regionIndex = BaitManager.regionIndex;
		final String playerName = BaitManager.region.getCacheKey();
		final GeoLocation player = new GeoLocation(BaitManager.region.center.latitude, BaitManager.region.center.longitude, BaitManager.region.center.direction);
		final SlotBank mapData = BaitManager.getSpeciesTable();
		// progress[0] holds one medal flag per region; progress[1][regionIndex] is later passed on
		// as trophyClaimed.
		final boolean[][] progress = ProgressStore.getCurrentMedalsAndRewards();
		final boolean[] unlocked = progress[0];
		final boolean seen = unlocked[regionIndex];
		// Counts the medals held, e.g. flags {true, false, true} give count 2.
		int count = 0;
		for (final boolean b : unlocked) {
			if (b) {
				++count;
			}
		}
		// Region 8 takes the final-challenge path with the secondary slots and never reaches the
		// leader fight below.
		if (regionIndex == 8) {
			this.showFinalRegionDialog(mapData.secondarySlots, count, seen, playerName, player);
			return;
		}
		final String playerName2 = playerName;
		final GeoLocation player2 = player;
		final boolean unlocked2 = progress[1][regionIndex];
		// For a region already won and a positive option value, count is capped at maxSlots - 1.
		// For example, count 5 with option 3 becomes 2, which lowers the leader team index and the
		// badge number used later.
		final int maxSlots = GameData.getOptionIndex(OptionsActivity.badgeHiderKey);
		if (seen && maxSlots > 0) {
			count = Math.min(count, maxSlots - 1);
		}
		final SlotBank.Slot slot = mapData.primarySlots[regionIndex];
		// A count above 8 shows fixed text instead of the pluralised medal count.
		final String message = getString(2131820685,
			getString(2131820889, playerName2, AppUtils.decapitalize(SpeciesData.regionKeyword),
				(count > 8) ? getString(2131820694) : getResources().getQuantityString(2131755010, count, count, AppUtils.decapitalize(SpeciesData.badgeKeyword))),
			AppUtils.capitalize(slot.key), AppUtils.decapitalize(SpeciesData.gymKeyword), getString(seen ? 2131820692 : 2131820699),
			AppUtils.capitalize(SpeciesData.leaderKeyword), slot.title, getString(2131820741, getString(seen ? 2131820695 : 2131820693)));
		// A final copy is needed because count was reassigned above and the lambda can capture
		// only effectively final locals.
		final int battleCount = count;
		new DialogHelper.DialogBuilder(message, getString(2131820683), getString(2131820682))
			.setPositiveStyleDefault()
			.setPositiveAction(() -> showFirstBattleRecap(battleCount, slot, playerName2, seen, unlocked2, player2, regionIndex))
			.setNegativeAction(ScreenNavigator::showMain)
			.show2();
	}

	/**
	 * Previews a saved map encounter. The same Encounter object is then passed to showUnitSummary,
	 * so the preview and the fight use one set of monsters.
	 */
	private void showEncounterDialog(final int round, final int slot, final int[] indices, final int mode, final RegionMap setup) {
		final GeoLocation siteLocation = new GeoLocation(setup.center.latitude, setup.center.longitude, setup.center.direction);
		final int encounterIndex;
		// A negative slot falls back to the setup's own type index.
		if (slot < 0) {
			encounterIndex = setup.getTypeIndex();
		} else {
			encounterIndex = slot;
		}
		// The player position is built from BaitManager's origin and the current grid point's
		// kind, then passed through to applyBattleOutcome.
		final GeoLocation playerLocation = new GeoLocation(BaitManager.originX, BaitManager.originY, GridMath.currentPoint.kind);
		final Pet[] team = GameData.getTeam(false, true, true);
		final RegionMap.Encounter encounter = setup.newEncounter(encounterIndex, round);
		// Inflated with MainActivity's inflater and no parent, because the view is only handed to
		// the dialog.
		final View view = (RelativeLayout) MainActivity.instance.getLayoutInflater().inflate(2131492944, null);
		final ImageView iconView = (ImageView) view.findViewById(2131296604);
		final TextView titleText = (TextView) view.findViewById(2131296611);
		final TextView detailsText = (TextView) view.findViewById(2131296610);
		final TextView progressText = (TextView) view.findViewById(2131296606);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(2131296605);
		final TextView heldItemsText = (TextView) view.findViewById(2131296608);
		final LinearLayout heldItemsLayout = (LinearLayout) view.findViewById(2131296607);
		final SpeciesData.AppearanceOverride variant = encounter.stats;
		final String variantName;
		// The icon appears only when the variant has an image and the loader returns a drawable;
		// otherwise the view keeps its layout visibility.
		if (variant != null) {
			variantName = variant.name;
			final BitmapDrawable icon;
			if (variant.image != null) {
				icon = ImageLoader.getBitmapDrawableSized(variant.image, toPixels(80), -1);
			} else {
				icon = null;
			}
			if (icon != null) {
				iconView.setImageDrawable(icon);
				iconView.setVisibility(View.VISIBLE);
			}
		} else {
			variantName = null;
		}
		titleText.setText(variantName == null ? encounter.speciesKey : getString(2131820958, encounter.speciesKey, variantName));
		detailsText.setText(getString(2131820948, encounter.level, encounter.speciesKey, encounter.getHash(),
				TeamViews.averageLevel(team, true)));
		// Integer percentage: level 3 with a floor of 12 shows 25. The value from
		// computeLevelFloor must be above zero for this division.
		final int maxProgress = encounter.computeLevelFloor();
		progressText.setText(getString(2131820959, encounter.level * 100 / maxProgress));
		progressBar.setMax(maxProgress);
		progressBar.setProgress(encounter.level);
		if (encounter.level > 0) {
			// Only the last creature holding an item keeps it.
			boolean found = false;
			// Walking from the last monster back, the first holder found keeps its item. For
			// example, items on monsters 1 and 3 of four leave only monster 3 holding one.
			for (int p = encounter.getMonsters().length - 1; p >= 0; p--) {
				final Creature enemy = encounter.getMonsters()[p];
				if (found) {
					if (enemy.getHeldItem() != null) {
						enemy.setHeldItem(null);
					}
				} else if (enemy.getHeldItem() != null) {
					found = true;
				}
			}
			heldItemsText.setText(getString(2131820956, encounter.speciesKey));
			heldItemsText.setVisibility(View.VISIBLE);
			// The held-item list appears only for encounters above level 0.
			TeamViews.populateLayout(heldItemsLayout, encounter.getMonsters());
		}
		// Only accepting moves on to the fight; the negative action returns to the main screen.
		new DialogHelper.DialogBuilder(view, getString(2131820955), getString(2131820952))
			.setPositiveStyleDefault()
			.setPositiveAction(() -> showUnitSummary(encounter, team, playerLocation, round, slot, indices, mode, siteLocation, encounterIndex))
			.setNegativeAction(ScreenNavigator::showMain)
			.show2();
	}

	/**
	 * Null hides the bar and blanks its text, so a stale message cannot show again when the bar is
	 * made visible later.
	 */
	private void setMessage(final String text) {
		if (text == null) {
			this.messageLayout.setVisibility(View.GONE);
			this.messageText.setText("");
		} else {
			this.messageText.setText(text);
			this.messageLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts a wild battle with AutoBattle only, whatever the npcBattleKey option says. If the
	 * table has no form at index 0, nothing starts and the continue button is enabled.
	 */
	private void beginPlayerSelection() {
		final SpeciesData.EncounterTable regionData = SpeciesData.buildEncounterTable();
		final JSONObject creature = regionData.getForm(0);
		if (creature != null) {
			// The team has 1 member when useAlt is set and 3 otherwise; the enemy array takes the
			// same length.
			final Pet[] letsTeam = GameData.getTeamOfSize(true, true, true, regionData.useAlt ? 1 : 3);
			final int[] indices = GameData.getLevelBracket();
			// Enemy slots are filled lazily: slot 0 now, and each later slot when the runner asks
			// for it through the slot listener.
			final Creature[] enemyTeam = new Creature[letsTeam.length];
			// Fills one enemy slot; the first slot may take the pending encounter.
			final class LetsUnit implements IntCallback {
				@Override
				public void accept(final int slot) {
					Creature enemy = null;
					if (slot == 0) {
						// A pendingItemId of 0 or more fetches that stored encounter;
						// regenerateSlot is called only when one was actually returned.
						final int i = MainActivity.pendingItemId;
						if (i >= 0) {
							enemy = EncounterSlots.getEncounter(i);
						}
						if (enemy != null) {
							EncounterSlots.regenerateSlot(i);
						}
					}
					// Falls back to a new creature from the level bracket, so every requested slot
					// ends up non-null as long as createEncounter returns one.
					enemyTeam[slot] = enemy == null ? regionData.createEncounter(indices) : enemy;
				}
			}
			final LetsUnit units = new LetsUnit();
			// Slot 0 must be filled before the first advance.
			units.accept(0);
			final BattleRunner auto = new AutoBattle(letsTeam, enemyTeam, hostActivity, battleArea, slotScroller, slotImages, false, true, battleTitle, battleLevel, stats -> onWildBattleFinished(stats));
			// The requested slot is filled before advancing, so the runner never moves into an
			// empty enemy slot.
			auto.setSlotListener(slot -> { units.accept(slot); auto.advance(); });
			auto.advance();
		} else {
			this.setButtonsEnabled(true);
		}
	}

	/**
	 * Stats are recorded before the shared tail re-enables the button.
	 */
	private void onWildBattleFinished(final FightHelper.FightStats[] stats) {
		recordWildBattle(stats);
		finishBattleFlow();
	}

	/**
	 * Counts wins and losses from the wild battle's stats and records them with the last flag
	 * true, where the other result handlers pass false.
	 */
	private void recordWildBattle(final FightHelper.FightStats[] stats) {
		int wins = 0;
		int losses = 0;
		for (final FightHelper.FightStats fightStats : stats) {
			// Null entries are skipped, so they add neither a win nor a loss.
			if (fightStats != null) {
				if (fightStats.leftWon) {
					++wins;
				} else {
					++losses;
				}
			}
		}
		GameData.recordBattles(wins + losses, wins, losses, true);
	}

	/**
	 * Gift flow for a player without a team. It builds one creature from the first JSON entry,
	 * with the fixed arguments 5 and 5 and any "items" array from the second entry. If there is no
	 * first entry, the continue button is enabled instead.
	 */
	private void showRewardDialog() {
		final JSONObject[] rewardData = SpeciesData.getMonsterPair();
		final JSONObject j = rewardData[0];
		if (j != null) {
			final JSONObject extra = rewardData[1];
			final Creature creature = SpeciesData.createEncounter(j, 5, 5,
					false, false, extra == null ? null : extra.optJSONArray("items"), false);
			final Action mutation;
			// The dex message is queued only when storeCreature reports true.
			if (GameData.storeCreature(creature.getSpeciesId(), creature.getLevel(), creature.getGender(), creature.getForm(), creature
					.getPersonality(), creature.isShiny(), creature.getHeldItem(), battleTitle, battleLevel)) {
				mutation = () -> MainActivity.setDexEntryMessage(creature.getSpeciesId(), creature.getForm(), creature.getGender());
			} else {
				mutation = null;
			}
			// Gender 0 and 1 each have their own message; any other value uses the third.
			final int rewardMode = creature.getGender();
			final int rewardTitleRes = (rewardMode == 0) ? 2131820938 : (rewardMode == 1) ? 2131820937 : 2131820939;
			DialogHelper.showMessageDialog(getString(rewardTitleRes, creature.getName(), creature.getLevel()), getString(
				2131820936), () -> {
				SpeciesData.refreshEncounter(true);
				ScreenNavigator.showMain();
				// The dex message runs after showMain, so it appears on the main screen rather
				// than here.
				if (mutation != null) {
					mutation.call();
				}
			});
		} else {
			this.setButtonsEnabled(true);
		}
	}

	/**
	 * Shared end of every result path: it refreshes the main timer, shows notice 0 if one is
	 * waiting and re-enables continue.
	 */
	private void finishBattleFlow() {
		MainActivity.requestTimerRefresh();
		if (GameData.hasNotice(0)) {
			MainActivity.showNotice();
		}
		this.setButtonsEnabled(true);
	}

	/**
	 * Settles a map encounter. It tallies the fights, records them, builds the result text and, on
	 * a win, grants coins or catch items; the encounter is recorded on a win, or on a loss only
	 * through the dialog's negative action.
	 */
	private void applyBattleOutcome(final GeoLocation location, final int worldOfRegion, final int subOfRegion, final int[] indicesOfRegion
			, final int nextRound, final FightHelper.FightStats[] backRegion, final GeoLocation lastPosition
			, final int lastLayer, final Pet[] p, final RegionMap.Encounter region2) {
		int wins = 0;
		int losses = 0;
		int[] fightLevels = null;
		for (final FightHelper.FightStats fightStats : backRegion) {
			if (fightStats.leftWon) {
				++wins;
			} else {
				++losses;
			}
			// The last entry with non-null steps decides the result, replacing the win count.
			if (fightStats.steps != null) {
				fightLevels = fightStats.steps;
			}
		}
		// Steps {3, 5} mean a loss even with 2 wins and 1 loss. Without steps, a tie in fights is
		// a loss because it needs wins > losses.
		final boolean won = (fightLevels == null) ? (wins > losses) : (fightLevels[0] > fightLevels[1]);
		GameData.recordBattles(wins + losses, wins, losses, false);
		final StringBuilder result = new StringBuilder();
		final String enemyName = (region2.stats != null && region2.stats.name != null) ? getString(2131820958, region2.speciesKey, region2.stats.name) : region2.speciesKey;
		result.append(getString(2131820962, enemyName));
		result.append(getString(2131820961, fightLevels != null ? getString(2131820596, fightLevels[0], fightLevels[1]) : getString(2131820595,
			getResources().getQuantityString(2131755019, wins, wins), getResources().getQuantityString(2131755012, losses, losses))));
		result.append(getString(won ? 2131820953 : 2131820949, region2.speciesKey));
		if (won) {
			int xp = ProgressStore.incrementEnhancement(lastPosition, lastLayer, worldOfRegion);
			// A negative sub-index records the encounter through GameData; otherwise the bait
			// record at that index is marked.
			if (subOfRegion < 0) {
				GameData.recordEncounter(location, indicesOfRegion, nextRound, worldOfRegion);
			} else {
				BaitStore.markRecord(subOfRegion, worldOfRegion, location);
			}
			BaitManager.refreshSpawns();
			// level = team average − enemy average − xp/2. For example, 20 − 14 − 4/2 gives 4.
			int level = TeamViews.averageLevel(p, false) - TeamViews.averageLevel(region2.getMonsters(), false) - xp / 2;
			// Coins are given with chance level/16: a level of 0 or less never gets coins, and 16
			// or more always does.
			if (Math.random() < (float) level / 16.0f) {
				// b = clamp(35 − level, 0, 34), lo = round(9b/34 + 1) and hi = round(19b/34 + 1).
				// Level 1 gives 10–20 coins, level 16 gives 6–12, and level 35 or more gives
				// exactly 1.
				final int n2 = 35 - level;
				final int b = (n2 < 0) ? 0 : ((n2 > 34) ? 34 : n2);
				final int lo = Math.round(9.0f * (float) b / 34.0f + 1.0f);
				final int hi = Math.round((float) b * 19.0f / 34.0f + 1.0f);
				final int reward = lo + (int) (Math.random() * (hi - lo + 1));
				GameData.addCoins(reward);
				MainActivity.updateBallCount();
				result.append(getResources().getQuantityString(2131755018, reward, reward));
			} else {
				// b = clamp(6 − level, 0, 11) and the item count is 1..round(2b/11 + 1). Level 0
				// gives 1–2, level −5 or lower gives 1–3, and level 6 or more gives exactly 1.
				final int m = 6 - level;
				final int b = (m < 0) ? 0 : ((m > 11) ? 11 : m);
				final int capsule = Math.round((float) b * 2.0f / 11.0f + 1.0f);
				final int reward = (int) (Math.random() * (double) capsule) + 1;
				GameData.addCatchItems(reward);
				MainActivity.updateItemCount();
				FightHelper.refreshAllRows();
				result.append(getResources().getQuantityString(2131755017, reward, reward, SpeciesData.catchItemKeyword));
			}
			DialogHelper.showMessageDialog(result.toString(), getString(2131820954), null);
		} else {
			// On a loss only the negative action is set, and it records the encounter and
			// refreshes spawns just as a win does.
			new DialogHelper.DialogBuilder(result.toString(), getString(2131820951), getString(2131820950))
				.setPositiveStyleDefault()
				.setNegativeAction(() -> {
					if (subOfRegion < 0) {
						GameData.recordEncounter(location, indicesOfRegion, nextRound, worldOfRegion);
					} else {
						BaitStore.markRecord(subOfRegion, worldOfRegion, location);
					}
					BaitManager.refreshSpawns();
				})
				.show2();
		}
		// Runs as soon as the dialog is shown, not when it is dismissed.
		this.finishBattleFlow();
	}

	/**
	 * Settles one final-region round: rounds 0–3 are numbered opponents and round 4 is the
	 * champion. A loss ends the series; a win on round 4 ends it and grants medal 8 when the
	 * region was not yet won; any other win continues with advanceIntro.
	 */
	private void showResultDialog(final Pet[] letsTeam, final int currentRound, final SlotBank.Slot[] backBaitActivity, final SlotBank.Slot region, final FightHelper.FightStats[] backRegion, final boolean backRegion2, final String lastPosition, final GeoLocation lastLayer) {
		int wins = 0;
		int losses = 0;
		int[] fightLevels = null;
		for (final FightHelper.FightStats fightStats : backRegion) {
			if (fightStats.leftWon) {
				++wins;
			} else {
				++losses;
			}
			if (fightStats.steps != null) {
				fightLevels = fightStats.steps;
			}
		}
		final boolean won = (fightLevels == null) ? (wins > losses) : (fightLevels[0] > fightLevels[1]);
		GameData.recordBattles(wins + losses, wins, losses, false);
		// Rounds 0–3 are shown as 1–4.
		final String trainer = (currentRound < 4) ? getString(2131820664, SpeciesData.eliteFourKeyword, currentRound + 1) : AppUtils.capitalize(SpeciesData.championKeyword);
		final StringBuilder result = new StringBuilder(getString(2131820665, trainer, lastPosition, AppUtils.decapitalize(SpeciesData.regionKeyword), AppUtils.capitalize(region.key), AppUtils.decapitalize(SpeciesData.trainerNpcKeyword), region.title, (fightLevels != null) ? getString(2131820596, fightLevels[0], fightLevels[1]) : getString(2131820595, getResources().getQuantityString(2131755019, wins, wins), getResources().getQuantityString(2131755012, losses, losses))));
		if (won) {
			result.append(getString(2131820662));
			// The extra champion line is added only for a first win of the final round.
			if (currentRound >= 4 && !backRegion2) {
				result.append(getString(2131820654, AppUtils.capitalize(SpeciesData.championKeyword), lastPosition, AppUtils.decapitalize(SpeciesData.regionKeyword)));
			}
		} else {
			result.append(getString(backRegion2 ? 2131820658 : 2131820660));
		}
		String message = result.toString();
		if (!won) {
			DialogHelper.showMessageDialog(message, getString(2131820659), null);
			this.finishBattleFlow();
			return;
		}
		if (currentRound == 4) {
			if (!backRegion2) {
				// Medal index 8 belongs to the final region; the map pages are then refreshed so
				// the new medal shows.
				ProgressStore.setMedal(lastLayer, 8);
				BaitManager.updateRegion();
				for (final View view : MainActivity.regionGrid.getPagesList()) {
					((RegionMapView)view).refresh();
				}
			}
			DialogHelper.showMessageDialog(message, getString(2131820663), null);
			this.finishBattleFlow();
			return;
		}
		// The next round starts only after the player dismisses this dialog.
		DialogHelper.showMessageDialog(message, getString(2131820661), () -> advanceIntro(letsTeam, currentRound, backBaitActivity, backRegion2, lastPosition, lastLayer));
	}

	/**
	 * Called when there's still more bosses to battle.
	 */
	private void advanceIntro(final Pet[] team, final int round, final SlotBank.Slot[] bait, final boolean backRegion, final String name, final GeoLocation player) {
		this.showIntroDialog(team, round + 1, bait, backRegion, name, player);
	}

	private void setBackgroundDrawable(final Drawable backround) {
		if (backround != null) {
			this.rootLayout.setBackgroundDrawable(backround);
		} else {
			// -1 as an ARGB int is opaque white.
			this.rootLayout.setBackgroundColor(-1);
		}
	}

	/**
	 * Shows the opponent's intro for 3000 ms and starts the round after the same delay. new
	 * Handler() binds to the calling thread's looper, so this must run on a thread that has one.
	 */
	private void showIntroDialog(final Pet[] team, final int currentRound, final SlotBank.Slot[] bait, final boolean backRegion, final String name, final GeoLocation player) {
		// bait must hold an entry for each round index reached, from 0 to 4; each round uses that
		// slot's first team.
		final SlotBank.Slot slot = bait[currentRound];
		final Creature[] layout = slot.entries[0];
		final String title;
		if (currentRound < 4) {
			title = getString(2131820664, SpeciesData.eliteFourKeyword, currentRound + 1);
		} else {
			title = getString(2131820623, AppUtils.capitalize(SpeciesData.championKeyword), name, AppUtils
				.decapitalize(SpeciesData.regionKeyword));
		}
		DialogHelper.showTimedMessage(getString(2131820666, title, AppUtils.capitalize(slot.key), AppUtils.decapitalize
			(SpeciesData.trainerNpcKeyword), slot.title), 3000L);
		new Handler().postDelayed(() -> startRoundBattle(currentRound, slot, name, backRegion, team, layout, bait, player), 3000L);
	}

	public static void setPendingFlag()
	{
		BattleActivity.pendingFlag = true;
	}

	/**
	 * Always begins the series at round 0 with a freshly fetched team.
	 */
	private void showIntroNext(final SlotBank.Slot[] busyColor, final boolean backBaitActivity, final String n3, final GeoLocation n4) {
		this.showIntroDialog(GameData.getTeam(false, true, true), 0, busyColor, backBaitActivity, n3, n4);
	}

	/**
	 * Used by the automatic leader fight; it only reorders the arguments for showFightResult.
	 */
	private void showFightOutcomeDialog(final SlotBank.Slot slot, final int from, final boolean region, final boolean guid, final String p4, final GeoLocation location, final int baitIndex, final FightHelper.FightStats[] stats) {
		this.showFightResult(slot, from, stats, region, guid, p4, location, baitIndex);
	}

	/**
	 * Settles a region leader fight. A first win grants the medal at baitIndex; a win in a region
	 * already won, with the reward unclaimed and TM data present, offers the reward when the
	 * dialog closes.
	 */
	private void showFightResult(final SlotBank.Slot slot, final int nextRegion, final FightHelper.FightStats[] stats, final boolean cleared, final boolean trophyClaimed, String p4, final GeoLocation player, final int baitIndex) {
		int wins = 0;
		int losses = 0;
		int[] fightLevels = null;
		for (final FightHelper.FightStats fightStats : stats) {
			if (fightStats.leftWon) {
				++wins;
			} else {
				++losses;
			}
			if (fightStats.steps != null) {
				fightLevels = fightStats.steps;
			}
		}
		// Same rule as the other tallies: the last non-null steps decide, and otherwise wins must
		// exceed losses.
		final boolean levelWon = (fightLevels == null) ? (wins > losses) : (fightLevels[0] > fightLevels[1]);
		GameData.recordBattles(wins + losses, wins, losses, false);
		String message = getString(2131820696, AppUtils.capitalize(slot.key), AppUtils.decapitalize(SpeciesData.gymKeyword), p4, AppUtils.decapitalize(SpeciesData.regionKeyword), AppUtils.capitalize(SpeciesData.leaderKeyword), slot.title, (fightLevels != null) ? getString(2131820596, fightLevels[0], fightLevels[1]) : getString(2131820595, getResources().getQuantityString(2131755019, wins, wins), getResources().getQuantityString(2131755012, losses, losses)));
		if (levelWon) {
			message += getString(2131820688);
			// The badge number shown is nextRegion + 1 with its ordinal suffix, e.g. 3 becomes
			// "4th".
			if (!cleared) {
				message += getString(2131820690, getString(2131820684, nextRegion + 1, AppUtils.ordinalSuffix(nextRegion + 1), AppUtils.decapitalize(SpeciesData.badgeKeyword)), p4, AppUtils.decapitalize(SpeciesData.regionKeyword));
				if (!trophyClaimed && SpeciesData.hasTmData()) {
					message += getString(2131820691, slot.title);
				}
			}
		} else {
			message += getString(2131820686);
		}
		final String buttonText = getString(levelWon ? 2131820689 : 2131820687);
		Action mutation = null;
		// Medals are granted only on a first win, so replaying a region already won does not set
		// it again.
		if (!cleared && levelWon) {
			ProgressStore.setMedal(player, baitIndex);
			BaitManager.updateRegion();
			for (final View view : MainActivity.regionGrid.getPagesList()) {
				((RegionMapView)view).refresh();
			}
		}
		// The reward is offered only when getTmKey returns a name for the leader's key.
		if (cleared && levelWon && !trophyClaimed && SpeciesData.hasTmData()) {
			final String rewardName = SpeciesData.getTmKey(slot.key);
			if (rewardName != null) {
				mutation = () -> claimFightReward(rewardName, player, baitIndex, slot);
			}
		}
		DialogHelper.showMessageDialog(message, buttonText, mutation);
		this.finishBattleFlow();
	}

	/**
	 * Adds one of the named item, then calls setReward with the same location and region index
	 * that setMedal receives.
	 */
	private void claimFightReward(final String pokemonName, final GeoLocation region, final int nextRegion, final SlotBank.Slot region2) {
		GameData.addItem(pokemonName, 1);
		ProgressStore.setReward(region, nextRegion);
		DialogHelper.showMessageDialog(getString(2131820697, region2.title, pokemonName), getString(2131820698), null);
	}

	/**
	 * Session step callback: it re-enables the button that the click handlers disable.
	 */
	private void resetActionButton(int step) {
		actionButton.setEnabled(true);
	}

	/**
	 * Disabling the button before advancing blocks a second tap until the session signals it is
	 * ready.
	 */
	private void onEncounterManualClick(ManualBattle manual, View v) {
		actionButton.setEnabled(false);
		manual.advance();
	}

	/**
	 * Passes the stats into applyBattleOutcome's argument order.
	 */
	private void continueOutcome(GeoLocation location, int i, int i2, int[] i3, int i4, GeoLocation baitManager2_p, int BaitManager2_l, Pet[] team, RegionMap.Encounter enc, FightHelper.FightStats[] calls) {
		applyBattleOutcome(location, i, i2, i3, i4, calls, baitManager2_p, BaitManager2_l, team,
				enc);
	}

	/**
	 * The listener is detached and the button hidden first, so a tap cannot advance a battle that
	 * has finished.
	 */
	private void resolveOutcomeWithClear(GeoLocation location, int i, int i2, int[] i3, int i4, GeoLocation baitManager2_p, int BaitManager2_l, Pet[] team, RegionMap.Encounter enc, FightHelper.FightStats[] calls) {
		actionButton.setOnClickListener(null);
		actionButton.setVisibility(View.GONE);
		continueOutcome(location, i, i2, i3, i4, baitManager2_p, BaitManager2_l, team, enc, calls
		);
	}

	private void onFirstActionClick(BattleSession auto, View v) {
		actionButton.setEnabled(false);
		auto.advance();
	}

	private void onEncounterActionClick(BattleSession auto, View v) {
		actionButton.setEnabled(false);
		auto.advance();
	}

	/**
	 * Starts a region leader fight. The leader's team is entries[min(n, 7)], so more medals give a
	 * later team up to index 7. For example, n = 3 uses entries[3] and the badge text "4th".
	 * Option 0 uses BattleSession and option 1 ManualBattle, both driven by the action button;
	 * option 2 uses AutoBattle with no button; any other value starts nothing.
	 */
	private void showFirstBattleRecap(int n, SlotBank.Slot slot, String n2, boolean b, boolean b2,
			GeoLocation player, int n3) {
		int nextRegion = n + 1;
		setMessage(getString(2131820700, AppUtils.capitalize(SpeciesData.gymKeyword), AppUtils.capitalize(SpeciesData.leaderKeyword), slot.title,
				AppUtils.capitalize(slot.key), n2, AppUtils.decapitalize(SpeciesData.regionKeyword),
				b ? getString(2131820695) : getString(2131820684, nextRegion, AppUtils.ordinalSuffix(nextRegion), AppUtils.decapitalize(SpeciesData.badgeKeyword))));
		Pet[] team = GameData.getTeam(false, true, true);
		// The cap at 7 keeps the index inside the leader's entries.
		Creature[] layout = slot.entries[Math.min(n, (int) 7)];
		int arcade = GameData.getOptionIndex(OptionsActivity.npcBattleKey);
		if (arcade == 0) {
			BattleSession auto = new BattleSession(
			team, layout, hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel, 1d,
					r -> {
						resolveAfterFight(slot, n, b, b2, n2, player, n3, r);
					},
					r -> {
						resetActionButton(r);
					},
					() -> {
						enableActionButton();
					}, true
			);

			// The listener is set after the session is built, so each click advances that
			// particular session.
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener((View v) -> {
				onFirstActionClick(auto, v);
			});
			auto.advance();
		} else if (arcade == 1) {
			ManualBattle manual = new ManualBattle(
					team, layout, hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel,
					r -> {
						resolveAfterManualFight(slot, n, b, b2, n2, player, n3, r);
					},
					() -> {
						enableActionButtonManual();
					}, true
			);

			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener((View v) -> {
				onActionClickMode1(manual, v);
			});
			manual.advance();
		} else if (arcade == 2) {
			// The automatic runner shows no action button and reports straight to
			// showFightOutcomeDialog.
			BattleRunner auto = new AutoBattle(
					team, layout, hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel,
					x -> showFightOutcomeDialog(
							slot, n, b, b2, n2, player, n3, x));
			auto.advance();
		}
	}

	private void enableActionButton() {
		actionButton.setEnabled(true);
	}

	private void enableActionButtonManual() {
		actionButton.setEnabled(true);
	}

	private void onActionClickMode1(ManualBattle manual, View v) {
		actionButton.setEnabled(false);
		manual.advance();
	}

	private void enableButtonAfterSummary() {
		actionButton.setEnabled(true);
	}

	private void enableButtonAfterManualSummary() {
		actionButton.setEnabled(true);
	}

	private void enableButtonAt(int attacker) {
		actionButton.setEnabled(true);
	}

	/**
	 * Same cleanup as resolveOutcomeWithClear, for the BattleSession path.
	 */
	private void finishUnitSummary(GeoLocation location, int i, int i2, int[] i3, int i4, GeoLocation baitManager2_p, int BaitManager2_l, Pet[] team, RegionMap.Encounter enc, FightHelper.FightStats[] calls) {
		actionButton.setOnClickListener(null);
		actionButton.setVisibility(View.GONE);
		applyBattleOutcome(location, i, i2, i3, i4, calls, baitManager2_p, BaitManager2_l, team,
				enc);
	}

	/**
	 * Starts the fight against a previewed map encounter, with the same three modes as the leader
	 * fight and applyBattleOutcome as the end point.
	 */
	private void showUnitSummary(RegionMap.Encounter enc, Pet[] team, GeoLocation location, int i, int i2, int[] i3, int i4, GeoLocation baitManager2_p, int BaitManager2_l) {
		StringBuilder names = new StringBuilder();
		final String region = enc.speciesKey;
		names.append(getString(2131820962, getString(2131820958
				, region, ((enc.stats != null && enc.stats.name != null) ? enc.stats.name : AppUtils.capitalize(SpeciesData.trainerNpcKeyword)))));
		// Level 0 gets its own text instead of the level number.
		String s = enc.level == 0 ? getString(2131820957) : getString(2131820960, enc.level);
		names.append(s);
		final String eggKey = names.toString();
		setMessage(eggKey);

		// Only the last creature holding an item keeps it.
		boolean attacker = false;
		// Repeats the held-item trim, so it holds even if the preview skipped it for level 0; the
		// result is the same when it already ran.
		for (int p = enc.getMonsters().length - 1; p >= 0; p--) {
			Creature enemy = enc.getMonsters()[p];
			if (!attacker)
			{
				if (enemy.getHeldItem() != null) attacker = true;
			} else
			if (enemy.getHeldItem() != null)
			{
				enemy.setHeldItem(null);
			}
		}

		int arcade = GameData.getOptionIndex(OptionsActivity.npcBattleKey);
		if (arcade == 0) {
			// The rate argument is hash/60 capped at 1: a hash of 30 gives 0.5, and 60 or more
			// gives 1.
			BattleSession auto = new BattleSession(
			team, enc.getMonsters(), hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel,
					Math.min(1d, enc.getHash() / 60d),
					r -> {
						finishUnitSummary(location, i, i2, i3, i4, baitManager2_p, BaitManager2_l,
								team, enc, r);
					},
					r -> {
						enableButtonAt(r);
					},
					() -> {
						enableButtonAfterSummary();
					}, true
			);

			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener((View v) -> {
				onEncounterActionClick(auto, v);
			});
			auto.advance();
		} else if (arcade == 1) {
			ManualBattle manual = new ManualBattle(
					team, enc.getMonsters(), hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel,
					r -> {
						resolveOutcomeWithClear(location, i, i2, i3, i4, baitManager2_p, BaitManager2_l,
								team, enc, r);
					},
					() -> {
						enableButtonAfterManualSummary();
					}, true
			);

			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener((View v) -> {
				onEncounterManualClick(manual, v);
			});
			manual.advance();
		} else if (arcade == 2) {
			BattleRunner auto = new AutoBattle(
					team, enc.getMonsters(), hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel,
					x -> continueOutcome(location, i, i2, i3, i4,
							baitManager2_p, BaitManager2_l, team, enc, x)
			);
			auto.advance();
		}
	}

	/**
	 * Starts one final-region round with a cleared board; the three modes lead to
	 * showResultDialog.
	 */
	private void startRoundBattle(final int round, final SlotBank.Slot slot, final String p, final boolean backRegion, final Pet[] team, final Creature[] opponent, final SlotBank.Slot[] bait, final GeoLocation location) {
		this.resetBattleView();
		// The extra text is added only for a region already won; otherwise an empty string fills
		// the slot.
		this.setMessage(getString(2131820667, round < 4 ? SpeciesData.eliteFourKeyword : AppUtils.capitalize(SpeciesData.championKeyword), slot.title,
				AppUtils.capitalize(slot.key), p, AppUtils.decapitalize(SpeciesData.regionKeyword), backRegion ? getString(2131820668) : ""));
		final int arcade = GameData.getOptionIndex(OptionsActivity.npcBattleKey);
		if (arcade == 0) {
			BattleSession auto = new BattleSession(
			team, opponent, hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel, 1d,
					r -> {
						continueRoundAfterClear(team, round, bait, slot, backRegion, p, location, r);
					},
					r -> {
						enableButtonAtIndex(r);
					},
					() -> {
						enableButtonAfterRound();
					}, true
			);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener((View v) -> {
				onRoundClick(auto, v);
			});
			auto.advance();
		} else if (arcade == 1) {
			ManualBattle manual = new ManualBattle(
					team, opponent, hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel,
					r -> {
						continueRoundAfterView(team, round, bait, slot, backRegion, p, location, r);
					},
					() -> {
						enableButtonAfterView();
					}, true
			);

			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener((View v) -> {
				onRoundClickMode1(manual, v);
			});
			manual.advance();
		} else if (arcade == 2) {
			BattleRunner auto = new AutoBattle(
					team, opponent, hostActivity, battleArea, slotScroller, slotImages, false, false, battleTitle, battleLevel,
					x -> continueRound(team, round, bait, slot, backRegion, p, location, x)
			);
			auto.advance();
		}
	}

	/**
	 * Result entry for the automatic runner, which never shows the action button.
	 */
	private void continueRound(Pet[] team, int index, SlotBank.Slot[] bgName, SlotBank.Slot region, boolean region2, String p, GeoLocation location, FightHelper.FightStats[] calls) {
		showResultDialog(team, index, bgName, region, calls, region2, p, location);
	}

	/**
	 * Disabled until the manual session calls back to re-enable it.
	 */
	private void onRoundClickMode1(ManualBattle manual, View v) {
		actionButton.setEnabled(false);
		manual.advance();
	}

	private void enableButtonAfterView() {
		actionButton.setEnabled(true);
	}

	/**
	 * Hides the action button before the result dialog, like the other finish handlers.
	 */
	private void continueRoundAfterView(Pet[] team, int index, SlotBank.Slot[] bgName, SlotBank.Slot region, boolean region2, String p, GeoLocation location, FightHelper.FightStats[] calls) {
		actionButton.setOnClickListener(null);
		actionButton.setVisibility(View.GONE);
		showResultDialog(team, index, bgName, region, calls, region2, p, location);
	}

	/**
	 * BattleSession counterpart of continueRoundAfterView.
	 */
	private void continueRoundAfterClear(Pet[] team, int index, SlotBank.Slot[] bgName, SlotBank.Slot region, boolean region2, String p, GeoLocation location, FightHelper.FightStats[] calls) {
		actionButton.setOnClickListener(null);
		actionButton.setVisibility(View.GONE);
		showResultDialog(team, index, bgName, region, calls, region2, p, location);
	}

	/**
	 * Step callback from the round session; it re-enables the action button.
	 */
	private void enableButtonAtIndex(int variant) {
		actionButton.setEnabled(true);
	}

	private void onRoundClick(BattleSession auto, View v) {
		actionButton.setEnabled(false);
		auto.advance();
	}

	private void enableButtonAfterRound() {
		actionButton.setEnabled(true);
	}

	/**
	 * BattleSession finish for the leader fight: it clears the button and hands over to
	 * showFightResult.
	 */
	private void resolveAfterFight(SlotBank.Slot slot, int nextRegion, boolean cleared, boolean trophyClaimed, String p4, GeoLocation player, int baitIndex, FightHelper.FightStats[] stats) {
		actionButton.setOnClickListener(null);
		actionButton.setVisibility(View.GONE);
		showFightResult(slot, nextRegion, stats, cleared, trophyClaimed, p4, player, baitIndex);
	}

	/**
	 * ManualBattle counterpart of resolveAfterFight.
	 */
	private void resolveAfterManualFight(SlotBank.Slot slot, int nextRegion, boolean cleared, boolean trophyClaimed, String p4, GeoLocation player, int baitIndex, FightHelper.FightStats[] stats) {
		actionButton.setOnClickListener(null);
		actionButton.setVisibility(View.GONE);
		showFightResult(slot, nextRegion, stats, cleared, trophyClaimed, p4, player, baitIndex);
	}
}
