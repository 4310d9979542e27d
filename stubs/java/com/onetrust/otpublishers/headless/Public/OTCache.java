// Stand-in for the OneTrust headless consent SDK (com.onetrust.otpublishers.headless), which no
// registry here serves. Written from its callers (assistance/AssistanceFragment).
package com.onetrust.otpublishers.headless.Public;

import android.content.SharedPreferences;

/** What the SDK keeps on the device between runs. */
public class OTCache {

    private final SharedPreferences prefs;

    OTCache(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The identifier of this device's consent record; null until the SDK has started once. */
    public String getDataSubjectIdentifier() {
        return prefs.getString(OTPublishersHeadlessSDK.KEY_DATA_SUBJECT_ID, null);
    }
}
