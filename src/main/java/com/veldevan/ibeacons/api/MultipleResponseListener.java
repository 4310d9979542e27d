package com.veldevan.ibeacons.api;

/*
abstract class which helps waiting for multiple service responses
so that we just need to listen for success and fail and everything else happens automatically
use listen to register each expected response
 */
public abstract class MultipleResponseListener<T> implements ServiceCallback<ServiceResponse<T>> {

    private int mCounter = 0;

    /**
     * Call once per expected response before any result arrives; each call adds one to the pending
     * count.
     */
    public MultipleResponseListener listen(){
        mCounter ++;
        return this;
    }

    @Override
    public void onResult(ServiceResponse<T> result) {
        if(result.isSuccessful()) {
            mCounter --;
        }else {
            onError(result);
        }

        // Only successes lower the count, so this fires once every registered response has
        // succeeded, with the response just handled.
        if(mCounter == 0){
            onSuccess(result);
        }
    }

    public abstract void onSuccess(ServiceResponse<T> response);

    public abstract void onError(ServiceResponse<T> response);
}
