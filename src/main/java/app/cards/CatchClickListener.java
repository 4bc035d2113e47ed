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
        // The catch is recorded with the creature's held item before the bait is spent. The row is
        // then marked hidden, so every later refresh keeps it disabled.
        boolean newEntry = GameData.catchCreature(this.creature.getSpeciesId(), this.creature.getLevel(), this.creature.getRarity(), this.creature.getForm(), this.creature.getStats(), this.creature.isShiny(), this.creature.getHeldItem(), this.baitId, this.itemChance);
        GameData.consumeBait();
        if (SpeciesData.isKnownMonster(this.creature.getSpeciesId())) {
            GameData.unlockAchievement("Legendary Bait");
        }
        FightHelper.getHiddenRows().put(this.rowId, true);
        FightHelper.refreshAllRows();
        MainActivity.refreshUi();
        // The dex entry opens after the message only for a new entry.
        final Action action = newEntry ? () -> MainActivity.showDexEntry(CatchClickListener.this.creature.getSpeciesId(), CatchClickListener.this.creature.getForm(), CatchClickListener.this.creature.getRarity()) : null;
        DialogHelper.showTimedMessageWithCallback(this.creature.displayName() + " was caught!", 2000L, action);
    }
}
