/*
 * Logs an analytics stat entry, built from the form and info of the RowSelectListener that created
 * this listener, on a debounced tap.
 */
package com.galleto.gms.activities;

import app.core.Analytics;

import app.cards.DebouncedClickListener;

import android.view.View;

class DetailLinkListener extends DebouncedClickListener {
    final RowSelectListener owner;

    DetailLinkListener(RowSelectListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDebouncedClick(View view) {
        Analytics.log(new Analytics.StatEntry(owner.form.getCryOrDefault(owner.info.cry), 4));
    }
}
