/*
 * Dispatches wellness settings buttons to static WellnessSettingsActivity handlers by a code set
 * at construction, passing two activity references and the clicked view.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class WellnessSettingsClickListener implements View.OnClickListener {
    public final int action;
    public final WellnessSettingsActivity activity;
    public final WellnessSettingsActivity otherActivity;

    /**
     * Both references are stored as given and passed on in this order, and a caller may pass the
     * same activity twice.
     */
    public WellnessSettingsClickListener(WellnessSettingsActivity wellnessSettingsActivity, WellnessSettingsActivity wellnessSettingsActivity2, int i) {
        this.action = i;
        this.activity = wellnessSettingsActivity;
        this.otherActivity = wellnessSettingsActivity2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any action other than 0, 1 or 2 falls to the default branch. A wrong or new code reaches
        // onFamilyScreenClick without an error.
        switch (this.action) {
            // Codes 0, 1 and 2 are the siren, the wellness check prompt and the health check.
            case 0:
                WellnessSettingsActivity.onSirenClick(this.activity, this.otherActivity, view);
                return;
            case 1:
                WellnessSettingsActivity.onShowWellnessCheckClick(this.activity, this.otherActivity, view);
                return;
            case 2:
                WellnessSettingsActivity.onHealthCheckClick(this.activity, this.otherActivity, view);
                return;
            default:
                WellnessSettingsActivity.onFamilyScreenClick(this.activity, this.otherActivity, view);
                return;
        }
    }
}
