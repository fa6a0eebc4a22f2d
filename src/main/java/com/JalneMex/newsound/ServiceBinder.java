/*
 * A generic Binder that holds one final reference set at construction, which a client in the same
 * process reaches through getService.
 */
package com.JalneMex.newsound;

import android.os.Binder;

/**
 * Hands a bound client the service itself (same process).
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
