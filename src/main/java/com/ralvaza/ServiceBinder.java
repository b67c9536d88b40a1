/*
 * Binder that just wraps a service object, so bound clients in the same process can call it
 * directly.
 */
package com.ralvaza;

import android.os.Binder;

/**
 * Hands the bound service out to callers in this process.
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
