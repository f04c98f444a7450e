// Stand-in for the Toasty library: error and info toasts. Written for this project from its call
// sites; a plain android.widget.Toast (the real ones differ only in look).
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes toasts; the caller shows them.
 */
public final class Toasty {

    private Toasty() {
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * A null message (an exception without one) shows an empty toast, as a device's TextView does.
     */
    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message == null ? "" : message, duration);
    }

    public static Toast error(Context context, int message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, int message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
