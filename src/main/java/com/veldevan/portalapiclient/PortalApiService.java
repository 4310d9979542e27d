/*
 * Declares the portal's HTTP API for Retrofit. Each abstract method maps to one relative endpoint,
 * and Retrofit turns its annotations into a Call that puts the arguments into the path, query
 * string, headers or body. No request goes out until the caller executes or enqueues the returned
 * Call. Most methods add the static UseAuthToken marker header, and many also take
 * SaveResponseInCache, UseOfflineCache and InvalidateCache as per-call headers. The interface only
 * attaches these markers and does nothing with them itself. Calls sent without the marker include
 * the token, registration, password-reset, MacIF, BankID, config and log-upload requests.
 */
package com.veldevan.portalapiclient;

import com.veldevan.common.models.AccessoryBeacon;
import com.veldevan.common.models.BufferedTripConfirmResponse;
import com.veldevan.common.models.BufferedTripParameters;
import com.veldevan.common.models.BufferedTripResetResponse;
import com.veldevan.portalapiclient.models.AcceptedShare;
import com.veldevan.portalapiclient.models.Agreements;
import com.veldevan.portalapiclient.models.AnalyticsExpression;
import com.veldevan.portalapiclient.models.AuthToken;
import com.veldevan.portalapiclient.models.Badge;
import com.veldevan.portalapiclient.models.BankIdOrder;
import com.veldevan.portalapiclient.models.Cashback;
import com.veldevan.portalapiclient.models.Challenge;
import com.veldevan.portalapiclient.models.DashboardStatistics;
import com.veldevan.portalapiclient.models.DrivingFeedback;
import com.veldevan.portalapiclient.models.DrivingSummary;
import com.veldevan.portalapiclient.models.DtcResponse;
import com.veldevan.portalapiclient.models.EntityList;
import com.veldevan.portalapiclient.models.Event;
import com.veldevan.portalapiclient.models.Experience;
import com.veldevan.portalapiclient.models.InsuredPerson;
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
import com.veldevan.portalapiclient.models.ScoreList;
import com.veldevan.portalapiclient.models.ScoreListItem;
import com.veldevan.portalapiclient.models.ServiceJob;
import com.veldevan.portalapiclient.models.SharingCode;
import com.veldevan.portalapiclient.models.TenantSetting;
import com.veldevan.portalapiclient.models.TrialStatus;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The interface is package-private, so only code in com.veldevan.portalapiclient can use it. No
 * path starts with a slash, so Retrofit resolves each one against the base URL's path rather than
 * the host root.
 */
interface PortalApiService {
    // account controller
    String USE_AUTH_TOKEN_HEADER = "UseAuthToken: true";

    /**
     * The only request input is the static marker header, so every call sends an identical request
     * for the signed-in account.
     */
    @GET("v1/api/account/me")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Account> getUserAccount();

    // auth controller
    @POST("v1/token")
    Call<AuthToken> authenticate(@Body RequestBody credentials);

    // beacon controller
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    @POST("v1/api/Beacons/PersonalActivities")
    Call<Void> renameUserActivity(@Body String newActivityName);

    /**
     * The beacon list comes back as raw Objects, so callers must cast each element to whatever
     * shape the configured converter produces.
     */
    @GET("v1/api/Beacons")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Object>> getBeacons();

    /**
     * The two boolean cache flags become the header text "true" or "false" through toString.
     * Because they are primitives, both headers are always sent and never omitted.
     */
    @GET("v1/api/Subscriptions/{subscriptionId}/AccessoryBeacons/Linked")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<AccessoryBeacon> getAccessoryBeacon(@Path("subscriptionId") int subscriptionId, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache);

    /**
     * subscriptionId fills the path segment and the converter serializes the beacon as the body.
     * Call<Void> discards any response body.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @POST("v1/api/Subscriptions/{subscriptionId}/AccessoryBeacons/Link")
    Call<Void> linkAccessoryBeacon(@Path("subscriptionId") int subscriptionId, @Body AccessoryBeacon accessoryBeacon);

    // beacon firmware: its description (the app's Firmware fields), then its zip

    @GET("v1/api/Firmware/Latest")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Object> getLatestFirmware();

    /**
     * Returns the raw firmware file. The caller must read and close the ResponseBody, or OkHttp
     * keeps the connection held.
     */
    @GET("v1/api/Firmware/{revision}/File")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ResponseBody> getFirmwareFile(@Path("revision") String revision);

    /**
     * Sent without the auth marker. The result model carries the outcome instead of an empty
     * response.
     */
    @POST("v1/api/account/RegisterWithInvitation")
    Call<RegisterWithInvitationResult> registerWithInvitation(@Body RegisterWithInvitationBody body);

    // MacIF Controller
    @POST("v1/api/Macif/Connect")
    Call<AuthenticationResult> authenticateMacif(@Body MacifCode macifCode);

    /**
     * Reads the public tenant-settings endpoint into MacifSettings. getTenantSetting further down
     * targets the authenticated TenantSettings path and takes a query map.
     */
    @GET("v1/api/TenantSettings/Public")
    Call<MacifSettings> getMacifSettings();

    /**
     * Its path extends the Connect path used by authenticateMacif. It posts the completion data
     * and maps the reply to ExistingUser.
     */
    @POST("v1/api/Macif/Connect/Complete")
    Call<ExistingUser> completeMacifAuthentication(@Body CompleteAuthenticationData data);

    /**
     * name is percent-encoded into one path segment, so spaces or slashes in an activity name are
     * escaped rather than splitting the URL.
     */
    @DELETE("v1/api/Beacons/PersonalActivities/{name}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> removeUserActivity(@Path("name") String name);

    /**
     * The static headers fix cache saving and offline use to true, and only InvalidateCache varies
     * per call. Passing true sends all three markers as true.
     */
    @GET("v1/api/InsuredPersons/self")
    @Headers({USE_AUTH_TOKEN_HEADER, "SaveResponseInCache: true", "UseOfflineCache: true"})
    Call<InsuredPerson> getUser(@Header("InvalidateCache") boolean invalidateCache);

    /**
     * The path placeholder is named vehicleId but is filled from the pvu argument. A null
     * clientDateTime drops that query parameter from the URL instead of sending an empty value.
     */
    @GET("v1/api/ExternalDiscount/AcommeAssure/{vehicleId}/all")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Cashback>> getCashback(@Path("vehicleId") String pvu, @Query("clientDateTime") String clientDateTime, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * subscription is a primitive int, so any value, including 0, is placed in the path as decimal
     * text.
     */
    @GET("v1/api/Subscriptions/{subscription}/ExperienceLevels")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Experience> getExperience(@Path("subscription") int subscription);

    /**
     * The query names are the literal OData options $filter and $orderby. Retrofit percent-encodes
     * the values, so callers pass plain expressions, and a null leaves that option out.
     */
    @GET("v1/odata/DtcHistoryData")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<DtcResponse> getDtcHistoryData(@Query("$filter") String filter, @Query("$orderby") String orderby);

    /**
     * subscription is a String query, and null omits it entirely. The three cache flags work as in
     * getAccessoryBeacon.
     */
    @GET("v1/api/Badges")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Badge>> getBadges(@Query("subscription") String subscription, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * Takes no filter, only the three cache flags, so every call with the same flags sends the
     * same URL.
     */
    @GET("v1/api/Badges/Rules")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Rule>> getAllBadges(@Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * limit goes out as maxCount. Being a primitive int, it is always sent, including 0 or
     * negative values.
     */
    @GET("v1/api/Challenge/Subscription/{subscription}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Challenge>> getSubscriptionChallenges(@Path("subscription") int subscription, @Query("maxCount") int limit);

    /**
     * Retrofit throws IllegalArgumentException for a null map or any null key or value in a
     * QueryMap, so callers must drop unset parameters before passing the map.
     */
    @GET("v1/api/InsuredPersons/ScoreList")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ScoreList<ScoreListItem>> getScoreList(@QueryMap Map<String, String> parameters, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * Requires the auth marker, unlike resetPassword and resetPasswordWithCode, which work without
     * a signed-in user.
     */
    @POST("v1/api/account/ChangePassword")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> changePassword(@Body PasswordChange passwordChange);

    /**
     * A GET that triggers the reset. username is URL-encoded into the query, so addresses with +
     * or @ arrive intact.
     */
    @GET("v1/api/Password/SendReset")
    Call<Void> resetPassword(@Query("username") String username);

    /**
     * Posts the code and new password together in a single body, with no auth marker.
     */
    @POST("v1/api/Password/ResetWithCode")
    Call<Void> resetPasswordWithCode(@Body PasswordResetWithCode passwordResetWithCode);

    /**
     * The result is untyped Object, so its structure depends on the converter and callers must
     * inspect it themselves.
     */
    @POST("v1/api/account/RegisterWithDevice")
    Call<Object> autoRegister(@Body RegistrationUser registrationUser);

    /**
     * The device id travels in the query string and the push settings in the PUT body. A null
     * deviceId drops the query parameter.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @PUT("v1/api/MobileDevices/PushConfig")
    Call<Void> pushNotificationConfig(@Query("device") String deviceId, @Body PushConfigBody pushConfigBody);

    /**
     * Posts the user to the YoungDriver Login path without the auth marker. The result is untyped.
     */
    @POST("v1/api/YoungDriver/Login")
    Call<Object> register(@Body User user);

    /**
     * pvu is a primitive long, so it is always in the query. returnUnit below sends the same query
     * and body type to a different path.
     */
    @POST("v1/api/YoungDriver/RequestUnit")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<RequestUnitResult> requestUnit(@Query("pvu") long pvu, @Body RequestUnitBody body);

    /**
     * Mirrors requestUnit but returns no body, so success can only be judged from the HTTP status.
     */
    @POST("v1/api/YoungDriver/ReturnUnit")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> returnUnit(@Query("pvu") long pvu, @Body RequestUnitBody body);

    /**
     * Shares the QueryMap null rules and cache-flag headers of getScoreList.
     */
    @GET("v1/api/InsuredPersons/Stats")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<DrivingSummary> getDrivingSummary(@QueryMap Map<String, String> parameters, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * Same endpoint and arguments as getPlainTrips. This variant has the converter build
     * EntityList<Trip>, while the other leaves the payload untyped.
     */
    @GET("v1/api/Trips")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<EntityList<Trip>> getTrips(@QueryMap Map<String, String> params, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * Returns the trips response as an untyped Object, for callers that need fields not modelled
     * in Trip.
     */
    @GET("v1/api/Trips")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Object> getPlainTrips(@QueryMap Map<String, String> params, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * Takes no cache flags, so no cache marker headers go with this request.
     */
    @GET("v1/api/InsuredPersons/Events")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<EntityList<Event>> getEvents(@QueryMap Map<String, String> parameters);

    /**
     * Wrapped in ResultList, whereas trips and events use EntityList. The converter maps each
     * wrapper separately.
     */
    @GET("v1/api/InsuredPersons/Feedback")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ResultList<DrivingFeedback>> getFeedback(@QueryMap Map<String, String> params, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * The position comes from the query map alone. Null map entries are rejected as in
     * getScoreList.
     */
    @GET("v1/api/InsuredPersons/LastKnownPosition")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<UnitLocation> getLastKnownPosition(@QueryMap Map<String, String> parameters);

    /**
     * Returns raw image bytes that must be closed after reading. username is path-encoded.
     */
    @GET("v1/api/Files/Users/{username}/profileImage")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ResponseBody> getAvatar(@Path("username") String username);

    /**
     * The body is a raw RequestBody, so its media type comes from whoever creates it. The same
     * path is read by getAvatar and removed by deleteAvatar.
     */
    @POST("v1/api/Files/Users/{username}/profileImage")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> uploadAvatar(@Path("username") String username, @Body RequestBody partImage);

    /**
     * Boxed Boolean. Retrofit gives a null body() for non-2xx responses, so callers must
     * null-check before unboxing.
     */
    @GET("v1/api/Files/Users/{username}/profileImage/Exist")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Boolean> checkAvatar(@Path("username") String username);

    /**
     * Uses the same path as the GET and POST above, differing only in HTTP method.
     */
    @DELETE("v1/api/Files/Users/{username}/profileImage")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> deleteAvatar(@Path("username") String username);

    /**
     * Statistics are selected only by the query map, and no cache headers are sent.
     */
    @GET("v1/api/PolicyVehicleUnits/DashboardStatistics")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<DashboardStatistics> getDashboardStats(@QueryMap Map<String, String> parameters);

    /**
     * The request body describes the share, and the reply is parsed into SharingCode.
     */
    @POST("v1/api/PolicyVehicleUnits/ShareVehicle")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<SharingCode> requestSharingCode(@Body SharingCodeRequestBody sharingCodeRequestBody);

    /**
     * pvu is a String here but an int in getVehicleUsers. For numeric ids both produce the same
     * query text.
     */
    @GET("v1/api/Odometer")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Odometer> getOdometer(@Query("pvu") String pvu);

    /**
     * Primitive int pvu is always sent. The result lists the users linked to that unit.
     */
    @GET("v1/api/PolicyVehicleUnits/VehicleUsers")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<VehicleUser>> getVehicleUsers(@Query("pvu") int pvu);

    @POST("v1/api/PolicyVehicleUnits/RevokeAccess")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> revokeUserAccessToVehicle(@Query("pvu") int pvu, @Query("userName") String userName);

    /**
     * Only the body identifies what to link, and the reply is discarded.
     */
    @POST("v1/api/PolicyVehicleUnits/LinkWithShare")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> linkWithShare(@Body SharingCodeLinkBody sharingCodeLinkBody);

    /**
     * Reads VehicleDetails, and updateVehicleDetails writes the same model back to the same path.
     */
    @GET("v1/api/PolicyVehicleUnits/UserVehicle")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<VehicleDetails> getVehicleDetails(@QueryMap Map<String, String> queryMap);

    /**
     * The whole VehicleDetails is posted as serialized by the converter.
     */
    @POST("v1/api/PolicyVehicleUnits/UserVehicle")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> updateVehicleDetails(@Body VehicleDetails vehicleDetails);

    /**
     * FieldMap entries become an application/x-www-form-urlencoded body. A null key or value makes
     * Retrofit throw.
     */
    @POST("v1/api/RegistrationInvites/Register")
    @FormUrlEncoded
    Call<Void> registrationInvites(@FieldMap Map<String, String> params);

    /**
     * The secret is path-encoded. This overload sends no username query.
     */
    @GET("v1/api/RegistrationInvite/Secret/{secret}")
    Call<RegistrationInvite> getRegistrationInvite(@Path("secret") String secret);

    /**
     * A null username is dropped from the query, which makes the request identical to the
     * one-argument overload.
     */
    @GET("v1/api/RegistrationInvite/Secret/{secret}")
    Call<RegistrationInvite> getRegistrationInvite(@Path("secret") String secret, @Query("username") String username);

    /**
     * Posts the feedback model to the contact-form endpoint and returns no body.
     */
    @POST("v1/api/Notifications/CreateContactFormNotification")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> sendUserFeedback(@Body UserFeedback userFeedback);

    /**
     * filter is marked encoded, so Retrofit inserts it verbatim and the caller must percent-encode
     * it first. expand and format are encoded normally.
     */
    @GET("v1/odata/PolicyVehicleUnits")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ODataResponse<PolicyVehicleUnits>> getDeliveryAddress(@Query("$expand") String expand, @Query("$format") String format, @Query(value = "$filter", encoded = true) String filter);

    /**
     * A DELETE that carries the subscription id in the query string, not the path.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @DELETE("v1/api/PolicyVehicleUnitsUsers")
    Call<Void> removeSubscriptionForUser(@Query("subscription") int subscriptionId);

    @Headers(USE_AUTH_TOKEN_HEADER)
    @PUT("v1/api/Notifications/{notificationId}/SetActionPerformedAt")
    Call<Void> setActionPerformed(@Path("notificationId") int notificationId);

    /**
     * isBusiness is sent as "true" or "false". The POST body is empty.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @POST("v1/api/Trips/{tripId}/usage")
    Call<Void> setTripIsBusiness(@Path("tripId") int tripId, @Query("isBusiness") boolean isBusiness);

    @Headers(USE_AUTH_TOKEN_HEADER)
    @HTTP(path = "v1/api/MZone/Vehicles({vehicleId})/_.requestAssistance()", method = "POST", hasBody = true)
    Call<Void> requestAssistance(@Path("vehicleId") String vehicleId, @Body RequestAssistanceBody body);

    @GET
    @Headers("Cache-Control: no-cache")
    Call<String> getConfig(@Url String url, @Query("os") String osName, @Query("build") long versionCode);

    @Multipart
    @POST
    Call<String> sendProactiveLog(@Url String url, @Part MultipartBody.Part file);

    /**
     * Returns the same PersonalActivities collection that addUserActivity and removeUserActivity
     * change, as raw Objects.
     */
    @GET("v1/api/Beacons/PersonalActivities")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Object>> getUserActivities();

    /**
     * The body is a plain String with the content type forced to JSON. How the String is written
     * depends on the converter in use.
     */
    @PUT("v1/api/Beacons/PersonalActivities")
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    Call<Void> addUserActivity(@Body String activity);

    /**
     * A beacon is addressed by its UUID plus major and minor ints, all encoded into the path. The
     * activity name travels in the body.
     */
    @PUT("v1/api/Beacons/{UUId}/{majorId}/{minorId}")
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    Call<Void> saveBeacon(@Path("UUId") String UUId, @Path("majorId") int majorId, @Path("minorId") int minorId, @Body String userActivity);

    /**
     * Sends a JSON content-type header even though the DELETE carries no body.
     */
    @DELETE("v1/api/Beacons/{UUId}/{majorId}/{minorId}")
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    Call<Void> removeBeacon(@Path("UUId") String UUId, @Path("majorId") int majorId, @Path("minorId") int minorId);

    /**
     * The path placeholder is uuId while the Java parameter is UUId. Retrofit matches on the
     * annotation value, so the name difference is harmless. reportedOn is sent as the caller
     * formats it.
     */
    @PUT("v1/api/Beacons/{uuId}/{majorId}/{minorId}/BatteryState")
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    Call<Void> updateBeaconBatteryStatus(@Path("uuId") String UUId, @Path("majorId") int majorId, @Path("minorId") int minorId, @Query("reportedOn") String dateString, @Body String value);

    /**
     * The trips arrive as a String the caller has already serialized, and the header marks the
     * body as JSON.
     */
    @POST("v1/api/PreTrips")
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    Call<Object> sendBatchWithTripData(@Body String trips);

    /**
     * Uses the v2 prefix and keeps the trailing slash in the resolved URL. The response is
     * returned as a String, not a model.
     */
    @GET("v2/api/trips/{tripId}/")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<String> getSentTrip(@Path("tripId") String id, @Query("subscriptionId") int subscriptionId);

    /**
     * Agreements are chosen only by the query map.
     */
    @GET("v1/api/Agreements")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Agreements> getAgreements(@QueryMap Map<String, String> query);

    // gcurrency

    @GET("v1/api/GCurrency/Amount")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ResponseBody> getCurrencyAmount(@Query("subscription") int subscriptionId);

    // gzone controller

    @GET("v1/api/GZone/Player/{subscription}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<GZonePlayer> getGZonePlayer(@Path("subscription") int subscriptionId);

    /**
     * Returns all games for the subscription's player, and getGZonePlayer reads the player itself.
     */
    @GET("v1/api/GZone/Player/{subscription}/Game")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<GZoneGame>> getGZoneGames(@Path("subscription") int subscriptionId);

    /**
     * Not scoped to a subscription, so every caller sends the same request.
     */
    @GET("v1/api/GZone/Level")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<GZoneExperienceLevel>> getGZoneExperienceLevels();

    /**
     * Transactions for the subscription's player, a sibling path to games and rounds.
     */
    @GET("v1/api/GZone/Player/{subscription}/Transaction")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<GZoneTransaction>> getGZoneTransactions(@Path("subscription") int subscriptionId);

    /**
     * Rounds for the subscription's player, mapped to a list of GZoneRound.
     */
    @GET("v1/api/GZone/Player/{subscription}/Round")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<GZoneRound>> getGZoneRounds(@Path("subscription") int subscriptionId);

    /**
     * width is a boxed Integer, and null omits it from the query. The image returns as a raw body
     * that must be closed.
     */
    @GET("v1/api/GZone/Image/{id}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ResponseBody> getGZoneImage(@Path("id") String id, @Query("width") Integer width);

    /**
     * An OData query where only $expand is set by the caller, and a null leaves it out.
     */
    @GET("v1/odata/AcceptedShares")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ODataResponse<AcceptedShare>> getAcceptedSharesForCurrentUser(@Query("$expand") String expand);

    /**
     * A plain API route that returns a list directly, with no OData wrapper as in the method
     * above.
     */
    @GET("v1/api/AcceptedShares/Active")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<AcceptedShare>> getActiveAcceptedShares();

    /**
     * The three notification getters differ only by path suffix, and none takes a parameter.
     */
    @GET("v1/api/Notifications/Active")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Notification>> getActiveNotifications();

    /**
     * Same request shape as getActiveNotifications with the Important suffix.
     */
    @GET("v1/api/Notifications/Important")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Notification>> getImportantNotifications();

    /**
     * Same request shape as getActiveNotifications with the Last suffix.
     */
    @GET("v1/api/Notifications/Last")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<Notification>> getLastNotifications();

    // recording beacons

    @POST("v1/api/Subscriptions/{subscription}/SetBeacon/{uuId}/{majorId}/{minorId}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> setRecordingBeacon(@Path("subscription") int subscription, @Path("uuId") String uuId, @Path("majorId") int majorId, @Path("minorId") int minorId);

    /**
     * Mirrors setRecordingBeacon with the same four path values and an empty POST body.
     */
    @POST("v1/api/Subscriptions/{subscription}/RemoveBeacon/{uuId}/{majorId}/{minorId}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> removeRecordingBeacon(@Path("subscription") int subscription, @Path("uuId") String uuId, @Path("majorId") int majorId, @Path("minorId") int minorId);

    /**
     * The current recording beacon returns untyped.
     */
    @GET("v1/api/Subscriptions/{subscription}/Beacon")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Object> getRecordingBeacon(@Path("subscription") int subscription);

    // challenges

    @POST("v1/api/Challenge/{id}/CancelParticipation/{subscription}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> cancelParticipation(@Path("id") int id, @Path("subscription") int subscriptionId);

    /**
     * Same path pattern as cancelParticipation with a different action segment. The POST body is
     * empty.
     */
    @POST("v1/api/Challenge/{id}/ApproveParticipation/{subscription}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> approveParticipation(@Path("id") int id, @Path("subscription") int subscriptionId);

    // scope restrata

    @GET("v1/api/CustomProjects/Restrata/UpcomingService/{pvu}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<RestrataLeasingService> getRestrataUpcomingService(@Path("pvu") String vehicleId);

    /**
     * The {pvu} placeholder is filled from the vehicleId argument, as in the two neighbouring
     * Restrata calls.
     */
    @GET("v1/api/CustomProjects/Restrata/Leasing/{pvu}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<RestrataLeasingService>> getRestrataLeasingServices(@Path("pvu") String vehicleId);

    /**
     * Returns one RestrataFinance object rather than a list.
     */
    @GET("v1/api/CustomProjects/Restrata/Finance/{pvu}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<RestrataFinance> getRestrataFinance(@Path("pvu") String vehicleId);

    // scope Fuel

    @POST("v1/api/FuelEntries/Configuration")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<FuelConfig> createFuelConfiguration(@Body FuelConfig fuelConfig);

    /**
     * subscriptionId is a long in the path, while createFuelConfiguration posts the whole config.
     */
    @GET("v1/api/FuelEntries/{subscriptionId}/Configuration")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<FuelConfig> getFuelConfiguration(@Path("subscriptionId") long subscriptionId);

    /**
     * The server's reply is parsed back into a FuelEntry.
     */
    @POST("v1/api/FuelEntries")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<FuelEntry> addFuelEntry(@Body FuelEntry fuelEntry);

    /**
     * The id in the path selects the entry and the body holds the new values. What goes into the
     * body depends on the converter.
     */
    @PATCH("v1/api/FuelEntries/{id}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<FuelEntry> updateFuelEntry(@Path("id") long id, @Body FuelEntry updatedFuelEntry);

    /**
     * Deletes by id and returns no body.
     */
    @DELETE("v1/api/FuelEntries/{id}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> deleteFuelEntry(@Path("id") long id);

    /**
     * The date strings are sent exactly as formatted by the caller, and null drops that bound.
     */
    @GET("v1/api/FuelEntries/SummaryDetails")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<FuelEntry>> getFuelEntries(@Query("subscriptionId") long subscriptionId, @Query("startDate") String startDate, @Query("endDate") String endDate);

    /**
     * Same query parameters as getFuelEntries, hitting Summary instead of SummaryDetails.
     */
    @GET("v1/api/FuelEntries/Summary")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<FuelSummary>> getFuelSummaries(@Query("subscriptionId") long subscriptionId, @Query("startDate") String startDate, @Query("endDate") String endDate);

    // buffered trips

    @POST("v1/api/TripBuffer/Confirm")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<BufferedTripConfirmResponse> confirmTrip(@Body BufferedTripParameters bufferedTripParameters);

    /**
     * Posts the same BufferedTripParameters type as confirmTrip and returns a reset-specific
     * response.
     */
    @POST("v1/api/TripBuffer/Reset")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<BufferedTripResetResponse> resetTrip(@Body BufferedTripParameters bufferedTripParameters);

    // IMS IMAGE RECOGNITION

    @POST("v1/api/Ims/Sessions")
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    Call<Session> createImageRecognitionSession(@Body HashMap<String, Integer> map);

    /**
     * Combines a single file part with a HeaderMap of extra per-call headers. Null keys or values
     * in that map make Retrofit throw.
     */
    @Multipart
    @POST("v1/api/Ims/Sessions/{sessionId}/Images")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Session> sendImageRecognitionPicture(@Path("sessionId") String sessionId, @Part MultipartBody.Part file, @HeaderMap Map<String, String> map);

    /**
     * A POST with an empty body. sessionId must match the id returned from
     * createImageRecognitionSession.
     */
    @POST("v1/api/Ims/Sessions/{sessionId}/start")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> startProcessingSessionImagesOnServer(@Path("sessionId") String sessionId);

    /**
     * Has no query options, so any filtering is left to the server.
     */
    @GET("v1/odata/Sessions")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<SentSessionsResult> getSentSessions();

    // EUROP ASSISTANCE

    @GET("v1/api/Mrsa/{token}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<AssistanceSession> getAssistance(@Path("token") String token);

    /**
     * Completes the session identified by the token in the path and returns no request body.
     */
    @POST("v1/api/Mrsa/{token}/Complete")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<CompleteAssistanceResult> completeAssistance(@Path("token") String token);

    /**
     * Overloads the MZone requestAssistance by body type. Passing AssistanceRequestBody selects
     * this Mrsa endpoint.
     */
    @POST("v1/api/Mrsa/Request")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<AssistanceSession> requestAssistance(@Body AssistanceRequestBody body);

    /**
     * OData key syntax: the int id sits inside the parentheses of the entity set.
     */
    @GET("v1/odata/Notifications({notificationID})")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<NotificationDetails> getPushNotificationDetails(@Path("notificationID") int messageID);

    /**
     * The query map is marked encoded, so keys such as $filter and their values go out verbatim
     * and must already be percent-encoded.
     */
    @GET("V1/odata/Notifications")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ODataResponse<NotificationDetails>> getPushNotifications(@QueryMap(encoded = true) Map<String, String> parameters);

    /**
     * Takes no arguments. The vehicle-scoped variant below adds a policyVehicleUnitId query.
     */
    @GET("v1/api/ServiceJobs/UpcomingServicesForUser")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<ServiceJob>> getUpcomingServiceJobsForUser();

    /**
     * A null PVUId drops the query parameter.
     */
    @GET("v1/api/ServiceJobs/UpcomingServicesForUserVehicle")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<ServiceJob>> getUpcomingServiceJobsForVehicle(@Query("policyVehicleUnitId") String PVUId);

    /**
     * jobId is a primitive int placed in the path.
     */
    @GET("v1/api/ServiceJobs/{jobId}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ServiceJob> getServiceJob(@Path("jobId") int jobId);

    /**
     * status is sent as text, and null omits it.
     */
    @GET("v1/api/ServiceJobs/GetByStatus")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<ServiceJob>> getServiceJobsByStatus(@Query("status") String status);

    /**
     * Books with the body only, and no id is returned.
     */
    @POST("v1/api/ServiceJobs/Book")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> bookServiceJob(@Body BookServiceJob body);

    /**
     * The map named body is actually sent as query parameters, so the QueryMap null rules apply.
     */
    @GET("v1/api/ServiceJobs/Quote")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<QuoteDetails> getQuote(@QueryMap Map<String, String> body);

    /**
     * The trailing slash stays in the path, and the job id is a query parameter.
     */
    @POST("v1/api/ServiceJobs/FinishService/")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> finishServiceJob(@Query("id") int id);

    /**
     * Actuals travel entirely in the body.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @POST("v1/api/ServiceJobs/UpdateActuals")
    Call<Void> updateServiceJobActuals(@Body ServiceJobActuals body);

    /**
     * The job id is in the query and the rating in the body.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @POST("v1/api/ServiceJobs/Rate")
    Call<Void> updateServiceJobRating(@Query("id") int id, @Body ServiceRating body);

    /**
     * quoteId fills the path, and the map adds query parameters.
     */
    @GET("v1/api/ServiceJobQuotes/{id}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<WorkshopQuote>> getQuotes(@Path("id") int quoteId, @QueryMap Map<String, String> body);

    // POI PLACE RULES
    @GET("v1/api/RuleInstances/{Id}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<PlaceRule> getPlaceRule(@Path("Id") long id);

    /**
     * Both filters are boxed Longs, and null omits either one, so the request can carry zero, one
     * or two filters.
     */
    @GET("v1/api/RuleInstances")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<PlaceRule>> getPlaceRules(@Query("ruleTypeId") Long ruleTypeId, @Query("policyVehicleUnitId") Long policyVehicleUnitId);

    /**
     * Body comes before path in the parameter list, but Retrofit binds by annotation, so the order
     * has no effect.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @POST("v1/api/RuleInstances/{Id}/Override")
    Call<PlaceRule> updatePlaceRule(@Body PlaceRule rule, @Path("Id") long id);

    /**
     * Deletes the rule instance named by the path id.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @DELETE("v1/api/RuleInstances/{id}")
    Call<Void> deletePlaceRule(@Path("id") long id);

    /**
     * The trailing slash is kept. The created rule is parsed from the response.
     */
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    @POST("v1/api/RuleInstances/")
    Call<PlaceRule> createPlaceRule(@Body PlaceRule rule);

    // USER PLACES
    @GET("v1/api/UserPlaces/{id}")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<UserPlace> getUserPlace(@Path("id") long id);


    /**
     * A null subscription omits the filter.
     */
    @GET("v1/api/UserPlaces")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<List<UserPlace>> getUserPlaces(@Query("subscription") Long subscription);

    /**
     * Returns the created place as parsed from the response.
     */
    @Headers({USE_AUTH_TOKEN_HEADER, "Content-Type: application/json"})
    @POST("v1/api/UserPlaces")
    Call<UserPlace> createUserPlace(@Body UserPlace rule);

    /**
     * A PATCH addressed by id, with the place model as the body.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @PATCH("v1/api/UserPlaces/{id}")
    Call<UserPlace> updateUserPlace(@Body UserPlace rule, @Path("id") long id);

    /**
     * Deletes the place named by the path id.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @DELETE("v1/api/UserPlaces/{id}")
    Call<Void> deleteUserPlace(@Path("id") long id);

    // Place rule actions

    @Headers(USE_AUTH_TOKEN_HEADER)
    @POST("v1/api/RuleInstanceActivations")
    Call<RuleActivation> activatePlaceRule(@Body RuleActivation activation);

    /**
     * Reads the effective status of one rule instance by its id.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @GET("v1/api/RuleInstances/{ruleInstanceId}/IsEffective")
    Call<RuleEffectiveStatus> getRuleEffectiveStatus(@Path("ruleInstanceId") long id);

    /**
     * The path placeholder is ruleInstanceId, so it lists the activations recorded for that rule.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @GET("v1/api/RuleInstanceActivations/{ruleInstanceId}")
    Call<List<RuleActivation>> getRuleActivations(@Path("ruleInstanceId") long id);

    /**
     * An authenticated settings lookup driven by the query map.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @GET("v1/api/TenantSettings")
    Call<TenantSetting> getTenantSetting(@QueryMap Map<String, String> body);

    //BANK ID
    @POST("v1/api/ExternalAuthentication/BankID/AuthOrders")
    Call<BankIdOrder> createBankIdOrder(@Body BankIdAuthData data);

    /**
     * Sent without the auth marker. number is the order identifier placed in the path.
     */
    @POST("v1/api/ExternalAuthentication/BankID/AuthOrders/{number}/Cancel")
    Call<BankIdOrder> cancelBankIdOrder(@Path("number") String number);

    /**
     * Same path pattern as cancelBankIdOrder with Check, returning the order's current state.
     */
    @POST("v1/api/ExternalAuthentication/BankID/AuthOrders/{number}/Check")
    Call<BankIdOrder> checkBankIdOrder(@Path("number") String number);

    /**
     * SaveResponseInCache is fixed true, while offline use and invalidation come from the
     * arguments.
     */
    @GET("v1/api/Heritage/Subscription/{subscription}/Trial")
    @Headers({USE_AUTH_TOKEN_HEADER, "SaveResponseInCache: true"})
    Call<TrialStatus> getTrialStatus(@Path("subscription") String subscription, @Header("UseOfflineCache") boolean useOflineCache, @Header("InvalidateCache") boolean invalidateCache);

    /**
     * A form-encoded POST with no auth marker, returning a plain String.
     */
    @FormUrlEncoded
    @POST("v1/api/Heritage/VerifyRegistration")
    Call<String> verifyTbyb(@FieldMap Map<String, String> params);

    /**
     * Differs from cancelServiceJobBooking only in the path, and both take the id as a query.
     */
    @POST("v1/api/ServiceJobs/CancelUpcomingService")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> cancelUpcomingServiceJob(@Query("id") int id);

    /**
     * Same request shape as cancelUpcomingServiceJob with the CancelBooking path.
     */
    @POST("v1/api/ServiceJobs/CancelBooking")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<Void> cancelServiceJobBooking(@Query("id") int id);

    /**
     * Both ids are primitive longs in the path, and the contact details travel in the body.
     */
    @Headers(USE_AUTH_TOKEN_HEADER)
    @POST("v1/api/Subscriptions/UpdateUserContactInformation/{pvu}/{userId}")
    Call<Void> updateUserContactInformation(@Path("pvu") long pvuId, @Path("userId") long userId, @Body UserContactInformation body);

    /**
     * Follows the same QueryMap and cache-flag rules as getScoreList and returns a ResultList
     * wrapper.
     */
    @GET("v1/api/Analytics/Expressions")
    @Headers(USE_AUTH_TOKEN_HEADER)
    Call<ResultList<AnalyticsExpression>> getExpressions(@QueryMap Map<String, String> parameters, @Header("SaveResponseInCache") boolean saveResponseInCache, @Header("UseOfflineCache") boolean useOfflineCache, @Header("InvalidateCache") boolean invalidateCache);
}
