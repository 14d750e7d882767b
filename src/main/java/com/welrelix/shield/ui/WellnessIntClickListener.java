/*
 * Gives each wellness settings button a fixed int set at construction, and passes it to the
 * contact picker handler for code 0 or to the test SMS handler for other codes.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class WellnessIntClickListener implements View.OnClickListener {
    public final int action;
    public final WellnessSettingsActivity activity;
    public final int value;

    /**
     * The int comes before the action code, so WellnessIntClickListener(a, 2, 0) runs the contact
     * picker with value 2.
     */
    public WellnessIntClickListener(WellnessSettingsActivity wellnessSettingsActivity, int value, int action) {
        this.action = action;
        this.activity = wellnessSettingsActivity;
        this.value = value;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                WellnessSettingsActivity.onPickContactClick(this.activity, this.value, view);
                return;
            default:
                WellnessSettingsActivity.onTestSmsClick(this.activity, this.value, view);
                return;
        }
    }
}
