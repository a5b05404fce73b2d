/*
 * A Binder that holds one service reference, so an in-process client that binds can call that
 * object directly.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/**
 * Hands a bound client the service it was made with.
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
