/*
 * Starts a game, fills the team through GameData.catchCreature and places the player at a test
 * spot. It then drives battles by clicking views on the map and the battle screen and answering
 * dialogs, and checks the results in GameData, ProgressStore and the save file on disk. The
 * helpers share one MainActivity through the main field, which newGame sets, so each test calls
 * newGame before any other helper. Dialog helpers tell a result or question dialog, which has a
 * visible positive button, apart from a list picker. fightToTheEnd answers any picker by choosing
 * its first item.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.bait.BaitStore;
import app.bait.GameData;
import app.bait.ProgressStore;
import app.cards.Pet;
import app.cards.RatingPair;
import app.core.BaitManager;
import app.core.GridMath;
import app.core.ScreenNavigator;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Battles driven from the map's buttons. Teams join through the game's catch path (what a caught
 * row calls): level-100 Aurorix win every fight the pack offers, level-1 Emberkit lose every one
 * against the Water gym of the test spot.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleActivityTest {
    /**
     * Set by newGame and read by every helper that looks up views.
     */
    private MainActivity main;

    /**
     * A count of 0 leaves the team empty, and only a full team of six also hides wild monsters.
     */
    private void newGame(String species, int level, int count) throws Exception {
        main = GameFixture.start();
        for (int i = 0; i < count; i++) {
            // Each call adds one creature of the given species and level, with the remaining
            // arguments fixed.
            GameData.catchCreature(species, level, 0, 0, 0, false, null, "test", 0);
        }
        if (count == 6) {
            // Trainers only: no wild monsters wander on the map
            GameData.setOptionIndex(OptionsActivity.visibleWildKey, 2);
        }
        GameFixture.moveTo(45.4642, 9.1900);
        // Refreshes the status at once, so the map's buttons match the new team and position
        // before a test taps them.
        MainActivity.callUpdateStatus(main);
    }

    private void tap(int id) throws Exception {
        View view = main.findViewById(id);
        // Asserted separately because performClick runs the listener even on a disabled view.
        assertTrue(view.isEnabled());
        view.performClick();
        GameFixture.idle();
    }

    /** The dialog on screen with buttons (a result or a question), or null. */
    private static AlertDialog question() {
        AlertDialog d = GameFixture.dialog();
        // List pickers have no visible positive button, so they return null here and fightToTheEnd
        // keeps answering them.
        return d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE ? d : null;
    }

    private static String message() {
        // Only valid while question() is non-null, since shadowOf cannot take a null dialog.
        return String.valueOf(shadowOf(question()).getMessage());
    }

    /** Plays the trainer battle as the player would: picks the first member offered, taps on. */
    private void fightToTheEnd() throws Exception {
        View action = main.findViewById(R.id.battle_action_button);
        // Capped at 60 steps so a battle that never ends cannot loop forever. The loop stops as
        // soon as a result or question dialog shows.
        for (int step = 0; step < 60 && question() == null; step++) {
            AlertDialog d = GameFixture.dialog();
            // An open list dialog, such as a member choice, is answered before the action button
            // is tried.
            if (d != null && d.isShowing() && d.getListView() != null && d.getListView().getAdapter() != null) {
                shadowOf(d.getListView()).performItemClick(0);
            } else if (action.getVisibility() == View.VISIBLE && action.isEnabled()) {
                action.performClick();
            }
            GameFixture.idle();
        }
    }

    /** A wild battle runs by itself until the continue button comes back. */
    private void wildBattle() throws Exception {
        tap(R.id.battle_layout);
        awaitContinue();
    }

    private void awaitContinue() throws Exception {
        View next = main.findViewById(R.id.battle_continue_button);
        // Each idle advances the main looper by a second, so the battle gets up to 30 seconds of
        // clock.
        for (int i = 0; i < 30 && !next.isEnabled(); i++) {
            GameFixture.idle();
        }
        assertTrue(next.isEnabled());
    }

    private void walkTo(RatingPair place) throws Exception {
        // The map follows the mean of the last three fixes
        for (int i = 0; i < 3; i++) {
            // Three identical readings make the mean of the last three equal the spawn's position;
            // first is latitude and second is longitude.
            GameFixture.moveTo(place.first.doubleValue(), place.second.doubleValue());
        }
    }

    private JSONObject records() throws Exception {
        // Reads the save file on disk rather than memory, so it checks what was actually saved.
        return new JSONObject(new String(Files.readAllBytes(new File(main.getFilesDir(), "demo_data.savedata").toPath())))
                .getJSONObject("generalRecords");
    }

    private boolean battleShown() {
        return main.findViewById(R.id.battleWorld).getVisibility() == View.VISIBLE;
    }

    @Test
    public void wildBattleWithNoTeamGivesTheFirstPet() throws Exception {
        newGame("aurorix", 1, 0);
        tap(R.id.battle_layout);
        // With an empty team, the wild battle gives a starter instead of fighting, and the drawer
        // stays locked while the battle view shows.
        assertTrue(battleShown());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, MainActivity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertTrue(message().startsWith("Emberkit (level 5) joins your team!"));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(battleShown());
        Pet[] team = GameData.getTeam(false, false, false);
        assertEquals(1, team.length);
        assertEquals("emberkit", team[0].getSpeciesId());
    }

    @Test
    public void wildBattleFightsAndIsRecorded() throws Exception {
        newGame("aurorix", 100, 1);
        // Clicked directly rather than through tap, so back is pressed before any idle lets the
        // fight run.
        main.findViewById(R.id.battle_layout).performClick();
        // Back is ignored while the fight runs
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(battleShown());
        awaitContinue();
        JSONObject records = records();
        assertEquals(1, records.getInt("battles"));
        assertEquals(1, records.getInt("battleWins"));
        Pet fighter = GameData.getTeam(false, false, false)[0];
        // The test expects the fight to leave the fighter with exactly 1 PP.
        assertEquals(1, fighter.getCurrentPp());
        main.getOnBackPressedDispatcher().onBackPressed();
        GameFixture.idle();
        // Back after the fight closes the battle view and unlocks the drawer again.
        assertFalse(battleShown());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    /** Walks onto the map's first item spawns, which give catch items. */
    private void pickUpCatchItems() throws Exception {
        // The first item spawn's position is walked onto so that catch items are picked up.
        walkTo(BaitManager.spawns[0].position);
        assertTrue(GameData.getCatchItemCount() > 0);
    }

    private View catchRow() {
        ViewGroup rows = main.findViewById(R.id.battle_area);
        // The first row of the battle area belongs to the beaten creature.
        return rows.getChildAt(0).findViewById(R.id.container);
    }

    @Test
    public void wonRowCatchesTheBeatenCreature() throws Exception {
        newGame("aurorix", 100, 1);
        pickUpCatchItems();
        int items = GameData.getCatchItemCount();
        wildBattle();
        View row = catchRow();
        assertTrue(row.isEnabled());
        row.performClick();
        GameFixture.idle();
        Pet[] team = GameData.getTeam(false, false, false);
        assertEquals(2, team.length);
        // After the catch, the species is no longer catchable, one catch item has been spent and
        // the row is disabled, so it cannot be caught twice.
        assertFalse(GameData.isCatchable(team[1].getSpeciesId(), false));
        assertEquals(items - 1, GameData.getCatchItemCount());
        assertFalse(row.isEnabled());
    }

    @Test
    public void leavingWithAnUncaughtNewSpeciesAsksFirst() throws Exception {
        newGame("aurorix", 100, 1);
        // What the Dex Assistant gift code gives
        GameData.addItemWithFlag("Dex Assistant", 1, true);
        pickUpCatchItems();
        wildBattle();
        tap(R.id.battle_continue_button);
        assertEquals("You have not caught every new one yet. Leave the battle?", message());
        // The negative answer keeps the battle open; the positive answer on the second ask leaves
        // it.
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(battleShown());
        tap(R.id.battle_continue_button);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(battleShown());
    }

    @Test
    public void wonGymBattleEarnsTheBadge() throws Exception {
        newGame("aurorix", 100, 6);
        // This button starts the gym fight, and its first dialog announces the leader before the
        // fight begins.
        tap(R.id.battle_start_layout);
        assertTrue(message().contains("Leader Brook is waiting."));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        fightToTheEnd();
        assertTrue(message(), message().contains("You won!"));
        // Row 0 of the medals and rewards table is checked at the current region's index.
        assertTrue(ProgressStore.getCurrentMedalsAndRewards()[0][BaitManager.regionIndex]);
        assertEquals(0, records().getInt("battleLosses"));
    }

    @Test
    public void lostGymBattleEarnsNothing() throws Exception {
        newGame("emberkit", 1, 6);
        tap(R.id.battle_start_layout);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        fightToTheEnd();
        assertTrue(message(), message().contains("You lost."));
        assertFalse(ProgressStore.getCurrentMedalsAndRewards()[0][BaitManager.regionIndex]);
        assertEquals(0, records().getInt("battleWins"));
    }

    @Test
    public void regionTrainerBeatenIsRecordedAndPaid() throws Exception {
        newGame("aurorix", 100, 6);
        GameData.setOptionIndex(OptionsActivity.npcBattleKey, 2);
        // meetingSpawns[0] is the region trainer; its position is walked to and its species
        // identifies it once it is beaten.
        BaitManager.Spawn trainer = BaitManager.meetingSpawns[0];
        walkTo(trainer.position);
        assertEquals("Battle Trainer", ((TextView) main.findViewById(R.id.battle_slot_label)).getText().toString());
        tap(R.id.battle_layout);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        fightToTheEnd();
        assertTrue(message(), message().contains("You beat "));
        // The cell is the grid origin with the current point's kind, and a beaten trainer is
        // looked up by cell, seed, salt and species.
        RatingPair cell = new RatingPair(BaitManager.originX, BaitManager.originY, GridMath.currentPoint.kind);
        assertTrue(GameData.isMeetingSpawnBeaten(cell, BaitManager.getSeed(), BaitManager.getSeedSalt(), trainer.species));
        // A team far above the trainer's is paid exactly one coin
        assertEquals(1, GameData.getCoins());
        // The balance text shows the coin count after " x ".
        assertEquals(" x 1", ((TextView) main.findViewById(R.id.balance_text)).getText().toString());
    }

    /**
     * Idles before and after the click, so the list clicked is the one the previous step opened.
     */
    private static void choose(int item) throws Exception {
        GameFixture.idle();
        shadowOf(GameFixture.dialog().getListView()).performItemClick(item);
        GameFixture.idle();
    }

    @Test
    public void posterTrainerBeatenIsMarkedOnTheBait() throws Exception {
        newGame("aurorix", 100, 6);
        GameData.setOptionIndex(OptionsActivity.npcBattleKey, 2);
        // Mark this spot on the map and put a bought meeting poster up there
        MainActivity.areaView.performLongClick();
        // Each choose(0) picks the first entry of the next list dialog in turn.
        choose(0);
        choose(0);
        GameData.addItem("Local Meeting poster", 1);
        ScreenNavigator.showBases();
        ViewGroup marks = main.findViewById(R.id.baseMarksList);
        marks.getChildAt(0).performClick();
        choose(0);
        choose(0);
        choose(0);
        // Trainers arrive 12 hours later: the poster went up yesterday
        RatingPair cell = new RatingPair(BaitManager.originX, BaitManager.originY, GridMath.currentPoint.kind);
        JSONObject base = GameData.cellData.getJSONObject(GameData.xKey(cell.first, cell.kind))
                .getJSONObject(GameData.yKey(cell.second, cell.kind)).getJSONObject("base");
        // Moves the set time 13 hours back, one hour past the 12-hour wait, so the poster's
        // trainers are due.
        base.put("lastBaitSetDate", base.getLong("lastBaitSetDate") - 13 * 3600_000L);
        // The trainers show when the player comes back to the spot
        ScreenNavigator.showMain();
        // Stepping away and back makes the map build this spot's spawns again, now with the
        // poster's trainers.
        GameFixture.moveTo(45.5142, 9.1900);
        GameFixture.moveTo(45.4642, 9.1900);
        BaitManager.Spawn trainer = null;
        for (BaitManager.Spawn spawn : BaitManager.meetingSpawns) {
            // Keeps the last non-null spawn whose slot is 0 or more.
            trainer = spawn != null && spawn.slot >= 0 ? spawn : trainer;
        }
        assertNotNull(trainer);
        // Before the fight, this slot and species are not yet recorded for the cell; the final
        // assertion expects them recorded after the win.
        assertFalse(BaitStore.isRecorded(trainer.slot, trainer.species, cell));
        walkTo(trainer.position);
        tap(R.id.battle_layout);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        fightToTheEnd();
        assertTrue(BaitStore.isRecorded(trainer.slot, trainer.species, cell));
    }
}
