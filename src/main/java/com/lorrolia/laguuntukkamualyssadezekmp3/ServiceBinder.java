package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.os.Binder;

/**
 * The binder a bound client gets from onBind; it hands the service itself back.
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
