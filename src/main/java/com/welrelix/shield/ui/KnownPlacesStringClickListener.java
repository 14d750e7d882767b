/*
 * Lets renaming a known place and choosing a language in senior settings share one listener class,
 * with the path and the casts chosen by the action code.
 */
package com.welrelix.shield.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welrelix.shield.ui.senior.SeniorSettingsActivity;

public final class KnownPlacesStringClickListener implements View.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;
    public final String text;
    /**
     * Typed Object: it is a String for code 0 and a SeniorSettingsActivity for any other code.
     */
    public final Object extra;

    public KnownPlacesStringClickListener(AppCompatActivity appCompatActivity, String text, Object extra, int i) {
        this.action = i;
        this.activity = appCompatActivity;
        this.text = text;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // A mismatched activity type or extra type raises ClassCastException only when the button
        // is tapped, not when the listener is created.
        switch (this.action) {
            case 0:
                KnownPlacesActivity.onRenameClicked((KnownPlacesActivity) this.activity, this.text, (String) this.extra, view);
                return;
            default:
                SeniorSettingsActivity.onLanguageButtonClicked((SeniorSettingsActivity) this.activity, this.text, (SeniorSettingsActivity) this.extra, view);
                return;
        }
    }
}
