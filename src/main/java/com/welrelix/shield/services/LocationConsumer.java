package com.welrelix.shield.services;

import android.location.Location;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.function.Consumer;

/**
 * Adapter that forwards each received Location to EmergencyLocator together with the stored
 * locator.
 */
public final class LocationConsumer implements Consumer {
    public final Function1<Location, Unit> locator;

    public LocationConsumer(Function1<Location, Unit> locator) {
        this.locator = locator;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object location) {
        // The cast fails with ClassCastException if anything other than a Location is passed.
        EmergencyLocator.onLocation(this.locator, (Location) location);
    }
}
