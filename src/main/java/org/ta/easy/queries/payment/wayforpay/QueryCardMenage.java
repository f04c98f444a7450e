/*
 * Sends one card command to the company's service URI and turns the reply into one success or
 * error callback. The constructor builds the body from the options and starts the request at once,
 * so the listener must be given up front. onParse reads the reply object named by the same command
 * string that was sent. onError sets a flag that makes onParse report a timeout instead of reading
 * a reply.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Makes one saved card the default, or deletes it. Like QueryCards, the command travels in the
 * JSON body, with the card's id as id_card.
 */
public class QueryCardMenage extends OkAsyncQuery {
	public enum Action {
		DEFAULT,
		DELETE
	}

	public interface OnWfpSetDefaultListener {
		void onSuccess();
		void onError(final Exception e);
	}

	private final OnWfpSetDefaultListener mListener;
	private final String mCommand;
	/**
	 * Set only by onError; once true, onParse reports a timeout whatever the response holds.
	 */
	private boolean mTimeOut = false;

	public QueryCardMenage(final Options options, final int cardId, final Action action, final OnWfpSetDefaultListener listener) {
		mListener = listener;
		// Any action but DELETE, DEFAULT included, sends set_default_card; this string also picks
		// the reply object in onParse.
		mCommand = action == Action.DELETE ? "delete_card" : "set_default_card";

		final Uri.Builder builder = options.getService().getServiceUri();
		final JSONObject post = new JSONObject();
		try {
			post
					.put("command", mCommand)
					.put("id_taxi", String.valueOf(options.getService().getId()))
					.put("phone", options.getClient().getPhone())
					.put("code", options.getClient().getCode())
					.put("id_card", cardId);
		} catch (JSONException e) {
			e.fillInStackTrace();
		}

		addJSON(post);
		getQuery(builder.build().toString(), new Config(Config.Timeout.LONG));
	}

	@Override
	protected void onParse(final ResponseBody body, final String response, final String ext, final int code) {
		if (mTimeOut || response == null) {
			if (mListener != null) {
				mListener.onError(new Exception("Timeout exception."));
			}
			return;
		}

		try {
			// The reply sits under the command's own name; status 1 with error 0 is the only success.
			final JSONObject object = new JSONObject(response).getJSONObject(mCommand);
			// A missing status or error counts as 0, so {"status":1} alone succeeds and a reply
			// without status fails.
			final int status = object.optInt("status", 0);
			final int error = object.optInt("error", 0);

			if (mListener != null) {
				if (status == 1 && error == 0) {
					mListener.onSuccess();
				} else {
					mListener.onError(new Exception(object.optString("error_data", "Error or something happens")));
				}
			}
		} catch (JSONException e) {
			// Reached when the reply is not JSON or has no object under the command's name.
			if (mListener != null) {
				mListener.onError(new Exception("Error or something happens"));
			}
		}
	}

	@Override
	public void onError(final IOException e, final int code) {
		mTimeOut = true;
		if (mListener != null) {
			// For example, code 500 with message "x" gives "Code: 500 Message: x".
			mListener.onError(new Exception(String.format("Code: %s Message: %s", code, e.getMessage())));
		}
	}
}
