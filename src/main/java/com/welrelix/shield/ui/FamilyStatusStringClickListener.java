/*
 * Binds a string, fixed at construction, to a contact button on the family status screen and
 * passes it to either the call handler or the WhatsApp handler.
 */
package com.welrelix.shield.ui;

import android.view.View;

public final class FamilyStatusStringClickListener implements View.OnClickListener {
    public final int action;
    public final FamilyStatusActivity activity;
    public final String text;

    public FamilyStatusStringClickListener(FamilyStatusActivity familyStatusActivity, String text, int i) {
        this.action = i;
        this.activity = familyStatusActivity;
        this.text = text;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Code 0 places a call. Every other code sends the same text to the WhatsApp handler.
        switch (this.action) {
            case 0:
                FamilyStatusActivity.onCallClick(this.activity, this.text, view);
                return;
            default:
                FamilyStatusActivity.onWhatsappClick(this.activity, this.text, view);
                return;
        }
    }
}
