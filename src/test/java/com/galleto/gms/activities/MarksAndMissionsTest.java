/*
 * Robolectric tests of the area view's touches. A long press opens route options to set, reshape
 * and remove a mark, and a tap on a spawn's sparkle starts a mission that walks out to fetch its
 * item. Touches are sent as MotionEvents at points computed from a spawn's fraction-of-view
 * coordinates. Results are read from BaitManager, BaitStore, GameData and the JSON save file.
 * GameFixture.stayAt moves the player between positions, and every interaction idles so dialogs
 * are shown before they are read.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.bait.BaitStore;
import app.bait.GameData;
import app.cards.ChoiceItem;
import app.cards.RatingPair;
import app.core.BaitManager;
import app.core.GridMath;

import com.galleto.gms.GameFixture;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Marks set from the area view's long press, and missions sent from a spawn's sparkle. */
@RunWith(RobolectricTestRunner.class)
public class MarksAndMissionsTest {
    /**
     * NEXT_LAT lies north of LAT; there, the shape list no longer starts with Home.
     */
    private static final double LAT = 45.4642, LON = 9.1900, NEXT_LAT = 45.4700;

    @Test
    public void markIsSetAndRemovedFromTheAreaLongPress() throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(LAT, LON);
        // A long press at (5, 5) in view pixels opens the area's route options.
        longPressArea(5, 5);
        GameFixture.expectTitle("Route options");
        assertEquals("Mark this position", GameFixture.dialog().getListView().getAdapter().getItem(0));
        pick(0);
        GameFixture.expectTitle("Mark this position");
        // Five shapes are offered here: Home first, then Heart at index 1, as the next test's
        // lists show.
        assertEquals(5, GameFixture.dialog().getListView().getAdapter().getCount());
        pick(1);
        assertTrue(BaitManager.baitActive);
        assertEquals("heart", BaitStore.getCurrent().key);
        // The chosen shape is written both to the current bait and to the cell's base in the save
        // file.
        assertEquals("heart", savedBase(main).getString("type"));

        longPressArea(5, 5);
        // With a mark on the cell, the first route option becomes its removal, which clears the
        // flag, the current bait and the saved base.
        assertEquals("Remove this mark", GameFixture.dialog().getListView().getAdapter().getItem(0));
        pick(0);
        assertFalse(BaitManager.baitActive);
        assertNull(BaitStore.getCurrent());
        assertNull(savedBase(main));
    }

    @Test
    public void homeMarkIsOfferedWhileAHomeIsLeft() throws Exception {
        GameFixture.start();
        GameFixture.moveTo(LAT, LON);
        longPressArea(5, 5);
        pick(0);
        assertEquals("Home", ((ChoiceItem) GameFixture.dialog().getListView().getAdapter().getItem(0)).text);
        // Picking Home unlocks no type, so the count stays at zero.
        pick(0);
        assertEquals(0, GameData.getUnlockedTypeCount());

        GameFixture.stayAt(NEXT_LAT, LON);
        longPressArea(5, 5);
        pick(0);
        // Away from the first position, four shapes are offered with Heart first; cancelling
        // leaves no mark there.
        assertEquals(4, GameFixture.dialog().getListView().getAdapter().getCount());
        assertEquals("Heart", ((ChoiceItem) GameFixture.dialog().getListView().getAdapter().getItem(0)).text);
        GameFixture.dialog().cancel();

        GameFixture.stayAt(LAT, LON);
        longPressArea(5, 5);
        pick(0);
        // Back at the first position, the first route option is taken again, and now one type
        // counts as unlocked.
        assertEquals(1, GameData.getUnlockedTypeCount());
    }

    @Test
    public void missionFromASparkleBringsTheItemBack() throws Exception {
        GameFixture.start();
        GameFixture.moveTo(LAT, LON);
        RatingPair item = standNearASpawn();
        // A long press on the sparkle opens the area's options only; a tap opens the sparkle's
        float[] at = onScreen(item);
        longPressArea(at[0], at[1]);
        GameFixture.expectTitle("Route options");
        GameFixture.dialog().cancel();
        tapArea(item);
        GameFixture.expectTitle("Sparkling Lost Item");
        // Confirming the sparkle with nobody in the team gives the notice that no one can go.
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("There's no one available in your team to go on a mission at the moment.",
                shadowOf(GameFixture.dialog()).getMessage().toString());

        GameData.catchCreature("emberkit", 5, 0, 0, 0, false, null, null, 0);
        // The idle runs whatever the catch posted before the sparkle is tapped again.
        GameFixture.idle();
        tapArea(item);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        GameFixture.expectTitle("Which one will go on a mission?");
        // The first and only team member is picked.
        pick(0);
        // A young team member is slow, so the game asks first
        assertTrue(shadowOf(GameFixture.dialog()).getMessage().toString().startsWith("Are you sure?"));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        BaitManager.MissionSlot mission = GameData.getMission(0);
        assertNotNull(mission);
        assertEquals(0, mission.position.first.compareTo(item.first));
        // With the only member away, the team listed with these flags is empty; the member returns
        // once the mission ends.
        assertEquals(0, GameData.getTeam(false, true, true).length);

        // The item is the mission's now: walking onto it ends the mission with the item, picked up once
        int items = GameData.getCatchItemCount();
        // Standing on the item ends the mission. The item counts as picked up with a mission, not
        // by the player, and the catch item count rises by exactly one.
        GameFixture.stayAt(item.first.doubleValue(), item.second.doubleValue());
        assertNull(GameData.getMission(0));
        assertEquals(1, GameData.getItemsPickedUpWM());
        assertEquals(0, GameData.getItemsPickedUp());
        assertEquals(items + 1, GameData.getCatchItemCount());
        assertEquals(1, GameData.getTeam(false, true, true).length);
        // The member is back in the team listed with these flags, while the listing with the first
        // flag set stays empty.
        assertEquals(0, GameData.getTeam(true, true, true).length);
    }

    /** Stands in the cell, about 22 m from a spawn whose marker no trainer's covers; returns the spawn. */
    private static RatingPair standNearASpawn() throws Exception {
        BaitManager.Spawn best = null;
        // Starting at -1 makes the first spawn win even with no trainers, since its gap then stays
        // at Float.MAX_VALUE.
        float bestGap = -1;
        // The first spawns hold catch items (later ones, on special days, eggs)
        for (int i = 0; i < BaitManager.guaranteedSpawns; i++) {
            BaitManager.Spawn spawn = BaitManager.spawns[i];
            float gap = Float.MAX_VALUE;
            for (BaitManager.Spawn trainer : BaitManager.meetingSpawns) {
                // The gap to a trainer is the Manhattan distance between the two screen positions,
                // and the nearest trainer sets the spawn's gap.
                gap = Math.min(gap, Math.abs(spawn.screenX - trainer.screenX) + Math.abs(spawn.screenY - trainer.screenY));
            }
            // Only a strictly larger gap replaces the best, so ties keep the earlier spawn.
            if (gap > bestGap) {
                best = spawn;
                bestGap = gap;
            }
        }
        double lat = best.position.first.doubleValue();
        // middle is the latitude halfway across the cell from its origin, and stepping 0.0002
        // toward it keeps the player in the same cell. For example, a spawn below the middle puts
        // the player 0.0002 north of it.
        double middle = BaitManager.originX.add(GridMath.unitDegrees.divide(new java.math.BigDecimal(2))).doubleValue();
        GameFixture.stayAt(lat + (lat < middle ? 0.0002 : -0.0002), best.position.second.doubleValue());
        return best.position;
    }

    /** Where the spawn at this point is drawn on the area view. */
    private static float[] onScreen(RatingPair point) {
        AreaView area = MainActivity.areaView;
        // The frame the screen draws tells the view its size
        area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));
        for (BaitManager.Spawn s : BaitManager.spawns) {
            if (s.position.isSameAs(point)) {
                // screenX and screenY are fractions of the view, so 0.5 on a view 1000 pixels wide
                // gives x = 500.
                return new float[] {s.screenX * area.getWidth(), s.screenY * area.getHeight()};
            }
        }
        // Fails the test when no spawn sits at that point.
        throw new AssertionError("no spawn there");
    }

    private static void tapArea(RatingPair point) throws Exception {
        float[] at = onScreen(point);
        long t = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart with no idle between, so the press ends before a long press
        // can be handled.
        MainActivity.areaView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        MainActivity.areaView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        GameFixture.idle();
    }

    private static void longPressArea(float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        MainActivity.areaView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling between down and up, unlike in tapArea, is what turns this press into a long one.
        GameFixture.idle();
        MainActivity.areaView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        GameFixture.idle();
    }

    private static void pick(int item) throws Exception {
        shadowOf(GameFixture.dialog().getListView()).performItemClick(item);
        GameFixture.idle();
    }

    private static JSONObject savedBase(MainActivity main) throws Exception {
        // The save is read from disk, so the assertions see what was written, not only the state
        // in memory.
        JSONObject save = new JSONObject(new String(Files.readAllBytes(new File(main.getFilesDir(), "demo_data.savedata").toPath())));
        // The cell is keyed by its origin, with the kind of the player's current point.
        RatingPair cell = new RatingPair(BaitManager.originX, BaitManager.originY, GridMath.currentPoint.kind);
        // getJSONObject throws when the cell has no entry, while optJSONObject gives null when the
        // cell has no base.
        return save.getJSONObject("cellData").getJSONObject(GameData.xKey(cell.first, cell.kind))
                .getJSONObject(GameData.yKey(cell.second, cell.kind)).optJSONObject("base");
    }
}
