package com.mivorio.dev540217.app696646;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service object to the screens in the same process.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
