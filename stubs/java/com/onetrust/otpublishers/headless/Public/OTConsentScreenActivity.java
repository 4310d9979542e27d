// Stand-in for the OneTrust headless consent SDK (com.onetrust.otpublishers.headless), which no
// registry here serves: its banner and preference centre as one plain screen.
package com.onetrust.otpublishers.headless.Public;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevan.mamba.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Banner mode: accept all / reject all / more options (turns into the preference centre) / close.
 * Preference-centre mode: one checkbox per purpose, accept all / reject all / save choices / close.
 * Each choice is saved, reported to the listeners, and the screen closes.
 * Closing without a choice (close button, back) saves nothing and is reported as the screen's hide event.
 */
public class OTConsentScreenActivity extends Activity {

    static final String EXTRA_KEY = "stub_ot_screen_key";
    static final String EXTRA_MODE = "stub_ot_screen_mode";
    static final String MODE_BANNER = "banner";
    static final String MODE_PREFERENCE_CENTER = "preference_center";
    private static final String STATE_MODE = "mode";

    private OTPublishersHeadlessSDK sdk;
    private String key;
    private String mode;
    private List<OTPublishersHeadlessSDK.Purpose> purposes;
    private final Map<String, CheckBox> checkBoxes = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getIntent().getStringExtra(EXTRA_KEY);
        sdk = OTPublishersHeadlessSDK.forScreen(key);
        if (sdk == null) {
            // Nobody is listening any more (e.g. the process was restarted).
            finish();
            return;
        }
        setContentView(R.layout.stub_ot_consent);
        purposes = sdk.purposes();
        findViewById(R.id.stub_ot_accept_all).setOnClickListener(v -> acceptAll());
        findViewById(R.id.stub_ot_reject_all).setOnClickListener(v -> rejectAll());
        findViewById(R.id.stub_ot_save_choices).setOnClickListener(v -> saveChoices());
        findViewById(R.id.stub_ot_more_options).setOnClickListener(v -> {
            showMode(MODE_PREFERENCE_CENTER);
            sdk.notifyListeners(OTEventListener::onShowPreferenceCenter);
        });
        findViewById(R.id.stub_ot_close).setOnClickListener(v -> close("close"));

        mode = savedInstanceState != null ? savedInstanceState.getString(STATE_MODE) : null;
        if (mode == null) {
            mode = getIntent().getStringExtra(EXTRA_MODE);
            showMode(mode);
            if (MODE_BANNER.equals(mode)) {
                sdk.notifyListeners(OTEventListener::onShowBanner);
            } else {
                sdk.notifyListeners(OTEventListener::onShowPreferenceCenter);
            }
        } else {
            showMode(mode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_MODE, mode);
    }

    @Override
    public void onBackPressed() {
        close("back");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            OTPublishersHeadlessSDK.screenClosed(key);
        }
    }

    private boolean isBanner() {
        return MODE_BANNER.equals(mode);
    }

    private void showMode(String newMode) {
        mode = newMode;
        boolean banner = isBanner();
        ((TextView) findViewById(R.id.stub_ot_title)).setText(
                banner ? R.string.stub_ot_banner_title : R.string.stub_ot_preference_center_title);
        ((TextView) findViewById(R.id.stub_ot_text)).setText(
                banner ? R.string.stub_ot_banner_text : R.string.stub_ot_preference_center_text);
        findViewById(R.id.stub_ot_more_options).setVisibility(banner ? View.VISIBLE : View.GONE);
        findViewById(R.id.stub_ot_save_choices).setVisibility(banner ? View.GONE : View.VISIBLE);

        LinearLayout list = findViewById(R.id.stub_ot_purposes);
        list.removeAllViews();
        checkBoxes.clear();
        for (OTPublishersHeadlessSDK.Purpose purpose : purposes) {
            if (banner) {
                TextView name = new TextView(this);
                name.setText(purpose.name);
                list.addView(name);
                continue;
            }
            CheckBox box = new CheckBox(this);
            box.setText(purpose.name);
            box.setTag(purpose.id);
            box.setChecked(sdk.getPurposeConsent(purpose) == OTPublishersHeadlessSDK.CONSENT_GIVEN);
            box.setEnabled(!purpose.alwaysActive);
            box.setOnCheckedChangeListener((button, checked) -> sdk.notifyListeners(listener ->
                    listener.onPreferenceCenterPurposeConsentChanged(purpose.id,
                            checked ? OTPublishersHeadlessSDK.CONSENT_GIVEN : OTPublishersHeadlessSDK.CONSENT_NOT_GIVEN)));
            checkBoxes.put(purpose.id, box);
            list.addView(box);
        }
    }

    private void acceptAll() {
        sdk.saveChoices(allChoices(OTPublishersHeadlessSDK.CONSENT_GIVEN));
        if (isBanner()) {
            sdk.notifyListeners(OTEventListener::onBannerClickedAcceptAll);
        } else {
            sdk.notifyListeners(OTEventListener::onPreferenceCenterAcceptAll);
        }
        close("accept_all");
    }

    private void rejectAll() {
        sdk.saveChoices(allChoices(OTPublishersHeadlessSDK.CONSENT_NOT_GIVEN));
        if (isBanner()) {
            sdk.notifyListeners(OTEventListener::onBannerClickedRejectAll);
        } else {
            sdk.notifyListeners(OTEventListener::onPreferenceCenterRejectAll);
        }
        close("reject_all");
    }

    private void saveChoices() {
        Map<String, Integer> choices = new HashMap<>();
        for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
            choices.put(entry.getKey(), entry.getValue().isChecked()
                    ? OTPublishersHeadlessSDK.CONSENT_GIVEN : OTPublishersHeadlessSDK.CONSENT_NOT_GIVEN);
        }
        sdk.saveChoices(choices);
        sdk.notifyListeners(OTEventListener::onPreferenceCenterConfirmChoices);
        close("save_choices");
    }

    private Map<String, Integer> allChoices(int value) {
        Map<String, Integer> choices = new HashMap<>();
        for (OTPublishersHeadlessSDK.Purpose purpose : purposes) {
            choices.put(purpose.id, value);
        }
        return choices;
    }

    private void close(String interactionType) {
        if (isFinishing()) {
            return;
        }
        finish();
        boolean withoutChoice = "close".equals(interactionType) || "back".equals(interactionType);
        if (withoutChoice && isBanner()) {
            sdk.notifyListeners(OTEventListener::onHideBanner);
        } else if (withoutChoice) {
            sdk.notifyListeners(OTEventListener::onHidePreferenceCenter);
        }
        sdk.notifyListeners(listener -> listener.allSDKViewsDismissed(interactionType));
    }
}
