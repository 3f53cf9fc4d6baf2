/*
 * Gives local clients the service object through a weak reference, so get() returns null once the
 * service is collected.
 */
package com.mivorio.dev662530.app754365;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: it holds the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
