/*
 * Bundles the arguments for one of two deferred tasks so they can be passed around as a Runnable.
 * Branch 0 fetches remote status for the family screen, and any other branch applies a pairing
 * lookup result.
 */
package com.welrelix.shield.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class FamilyStatusRebuildRunnable implements Runnable {
    public final int branch;
    public final AppCompatActivity activity;
    public final String key;
    public final String value;
    public final AppCompatActivity remoteActivity;
    /**
     * Stored as View so that one field fits both branches: a LinearLayout for branch 0 and a
     * Button otherwise. The extra field is likewise a LinearLayout or a TextView.
     */
    public final View container;
    public final TextView label;
    public final View extra;

    public FamilyStatusRebuildRunnable(AppCompatActivity appCompatActivity, String key, String value, AppCompatActivity remoteActivity, View view, TextView textView, View extra, int i) {
        this.branch = i;
        this.activity = appCompatActivity;
        this.key = key;
        this.value = value;
        this.remoteActivity = remoteActivity;
        this.container = view;
        this.label = textView;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The casts decide what the constructor must receive: remoteActivity must be a
        // FamilyStatusActivity for branch 0 and a PairingActivity otherwise.
        switch (this.branch) {
            case 0:
                RebuildRemoteLoader.fetchAndPost(this.activity, this.key, this.value, (FamilyStatusActivity) this.remoteActivity, (LinearLayout) this.container, this.label, (LinearLayout) this.extra);
                return;
            default:
                PairingActivity.applyLookupResult(this.activity, this.key, this.value, (PairingActivity) this.remoteActivity, (Button) this.container, this.label, (TextView) this.extra);
                return;
        }
    }
}
