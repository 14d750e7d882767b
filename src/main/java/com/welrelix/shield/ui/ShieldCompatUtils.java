/*
 * Wraps platform calls in static helpers: requesting the call screening role, saving styleable
 * attribute data for two widget types, and turning on TLS session tickets.
 */
package com.welrelix.shield.ui;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.ssl.SSLSockets;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import javax.net.ssl.SSLSocket;

public abstract class ShieldCompatUtils {
    /**
     * Builds the system intent that asks the user to grant the call screening role; the caller
     * must start it and handle the result.
     */
    public static Intent createCallScreeningIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
    }

    public static void saveCoordinatorAttributes(CoordinatorLayout coordinatorLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray) {
        // The default style attribute is fixed here and the default style resource is 0, whereas
        // the RecyclerView variant takes its attribute from the caller.
        coordinatorLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, 2130903373, 0);
    }

    public static void saveRecyclerAttributes(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, 0);
    }

    public static void enableSessionTickets(SSLSocket sSLSocket) {
        // The platform throws IllegalArgumentException if the socket is not one that SSLSockets
        // supports.
        SSLSockets.setUseSessionTickets(sSLSocket, true);
    }
}
