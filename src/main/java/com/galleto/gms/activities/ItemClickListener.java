/*
 * Handles a debounced tap on an item row and chooses a path by the item's name. The recall
 * dialog's confirmation runs RecallMissionsAction, the generation dialog's result goes to
 * GenerationChangeListener, and every other item gets a confirmation whose positive action is
 * ToggleItemAction, which reads this listener's fields.
 */
package com.galleto.gms.activities;

import app.bait.GameData;
import app.cards.AppUtils;
import app.cards.DebouncedClickListener;
import app.core.DialogHelper;
import app.core.SpeciesData;

import android.view.View;

import org.json.JSONArray;

import java.util.HashSet;

class ItemClickListener extends DebouncedClickListener {
    final ItemsActivity owner;
    final String itemName;
    /**
     * Holds the activation state from when the row was built, not a live value; the prompt text
     * and ToggleItemAction both rely on the list being rebuilt after every toggle.
     */
    final boolean activated;

    ItemClickListener(ItemsActivity owner, String name, boolean isActivated) {
        super();
        this.owner = owner;
        this.itemName = name;
        this.activated = isActivated;
    }

    // Special items open their own dialogs; any other item toggles its activation
    @Override
    public void onDebouncedClick(View v) {
        // Name checks ignore case, so "recall whistle" also takes this branch.
        if(this.itemName.equalsIgnoreCase("Recall Whistle")) {
            DialogHelper.DialogBuilder helper = new DialogHelper.DialogBuilder("Do you want to recall all active missions to your current position?", "Yes!", "Maybe not...").setPositiveStyleDefault();
            RecallMissionsAction action = new RecallMissionsAction(this);
            helper.setPositiveAction(action).show2();
        } else if(this.itemName.equalsIgnoreCase("Gen Selector")) {
            JSONArray gens = SpeciesData.gens;
            // Until SpeciesData.gens is loaded, a tap on the selector does nothing and gives no
            // feedback.
            if(gens != null) {
                HashSet selected = GameData.getSelectedGenerations();
                GenerationChangeListener listener = new GenerationChangeListener(this);
                AppUtils.showChoiceDialog(false, SpeciesData.setCode, gens, selected, listener, null);
            }
        } else {
            DialogHelper.DialogBuilder helper = new DialogHelper.DialogBuilder((this.activated ? "Deactivate " : "Activate ") + this.itemName + "?", "Yes!", "Maybe not...");
            ToggleItemAction action = new ToggleItemAction(this);
            helper.setPositiveAction(action).show2();
        }
    }
}
