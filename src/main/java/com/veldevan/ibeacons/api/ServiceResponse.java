/*
 * Wraps one service call outcome: a result or an error code with optional message text, plus
 * whether the data came from cache. Callers check isSuccessful before using getResult, and use
 * getErrorText for display.
 */
package com.veldevan.ibeacons.api;

import android.content.Context;
import android.text.TextUtils;

public class ServiceResponse<T> {

    private T mResult;
    private ServiceError mError;
    private String mErrorMessage;
    private boolean mIsResponseFromCache;


    public ServiceResponse(T result,boolean isResponseFromCache,ServiceError error,String errorMessage){
        mResult = result;
        mIsResponseFromCache = isResponseFromCache;
        mError = error;
        mErrorMessage = errorMessage;
    }

    /**
     * Error-only form: the result stays null and the cache flag stays false.
     */
    ServiceResponse(ServiceError error,String errorMessage){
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

    /**
     * Only NO_ERROR counts as success, so a null error code reports failure.
     */
    public boolean isSuccessful(){
        return (mError == ServiceError.NO_ERROR);
    }

    public boolean isResponseFromCache(){
        return mIsResponseFromCache;
    }

    /**
     * An explicit message wins. If it is null or empty, the text comes from the error code's
     * resource, which throws when the code is null.
     */
    public String getErrorText(Context context){
        String errorMessage = getErrorMessage();
        return TextUtils.isEmpty(errorMessage) ? context.getString(ServiceError.getErrorMessage(getErrorCode())) : errorMessage;
    }


}
