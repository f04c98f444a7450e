/*
 * Checks with the taxi service whether the customer has a default card. It sends a GET with
 * check_default_card and the taxi id, phone and code, and reports the outcome to a listener.
 * onCheck fires from the constructor before the request starts. onParse maps a negative status to
 * onError through ServerFails.getWhichOne, status 1 to onSuccess and status 2 to onCardEmpty. An
 * IOException sets mTimeOut so that any later onParse reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CardAvailable extends OkAsyncQuery {
	public interface OnCardAvailableListener {
		void onCheck();
		void onSuccess();
		void onCardEmpty();
		void onError(final ServerFails err);
	}
	
	private final OnCardAvailableListener mListener;
	private boolean mTimeOut = false;
	
	public CardAvailable(final OnCardAvailableListener listener) {
		mListener = listener;
		
		final TaxiService taxi = TaxiService.getInstance();
		final Uri uri = taxi.getServiceUri()
				.appendQueryParameter("command", "check_default_card")
				.appendQueryParameter("id_taxi", String.valueOf(taxi.getId()))
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode()).build();
		
		if (listener != null)
			listener.onCheck();
		
		getQuery(uri);
	}
	
	@Override
	protected void onParse(final ResponseBody body, final String response, final String ext, final int code) {
		if (mTimeOut || response == null) {
			mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}
		
		try {
			final JSONObject root = new JSONObject(response);
			// A missing or null section returns without any callback.
			if (!root.has("check_default_card") || root.isNull("check_default_card"))
				return;
			
			final JSONObject object = root.getJSONObject("check_default_card");
			final int status = object.getInt("status");
			if (status < 0) {
				// getInt throws when error is absent, so a negative status without an error key
				// ends in the catch as SERVER_ERROR.
				final int error = object.getInt("error");
				if (mListener != null)
					mListener.onError(ServerFails.getWhichOne(error));
				return;
			}
			
			// Statuses other than 1 and 2 that are not negative pass silently.
			switch (status) {
				case 1:
					if (mListener != null)
						mListener.onSuccess();
					break;
				
				case 2:
					if (mListener != null)
						mListener.onCardEmpty();
					break;
			}
		} catch (JSONException e) {
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}
	
	@Override
	protected void onError(final IOException e, final int code) {
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}
}
