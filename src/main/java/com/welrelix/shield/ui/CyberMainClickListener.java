/*
 * Forwards clicks from CyberMainActivity views to its static handlers, choosing the handler by the
 * action code given when the listener was built.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class CyberMainClickListener implements View.OnClickListener {
    public final int action;
    public final CyberMainActivity activity;

    public CyberMainClickListener(CyberMainActivity cyberMainActivity, int i) {
        this.action = i;
        this.activity = cyberMainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Code 0 is the help card and 1 is the explain chip. Every other code, negatives included,
        // goes to the help chip handler.
        switch (this.action) {
            case 0:
                CyberMainActivity.invokeHelpCardClick(this.activity, view);
                return;
            case 1:
                CyberMainActivity.invokeExplainChipClick(this.activity, view);
                return;
            default:
                CyberMainActivity.invokeHelpChipClick(this.activity, view);
                return;
        }
    }
}
