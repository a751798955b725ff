/*
 * Declares the blocking Retrofit calls that create, delete and update a file record inside a
 * share. Each call returns a FileUploadResponse. The caller passes the share id, the file's
 * internal name where the path needs it, and an Authorization value that is sent exactly as given.
 * The body object is serialized by the converter that Retrofit is configured with.
 */
package com.fenrilix.clouddrive.api;

import androidx.annotation.Keep;

import app.journal.FileUploadResponse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.RestMethod;

public interface FenriLixClientFileApi {

    /**
     * Create file
     */
    @POST("/api/shares/{shareId}/files")
    FileUploadResponse doCreateFile(@Path("shareId") String shareId, @Header("Authorization") String accessToken, @Body Object file);


    /**
     * Delete file (with Body)
     */
    @DELETE_WITH_BODY("/api/shares/{shareId}/files/{internalName}")
    FileUploadResponse doDeleteFile(@Path("shareId") String shareId, @Path("internalName") String internalName, @Header("Authorization") String accessToken, @Body Object file);


    /**
     * Update file
     */
    @PUT("/api/shares/{shareId}/files/{internalName}")
    FileUploadResponse doUpdateFile(@Path("shareId") String shareId, @Path("internalName") String internalName, @Header("Authorization") String accessToken, @Body Object file);


    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @Keep
    @RestMethod(value = "DELETE", hasBody = true)
    public @interface DELETE_WITH_BODY {
        /**
         * A relative or absolute path, or full URL of the endpoint.
         */
        String value();
    }


}
