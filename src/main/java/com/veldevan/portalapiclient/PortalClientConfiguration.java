/*
 * Settings for the portal client (base URL, app id and version name) that have no setters after
 * build and can be read only inside the package. Each Builder setter rejects null or empty
 * strings. build does not check that every setter was called, so any field never set stays null.
 */
package com.veldevan.portalapiclient;

import android.text.TextUtils;

public class PortalClientConfiguration {
    private String mBaseUrl;
    private String mAppId;
    private String mVersionName;

    private PortalClientConfiguration(String baseUrl, String appId, String versionName) {
        mBaseUrl = baseUrl;
        mAppId = appId;
        mVersionName = versionName;
    }

    String getBaseUrl() {
        return mBaseUrl;
    }

    String getAppId() {
        return mAppId;
    }

    String getVersionName() {
        return mVersionName;
    }

    public static class Builder {
        private String mBaseUrl;
        private String mAppId;
        private String mVersionName;

        /**
         * Returns this so calls can chain, as in new
         * Builder().baseUrl(u).appId(a).versionName(v).build().
         */
        public Builder baseUrl(String url) {
            if (TextUtils.isEmpty(url)) throw new IllegalArgumentException("baseUrl argument must not be null or empty");
            mBaseUrl = url;
            return this;
        }

        public Builder appId(String appId) {
            if (TextUtils.isEmpty(appId)) throw new IllegalArgumentException("appId argument must not be null or empty");
            mAppId = appId;
            return this;
        }

        public Builder versionName(String versionName) {
            if (TextUtils.isEmpty(versionName)) throw new IllegalArgumentException("versionName argument must not be null or empty");
            mVersionName = versionName;
            return this;
        }

        /**
         * A setter called twice keeps only its last value.
         */
        public PortalClientConfiguration build() {
            return new PortalClientConfiguration(mBaseUrl, mAppId, mVersionName);
        }
    }
}
