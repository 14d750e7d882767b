/*
 * Sends the mode picker's two choices to static ModePickerActivity handlers: code 0 picks senior
 * mode and any other code picks family mode.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class ModePickerClickListener implements View.OnClickListener {
    public final int action;
    public final ModePickerActivity activity;

    public ModePickerClickListener(ModePickerActivity modePickerActivity, int i) {
        this.action = i;
        this.activity = modePickerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 is tested, so 1 and every other value choose family mode.
        switch (this.action) {
            case 0:
                ModePickerActivity.onSeniorModeClicked(this.activity, view);
                return;
            default:
                ModePickerActivity.onFamilyModeClicked(this.activity, view);
                return;
        }
    }
}
