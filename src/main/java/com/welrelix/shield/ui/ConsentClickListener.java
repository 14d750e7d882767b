/*
 * Routes a click to a static ConsentActivity handler chosen by an int code fixed at construction,
 * so one listener class serves both consent buttons.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class ConsentClickListener implements View.OnClickListener {
    public final int action;
    public final ConsentActivity activity;

    public ConsentClickListener(ConsentActivity consentActivity, int i) {
        this.action = i;
        this.activity = consentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Code 0 accepts, and any other value, not only 1, declines.
        switch (this.action) {
            case 0:
                ConsentActivity.onAcceptClick(this.activity, view);
                return;
            default:
                ConsentActivity.onDeclineClick(this.activity, view);
                return;
        }
    }
}
