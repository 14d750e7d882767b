/*
 * Carries a string fixed at construction to the known places handlers, so the set-home button
 * (code 0) and the remove button (other codes) both act with that string.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class KnownPlacesPairClickListener implements View.OnClickListener {
    public final int action;
    public final KnownPlacesActivity activity;
    public final String text;
    public final KnownPlacesActivity otherActivity;

    public KnownPlacesPairClickListener(KnownPlacesActivity knownPlacesActivity, String text, KnownPlacesActivity otherActivity, int i) {
        this.action = i;
        this.activity = knownPlacesActivity;
        this.text = text;
        this.otherActivity = otherActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every code except 0 removes, so passing a wrong code removes the entry instead of
        // setting it as home.
        switch (this.action) {
            case 0:
                KnownPlacesActivity.onSetHomeClick(this.activity, this.text, this.otherActivity, view);
                return;
            default:
                KnownPlacesActivity.onRemoveClick(this.activity, this.text, this.otherActivity, view);
                return;
        }
    }
}
