/*
 * Keeps the service given at construction and returns that same object to every client that calls
 * getService.
 */
package com.cynelor.laguslamband;

import android.os.Binder;

/**
 * Hands a client in the same process the service it bound.
 */
class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
