/*
 * Holds its service in a weak reference, so a client that keeps the binder does not keep the
 * service object alive; callers must handle null.
 */
package com.caltavik.kalimosodo;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. It holds its service weakly,
 * so {@code reference.get()} can return null.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
