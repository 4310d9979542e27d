/*
 * Reads and writes the client's saved session and settings in the app's default SharedPreferences
 * through a lazily created singleton built from PortalApiClient's context. Every store overload
 * opens its own editor and commits synchronously, so storeInsuredVehicle makes three separate
 * commits. Getters supply fallbacks for missing keys: an empty token, user id 0, group id -99999,
 * refresh date 0, and default unit and currency strings. clearLoginData resets the session keys
 * but leaves the group id, default score, currency, OTP flag and tutorial flag as they are.
 */
package com.veldevan.portalapiclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {
    private static final String PREF_TOKEN = "auth_token";
    private static final String PREF_PASSWORD = "user_pw";
    private static final String PREF_FIRST_NAME = "first_name";
    private static final String PREF_LAST_NAME = "last_name";
    private static final String PREF_EMAIL = "email";
    /**
     * Public, unlike the other keys, so code outside this class can refer to the user-id key.
     */
    public static final String PREF_USER_ID = "user_id";
    private static final String PREF_DISTANCE_MEASUREMENT_UNIT = "DistanceMeasurementUnit";
    private static final String PREF_FLUID_MEASUREMENT_UNIT = "FluidMeasurementUnit";
    private static final String PREF_DEFAULT_SCORE = "DefaultScore";
    private static final String PREF_CURRENCY_CODE = "currency_code";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_VEHICLE_ID = "vehicle_id";
    private static final String PREF_VEHICLE_DESCRIPTION = "vehicle_description";
    private static final String PREF_VEHICLE_TYPE = "vehicle_type";
    private static final String PREF_USER_ACCOUNT_GROUP_ID = "user_account_group_id";
    private static final String PREF_TOKEN_REFRESH_DATE = "token_refresh_date";
    private static final String PREF_OTP_AUTHORIZATION_USED = "otp_authorization_used";
    private static final String PREF_TUTORIAL_FINISHED = "tutorial_finished";

    /**
     * Returned by getUserAccountGroupId when no group id has been stored.
     */
    public static final int DEFAULT_USER_ACCESS_GROUP_ID = -99999;

    private SharedPreferences mSharedPrefs;
    private static PreferencesHelper sInstance = null;

    /**
     * PortalApiClient's context must be available on the first call; later calls return the cached
     * instance without using it.
     */
    public static PreferencesHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PreferencesHelper(PortalApiClient.getContext());
        }

        return sInstance;
    }

    private PreferencesHelper(Context ctx) {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    void store(String key, String value) {
        // commit writes before returning and blocks the calling thread until it finishes, so a
        // read that follows sees the value.
        mSharedPrefs.edit().putString(key, value).commit();
    }

    void store(String key, long value) {
        mSharedPrefs.edit().putLong(key, value).commit();
    }

    void store(String key, int value) {
        mSharedPrefs.edit().putInt(key, value).commit();
    }

    void store(String key, boolean value) {
        mSharedPrefs.edit().putBoolean(key, value).commit();
    }

    String getString(String key) {
        return mSharedPrefs.getString(key, null);
    }

    String getString(String key, String defValue) {
        return mSharedPrefs.getString(key, defValue);
    }

    boolean getBoolean(String key, boolean defValue) {
        return mSharedPrefs.getBoolean(key, defValue);
    }

    long getLong(String key, long defValue) {
        return mSharedPrefs.getLong(key, defValue);
    }

    int getInt(String key, int defValue) {
        return mSharedPrefs.getInt(key, defValue);
    }

    void storeToken(String token) {
        store(PREF_TOKEN, token);
    }

    void storeUsername(String username) {
        store(PREF_USERNAME, username);
    }

    void storePassword(String pw) {
        store(PREF_PASSWORD, pw);
    }

    void storeFirstName(String firstName) {
        store(PREF_FIRST_NAME, firstName);
    }

    void storeLastName(String lastName) {
        store(PREF_LAST_NAME, lastName);
    }

    void storeEmail(String email) {
        store(PREF_EMAIL, email);
    }

    void storeUserId(int userId) {
        store(PREF_USER_ID, userId);
    }

    void storeDistanceMeasure(String measure) {
        store(PREF_DISTANCE_MEASUREMENT_UNIT, measure);
    }

    void storeFluidMeasure(String measure) {
        store(PREF_FLUID_MEASUREMENT_UNIT, measure);
    }

    void storeDefaultScore(int defaultScore) {
        store(PREF_DEFAULT_SCORE, defaultScore);
    }

    void storeCurrencyCode(String currencyCode) {
        store(PREF_CURRENCY_CODE, currencyCode);
    }

    void storeInsuredVehicle(String vehicleId, String description, String vehicleType) {
        store(PREF_VEHICLE_ID, vehicleId);
        store(PREF_VEHICLE_DESCRIPTION, description);
        store(PREF_VEHICLE_TYPE, vehicleType);
    }

    void storeUserAccountGroupId(int groupId) {
        store(PREF_USER_ACCOUNT_GROUP_ID, groupId);
    }

    void storeTokenRefreshDate(long dateAsLong) {
        store(PREF_TOKEN_REFRESH_DATE, dateAsLong);
    }

    public void storeOtpAuthorizationUsedState(boolean otpAuthorizationUsed) {
        store(PREF_OTP_AUTHORIZATION_USED, otpAuthorizationUsed);
    }

    public void storeTutorialFinished(boolean isTutorialFinished) {
        store(PREF_TUTORIAL_FINISHED, isTutorialFinished);
    }

    public boolean isTutorialFinished() {
        return getBoolean(PREF_TUTORIAL_FINISHED, false);
    }

    String getToken() {
        String token = getString(PREF_TOKEN);
        // Turns a missing token into an empty string so callers never receive null.
        return token == null ? "" : token;
    }

    String getUsername() {
        return getString(PREF_USERNAME);
    }

    String getPassword() {
        return getString(PREF_PASSWORD);
    }

    String getFirstName() {
        return getString(PREF_FIRST_NAME);
    }

    String getLastName() {
        return getString(PREF_LAST_NAME);
    }

    String getEmail() {
        return getString(PREF_EMAIL);
    }

    int getUserId() {
        // Gives 0 when nothing was ever stored; after clearLoginData it reads -1 instead.
        return getInt(PREF_USER_ID, 0);
    }

    int getUserAccountGroupId() {
        return getInt(PREF_USER_ACCOUNT_GROUP_ID, DEFAULT_USER_ACCESS_GROUP_ID);
    }

    public boolean getOtpAuthorizationUsedState() {
        return getBoolean(PREF_OTP_AUTHORIZATION_USED, false);
    }

    long getTokenRefreshDate() {
        // 0 means no refresh date is stored, which includes the state after clearLoginData.
        return getLong(PREF_TOKEN_REFRESH_DATE, 0);
    }

    String getDistanceMeasurement() {
        // Storing null through putString removes the key, so after clearLoginData this default
        // comes back.
        return getString(PREF_DISTANCE_MEASUREMENT_UNIT, "Kilometres");
    }

    String getFluidMeasurement() {
        return getString(PREF_FLUID_MEASUREMENT_UNIT, "Litres");
    }

    String getDefaultScore() {
        return getString(PREF_DEFAULT_SCORE);
    }

    String getCurrencyCode() {
        return getString(PREF_CURRENCY_CODE, "EUR");
    }

    String getSelectedVehicleId() {
        return getString(PREF_VEHICLE_ID);
    }

    /**
     * Null strings remove their keys, so the string getters return their defaults afterwards. The
     * user id and refresh date are stored as real values, -1 and 0.
     */
    void clearLoginData() {
        storeUsername(null);
        storePassword(null);
        storeFirstName(null);
        storeLastName(null);
        storeEmail(null);
        storeUserId(-1);
        storeToken(null);
        storeInsuredVehicle(null, null, null);
        storeDistanceMeasure(null);
        storeFluidMeasure(null);
        storeTokenRefreshDate(0);
    }
}
