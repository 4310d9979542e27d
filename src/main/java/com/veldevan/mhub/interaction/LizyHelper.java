/*
 * Sends speech requests to a bound messenger service named LizyFrameworkService. Each public call
 * first goes through queueIfNotBound. Until the connection exists, the call is kept as a Runnable,
 * a bind starts unless one is under way, and onServiceConnected runs the kept Runnables once
 * bound. Only speakAndWaitForAnswer sets a reply handler, which hands the recognised sentences or
 * the error text to its Listener. unbindLizyFramework also drops calls still waiting.
 */
package com.veldevan.mhub.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.GsonBuilder;
import com.veldevan.lizy.interaction.MissingActivityMessage;
import com.veldevan.lizy.interaction.MissingActivityMessageTypeAdapter;

import java.util.ArrayList;

/**
 * Helper for the Lizy (voice) framework service: binds it, queues calls until bound.
 * Codes: 1 trip start/end question, 2 asset missing, 3 speak and wait for an answer,
 * 4 asset missing (short).
 */
public class LizyHelper {

    /**
     * Request codes; MSG_SPEAK_AND_WAIT is also the only code the reply handler acts on.
     */
    private static final int MSG_START_END_QUESTION = 1;
    private static final int MSG_SPEAK_MISSING_ASSET = 2;
    private static final int MSG_SPEAK_AND_WAIT = 3;
    private static final int MSG_SPEAK_MISSING_ASSET_SHORT = 4;

    private Context mContext;
    private Messenger mService;
    private boolean mBound;
    private boolean binds;
    /**
     * Calls waiting for the connection, kept in arrival order.
     */
    private ArrayList<Runnable> mPending;

    public interface Listener {
        void lizyFinishedWithResult(ArrayList<String> sentences);

        void lizyFinishedWithError(String errorMessage);
    }

    public LizyHelper(Context context) {
        mContext = context;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            binds = false;
            // Replays from a copy after clearing the list. mBound is already true here, so each
            // call sends at once.
            if (mPending != null && mPending.size() > 0) {
                ArrayList<Runnable> pending = new ArrayList<>(mPending);
                mPending.clear();
                for (Runnable call : pending) {
                    call.run();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
            binds = false;
        }
    };

    public void bindLizyFramework() {
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), "com.veldevan.lizy.interaction.LizyFrameworkService");
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set before the connection arrives, so calls made meanwhile only queue.
        binds = true;
    }

    public void unbindLizyFramework() {
        if (mBound || binds) {
            mContext.unbindService(mConnection);
            mBound = false;
            binds = false;
            // Waiting calls are dropped, so nothing queued before an unbind is sent later.
            if (mPending != null) mPending.clear();
        }
    }

    /**
     * Sends now when bound, else queues the call (binding if no bind is under way).
     */
    private boolean queueIfNotBound(Runnable call) {
        // Returns true when the call was queued; the caller then returns, and the Runnable calls
        // it again once bound.
        if (mBound) return false;
        if (!binds) bindLizyFramework();
        if (mPending == null) mPending = new ArrayList<>();
        mPending.add(call);
        return true;
    }

    private void send(Message message) {
        try {
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void tripStartEndQuestion(final Bundle bundle) {
        if (queueIfNotBound(() -> tripStartEndQuestion(bundle))) return;
        Message msg = Message.obtain(null, MSG_START_END_QUESTION);
        msg.obj = bundle;
        send(msg);
    }

    public void speakAssetMissing(final MissingActivityMessage message) {
        // Both variants send the same JSON body and differ only in the request code.
        speakAssetMissing(message, MSG_SPEAK_MISSING_ASSET);
    }

    public void speakAssetMissingShort(final MissingActivityMessage message) {
        speakAssetMissing(message, MSG_SPEAK_MISSING_ASSET_SHORT);
    }

    private void speakAssetMissing(final MissingActivityMessage message, final int what) {
        if (queueIfNotBound(() -> speakAssetMissing(message, what))) return;
        Message msg = Message.obtain(null, what);
        // Serialised with its own type adapter and sent as JSON text.
        msg.obj = new GsonBuilder()
                .registerTypeAdapter(MissingActivityMessage.class, new MissingActivityMessageTypeAdapter())
                .create().toJson(message, MissingActivityMessage.class);
        send(msg);
    }

    /**
     * Speaks the question (after a greeting unless skipGreeting) and listens; the listener gets
     * the recognised sentences or the error.
     */
    public void speakAndWaitForAnswer(final String question, final boolean skipGreeting, final Listener listener) {
        if (queueIfNotBound(() -> speakAndWaitForAnswer(question, skipGreeting, listener))) return;
        // arg1 carries skipGreeting as 1 or 0.
        Message msg = Message.obtain(null, MSG_SPEAK_AND_WAIT, skipGreeting ? 1 : 0, 0);
        msg.obj = question;
        // The handler uses the calling thread's Looper, so the answer is delivered on that thread.
        msg.replyTo = new Messenger(new IncomingHandler(listener));
        send(msg);
    }

    private static class IncomingHandler extends Handler {
        private final Listener mListener;

        private IncomingHandler(Listener listener) {
            mListener = listener;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Other codes, or a missing listener, go to the default Handler, whose handleMessage
            // does nothing.
            if (msg.what != MSG_SPEAK_AND_WAIT || mListener == null) {
                super.handleMessage(msg);
                return;
            }
            // arg1 1 means obj holds the list of sentences; any other value means obj holds the
            // error text.
            if (msg.arg1 == 1) {
                mListener.lizyFinishedWithResult((ArrayList<String>) msg.obj);
            } else {
                mListener.lizyFinishedWithError((String) msg.obj);
            }
        }
    }
}
