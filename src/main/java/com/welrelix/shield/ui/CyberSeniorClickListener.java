/*
 * Lets three screens share one click listener class by code: 0 and any code other than 1 go to
 * main-screen navigation handlers, and 1 goes to the family refresh handler.
 */
package com.welrelix.shield.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welrelix.shield.ui.senior.SeniorMainActivity;

public final class CyberSeniorClickListener implements View.OnClickListener {
    public final int action;
    /**
     * Typed as AppCompatActivity so that any of the three screens can be stored here; each handler
     * receives it with no cast.
     */
    public final AppCompatActivity host;

    public CyberSeniorClickListener(AppCompatActivity activityHandle, int i) {
        this.action = i;
        this.host = activityHandle;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                CyberMainActivity.invokeNavClick(this.host, view);
                return;
            case 1:
                FamilyStatusActivity.onRefreshClick(this.host, view);
                return;
            default:
                SeniorMainActivity.onNavItemClick(this.host, view);
                return;
        }
    }
}
