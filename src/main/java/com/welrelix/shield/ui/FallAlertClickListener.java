/*
 * Sends taps on the fall-alert screen to its static handlers: code 0 is the OK reply and any other
 * code is the call for help.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class FallAlertClickListener implements View.OnClickListener {
    public final int action;
    public final FallAlertActivity activity;

    public FallAlertClickListener(FallAlertActivity fallAlertActivity, int i) {
        this.action = i;
        this.activity = fallAlertActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // An unknown code is not ignored; it runs the need-help handler.
        switch (this.action) {
            case 0:
                FallAlertActivity.onOkClick(this.activity, view);
                return;
            default:
                FallAlertActivity.onNeedHelpClick(this.activity, view);
                return;
        }
    }
}
