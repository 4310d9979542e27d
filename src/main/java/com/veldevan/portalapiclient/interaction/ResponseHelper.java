/*
 * Turns a ServiceResponse into a reply Message and sends it to the requesting client's Messenger.
 * The three send methods share one layout: what is the request code, arg1 is the success flag and
 * arg2 the from-cache flag. A success carries the result as a Gson JSON array or object in obj, or
 * carries nothing for void calls. A failure carries two error strings in the data Bundle.
 */
package com.veldevan.portalapiclient.interaction;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.veldevan.portalapiclient.ServiceError;
import com.veldevan.portalapiclient.ServiceResponse;

class ResponseHelper {
    static void sendJsonArrayResponse(int messageId, Context context, Messenger replyToMessenger, ServiceResponse response) {
        // arg1 is 1 on success and 0 on failure, and arg2 is 1 when the result came from cache;
        // for example, a cached success gives arg1=1 and arg2=1.
        Message message = Message.obtain(null, messageId, (response.isSuccessful() ? 1 : 0),
                (response.isResponseFromCache() ? 1 : 0), 0);
        message.replyTo = replyToMessenger;

        if (response.isSuccessful()) {
            Gson gson = new Gson();
            JsonElement element = gson.toJsonTree(response.getResult());
            // The result must serialize to a JSON array; getAsJsonArray throws
            // IllegalStateException for an object, primitive or null result, and then nothing is
            // sent.
            message.obj = element.getAsJsonArray();
        } else {
            message.setData(getErrorBundle(context, response));
        }

        try {
            replyToMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static void sendJsonObjectResponse(int messageId, Context context, Messenger replyToMessenger, ServiceResponse response) {
        Message message = Message.obtain(null, messageId, (response.isSuccessful() ? 1 : 0),
                (response.isResponseFromCache() ? 1 : 0), 0);
        message.replyTo = replyToMessenger;

        if (response.isSuccessful()) {
            Gson gson = new Gson();
            JsonElement element = gson.toJsonTree(response.getResult());
            // A result that does not serialize to a JSON object makes getAsJsonObject throw before
            // the send.
            message.obj = element.getAsJsonObject();
        } else {
            message.setData(getErrorBundle(context, response));
        }

        try {
            replyToMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static void sendVoidResponse(int messageId, Context context, Messenger replyToMessenger, ServiceResponse response) {
        Message message = Message.obtain(null, messageId, (response.isSuccessful() ? 1 : 0),
                (response.isResponseFromCache() ? 1 : 0), 0);
        message.replyTo = replyToMessenger;

        // Void replies carry no obj; on failure they carry only the error Bundle.
        if (!response.isSuccessful()) {
            message.setData(getErrorBundle(context, response));
        }

        try {
            replyToMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static Bundle getErrorBundle(Context context, ServiceResponse response) {
        Bundle bundle = new Bundle();
        bundle.putString("MSG_ERROR_MESSAGE", response.getErrorMessage());
        // The error code is mapped to an int that is used as a string resource id, so the Bundle
        // holds both the server's own message and a localized one.
        int errorMessageId = ServiceError.getErrorMessage(response.getErrorCode());
        bundle.putString("MSG_ERROR_MESSAGE_FROM_CODE", context.getString(errorMessageId));
        return bundle;
    }
}
