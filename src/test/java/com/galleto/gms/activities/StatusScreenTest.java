/*
 * Drives the pet status screen under Robolectric with real game state, and reuses helpers from
 * CatchEvolveTest and TeamBoxesTest to get a starter, open the status view of a team slot and
 * answer dialogs. Each test clicks a panel of that view, answers the dialog or prompt it opens
 * through GameFixture, then checks both GameData and the texts of the same view. The view is
 * therefore expected to refresh in place after each action. The tests cover hatching, nicknames,
 * elixirs and a TM the pet can't learn yet.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.bait.GameData;
import app.cards.Pet;
import app.core.SpeciesData;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pet status screen, opened from the pet's card on the team screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {
    /**
     * Package-private so the other screen tests can read texts too; the id must name a TextView
     * inside the given view, else the cast or the null lookup throws.
     */
    static String text(View status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }

    @Test
    public void eggHatchesAfterTheWalk() throws Exception {
        // The egg joins behind the starter, so slot 1 is the one walked, opened and read below.
        MainActivity main = TeamBoxesTest.withStarterAndEgg();
        TeamBoxesTest.openBoxes(main, 1);
        // The player walks east with the team screen open until the egg has gone its distance
        for (int fix = 1; fix <= 60 && !GameData.getBoxPets(0)[1].hasEnoughDistance(); fix++) {
            // Each step puts the second coordinate a further 0.0026 past the fire spot, so step 10
            // is 0.026 away; the loop stops as soon as the egg has enough distance, or after 60
            // steps.
            GameFixture.moveTo(CatchEvolveTest.FIRE[0], CatchEvolveTest.FIRE[1] + fix * 0.0026);
        }
        View status = CatchEvolveTest.status(main, 1);
        assertEquals("Egg", text(status, R.id.nameText));
        // Asserted before the click, so a failure points at the walk rather than at the dialog.
        assertTrue("the hatch panel is ready", status.findViewById(R.id.infoLayout).isEnabled());
        status.findViewById(R.id.infoLayout).performClick();
        GameFixture.idle();
        assertEquals("Hatch this egg?", CatchEvolveTest.message());
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        // Read again from slot 1 after the confirm, since the egg's slot now holds the hatched
        // pet.
        Pet hatched = GameData.getBoxPets(0)[1];
        assertFalse(hatched.isEgg());
        assertNotNull(hatched.getCatchDate());
        // A fresh game counts no hatches, so this one hatch makes the count 1.
        assertEquals(1, GameData.getSpeciesStats(hatched.getSpeciesId()).hatched);
        // The status view opened before the walk updates itself; it is not reopened.
        assertEquals(hatched.getSpeciesName(), text(status, R.id.nameText));
        assertTrue(text(status, R.id.infoText), text(status, R.id.infoText).startsWith("Hatched in "));
    }

    @Test
    public void nicknameGivenAndCleared() throws Exception {
        MainActivity main = CatchEvolveTest.withStarter(CatchEvolveTest.FIRE);
        View status = CatchEvolveTest.status(main, 0);
        // The action panel opens a text prompt that GameFixture.enter fills in and confirms.
        status.findViewById(R.id.actionLayout).performClick();
        GameFixture.enter("Sparky");
        assertEquals("Sparky", GameData.getBoxPets(0)[0].getNickname());
        assertEquals("Sparky", text(status, R.id.originText));
        // After closing, the team screen's first card must show the nickname as well.
        status.findViewById(R.id.closeButton).performClick();
        GameFixture.idle();
        assertEquals("Sparky", ((TextView) main.findViewById(R.id.Dex_leftTeam).findViewById(R.id.box_layout_name)).getText().toString());
        // A new status view is opened because the first one was closed.
        CatchEvolveTest.status(main, 0).findViewById(R.id.actionLayout).performClick();
        GameFixture.enter("");
        assertNull("an empty name takes the nickname away", GameData.getBoxPets(0)[0].getNickname());
    }

    @Test
    public void elixirRestoresThePpSpentInAFight() throws Exception {
        MainActivity main = CatchEvolveTest.withStarter(CatchEvolveTest.FIRE);
        // The fight runs on its own; the continue button turns enabled when it ends, polled for up
        // to 10 idles.
        main.findViewById(R.id.battle_layout).performClick();
        View continueButton = main.findViewById(R.id.battle_continue_button);
        for (int i = 0; i < 10 && !continueButton.isEnabled(); i++) {
            GameFixture.idle();
        }
        continueButton.performClick();
        GameFixture.idle();
        Pet fought = GameData.getBoxPets(0)[0];
        // getCurrentPp counts PP spent, not left: it is above 0 after the fight and 0 after the
        // elixir, while the screen shows max minus it.
        assertTrue("the fight spent PP", fought.getCurrentPp() > 0);
        // The elixir row is the only one 5 coins buy
        CatchEvolveTest.buy(main, 5, " x1 (owned: 0)");
        assertEquals(1, GameData.getElixirCount());
        View status = CatchEvolveTest.status(main, 0);
        int max = fought.getMaxPp();
        // For example, a max of 20 with 3 spent shows "17 / 20".
        assertEquals((max - fought.getCurrentPp()) + " / " + max, text(status, R.id.countText));
        // The lock panel is the restore action; the positive press spends the one elixir.
        status.findViewById(R.id.lockLayout).performClick();
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, GameData.getBoxPets(0)[0].getCurrentPp());
        assertEquals(0, GameData.getElixirCount());
        assertEquals(max + " / " + max, text(status, R.id.countText));
        // With nothing spent, a second click shows a message instead of a confirm.
        status.findViewById(R.id.lockLayout).performClick();
        GameFixture.idle();
        assertEquals("PPs are full, no need to restore them.", CatchEvolveTest.message());
    }

    @Test
    public void tmWaitsForTheSatisfactionToBeLearned() throws Exception {
        MainActivity main = CatchEvolveTest.withStarter(CatchEvolveTest.FIRE);
        // The key is random, so the shop label and the chooser item are built from it.
        String tm = SpeciesData.pickRandomTmKey();
        CatchEvolveTest.buy(main, 1000, tm + " x1 (owned: 0)");
        View status = CatchEvolveTest.status(main, 0);
        // The toggle panel chooses the held item; "(1)" is the count owned.
        status.findViewById(R.id.toggleLayout).performClick();
        GameFixture.choose(tm + " (1)");
        // The affinity panel tries to teach the held TM.
        status.findViewById(R.id.affinityInfoLayout).performClick();
        GameFixture.idle();
        // A new pet's satisfaction is low, under what any TM asks
        assertTrue(CatchEvolveTest.message(), CatchEvolveTest.message().startsWith("This TM can't be learned.\nEmberkit's satisfaction must become at least "));
        Pet pet = GameData.getBoxPets(0)[0];
        // new String[2] holds two nulls, so both TM slots must still be empty.
        assertArrayEquals(new String[2], pet.getTms());
        assertEquals("the TM stays held", tm, pet.getHeldItem());
    }
}
