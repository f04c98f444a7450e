/*
 * Asks the taxi service whether the customer has a stored card. It sends a GET with command
 * get_rivhit_card plus the taxi id, phone and code, and turns the JSON reply into listener
 * callbacks. The constructor calls onCheck before the request starts, so the listener hears of the
 * check before any reply. onParse maps a negative status to onError with the server's error code,
 * status 1 to onSuccess and status 2 to onCardEmpty. A transport failure sets mTimeOut, so any
 * later onParse reports a timeout instead of parsing.
 */
package org.ta.easy.queries.payment.rivhit;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class RivhitCardAvailable extends OkAsyncQuery {
	public interface OnCardAvailableListener {
		void onCheck();
		void onSuccess();
		void onCardEmpty(RivhitCustomParameter params);
		void onError(final ServerFails err);
	}
	
	private final OnCardAvailableListener mListener;
	/**
	 * Set only by onError; once true, onParse reports HTTP_TIMEOUT without reading the body.
	 */
	private boolean mTimeOut = false;
	
	public RivhitCardAvailable(final OnCardAvailableListener listener) {
		mListener = listener;
		
		final TaxiService taxi = TaxiService.getInstance();
		final Uri uri = taxi.getServiceUri()
				.appendQueryParameter("command", "get_rivhit_card")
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
			// A missing or null section ends parsing with no callback, so the listener may hear
			// nothing after onCheck.
			if (!root.has("get_rivhit_card") || root.isNull("get_rivhit_card"))
				return;
			
			final JSONObject object = root.getJSONObject("get_rivhit_card");
			final int status = object.getInt("status");
			if (status < 0) {
				final int error = object.getInt("error");
				if (mListener != null)
					mListener.onError(ServerFails.getWhichOne(error));
				return;
			}
			
			// A non-negative status other than 1 or 2, such as 0, produces no callback.
			switch (status) {
				case 1:
					if (mListener != null)
						mListener.onSuccess();
					break;
				
				case 2:
					if (mListener != null)
						mListener.onCardEmpty(new RivhitCustomParameter(object));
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
