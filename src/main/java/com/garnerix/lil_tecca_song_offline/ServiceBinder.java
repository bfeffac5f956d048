/*
 * Wraps a service object in a Binder so that a same-process client can call getService after
 * binding and use the service directly.
 */
package com.garnerix.lil_tecca_song_offline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing its clients the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
