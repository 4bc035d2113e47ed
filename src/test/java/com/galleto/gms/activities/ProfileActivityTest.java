/*
 * Robolectric tests of the trainer profile screen, opened by clicking the drawer header of a
 * started MainActivity. They cover setting the player name through an input and two confirmations,
 * unlocking an achievement title and then choosing titles and an image, toggling the strip of
 * traded cards, and refusing a wrong gift code. Each test drives real clicks and dialog buttons
 * through the helpers below, then checks both GameData and the profile views. The helpers read
 * whichever dialog GameFixture reports as current, so each one must run after the step that opened
 * that dialog.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.bait.GameData;
import app.cards.CardData;
import app.core.AppPrefs;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The trainer profile, opened from the drawer's header. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * Activity under test, set by openProfile or directly by a test; card reads it, so card may be
     * called only after one of those has run.
     */
    private MainActivity main;

    /**
     * Starts the game and opens the profile the way a player does, by clicking the drawer header.
     */
    private void openProfile() throws Exception {
        main = GameFixture.start();
        click(main.findViewById(R.id.drawer_header));
    }

    /**
     * After the click, GameFixture is left to idle so the views and dialogs the click produces
     * exist before the next check.
     */
    private static void click(View view) throws Exception {
        view.performClick();
        GameFixture.idle();
    }

    /**
     * Writes into the current dialog's custom view, which must be an EditText or the cast throws,
     * then confirms with the positive button.
     */
    private static void type(String text) throws Exception {
        ((EditText) shadowOf(GameFixture.dialog()).getView()).setText(text);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Reads the current dialog's message through its Robolectric shadow; the tests match only its
     * start or end.
     */
    private static String message() {
        return shadowOf(GameFixture.dialog()).getMessage().toString();
    }

    /**
     * Searches only inside profileWorld, so a view with the same id elsewhere in the window is
     * never returned.
     */
    private TextView card(int id) {
        return main.findViewById(R.id.profileWorld).findViewById(id);
    }

    @Test
    public void nameIsSetOnceAfterTwoConfirmations() throws Exception {
        openProfile();
        assertEquals("(set name)", card(R.id.card_name).getText().toString());
        click(card(R.id.card_name));
        // Typing a name does not store it; it first opens a confirmation, and the name is saved
        // only after both confirmations are accepted.
        type("Ash");
        assertTrue(message().endsWith("You can set your name only once!"));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(message().endsWith("This is the final confirmation."));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ash", GameData.getPlayerName());
        assertEquals("Ash", card(R.id.card_name).getText().toString());
        // The activity's profile_name line also starts with the new name once the second
        // confirmation is accepted.
        assertTrue(((TextView) main.findViewById(R.id.profile_name)).getText().toString().startsWith("Ash"));
        // The name is locked now
        assertFalse(card(R.id.card_name).isEnabled());
        // performClick calls a listener even on a disabled view, so the removed listener is what
        // keeps the input from reopening.
        assertFalse(card(R.id.card_name).hasOnClickListeners());
    }

    @Test
    public void emptyOrWithdrawnNameSetsNothing() throws Exception {
        openProfile();
        click(card(R.id.card_name));
        // Holds on to the input dialog so the next check can show that no new dialog replaced it.
        AlertDialog input = GameFixture.dialog();
        type("");
        // No confirmation follows an empty name
        assertSame(input, GameFixture.dialog());
        assertFalse(input.isShowing());
        // Null, not an empty string: the empty entry stored nothing.
        assertNull(GameData.getPlayerName());
        // "I'll change it..." at the last step reopens the input with the typed name
        click(card(R.id.card_name));
        type("Misty");
        // Accepts the first confirmation; the negative button below belongs to the final one.
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Misty", ((EditText) shadowOf(GameFixture.dialog()).getView()).getText().toString());
        assertNull(GameData.getPlayerName());
        // The field stays enabled because no name was locked in.
        assertTrue(card(R.id.card_name).isEnabled());
    }

    /** The achievement whose "tap to unlock" hint shows, as the view that takes the tap. */
    private static View unlockable(View view) {
        // Only a visible hint counts; from it, the loop climbs to the nearest view that has a
        // click listener, starting with the hint itself.
        if (view.getId() == R.id.achievement_hint && view.getVisibility() == View.VISIBLE) {
            View item = view;
            while (!item.hasOnClickListeners()) {
                item = (View) item.getParent();
            }
            return item;
        }
        // Walks the children depth-first in layout order, so the first unlockable achievement
        // wins. The instanceof test in the loop condition makes a leaf view skip the loop and
        // return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = unlockable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void achievementUnlocksATitleAndTitlesAndImageAreChosen() throws Exception {
        main = GameFixture.start();
        // The catch is recorded before the header click, so the profile opens with it already
        // saved, and the test expects one achievement to be unlockable because of it.
        GameData.catchCreature("emberkit", 5, 0, 0, 0, false, null, null, 0);
        click(main.findViewById(R.id.drawer_header));
        assertNull(GameData.getTitleKeys()[0]);
        click(unlockable(main.findViewById(R.id.profile_achievements)));
        // The unlocked achievement's key now fills the first title slot, at level 1.
        String key = GameData.getTitleKeys()[0];
        assertEquals(1, GameData.getAchievementLevel(key));
        // The unlock dialog names the title text, which card_title_1 and the end of the profile
        // name line show as well.
        assertTrue(message().startsWith("Title \"" + GameData.getSelectedTitles()[0] + "\" unlocked!"));
        assertEquals(GameData.getSelectedTitles()[0], card(R.id.card_title_1).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.profile_name)).getText().toString().endsWith(GameData.getSelectedTitles()[0]));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);

        // In the second slot's chooser, picking entry 0 puts the same key there, so one key can
        // fill two slots.
        click(card(R.id.card_title_2));
        assertTrue(String.valueOf(shadowOf(GameFixture.dialog()).getTitle()).startsWith("Choose Title 2"));
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        GameFixture.idle();
        assertEquals(key, GameData.getTitleKeys()[1]);

        // card_image is looked up in the whole window; entry 0 of its list stores trainer.png as
        // the trainer image.
        click(main.findViewById(R.id.card_image));
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        GameFixture.idle();
        assertEquals("trainer.png", GameData.getTrainerImage());
    }

    @Test
    public void otherTrainersOpenOnTheFirstTapAndCloseOnTheNext() throws Exception {
        main = GameFixture.start();
        // Two trades with distinct names and uids give the two cards counted below.
        for (String name : new String[]{"Misty", "Brock"}) {
            GameData.recordTrade(new CardData(name, "uid-" + name, "1", 5, null, null, 0, null, null, 0, null, null, 0, null, null), null, null);
        }
        click(main.findViewById(R.id.drawer_header));
        assertEquals("(2 cards)", ((TextView) main.findViewById(R.id.profile_other_cards_count)).getText().toString());
        // The first tap shows the selected card and the scrolling strip, with one child per traded
        // card.
        click(main.findViewById(R.id.profile_other_cards_button));
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_selected_card).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_card_scroll).getVisibility());
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.profile_card_strip)).getChildCount());
        // The second tap sets both back to GONE, not INVISIBLE.
        click(main.findViewById(R.id.profile_other_cards_button));
        assertEquals(View.GONE, main.findViewById(R.id.profile_selected_card).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.profile_card_scroll).getVisibility());
    }

    @Test
    public void giftCodeThatDoesNotMatchIsRefused() throws Exception {
        openProfile();
        // A long click, not a click, on the id number opens the support menu; idling lets its
        // dialog appear.
        card(R.id.card_id_no).performLongClick();
        GameFixture.idle();
        assertEquals("Support menu", shadowOf(GameFixture.dialog()).getTitle().toString());
        // The device's support code with a made-up ending
        String code = AppPrefs.getSupportCode() + "0000";
        type(code);
        assertEquals("Incorrect gift code!", ShadowToast.getTextOfLatestToast());
        // The refused code is not marked as used, and no coins, key items or items are granted.
        assertFalse(GameData.isCodeUsed(code));
        assertEquals(0, GameData.getCoins());
        assertTrue(GameData.getKeyItems().isEmpty());
        assertTrue(GameData.getItems().isEmpty());
    }
}
