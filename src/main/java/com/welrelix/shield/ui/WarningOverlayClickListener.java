/*
 * Routes the warning overlay's two answers to static WarningOverlayActivity handlers: code 0 goes
 * to the heeded handler and any other code goes to the false-alarm handler.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class WarningOverlayClickListener implements View.OnClickListener {
    public final int action;
    public final WarningOverlayActivity activity;

    public WarningOverlayClickListener(WarningOverlayActivity warningOverlayActivity, int i) {
        this.action = i;
        this.activity = warningOverlayActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 is compared, so every other value, 1 included, takes the false-alarm path.
        switch (this.action) {
            case 0:
                WarningOverlayActivity.onHeededClick(this.activity, view);
                return;
            default:
                WarningOverlayActivity.onFalseAlarmClick(this.activity, view);
                return;
        }
    }
}
