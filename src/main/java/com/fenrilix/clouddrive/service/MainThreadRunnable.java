package com.fenrilix.clouddrive.service;

/**
 * Replays a bus call on the main thread. The kind codes match MainThreadBus: 0 for post, 1 for
 * unregister, anything else for register.
 */
public final class MainThreadRunnable implements Runnable {

	public final int kind;
	public final MainThreadBus target;
	public final Object payload;

	public MainThreadRunnable(MainThreadBus target, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}


	@Override
	public final void run() {
		switch (kind) {
			case 0:
				// This now runs on the main looper, so the bus method runs directly instead of
				// posting again.
				target.post(payload);
				break;

			case 1:
				target.unregister(payload);
				break;

			default:
				target.register(payload);
				break;
		}
	}
}
