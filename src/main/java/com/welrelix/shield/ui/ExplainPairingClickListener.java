/*
 * Fits five unrelated click handlers into one class using two untyped slots, target and extra,
 * whose real types depend on the action code.
 */
package com.welrelix.shield.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public final class ExplainPairingClickListener implements View.OnClickListener {
    public final int action;
    /**
     * Typed Object because its class depends on the code: a Button, FamilyStatusActivity,
     * FeedbackActivity, List or HelpActivity.
     */
    public final Object extra;
    /**
     * KeyEvent.Callback is implemented by both views and activities, so this slot can hold the
     * EditText for code 2 and an activity for the other codes.
     */
    public final KeyEvent.Callback target;

    public ExplainPairingClickListener(KeyEvent.Callback callback, Object extra, int i) {
        this.action = i;
        this.target = callback;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each case casts both slots, so the constructor arguments must match the code, and a
        // mismatch shows up only as a ClassCastException on click.
        switch (this.action) {
            case 0:
                ExplainActivity.onExplainButtonClick((ExplainActivity) this.target, (Button) this.extra, view);
                return;
            case 1:
                FamilyStatusActivity.onUnpairClick((AppCompatActivity) this.target, (FamilyStatusActivity) this.extra, view);
                return;
            case 2:
                FeedbackActivity.onSubmitClick((EditText) this.target, (FeedbackActivity) this.extra, view);
                return;
            case 3:
                HealthCheckActivity.onFixFirstFailingClick((HealthCheckActivity) this.target, (List) this.extra, view);
                return;
            default:
                HelpActivity.onPrivacyPolicyClick((HelpActivity) this.target, (HelpActivity) this.extra, view);
                return;
        }
    }
}
