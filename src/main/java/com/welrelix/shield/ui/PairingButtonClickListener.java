/*
 * Holds the views and activities that the senior code creation step needs, and passes all of them,
 * with the clicked view last, to one static PairingActivity handler.
 */
package com.welrelix.shield.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class PairingButtonClickListener implements View.OnClickListener {
    public final Button button;
    public final TextView textView;
    public final AppCompatActivity activity;
    public final PairingActivity pairingActivity;
    public final TextView statusView;

    /**
     * There is no action code here. The argument order must match the handler's parameter order,
     * because textView and textView2 share a type and a swap would still compile.
     */
    public PairingButtonClickListener(Button button, TextView textView, AppCompatActivity appCompatActivity, PairingActivity pairingActivity, TextView textView2) {
        this.button = button;
        this.textView = textView;
        this.activity = appCompatActivity;
        this.pairingActivity = pairingActivity;
        this.statusView = textView2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PairingActivity.onSeniorCreateClick(this.button, this.textView, this.activity, this.pairingActivity, this.statusView, view);
    }
}
