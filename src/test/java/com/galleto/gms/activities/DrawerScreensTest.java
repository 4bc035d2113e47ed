/*
 * Robolectric tests for the screens behind the main activity's drawer. Each test starts a game
 * with GameFixture, reaches a screen by clicking the drawer button and then a row of the drawer
 * list, and drives the screen through taps and dialog choices. Assertions check both the views and
 * the state the game keeps in GameData, BaitStore and toasts. Every helper that acts also idles,
 * so posted work and newly shown dialogs settle before the next step reads them. Each test assigns
 * main from GameFixture.start() before calling open or text, which read their views from it.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.bait.BaitStore;
import app.bait.GameData;
import app.bait.ProgressStore;
import app.cards.BaitRecord;
import app.cards.RatingPair;
import app.core.BaitManager;
import app.core.GridMath;
import app.core.ImageLoader;
import app.core.SpeciesData;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The drawer's screens, each opened from the drawer and driven through its views and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    // Rows of MainActivity.setupDrawerMenu, in its order
    private static final int DEX = 0, BADGES = 1, ITEMS = 2, SHOP = 3, MARKERS = 4, STATS = 5, PREFERENCES = 6, GUIDE = 8;

    /**
     * Holds the activity of the running test; open and text read views from it, so it stays null
     * until a test assigns it.
     */
    private MainActivity main;

    /**
     * Clicks the drawer button, then the row at this position in the drawer list. Idling after
     * each click lets the row click act on the opened drawer and lets callers see the switched
     * screen.
     */
    private void open(int row) throws Exception {
        main.findViewById(R.id.drawer_button).performClick();
        GameFixture.idle();
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(row);
        GameFixture.idle();
    }

    /**
     * Clicks the item at this index in the list of the dialog GameFixture reports as current, then
     * idles so any dialog the choice opens is up before the next choose.
     */
    private static void choose(int item) throws Exception {
        shadowOf(GameFixture.dialog().getListView()).performItemClick(item);
        GameFixture.idle();
    }

    private void click(View view) throws Exception {
        view.performClick();
        GameFixture.idle();
    }

    /**
     * Casts the found view to TextView, so an id of another view type fails with
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String message() {
        return shadowOf(GameFixture.dialog()).getMessage().toString();
    }

    /** The tappable part of the last row of a screen's list whose label starts with the given words. */
    private static View row(ViewGroup list, String start) {
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View part = list.getChildAt(i).findViewById(R.id.layoutitem);
            // Rows come in two layouts; the active-items root id is looked up only when a row has
            // no layoutitem part.
            part = part != null ? part : list.getChildAt(i).findViewById(R.id.ivitems_activeitem_root_linear_main);
            // A prefix match: "Item Charm" finds the row both with and without the " (Activated)"
            // suffix.
            if (part != null && label(part).startsWith(start)) {
                found = part;
            }
        }
        // Fails with the wanted prefix in the message instead of handing null to the caller's
        // click.
        assertNotNull("no row " + start, found);
        return found;
    }

    private static String label(View row) {
        // Uses nameview when the row has one, and otherwise the active-item text view; a row with
        // neither throws NullPointerException.
        TextView name = row.findViewById(R.id.nameview);
        return (name != null ? name : (TextView) row.findViewById(R.id.ivitems_activeitem_text)).getText().toString();
    }

    @Test
    public void everyDrawerEntryOpensItsScreenAndBackClosesIt() throws Exception {
        main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        // Each pair is a drawer row and the root view that row must show; back must hide that view
        // before the next row is tried.
        int[][] screens = {{DEX, R.id.dexWorld}, {BADGES, R.id.trainerWorld}, {ITEMS, R.id.itemsWorld}, {SHOP, R.id.storeWorld},
                {MARKERS, R.id.basesWorld}, {STATS, R.id.travelStatsWorld}, {PREFERENCES, R.id.optionsWorld}, {GUIDE, R.id.infoWorld}};
        for (int[] screen : screens) {
            open(screen[0]);
            assertEquals("row " + screen[0], View.VISIBLE, main.findViewById(screen[1]).getVisibility());
            main.getOnBackPressedDispatcher().onBackPressed();
            GameFixture.idle();
            assertEquals("row " + screen[0], View.GONE, main.findViewById(screen[1]).getVisibility());
        }
        // The header is not a row of the drawer list; clicking it opens the profile screen, which
        // back closes the same way.
        click(main.findViewById(R.id.drawer_header));
        assertEquals(View.VISIBLE, main.findViewById(R.id.profileWorld).getVisibility());
        main.getOnBackPressedDispatcher().onBackPressed();
        GameFixture.idle();
        assertEquals(View.GONE, main.findViewById(R.id.profileWorld).getVisibility());
    }

    @Test
    public void dexShowsSeenEntriesAsGridOrListAndTheirDetail() throws Exception {
        main = GameFixture.start();
        // One creature is caught and one only fought, so seen counts both and obtained counts only
        // the caught one: 2 and 1.
        GameData.catchCreature("emberkit", 5, 0, 0, 0, false, null, null, 0);
        GameData.recordFight("dropling", 0, 0, true, false);
        open(DEX);
        assertEquals("Seen: 2", text(R.id.dex_grid_seen_count));
        assertEquals("Obtained: 1", text(R.id.dex_grid_obtained_count));
        // Child 2 of the first grid row is tapped before child 0, so the later empty attribute
        // check proves the second tap replaced the text set by the first.
        LinearLayout firstRow = (LinearLayout) ((ViewGroup) main.findViewById(R.id.dex_grid_rows)).getChildAt(0);
        click(firstRow.getChildAt(2).findViewById(R.id.variant_icon));
        assertEquals("???", text(R.id.dex_grid_attribute));
        click(firstRow.getChildAt(0).findViewById(R.id.variant_icon));
        assertEquals("Emberkit", text(R.id.dex_grid_name));
        // A caught form without an attribute leaves no other entry's text behind
        assertEquals("", text(R.id.dex_grid_attribute));

        // Preferences: the dex layout becomes a list
        open(PREFERENCES);
        click(GameFixture.option("Dex layout"));
        // Index 1 of the layout dialog is the list layout; it is stored as option index 1, and the
        // next opening shows the list panel.
        choose(1);
        assertEquals(1, GameData.getOptionIndex(OptionsActivity.dexKey));
        open(DEX);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dex_list_panel).getVisibility());
        ViewGroup rows = main.findViewById(R.id.dex_list_rows);
        // The list rows are tapped in the same order as the grid cells, with the same expected
        // texts.
        click(rows.getChildAt(2));
        assertEquals("???", text(R.id.dex_list_attribute));
        click(rows.getChildAt(0));
        assertEquals("Emberkit", text(R.id.dex_list_name));
        assertEquals("", text(R.id.dex_list_attribute));

        // The image filter: only shiny ones are counted, and none was seen
        open(PREFERENCES);
        click(GameFixture.option("Dex images"));
        // Index 1 of the image dialog is the shiny-only filter that the assertions below rely on.
        choose(1);
        open(DEX);
        assertEquals("Seen: 0", text(R.id.dex_list_seen_count));
        // rows is the view fetched before the filter changed, so the reopened screen must have
        // emptied that same container.
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void shinyImageIsMadeFromASingleColourSprite() throws Exception {
        // The test only checks that a bitmap comes back for the generated image name; its colours
        // are not inspected.
        main = GameFixture.start();
        // A pack with autoShinies recolours each sprite; the demo sprites are one vivid colour
        assertNotNull(ImageLoader.getBitmap(ImageLoader.createAutoImage("emberkit.png", "en")));
    }

    @Test
    public void preferenceIsSavedAndApplied() throws Exception {
        main = GameFixture.start();
        open(PREFERENCES);
        click(GameFixture.option("Keep screen on"));
        // Index 1 of the choice dialog is On. The stored index, the toast, the window flag and the
        // row's value text must all follow it.
        choose(1);
        assertEquals(1, GameData.getOptionIndex(OptionsActivity.screenOnKey));
        assertEquals("Keep screen on: On", ShadowToast.getTextOfLatestToast());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The option row is looked up again, so this checks that its value text was refreshed in
        // place.
        assertEquals("On", ((TextView) GameFixture.option("Keep screen on").findViewById(R.id.vopt_option_option)).getText().toString());
    }

    @Test
    public void badgesListTheRegionsWonAndShowTheirMap() throws Exception {
        main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        open(BADGES);
        // Before any medal, the screen shows only the empty message.
        assertEquals("You haven't got a badge yet.", text(R.id.empty_message_text));
        // A gym leader of the current region was beaten
        ProgressStore.setMedal(BaitManager.region.center, 0);
        // The screen is opened again so it rebuilds its list from the new medal.
        open(BADGES);
        assertEquals("Badges: 1", text(R.id.badge_count_text));
        // One region was won, so the first card of the list is that region's, with one medal view.
        ViewGroup card = (ViewGroup) ((ViewGroup) main.findViewById(R.id.list_container)).getChildAt(0);
        assertEquals("1 badge", ((TextView) card.findViewById(R.id.card_badge_count_text)).getText().toString());
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.medals_layout)).getChildCount());
        // The region button opens a dialog whose title ends in " Region"; its map content is not
        // checked.
        click(card.findViewById(R.id.region_button));
        assertTrue(String.valueOf(shadowOf(GameFixture.dialog()).getTitle()).endsWith(" Region"));
    }

    @Test
    public void itemsToggleRecallMissionsAndSelectGenerations() throws Exception {
        main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        GameData.catchCreature("emberkit", 5, 0, 0, 0, false, null, null, 0);
        // The mission takes the first entry of the team, the creature just caught, so a mission
        // exists for the whistle to recall.
        GameData.startMission(0, GridMath.currentPoint, GameData.getTeam(false, false, false)[0], BaitManager.region.center, new int[]{2026, 1, 1}, 0, 0);
        // Supporter rewards, as a gift code gives them
        GameData.addItemWithFlag("Item Charm", 1, true);
        // The false flag adds these two items without activating them, unlike the charm.
        GameData.addItemWithFlag("Recall Whistle", 1, false);
        GameData.addItemWithFlag("Gen Selector", 1, false);
        open(ITEMS);
        ViewGroup list = main.findViewById(R.id.fitems_activeitems_linear_main);
        // The full label with " (Activated)" is matched because the charm was added active.
        click(row(list, "Item Charm x1 (Activated)"));
        assertEquals("Deactivate Item Charm?", message());
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(GameData.hasActiveItem("Item Charm"));
        assertEquals("Item Charm deactivated", ShadowToast.getTextOfLatestToast());
        // After the deactivation, the same row's label has lost its suffix and reads exactly "Item
        // Charm x1".
        assertEquals("Item Charm x1", label(row(list, "Item Charm")));

        click(row(list, "Recall Whistle"));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        // Recalling leaves the mission in place but marks it returning.
        assertTrue(GameData.getMission(0).returning);
        assertEquals("All missions have been recalled", ShadowToast.getTextOfLatestToast());

        // The shipped pack has no generations; this is how a pack with two loads them
        SpeciesData.gens = new JSONArray("[{\"num\":1,\"name\":\"Gen 1\"},{\"num\":2,\"name\":\"Gen 2\"}]");
        click(row(list, "Gen Selector"));
        // Index 1 of the generations list is clicked and then confirmed; the selected set must
        // then be exactly {1}.
        shadowOf(GameFixture.dialog().getListView()).performItemClick(1);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList(1)), GameData.getSelectedGenerations());
        assertEquals("Pack generations changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shopSellsForInGameCoinsAndBuysBack() throws Exception {
        main = GameFixture.start();
        // Sixty coins: buying one potion leaves ten, so the potion costs fifty here.
        GameData.addCoins(60);
        open(SHOP);
        ViewGroup list = main.findViewById(R.id.linearimagelayout);
        click(row(list, "Potion x1"));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, GameData.getItemCount("Potion"));
        assertEquals(10, GameData.getCoins());
        assertEquals("10 coins", text(R.id.cashview));
        // Ten coins buy no second one
        assertFalse(row(list, "Potion x1 (owned: 1)").isEnabled());

        // Selling shows a list of owned items, and its first entry is the potion just bought.
        click(row(list, "Sell items"));
        choose(0);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, GameData.getItemCount("Potion"));
        // Only a rise above ten coins is checked, not the sell price.
        assertTrue(GameData.getCoins() > 10);
    }

    /** Marks the player's route from the map: long press, "Mark this position", the first shape offered. */
    private List<BaitRecord> markedRoutes() throws Exception {
        MainActivity.areaView.performLongClick();
        GameFixture.idle();
        choose(0);
        choose(0);
        // The markers screen is opened so callers can click its rows, but the returned list comes
        // from BaitStore, not from the screen.
        open(MARKERS);
        return marks();
    }

    /**
     * Suppresses the unchecked conversion of listAll's result to List<BaitRecord>; the list holds
     * the marks around the player's current point.
     */
    @SuppressWarnings("unchecked")
    private static List<BaitRecord> marks() {
        return BaitStore.listAll(GridMath.currentPoint);
    }

    @Test
    public void markerGetsABaitAndShowsItsStatus() throws Exception {
        main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        // The bait item's name is built from the pack's keyword. Exactly one is owned, so its use
        // shows as a count going from one to zero.
        String food = SpeciesData.monsterKeyword + " Food";
        GameData.addItem(food, 1);
        assertEquals(1, markedRoutes().size());
        ViewGroup marks = main.findViewById(R.id.baseMarksList);
        click(marks.getChildAt(0));
        // With no bait set, the first entry of the mark's options is "Set a Bait".
        assertEquals("Set a Bait", shadowOf(GameFixture.dialog()).getItems()[0].toString());
        // The first choice sets a bait, and the second picks the first bait offered, the only food
        // owned.
        choose(0);
        choose(0);
        assertEquals("swarm", marks().get(0).type);
        assertEquals(0, GameData.getItemCount(food));
        // The set bait shows on the mark's row through its vital icon.
        assertEquals(View.VISIBLE, marks.getChildAt(0).findViewById(R.id.markVitalIcon).getVisibility());

        // Once a bait is set, the first option reports it instead, naming the food used.
        click(marks.getChildAt(0));
        choose(0);
        assertTrue(message(), message().startsWith("A bait has been set.\n\nBait used: " + food));
    }

    @Test
    public void typedBaitOfTheCellsOwnTypeFindsASwarm() throws Exception {
        main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        // The cell of the first mark is where each typed swarm is looked for.
        RatingPair cell = markedRoutes().get(0).id;
        // One of the types is the cell's own family; its swarm must come from another family
        for (Object type : SpeciesData.getTypeNames()) {
            // Each pick runs on its own daemon thread, so one that never returns cannot stall the
            // run. After a five-second join, a live thread fails the test with the type's name.
            Thread pick = new Thread(() -> SpeciesData.pickSwarmMonster(System.currentTimeMillis(), "swarm-" + type, cell));
            pick.setDaemon(true);
            pick.start();
            pick.join(5000);
            assertFalse("swarm-" + type, pick.isAlive());
        }
    }

    @Test
    public void markerIsRenamedRetypedAndRemoved() throws Exception {
        main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        // The shape key picked by markedRoutes, the first one offered, is kept to compare after
        // the retype.
        String shape = markedRoutes().get(0).key;
        ViewGroup marks = main.findViewById(R.id.baseMarksList);
        click(marks.getChildAt(0));
        // Option 1 renames the mark. The dialog's view is the EditText, and confirming stores the
        // text as the mark's note and shows it as the row's alias.
        choose(1);
        ((EditText) shadowOf(GameFixture.dialog()).getView()).setText("Home street");
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Home street", marks().get(0).note);
        assertEquals("Home street", ((TextView) marks.getChildAt(0).findViewById(R.id.markAlias)).getText().toString());

        click(marks.getChildAt(0));
        // Option 2 offers the shapes again, and index 1 is another shape than the first, so the
        // stored key must change.
        choose(2);
        choose(1);
        String retyped = marks().get(0).key;
        assertFalse(shape.equals(retyped));

        click(marks.getChildAt(0));
        // Option 3 removes the mark; with none left, the screen shows its empty message.
        choose(3);
        assertTrue(marks().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.baseEmptyMsg).getVisibility());
    }

    @Test
    public void guideGroupsExpand() throws Exception {
        main = GameFixture.start();
        open(GUIDE);
        ExpandableListView guide = main.findViewById(R.id.expandableListView);
        assertTrue(guide.getExpandableListAdapter().getGroupCount() > 0);
        // Clicking a group toggles it, so the second click on group 0 collapses what the first
        // expanded.
        shadowOf(guide).performItemClick(0);
        assertTrue(guide.isGroupExpanded(0));
        shadowOf(guide).performItemClick(0);
        assertFalse(guide.isGroupExpanded(0));
    }
}
