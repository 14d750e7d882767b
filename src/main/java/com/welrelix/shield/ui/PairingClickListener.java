package com.welrelix.shield.ui;

import android.view.View;

/**
 * Routes the two buttons on PairingActivity.
 */
public final class PairingClickListener implements View.OnClickListener {
    public final int action;
    public final PairingActivity activity;

    public PairingClickListener(PairingActivity pairingActivity, int i) {
        this.action = i;
        this.activity = pairingActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 selects the first handler. Any other code runs the second.
        switch (this.action) {
            case 0:
                PairingActivity.onDoneClick(this.activity, view);
                return;
            default:
                PairingActivity.onCancelClick(this.activity, view);
                return;
        }
    }
}
