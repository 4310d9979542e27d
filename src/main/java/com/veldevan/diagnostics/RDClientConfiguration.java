/*
 * Immutable holder for the base URL and the basic-auth username and password that RDRestClientCore
 * uses. It can only be created through the nested Builder, because the constructor is private.
 * Each Builder setter throws IllegalArgumentException at once for null or empty text. build()
 * checks nothing, so any field whose setter was never called stays null.
 */
package com.veldevan.diagnostics;

import android.text.TextUtils;

public class RDClientConfiguration {
    private String mBaseUrl;
    private String mUsername;
    private String mPassword;

    private RDClientConfiguration(String baseUrl, String username, String password) {
        this.mBaseUrl = baseUrl;
        this.mUsername = username;
        this.mPassword = password;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public static class Builder {
        private String mBaseUrl;
        private String mUsername;
        private String mPassword;

        public Builder baseUrl(String baseUrl) {
            if(TextUtils.isEmpty(baseUrl)) {
                throw new IllegalArgumentException("baseUrl argument must not be null or empty");
            }
            this.mBaseUrl = baseUrl;
            return this;
        }

        public Builder username(String username) {
            if(TextUtils.isEmpty(username)) {
                throw new IllegalArgumentException("username argument must not be null or empty");
            }
            this.mUsername = username;
            return this;
        }

        public Builder password(String password) {
            if(TextUtils.isEmpty(password)) {
                throw new IllegalArgumentException("password argument must not be null or empty");
            }
            this.mPassword = password;
            return this;
        }

        /**
         * Takes whatever was set. For example, omitting baseUrl gives a configuration whose
         * getBaseUrl() is null, and Retrofit's builder rejects that when RDRestClientCore is
         * constructed.
         */
        public RDClientConfiguration build() {
            return new RDClientConfiguration(mBaseUrl, mUsername, mPassword);
        }
    }
}
