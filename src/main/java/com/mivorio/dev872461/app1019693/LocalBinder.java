package com.mivorio.dev872461.app1019693;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself; clients in this process call it directly.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
