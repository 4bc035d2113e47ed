/*
 * Reopens the name input dialog after the final confirmation is declined, prefilled with the name
 * being confirmed, through the same fragment.
 */
package com.galleto.gms.activities;

import app.cards.Action;

class ReopenNameDialogAfterConfirm implements Action {
    final FinalNameConfirmation confirmation;

    ReopenNameDialogAfterConfirm(FinalNameConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    public void call() {
        ProfileActivity.openNameDialog(this.confirmation.listener.activity, this.confirmation.name);
    }
}
