/*
 * Declares the gateway endpoints for user profiles, a client's full share profile, sync catch-up
 * and public links. Most calls are asynchronous and deliver their result to the Callback passed as
 * the last argument. newFetchChunk has no Callback and returns its SyncState directly, so it
 * blocks the calling thread until the response arrives.
 */
package com.fenrilix.clouddrive.api;

import app.model.sync.ShareData;
import app.model.sync.SyncState;

import user.json.LinkResponse;
import user.json.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface FenriLixClientGatewayApi {


    //
    // Accounts
    //

    @PUT("/api/users/{userId}/userprofile")
    void updateUserProfile(@Header("Authorization") String accessToken, @Path("userId") String userId, @Body Object profile, Callback<User> callback);

    /**
     * Reads the same userprofile path that updateUserProfile writes, with the same
     * header-then-path argument order.
     */
    @GET("/api/users/{userId}/userprofile")
    void getUserProfile(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<User> callback);


    //
    // Clients
    //

    @GET("/api/client/fullprofile")
    void newClientLogin(
            @Query("tick") String tick,
            @Query("api") int apiVersion,
            @Query("associationRequired") boolean associationRequired,
            Callback<ShareData> callback);

    /**
     * Authenticates with a token query parameter instead of a header. The tick window is given by
     * three Long parameters, which are boxed so that a caller can pass null.
     */
    @GET("/api/client/catchup")
    SyncState newFetchChunk(
            @Query("token") String token,
            @Query("shareId") String shareId,
            @Query("tickfrom") Long tickFrom,
            @Query("tickstart") Long tickStart,
            @Query("ticktake") Long tickTake);


    //
    // Files
    //

    /**
     * Create public link.
     */
    @POST("/api/publiclinks")
    void createPublicLink(@Header("Authorization") String accessToken, @Body Object fileShare, Callback<LinkResponse> callback);

}
