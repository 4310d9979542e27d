package com.veldevan.mhub.logger;

import timber.log.Timber;

/**
 * Plain logger of the SDK, over Timber.
 */
public class LogManager {

    public void i(String tag, String message) {
        Timber.tag(tag).i(message);
    }
}
