/*
 * Handles long presses that start a self-test on either main screen, and returns the handler's
 * result so the view knows whether the long press was consumed.
 */
package com.welrelix.shield.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welrelix.shield.ui.senior.SeniorMainActivity;

public final class CyberSeniorLongClickListener implements View.OnLongClickListener {
    public final int action;
    public final AppCompatActivity activity;

    public CyberSeniorLongClickListener(AppCompatActivity appCompatActivity, int i) {
        this.action = i;
        this.activity = appCompatActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // The cast must match the code: 0 needs a CyberMainActivity and any other code needs a
        // SeniorMainActivity. A mismatch throws ClassCastException on the long press, not when the
        // listener is built.
        switch (this.action) {
            case 0:
                return CyberMainActivity.invokeSelfTestLongClick((CyberMainActivity) this.activity, view);
            default:
                return SeniorMainActivity.invokeSelfTestLongPress((SeniorMainActivity) this.activity, view);
        }
    }
}
