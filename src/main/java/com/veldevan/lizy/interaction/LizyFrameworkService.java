/*
 * Bound service that exposes a Messenger to clients and dispatches their messages by their what
 * code to LizyManager. Codes 1, 2 and 4 are one-way requests; code 3 speaks and sends its result
 * back to the sender's replyTo. Unknown codes are ignored.
 */
package com.veldevan.lizy.interaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldevan.lizy.LizyManager;
import com.veldevan.lizy.VoiceMessage;
import com.veldevan.lizy.VoiceMessageGroup;
import com.veldevan.lizy.VoiceMessagesManager;
import com.veldevan.lizy.models.LizyManagerListener;

import java.util.ArrayList;

/**
 * Lizy Service
 */
public class LizyFrameworkService extends Service {

  /**
   * Target we publish for clients to send messages to IncomingHandler.
   */
  private Messenger mMessenger;

  /**
   * Handler of incoming messages from clients.
   */
  private static class IncomingHandler extends Handler {

    /**
     * This is the application context from onCreate, so the handler does not hold the service
     * itself.
     */
    private Context mContext;

    private IncomingHandler(Context context) {
      mContext = context;
    }

    @Override
    public void handleMessage(final Message msg) {
      // Read before any async work, because the listener may run after handleMessage has returned.
      final Messenger replyToMessenger = msg.replyTo;

      switch (msg.what) {
        // trip start / end question
        case 1:
          // Does nothing unless the TRIP_DETECTION group is enabled. msg.obj must be a Bundle.
          if (VoiceMessagesManager.Companion.isVoiceMessagesGroupEnabled(mContext,VoiceMessageGroup.TRIP_DETECTION)) {
            Bundle b = (Bundle) msg.obj;
            LizyManager.Companion.getInstance(mContext).tripStartEndQuestion(b);
          }
          break;
        // item missing, full message
        case 2:
          // msg.obj must be a JSON string in the shape read by MissingActivityMessageTypeAdapter.
          Gson gson = new GsonBuilder()
                  .registerTypeAdapter(MissingActivityMessage.class, new MissingActivityMessageTypeAdapter())
                  .create();
          MissingActivityMessage missingActivityMessage = gson.fromJson((String) msg.obj, MissingActivityMessage.class);

          LizyManager.Companion.getInstance(mContext).speak(VoiceMessage.ASSET_MISSING, missingActivityMessage.beaconName, missingActivityMessage.activityName, missingActivityMessage.lastKnownAddress, missingActivityMessage.lastTimeSeen);
          break;
        // item missing, short message
        case 4:
          Gson gsonShort = new GsonBuilder()
                  .registerTypeAdapter(MissingActivityMessage.class, new MissingActivityMessageTypeAdapter())
                  .create();

          // Same JSON as code 2, but only the beacon and activity names are spoken.
          MissingActivityMessage missingActivityMessageShort = gsonShort.fromJson((String) msg.obj, MissingActivityMessage.class);
          LizyManager.Companion.getInstance(mContext).speak(VoiceMessage.ASSET_MISSING_SHORT, missingActivityMessageShort.beaconName, missingActivityMessageShort.activityName);
          break;
        // speak and wait for an answer, result is sent back with what 3 and arg1 1 on success, 0 on error
        case 3:
          // arg1 equal to 1 sends msg.obj as-is; any other value puts the greeting in front. For
          // example, greeting "Hi, " and obj "ready?" gives "Hi, ready?".
          boolean skipGreeting = msg.arg1 == 1;
          String textToSpeak;
          if (skipGreeting) {
            textToSpeak = (String) msg.obj;
          } else {
            textToSpeak = LizyManager.Companion.getInstance(mContext).getGreeting() + msg.obj;
          }

          LizyManager.Companion.getInstance(mContext).speakAndWaitForAnswer(textToSpeak, new LizyManagerListener() {

            @Override
            public void lizyFinishedWithResult(ArrayList<String> results) {
              // Without a replyTo messenger the result is dropped.
              if (replyToMessenger != null) {
                Message message = Message.obtain(null, 3, 1, 0);
                message.obj = results;

                try {
                  replyToMessenger.send(message);
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
            }

            @Override
            public void lizyFinishedWithError(String errorMessage) {
              if (replyToMessenger != null) {
                Message message = Message.obtain(null, 3, 0, 0);
                message.obj = errorMessage;

                try {
                  replyToMessenger.send(message);
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
            }
          }, false);
          break;
        // Unrecognised codes fall through and do nothing.
        default:
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created with no explicit Looper, so the handler uses the thread running onCreate, which is
    // the main thread.
    mMessenger = new Messenger(new IncomingHandler(getApplicationContext()));
  }

  @Override
  public IBinder onBind(Intent intent) {
    // onBind relies on onCreate having already built the Messenger.
    return mMessenger.getBinder();
  }
}
