/*
 * Adds a card in two requests. The constructor posts the caller's JSON to the charge endpoint
 * taken from the parameters, with a long timeout. The JSON reply to that first call is extended
 * with the taxi id, phone, code and verification id, and posted to the taxi service as
 * add_rivhit_card. mRePost tells onParse which of the two replies it is handling, and
 * mVerificationId carries the id from the constructor to the second request. onBegin fires before
 * the first request.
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
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

public class RivhitCardCreate extends OkAsyncQuery {
	public interface OnCardCreateListener {
		void onBegin();
		void onSuccess();
		void onError(final ServerFails err);
	}
	
	private final OnCardCreateListener mListener;
	private boolean mTimeOut = false;
	private int mVerificationId = 0;
	/**
	 * False while the charge endpoint's reply is awaited; it turns true just before the second
	 * request, so the next onParse reads add_rivhit_card.
	 */
	private boolean mRePost = false;
	
	public RivhitCardCreate(final RivhitCustomParameter params, final JSONObject postParam, final OnCardCreateListener listener) {
		mListener = listener;
		mVerificationId = params.getId();
		addJSON(postParam);
		
		if (listener != null)
			listener.onBegin();
		
		getQuery(params.getUrl().toString(), new Config(Config.Timeout.LONG));
	}
	
	private void getReSendPostToTaxiService(final JSONObject post) throws JSONException {
		final TaxiService taxi = TaxiService.getInstance();
		final Uri uri = taxi.getServiceUri().appendQueryParameter("command", "add_rivhit_card").build();
		
		// JSONObject.put returns the same object, so the first reply itself gains these four keys
		// and becomes the second request's body.
		final JSONObject postParam = post
				.put("id_taxi", taxi.getId())
				.put("phone", Customer.getInstance().getPhone())
				.put("code", Customer.getInstance().getCode())
				.put("verification_id", mVerificationId);
		
		addJSON(postParam);
		// Set before getQuery so that the reply to this request, not the first one, is treated as
		// final.
		mRePost = true;
		getQuery(uri, new Config(Config.Timeout.LONG));
	}
	
	@Override
	protected void onParse(final ResponseBody body, final String response, final String ext, final int code) {
		if (mTimeOut || response == null) {
			mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}
		
		try {
			final JSONObject root = new JSONObject(response);
			// The first response triggers the repost; only the second reports success, when the
			// taxi service answers add_rivhit_card with status 1 and error 0.
			if (!mRePost) {
				getReSendPostToTaxiService(root);
			}
			else {
				final JSONObject reply = root.getJSONObject("add_rivhit_card");
				// Through the optInt defaults, a missing status counts as failure and a missing
				// error counts as 0, so status 2 with no error key reports getWhichOne(0).
				if (reply.optInt("status", 0) == 1 && reply.optInt("error", 0) == 0) {
					if (mListener != null)
						mListener.onSuccess();
				}
				else if (mListener != null)
					mListener.onError(ServerFails.getWhichOne(reply.optInt("error", 0)));
			}
		} catch (JSONException e) {
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}
	
	@Override
	protected void onError(final IOException e, final int code) {
		// Marks the query as failed so that any later onParse on this object reports HTTP_TIMEOUT.
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}
}
