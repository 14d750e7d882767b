/*
 * Passes a fixed number, chosen at construction, to a family status setting handler, so each
 * option button carries its own value. Code 0 sets the fall grace value and other codes set the
 * window hours.
 */
package com.welrelix.shield.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class FamilyStatusTimeClickListener implements View.OnClickListener {
    public final int action;
    /**
     * The value this button stands for. For example, a listener built with count 2 and action 1
     * calls onWindowHoursClick with 2.
     */
    public final int count;
    public final AppCompatActivity activity;
    public final FamilyStatusActivity statusActivity;

    /**
     * Takes count first and the action code last, which is the reverse of the other listeners'
     * order.
     */
    public FamilyStatusTimeClickListener(int count, AppCompatActivity appCompatActivity, FamilyStatusActivity familyStatusActivity, int action) {
        this.action = action;
        this.count = count;
        this.activity = appCompatActivity;
        this.statusActivity = familyStatusActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                FamilyStatusActivity.onFallGraceClick(this.count, this.activity, this.statusActivity, view);
                return;
            default:
                FamilyStatusActivity.onWindowHoursClick(this.count, this.activity, this.statusActivity, view);
                return;
        }
    }
}
