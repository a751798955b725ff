/*
 * Keeps every post, register and unregister of an Otto bus on the main thread. Calls already on
 * that thread go straight to the base bus, and others are queued on a main-looper Handler as a
 * MainThreadRunnable.
 */
package com.fenrilix.clouddrive.service;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Bus that hands posting, registering and unregistering over to the main thread.
 */
public final class MainThreadBus extends Bus {

	public final Handler mainHandler;


	public MainThreadBus() {
		// ThreadEnforcer.MAIN makes the base bus reject calls made off the main thread, which is
		// why each override reroutes them first.
		super(ThreadEnforcer.MAIN, "default");

		mainHandler = new Handler(Looper.getMainLooper());
	}


	@Override
	public void post(Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.post(event);
		} else {
			// Off the main thread, delivery waits in the Handler queue, so post returns before any
			// subscriber runs.
			mainHandler.post(new MainThreadRunnable(this, event, 0));
		}
	}


	@Override
	public void register(Object subscriber) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.register(subscriber);
		} else {
			mainHandler.post(new MainThreadRunnable(this, subscriber, 2));
		}
	}

	@Override
	public void unregister(Object subscriber) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.unregister(subscriber);
		} else {
			mainHandler.post(new MainThreadRunnable(this, subscriber, 1));
		}
	}
}
