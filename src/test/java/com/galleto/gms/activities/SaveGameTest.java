/*
 * Robolectric tests that drive the save model through the shop, preferences, a pet's held item, a
 * map fight and a relaunch, checking GameData after the screen actions. Items and catches are
 * written into GameData directly. Everything else happens through clicks, list choices and dialog
 * buttons, each followed by GameFixture.idle. The helpers at the end find store rows, option
 * values and the pet card by their ids in the started activity.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bait.GameData;
import app.cards.Pet;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The save model driven through the screens: shop coins and items, preferences, the next start. */
@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {
    /**
     * Species key that catchCreature receives in the tests that need a pet.
     */
    private static final String PET = "emberkit";

    @Test
    public void shopPaysForSoldItemsAndChargesForPurchases() throws Exception {
        MainActivity main = GameFixture.start();
        GameData.addItem("Potion", 3); // as fights drop them
        GameFixture.openMenu("Shop");
        // The food row starts disabled; the coins counted below come from the sale alone.
        assertFalse(storeRow(main, "Monster Food x1").isEnabled());

        click(storeRow(main, "Sell items"));
        // Picks the first sellable entry, the only item in the bag, then raises the quantity
        // twice.
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        GameFixture.idle();
        View picker = shadowOf(GameFixture.dialog()).getView();
        picker.findViewById(R.id.increase).performClick();
        picker.findViewById(R.id.increase).performClick();
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        // The pack's Potion sells for 5 coins; the last one sold leaves the bag
        assertEquals(15, GameData.getCoins());
        assertFalse(GameData.getItems().containsKey("Potion"));
        // After the sale, the dialog shown carries the no_balloon text.
        assertEquals(main.getString(R.string.no_balloon), shadowOf(GameFixture.dialog()).getMessage().toString());

        click(storeRow(main, "Monster Food x1"));
        // Buying costs 10: 15 − 10 leaves 5, the spent coins record the 10, and the store's cash
        // line shows the new balance.
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(5, GameData.getCoins());
        assertEquals(10, GameData.getSpentCoins());
        assertEquals(1, GameData.getItemCount("Monster Food"));
        assertEquals("5 coins", ((TextView) main.findViewById(R.id.cashview)).getText().toString());
    }

    @Test
    public void preferencesStoreTheChosenValues() throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.openMenu("Preferences");
        // Nothing stored yet: the first value, and every sound on
        assertEquals("Metric", optionValue("Units"));
        assertEquals("All", optionValue("Sound"));

        // Picking Imperial from the list stores it, and the row shows it at once.
        click(GameFixture.option("Units"));
        choose("Imperial");
        assertEquals("Imperial", optionValue("Units"));
        click(GameFixture.option("Sound"));
        // With every sound on, clicking Music clears that entry. The positive button then stores
        // the flags as {false, true}, which the row names "Sound effects".
        choose("Music");
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new boolean[]{false, true}, GameData.getOptionFlags(OptionsActivity.secondSoundSelectKey));
        assertEquals("Sound effects", optionValue("Sound"));

        // The map's distances follow the unit chosen
        GameFixture.moveTo(45.4642, 9.1900);
        // After the move, rank_text ends in yards, following the Imperial choice.
        assertTrue(((TextView) main.findViewById(R.id.rank_text)).getText().toString().endsWith(" yd"));
    }

    @Test
    public void nextStartLoadsTheSameGame() throws Exception {
        GameFixture.start();
        // A caught pet holding a Berry, and items, as catches and fights give them
        GameData.catchCreature(PET, 12, 0, 0, 0, false, "Berry", null, 0);
        GameData.addItem("Potion", 2);
        GameFixture.openMenu("Preferences");
        click(GameFixture.option("Units"));
        choose("Imperial");
        // The save file in use before the relaunch; the relaunched game must use the same file,
        // and the Imperial unit being still set confirms it.
        String saved = GameData.currentSaveFile();

        MainActivity main = GameFixture.relaunch();
        assertEquals(saved, GameData.currentSaveFile());
        GameFixture.openMenu("Preferences");
        assertEquals("Imperial", optionValue("Units"));
    }

    @Test
    public void aPetTakesItsItemFromTheBagAndGivesItBack() throws Exception {
        MainActivity main = GameFixture.start();
        GameData.catchCreature(PET, 12, 0, 0, 0, false, null, null, 0);
        GameData.addItem("Potion", 2);
        // Clicks menu_row, then long-clicks the pet card to get its action list.
        click(main.findViewById(R.id.menu_row));
        petCard(main).performLongClick();
        GameFixture.idle();
        choose("Assign Item");
        // Entry 0 is Potion, the only item; assigning it takes one from the bag, so 2 becomes 1.
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        GameFixture.idle();
        assertEquals(1, GameData.getItemCount("Potion"));
        assertEquals("Potion", GameData.getTeam(false, false, false)[0].getItem());

        petCard(main).performLongClick();
        GameFixture.idle();
        choose("Remove Item");
        // Removing the item returns it: the bag is back at 2 and the pet holds nothing.
        assertEquals(2, GameData.getItemCount("Potion"));
        assertNull(GameData.getTeam(false, false, false)[0].getItem());
    }

    @Test
    public void aFightUsesOnlyThePpItSpends() throws Exception {
        MainActivity main = GameFixture.start();
        GameData.catchCreature(PET, 30, 0, 0, 0, false, null, null, 0);
        GameFixture.moveTo(45.4642, 9.1900);
        click(main.findViewById(R.id.battle_layout));
        // Idles at most 20 times while the first pet's current PP is 0, and stops as soon as it is
        // nonzero.
        for (int i = 0; i < 20 && GameData.getTeam(false, false, false)[0].getCurrentPp() == 0; i++) {
            GameFixture.idle();
        }
        Pet pet = GameData.getTeam(false, false, false)[0];
        // A fight spends 1 PP, 2 for a favoured win, of the level-30 pet's 13
        assertTrue(String.valueOf(pet.getCurrentPp()), pet.getCurrentPp() == 1 || pet.getCurrentPp() == 2);
        assertEquals(1, GameData.getTeam(true, false, false).length);
    }

    private static void click(View view) throws Exception {
        view.performClick();
        GameFixture.idle();
    }

    /**
     * Clicks the dialog entry whose text equals label exactly; if nothing matches, it fails with
     * the label rather than clicking another entry.
     */
    private static void choose(String label) throws Exception {
        CharSequence[] items = shadowOf(GameFixture.dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.equals(items[i].toString())) {
                shadowOf(GameFixture.dialog()).clickOnItem(i);
                GameFixture.idle();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /**
     * Matches rows by the start of their name text, so a shown name that continues past the label
     * still matches; children without a nameview are skipped. It returns the inner layoutitem,
     * which the tests click and check for enabled state.
     */
    private static View storeRow(MainActivity main, String name) {
        ViewGroup list = main.findViewById(R.id.linearimagelayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.nameview);
            if (text != null && text.getText().toString().startsWith(name)) {
                return list.getChildAt(i).findViewById(R.id.layoutitem);
            }
        }
        throw new AssertionError("no store row " + name);
    }

    /**
     * Text of the value view inside the options row that GameFixture finds by title.
     */
    private static String optionValue(String title) {
        return ((TextView) GameFixture.option(title).findViewById(R.id.vopt_option_option)).getText().toString();
    }

    /**
     * Parent of the first itemCardViewArea in the window, which is the card the long clicks go to.
     */
    private static View petCard(MainActivity main) {
        return (View) main.findViewById(R.id.itemCardViewArea).getParent();
    }
}
