/*
 * Confirm action for an item toggle: writes the inverse of the row's captured activation state to
 * GameData, toasts the new state, then rebuilds the owning items list so labels and captured
 * states update.
 */
package com.galleto.gms.activities;

import app.core.DialogHelper;

import app.bait.GameData;

import app.cards.Action;

class ToggleItemAction implements Action {
    final ItemClickListener clickListener;

    ToggleItemAction(ItemClickListener listener) {
        super();
        this.clickListener = listener;
    }

    @Override
    public void call() {
        GameData.setItemActive(this.clickListener.itemName, !this.clickListener.activated);
        DialogHelper.showToast(this.clickListener.itemName + (this.clickListener.activated ? " deactivated" : " activated"));
        ItemsActivity.refreshItems(this.clickListener.owner);
    }
}
