/*
 * Sends a pay_order request for one order and reports the outcome through OnPayListener. The
 * constructor builds the query from the shared TaxiService and Customer instances and passes it to
 * getQuery. The reply is handled in onParse. A transport failure arrives in onError, which also
 * sets mTimeOut so that a later onParse reports a timeout instead of parsing.
 */
package org.ta.easy.queries.payment;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PayOrder extends OkAsyncQuery
{
	public interface OnPayListener
	{
		void onSuccess(boolean is_evaluated);

		void onWeb(String url);

		void onError(ServerFails type);
	}

	private final OnPayListener mListener;

	/**
	 * Set only by onError; once true, onParse ignores any body and reports HTTP_TIMEOUT.
	 */
	private boolean mTimeOut = false;

	public PayOrder(int id_order, String nonce, OnPayListener listener)
	{
		mListener = listener;
		TaxiService service = TaxiService.getInstance();

		Uri.Builder builder = service.getServiceUri()
				.appendQueryParameter("command", "pay_order")
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode())
				.appendQueryParameter("id_taxi", String.valueOf(service.getId()))
				.appendQueryParameter("id_order", String.valueOf(id_order));

		// The nonce is optional: with null, the request carries no nonce parameter at all.
		if (nonce != null)
			builder.appendQueryParameter("nonce", nonce);

		getQuery(builder.build().toString());
	}

	@Override
	protected void onParse(ResponseBody responseBody, String result, String ext, int code)
	{
		if (mTimeOut || result == null)
		{
			if (mListener != null)
				mListener.onError(ServerFails.HTTP_TIMEOUT);

			return;
		}

		try
		{
			JSONObject payOrder = new JSONObject(result).getJSONObject("pay_order");

			int status = payOrder.optInt("status", 0);
			int errCode = payOrder.optInt("error", 0);
			// A missing evaluate flag counts as true, and a missing url becomes an empty string.
			boolean evaluate = payOrder.optBoolean("evaluate", true);
			String web = payOrder.optString("url", "");

			if (mListener != null)
			{
				// Success needs status 1 or a non-empty url, and then both callbacks fire,
				// onSuccess first and onWeb second, even when web is empty. Otherwise the error
				// code, 0 if absent, is mapped by ServerFails.getWhichOne.
				if (status == 1 || (web != null && !web.isEmpty()))
				{
					mListener.onSuccess(evaluate);
					mListener.onWeb(web);
				}
				else
					mListener.onError(ServerFails.getWhichOne(errCode));
			}
		}
		catch (JSONException e)
		{
			if (mListener != null)
				mListener.onError(ServerFails.SERVER_ERROR);
		}
	}

	@Override
	public void onError(IOException e, int code)
	{
		mTimeOut = true;

		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}
}
