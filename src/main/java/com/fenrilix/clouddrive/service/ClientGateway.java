/*
 * Connects bus events to the cloud API for one token, and posts the results back. Each instance
 * registers on both the main bus and the sync bus. It acts only when its token matches the event,
 * or the primary domain for profile updates. Public links and profile updates answer on the main
 * bus, while chunk fetches and domain-master requests answer on the sync bus. For the primary
 * domain, a domain-master request first fetches the user profile and caches it in the user
 * settings before logging in, while other domains log in at once. PublicLinkRequest is the JSON
 * body sent for a public link.
 */
package com.fenrilix.clouddrive.service;

import timber.log.Timber;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.events.model.CreatePublicLinkEvent;
import app.events.model.LinkResult;
import app.events.sync.DomainMasterEvent;
import events.DomainMasterResultEvent;
import app.events.sync.FetchChunkEvent;
import events.FetchChunkResultEvent;
import app.responses.ProfileUpdatedEvent;
import json.JsonModel;
import app.model.sync.FileEntry;
import app.model.sync.ShareData;
import app.model.sync.SyncState;
import app.settings.AppSettings;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fenrilix.clouddrive.api.FenriLixClientGatewayApi;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import user.json.LinkResponse;
import user.json.User;
import user.json.UserProfile;

import java.io.IOException;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class ClientGateway {

	public final FenriLixClientGatewayApi api;
	/**
	 * Decides which events this gateway acts on: it is compared with each event's token or domain,
	 * and it is passed on in result events.
	 */
	public final String token;
	public final MainThreadBus mainBus;
	public final Bus bus;

	public ClientGateway(FenriLixClientGatewayApi api, String token) {
		this.api = api;
		this.token = token;

		mainBus = ServiceGlobals.mainBus;
		bus = ServiceGlobals.syncBus;

		// Registering in the constructor means every instance receives every matching event type
		// from both buses, which is why each handler filters by token first.
		mainBus.register(this);
		bus.register(this);
	}

	@Subscribe
	public void onCreatePublicLink(final CreatePublicLinkEvent event) {

		// Several gateways can be registered at once, so only the one whose token equals the
		// event's source token sends the request.
		if (!Objects.equals(token, event.getSourceToken())) {
			return;
		}

		PublicLinkRequest publicLinkRequest = new PublicLinkRequest();
		publicLinkRequest.setShareId(event.getShareId());
		publicLinkRequest.setInternalName(event.getInternalName());

		// The domain token goes into the header value after the "DomainToken " prefix. Success and
		// failure both reach the main bus as a LinkResult, holding either the response or the
		// error.
		api.createPublicLink("DomainToken " + event.getDomainToken(), publicLinkRequest, new Callback<LinkResponse>() {
			@Override
			public void success(LinkResponse linkResponse, Response response) {
				mainBus.post(new LinkResult(linkResponse));
			}

			@Override
			public void failure(RetrofitError error) {
				mainBus.post(new LinkResult(error));
			}
		});
	}

	@Subscribe
	public void onFetchChunk(final FetchChunkEvent event) {

		// The gateway token is compared with the event's domain here, and the domain is then
		// checked again by suffix below.
		if (!Objects.equals(token, event.domain)) {
			return;
		}

		try {
			Timber.e("Client gateway, fetch chunk with shareId: %s", event.shareId);
			// This call is synchronous: it returns the state directly and reports failure by
			// throwing RetrofitError, so it blocks the thread that posted the event.
			SyncState response = api.newFetchChunk(event.aclToken, event.shareId, event.tickFrom, event.tickStart, event.tickTake);
			// The virtual files are unlocked only when the domain ends with "fenrilix.one" and a
			// response came back. A null response skips the loop but is still posted
			// below.
			if (StringsKt.endsWith(event.domain, "fenrilix.one", false) && response != null) {
				for (FileEntry f : response.getRfVirtualFiles()) {
					f.setLocked(false);
				}
			}
			// The success event carries the request's tokens, ids and resync flag, so a receiver
			// can match it to the chunk it asked for.
			bus.post(new FetchChunkResultEvent(response, event.aclToken, event.shareId, event.parentShareId, event.subShareInternalName, token, event.fullResync));
		} catch (RetrofitError error) {
			bus.post(new FetchChunkResultEvent(error));
		}
	}

	@Subscribe
	public void onGetDomainMaster(final DomainMasterEvent event) {

		if (!Objects.equals(token, event.token)) {
			return;
		}

		// check the primary domain

		if (Objects.equals(token, AppSettings.getInstance().getPrimaryDomain())) {
			// For the primary domain the profile is fetched and cached first, and the login then
			// runs through ClientLoginCallback. Either way the chain ends in a
			// DomainMasterResultEvent on the sync bus.
			api.getUserProfile(null, event.userMail, new Callback<User>() {

				@Override
				public void failure(RetrofitError error) {
					bus.post(new DomainMasterResultEvent(error, event.token));
					Timber.e("Request failed");
				}


				@Override
				public void success(User user, Response response) {
					// Only a non-null user leads on to the settings write and the login call.
					if (user != null) {

						// An empty or null first or last name is stored as "", while the other
						// fields are stored as returned.
						String firstName = !TextUtils.isEmpty(user.getFirstName()) ? user.getFirstName() : "";
						String lastName = !TextUtils.isEmpty(user.getLastName()) ? user.getLastName() : "";
						String title = user.getTitle();
						String telephone =  user.getPhone();
						String company = user.getPrimaryCompany() == null ? null : user.getPrimaryCompany().name;
						String picture = user.getProfilePicture();

						SharedPreferences prefs = AppSettings.getInstance().getUserSettings();
						prefs.edit()
								.putString("USER_FIRST_NAME", firstName)
								.putString("USER_LAST_NAME", lastName)
								.putString("USER_TITLE", title)
								.putString("USER_TELEPHONE", telephone)
								.putString("USER_COMPANY", company)
								.putString("USER_PROFILE_PICTURE", picture).apply();

						// The login starts only after the profile edit is applied, and apply()
						// updates the in-memory preferences at once.
						api.newClientLogin("1", 2, false, new ClientLoginCallback(ClientGateway.this, event));
					}
				}
			});

		} else {
			api.newClientLogin("1", 2, false, new Callback<ShareData>() {
				@Override
				public void success(ShareData shareData, Response response) {
					bus.post(new DomainMasterResultEvent(shareData, token, null));
					Timber.e("Request successful");
				}

				@Override
				public void failure(RetrofitError error) {
					bus.post(new DomainMasterResultEvent(error, event.token));
					Timber.e("Request failed");
				}
			});
		}

	}


	@Subscribe
	public void onUpdateUserProfileRequest(UserProfile userProfile) {

		// Only a gateway whose token is the primary domain sends the update, so other registered
		// gateways don't repeat the request.
		if (!Objects.equals(token, AppSettings.getInstance().getPrimaryDomain())) {
			return;
		}

		api.updateUserProfile(null, userProfile.getUserEmail(), userProfile, new Callback<User>() {
			@Override
			public void success(User user, Response response) {

				if (user != null) {

					String firstName = !TextUtils.isEmpty(user.getFirstName()) ? user.getFirstName() : "";
					String lastName = !TextUtils.isEmpty(user.getLastName()) ? user.getLastName() : "";
					String title = user.getTitle();
					String telephone =  user.getPhone();
					String company = user.getPrimaryCompany() == null ? null : user.getPrimaryCompany().name;
					String picture = user.getProfilePicture();

					SharedPreferences prefs = AppSettings.getInstance().getUserSettings();
					prefs.edit()
							.putString("USER_FIRST_NAME", firstName)
							.putString("USER_LAST_NAME", lastName)
							.putString("USER_TITLE", title)
							.putString("USER_TELEPHONE", telephone)
							.putString("USER_COMPANY", company)
							.putString("USER_PROFILE_PICTURE", picture).apply();

					// A null error in ProfileUpdatedEvent marks success, and the failure path
					// posts the RetrofitError instead.
					mainBus.post(new ProfileUpdatedEvent(null));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.e("Request failed");
				mainBus.post(new ProfileUpdatedEvent(error));
			}
		});
	}


	public static final class PublicLinkRequest implements JsonModel {

		public static final class PublicLinkRequestCompanion {
			public PublicLinkRequestCompanion() {
			}
		}


		public static final PublicLinkRequestCompanion Companion = new PublicLinkRequestCompanion();


		public String internalName;

		public String shareId;


		public final String getInternalName() {
			return internalName;
		}

		public final String getShareId() {
			return shareId;
		}


		public final void setInternalName(String internalName) {
			this.internalName = internalName;
		}

		public final void setShareId(String shareId) {
			this.shareId = shareId;
		}


		@Override
		public void toJson(JsonGenerator generator) throws IOException {
			generator.writeStartObject();

			// Writes exactly two fields, so a request with internal name "a" and share id "b"
			// becomes {"InternalName":"a","ShareId":"b"}.
			generator.writeStringField("InternalName", internalName);
			generator.writeStringField("ShareId", shareId);

			generator.writeEndObject();
		}

		public void fromJson(JsonParser parser) throws IOException {
		}
	}


}
