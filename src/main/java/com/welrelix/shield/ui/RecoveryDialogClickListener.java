/*
 * Handles dialog button presses for the recovery screen and the senior main screen, passing the
 * dialog and the pressed button's identifier unchanged to the chosen static handler.
 */
package com.welrelix.shield.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.welrelix.shield.ui.senior.SeniorMainActivity;

public final class RecoveryDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;

    public RecoveryDialogClickListener(AppCompatActivity appCompatActivity, int i) {
        this.action = i;
        this.activity = appCompatActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Codes 0 and 1 need a RecoveryActivity and any other code needs a SeniorMainActivity.
        // Otherwise the cast fails when the dialog button is pressed.
        switch (this.action) {
            case 0:
                RecoveryActivity.onOpenSettingsClick((RecoveryActivity) this.activity, dialogInterface, i);
                return;
            case 1:
                RecoveryActivity.onCloseClick((RecoveryActivity) this.activity, dialogInterface, i);
                return;
            default:
                SeniorMainActivity.onCallFamilyClick((SeniorMainActivity) this.activity, dialogInterface, i);
                return;
        }
    }
}
