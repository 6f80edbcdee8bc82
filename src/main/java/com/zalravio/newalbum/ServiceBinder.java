/*
 * Wraps a service in a Binder, so a client bound in the same process gets the service object
 * itself.
 */
package com.zalravio.newalbum;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that a service's onBind returns: a bound client gets the service itself from it.
 */
final class ServiceBinder<T extends Service> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
