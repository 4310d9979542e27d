// Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves: styled toasts
// over android.widget.Toast. Written from its callers (diagnostics, dfu, utils/Extensions).
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/** Builds toasts of a kind (error, info, success); the caller shows them. */
public final class Toasty {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private Toasty() {
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast info(Context context, @StringRes int message, int duration) {
        return info(context, context.getString(message), duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    private static Toast make(Context context, CharSequence message, int duration) {
        // A plain text toast: since Android 11 custom toast views are not shown from the
        // background, and the text is what the user needs.
        return Toast.makeText(context, message, duration);
    }
}
