package com.galleto.gms.activities;

import app.core.DialogHelper;
import app.core.MonsterData;

import app.cards.Action;

/**
 * Second, warning-styled confirmation. Confirming saves the name, and cancelling goes back to the
 * name input.
 */
class FinalNameConfirmation implements Action {
    final NameInputListener listener;
    final String name;

    FinalNameConfirmation(NameInputListener listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    @Override
    public void call() {
        String message = MonsterData.trainerTerm + " name: \"" + name + "\"\n\nAre you really really sure?\n" + "This is the final confirmation.";
        DialogHelper.DialogBuilder dialog = new DialogHelper.DialogBuilder(message, "Yes, I'm "
                + name + "!", "I'll change it..."
        );
        dialog.styleWarning().onConfirm(new ConfirmNameAction(this)).onCancel(new ReopenNameDialogAfterConfirm(this)).show();
    }
}
