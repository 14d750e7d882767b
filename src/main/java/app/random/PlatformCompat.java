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
        // An SDK level below 34 gets the fallback provider; newer levels get ModernCompat
        impl = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new ThreadLocalRandomProvider() : new ModernCompat();
    }

    public static final CompatApi impl;
}
