package com.veldevan.portalapiclient;

/**
 * Callback used to send the response of a portal call; the same shape as the beacon
 * framework's callback, which it extends.
 *
 * @param <T> type of the result
 */
public interface ServiceCallback<T> extends com.veldevan.ibeacons.api.ServiceCallback<T> {
}
