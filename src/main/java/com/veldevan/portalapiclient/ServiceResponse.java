/*
 * Wraps a service call's result with a flag for whether it came from cache, plus an error code and
 * message; success means the code is NO_ERROR.
 */
package com.veldevan.portalapiclient;

public class ServiceResponse<T> {
    private T mResult;
    private boolean mIsResponseFromCache;
    private ServiceError mError;
    private String mErrorMessage;

    public ServiceResponse(T result, boolean isResponseFromCache,
                           ServiceError error, String errorMessage) {
        mResult = result;
        mIsResponseFromCache = isResponseFromCache;
        mError = error;
        mErrorMessage = errorMessage;
    }

    /**
     * Error-only form: the result stays null and the cache flag stays false.
     */
    public ServiceResponse(ServiceError error, String errorMessage) {
        mError = error;
        mErrorMessage = errorMessage;
    }

    public T getResult() {
        return mResult;
    }

    public ServiceError getErrorCode() {
        return mError;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isSuccessful() {
        // A null error code counts as unsuccessful.
        return mError == ServiceError.NO_ERROR;
    }

    public boolean isResponseFromCache() {
        return mIsResponseFromCache;
    }
}
