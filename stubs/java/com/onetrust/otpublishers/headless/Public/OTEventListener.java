// Stand-in for the OneTrust headless consent SDK (com.onetrust.otpublishers.headless), which no
// registry here serves. Written from its callers (consents/ConsentsActivity).
package com.onetrust.otpublishers.headless.Public;

/**
 * Hears what happens on the SDK's consent screens (banner, preference centre), on the main thread.
 * Consent values: 1 = given, 0 = not given. The stand-in has no vendor list, so the vendor events
 * never fire.
 */
public interface OTEventListener {

    void onShowBanner();

    void onHideBanner();

    void onBannerClickedAcceptAll();

    void onBannerClickedRejectAll();

    void onShowPreferenceCenter();

    void onHidePreferenceCenter();

    void onPreferenceCenterPurposeConsentChanged(String purposeId, int consentStatus);

    void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int legitInterest);

    void onPreferenceCenterConfirmChoices();

    void onPreferenceCenterAcceptAll();

    void onPreferenceCenterRejectAll();

    void onShowVendorList();

    void onHideVendorList();

    void onVendorConfirmChoices();

    void onVendorListVendorConsentChanged(String vendorId, int consentStatus);

    void onVendorListVendorLegitimateInterestChanged(String vendorId, int legitInterest);

    /** Called when the last consent screen has closed; interactionType names the closing action. */
    void allSDKViewsDismissed(String interactionType);
}
