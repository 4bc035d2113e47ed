/*
 * Second and last confirmation of a chosen trainer name, shown after the first one is accepted; it
 * carries the listener and name so either button can continue the flow.
 */
package com.galleto.gms.activities;

import app.core.DialogHelper;
import app.core.SpeciesData;

import app.cards.Action;

class FinalNameConfirmation implements Action {
    final NameInputListener listener;
    final String name;

    FinalNameConfirmation(NameInputListener listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    @Override
    public void call() {
        String message = SpeciesData.trainerKeyword + " name: \"" + name + "\"\n\nAre you really really sure?\n" + "This is the final confirmation.";
        DialogHelper.DialogBuilder dialog = new DialogHelper.DialogBuilder(message, "Yes, I'm "
                + name + "!", "I'll change it..."
        );
        // Yes stores the name through ConfirmNameAction; the other button reopens the input
        // dialog, prefilled with the same name, through the same fragment.
        dialog.setPositiveStyleDanger().setPositiveAction(new ConfirmNameAction(this)).setNegativeAction(new ReopenNameDialogAfterConfirm(this)).show2();
    }
}
