package app.random;

import sdk.BuildVersion;
import modern.ModernCompat;

public abstract class PlatformCompat {

    /**
     * Assigned in the static initializer together with impl, so both are set before any other
     * static access to this class.
     */
    public static final CompatBase base;

    static {
        base = new CompatBase();
        Integer num = BuildVersion.sdkInt;
        // A known SDK level below 34 gets the fallback provider; unknown or newer levels get ModernCompat
        impl = (num != null && num.intValue() < 34) ? new ThreadLocalRandomProvider() : new ModernCompat();
    }

    public static final CompatApi impl;
}
