/*
 * Deprecated form of the pay_order request that treats a returned payment url as success. The
 * constructor builds the query from TaxiService and Customer and passes the built Uri to getQuery.
 * onParse turns the reply into onSuccess with the url or onError with a mapped failure. onError
 * sets mTimeOut so that a later onParse reports a timeout.
 */
package org.ta.easy.queries.payment;

import android.util.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

@Deprecated
public class PayOrderAzerbaijan extends OkAsyncQuery
{
	public interface OnPayListener
	{
		void onSuccess(String url);

		void onError(ServerFails type);
	}

	private final OnPayListener mListener;

	/**
	 * Raised by onError so that onParse no longer trusts the result.
	 */
	private boolean mTimeOut = false;

	public PayOrderAzerbaijan(int id_order, OnPayListener listener)
	{
		mListener = listener;
		TaxiService service = TaxiService.getInstance();

		getQuery(service.getServiceUri()
				.appendQueryParameter("command", "pay_order")
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode())
				.appendQueryParameter("id_taxi", String.valueOf(service.getId()))
				.appendQueryParameter("id_order", String.valueOf(id_order))
				.build());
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

			int errCode = payOrder.optInt("error", 0);
			// Without a default, optString yields an empty string when url is absent, so an absent
			// url and an empty url both reach the error branch.
			String url = payOrder.optString("url");

			if (mListener != null)
			{
				// Here the url alone decides success; the status field is not read, and error code
				// 0 is used when the server sends none.
				if (url == null || url.isEmpty())
					mListener.onError(ServerFails.getWhichOne(errCode));
				else
					mListener.onSuccess(url);
			}
		}
		catch (JSONException e)
		{
			// Malformed JSON or a missing pay_order object is logged and reported as SERVER_ERROR.
			Log.e(TAG, e.toString());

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
