package com.norsavio.alidalfiiraqi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
