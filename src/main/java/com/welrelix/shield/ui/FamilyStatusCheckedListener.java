/*
 * Forwards switch toggles on the family status screen to static FamilyStatusActivity handlers,
 * passing along the switch and its new checked state. The code chosen at construction decides
 * which setting changes.
 */
package com.welrelix.shield.ui;

import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

public final class FamilyStatusCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final AppCompatActivity activity;

    public FamilyStatusCheckedListener(AppCompatActivity appCompatActivity, int i) {
        this.action = i;
        this.activity = appCompatActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Codes other than 0 and 1 go to onCloudAiSwitchChanged. The activity is passed as
        // AppCompatActivity with no cast here.
        switch (this.action) {
            case 0:
                // Code 0 is the away switch and 1 is the fall switch. isChecked is the state after
                // the toggle, as CompoundButton reports it.
                FamilyStatusActivity.onAwaySwitchChanged(this.activity, compoundButton, isChecked);
                return;
            case 1:
                FamilyStatusActivity.onFallSwitchChanged(this.activity, compoundButton, isChecked);
                return;
            default:
                FamilyStatusActivity.onCloudAiSwitchChanged(this.activity, compoundButton, isChecked);
                return;
        }
    }
}
