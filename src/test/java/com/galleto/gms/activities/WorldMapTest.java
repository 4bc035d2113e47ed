/*
 * Robolectric tests that feed GPS fixes through GameFixture and check the game's state afterwards.
 * They cover the spawns and encounters of the current cell, picking items up, coins earned by
 * distance, region progress as written to the save file, and the region grid that the toggle
 * button opens. Every test begins with GameFixture.start(). The helpers walk east in small steps,
 * read the progress object back from disk, and replay a four-event horizontal swipe.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bait.GameData;
import app.cards.RatingPair;
import app.cards.RegionMap;
import app.core.BaitManager;
import app.core.EncounterSlots;
import app.map.view.RegionMapView;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map world a GPS fix builds: the cell's spawns and encounters, region progress and the region grid. */
@RunWith(RobolectricTestRunner.class)
public class WorldMapTest {
    private static final double LAT = 45.4642, LON = 9.1900;
    // The next cell to the north, in the same region; a place far enough that the game drops its mean of recent fixes
    private static final double NEXT_LAT = 45.4700, FAR_LAT = 45.4842;

    @Test
    public void fixBuildsTheCellAroundThePlayer() throws Exception {
        GameFixture.start();
        // A change just after a draw is drawn too
        AreaView area = MainActivity.areaView;
        // Drawing once into a small bitmap lets the invalidation flag be cleared afterwards.
        // Idling the main looper for about one frame then lets a posted redraw run, so
        // wasInvalidated shows a request made after the marker reset.
        area.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        shadowOf(area).clearWasInvalidated();
        MainActivity.resetAreaItemMarkers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertTrue(shadowOf(area).wasInvalidated());

        GameFixture.moveTo(LAT, LON);
        // Every spawn must lie inside the current cell's bounds, and there must be at least the
        // guaranteed number of them.
        assertTrue(BaitManager.spawns.length >= BaitManager.guaranteedSpawns);
        for (BaitManager.Spawn spawn : BaitManager.spawns) {
            assertTrue(BaitManager.isInBounds(spawn.position));
        }
        // Eight wild encounters wander the area, or a rare one alone
        assertNotNull(EncounterSlots.getEncounter(0));
        assertFalse(MainActivity.areaView.hasNoMovers());
        RegionMap region = BaitManager.region;
        // The countdown line is built from the region's cache key and its point count, so both
        // must match the live BaitManager.region.
        assertEquals("Region " + region.getCacheKey() + " - Route " + region.getPointCount(), MainActivity.countdownText.getText().toString());

        // Another cell has other spawns; back in this cell within the hour, the same ones stand again
        RatingPair first = BaitManager.spawns[0].position;
        GameFixture.stayAt(NEXT_LAT, LON);
        // BigDecimal.compareTo is used rather than equals because equals also compares scale, so
        // 45.47 and 45.470 would differ.
        assertNotEquals(0, first.first.compareTo(BaitManager.spawns[0].position.first));
        GameFixture.stayAt(LAT, LON);
        assertEquals(0, first.first.compareTo(BaitManager.spawns[0].position.first));
        assertEquals(0, first.second.compareTo(BaitManager.spawns[0].position.second));
    }

    @Test
    public void walkingOntoASpawnPicksItsItemUpOnce() throws Exception {
        GameFixture.start();
        GameFixture.moveTo(LAT, LON);
        RatingPair spawn = BaitManager.spawns[0].position;
        // Jumping far away first means the next fix lands exactly on the spawn rather than being
        // averaged with earlier fixes near LAT.
        GameFixture.moveTo(FAR_LAT, LON);
        int picked = GameData.getItemsPickedUp(), items = GameData.getCatchItemCount();
        GameFixture.moveTo(spawn.first.doubleValue(), spawn.second.doubleValue());
        assertTrue(BaitManager.spawns[0].active);
        assertEquals(picked + 1, GameData.getItemsPickedUp());
        int gained = GameData.getCatchItemCount() - items;
        // One pickup grants between one and three catch items.
        assertTrue(gained >= 1 && gained <= 3);

        // The second visit follows the same far-then-back path. The spawn stays active but adds
        // nothing, so a pickup happens only once per spawn.
        GameFixture.moveTo(FAR_LAT, LON);
        picked = GameData.getItemsPickedUp();
        items = GameData.getCatchItemCount();
        GameFixture.moveTo(spawn.first.doubleValue(), spawn.second.doubleValue());
        assertTrue(BaitManager.spawns[0].active);
        assertEquals(picked, GameData.getItemsPickedUp());
        assertEquals(items, GameData.getCatchItemCount());
    }

    /** Walks east until today's distance reaches the given metres. */
    private static void walkEastTo(long meters) throws Exception {
        // Each fix moves 0.0005 degrees further east, roughly 39 m on the ground at this latitude.
        // The cap of 200 fixes (about 7.8 km) ends the loop even if the distance target is never
        // reached.
        for (int fix = 1; fix <= 200 && GameData.getCurrentMillis() < meters; fix++) {
            GameFixture.moveTo(LAT, LON + fix * 0.0005);
        }
    }

    @Test
    public void walkingEarnsCoinsEachFurtherApart() throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(LAT, LON);
        ProgressBar bar = main.findViewById(R.id.distance_progress);
        walkEastTo(1000);
        // Coin thresholds spread out: the first coin comes at 1000 m and the bar's max becomes
        // 3000. After the second coin the max becomes 6000, so the gaps grow from 1 km to 2 km to
        // 3 km.
        assertEquals(1, GameData.getCoins());
        assertEquals(" x 1", ((TextView) main.findViewById(R.id.balance_text)).getText().toString());
        // The second coin lies 2 km further on
        assertEquals(3000, bar.getMax());
        assertTrue(((TextView) main.findViewById(R.id.distance_text)).getText().toString().endsWith(" km next"));
        walkEastTo(3000);
        assertEquals(2, GameData.getCoins());
        assertEquals(6000, bar.getMax());
    }

    @Test
    public void regionProgressCountsEachNewCellOnce() throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(LAT, LON);
        RegionMap region = BaitManager.region;
        // savedProgress rereads the file on every call, so each check sees what was last written
        // to disk, not in-memory state.
        assertEquals(1, savedProgress(main, region).getInt("visAreas"));
        assertEquals(region.getArea(), savedProgress(main, region).getInt("totAreas"));

        GameFixture.stayAt(NEXT_LAT, LON);
        assertEquals(region.getCacheKey(), BaitManager.region.getCacheKey());
        assertEquals(2, savedProgress(main, region).getInt("visAreas"));
        GameFixture.stayAt(LAT, LON);
        // Coming back to the first cell leaves visAreas at 2, which shows a cell is counted only
        // the first time it is entered.
        assertEquals(2, savedProgress(main, region).getInt("visAreas"));

        // A saved route photo counts its cell as photographed, once (as the route camera records it)
        RatingPair cell = new RatingPair(BaitManager.originX, BaitManager.originY, BaitManager.zoneType);
        // The same cell is recorded twice, yet phdAreas must end at 1.
        GameData.recordRouteVisit(cell, 0);
        GameData.recordRouteVisit(cell, 0);
        assertEquals(1, savedProgress(main, region).getInt("phdAreas"));
    }

    @Test
    public void toggleOpensTheRegionGridWhereASwipeShowsTheNextRegion() throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(LAT, LON);
        main.findViewById(R.id.toggle_button).performClick();
        // Idling runs posted work, including the grid pager's deferred page creation. Without it
        // getPageAt would return null.
        GameFixture.idle();
        View grid = MainActivity.regionGrid;
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.infoPanel.getVisibility());
        assertEquals(View.GONE, MainActivity.areaView.getVisibility());
        // The panel tells how much of the player's region has been explored, and its name
        TextView explored = main.findViewById(R.id.info_title);
        TextView name = main.findViewById(R.id.info_number);
        assertTrue(explored.getText().toString().matches("[0-9.]+%"));
        assertEquals(BaitManager.region.getCacheKey(), name.getText().toString());

        // A swipe to the left shows the region east of the player's
        swipe(grid, 0.8f, 0.2f);
        assertEquals(4, MainActivity.regionGrid.getSelectedPosition()[0]);
        RegionMap here = ((RegionMapView) MainActivity.regionGrid.getPageAt(3, 3)).getRegionData();
        RegionMap east = ((RegionMapView) MainActivity.regionGrid.getPageAt(4, 3)).getRegionData();
        assertEquals(0, here.center.first.compareTo(east.center.first));
        assertTrue(east.center.second.compareTo(here.center.second) > 0);
        // The name of a region the player has not visited is shown as "???".
        assertEquals("???", name.getText().toString());

        main.findViewById(R.id.toggle_button).performClick();
        GameFixture.idle();
        assertEquals(View.VISIBLE, MainActivity.areaView.getVisibility());
        assertEquals(View.GONE, MainActivity.infoPanel.getVisibility());
    }

    private static JSONObject savedProgress(MainActivity main, RegionMap region) throws Exception {
        // Progress is nested under two keys derived from the region center's coordinates and kind.
        // It sits inside the "progress" object of the app's save file.
        JSONObject save = new JSONObject(new String(Files.readAllBytes(new File(main.getFilesDir(), "demo_data.savedata").toPath())));
        BigDecimal first = region.center.first, second = region.center.second;
        return save.getJSONObject("progress").getJSONObject(GameData.firstKey(first, region.center.kind))
                .getJSONObject(GameData.secondKey(second, region.center.kind));
    }

    private static void swipe(View view, float fromX, float toX) throws Exception {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Down, a move to the midpoint, a move to the end, then up. The first move takes the pager
        // past its touch slop and marks the drag horizontal, so the release at the end decides the
        // page.
        float[] xs = {fromX, (fromX + toX) / 2, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Events are 20 ms apart on one timeline. x is the given fraction of the view's width,
            // and y stays at mid-height, so dy is zero and the drag counts as horizontal.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i] * view.getWidth(), y, 0));
        }
        GameFixture.idle();
    }
}
