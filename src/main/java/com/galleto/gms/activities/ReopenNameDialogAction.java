/*
 * Reopens the name input dialog on the listener's fragment, prefilled with the name the player
 * just declined in the first confirmation.
 */
package com.galleto.gms.activities;

import app.cards.Action;

class ReopenNameDialogAction implements Action {
    final NameInputListener listener;
    final String name;

    ReopenNameDialogAction(NameInputListener listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    @Override
    public void call() {
        ProfileActivity.openNameDialog(listener.activity, this.name);
    }
}
