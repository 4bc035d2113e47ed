/*
 * Robolectric tests that drive the game's screens through GameFixture and then read GameData to
 * check four things: catching a wild creature into the team, an item evolution started from the
 * status screen, the evolution conditions a Pet reports, and the species counts the profile shows.
 * GameData is read and written only through static calls, so every test first starts a new game
 * with GameFixture.start, directly or through withStarter. The helpers build on one another in
 * order: withStarter gives the team its starter, buy stocks the bag, status opens a member's
 * status screen, and message and achievement read back what the screens show.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bait.GameData;
import app.cards.Creature;
import app.cards.EvolutionInfo;
import app.cards.FightHelper;
import app.cards.Pet;
import app.cards.RatingPair;
import app.core.BaitManager;
import app.core.EncounterSlots;
import app.core.GridMath;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catching, evolving and the collection counts, driven from the game's screens. */
@RunWith(RobolectricTestRunner.class)
public class CatchEvolveTest {
    /** A fire route (Emberkit family) and a water route (Dropling family) of the shipped pack. */
    static final double[] FIRE = {45.4642, 9.1900};
    /**
     * The two points differ only in latitude, by 0.006 degrees, which is enough for the game to
     * treat them as different routes with different families.
     */
    static final double[] WATER = {45.4702, 9.1900};

    /**
     * A new game at the place; the first seek with an empty team brings the starter of the
     * route's family, whose dex entry is then acknowledged.
     */
    static MainActivity withStarter(double[] place) throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(place[0], place[1]);
        main.findViewById(R.id.battle_layout).performClick();
        // Two confirmations in a row are needed; until both are accepted the team is empty, and
        // later code reads the starter as box 0, member 0.
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    /** Buys one store row; the coins are what the player earned in battles before. */
    static void buy(MainActivity main, int coins, String row) throws Exception {
        // Coins are added straight to the save, so a purchase can happen without any battle being
        // played first.
        GameData.addCoins(coins);
        ScreenNavigator.showStore();
        GameFixture.idle();
        // The row is matched by its whole text, including the owned count, so the caller must pass
        // the text the store shows right now, e.g. "Potion x1 (owned: 0)" once the bag has been
        // emptied.
        GameFixture.tap(main.findViewById(R.id.storeWorld), row);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The status screen of a team member, opened from its card on the team screen. */
    static View status(MainActivity main, int member) throws Exception {
        // The box manager option is set to index 1 before the menu opens; the lookups of
        // Dex_leftTeam and statusWorld below expect the screen this setting leads to.
        GameData.setOptionIndex(OptionsActivity.boxManagerKey, 1);
        ScreenNavigator.showMain();
        main.findViewById(R.id.menu_row).performClick();
        GameFixture.idle();
        ((ViewGroup) main.findViewById(R.id.Dex_leftTeam)).getChildAt(member).findViewById(R.id.box_layout_button).performClick();
        GameFixture.idle();
        return main.findViewById(R.id.statusWorld);
    }

    /**
     * String.valueOf turns a missing dialog message into the text "null" instead of throwing, so
     * an assertion on it fails with a readable message.
     */
    static String message() {
        return String.valueOf(shadowOf(GameFixture.dialog()).getMessage());
    }

    @Test
    public void wildCreatureBeatenInABaitFightIsCaughtIntoTheTeam() throws Exception {
        MainActivity main = withStarter(WATER);
        Pet starter = GameData.getBoxPets(0)[0];
        GameFixture.stayAt(FIRE[0], FIRE[1]);
        // Standing on the first bait spawn is what gives the catch items the next assertion
        // checks.
        GameFixture.stayAt(BaitManager.spawns[0].position.first.doubleValue(), BaitManager.spawns[0].position.second.doubleValue());
        assertTrue("the sparkle gave catch items", GameData.getCatchItemCount() > 0);
        // The player walks up to a wild creature on the map that the starter beats
        Field field = EncounterSlots.class.getDeclaredField("positions");
        field.setAccessible(true);
        float[][] positions = (float[][]) field.get(null);
        Creature wild = null;
        // At most three visits are tried; between visits, a walk to the water route and back makes
        // the map show new creatures.
        for (int visit = 0; wild == null && visit < 3; visit++) {
            if (visit > 0) {
                // None to beat here: a walk to the next route and back brings new ones
                GameFixture.stayAt(WATER[0], WATER[1]);
                GameFixture.stayAt(FIRE[0], FIRE[1]);
            }
            // While a rare one roams, it is the only creature on the map
            for (int slot = 0; wild == null && slot < (SpeciesData.isRareActive() ? 1 : positions.length); slot++) {
                Creature creature = EncounterSlots.getEncounter(slot);
                // A creature is chosen only if FightHelper says the starter wins against it, so
                // the battle started below is a won fight that can offer a catch.
                if (creature != null && FightHelper.computeOutcome(starter, creature, 100, 100).won) {
                    wild = creature;
                    RatingPair spot = GridMath.buildPoint(positions[slot][0], positions[slot][1]);
                    GameFixture.stayAt(spot.first.doubleValue(), spot.second.doubleValue());
                }
            }
        }
        assertNotNull("a wild creature the starter beats", wild);
        // Counted after the walk, which may pass another sparkle
        int baits = GameData.getCatchItemCount();
        main.findViewById(R.id.battle_layout).performClick();
        View continueButton = main.findViewById(R.id.battle_continue_button);
        // The continue button is polled for up to ten idle passes, because the fight may not have
        // finished after the first one.
        for (int i = 0; i < 10 && !continueButton.isEnabled(); i++) {
            GameFixture.idle();
        }
        // The first row of the battle area holds the won fight; its container is the control that
        // catches the creature.
        View row = ((ViewGroup) main.findViewById(R.id.battle_area)).getChildAt(0).findViewById(R.id.container);
        assertTrue("the won row offers the catch", row.isEnabled());
        row.performClick();
        GameFixture.idle();
        Pet[] team = GameData.getBoxPets(0);
        // The team grows from one to two and the caught creature is added after the starter, with
        // the species and level it had on the map.
        assertEquals(2, team.length);
        assertEquals(wild.getSpeciesId(), team[1].getSpeciesId());
        assertEquals(wild.getLevel(), team[1].getLevel());
        assertEquals(baits - 1, GameData.getCatchItemCount());
        assertEquals(1, GameData.getSpeciesStats(wild.getSpeciesId()).caught);
        assertFalse("a caught row can't be caught again", row.isEnabled());
    }

    @Test
    public void itemEvolutionRunsFromTheStatusScreen() throws Exception {
        MainActivity main = withStarter(FIRE);
        // A wild Emberkit sometimes holds a Potion; this one starts with none, held or in the bag
        GameData.removeItem(GameData.getBoxPets(0)[0]);
        // Adding the negative of the current count empties the bag, e.g. 2 Potions plus -2 leaves
        // 0, so the store row reads "owned: 0".
        GameData.addItem("Potion", -GameData.getItemCount("Potion"));
        buy(main, 50, "Potion x1 (owned: 0)");
        View status = status(main, 0);
        status.findViewById(R.id.statusLayout).performClick();
        GameFixture.idle();
        // With the Potion only in the bag, pressing statusLayout shows an explanation instead of
        // evolving; the creature must hold the item first.
        assertTrue(message(), message().endsWith("with an item, and you have that item in your bag right now."));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        status.findViewById(R.id.toggleLayout).performClick();
        // Choosing "Potion (1)" from the toggle's list makes the starter hold the one Potion just
        // bought.
        GameFixture.choose("Potion (1)");
        status.findViewById(R.id.statusLayout).performClick();
        GameFixture.idle();
        assertEquals("Evolve Emberkit into Blazehound?", message());
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        Pet evolved = GameData.getBoxPets(0)[0];
        assertEquals("blazehound", evolved.getSpeciesId());
        assertNull("the potion is used up", evolved.getHeldItem());
        // The bag count is 0 because the one Potion moved from the bag to the held slot and was
        // then used by the evolution.
        assertEquals(0, GameData.getItemCount("Potion"));
        assertEquals("Blazehound", ((TextView) status.findViewById(R.id.nameText)).getText().toString());
        assertEquals(1, GameData.getSpeciesStats("emberkit").evolved);
        assertTrue(GameData.getSpeciesStats("blazehound").obtained);
    }

    /** An Emberkit of the shipped pack: Blazehound at level 16, or from level 5 with a Potion or the water TM, or once traded. */
    static EvolutionInfo evolution(int level, String fields) throws Exception {
        // JSONObject.put replaces any uid, id, lvl or exp already in fields, so callers can only
        // vary the other keys, such as item, tm1 or the trade fields.
        JSONObject json = new JSONObject(fields).put("uid", "rule").put("id", "emberkit").put("lvl", level).put("exp", 0);
        // getShelter gives the next evolution's conditions for this pet, or null at the last
        // stage, as the Blazehound case below shows.
        return new Pet(json, 0, 0).getShelter();
    }

    @Test
    public void evolutionConditionsTellWhatStandsInTheWay() throws Exception {
        GameFixture.start();
        EvolutionInfo young = evolution(3, "{}");
        // Level 3 is below both the item threshold of 5 and the plain threshold of 16, so neither
        // an item nor a trade is reported as missing.
        assertTrue("below every level only the lock stands", young.locked && !young.needsItem && !young.needsTrade);
        EvolutionInfo noItem = evolution(5, "{}");
        assertTrue(noItem.needsItem && !noItem.inBag && !noItem.isAvailable());
        GameData.addItem("TM Water", 1);
        EvolutionInfo tmInBag = evolution(5, "{}");
        // With the TM only in the bag, the conditions point to learning it, and holdingExact stays
        // false because nothing is held.
        assertTrue("the TM in the bag is offered first", tmInBag.needsLearning() && tmInBag.inBag && !tmInBag.holdingExact);
        assertTrue(evolution(5, "{item: 'TM Water'}").holdingExact);
        EvolutionInfo potion = evolution(5, "{item: 'Potion'}");
        assertTrue(potion.isAvailable());
        assertNull("the held item is used up", potion.heldItem);
        // A pet that has already learned the water move in tm1 can evolve without holding
        // anything.
        assertTrue(evolution(5, "{tm1: 'water'}").isAvailable());
        assertTrue("a traded one", evolution(3, "{timesTraded: 1, tradeId: 'emberkit'}").isAvailable());
        EvolutionInfo memento = evolution(3, "{item: 'Trade Memento'}");
        assertTrue("the memento stands in for the trade", memento.isAvailable() && memento.heldItem == null);
        // At level 16 the level alone is enough, so the held Berry is not consumed.
        EvolutionInfo grown = evolution(16, "{item: 'Berry'}");
        assertTrue(grown.isAvailable());
        assertEquals("an item the evolution doesn't ask for is kept", "Berry", grown.heldItem);
        assertNull("the last stage evolves no more", new Pet(new JSONObject("{uid: 'b', id: 'blazehound', lvl: 20, exp: 0}"), 0, 0).getShelter());
        // The evolution's name comes from the first entry of the forms array of the blazehound
        // species data.
        assertEquals(SpeciesData.getMonster("blazehound").optJSONArray("forms").optJSONObject(0).optString("name"), potion.getName());
    }

    /** The count an achievement of the profile shows, e.g. 1 for "Collector Lv.1  1 / 5". */
    static int achievement(View profile, String name) {
        if (profile.getId() == R.id.achievement_name && ((TextView) profile).getText().toString().startsWith(name)) {
            View row = profile;
            // findViewById also checks the view itself and its children, so the walk climbs parent
            // by parent until it reaches the row that holds both the name and the count.
            while (row.findViewById(R.id.achievement_count) == null) {
                row = (View) row.getParent();
            }
            String count = ((TextView) row.findViewById(R.id.achievement_count)).getText().toString();
            // Only the text before the first space is parsed, e.g. "1 / 5" gives 1, so the count
            // text must contain a space.
            return Integer.parseInt(count.substring(0, count.indexOf(' ')));
        }
        for (int i = 0; profile instanceof ViewGroup && i < ((ViewGroup) profile).getChildCount(); i++) {
            int found = achievement(((ViewGroup) profile).getChildAt(i), name);
            if (found >= 0) {
                return found;
            }
        }
        return -1;
    }

    @Test
    public void collectionCountsReachTheProfile() throws Exception {
        MainActivity main = withStarter(FIRE);
        View status = status(main, 0);
        // Pressing imageButton and confirming the dialog gives the starter away; the assertions
        // below check that both the gifted and released counts became 1.
        status.findViewById(R.id.imageButton).performClick();
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, GameData.getSpeciesStats("emberkit").gifted);
        assertEquals(1, GameData.getSpeciesStats("emberkit").released);
        ScreenNavigator.showProfile();
        GameFixture.idle();
        View profile = main.findViewById(R.id.profileWorld);
        assertEquals("seen", 1, achievement(profile, "Researcher"));
        // The Collector count stays at 1 after the release, so it counts species obtained, not
        // creatures currently owned.
        assertEquals("obtained, though released", 1, achievement(profile, "Collector"));
        assertEquals("released", 1, achievement(profile, "Ranger"));
    }
}
