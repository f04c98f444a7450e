/*
 * Fetches the customer's saved cards. It posts a JSON body with command get_cards, the taxi id,
 * phone and code to the service URI taken from the Options, with a long timeout, and turns the
 * data array of the get_cards section into a list of Cards. Failures reach the listener as plain
 * Exceptions: a transport failure carries its HTTP code and message, a server failure carries the
 * error_data text, and a parse failure carries a generic message.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Cards;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

public class QueryCards extends OkAsyncQuery {
	public interface OnWfpCardsListener {
		void onSuccess(final List<Cards> array);
		void onError(final Exception e);
	}
	
	private final OnWfpCardsListener mListener;
	private boolean mTimeOut = false;
	
	public QueryCards(final Options options, final OnWfpCardsListener listener) {
		mListener = listener;
		
		final Uri.Builder builder = options.getService().getServiceUri();
		// The command travels in the POST body rather than as a query parameter, so the URI is the
		// bare service address.
		final JSONObject post = onPostBuild(
				options.getService().getId(),
				options.getClient().getPhone(),
				options.getClient().getCode());
		
		addJSON(post);
		getQuery(builder.build().toString(), new Config(Config.Timeout.LONG));
	}
	
	@Override
	protected void onParse(final ResponseBody body, final String response, final String ext, final int code) {
		Log.e("dflf943ifgk34", String.valueOf(response));
		if (mTimeOut || response == null) {
			if (mListener != null) {
				mListener.onError(new Exception("Timeout exception."));
			}
			return;
		}
		
		try {
			final JSONObject root = new JSONObject(response);
			// A missing or null section returns without calling the listener.
			if (!root.has("get_cards") || root.isNull("get_cards"))
				return;
			
			final JSONObject object = root.getJSONObject("get_cards");
			final int error = object.optInt("error", 0);
			// Success needs status 1 and error 0, and both default to success when they are
			// absent. A failed status goes to onError with the server's message; a success
			// without data produces no callback.
			final boolean status = object.optInt("status", 1) == 1 && error == 0;
			
			if (status && object.has("data") && !object.isNull("data")) {
				final List<Cards> array = new ArrayList<>();
				final JSONArray data = object.getJSONArray("data");
				// Each element must be an object; a non-object element throws JSONException, and
				// the whole list is dropped in favour of the generic error.
				for (int i = 0; i < data.length(); i++) {
					array.add(new Cards(data.getJSONObject(i)));
				}
				
				if (mListener != null) {
					mListener.onSuccess(array);
				}
			}
			else if (!status && mListener != null) {
				mListener.onError(new Exception(object.optString("error_data", "Error or something happens")));
			}
		} catch (JSONException e) {
			if (mListener != null) {
				mListener.onError(new Exception("Error or something happens"));
			}
		}
	}
	
	@Override
	public void onError(final IOException e, final int code) {
		// Marks the query as failed so that a later onParse reports the timeout message instead of
		// parsing.
		mTimeOut = true;
		if (mListener != null) {
			// For example, code 404 with message "x" produces "Code: 404 Message: x".
			mListener.onError(new Exception(String.format("Code: %s Message: %s", code, e.getMessage())));
		}
	}
	
	/**
	 * param[0] is the phone and param[1] the code, and the id is sent as a string; if a put
	 * throws, the JSON built so far is still returned.
	 */
	private JSONObject onPostBuild(final int id, final String ...param) {
		final JSONObject json = new JSONObject();
		try {
			json
					.put("command", "get_cards")
					.put("id_taxi", String.valueOf(id))
					.put("phone", param[0])
					.put("code", param[1]);
		} catch (JSONException e) {
			e.fillInStackTrace();
		}
		
		return json;
	}
}
