package com.veldevan.ibeacons.api;

/**
 * Callback used to send the response of a service call.
 *
 *
 * @param <T> type of the result
 */
public interface ServiceCallback<T> {

    /**
     * Receives the finished call's result; T is the whole response type.
     */
    void onResult(T object);
}
