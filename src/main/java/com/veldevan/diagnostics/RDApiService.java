/*
 * Declares the remote-diagnostics endpoints as Retrofit calls; each method only builds a Call,
 * which the caller must execute or enqueue. Device-level endpoints take the device id as a path
 * segment.
 */
package com.veldevan.diagnostics;

import com.veldevan.diagnostics.models.RDRequestStatus;
import com.veldevan.diagnostics.models.RDWorkshop;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Remote-diagnostics REST API (paths relative to RDClientConfiguration's base URL).
 */
interface RDApiService {

    @GET("api/RRDevices")
    Call<List<RDWorkshop>> getRRDevices();

    @GET("api/RRDevices/{deviceId}")
    Call<RDWorkshop> getRDWorkshop(@Path("deviceId") String deviceId);

    @POST("api/RRDevices/{deviceId}/Requests")
    Call<String> sendRequest(@Path("deviceId") String deviceId, @Body Map<String, String> body);

    /**
     * Cancel names no device in its path, so the body map must identify the request; the Void
     * response means only the HTTP status tells the outcome.
     */
    @POST("api/RDRequests/Cancel")
    Call<Void> cancelRequest(@Body Map<String, Object> body);

    @GET("api/RRDevices/{deviceId}/Requests/{requestId}")
    Call<RDRequestStatus> getRequestStatus(@Path("deviceId") String deviceId, @Path("requestId") String requestId);
}
