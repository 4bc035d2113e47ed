/*
 * Exercises the team screen and box management through both box managers, chosen by the
 * boxManagerKey option: 0 gives a drag-and-drop BoardView and 1 gives two side lists with pickers.
 * Helpers build a game with a starter and a shop egg and open a manager. They read each box as an
 * ordered uid array from GameData and drag cards with synthetic touch events. Tests compare that
 * order with the labels and headers the screens show. The last test calls GameData's box rules
 * directly, with no screen. StatusScreenTest also uses withStarterAndEgg and openBoxes.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bait.GameData;
import app.cards.Pet;
import app.core.ScreenNavigator;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;
import com.woxthebox.draglistview.BoardView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The team screen and the boxes: the drag board (option boxmng 0) and the dialogs (1). */
@RunWith(RobolectricTestRunner.class)
public class TeamBoxesTest {
    /** The starter and a random egg from the shop, both in the team. */
    static MainActivity withStarterAndEgg() throws Exception {
        // The starter comes first, so it takes team slot 0 and the egg bought next takes slot 1.
        MainActivity main = CatchEvolveTest.withStarter(CatchEvolveTest.FIRE);
        // 15 is the coin price the shop helper matches for the egg row.
        CatchEvolveTest.buy(main, 15, "Random Egg");
        return main;
    }

    /** Opens the box manager the option picks from the map's bottom row. */
    static void openBoxes(MainActivity main, int manager) throws Exception {
        // The option is set before the menu row is clicked, since the click opens whichever
        // manager the option names.
        GameData.setOptionIndex(OptionsActivity.boxManagerKey, manager);
        // Returns to the main screen so the menu row can be clicked.
        ScreenNavigator.showMain();
        main.findViewById(R.id.menu_row).performClick();
        GameFixture.idle();
    }

    /**
     * Keeps box order, so array asserts check order as well as membership.
     */
    static String[] uids(int box) {
        Pet[] pets = GameData.getBoxPets(box);
        String[] uids = new String[pets.length];
        for (int i = 0; i < pets.length; i++) {
            uids[i] = pets[i].getUid();
        }
        return uids;
    }

    /**
     * The return type is inferred by findViewById, so callers get a ViewGroup without a cast.
     */
    static ViewGroup side(MainActivity main, int id) {
        return main.findViewById(id);
    }

    /**
     * A finger drags the first card of a board column onto another column, level with the card
     * or below the column's last card, and lets go.
     */
    static void drag(BoardView board, int fromColumn, int toColumn, boolean toEnd) throws Exception {
        // Positions are taken relative to the board, because dispatchTouchEvent expects
        // coordinates local to the view that receives it.
        int[] origin = new int[2];
        int[] at = new int[2];
        board.getLocationOnScreen(origin);
        board.getRecyclerView(fromColumn).getChildAt(0).findViewById(R.id.itemCardViewArea).getLocationOnScreen(at);
        // The grab point is 20 pixels inside the top-left of the first card.
        float x = at[0] - origin[0] + 20;
        float y = at[1] - origin[1] + 20;
        ((View) board.getRecyclerView(toColumn).getParent()).getLocationOnScreen(at);
        float toX = at[0] - origin[0] + 20;
        // With toEnd, the drop is 20 pixels above the bottom of the target column, below its last
        // card; for example a column at 100 with height 800 gives 880. Otherwise it keeps the grab
        // height.
        float toY = toEnd ? at[1] - origin[1] + ((View) board.getRecyclerView(toColumn).getParent()).getHeight() - 20 : y;
        long down = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 ms apart, each a tenth of the way, so step 5 is halfway; the looper
        // advances 50 ms after each so delayed work the board posts runs between moves.
        for (int step = 1; step <= 10; step++) {
            board.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The finger lifts at 600 ms, after the last move at 500 ms.
        board.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, toX, toY, 0));
        GameFixture.idle();
    }

    @Test
    public void teamScreenShowsThePetsAndMovesACardToTheOtherBox() throws Exception {
        MainActivity main = withStarterAndEgg();
        String[] team = uids(0);
        openBoxes(main, 1);
        ViewGroup left = side(main, R.id.Dex_leftTeam);
        // The egg's card uses a separate name field, box_layout_egg_name.
        assertEquals(2, left.getChildCount());
        assertEquals("Emberkit", ((TextView) left.getChildAt(0).findViewById(R.id.box_layout_name)).getText().toString());
        assertEquals("Egg", ((TextView) left.getChildAt(1).findViewById(R.id.box_layout_egg_name)).getText().toString());
        // With manager 1, clicking a team card moves it to the right side, here the reserves (box
        // 1).
        left.getChildAt(0).performClick();
        GameFixture.idle();
        assertArrayEquals(new String[]{team[1]}, uids(0));
        assertArrayEquals(new String[]{team[0]}, uids(1));
        assertEquals(1, side(main, R.id.Dex_rightTeam).getChildCount());
        // The label joins the box name with its count.
        assertEquals("Reserves (1)", ((TextView) main.findViewById(R.id.Rest_rightTeamLabel)).getText().toString());
        // The last member stays: the team is never left empty
        left.getChildAt(0).performClick();
        GameFixture.idle();
        assertArrayEquals(new String[]{team[1]}, uids(0));
    }

    @Test
    public void boxAddedAndRenamedOnTheBoard() throws Exception {
        MainActivity main = CatchEvolveTest.withStarter(CatchEvolveTest.FIRE);
        openBoxes(main, 0);
        BoardView board = main.findViewById(R.id.board_view);
        // The add-box button sits on the last column's header; the positive press confirms.
        board.getHeaderView(board.getColumnCount() - 1).findViewById(R.id.btnAddBox).performClick();
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, GameData.getCustomBoxCount());
        // The team is column 0 and the reserves column 1, so the first custom box is column 2.
        board.getHeaderView(2).findViewById(R.id.menuButton).performClick();
        GameFixture.choose("Rename box");
        GameFixture.enter("Favourites");
        assertEquals("Favourites", GameData.getBoxName(2));
        assertEquals("Favourites", ((TextView) board.getHeaderView(2).findViewById(R.id.itemTitleText)).getText().toString());
    }

    @Test
    public void petDraggedFromTheTeamToTheReserves() throws Exception {
        MainActivity main = withStarterAndEgg();
        String[] team = uids(0);
        openBoxes(main, 0);
        BoardView board = main.findViewById(R.id.board_view);
        // From column 0 to column 1, dropped level with the grabbed card.
        drag(board, 0, 1, false);
        assertArrayEquals(new String[]{team[1]}, uids(0));
        assertArrayEquals(new String[]{team[0]}, uids(1));
        // The header count carries a leading space.
        assertEquals(" (1)", ((TextView) board.getHeaderView(1).findViewById(R.id.itemTitleCount)).getText().toString());
    }

    @Test
    public void deletedBoxReleasesThePetsInside() throws Exception {
        MainActivity main = withStarterAndEgg();
        String starter = uids(0)[0];
        openBoxes(main, 1);
        // The picker's "Add new box" creates Box 1 and shows it, still empty, on the right side.
        main.findViewById(R.id.rightPicker).performClick();
        GameFixture.choose("Add new box");
        assertEquals("Box 1 (0)", ((TextView) main.findViewById(R.id.Rest_rightTeamLabel)).getText().toString());
        side(main, R.id.Dex_leftTeam).getChildAt(0).performClick();
        GameFixture.idle();
        // The new box is index 2, after the team and the reserves.
        assertArrayEquals(new String[]{starter}, uids(2));
        main.findViewById(R.id.rightPicker).performClick();
        GameFixture.choose("Delete box");
        // Deleting a box that holds a pet asks three times.
        for (int confirmation = 0; confirmation < 3; confirmation++) {
            GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(0, GameData.getCustomBoxCount());
        // The starter is not returned to the team: it is released, as the species stats count.
        assertNull(GameData.findPet(0, starter));
        assertEquals(1, GameData.getSpeciesStats("emberkit").released);
        // With its box gone, the right side falls back to the reserves.
        assertEquals("Reserves (0)", ((TextView) main.findViewById(R.id.Rest_rightTeamLabel)).getText().toString());
    }

    @Test
    public void boxSortedOnceAndThenKeptSorted() throws Exception {
        MainActivity main = withStarterAndEgg();
        String[] team = uids(0);
        openBoxes(main, 0);
        BoardView board = main.findViewById(R.id.board_view);
        board.getHeaderView(0).findViewById(R.id.menuButton).performClick();
        GameFixture.choose("Sort by...");
        // A one-time sort by lowest level puts the level 1 egg before the starter.
        GameFixture.choose("Level (min)");
        assertArrayEquals("the level 1 egg first", new String[]{team[1], team[0]}, uids(0));
        board.getHeaderView(0).findViewById(R.id.menuButton).performClick();
        // Auto-sort by highest level restores the starter-first order and is stored as type 1 for
        // box 0.
        GameFixture.choose("Auto-sort by...");
        GameFixture.choose("Level (max)");
        assertArrayEquals(team, uids(0));
        assertEquals(1, GameData.getAutoSortType(0));
        // A pet dropped back below the egg takes its place by the auto-sort
        drag(board, 0, 1, false);
        drag(board, 1, 0, true);
        assertArrayEquals(team, uids(0));
    }

    @Test
    public void tiredMemberSwappedForAReadyReserve() throws Exception {
        MainActivity main = withStarterAndEgg();
        String first = uids(0)[0];
        // The first starter goes to the reserves and the egg is given up: the team is empty
        // again, so the next seek brings a second starter
        openBoxes(main, 1);
        side(main, R.id.Dex_leftTeam).getChildAt(0).performClick();
        GameFixture.idle();
        // The first left card is now the egg, so its button acts on the egg.
        side(main, R.id.Dex_leftTeam).getChildAt(0).findViewById(R.id.box_layout_button).performClick();
        GameFixture.idle();
        main.findViewById(R.id.imageButton).performClick();
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        ScreenNavigator.showMain();
        // A seek with an empty team gives a starter; the two presses close the join and dex
        // dialogs, as in the trade tests.
        main.findViewById(R.id.battle_layout).performClick();
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        Pet second = GameData.getBoxPets(0)[0];
        // It lost fights until its PP ran out
        GameData.applyFightResult(second, 0, 0, false, 0, 0, second.getMaxPp(), null);
        // The filtered team, with all three flags set, leaves out the pet that has no PP.
        assertEquals(0, GameData.getTeam(true, true, true).length);
        openBoxes(main, 0);
        ((BoardView) main.findViewById(R.id.board_view)).getHeaderView(0).findViewById(R.id.menuButton).performClick();
        // The tired member and the first reserve trade places, so each box ends with one pet.
        GameFixture.choose("Replace tired with reserves");
        assertArrayEquals(new String[]{first}, uids(0));
        assertArrayEquals(new String[]{second.getUid()}, uids(1));
        assertEquals(1, GameData.getTeam(true, true, true).length);
    }

    @Test
    public void boxRulesRefuseWhatWouldBreakTheSetup() throws Exception {
        CatchEvolveTest.withStarter(CatchEvolveTest.FIRE);
        String starter = uids(0)[0];
        // || stops at the first true, so removeBox(1) runs only if removeBox(0) returns false;
        // here both return false.
        assertFalse("the team and the reserves stay", GameData.removeBox(0) || GameData.removeBox(1));
        assertFalse("the only member stays in the team", GameData.canMovePet(starter, 0, 1));
        assertFalse("no box 5", GameData.canMovePet(starter, 0, 5));
        assertFalse("a drag from a row the pet has left", GameData.movePet(starter, 0, 1, 1, 0));
        assertEquals("Reserves", GameData.getBoxName(1));
        // addNewBox returns the new box's index, and the first custom box is named "Box 1".
        assertEquals("Box 1", GameData.getBoxName(GameData.addNewBox()));
    }
}
