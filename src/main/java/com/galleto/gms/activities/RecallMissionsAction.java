/*
 * Confirm action for the recall dialog: asks BaitManager.refreshSlots to recall missions and
 * toasts only when that call returns true.
 */
package com.galleto.gms.activities;

import app.core.BaitManager;
import app.core.DialogHelper;

import app.cards.Action;

class RecallMissionsAction implements Action {
    final ItemClickListener clickListener;

    RecallMissionsAction(ItemClickListener listener) {
        super();
        this.clickListener = listener;
    }

    @Override
    public void call() {
        if(BaitManager.refreshSlots()) {
            DialogHelper.showToast("All missions have been recalled");
        }
    }
}
