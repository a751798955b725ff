package com.fenrilix.clouddrive.service;

import android.os.Handler;
import android.os.Looper;

/**
 * Bus that hands posting, registering and unregistering over to the main thread.
 */
public final class MainThreadBus extends m7.b_2 {

	public final Handler mainHandler;


	public MainThreadBus() {
		super(m7.i_2.b, "default");

		mainHandler = new Handler(Looper.getMainLooper());
	}


	/**
	 * Calls made on the main thread run immediately. Calls from other threads are queued and run
	 * after the caller has returned, in the order they were posted.
	 */
	@Override
	public void c(Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.c(event);
		} else {
			mainHandler.post(new MainThreadRunnable(this, event, 0));
		}
	}


	@Override
	public void d(Object subscriber) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.d(subscriber);
		} else {
			mainHandler.post(new MainThreadRunnable(this, subscriber, 2));
		}
	}

	@Override
	public void f(Object subscriber) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.f(subscriber);
		} else {
			mainHandler.post(new MainThreadRunnable(this, subscriber, 1));
		}
	}
}
