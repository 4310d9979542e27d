/*
 * Process-wide entry point for the diagnostics REST calls. init stores a single instance built
 * from the given configuration, and getInstance returns it. Every request method passes its
 * arguments unchanged to the RDRestClientCore created in the constructor, and results arrive
 * asynchronously through the supplied callbacks.
 */
package com.veldevan.diagnostics;

import android.content.Context;

import com.veldevan.diagnostics.models.RDRequestStatus;
import com.veldevan.diagnostics.models.RDWorkshop;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;

import java.util.List;

public class RDRestClient {
    private RDRestClientCore restClientCore;
    private static RDRestClient sRDRestClient;

    private RDRestClient(RDClientConfiguration rdClientConfiguration) {
        restClientCore = new RDRestClientCore(rdClientConfiguration);
    }

    public static void init(RDClientConfiguration rdClientConfiguration) {
        if(rdClientConfiguration == null) {
            throw new IllegalArgumentException("RDClientConfiguration must not be null");
        }
        // Only the first init with a non-null configuration takes effect. Later calls are silently
        // ignored, even with different credentials or a different base URL.
        if(sRDRestClient == null) {
            sRDRestClient = new RDRestClient(rdClientConfiguration);
        }
    }

    public static synchronized RDRestClient getInstance() {
        // Calling this before init throws instead of returning null.
        if(sRDRestClient == null) {
            throw new IllegalStateException("Must initialize RDRestClient before using getInstance()");
        }

        return sRDRestClient;
    }

    public void getRDWorkshops(final ServiceCallback<ServiceResponse<List<RDWorkshop>>> callback) {
        // The workshop list is fetched through the core's getRRDevices request.
        restClientCore.getRRDevices(callback);
    }

    public void getRDWorkshop(String deviceId, final ServiceCallback<ServiceResponse<RDWorkshop>> callback) {
        restClientCore.getRDWorkshop(deviceId, callback);
    }

    public void sendRDRequest(String deviceId, String driverUsername, String message, final ServiceCallback<ServiceResponse<String>> callback) {
       restClientCore.sendRDRequest(deviceId, driverUsername, message, callback);
    }

    public void cancelRDRequest(String RDDeviceId, String rdRequestId, Context context) {
        // Takes a Context instead of a callback, because the core announces completion as a local
        // broadcast.
        restClientCore.cancelRDRequest(RDDeviceId, rdRequestId, context);
    }

    public void getRDRequestStatus(String deviceId, String requestId, ServiceCallback<ServiceResponse<RDRequestStatus>> callback) {
        restClientCore.getRDRequestStatus(deviceId, requestId, callback);
    }
}
