package com.belbedex.AbdulrahmanAlmasoudi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local client the service itself. The reference is weak so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
