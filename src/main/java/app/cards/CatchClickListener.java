/*
 * Handles a tap on a row whose bait fight was won. It records the capture through GameData with
 * the creature's traits, the bait id and the item chance, spends one bait, and unlocks an
 * achievement for rare species. It then marks the row hidden in FightHelper, refreshes the rows
 * and the timer, and shows a two-second message. The message's callback opens the dex entry only
 * when the catch was a new entry.
 */
package app.cards;

import app.core.DialogHelper;
import app.core.SpeciesData;

import app.bait.GameData;

import android.view.View;

import com.galleto.gms.activities.MainActivity;

class CatchClickListener extends DebouncedClickListener {
    final Creature creature;
    final String baitId;
    final int itemChance;
    final int rowId;

    CatchClickListener(Creature creature, String baitId, int itemChance, int rowId) {
        this.creature = creature;
        this.baitId = baitId;
        this.itemChance = itemChance;
        this.rowId = rowId;
    }

    @Override
    public void onDebouncedClick(View v) {
        boolean newEntry = GameData.catchCreature(this.creature.getSpeciesId(), this.creature.getLevel(), this.creature.getGender(), this.creature.getGene(), this.creature.getPersonality(), this.creature.isShiny(), this.creature.getHeldItem(), this.baitId, this.itemChance);
        GameData.consumeBait();
        if (SpeciesData.isRareSpecies(this.creature.getSpeciesId())) {
            GameData.unlockAchievement("Legendary Bait");
        }
        // The hidden flag must be set before refreshAllRows, so that updateRowUi shows the caught
        // label and disables this row's container once it reaches this row id.
        FightHelper.getHiddenRows().put(this.rowId, true);
        FightHelper.refreshAllRows();
        MainActivity.requestTimerRefresh();
        final Action action = newEntry ? () -> MainActivity.setDexEntryMessage(CatchClickListener.this.creature.getSpeciesId(), CatchClickListener.this.creature.getGene(), CatchClickListener.this.creature.getGender()) : null;
        DialogHelper.showTimedMessageWithCallback(this.creature.displayName() + " was caught!", 2000L, action);
    }
}
