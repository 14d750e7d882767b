/*
 * Maps the family status screen's buttons onto static FamilyStatusActivity handlers by a code
 * given at construction, so each button needs only one listener instance and no class of its own.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class FamilyStatusClickListener implements View.OnClickListener {
    public final int action;
    public final FamilyStatusActivity activity;

    public FamilyStatusClickListener(FamilyStatusActivity familyStatusActivity, int i) {
        this.action = i;
        this.activity = familyStatusActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 to 5 are the unpaired pair prompt, the wellness check, the health check, remote
        // pairing, known places and feedback. Any other code runs the pairing handler.
        switch (this.action) {
            case 0:
                FamilyStatusActivity.invokeUnpairedPairClick(this.activity, view);
                return;
            case 1:
                FamilyStatusActivity.invokeWellnessCheckClick(this.activity, view);
                return;
            case 2:
                FamilyStatusActivity.invokeHealthCheckClick(this.activity, view);
                return;
            case 3:
                FamilyStatusActivity.invokeRemotePairClick(this.activity, view);
                return;
            case 4:
                FamilyStatusActivity.invokeKnownPlacesClick(this.activity, view);
                return;
            case 5:
                FamilyStatusActivity.invokeFeedbackClick(this.activity, view);
                return;
            default:
                FamilyStatusActivity.invokePairClick(this.activity, view);
                return;
        }
    }
}
