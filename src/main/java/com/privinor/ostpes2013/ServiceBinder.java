/*
 * Wraps a service instance in a Binder, so a local client can call the service directly after
 * onBind, as the test does with AudioCacheService.
 */
package com.privinor.ostpes2013;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
