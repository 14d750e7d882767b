package app.random;

import android.os.Build;
import modern.ModernCompat;

public abstract class PlatformCompat {

    /**
     * Assigned in the static initializer together with impl, so both are set before any other
     * static access to this class.
     */
    public static final CompatBase base;

    static {
        base = new CompatBase();
        Integer num = Build.VERSION.SDK_INT;
        // A known SDK level below 34 gets the fallback provider; unknown or newer levels get ModernCompat
        impl = (num != null && num.intValue() < 34) ? new ThreadLocalRandomProvider() : new ModernCompat();
    }

    public static final CompatApi impl;
}
