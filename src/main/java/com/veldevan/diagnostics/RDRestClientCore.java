/*
 * Builds a Retrofit implementation of RDApiService and runs each diagnostics request through it
 * asynchronously. The HTTP client adds a basic-auth header from RDClientConfiguration to every
 * request and logs full bodies with that header hidden. Gson decodes DateTime fields through
 * DateDeserializer. makeRequest enqueues a call, turns the HTTP outcome into a ServiceResponse
 * with a ServiceError, and passes it to a wildcard callback. Each request method wraps that
 * callback to cast the response to the type its caller expects, except cancellation, which reports
 * back only through a local broadcast.
 */
package com.veldevan.diagnostics;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldevan.diagnostics.models.RDRequestStatus;
import com.veldevan.diagnostics.models.RDWorkshop;
import com.veldevan.portalapiclient.DateDeserializer;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceError;
import com.veldevan.portalapiclient.ServiceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class RDRestClientCore {
    private RDApiService mRDApiService;

    RDRestClientCore(RDClientConfiguration config) {
        // The service is built once here, so the credentials and base URL cannot change without a
        // new instance.
        mRDApiService = initRDRestClient(config);
    }

    private RDApiService initRDRestClient(RDClientConfiguration config) {
        // create GSON handler that will handle dates
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateDeserializer())
                .create();

        // initialize Retrofit builder
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(config.getBaseUrl())
                .client(configureHttpClient(config))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Retrofit generates the implementation from the interface's annotations, which decide the
        // paths and the response types.
        return retrofit.create(RDApiService.class);
    }

    private OkHttpClient configureHttpClient(final RDClientConfiguration config) {
        OkHttpClient okHttpClient;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs request and response lines, headers and full bodies, so payloads such as
        // request descriptions reach the log.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep the basic auth credentials out of the logs
        logging.redactHeader("Authorization");

        // Interceptor that copies each request and sets the Authorization header. header()
        // replaces any existing value rather than adding a second one.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // Credentials.basic builds "Basic " followed by the Base64 of username:password,
                // recomputed from the configuration on every request.
                Request newRequest = request.newBuilder()
                        .header("Authorization", Credentials.basic(config.getUsername(), config.getPassword()))
                        .build();

                return chain.proceed(newRequest);
            }
        };

        // Interceptors run in the order they were added, so the logger sees each request after the
        // auth header is set and relies on the redaction above. Connecting gives up after 45
        // seconds, while a read may wait up to 10 minutes.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(logging)
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.MINUTES)
                .build();

        return okHttpClient;
    }

    /**
     * Raw types let one method serve every call. The body type is decided by RDApiService and is
     * only cast by the wrapping callbacks.
     */
    private void makeRequest(Call call, final ServiceCallback<ServiceResponse<?>> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                Timber.i("Request URL: " + response.raw().request().url());
                Timber.i("Response Code: " + response.code());

                // Starts as NO_ERROR with no payload; only a non-2xx status changes the error.
                ServiceError serviceError = ServiceError.NO_ERROR;
                Object object = null;

                if(response.isSuccessful()) {
                    // A 2xx response with no body, such as 204, still reports NO_ERROR but with a
                    // null payload, so callers must check for null.
                    if(response.body() != null) {
                        object = response.body();
                        Timber.i("Response successful: " + response.body());
                    } else {
                        Timber.i("Response successful: " + response.raw().message());
                    }
                } else {
                    // For example, 403 maps to AUTHENTICATION_ERROR, 404 to NOT_FOUND, and 400 or
                    // 500 to UNKNOWN_SERVICE_ERROR. The error body is not read.
                    if(response.code() == 401 || response.code() == 403) {
                        serviceError = ServiceError.AUTHENTICATION_ERROR;
                    } else if(response.code() == 404) {
                        serviceError = ServiceError.NOT_FOUND;
                    } else {
                        serviceError = ServiceError.UNKNOWN_SERVICE_ERROR;
                    }

                }

                if(callback != null) {
                    // The payload is null for every error status.
                    callback.onResult(new ServiceResponse<>(object, false, serviceError, null));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if(callback != null) {
                    callback.onResult(new ServiceResponse<>(ServiceError.UNKNOWN_SERVICE_ERROR, t.getMessage()));
                }
            }
        });
    }

    void getRRDevices(final ServiceCallback<ServiceResponse<List<RDWorkshop>>> callback) {
        Call call = mRDApiService.getRRDevices();
        makeRequest(call, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse<?> response) {
                // Unchecked cast: a mismatch with the type declared in RDApiService only shows up
                // as a ClassCastException where the caller reads the payload.
                callback.onResult((ServiceResponse<List<RDWorkshop>>) response);
            }
        });
    }

    void sendRDRequest(String deviceId, String driverUsername, String Description, final ServiceCallback<ServiceResponse<String>> callback) {
        Map<String, String> body = new HashMap<String, String>();
        // The server field UnitId is filled with the driver's username, and the description goes
        // under RequestDetailsDescription.
        body.put("UnitId", driverUsername);
        body.put("RequestDetailsDescription", Description);

        Call call = mRDApiService.sendRequest(deviceId, body);
        makeRequest(call, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse<?> response) {
                callback.onResult((ServiceResponse<String>) response);
            }
        });
    }

    void cancelRDRequest(String RDDeviceId, String rdRequestId, final Context context) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("RRDeviceId", RDDeviceId);
        body.put("RDRequestId", rdRequestId);
        // Serialized as a JSON boolean, because the map's values are Objects.
        body.put("IsCanceledByUser", true);
        Call call = mRDApiService.cancelRequest(body);

        makeRequest(call, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse<?> response) {
                // The broadcast fires on success and on any error alike and carries no result, so
                // receivers learn only that the attempt finished. Nothing is sent when context is
                // null.
                if (context != null) {
                    Intent rdCancellationFinishedIntent = new Intent("com.veldevan.RD_CANCELLATION_FINISHED_BROADCAST");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(rdCancellationFinishedIntent);
                }
            }
        });
    }

    void getRDRequestStatus(String deviceId, String requestId, final ServiceCallback<ServiceResponse<RDRequestStatus>> callback) {
        // Same flow as the other requests, with the call created inline.
        makeRequest(mRDApiService.getRequestStatus(deviceId, requestId), new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse<?> response) {
                callback.onResult((ServiceResponse<RDRequestStatus>) response);
            }
        });
    }

    void getRDWorkshop(String deviceId, final ServiceCallback<ServiceResponse<RDWorkshop>> callback) {
        makeRequest(mRDApiService.getRDWorkshop(deviceId), new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse<?> response) {
                callback.onResult((ServiceResponse<RDWorkshop>) response);
            }
        });
    }
}
