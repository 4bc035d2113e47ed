/*
 * Receives the generations picked in the selector dialog, saves them through GameData, shows a
 * confirmation toast and then resets the UI through BaitManager.
 */
package com.galleto.gms.activities;

import app.core.BaitManager;
import app.core.DialogHelper;

import app.bait.GameData;

import app.cards.ListCallback;

import java.util.List;

class GenerationChangeListener implements ListCallback {
    final ItemClickListener clickListener;

    GenerationChangeListener(ItemClickListener listener) {
        super();
        this.clickListener = listener;
    }

    @Override
    public void accept(List generations) {
        GameData.saveGenerations(generations);
        DialogHelper.showToast("Pack generations changed");
        BaitManager.resetUi();
    }
}
