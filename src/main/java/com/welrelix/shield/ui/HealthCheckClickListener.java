/*
 * Dispatches taps on the health check screen to its static handlers by a code chosen at
 * construction: check again, open contacts, or done.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class HealthCheckClickListener implements View.OnClickListener {
    public final int action;
    public final HealthCheckActivity activity;

    public HealthCheckClickListener(HealthCheckActivity healthCheckActivity, int i) {
        this.action = i;
        this.activity = healthCheckActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 and 1 are named. Every other code goes to onDoneClick.
        switch (this.action) {
            case 0:
                HealthCheckActivity.onCheckAgainClick(this.activity, view);
                return;
            case 1:
                HealthCheckActivity.onContactsClick(this.activity, view);
                return;
            default:
                HealthCheckActivity.onDoneClick(this.activity, view);
                return;
        }
    }
}
