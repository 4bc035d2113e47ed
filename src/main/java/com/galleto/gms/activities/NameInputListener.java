/*
 * Receives the text from the name input dialog and, for a non-empty name, opens a first
 * confirmation; yes leads to FinalNameConfirmation, and no reopens the input prefilled.
 */
package com.galleto.gms.activities;

import app.core.DialogHelper;
import app.core.SpeciesData;

import app.cards.StringCallback;

class NameInputListener implements StringCallback {
    final ProfileActivity activity;

    NameInputListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(String value) {
        // An empty string is treated like null, so submitting nothing ends the flow without
        // showing a dialog.
        if (value != null && value.isEmpty()) {
            value = null;
        }
        if (value != null) {
            String message = SpeciesData.trainerKeyword + " name: \"" + value + "\"\n\nAre you sure?\n" + "You can set your name only once!";
            DialogHelper.DialogBuilder dialog = new DialogHelper.DialogBuilder(message, "Yes, I'm "
                    + value + "!", "I'll change it..."
            );
            dialog.setPositiveStyleDefault().setPositiveAction(new FinalNameConfirmation(this, value)).setNegativeAction(new ReopenNameDialogAction(this, value)).show2();
        }
    }
}
