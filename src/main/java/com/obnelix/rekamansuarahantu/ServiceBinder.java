/*
 * Holds a typed reference to the service, so a client in the same process can call the service
 * directly once bound.
 */
package com.obnelix.rekamansuarahantu;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a bound client reaches the service through it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
