/*
 * Collects the two text fields, the button, the status text and both activities needed to claim a
 * watcher code, and passes them to one static PairingActivity handler on click.
 */
package com.welrelix.shield.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class PairingFormClickListener implements View.OnClickListener {
    public final EditText codeInput;
    public final EditText nameInput;
    public final AppCompatActivity activity;
    public final Button button;
    public final PairingActivity pairingActivity;
    public final TextView statusView;

    /**
     * The first EditText is stored as nameInput and the second as codeInput, and the handler
     * receives them in that same order, so callers must pass them that way round.
     */
    public PairingFormClickListener(EditText editText, EditText editText2, PairingActivity pairingActivity, AppCompatActivity appCompatActivity, Button button, TextView textView) {
        this.nameInput = editText;
        this.codeInput = editText2;
        this.pairingActivity = pairingActivity;
        this.activity = appCompatActivity;
        this.button = button;
        this.statusView = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PairingActivity.onWatcherClaimClick(this.nameInput, this.codeInput, this.pairingActivity, this.activity, this.button, this.statusView, view);
    }
}
