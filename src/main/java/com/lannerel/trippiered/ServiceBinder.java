/*
 * Wraps a service in a binder that same-process clients use to reach it. Every client must check
 * serviceRef.get() for null on each use rather than caching the result.
 */
package com.lannerel.trippiered;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services (AudioService, AudioCacheService). Clients in the
 * same process take the service instance from serviceRef. The reference is weak so that a client
 * still holding the binder does not keep a destroyed service alive; get() may therefore return
 * null.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
