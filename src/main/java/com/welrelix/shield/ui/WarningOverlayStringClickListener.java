/*
 * Attaches a string fixed at construction to a warning overlay button, and passes it with the
 * clicked view to the call-family handler for code 0.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class WarningOverlayStringClickListener implements View.OnClickListener {
    public final int action;
    public final WarningOverlayActivity activity;
    /**
     * Both branches read this field, so the same value reaches whichever handler the code picks.
     * It is stored exactly as given.
     */
    public final String text;

    public WarningOverlayStringClickListener(WarningOverlayActivity warningOverlayActivity, String text, int i) {
        this.action = i;
        this.activity = warningOverlayActivity;
        this.text = text;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes other than 0 run onExplainClick with the same text.
        switch (this.action) {
            case 0:
                WarningOverlayActivity.onCallFamilyClick(this.activity, this.text, view);
                return;
            default:
                WarningOverlayActivity.onExplainClick(this.activity, this.text, view);
                return;
        }
    }
}
