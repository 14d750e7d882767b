/*
 * Forwards taps on the known places screen to the quick location handler (code 0) or the
 * mark-current handler (other codes), passing both KnownPlacesActivity references along.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class KnownPlacesClickListener implements View.OnClickListener {
    public final int action;
    public final KnownPlacesActivity activity;
    public final KnownPlacesActivity otherActivity;

    /**
     * The two references are stored separately and may be the same object. Each handler receives
     * them in the order given here.
     */
    public KnownPlacesClickListener(KnownPlacesActivity knownPlacesActivity, KnownPlacesActivity knownPlacesActivity2, int i) {
        this.action = i;
        this.activity = knownPlacesActivity;
        this.otherActivity = knownPlacesActivity2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                KnownPlacesActivity.onQuickLocationClicked(this.activity, this.otherActivity, view);
                return;
            default:
                KnownPlacesActivity.onMarkCurrentClicked(this.activity, this.otherActivity, view);
                return;
        }
    }
}
