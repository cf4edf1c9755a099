/*
 * Clients read serviceReference.get(), which returns null once the service has been collected, so
 * each use needs a null check.
 */
package com.dralerio.djangklungremixfullbass;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the local services: hands the bound client the service itself. The reference is weak,
 * so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
