/*
 * Receives log entries from other components through a Messenger: onCreate wraps a main-looper
 * handler in it, onBind hands out its binder, and each message of the log kind whose obj is a
 * LogParameters goes to writeEntry. writeEntry formats one timestamped line, sends it to logcat
 * and appends it to the file of the entry's own day. Any other message falls to the default
 * Handler behaviour.
 */
package com.veldevan.log.interaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.veldevan.common.SharedConstants;
import com.veldevan.common.models.LogParameters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Bound log service that LogHelper reaches by name: each MSG_LOG_ENTRY (obj LogParameters) is
 * appended as one line to filesDir/logs/log_yyyy-MM-dd.txt.
 */
public class LogFrameworkService extends Service {

    private Messenger mMessenger;

    /**
     * Static and holding only the application context, so the handler does not keep a reference to
     * the service.
     */
    private static class IncomingHandler extends Handler {
        private final Context mContext;

        private IncomingHandler(Context context) {
            // Bound to the main looper, so entries are written one at a time in arrival order.
            super(Looper.getMainLooper());
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SharedConstants.MSG_LOG_ENTRY && msg.obj instanceof LogParameters) {
                writeEntry(mContext, (LogParameters) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    static void writeEntry(Context context, LogParameters parameters) {
        // The same date picks both the time stamp and the file, so an entry dated just before
        // midnight goes into that day's file even when written later.
        Date date = parameters.getDate() != null ? parameters.getDate() : new Date();
        // A null group or body prints as the word null.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date)
                + " [" + parameters.getGroup() + "] " + parameters.getBody();
        Timber.tag("LogFramework").i(line);
        File dir = new File(context.getFilesDir(), "logs");
        // When the folder cannot be made, the entry is dropped after the logcat line above.
        if (!dir.exists() && !dir.mkdirs()) return;
        File file = new File(dir, "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + ".txt");
        // The true flag appends; the try-with-resources closes the writer on success and on
        // failure.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            Timber.e(e, "Log entry not written");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(new IncomingHandler(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
