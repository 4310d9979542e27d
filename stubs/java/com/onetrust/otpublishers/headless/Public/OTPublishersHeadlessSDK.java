// Stand-in for the OneTrust headless consent SDK (com.onetrust.otpublishers.headless), which no
// registry here serves. Written from its callers (SplashActivity, consents, assistance).
package com.onetrust.otpublishers.headless.Public;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.onetrust.otpublishers.headless.Public.Response.OTResponse;
import com.veldevan.mamba.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Consent SDK. The consent purposes (and the SDKs each one covers) come from the resources
 * stub_ot_purpose_* (what the real service would serve for the domain); the user's choices are
 * kept in the preferences file {@link #PREFS_NAME}. Until a choice is saved the banner is due.
 * The banner and the preference centre are one plain screen of the stand-in
 * ({@link OTConsentScreenActivity}); its actions reach the listeners added here.
 */
public class OTPublishersHeadlessSDK {

    public static final String PREFS_NAME = "stub_onetrust";
    static final String KEY_DATA_SUBJECT_ID = "data_subject_id";
    private static final String KEY_CHOICE_SAVED = "choice_saved";
    private static final String KEY_PURPOSE_PREFIX = "purpose_";
    private static final String KEY_DOMAIN_URL = "domain_url";
    private static final String KEY_DOMAIN_ID = "domain_id";
    private static final String KEY_LANGUAGE = "language";

    /** Consent status values. */
    public static final int CONSENT_GIVEN = 1;
    public static final int CONSENT_NOT_GIVEN = 0;
    public static final int CONSENT_UNKNOWN = -1;

    /** SDK instances whose screen is open, by the key the screen gets in its intent. */
    private static final Map<String, OTPublishersHeadlessSDK> OPEN_SCREENS =
            Collections.synchronizedMap(new HashMap<>());

    private final Context context;
    private final SharedPreferences prefs;
    private final OTCache cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OTEventListener> listeners = new CopyOnWriteArrayList<>();

    public OTPublishersHeadlessSDK(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.cache = new OTCache(prefs);
    }

    public void addEventListener(OTEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Loads the consent set-up for the domain and answers through the callback on the main thread
     * (never from within this call). Fails when an argument is blank or no purpose is configured.
     * sdkParams: extra options; the stand-in has none and ignores it.
     */
    public void startSDK(String domainUrl, String domainIdentifier, String languageCode,
                         Object sdkParams, OTCallback callback) {
        final OTResponse response;
        final boolean success;
        if (TextUtils.isEmpty(domainUrl) || TextUtils.isEmpty(domainIdentifier) || TextUtils.isEmpty(languageCode)) {
            success = false;
            response = new OTResponse("failure", 400,
                    "Domain URL, domain identifier and language code are required", null);
        } else if (purposes().isEmpty()) {
            success = false;
            response = new OTResponse("failure", 404, "No consent purposes configured for " + domainIdentifier, null);
        } else {
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(KEY_DOMAIN_URL, domainUrl)
                    .putString(KEY_DOMAIN_ID, domainIdentifier)
                    .putString(KEY_LANGUAGE, languageCode);
            if (cache.getDataSubjectIdentifier() == null) {
                editor.putString(KEY_DATA_SUBJECT_ID, UUID.randomUUID().toString());
            }
            editor.apply();
            success = true;
            response = new OTResponse("success", 200, "Consent data loaded for " + domainIdentifier, null);
        }
        if (callback != null) {
            mainHandler.post(() -> {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(response);
                }
            });
        }
    }

    /** True until the user has saved a consent choice. */
    public boolean shouldShowBanner() {
        return !prefs.getBoolean(KEY_CHOICE_SAVED, false);
    }

    public void showBannerUI(AppCompatActivity activity) {
        openScreen(activity, OTConsentScreenActivity.MODE_BANNER);
    }

    public void showPreferenceCenterUI(AppCompatActivity activity) {
        openScreen(activity, OTConsentScreenActivity.MODE_PREFERENCE_CENTER);
    }

    /**
     * The saved consent for an SDK: 1 given, 0 not given, -1 when no purpose covers the SDK or no
     * choice has been saved yet. An SDK under several purposes needs consent for all of them.
     */
    public int getConsentStatusForSDKId(String sdkId) {
        int status = CONSENT_UNKNOWN;
        for (Purpose purpose : purposes()) {
            if (!purpose.sdkIds.contains(sdkId)) {
                continue;
            }
            int purposeStatus = getPurposeConsent(purpose);
            if (purposeStatus == CONSENT_UNKNOWN) {
                return CONSENT_UNKNOWN;
            }
            status = status == CONSENT_UNKNOWN ? purposeStatus : Math.min(status, purposeStatus);
        }
        return status;
    }

    public OTCache getOtCache() {
        return cache;
    }

    // ---- used by the consent screen ----

    private void openScreen(AppCompatActivity activity, String mode) {
        String key = UUID.randomUUID().toString();
        OPEN_SCREENS.put(key, this);
        Intent intent = new Intent(activity, OTConsentScreenActivity.class)
                .putExtra(OTConsentScreenActivity.EXTRA_KEY, key)
                .putExtra(OTConsentScreenActivity.EXTRA_MODE, mode);
        activity.startActivity(intent);
    }

    static OTPublishersHeadlessSDK forScreen(String key) {
        return key == null ? null : OPEN_SCREENS.get(key);
    }

    static void screenClosed(String key) {
        if (key != null) {
            OPEN_SCREENS.remove(key);
        }
    }

    interface ListenerCall {
        void call(OTEventListener listener);
    }

    void notifyListeners(ListenerCall call) {
        for (OTEventListener listener : listeners) {
            call.call(listener);
        }
    }

    /** Purposes of the domain, in the order configured. */
    List<Purpose> purposes() {
        Resources res = context.getResources();
        String[] ids = res.getStringArray(R.array.stub_ot_purpose_ids);
        String[] names = res.getStringArray(R.array.stub_ot_purpose_names);
        String[] sdks = res.getStringArray(R.array.stub_ot_purpose_sdk_ids);
        List<String> alwaysActive = Arrays.asList(res.getStringArray(R.array.stub_ot_purpose_always_active));
        List<Purpose> purposes = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            List<String> sdkIds = new ArrayList<>();
            if (i < sdks.length) {
                for (String sdk : sdks[i].split(",")) {
                    if (!sdk.trim().isEmpty()) {
                        sdkIds.add(sdk.trim());
                    }
                }
            }
            purposes.add(new Purpose(ids[i], i < names.length ? names[i] : ids[i],
                    alwaysActive.contains(ids[i]), sdkIds));
        }
        return purposes;
    }

    /** The saved consent of one purpose: always given for an always-active purpose. */
    int getPurposeConsent(Purpose purpose) {
        if (purpose.alwaysActive) {
            return CONSENT_GIVEN;
        }
        if (!prefs.getBoolean(KEY_CHOICE_SAVED, false)) {
            return CONSENT_UNKNOWN;
        }
        return prefs.getInt(KEY_PURPOSE_PREFIX + purpose.id, CONSENT_NOT_GIVEN);
    }

    /** Saves the user's choice (purpose id -> 1/0); afterwards the banner is no longer due. */
    void saveChoices(Map<String, Integer> consents) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Purpose purpose : purposes()) {
            if (purpose.alwaysActive) {
                continue;
            }
            Integer value = consents.get(purpose.id);
            editor.putInt(KEY_PURPOSE_PREFIX + purpose.id, value != null && value == CONSENT_GIVEN
                    ? CONSENT_GIVEN : CONSENT_NOT_GIVEN);
        }
        editor.putBoolean(KEY_CHOICE_SAVED, true);
        editor.apply();
    }

    static final class Purpose {
        final String id;
        final String name;
        final boolean alwaysActive;
        final List<String> sdkIds;

        Purpose(String id, String name, boolean alwaysActive, List<String> sdkIds) {
            this.id = id;
            this.name = name;
            this.alwaysActive = alwaysActive;
            this.sdkIds = sdkIds;
        }
    }
}
