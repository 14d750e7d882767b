package binder;

import android.os.IBinder;

/**
 * Holds an IBinder so it can be passed around and read back.
 */
public class BinderHolder {
    private final IBinder binder;

    public BinderHolder(IBinder binder) {
        this.binder = binder;
    }

    public IBinder getBinder() {
        return binder;
    }
}
