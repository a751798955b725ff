/*
 * Turns network callbacks into ConnectionEvents on the main bus: true when a network becomes
 * available, false when one is lost.
 */
package com.fenrilix.clouddrive.service;

import android.net.ConnectivityManager;
import android.net.Network;
import app.events.model.ConnectionEvent;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

	@Override
	public void onAvailable(Network network) {
		super.onAvailable(network);
		ServiceGlobals.mainBus.post(new ConnectionEvent(true));
	}

	@Override
	public void onLost(Network network) {
		super.onLost(network);
		ServiceGlobals.mainBus.post(new ConnectionEvent(false));
	}
}
