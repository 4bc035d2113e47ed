/*
 * Last step of the name flow: stores the confirmed name, then redraws the profile fragment's
 * trainer card and the main activity's profile view.
 */
package com.galleto.gms.activities;

import app.bait.GameData;

import app.cards.Action;

class ConfirmNameAction implements Action {
    final FinalNameConfirmation confirmation;

    ConfirmNameAction(FinalNameConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    public void call() {
        GameData.setPlayerName(this.confirmation.name);
        ProfileActivity.refreshTrainerCard(this.confirmation.listener.activity);
        MainActivity.updateProfileView();
    }
}
