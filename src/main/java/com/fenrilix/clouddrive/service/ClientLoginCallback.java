package com.fenrilix.clouddrive.service;

import timber.log.Timber;

import app.events.sync.DomainMasterEvent;
import events.DomainMasterResultEvent;
import app.model.sync.ShareData;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Passes the login result on as a DomainMasterResultEvent. The success path uses the gateway token and
 * the failure path uses the request token. These are equal because onGetDomainMaster only gets
 * this far when they match.
 */
public final class ClientLoginCallback implements Callback<ShareData> {

	public final ClientGateway gateway;
	public final DomainMasterEvent request;

	public ClientLoginCallback(ClientGateway gateway, DomainMasterEvent request) {
		this.gateway = gateway;
		this.request = request;
	}

	@Override
	public void success(ShareData shareData, Response response) {
		gateway.bus.post(new DomainMasterResultEvent(shareData, gateway.token, null));
		Timber.e("Request successful");
	}

	@Override
	public void failure(RetrofitError error) {
		gateway.bus.post(new DomainMasterResultEvent(error, request.token));
		Timber.e("Request failed");
	}
}
