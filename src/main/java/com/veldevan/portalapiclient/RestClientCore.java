/*
 * Wraps a Retrofit portal service in callback methods: each builds a Call, often filling ids from
 * PreferencesHelper, and passes it to makeRequest, which maps the HTTP outcome to a ServiceError
 * and delivers a ServiceResponse on the main thread. The OkHttp client adds client headers, swaps
 * a marker header for the bearer token and runs a disk cache steered by marker headers. With
 * authorize set, a 401 or 403 triggers one login with stored credentials and a retry, or a logout
 * broadcast. Login flows fetch and store the token, then load the user, storing profile fields,
 * the selected vehicle, contacts and vehicle list.
 */
package com.veldevan.portalapiclient;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.veldevan.common.models.AccessoryBeacon;
import com.veldevan.common.models.BufferedTripConfirmResponse;
import com.veldevan.common.models.BufferedTripParameters;
import com.veldevan.common.models.BufferedTripResetResponse;
import com.veldevan.portalapiclient.interaction.SDHelper;
import com.veldevan.portalapiclient.models.AcceptedShare;
import com.veldevan.portalapiclient.models.Agreements;
import com.veldevan.portalapiclient.models.AnalyticsExpression;
import com.veldevan.portalapiclient.models.AuthToken;
import com.veldevan.portalapiclient.models.Badge;
import com.veldevan.portalapiclient.models.BankIdOrder;
import com.veldevan.portalapiclient.models.Cashback;
import com.veldevan.portalapiclient.models.Challenge;
import com.veldevan.portalapiclient.models.Contacts;
import com.veldevan.portalapiclient.models.DashboardStatistics;
import com.veldevan.portalapiclient.models.DateRangeSpan;
import com.veldevan.portalapiclient.models.DrivingFeedback;
import com.veldevan.portalapiclient.models.DrivingSummary;
import com.veldevan.portalapiclient.models.DtcResponse;
import com.veldevan.portalapiclient.models.EntityList;
import com.veldevan.portalapiclient.models.Event;
import com.veldevan.portalapiclient.models.Experience;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.InsuredVehicle;
import com.veldevan.portalapiclient.models.Notification;
import com.veldevan.portalapiclient.models.NotificationDetails;
import com.veldevan.portalapiclient.models.ODataResponse;
import com.veldevan.portalapiclient.models.Odometer;
import com.veldevan.portalapiclient.models.PolicyVehicleUnits;
import com.veldevan.portalapiclient.models.QuoteDetails;
import com.veldevan.portalapiclient.models.RegisterWithInvitationResult;
import com.veldevan.portalapiclient.models.RegistrationInvite;
import com.veldevan.portalapiclient.models.RequestUnitResult;
import com.veldevan.portalapiclient.models.ResultList;
import com.veldevan.portalapiclient.models.Rule;
import com.veldevan.portalapiclient.models.ScoreInterval;
import com.veldevan.portalapiclient.models.ScoreList;
import com.veldevan.portalapiclient.models.ScoreListItem;
import com.veldevan.portalapiclient.models.ServiceJob;
import com.veldevan.portalapiclient.models.SharingCode;
import com.veldevan.portalapiclient.models.TenantSetting;
import com.veldevan.portalapiclient.models.Trip;
import com.veldevan.portalapiclient.models.UnitLocation;
import com.veldevan.portalapiclient.models.UserFeedback;
import com.veldevan.portalapiclient.models.VehicleUser;
import com.veldevan.portalapiclient.models.WorkshopQuote;
import com.veldevan.portalapiclient.models.europ_assistance.AssistanceRequestBody;
import com.veldevan.portalapiclient.models.europ_assistance.AssistanceSession;
import com.veldevan.portalapiclient.models.europ_assistance.CompleteAssistanceResult;
import com.veldevan.portalapiclient.models.fuel.FuelConfig;
import com.veldevan.portalapiclient.models.fuel.FuelEntry;
import com.veldevan.portalapiclient.models.fuel.FuelSummary;
import com.veldevan.portalapiclient.models.gzone.GZoneExperienceLevel;
import com.veldevan.portalapiclient.models.gzone.GZoneGame;
import com.veldevan.portalapiclient.models.gzone.GZonePlayer;
import com.veldevan.portalapiclient.models.gzone.GZoneRound;
import com.veldevan.portalapiclient.models.gzone.GZoneTransaction;
import com.veldevan.portalapiclient.models.image_recognition.Account;
import com.veldevan.portalapiclient.models.image_recognition.SentSessionsResult;
import com.veldevan.portalapiclient.models.image_recognition.Session;
import com.veldevan.portalapiclient.models.macif.AuthenticationResult;
import com.veldevan.portalapiclient.models.macif.CompleteAuthenticationData;
import com.veldevan.portalapiclient.models.macif.ExistingUser;
import com.veldevan.portalapiclient.models.macif.MacifCode;
import com.veldevan.portalapiclient.models.macif.MacifSettings;
import com.veldevan.portalapiclient.models.mzone.RequestAssistanceBody;
import com.veldevan.portalapiclient.models.poi.PlaceRule;
import com.veldevan.portalapiclient.models.poi.RuleActivation;
import com.veldevan.portalapiclient.models.poi.RuleEffectiveStatus;
import com.veldevan.portalapiclient.models.poi.UserPlace;
import com.veldevan.portalapiclient.models.post_body.BankIdAuthData;
import com.veldevan.portalapiclient.models.post_body.BookServiceJob;
import com.veldevan.portalapiclient.models.post_body.PasswordChange;
import com.veldevan.portalapiclient.models.post_body.PasswordResetWithCode;
import com.veldevan.portalapiclient.models.post_body.PushConfigBody;
import com.veldevan.portalapiclient.models.post_body.RegisterWithInvitationBody;
import com.veldevan.portalapiclient.models.post_body.RegistrationBody;
import com.veldevan.portalapiclient.models.post_body.RegistrationUser;
import com.veldevan.portalapiclient.models.post_body.RequestUnitBody;
import com.veldevan.portalapiclient.models.post_body.ServiceJobActuals;
import com.veldevan.portalapiclient.models.post_body.ServiceRating;
import com.veldevan.portalapiclient.models.post_body.SharingCodeLinkBody;
import com.veldevan.portalapiclient.models.post_body.SharingCodeRequestBody;
import com.veldevan.portalapiclient.models.post_body.User;
import com.veldevan.portalapiclient.models.post_body.UserContactInformation;
import com.veldevan.portalapiclient.models.post_body.VehicleDetails;
import com.veldevan.portalapiclient.models.restrata.RestrataFinance;
import com.veldevan.portalapiclient.models.restrata.RestrataLeasingService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

class RestClientCore {

    /**
     * Tag for the two android Log.e calls in this class; every other log line goes through Timber,
     * which picks its own tag.
     */
    private static final String LOG_TAG = "RestClientCore";
    /**
     * Prepended once in updateAuthToken, so mToken and the stored token already hold the complete
     * Authorization value, for example "abc" becomes "Bearer abc", and the header interceptor
     * copies it unchanged.
     */
    private final static String TOKEN_PREFIX = "Bearer ";

    /**
     * Built once in the constructor and shared by every request method; each method asks it for a
     * fresh Call, because a Retrofit Call can be executed only once, which is also why the retry
     * path clones.
     */
    private PortalApiService mPortalApiService;
    /**
     * In-memory copy of the full Authorization value including the prefix; null until
     * updateAuthToken runs or getAuthToken loads it lazily from PreferencesHelper.
     */
    private String mToken;
    /**
     * Kept for localized error texts, local logout broadcasts and SDHelper; the disk cache
     * directory is taken from the application context separately.
     */
    private Context mContext;
    /**
     * Null until handleAuthenticateResponse loads a user with vehicles; that path never leaves it
     * null, because an empty Contacts replaces a missing one.
     */
    private Contacts mUserContacts;

    /**
     * Starts empty, then is replaced wholesale by each user load with whatever list the server
     * sent, which can be null; the getter and setter hand the same list object in and out.
     */
    private List<InsuredVehicle> mInsuredVehicleList = new ArrayList<>();

    /**
     * Builds the whole HTTP stack eagerly, so the configuration's base URL, app id and version
     * name are fixed for the life of this instance.
     */
    RestClientCore(Context context, PortalClientConfiguration config) {
        mContext = context;
        mPortalApiService = initPortalApiService(context, config);
    }

    /*Custom local vehicles manager*/

    List<InsuredVehicle> getInsuredVehicleList() {
        // Returns the live list rather than a copy, so callers that modify it change the state
        // later used by handleAuthenticateResponse's caller and other readers; it may be null
        // after a user load without vehicles.
        return mInsuredVehicleList;
    }

    /**
     * Stores the reference as given, including null, replacing the list set by the last user load.
     */
    void setInsuredVehicleList(List<InsuredVehicle> insuredVehicleList) {
        mInsuredVehicleList = insuredVehicleList;
    }

    Contacts getUserContacts() {
        // Reflects the last successful user load, with blank fields already filled from the active
        // vehicle's policy customer; null before any such load.
        return mUserContacts;
    }

    /**
     * Assembles Gson with two date adapters, the configured HTTP client and both converters, then
     * lets Retrofit generate the service implementation from the PortalApiService interface.
     */
    private PortalApiService initPortalApiService(Context context, final PortalClientConfiguration config) {

        // Registers custom readers for java.util.Date and Joda DateTime, so any model field of
        // those types is parsed by them instead of Gson's defaults.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    // Pattern has no zone and no fraction, so the text is read in the device's
                    // default zone; DateFormat.parse reads from the start and ignores trailing
                    // text, so a value ending in 08:30:00.250 yields 08:30:00.
                    final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                    // Synchronized because this one SimpleDateFormat instance is shared by every
                    // Gson deserialization and SimpleDateFormat keeps mutable parsing state.
                    @Override
                    public synchronized Date deserialize(JsonElement json, Type typeOfT,
                                            JsonDeserializationContext context) throws JsonParseException {
                        try {
                            return df.parse(json.getAsString());
                        } catch (ParseException e) {
                            // An unparseable string does not fail the whole response; the stack
                            // trace is printed and the field is left null, so model code must
                            // expect null dates.
                            e.printStackTrace();
                        }

                        return null;
                    }
                })
                .registerTypeAdapter(DateTime.class, new DateDeserializer())
                .create();

        // Converter order matters: Retrofit asks factories in the order added, so String and
        // primitive return types are handled by the scalars converter as raw text and all other
        // types go to Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(config.getBaseUrl())
                .client(configureHttpClient(context, config.getAppId(), config.getVersionName()))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Retrofit's Android default (it picks it only on Dalvik): results on the main thread
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                .build();
        // Returns a generated proxy; each interface method produces an unexecuted Call that
        // makeRequest later enqueues.
        return retrofit.create(PortalApiService.class);
    }

    /**
     * Builds the OkHttp client shared by all calls: disk cache, three application interceptors,
     * one network interceptor and 45-second connect and read timeouts.
     */
    private OkHttpClient configureHttpClient(Context context, final String appId, final String versionName) {
    	
    	// Headers and bodies carry passwords and tokens, so only request and response lines are logged
    	final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

    	// Responses are stored under a "responses" folder of the app cache directory; 10 * 1024 *
    	// 1024 is 10,485,760 bytes, beyond which OkHttp evicts the least recently used entries.
    	final File baseDir = new File(context.getApplicationContext().getCacheDir(), "responses");
        final Cache cache = new Cache(baseDir, 10 * 1024 * 1024);
    	// 28 days is 2,419,200 seconds; offline requests accept a cached entry this long after it
    	// stopped being fresh.
    	final long CACHE_STALE_SEC = TimeUnit.DAYS.toSeconds(28);
        // 30 minutes is 1,800 seconds; responses flagged for caching are marked fresh for this
        // long.
        final long CACHE_FRESH_SEC = TimeUnit.MINUTES.toSeconds(30);

        // Registered as a network interceptor, so it runs only when a request really goes to the
        // network and before the response reaches the cache, which is why its rewritten headers
        // decide how the cache stores the entry.
        Interceptor cacheResponseInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
    			Request request = chain.request();
    			// Boolean.valueOf yields true only for a case-insensitive "true", so a missing
    			// header or any other value leaves the response untouched.
    			boolean status = Boolean.valueOf(request.header("SaveResponseInCache"));
    			if (status) {
    				Response response = chain.proceed(request);

    				return response.newBuilder()
    						.removeHeader("Pragma")
                            .header("Cache-Control", "max-age=" + CACHE_FRESH_SEC)
    						.build();
                } else {
    				return chain.proceed(request);
    			}
            }
    	};
        
        // First application interceptor, so it runs before the header interceptor and before the
        // cache lookup; it consumes two marker headers and strips each one before the request
        // continues.
        Interceptor offlineCacheInterceptor = new Interceptor() {
    		@Override
    		public Response intercept(Chain chain) throws IOException {
    			Request request = chain.request();
                boolean invalidated = false;
                
                // INFO: Invalidate cache for URL. This can be done always as it affects only cached url
                //  that will be used only when calling could not be made.
    			boolean invalidateCache = Boolean.valueOf(request.header("InvalidateCache"));
    			if (invalidateCache) {
    				// Matching is by exact URL string, query included, so the same endpoint with
    				// different parameter values or order is a different entry and stays cached.
    				String invalidateCacheForUrl = request.url().toString();
    				request = request.newBuilder()
    						.removeHeader("InvalidateCache")
    						.build();
    				// Removing through the cache's URL iterator evicts that entry from the disk
    				// cache; more than one match is possible only if the same URL appears twice,
    				// and each is removed.
    				Iterator<String> it = cache.urls();
    				while (it.hasNext()) { 
    					if (invalidateCacheForUrl.equals(it.next())) {
    						it.remove();
    					}
    				}
                    // Remembered so the offline branch below does not force a cache-only read for
                    // a URL whose entry was just evicted.
                    invalidated = true;
    			}

                // INFO: Ignore cache if there is internet connection
    			boolean useCache = Boolean.valueOf(request.header("UseOfflineCache"));
    			// The marker is stripped whether or not the device is online; when online the
    			// request goes to the network and normal cache rules apply.
    			if (useCache) {
    				request = request.newBuilder()
    						.removeHeader("UseOfflineCache")
    						.build();

                    // WARNING: never apply CACHE_CONTROL if you had invalidate cache for this url, as it wont be saved
    				if (!invalidated && !RestClientUtils.isNetworkAvailable(context)) {
    					// only-if-cached keeps OkHttp off the network: a stored entry up to 28
    					// days stale is returned, otherwise OkHttp builds a 504 response, which
    					// makeRequest reports as SERVER_CONNECTION_ERROR because the code is 500
    					// or above.
    					request = request.newBuilder()
    							.header("Cache-Control", "public, only-if-cached, max-stale=" + CACHE_STALE_SEC)
    							.build();
                    }
    			}

    			return chain.proceed(request);
    		}
    	};

		// Runs after the offline interceptor and before logging, so every request, cached or not,
		// gets these headers, and the cache key is unaffected because OkHttp keys entries by URL.
		Interceptor headerInterceptor = new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				// header() replaces any existing value, so these four headers have one value each;
				// the language is read per request, while app id and version name were captured
				// when the client was built.
				Request request = chain.request()
						.newBuilder()
						.header("Content-Type", "application/json")
						.header("X-UI-Language", Utils.getSystemLanguage())
						.header("X-Client", appId)
                        .header("X-Client-Version", versionName)
						.build();

				// A request carrying UseAuthToken: true has the marker replaced by the current
				// token; getAuthToken is read per request, so a retry after re-login picks up the
				// token just stored by updateAuthToken.
				boolean useAuthToken = Boolean.valueOf(request.header("UseAuthToken"));
                if (useAuthToken) {
                	request = request.newBuilder()
				        	.removeHeader("UseAuthToken")
				        	.header("Authorization", getAuthToken())
				        	.build();
                }

                return chain.proceed(request);
            }
        };

        // Application interceptors run in the order added (offline, headers, logging), then the
        // cache, then the network interceptor; moving the offline interceptor after the cache
        // would stop its Cache-Control from steering the lookup.
        return new OkHttpClient.Builder()
		        .cache(cache)
				.addNetworkInterceptor(cacheResponseInterceptor)
		        .addInterceptor(offlineCacheInterceptor)
                .addInterceptor(headerInterceptor)
                .addInterceptor(logging)
                .connectTimeout(45L, TimeUnit.SECONDS)
                .readTimeout(45L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Shorthand used by most methods: authorize is true, so an authentication failure on this call
     * triggers one silent re-login and retry.
     */
    @SuppressWarnings("unchecked")
    private void makeRequest(Call requestCall, ServiceCallback<ServiceResponse<?>> callback) {
        makeRequest(requestCall, true, callback);
    }

    /**
     * Enqueues asynchronously and calls callback.onResult exactly once per call, including through
     * the re-login path, where the callback is handed on to the retried request or completed with
     * an authentication error.
     */
    @SuppressWarnings("unchecked")
    private void makeRequest(final Call requestCall, final boolean authorize,
                             final ServiceCallback<ServiceResponse<?>> callback) {

        requestCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                int responseCode = response.code();
                Timber.i("Request URL: " + response.raw().request().url());
                Timber.i("Response Code: " + responseCode);

                ServiceError errorCode;
                String errorMessage = null;
                Object result = null;
                boolean fromCache = false;
                // Success means any 2xx code; result stays null and fromCache stays false when
                // there is no body, as with 204 or Void endpoints.
                if (response.isSuccessful()) {
                    errorCode = ServiceError.NO_ERROR;
                    if (response.body() != null) {
                        result = response.body();
                        // True only when the response came entirely from disk, as with a fresh
                        // 30-minute entry or an offline only-if-cached hit; a conditional
                        // revalidation has both a cache and a network response and counts as
                        // network.
                        fromCache = response.raw().cacheResponse() != null
                                   && response.raw().networkResponse() == null;
                    }

                    if (response.body() != null) {
                        Timber.i("Response successful: " + response.body());
                    } else {
                        Timber.i("Response successful: " + response.raw().message());
                    }
                } else {
                    Error serverError = null;

                    switch (responseCode) {
                        // Both codes read the error body only to detect the one
                        // feature-unavailable text; any other body leaves the message null here.
                        case 401:
                        case 403:
                            errorCode = ServiceError.AUTHENTICATION_ERROR;
                            errorMessage = getReadableErrorMessage(response.errorBody());

                            // Retrying only when authorize is true prevents loops: the login call
                            // and the retried clone both run with authorize false, so a second 401
                            // or 403 falls through to break and is reported as an authentication
                            // error.
                            if (authorize) {
                                repeatAuthAndRequest(requestCall, callback);
                                return;
                            }

                            break;
                        // 409 and 404 carry no message at this point; the generic text for the
                        // code is filled in after the switch.
                        case 409:
                            errorCode = ServiceError.DUPLICATE_REQUEST;
                            break;
                        case 404:
                            errorCode = ServiceError.NOT_FOUND;
                            break;
                        default:
                            // Remaining 4xx codes, and any other code below 500, read the error
                            // body once as text and try to parse it as a server Error object; 5xx
                            // codes skip the body entirely.
                            if (responseCode < 500) {
                                try {
                                    if (response.errorBody() != null) {
                                        String errorBodyString = response.errorBody().string();
                                        errorMessage = errorBodyString;
                                        serverError = Error.fromJSON(errorBodyString);
                                    }
                                } catch (IOException | JsonParseException e) {
                                    Timber.i("ErrorBody parsing failure");
                                }
                                if (serverError != null) {
                                    // The server's error field picks a specific code: a 400 with
                                    // {"error":"invalid_grant","error_description":"x"} becomes
                                    // AUTHENTICATION_ERROR with message "x", but does not trigger
                                    // re-login, which only 401 and 403 do.
                                    if ("invalid_grant".equals(serverError.getError())) {
                                        errorCode = ServiceError.AUTHENTICATION_ERROR;
                                        errorMessage = serverError.getErrorDescription();
                                    } else if ("WrongDevice".equals(serverError.getError())) {
                                        errorCode = ServiceError.DEVICE_ID_CHANGED;
                                        errorMessage = serverError.getErrorDescription();
                                    } else if ("InvalidShippingAddress".equals(serverError.getError())) {
                                        errorCode = ServiceError.CHRONOPOST_ERROR;
                                        errorMessage = serverError.getErrorDescription();
                                    } else {
                                        // Any other parsed error is treated as a server error; the
                                        // message prefers the description, then the bare error
                                        // field, and stays null when both are missing so the
                                        // generic text is used.
                                        errorCode = ServiceError.SERVER_CONNECTION_ERROR;
                                        if (serverError.getErrorDescription() != null) {
                                            errorMessage = serverError.getErrorDescription();
                                        } else if (serverError.getError() != null) {
                                            errorMessage = serverError.getError();
                                        } else {
                                            errorMessage = null;
                                        }
                                    }
                                } else {
                                    // Reached when no Error object was obtained; the message keeps
                                    // the raw body text if it is non-empty, otherwise falls back
                                    // to the HTTP reason phrase, then to the x-reason-phrase
                                    // header, then to null.
                                    String errorHeader = response.headers().get("x-reason-phrase");
                                    errorCode = ServiceError.UNKNOWN_SERVICE_ERROR;
                                    if (errorMessage == null || errorMessage.length() <= 0) {
                                        if (response.raw().message().length() > 0) {
                                            errorMessage = response.raw().message();
                                        } else if (errorHeader != null) {
                                            errorMessage = errorHeader;
                                        } else {
                                            errorMessage = null;
                                        }
                                    }
                                }
                                Timber.i("Error message:" + errorMessage);
                            } else {
                                // Every 5xx, including the 504 OkHttp builds for an offline cache
                                // miss, becomes SERVER_CONNECTION_ERROR without reading the body.
                                errorCode = ServiceError.SERVER_CONNECTION_ERROR;
                            }
                            break;
                    }
                }

                // Any error still lacking a message receives the localized text for its code, so
                // only NO_ERROR results can carry a null message from this method.
                if (errorMessage == null && !(errorCode == ServiceError.NO_ERROR)) {
                    errorMessage = ServiceError.getErrorText(mContext, errorCode);
                }

                // The result is passed as an untyped Object; each caller's declared
                // ServiceResponse type relies on the service interface returning that type, and
                // casts happen only where callers read it.
                callback.onResult(new ServiceResponse<>(result, fromCache, errorCode, errorMessage));
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Timber.i("onFailure: " + t);

                callback.onResult(new ServiceResponse<>(ServiceError.SERVER_CONNECTION_ERROR,
                        ServiceError.getErrorText(mContext, ServiceError.SERVER_CONNECTION_ERROR)));
            }
        });
    }
    
    /**
     * Compares the whole error body with one fixed English sentence and, on an exact match,
     * returns the localized feature-unavailable string; any other body, a null body or a read
     * failure gives null. Reading consumes the body, so it cannot be read again afterwards.
     */
    private String getReadableErrorMessage(ResponseBody errorBody) {
        try {
            if (errorBody != null) {
                if ("Feature is not available. Please contact Scope Technology support."
                        .equals(errorBody.string())) {
                    return mContext.getString(R.string.feature_not_available_error);
                }
            }
        } catch (IOException | JsonParseException e) {
            Log.e(LOG_TAG, "ErrorBody parsing failure");
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private void repeatAuthAndRequest(final Call requestCall,
                                      final ServiceCallback<ServiceResponse<?>> callback) {
        // Re-login uses the username and password stored by earlier logins or by updateUsername,
        // updatePassword and changePassword; reLogin true makes standardAuth store the new token
        // without reloading the user.
        standardAuth(PreferencesHelper.getInstance().getUsername(),
                PreferencesHelper.getInstance().getPassword(), true,
                new ServiceCallback<ServiceResponse<InsuredPerson>>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onResult(ServiceResponse<InsuredPerson> result) {
                        if (result.isSuccessful()) {
                            // The original Call was already executed, and Retrofit Calls are
                            // single-use, so a clone with identical request data is enqueued; the
                            // header interceptor then attaches the freshly stored token.
                            makeRequest(requestCall.clone(), false, callback);
                        } else {
                            // The message is null here because this result is built directly
                            // rather than through makeRequest's fallback, and it carries
                            // AUTHENTICATION_ERROR whatever the login failure actually was.
                            callback.onResult(new ServiceResponse<>(ServiceError.AUTHENTICATION_ERROR,
                                    null));

                            // Sent through LocalBroadcastManager, so only receivers registered in
                            // this process for this action string are told to log the user out.
                            Intent logout = new Intent("com.veldevan.LOGOUT_BROADCAST");
                            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
                            manager.sendBroadcast(logout);
                        }
                    }
                });
    }

    /**
     * A non-empty token, possibly loaded from preferences by getAuthToken, is required; with
     * checkVehicle a selected vehicle id is required too, so a token without a vehicle gives false
     * when checkVehicle is true and true otherwise.
     */
    boolean isLoggedIn(boolean checkVehicle) {
        return !TextUtils.isEmpty(getAuthToken()) && (!checkVehicle || !TextUtils.isEmpty(PreferencesHelper.getInstance().getSelectedVehicleId()));
    }

    /**
     * Full login: token, stored credentials and user load, ending in the user result or the first
     * error.
     */
    void standardAuth(final String username, final String password,
                      final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        standardAuth(username, password, false, callback);
    }

    @SuppressWarnings("unchecked")
    private void standardAuth(final String username, final String password, final boolean reLogin,
                              final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // Both values are form-encoded in UTF-8 so characters such as & or = in a password cannot
        // split the body; for example "a b&c" is sent as "a+b%26c".
        String body = "grant_type=password&password=" + formEncode(password)
                + "&username=" + formEncode(username);
        Call authCall = mPortalApiService.authenticate(RequestBody.create(MediaType.parse("text/plain"), body));
        // authorize false because this is the login itself; a 401 or 403 from the token endpoint
        // is reported rather than answered with another login.
        makeRequest(authCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse authTokenResponse) {
                if (authTokenResponse.isSuccessful()) {
                    AuthToken token = (AuthToken) authTokenResponse.getResult();

                    if (token != null) {
                        // The token is stored before the user load so that load's Authorization
                        // header carries it; a successful response with no token object leaves the
                        // previous token in place.
                        updateAuthToken(token.getAccessToken());
                    }

                    // In re-login mode nothing else is stored and the user is not reloaded;
                    // control falls through to report the token call's own code, which
                    // repeatAuthAndRequest then tests.
                    if (!reLogin) {
                        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();

                        if (token != null && token.getUserName() != null) {
                            // The stored username is the one echoed in the token response; when
                            // the token lacks it, the previously stored username is kept rather
                            // than the value the caller passed in.
                            preferencesHelper.storeUsername(token.getUserName());
                        }

                        // Stored so that repeatAuthAndRequest can log in again after a later 401
                        // or 403 without asking the user.
                        preferencesHelper.storePassword(password);
                        // authorize false because the token was just obtained; applyCacheControl
                        // true is passed through to the service's user call.
                        handleAuthenticateResponse(false, true, callback);

                        return;
                    }
                }

                // Reached on token failure in either mode and on re-login success; in the latter
                // case the code is NO_ERROR and no user object is attached.
                callback.onResult(new ServiceResponse<>(authTokenResponse.getErrorCode(),
                        authTokenResponse.getErrorMessage()));
            }
        });
    }

    /**
     * String.valueOf turns a null argument into the text "null", which is then encoded and sent as
     * that literal value.
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run; it converts the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the user after login or on demand, stores profile fields in preferences, picks the
     * active vehicle, merges contacts and reports NO_VEHICLES when the user has no vehicles.
     */
    @SuppressWarnings("unchecked")
    private void handleAuthenticateResponse(final boolean authorize, boolean applyCacheControl,
                                            final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {

        // applyCacheControl is passed straight to the service method; this code does not interpret
        // it.
        Call loadUserResponseCall = mPortalApiService.getUser(applyCacheControl);
        makeRequest(loadUserResponseCall, authorize, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse loadUserResponse) {
                PreferencesHelper prefs = PreferencesHelper.getInstance();
                if (loadUserResponse.isSuccessful()) {
                    InsuredPerson insuredPersonResponse = (InsuredPerson) loadUserResponse.getResult();
                    if (insuredPersonResponse != null) {
                        // These preference values feed later calls, for example getVehicleDetails
                        // reads the stored user id when building its query.
                        prefs.storeUserId(insuredPersonResponse.getUserId());
                        prefs.storeDistanceMeasure(insuredPersonResponse.getDistanceMeasure());
                        prefs.storeFluidMeasure(insuredPersonResponse.getFluidMeasure());
                        prefs.storeDefaultScore(insuredPersonResponse.getDefaultScore());
                        prefs.storeCurrencyCode(insuredPersonResponse.getCurrencyCode());

                        // An empty Contacts object replaces a missing one so the blank-filling
                        // below can assign fields without null checks on the object itself.
                        mUserContacts = insuredPersonResponse.getContacts();
                        if (mUserContacts == null) {
                            mUserContacts = new Contacts();
                        }
                        // Replaces the field even when the server list is null or empty; in that
                        // case the method ends with NO_VEHICLES and the field keeps that null or
                        // empty value.
                        mInsuredVehicleList = insuredPersonResponse.getInsuredVehicles();

                        if (mInsuredVehicleList != null && !mInsuredVehicleList.isEmpty()) {
                            InsuredVehicle activeVehicle = null;
                            // The loop does not break, so the last vehicle in list order with all
                            // permissions granted wins; for vehicles A granted, B not granted, C
                            // granted, C becomes active.
                            for (InsuredVehicle insuredVehicle : mInsuredVehicleList) {
                                if (insuredVehicle.userHasAllPermissionsGranted()) {
                                    activeVehicle = insuredVehicle;
                                }
                            }

                            // When no vehicle has every permission, the first vehicle in the list
                            // is used, so a non-empty list always yields an active vehicle.
                            if (activeVehicle == null) {
                                activeVehicle = mInsuredVehicleList.get(0);
                            }

                            // The chosen vehicle is handed to the PortalApiClient singleton; calls
                            // that later read the selected vehicle id from preferences depend on
                            // this selection.
                            PortalApiClient.getInstance().setSelectedVehicle(activeVehicle);

                            // User values win and only blank fields are filled from the active
                            // vehicle's policy customer; null and "" both count as blank, so a
                            // user phone of "" with a policy phone of "123" ends up as "123".
                            if(activeVehicle.getPolicyCustomer() != null && activeVehicle.getPolicyCustomer().getContacts() != null){

                                Contacts policyContactList = activeVehicle.getPolicyCustomer().getContacts();

                                if(mUserContacts.phone == null || mUserContacts.phone.length() == 0)
                                    mUserContacts.phone = policyContactList.phone;

                                if(mUserContacts.email == null || mUserContacts.email.length() == 0)
                                    mUserContacts.email= policyContactList.email;

                                if(mUserContacts.address == null || mUserContacts.address.length() == 0)
                                    mUserContacts.address= policyContactList.address;

                                if(mUserContacts.city == null || mUserContacts.city.length() == 0)
                                    mUserContacts.city= policyContactList.city;

                                if(mUserContacts.companyName == null || mUserContacts.companyName.length() == 0)
                                    mUserContacts.companyName= policyContactList.companyName;

                                if(mUserContacts.country == null || mUserContacts.country.length() == 0)
                                    mUserContacts.country= policyContactList.country;

                                if(mUserContacts.firstName == null || mUserContacts.firstName.length() == 0)
                                    mUserContacts.firstName= policyContactList.firstName;

                                if(mUserContacts.name == null || mUserContacts.name.length() == 0)
                                    mUserContacts.name= policyContactList.name;

                                if(mUserContacts.mobilePhone == null || mUserContacts.mobilePhone.length() == 0)
                                    mUserContacts.mobilePhone= policyContactList.mobilePhone;
                            }

                            // Stored after the merge, so preferences hold the merged names and
                            // email; a field that is still null leaves the previously stored value
                            // untouched.
                            if (mUserContacts.firstName != null) {
                                prefs.storeFirstName(mUserContacts.firstName);
                            }

                            if (mUserContacts.name != null) {
                                prefs.storeLastName(mUserContacts.name);
                            }

                            if (mUserContacts.email != null) {
                                prefs.storeEmail(mUserContacts.email);
                            }

                            // Only the first vehicle in list order that passes both checks is
                            // passed to SDHelper; the break stops later matches from overriding
                            // it.
                            for(InsuredVehicle vehicle : mInsuredVehicleList){
                                if(vehicle.isSmartDriveVehicle() && vehicle.userHasAllPermissionsGranted()){
                                    new SDHelper(mContext).smartDriveVehicleSelected(vehicle);
                                    break;
                                }
                            }

                            // The caller receives the original user response, whose result is the
                            // InsuredPerson object, together with its cache flag.
                            callback.onResult(loadUserResponse);

                            return;
                        }
                    }

                    // Reached when the response held no user or no vehicles; the caller gets
                    // NO_VEHICLES with a null message and a logout broadcast follows.
                    callback.onResult(new ServiceResponse<>(ServiceError.NO_VEHICLES, null));

                    Intent logout = new Intent("com.veldevan.LOGOUT_BROADCAST");
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
                    manager.sendBroadcast(logout);
                } else {
                    // Any failure, including a network error while offline, clears the stored
                    // login data before the error code is reported without a message.
                    prefs.clearLoginData();

                    callback.onResult(new ServiceResponse<>(loadUserResponse.getErrorCode(),
                            null));
                }
            }
        });
    }

    /**
     * authorize false because no token exists yet; a success or PARSE_ERROR is treated as
     * registered and followed by a full login with the same credentials, and other failures report
     * only the code.
     */
    @SuppressWarnings("unchecked")
    void register(final User userObject,
                  final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        Call registerCall = mPortalApiService.register(userObject);
        makeRequest(registerCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse registerResponse) {
                if (registerResponse.isSuccessful()
                        || registerResponse.getErrorCode() == ServiceError.PARSE_ERROR) {
                    standardAuth(userObject.UserName, userObject.Password, callback);
                } else {
                    callback.onResult(new ServiceResponse<>(registerResponse.getErrorCode(),
                            null));
                }
            }
        });
    }

    /**
     * The login that follows uses the device id as username with the separately supplied password,
     * so both must match what was registered.
     */
    @SuppressWarnings("unchecked")
    void autoRegister(final RegistrationUser userObject,
                      final String password,
                      final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        Call registerCall = mPortalApiService.autoRegister(userObject);
        makeRequest(registerCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse registerResponse) {
                if (registerResponse.isSuccessful()
                        || registerResponse.getErrorCode() == ServiceError.PARSE_ERROR) {
                    standardAuth(userObject.DeviceId, password, callback);
                } else {
                    callback.onResult(new ServiceResponse<>(registerResponse.getErrorCode(),
                            null));
                }
            }
        });
    }

    /**
     * Unlike register, the credentials for the login come from the server's response body rather
     * than from the caller.
     */
    @SuppressWarnings("unchecked")
    void registerWithInvitation(RegisterWithInvitationBody body, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        Call registerCall = mPortalApiService.registerWithInvitation(body);
        makeRequest(registerCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                if (response.isSuccessful() || response.getErrorCode() == ServiceError.PARSE_ERROR) {
                    RegisterWithInvitationResult body = (RegisterWithInvitationResult) response.getResult();

                    standardAuth(body.getUserName(), body.getPassword(), callback);
                } else {
                    callback.onResult(new ServiceResponse<>(response.getErrorCode(),
                            response.getErrorMessage()));
                }
            }
        });
    }

    /**
     * Three chained calls: verification with the personal data, registration using the returned
     * token as secret, then login; the first failure ends the chain and reports its code and
     * message.
     */
    @SuppressWarnings("unchecked")
    void heritageRegistration(final RegistrationBody body, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // Map keys differ from the getter names: the id number is sent as PassportId and the
        // county as County.
        Map<String, String> map = new HashMap<>();
        map.put("FirstName", body.getFirstName());
        map.put("Surname", body.getSurname());
        map.put("PassportId", body.getIdNumber());
        map.put("Email", body.getEmail());
        map.put("Phone", body.getPhone());
        map.put("County", body.getCounty());
        map.put("Broker", body.getBroker());
        map.put("DeviceId", body.getDeviceId());
        Call registerCall = mPortalApiService.verifyTbyb(map);
        makeRequest(registerCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                if (response.isSuccessful() || response.getErrorCode() == ServiceError.PARSE_ERROR) {
                    // The scalars converter returns the body as raw text, so a JSON string arrives
                    // with its quotes; stripping every double quote turns "\"abc\"" into abc.
                    String verifyTokenWithQuotes = (String) response.getResult();
                    String verifyToken = verifyTokenWithQuotes.replace("\"", "");

                    // Verification passed: register with the returned token as secret, then log in
                    Map<String, String> registrationInvitesMap = new HashMap<>();
                    // ConfirmPassword repeats Password, so the server's confirmation check cannot
                    // fail for this flow.
                    registrationInvitesMap.put("UserName", body.getUsername());
                    registrationInvitesMap.put("Password", body.getPassword());
                    registrationInvitesMap.put("ConfirmPassword", body.getPassword());
                    registrationInvitesMap.put("Secret1", verifyToken);

                    // Agreement acceptance is stamped with the current date in the device's
                    // default zone, in ASCII digits, as year, month and day joined by dots. The
                    // whole object is sent as one JSON string value under "Agreements".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
                    JsonObject agreementsJson = new JsonObject();
                    agreementsJson.addProperty("PolicyTermsAndConditions", format.format(new Date()));
                    registrationInvitesMap.put("Agreements", agreementsJson.toString());

                    // Also runs with authorize false, because no token exists until the final
                    // login.
                    Call invitesCall = mPortalApiService.registrationInvites(registrationInvitesMap);
                    makeRequest(invitesCall, false, new ServiceCallback<ServiceResponse<?>>() {
                        @Override
                        public void onResult(ServiceResponse response) {
                            if (response.isSuccessful() || response.getErrorCode() == ServiceError.PARSE_ERROR) {
                                // Logs in with the caller's username and password from the
                                // registration body, the same ones sent to registrationInvites.
                                standardAuth(body.getUsername(), body.getPassword(), callback);
                            } else {
                                callback.onResult(new ServiceResponse<>(response.getErrorCode(),
                                        response.getErrorMessage()));
                            }
                        }
                    });
                } else {
                    callback.onResult(new ServiceResponse<>(response.getErrorCode(),
                            response.getErrorMessage()));
                }
            }
        });
    }

    /**
     * The two flags are complementary, so exactly one is true; authorize is true, so an
     * authentication failure triggers one re-login and retry.
     */
    @SuppressWarnings("unchecked")
    void getTrialStatus(String vehicleSharingCode, boolean isQuote,
                        ServiceCallback<ServiceResponse<?>> callback) {
        Call trialCall = mPortalApiService.getTrialStatus(vehicleSharingCode, !isQuote, isQuote);
        makeRequest(trialCall, true, callback);
    }

    /**
     * authorize false: a 401 or 403 is reported as AUTHENTICATION_ERROR without re-login.
     */
    void updateUserContactInformation(long userId, long contactId, UserContactInformation userContactInformationObject,
                                      ServiceCallback<ServiceResponse<?>> callback) {
        Call updateContactCall = mPortalApiService.updateUserContactInformation(userId, contactId, userContactInformationObject);
        makeRequest(updateContactCall, false, callback);
    }

    /**
     * Runs without re-login on 401 or 403; a null callback is allowed, in which case the result is
     * dropped.
     */
    void requestUnit(long policyVehicleUnitId, RequestUnitBody requestUnitBody,
                     final ServiceCallback<ServiceResponse<RequestUnitResult>> callback) {
        Call requestUnitCall = mPortalApiService.requestUnit(policyVehicleUnitId, requestUnitBody);
        makeRequest(requestUnitCall, false,  new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    void getDeliveryAddress(final ServiceCallback<ServiceResponse<ODataResponse<PolicyVehicleUnits>>> callback) {
        // The selected vehicle id is read from preferences at call time; the "+" signs separate
        // the filter's words, giving for id 42 the text Id+eq+42.
        String query = "Id+eq+" + PreferencesHelper.getInstance().getSelectedVehicleId();

        Call deliveryAddressCall = mPortalApiService.getDeliveryAddress("Policy($expand=DeliveryPerson)", "json", query);
        // No re-login on authentication errors, and a null callback is tolerated.
        makeRequest(deliveryAddressCall, false,  new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Mirrors requestUnit for the return direction; no re-login, and a null callback is allowed.
     */
    void returnUnit(long policyVehicleUnitId, RequestUnitBody returnUnitBody, final ServiceCallback<ServiceResponse<Void>> callback) {
        Call returnUnitCall = mPortalApiService.returnUnit(policyVehicleUnitId, returnUnitBody);
        makeRequest(returnUnitCall, false,  new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Looks up an invitation by code alone, without a token and without re-login.
     */
    @SuppressWarnings("unchecked")
    void getRegistrationInvite(String invitationCode,
                               final ServiceCallback<ServiceResponse<RegistrationInvite>> callback) {
        Call registrationInviteCall = mPortalApiService.getRegistrationInvite(invitationCode);
        makeRequest(registrationInviteCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Overload that also sends the e-mail, for servers that require both values to match an
     * invitation.
     */
    @SuppressWarnings("unchecked")
    void getRegistrationInvite(String email, String invitationCode,
                               final ServiceCallback<ServiceResponse<RegistrationInvite>> callback) {
        Call registrationInviteCall = mPortalApiService.getRegistrationInvite(email, invitationCode);
        makeRequest(registrationInviteCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Reads a single tenant setting selected by the "name" query value; no re-login on
     * authentication errors.
     */
    @SuppressWarnings("unchecked")
    void getTrackingUrl(final ServiceCallback<ServiceResponse<TenantSetting>> callback) {
        HashMap<String, String> settingMap = new HashMap<>();
        settingMap.put("name","ChronopostTrackingUrl");
        Call trackingUrlCall = mPortalApiService.getTenantSetting(settingMap);
        makeRequest(trackingUrlCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * authorize false, so a 401 or 403 is reported rather than retried after re-login.
     */
    @SuppressWarnings("unchecked")
    void requestAssistance(String player, RequestAssistanceBody assistanceBody,
                           final ServiceCallback<ServiceResponse<Void>> callback) {
        Call requestAssistanceCall = mPortalApiService.requestAssistance(player, assistanceBody);
        makeRequest(requestAssistanceCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * No re-login on authentication errors; the raw result is passed through.
     */
    void getMacifSettings(final ServiceCallback<ServiceResponse<MacifSettings>> callback) {
        Call macifSettingsCall = mPortalApiService.getMacifSettings();
        makeRequest(macifSettingsCall, false, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Cache control is requested only when a network is available; authorize true means an expired
     * token triggers one re-login before the user load is retried.
     */
    @SuppressWarnings("unchecked")
    void getUser(ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        handleAuthenticateResponse(true, RestClientUtils.isNetworkAvailable(PortalApiClient.getContext()), callback);
    }

    /**
     * Stores the prefixed value both in memory and in preferences so later processes start with it
     * through getAuthToken.
     */
    void updateAuthToken(String token) {
        mToken = TOKEN_PREFIX + token;
        PreferencesHelper.getInstance().storeToken(mToken);
    }

    /**
     * Only preferences are updated; repeatAuthAndRequest reads this value for its next automatic
     * login.
     */
    void updateUsername(final String username) {
        PreferencesHelper.getInstance().storeUsername(username);
    }

    /**
     * The stored password is what automatic re-login sends, so it must match the account's current
     * password.
     */
    void updatePassword(final String password) {
        PreferencesHelper.getInstance().storePassword(password);
    }

    /**
     * Loads from preferences only while the in-memory copy is null; once set, later changes made
     * directly in preferences are not seen until updateAuthToken runs. Returns null when nothing
     * is stored.
     */
    String getAuthToken() {
        if (mToken == null) {
            mToken = PreferencesHelper.getInstance().getToken();
        }

        return mToken;
    }

    /**
     * Read fresh from preferences on every call; the avatar methods use it as the path value.
     */
    String getUsername() {
        return PreferencesHelper.getInstance().getUsername();
    }

    String getPassword() {
        return PreferencesHelper.getInstance().getPassword();
    }

    /**
     * Uses the caller's vehicle id instead of the selected one, with an explicit start and end.
     */
    void getDashboardStats(DateTime startDate, DateTime endDate, String vehicleId,
                           final ServiceCallback<ServiceResponse<DashboardStatistics>> callback) {
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .policyVehicleUnitId(vehicleId)
                .startDate(startDate)
                .endDate(endDate);

        Call dashboardStatsCall = mPortalApiService.getDashboardStats(queryParams.build());
        makeRequest(dashboardStatsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });

    }

    /**
     * Both ids come from preferences at call time, so this call needs a completed user load and a
     * selected vehicle.
     */
    void getVehicleDetails(final ServiceCallback<ServiceResponse<VehicleDetails>> callback) {
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .policyVehicleUnitId(PreferencesHelper.getInstance().getSelectedVehicleId())
                .userId(PreferencesHelper.getInstance().getUserId());

        Call vehicleDetailsCall = mPortalApiService.getVehicleDetails(queryParams.build());
        makeRequest(vehicleDetailsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * The odometer is fetched for whichever vehicle id is selected in preferences when the call is
     * made.
     */
    void getOdometer(final ServiceCallback<ServiceResponse<Odometer>> callback) {
        Call odometerCall = mPortalApiService.getOdometer(PreferencesHelper.getInstance().getSelectedVehicleId());
        makeRequest(odometerCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getEvents(DateTime startDate, DateTime endDate,
                   final ServiceCallback<ServiceResponse<EntityList<Event>>> callback) {

        // dateRange and sortKeyDateRange are different builder methods; this query uses dateRange
        // with the selected vehicle.
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(PreferencesHelper.getInstance().getSelectedVehicleId())
                .dateRange(startDate, endDate);

        Call eventsCall = mPortalApiService.getEvents(queryParams.build());
        makeRequest(eventsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getDrivingSummary(DateRangeSpan datePeriod, DateTime date, DateTime startDate, DateTime endDate,
                           boolean dailyData, boolean indicators, final ServiceCallback<ServiceResponse<DrivingSummary>> callback) {

        // Combines a span with the caller's client time and an explicit sort-key range; the first
        // service flag is fixed to true.
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(PreferencesHelper.getInstance().getSelectedVehicleId())
                .span(datePeriod)
                .clientDateTime(date)
                .sortKeyDateRange(startDate, endDate);

        Call drivingSummaryCall = mPortalApiService.getDrivingSummary(queryParams.build(),
                true, dailyData, indicators);
        makeRequest(drivingSummaryCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getCashback(boolean dailyData, boolean indicators,
                     final ServiceCallback<ServiceResponse<List<Cashback>>> callback) {

        String pvuId = PreferencesHelper.getInstance().getSelectedVehicleId();
        // Joda's Z prints the offset without a colon, so the time part reads like T14:05:09+0200
        // on a device two hours ahead of UTC.
        String clientDateTime = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");

        // dailyData fills two service parameters, so both always carry the same value.
        Call cashbackCall = mPortalApiService.getCashback(pvuId, clientDateTime, dailyData,
                dailyData, indicators);
        makeRequest(cashbackCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getScoreList(ScoreInterval interval, DateTime startDate, DateTime endDate, boolean average,
                      boolean dailyData, boolean indicators,
                      final ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback) {

        // Fixed to the Custom span with an explicit range, and the client time is taken at call
        // time; dailyData again fills two parameters.
        QueryParamsBuilder queryParamsBuilder = new QueryParamsBuilder()
                .pvu(PreferencesHelper.getInstance().getSelectedVehicleId())
                .span(DateRangeSpan.Custom)
                .interval(interval)
                .includeAvg(average)
                .clientDateTimeNow()
                .sortKeyDateRange(startDate, endDate);

        Call scoreListCall = mPortalApiService.getScoreList(queryParamsBuilder.build(), dailyData, dailyData, indicators);
        makeRequest(scoreListCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getScoreList(DateRangeSpan datePeriod, ScoreInterval scoreInterval, DateTime date,
                      boolean average, boolean dailyData, boolean indicators,
                      final ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback) {

        // The span comes from the caller and no explicit range is sent, so the server derives the
        // period from the span and the given client time.
        QueryParamsBuilder queryParamsBuilder = new QueryParamsBuilder()
                .pvu(PreferencesHelper.getInstance().getSelectedVehicleId())
                .span(datePeriod)
                .interval(scoreInterval)
                .includeAvg(average)
                .clientDateTime(date);

        Call scoreListCall = mPortalApiService.getScoreList(queryParamsBuilder.build(), dailyData, dailyData, indicators);
        makeRequest(scoreListCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getFeedback(DateRangeSpan dateRangeSpan, DateTime start, DateTime end,
                     boolean dailyData, boolean indicators,
                     final ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> callback) {

        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(PreferencesHelper.getInstance().getSelectedVehicleId())
                .clientDateTimeNow()
                .span(dateRangeSpan);

        // An explicit range is added only for the Custom span; for any other span the start and
        // end arguments are ignored.
        if (dateRangeSpan == DateRangeSpan.Custom) {
            queryParams.sortKeyDateRange(start, end);
        }

        Call feedbackCall = mPortalApiService.getFeedback(queryParams.build(),
                true, dailyData, indicators);
        makeRequest(feedbackCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getExpressions(DateTime startDate, DateTime endDate, boolean dailyData, boolean indicators,
                        final ServiceCallback<ServiceResponse<ResultList<AnalyticsExpression>>> callback) {

        // Sends the selected vehicle id under the subscription key rather than the pvu key used by
        // most other queries.
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .subscription(PreferencesHelper.getInstance().getSelectedVehicleId())
                .sortKeyDateRange(startDate, endDate);

        Call expressionsCall = mPortalApiService.getExpressions(queryParams.build(),
                true, dailyData, indicators);
        makeRequest(expressionsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Uses the vehicle selected in preferences at call time.
     */
    void getLastKnownPosition(final ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(PreferencesHelper.getInstance().getSelectedVehicleId());
        Call positionCall = mPortalApiService.getLastKnownPosition(queryParams.build());
        makeRequest(positionCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Overload for any vehicle id, for example one other than the selected vehicle.
     */
    void getLastKnownPosition(String vehicleId, final ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(vehicleId);
        Call positionCall = mPortalApiService.getLastKnownPosition(queryParams.build());
        makeRequest(positionCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Plain forward with re-login on 401 or 403; the result list is passed through unchanged.
     */
    void getNotifications(final ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        Call notificationsCall = mPortalApiService.getLastNotifications();
        makeRequest(notificationsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Same handling as getNotifications for the active-notifications endpoint.
     */
    void getActiveNotifications(final ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        Call notificationsCall = mPortalApiService.getActiveNotifications();
        makeRequest(notificationsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Same handling as getNotifications for the important-notifications endpoint.
     */
    void getImportantNotifications(final ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        Call notificationsCall = mPortalApiService.getImportantNotifications();
        makeRequest(notificationsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getDtcHistoryData(final ServiceCallback<ServiceResponse<DtcResponse>> callback) {
        // Filter words are separated by spaces here, unlike the "+" form used elsewhere; for id 42
        // it reads PolicyVehicleUnitId eq 42 and Active eq true, ordered newest first.
        String query = "PolicyVehicleUnitId eq " + PreferencesHelper.getInstance().getSelectedVehicleId() + " and Active eq true";

        Call dtcHistoryCall = mPortalApiService.getDtcHistoryData(query,
                "DateCreated desc");
        makeRequest(dtcHistoryCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getServiceJobsByStatus(ServiceJob.Status status, final ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        // The enum constant's exact name is sent, so renaming a constant changes the value the
        // server receives.
        Call serviceJobsCall = mPortalApiService.getServiceJobsByStatus(status.name());
        makeRequest(serviceJobsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Lists upcoming jobs for the logged-in user across vehicles, identified by the token.
     */
    void getUpcomingServiceJobsForUser(final ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        Call serviceJobsCall = mPortalApiService.getUpcomingServiceJobsForUser();
        makeRequest(serviceJobsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Same as the user variant but scoped to the vehicle selected in preferences at call time.
     */
    void getUpcomingServiceJobsForVehicle(final ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        Call serviceJobsCall = mPortalApiService.getUpcomingServiceJobsForVehicle(PreferencesHelper.getInstance().getSelectedVehicleId());
        makeRequest(serviceJobsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Fetches one job by id with the default re-login behaviour.
     */
    void getServiceJob(int id, final ServiceCallback<ServiceResponse<ServiceJob>> callback) {
        Call serviceJobCall = mPortalApiService.getServiceJob(id);
        makeRequest(serviceJobCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Sends the coordinates through the query builder alongside the job id in the path.
     */
    void getQuotes(int serviceJobId, double lat, double lng, final ServiceCallback<ServiceResponse<List<WorkshopQuote>>> callback) {
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .latLong(lat, lng);
        Call quotesCall = mPortalApiService.getQuotes(serviceJobId, queryParams.build());
        makeRequest(quotesCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Identifies the quote by job and workshop ids, both sent as query parameters.
     */
    void getQuote(int serviceJobId, int workshopId, final ServiceCallback<ServiceResponse<QuoteDetails>> callback) {
        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .serviceJobId(serviceJobId)
                .workshopId(workshopId);
        Call quoteCall = mPortalApiService.getQuote(queryParams.build());
        makeRequest(quoteCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }


    /**
     * Paging parameters are added to every trip query; includeDetails fills two service
     * parameters, and route controls whether route data is requested.
     */
    void getTrips(DateTime startDate, DateTime endDate, boolean route,
                  boolean includeDetails, boolean includeExtra,
                  final ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {

        String policyVehicleUnitId = PreferencesHelper.getInstance().getSelectedVehicleId();

        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(policyVehicleUnitId)
                .setRoute(route)
                .dateRange(startDate, endDate)
                .addPagingParameters();

        Call tripsCall = mPortalApiService.getTrips(queryParams.build(), includeDetails, includeDetails, includeExtra);
        makeRequest(tripsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Boxed parameters allow null to reach the service, which decides how to encode it.
     */
    void setIsBusinessTrip(Integer tripId, Boolean isBusiness,
                           final ServiceCallback<ServiceResponse<Void>> callback) {
        Call setTripIsBusinessCall = mPortalApiService.setTripIsBusiness(tripId, isBusiness);
        makeRequest(setTripIsBusinessCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Same as getTrips with route fixed to false and the caller's vehicle id instead of the
     * selected one.
     */
    void getLightTrips(DateTime startDate, DateTime endDate, String policyVehicleUnitId,
                       boolean dailyData, boolean indicators,
                       final ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {

        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(policyVehicleUnitId)
                .setRoute(false)
                .dateRange(startDate, endDate)
                .addPagingParameters();

        Call tripsCall = mPortalApiService.getTrips(queryParams.build(), dailyData, dailyData, indicators);
        makeRequest(tripsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Identical query to getLightTrips but through getPlainTrips, whose result arrives as an
     * untyped Object.
     */
    void getPlainLightTrips(DateTime startDate, DateTime endDate, String policyVehicleUnitId,
                            boolean dailyData, boolean indicators,
                            final ServiceCallback<ServiceResponse<Object>> callback) {

        QueryParamsBuilder queryParams = new QueryParamsBuilder()
                .pvu(policyVehicleUnitId)
                .setRoute(false)
                .dateRange(startDate, endDate)
                .addPagingParameters();

        Call tripsCall = mPortalApiService.getPlainTrips(queryParams.build(), dailyData, dailyData, indicators);
        makeRequest(tripsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Looks up one trip inside a sent file by name and index; a String result is produced by the
     * scalars converter as raw text.
     */
    void getSentTrip(String fileName, int tripIndex, final ServiceCallback<ServiceResponse<String>> callback) {

        Call tripsCall = mPortalApiService.getSentTrip(fileName, tripIndex);
        makeRequest(tripsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getPushNotifications(int policyId, List<Integer> types, int daysBack,
                              final ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> callback) {

        // The top 50 notifications, newest first, with a total count requested; the filter is
        // added only when at least one condition applies.
        HashMap<String, String> params = new HashMap<>();
        params.put("$format", "json");
        params.put("$top", "50");
        params.put("$orderby", "DateCreated+desc");

        StringBuilder filterBuilder = new StringBuilder();

        // A date condition is added only for a positive daysBack; the timestamp is URL-encoded, so
        // colons and the offset's plus sign survive the query.
        if (daysBack > 0) {
            try {
                String encodedDate = URLEncoder.encode(DateTime.now().minusDays(daysBack).toString(), "UTF-8");
                filterBuilder.append("DateCreated+gt+" + encodedDate);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Non-positive policy ids are skipped; "+and+" is inserted only when an earlier condition
        // exists.
        if (policyId > 0) {
            if (filterBuilder.length() > 0) {
                filterBuilder.append("+and+");
                }
            filterBuilder.append("PolicyId+eq+" + policyId);
        }

        // Each type adds one equality clause followed by "+or+"; for types 1 and 3 with no earlier
        // clause the group reads (clause1+or+clause3) after trimming.
        if (types != null && types.size() > 0) {
            if (filterBuilder.length() > 0) {
                filterBuilder.append("+and+(");
            } else {
                filterBuilder.append("(");
            }
            for (Integer type : types) {
                filterBuilder.append("NotificationType+eq+Blackjack.Shared.Classifiers.NotificationType'"
                        + type + "'+or+");
            }
            // The loop leaves a trailing "+or+", which is cut from its last occurrence before the
            // group is closed.
            int last = filterBuilder.lastIndexOf("+or+");
            filterBuilder.delete(last, filterBuilder.length());
            filterBuilder.append(')');
        }

        if (filterBuilder.length() > 0) {
            params.put("$filter", filterBuilder.toString());
        }

        params.put("$count","true");

        Call pushNotificationsCall = mPortalApiService.getPushNotifications(params);
        makeRequest(pushNotificationsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getPushNotificationDetails(int notificationId,
                                    final ServiceCallback<ServiceResponse<NotificationDetails>> callback) {

        Call pushNotificationDetailsCall = mPortalApiService.getPushNotificationDetails(notificationId);
        makeRequest(pushNotificationDetailsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void resetPassword(String email, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Uses the default authorize, so a 401 or 403 here starts a re-login with the stored
        // credentials before a retry.
        makeRequest(mPortalApiService.resetPassword(email), new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void resetPasswordWithCode(PasswordResetWithCode passwordResetWithCode,
                               ServiceCallback<ServiceResponse<Void>> callback) {
        // authorize false: an authentication error is reported directly without a re-login
        // attempt.
        makeRequest(mPortalApiService.resetPasswordWithCode(passwordResetWithCode), false,
                new ServiceCallback<ServiceResponse<?>>() {
                    @Override
                    public void onResult(ServiceResponse response) {
                        callback.onResult(response);
                    }
                });
    }

    void getVehicleUsers(int policyVehicleUnitId, final ServiceCallback<ServiceResponse<List<VehicleUser>>> callback) {
        // Lists users of the given vehicle id, passed as an int rather than the String form kept
        // in preferences.
        makeRequest(mPortalApiService.getVehicleUsers(policyVehicleUnitId), new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getAcceptedSharesForCurrentUser(final ServiceCallback<ServiceResponse<ODataResponse<AcceptedShare>>> callback) {

		// The fixed "Subscriptions" argument is sent with every request from this method.
		Call allShares = mPortalApiService.getAcceptedSharesForCurrentUser("Subscriptions");
		makeRequest(allShares, new ServiceCallback<ServiceResponse<?>>() {
			@Override
			public void onResult(ServiceResponse response) {
				callback.onResult(response);
			}
		});
	}

    void getActiveAcceptedShares(ServiceCallback<ServiceResponse<List<AcceptedShare>>> callback) {

        // Forwards the active accepted shares with default re-login handling.
        Call allShares = mPortalApiService.getActiveAcceptedShares();
        makeRequest(allShares, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getBadges(final boolean archived, final ServiceCallback<ServiceResponse<List<Badge>>> callback) {

        // The last two flags are complementary, so one request asks for either current or archived
        // badges for the selected vehicle, never both.
        Call badgesCall = mPortalApiService.getBadges(PreferencesHelper.getInstance().getSelectedVehicleId(),
                true, !archived, archived);
        makeRequest(badgesCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getAllBadges(final boolean archived, final ServiceCallback<ServiceResponse<List<Rule>>> callback) {

		// Same flag scheme as getBadges but without a vehicle id, returning the full rule list.
		Call badgesCall = mPortalApiService.getAllBadges(true, !archived, archived);
		makeRequest(badgesCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
	}

	void getCurrencyAmount(int rewardAmount, final ServiceCallback<ServiceResponse<String>> callback) {
		Call currencyAmountCall = mPortalApiService.getCurrencyAmount(rewardAmount);
		makeRequest(currencyAmountCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                // The body arrives as a ResponseBody and is read into a String here; a read
                // failure leaves the value null while the success code and cache flag are kept.
                if(response.isSuccessful()) {
					String value = null;
					try {
                        value = ((ResponseBody)response.getResult()).string();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Failed to get String from ResponseBody", e);
					}
					callback.onResult(new ServiceResponse<>(value, response.isResponseFromCache(),
                            response.getErrorCode(), response.getErrorMessage()));
                } else {
                    callback.onResult(new ServiceResponse<>(response.getErrorCode(), response.getErrorMessage()));
                }
            }
        });
	}

	void getSubscriptionChallenges(int subscriptionId, ServiceCallback<ServiceResponse<List<Challenge>>>  serviceCallback) {
		// Forwards the subscription's challenges; the second argument is fixed for every call.
		Call subscriptionChallengesCall = mPortalApiService.getSubscriptionChallenges(subscriptionId, 0);
		makeRequest(subscriptionChallengesCall, new ServiceCallback<ServiceResponse<?>>() {
			@Override
			public void onResult(ServiceResponse response) {
				serviceCallback.onResult(response);
			}
		});
	}

    void getExperience(int id, final ServiceCallback<ServiceResponse<Experience>> callback) {
        // Fetches one experience record by id with default re-login.
        Call experienceCall = mPortalApiService.getExperience(id);
        makeRequest(experienceCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    @SuppressWarnings("unchecked")
    void getGZonePlayer(int id, final ServiceCallback<ServiceResponse<GZonePlayer>> callback) {
        // Loads one player by id; the result type comes from the service interface.
        Call gZonePlayerCall = mPortalApiService.getGZonePlayer(id);
        makeRequest(gZonePlayerCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    @SuppressWarnings("unchecked")
    void getGZoneExperienceLevels(final ServiceCallback<ServiceResponse<List<GZoneExperienceLevel>>> callback) {
        // Loads the list of experience levels with default re-login handling.
        Call gZoneExperienceLevelsCall = mPortalApiService.getGZoneExperienceLevels();
        makeRequest(gZoneExperienceLevelsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    @SuppressWarnings("unchecked")
    void getGZoneGames(int id, final ServiceCallback<ServiceResponse<List<GZoneGame>>> callback) {
        // Loads the games for the given id with default re-login handling.
        Call gZoneGamesCall = mPortalApiService.getGZoneGames(id);
        makeRequest(gZoneGamesCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    @SuppressWarnings("unchecked")
    void getGZoneRounds(int gameId, final ServiceCallback<ServiceResponse<List<GZoneRound>>> callback) {
        // Loads the rounds of one game.
        Call gZoneRoundsCall = mPortalApiService.getGZoneRounds(gameId);
        makeRequest(gZoneRoundsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getGZoneTransactions(int playerId, final ServiceCallback<ServiceResponse<List<GZoneTransaction>>> callback) {
        // Loads a player's transactions by player id.
        Call gZoneTransactionsCall = mPortalApiService.getGZoneTransactions(playerId);
        makeRequest(gZoneTransactionsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getGZoneImage(String name, final Integer width, final ServiceCallback<ServiceResponse<ResponseBody>> callback) {
        // The image comes back as a ResponseBody, which the callback must read and close itself.
        Call gZoneImageCall = mPortalApiService.getGZoneImage(name, width);
        makeRequest(gZoneImageCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    String getGZoneImageUrl(String name, Integer width) {
        // Builds a Call only to read its URL and never executes it, so no request is sent and no
        // headers are added; the URL includes the base URL and any width parameter.
        return mPortalApiService.getGZoneImage(name, width).request().url().toString();
    }

    void setActionPerformed(int actionId, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Marks one action as performed, returning no body.
        Call actionPerformedCall = mPortalApiService.setActionPerformed(actionId);
        makeRequest(actionPerformedCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void bookServiceJob(int id, int workshopId, String bookedDate, String notes,
                        final ServiceCallback<ServiceResponse<Void>> callback) {
        // The booking body carries the date string exactly as passed; no formatting happens here.
        BookServiceJob body = new BookServiceJob();
        body.Id = id;
        body.WorkshopId = workshopId;
        body.BookedDate = bookedDate;
        body.Notes = notes;

        Call bookServiceJobCall = mPortalApiService.bookServiceJob(body);
        makeRequest(bookServiceJobCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void finishServiceJob(int id, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Marks the job finished by id, with re-login on 401 or 403.
        Call finishServiceJobCall = mPortalApiService.finishServiceJob(id);
        makeRequest(finishServiceJobCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void cancelServiceJobBooking(int id, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Cancels the booking of the given job while keeping default re-login handling.
        Call cancelServiceJobBookingCall = mPortalApiService.cancelServiceJobBooking(id);
        makeRequest(cancelServiceJobBookingCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void cancelUpcomingServiceJob(int id,
                                  final ServiceCallback<ServiceResponse<Void>> callback) {
        // Separate endpoint from cancelServiceJobBooking, addressed by the same kind of id.
        Call cancelUpcomingServiceJobCall = mPortalApiService.cancelUpcomingServiceJob(id);
        makeRequest(cancelUpcomingServiceJobCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void updateServiceJobActuals(int id, String actualDate, Integer actualOdometer, Float price,
                                 final ServiceCallback<ServiceResponse<Void>> callback) {

        // Odometer and price are boxed, so either may be null and is passed to the body as is.
        ServiceJobActuals body = new ServiceJobActuals();
        body.Id = id;
        body.ActualDate = actualDate;
        body.ActualOdometer = actualOdometer;
        body.Price = price;

        Call updateActualsCall = mPortalApiService.updateServiceJobActuals(body);
        makeRequest(updateActualsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void updateServiceJobRating(int id, float rating,
                                final ServiceCallback<ServiceResponse<Void>> callback) {

        ServiceRating ratingObj = new ServiceRating();
        // The cast truncates toward zero, so a rating of 4.7 is sent as 4.
        ratingObj.setRating((byte) rating);
        // The rating is stamped with the current device time and offset, in the same format as the
        // cashback client time.
        ratingObj.RatingDate = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");

        Call updateRatingCall = mPortalApiService.updateServiceJobRating(id, ratingObj);
        makeRequest(updateRatingCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void updateVehicleDetails(VehicleDetails vehicleDetails, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Sends the full details object as the update body.
        Call updateVehicleDetailsCall = mPortalApiService.updateVehicleDetails(vehicleDetails);
        makeRequest(updateVehicleDetailsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void pushNotificationConfig(String deviceId, String pushNotificationToken,
                                final ServiceCallback<ServiceResponse<Void>> callback) {

        // The token is labelled with a fixed service name and sent together with the device id in
        // the path.
        PushConfigBody body = new PushConfigBody();
        body.setPushNotificationToken(pushNotificationToken);
        body.setPushNotificationService("Fcm");

        Call pushConfigCall = mPortalApiService.pushNotificationConfig(deviceId, body);
        makeRequest(pushConfigCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void changePassword(final String oldPassword, final String newPassword, String confirmPassword,
                        final ServiceCallback<ServiceResponse<Void>> callback) {

        PasswordChange request = new PasswordChange();
        request.OldPassword = oldPassword;
        request.NewPassword = newPassword;
        request.ConfirmPassword = confirmPassword;

        Call changePassCall = mPortalApiService.changePassword(request);
        makeRequest(changePassCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                // The stored password is replaced only after success, so automatic re-login keeps
                // using whichever password the server currently accepts.
                if (response.isSuccessful()) {
                    PreferencesHelper.getInstance().storePassword(newPassword);
                }

                callback.onResult(response);
            }
        });
    }

    void requestSharingCode(String donorId, DateTime expirationDate,
                            final ServiceCallback<ServiceResponse<SharingCode>> serviceCallback) {

        SharingCodeRequestBody body = new SharingCodeRequestBody();
        body.DonorId = donorId;
        // The expiration date must be non-null; it is formatted with the device offset, and the
        // request is always mutual.
        body.ExpirationDate = expirationDate.toString("yyyy-MM-dd'T'HH:mm:ssZ");
        body.Permissions = "1";
        body.Mutual = true;

        Call call = mPortalApiService.requestSharingCode(body);
        makeRequest(call, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                serviceCallback.onResult(response);
            }
        });
    }

    void linkWithShare(int donorId, String sharingCode, final ServiceCallback<ServiceResponse<Void>> callback) {

        SharingCodeLinkBody body = new SharingCodeLinkBody();
        // The donor id travels in the UserId field together with the code being linked.
        body.UserId = donorId;
        body.SharedCode = sharingCode;

        Call call = mPortalApiService.linkWithShare(body);
        makeRequest(call, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void revokeUserAccessToVehicle(int userId, String policyNumber, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Revokes one user's access for the given policy number.
        Call call = mPortalApiService.revokeUserAccessToVehicle(userId, policyNumber);
        makeRequest(call, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void removeSubscriptionForUser(int subscriptionId, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Removes the user's subscription by id with default re-login.
        Call call = mPortalApiService.removeSubscriptionForUser(subscriptionId);
        makeRequest(call, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getBeacons(final ServiceCallback<ServiceResponse<Object>> callback) {
        // Beacon data is returned as an untyped Object for the caller to interpret.
        Call getBeaconsCall = mPortalApiService.getBeacons();
        makeRequest(getBeaconsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void saveBeacon(String uuid, int major, int minor, String alias, final ServiceCallback<ServiceResponse<Void>> callback) {
        // A beacon is identified by uuid, major and minor; alias is its display label.
        Call saveBeaconCall = mPortalApiService.saveBeacon(uuid, major, minor, alias);
        makeRequest(saveBeaconCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void removeBeacon(String uuid, int major, int minor, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Uses the same three identifying values as saveBeacon.
        Call removeBeaconsCall = mPortalApiService.removeBeacon(uuid, major, minor);
        makeRequest(removeBeaconsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getRecordingBeacon(int vehicleId, final ServiceCallback<ServiceResponse<Object>> callback) {
        // Reads the beacon assigned to record for the given vehicle, returned untyped.
        Call saveBeaconCall = mPortalApiService.getRecordingBeacon(vehicleId);
        makeRequest(saveBeaconCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void removeRecordingBeacon(int vehicleId, String uuid, int major, int minor,
                               final ServiceCallback<ServiceResponse<Void>> callback) {
        // Unlinks the identified beacon from recording for that vehicle.
        Call removeBeaconsCall = mPortalApiService.removeRecordingBeacon(vehicleId, uuid, major, minor);
        makeRequest(removeBeaconsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void setRecordingBeacon(int vehicleId, String uuid, int major, int minor,
                            final ServiceCallback<ServiceResponse<Void>> callback) {
        // Links the identified beacon as the recording beacon of that vehicle.
        Call setRecordingBeaconCall = mPortalApiService.setRecordingBeacon(vehicleId, uuid, major, minor);
        makeRequest(setRecordingBeaconCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void updateBeaconBatteryStatus(String uuid, int major, int minor, String splittedBatteryStatus,
                                   String splittedBatteryDate, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Status and date strings are passed exactly as the caller prepared them.
        Call updateBeaconBatteryStatusCall = mPortalApiService.updateBeaconBatteryStatus(uuid, major, minor, splittedBatteryStatus, splittedBatteryDate);
        makeRequest(updateBeaconBatteryStatusCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void resetTrip(BufferedTripParameters bufferedTripParameters,
                   final ServiceCallback<ServiceResponse<BufferedTripResetResponse>> callback) {
        // Sends the buffered trip parameters and returns the reset response model.
        Call resetTripCall = mPortalApiService.resetTrip(bufferedTripParameters);
        makeRequest(resetTripCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void confirmTrip(BufferedTripParameters bufferedTripParameters,
                     final ServiceCallback<ServiceResponse<BufferedTripConfirmResponse>> callback) {
        // Counterpart of resetTrip that returns the confirm response model.
        Call confirmTripCall = mPortalApiService.confirmTrip(bufferedTripParameters);
        makeRequest(confirmTripCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getUserActivities(final ServiceCallback<ServiceResponse<Object>> callback) {
        // Activities are returned untyped; the three methods below add, remove or rename one
        // activity by its string.
        Call getUserActivitiesCall = mPortalApiService.getUserActivities();
        makeRequest(getUserActivitiesCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void addUserActivity(String activity, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Adds one activity string for the user.
        Call addUserActivityCall = mPortalApiService.addUserActivity(activity);
        makeRequest(addUserActivityCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void removeUserActivity(String activity, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Removes the activity named by the string.
        Call removeUserActivityCall = mPortalApiService.removeUserActivity(activity);
        makeRequest(removeUserActivityCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void renameUserActivity(String activity, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Renames through a single string argument shaped by the caller.
        Call renameUserActivityCall = mPortalApiService.renameUserActivity(activity);
        makeRequest(renameUserActivityCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void approveParticipation(int eventId, int driverId, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Approves one driver's participation in an event.
        Call approveParticipationCall = mPortalApiService.approveParticipation(eventId, driverId);
        makeRequest(approveParticipationCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void cancelParticipation(int eventId, int driverId, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Cancels one driver's participation in an event.
        Call cancelParticipationCall = mPortalApiService.cancelParticipation(eventId, driverId);
        makeRequest(cancelParticipationCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void sendBatchWithTripData(String batchId, final ServiceCallback<ServiceResponse<Object>> callback) {
        // Submits a batch by id; any response body arrives untyped.
        Call sendBatchCall = mPortalApiService.sendBatchWithTripData(batchId);
        makeRequest(sendBatchCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getConfig(String configName, int appVersion, final ServiceCallback<ServiceResponse<String>> callback) {
        // The platform value is fixed to "android"; the app version selects the config variant on
        // the server.
        Call getConfigCall = mPortalApiService.getConfig(configName, "android", appVersion);
        makeRequest(getConfigCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void createUserPlace(UserPlace place, final ServiceCallback<ServiceResponse<UserPlace>> callback) {
        // Creates a place and returns the stored copy from the server.
        Call createUserPlaceCall = mPortalApiService.createUserPlace(place);
        makeRequest(createUserPlaceCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getUserPlaces(Long vehicleId, final ServiceCallback<ServiceResponse<List<UserPlace>>> callback) {
        // A boxed vehicle id allows null to reach the service.
        Call getUserPlacesCall = mPortalApiService.getUserPlaces(vehicleId);
        makeRequest(getUserPlacesCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getUserPlace(long id, final ServiceCallback<ServiceResponse<UserPlace>> callback) {
        // Loads one place by id.
        Call getUserPlaceCall = mPortalApiService.getUserPlace(id);
        makeRequest(getUserPlaceCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void updateUserPlace(UserPlace place, long id, final ServiceCallback<ServiceResponse<UserPlace>> callback) {
        // The id is passed separately from the body, so it decides which place is updated.
        Call updateUserPlaceCall = mPortalApiService.updateUserPlace(place, id);
        makeRequest(updateUserPlaceCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void deleteUserPlace(long id, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Deletes a place by id with no result body.
        Call deleteUserPlaceCall = mPortalApiService.deleteUserPlace(id);
        makeRequest(deleteUserPlaceCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void createPlaceRule(PlaceRule rule, final ServiceCallback<ServiceResponse<PlaceRule>> callback) {
        // Creates a rule for a place and returns the stored copy.
        Call createPlaceRuleCall = mPortalApiService.createPlaceRule(rule);
        makeRequest(createPlaceRuleCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getPlaceRules(Long vehicleId, Long placeId, final ServiceCallback<ServiceResponse<List<PlaceRule>>> callback) {
        // Both filters are boxed and may be null.
        Call getPlaceRulesCall = mPortalApiService.getPlaceRules(vehicleId, placeId);
        makeRequest(getPlaceRulesCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getPlaceRule(long id, final ServiceCallback<ServiceResponse<PlaceRule>> callback) {
        // Loads one rule by id.
        Call getPlaceRuleCall = mPortalApiService.getPlaceRule(id);
        makeRequest(getPlaceRuleCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void updatePlaceRule(PlaceRule rule, long id, final ServiceCallback<ServiceResponse<PlaceRule>> callback) {
        // As with updateUserPlace, the separate id selects the rule to update.
        Call updatePlaceRuleCall = mPortalApiService.updatePlaceRule(rule, id);
        makeRequest(updatePlaceRuleCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void deletePlaceRule(long id, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Deletes one rule by id.
        Call deletePlaceRuleCall = mPortalApiService.deletePlaceRule(id);
        makeRequest(deletePlaceRuleCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getRuleActivations(long ruleId, final ServiceCallback<ServiceResponse<List<RuleActivation>>> callback) {
        // Lists the activations recorded for one rule.
        Call getRuleActivationsCall = mPortalApiService.getRuleActivations(ruleId);
        makeRequest(getRuleActivationsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void activatePlaceRule(long ruleId, String deviceId, String pushNotificationToken,
                           final ServiceCallback<ServiceResponse<RuleActivation>> callback) {
        // The activation ties a rule to this device and its push token, labelled with a fixed
        // service name.
        RuleActivation ruleActivation = new RuleActivation();
        ruleActivation.ruleId = ruleId;
        ruleActivation.deviceId = deviceId;
        ruleActivation.pushNotificationToken = pushNotificationToken;
        ruleActivation.pushNotificationService = "Gcm";

        Call activatePlaceRuleCall = mPortalApiService.activatePlaceRule(ruleActivation);
        makeRequest(activatePlaceRuleCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getRuleEffectiveStatus(long ruleId, final ServiceCallback<ServiceResponse<RuleEffectiveStatus>> callback) {
        // Reports the current effective status of one rule.
        Call getRuleEffectiveStatusCall = mPortalApiService.getRuleEffectiveStatus(ruleId);
        makeRequest(getRuleEffectiveStatusCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

	void getAgreements(long policyVehicleUnitId, final String agreementType, final ServiceCallback<ServiceResponse<Agreements>> callback) {
		// The vehicle id is sent as its decimal text together with the agreement type.
		HashMap<String, String> params = new HashMap<>();
		params.put("pvu", String.valueOf(policyVehicleUnitId));
		params.put("type", agreementType);

		Call agreementsCall = mPortalApiService.getAgreements(params);
		makeRequest(agreementsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
	}

    void checkAvatar(final ServiceCallback<ServiceResponse<Boolean>> callback) {
        // The stored username is used as the avatar's identifier in every avatar call.
        Call avatarCall = mPortalApiService.checkAvatar(getUsername());
        makeRequest(avatarCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void uploadAvatar(File imageFile, final ServiceCallback<ServiceResponse<Void>> callback) {
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), imageFile);
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("", "avatar", fileBody)
                .build();
        Call avatarCall = mPortalApiService.uploadAvatar(getUsername(), requestBody);
        makeRequest(avatarCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getAvatar(final ServiceCallback<ServiceResponse<ResponseBody>> callback) {
        // The avatar arrives as a ResponseBody for the caller to read.
        Call avatarCall = mPortalApiService.getAvatar(getUsername());
        makeRequest(avatarCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void deleteAvatar(final ServiceCallback<ServiceResponse<Void>> callback) {
        // Deletes the avatar of the stored username.
        Call avatarCall = mPortalApiService.deleteAvatar(getUsername());
        makeRequest(avatarCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void sendUserFeedback(UserFeedback feedback, final ServiceCallback<ServiceResponse<Object>> callback) {
        // The feedback object is sent as the body; any response arrives untyped.
        Call sendUserFeedbackCall = mPortalApiService.sendUserFeedback(feedback);
        makeRequest(sendUserFeedbackCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void createBankIdOrder(String personalId, final ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        // The personal id is sent with a fixed second value; the returned order's reference is
        // what the check and cancel methods below take.
        Call createBankIdOrderCall = mPortalApiService.createBankIdOrder(
                new BankIdAuthData(personalId, "1.1.1.1"));
        makeRequest(createBankIdOrderCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void checkBankIdOrder(String orderRef, final ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        // Polls the order identified by its reference.
        Call checkBankIdOrderCall = mPortalApiService.checkBankIdOrder(orderRef);
        makeRequest(checkBankIdOrderCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void cancelBankIdOrder(String orderRef, final ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        // Cancels the order identified by its reference.
        Call cancelBankIdOrderCall = mPortalApiService.cancelBankIdOrder(orderRef);
        makeRequest(cancelBankIdOrderCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getRestrataLeasingServices(final String subscriptionId,
                                    final ServiceCallback<ServiceResponse<List<RestrataLeasingService>>> callback) {
        Call getRestrataLeasingServicesCall = mPortalApiService.getRestrataLeasingServices(subscriptionId);
        // authorize is passed explicitly as true, equal to the default, so a 401 or 403 triggers
        // one re-login.
        makeRequest(getRestrataLeasingServicesCall, true, new ServiceCallback<ServiceResponse<?>>() {

            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getRestrataUpcomingService(final String subscriptionId, final ServiceCallback<ServiceResponse<RestrataLeasingService>> callback) {
        // Same explicit re-login handling for the single upcoming service.
        Call getRestrataUpcomingServiceCall = mPortalApiService.getRestrataUpcomingService(subscriptionId);
        makeRequest(getRestrataUpcomingServiceCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getRestrataFinance(final String subscriptionId, final ServiceCallback<ServiceResponse<RestrataFinance>> callback) {
        // Same explicit re-login handling for the finance record.
        Call getRestrataFinanceCall = mPortalApiService.getRestrataFinance(subscriptionId);
        makeRequest(getRestrataFinanceCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getFuelConfiguration(final long subscriptionId,
                              final ServiceCallback<ServiceResponse<FuelConfig>> callback) {
        // Fetches the fuel configuration of one subscription with re-login on 401 or 403.
        Call getFuelConfigurationCall = mPortalApiService.getFuelConfiguration(subscriptionId);
        makeRequest(getFuelConfigurationCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void createFuelConfiguration(final long subscriptionId, final float amountReference,
                                 final int odometerReference,
                                 final ServiceCallback<ServiceResponse<FuelConfig>> callback) {
        // The configuration is built here from the subscription id and the reference amount and
        // odometer.
        FuelConfig fuelConfiguration = new FuelConfig();
        fuelConfiguration.setSubscriptionId(subscriptionId);
        fuelConfiguration.setAmount(amountReference);
        fuelConfiguration.setOdometer(odometerReference);
        Call createFuelConfigurationCall = mPortalApiService.createFuelConfiguration(fuelConfiguration);
        makeRequest(createFuelConfigurationCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getFuelEntries(final long subscriptionId, final DateTime startDate,
                        final DateTime endDate,
                        final ServiceCallback<ServiceResponse<List<FuelEntry>>> callback) {
        // Both dates must be non-null; Joda's toString gives full ISO text with milliseconds and
        // offset.
        Call getFuelEntriesCall = mPortalApiService.getFuelEntries(subscriptionId, startDate.toString(),
                endDate.toString());
        makeRequest(getFuelEntriesCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void addFuelEntry(long subscriptionId, int quantity, float cost, int odometer,
                      String currencyCode, String gasStation, boolean fullTank,
                      DateTime refueledOn,
                      ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        // Every field of the new entry comes from the parameters; the server assigns the id.
        FuelEntry fuelEntry = new FuelEntry();
        fuelEntry.setSubscriptionId(subscriptionId);
        fuelEntry.setQuantity(quantity);
        fuelEntry.setCost(cost);
        fuelEntry.setOdometer(odometer);
        fuelEntry.setCurrencyCode(currencyCode);
        fuelEntry.setGasStation(gasStation);
        fuelEntry.setFullTank(fullTank);
        fuelEntry.setRefueledOnDateTime(refueledOn);

        Call createFuelEntryCall = mPortalApiService.addFuelEntry(fuelEntry);
        makeRequest(createFuelEntryCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void updateFuelEntry(FuelEntry fuelEntry,
                         ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        // The entry's own id selects which entry is updated, and the same object is the body.
        Call createFuelEntryCall = mPortalApiService.updateFuelEntry(fuelEntry.getId(),
                fuelEntry);
        makeRequest(createFuelEntryCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void deleteFuelEntry(long fuelEntryId,
                         ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        // Deletes one entry by id; the result type still names FuelEntry.
        Call deleteFuelEntryCall = mPortalApiService.deleteFuelEntry(fuelEntryId);
        makeRequest(deleteFuelEntryCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getFuelSummaries(final long subscriptionId, final DateTime startDate,
                          final DateTime endDate,
                          final ServiceCallback<ServiceResponse<List<FuelSummary>>> callback) {
        // Same date handling as getFuelEntries.
        Call getFuelSummariesCall = mPortalApiService.getFuelSummaries(subscriptionId,
                startDate.toString(), endDate.toString());
        makeRequest(getFuelSummariesCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getUserAccount(final ServiceCallback<ServiceResponse<Account>> callback) {
        // Loads the account with default re-login handling.
        Call getUserAccountCall = mPortalApiService.getUserAccount();
        makeRequest(getUserAccountCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getSentSessions(final ServiceCallback<ServiceResponse<SentSessionsResult>> callback) {
        // Lists the sessions already sent.
        Call getSentSessionsCall = mPortalApiService.getSentSessions();
        makeRequest(getSentSessionsCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void createImageRecognitionSession(HashMap<String, Integer> body, final ServiceCallback<ServiceResponse<Session>> callback) {
        // The integer map is sent as the body to create a session.
        Call createImageRecognitionSessionCall = mPortalApiService.createImageRecognitionSession(body);
        makeRequest(createImageRecognitionSessionCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void startProcessingSessionImagesOnServer(String sessionId, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Starts server-side processing for a session by id.
        Call startProcessingSessionImagesOnServerCall = mPortalApiService.startProcessingSessionImagesOnServer(sessionId);
        makeRequest(startProcessingSessionImagesOnServerCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void linkAccessoryBeacon(int vehicleId, AccessoryBeacon accessoryBeacon, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Links an accessory beacon to one vehicle.
        Call linkAccessoryBeaconCall = mPortalApiService.linkAccessoryBeacon(vehicleId, accessoryBeacon);
        makeRequest(linkAccessoryBeaconCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getAccessoryBeacon(int subscriptionId, boolean sharedStatus, boolean usedButteryStatus, final ServiceCallback<ServiceResponse<AccessoryBeacon>> callback) {
        // Two flags select which beacon status fields are returned.
        Call getAccessoryBeaconCall = mPortalApiService.getAccessoryBeacon(subscriptionId, sharedStatus, usedButteryStatus);
        makeRequest(getAccessoryBeaconCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getLatestFirmware(final ServiceCallback<ServiceResponse<Object>> callback) {
        // Firmware metadata arrives as an untyped Object.
        makeRequest(mPortalApiService.getLatestFirmware(), new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getFirmwareFile(String revision, final ServiceCallback<ServiceResponse<ResponseBody>> callback) {
        // The firmware file arrives as a ResponseBody for the caller to read.
        makeRequest(mPortalApiService.getFirmwareFile(revision), new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void sendImageRecognitionPicture(String sessionId, MultipartBody.Part file, HashMap<String, String> body, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Uploads one picture part with extra form fields for a session.
        Call sendImageRecognitionPictureCall = mPortalApiService.sendImageRecognitionPicture(sessionId, file, body);
        makeRequest(sendImageRecognitionPictureCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void sendZipFileProactively(String sessionId, MultipartBody.Part file, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Sends a zip file part for a session through the proactive log endpoint.
        Call sendImageRecognitionPictureCall = mPortalApiService.sendProactiveLog(sessionId, file);
        makeRequest(sendImageRecognitionPictureCall, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void requestAssistance(String phone, String issueType, String location,
                                             String vehicleId, final ServiceCallback<ServiceResponse<AssistanceSession>> callback) {

        // The request body is assembled here from the four strings.
        AssistanceRequestBody assistanceRequest = new AssistanceRequestBody(phone, issueType, location, vehicleId);

        Call requestAssistanceCall = mPortalApiService.requestAssistance(assistanceRequest);
        // Explicit authorize true, so an authentication failure triggers one re-login and retry.
        makeRequest(requestAssistanceCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void getAssistance(String sessionId,
                       final ServiceCallback<ServiceResponse<AssistanceSession>> callback) {

        Call getAssistanceCall = mPortalApiService.getAssistance(sessionId);
        // Reads the current state of an assistance session by id.
        makeRequest(getAssistanceCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void completeAssistance(String sessionId,
                       final ServiceCallback<ServiceResponse<CompleteAssistanceResult>> callback) {

        Call completeAssistanceCall = mPortalApiService.completeAssistance(sessionId);
        // Completes the session and returns its completion result.
        makeRequest(completeAssistanceCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void authenticateMacif(String code, String key,
                           final ServiceCallback<ServiceResponse<AuthenticationResult>> callback) {

        // Code and key are wrapped into one body object.
        MacifCode macifCode = new MacifCode(code, key);

        Call authenticateMacifCall = mPortalApiService.authenticateMacif(macifCode);
        makeRequest(authenticateMacifCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }

    void completeMacifAuthentication(CompleteAuthenticationData authenticationData,
                                        final ServiceCallback<ServiceResponse<ExistingUser>> callback) {

        Call completeMacifAuthenticationCall = mPortalApiService.completeMacifAuthentication(authenticationData);
        // Sends the completion data and returns the matching existing user record.
        makeRequest(completeMacifAuthenticationCall, true, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse response) {
                callback.onResult(response);
            }
        });
    }
}
