package org.ta.easy.queries.api.utils;

import android.content.Context;
import android.widget.Toast;

import org.ta.easy.R;

/**
 * Why a query failed. The queries hand one of these to their listeners; the screens report it to
 * the user through getWhichOne(Context).
 */
public enum ServerFails {
    SERVER_ERROR(R.string.server_fails_server_error),
    HTTP_TIMEOUT(R.string.server_fails_http_timeout),
    HTTP_OTHER(R.string.server_fails_http_other),
    NONE(R.string.server_fails_none),
    ZERO_RESULTS(R.string.server_fails_zero_results),
    PARSE_FIELDS(R.string.server_fails_parse_fields),
    NOT_AUTHORIZED(R.string.server_fails_not_authorized),
    ORDER_NOT_FOUND(R.string.server_fails_order_not_found),
    PAYMENT_REFUSED(R.string.server_fails_payment_refused),
    CARD_NOT_FOUND(R.string.server_fails_card_not_found);

    /**
     * A string resource id, read into text only once a context is at hand in getWhichOne(Context).
     */
    private final int mMessage;

    ServerFails(int message) {
        mMessage = message;
    }

    /**
     * Maps the "error" number of a failed dispatch reply: 1 the phone and code were not accepted,
     * 2 no such order, 3 the payment was refused, 4 no card is bound. Any other number, 0
     * included, is a plain server error.
     */
    public static ServerFails getWhichOne(int errorCode) {
        switch (errorCode) {
            case 1:
                return NOT_AUTHORIZED;
            case 2:
                return ORDER_NOT_FOUND;
            case 3:
                return PAYMENT_REFUSED;
            case 4:
                return CARD_NOT_FOUND;
            // Zero, negative and unknown numbers all land here, so a new server code is shown as a
            // plain server error rather than failing.
            default:
                return SERVER_ERROR;
        }
    }

    /**
     * Shows the failure's message as a toast and returns that message. Works with any context,
     * an application context included, when called on the main thread.
     */
    public String getWhichOne(Context context) {
        String message = context.getString(mMessage);
        // Toast.show needs a thread with a Looper, normally the main thread. The text is returned
        // as well, so callers can log or show it again.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        return message;
    }
}
