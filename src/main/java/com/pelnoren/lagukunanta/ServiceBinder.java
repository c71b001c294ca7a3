/*
 * Lets a client in the same process reach its service object directly; because the reference is
 * weak, a binder that outlives the service does not keep the service in memory.
 */
package com.pelnoren.lagukunanta;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it gives them the service itself. A new binder is
 * returned on every bind, and it holds the service weakly, so a client checks the result for null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
