/*
 * Holds the arguments for one of four deferred pairing or status steps and runs the chosen one.
 * Each constructor fixes the step number and fills the same six slots with differently typed
 * objects. Step 0 applies a session to the family status layout, step 1 shows the senior code
 * result, step 2 shows the watcher claim result, and step 3 claims a watcher code.
 */
package com.welrelix.shield.ui;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.PairingSession;

public final class PairingLoadRunnable implements Runnable {
    public final int step;
    /**
     * Untyped because it holds a PairingSession for steps 0 to 2 and a String for step 3.
     */
    public final Object session;
    /**
     * Holds a LinearLayout for step 0, a Button for steps 1 and 2, and a String for step 3.
     */
    public final Object button;
    public final AppCompatActivity activity;
    public final TextView label;
    /**
     * Despite its name, it holds a LinearLayout for step 0, a PairingActivity for steps 1 and 3,
     * and a String for step 2.
     */
    public final Object pairingActivity;
    /**
     * Holds a FamilyStatusActivity, TextView, PairingActivity or Button for steps 0 to 3
     * respectively, which works because views and activities both implement KeyEvent.Callback.
     */
    public final KeyEvent.Callback view;

    public PairingLoadRunnable(Button button, PairingSession pairingSession, TextView textView, PairingActivity pairingActivity, TextView textView2, AppCompatActivity appCompatActivity) {
        this.step = 1;
        this.button = button;
        this.session = pairingSession;
        this.label = textView;
        this.pairingActivity = pairingActivity;
        this.view = textView2;
        this.activity = appCompatActivity;
    }

    public PairingLoadRunnable(PairingSession pairingSession, LinearLayout linearLayout, AppCompatActivity appCompatActivity, TextView textView, LinearLayout linearLayout2, FamilyStatusActivity familyStatusActivity) {
        this.step = 0;
        this.session = pairingSession;
        this.button = linearLayout;
        this.activity = appCompatActivity;
        this.label = textView;
        this.pairingActivity = linearLayout2;
        this.view = familyStatusActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only the four constructors set step, and each sets it to a value from 0 to 3 that
        // matches its own argument layout. The default branch is therefore reached only by step 3,
        // and every cast below succeeds.
        switch (this.step) {
            case 0:
                RebuildRemoteLoader.applyStatus((PairingSession) this.session, (LinearLayout) this.button, this.activity, this.label, (LinearLayout) this.pairingActivity, (FamilyStatusActivity) this.view);
                return;
            case 1:
                PairingActivity.showSeniorCodeResult((Button) this.button, (PairingSession) this.session, this.label, (PairingActivity) this.pairingActivity, (TextView) this.view, this.activity);
                return;
            case 2:
                PairingActivity.showWatcherClaimResult((Button) this.button, (PairingSession) this.session, this.activity, (String) this.pairingActivity, (PairingActivity) this.view, this.label);
                return;
            default:
                PairingActivity.claimWatcherCode(this.activity, (String) this.session, (String) this.button, (PairingActivity) this.pairingActivity, (Button) this.view, this.label);
                return;
        }
    }

    public PairingLoadRunnable(Button button, PairingSession pairingSession, AppCompatActivity appCompatActivity, String str, PairingActivity pairingActivity, TextView textView) {
        this.step = 2;
        this.button = button;
        this.session = pairingSession;
        this.activity = appCompatActivity;
        this.pairingActivity = str;
        this.view = pairingActivity;
        this.label = textView;
    }

    public PairingLoadRunnable(AppCompatActivity appCompatActivity, String str, String str2, PairingActivity pairingActivity, Button button, TextView textView) {
        this.step = 3;
        this.activity = appCompatActivity;
        this.session = str;
        this.button = str2;
        this.pairingActivity = pairingActivity;
        this.view = button;
        this.label = textView;
    }
}
