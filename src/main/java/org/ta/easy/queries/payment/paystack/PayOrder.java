/*
 * Sends the pay_order request for the Paystack flow, started by PaystackHelper in the same
 * package. The constructor issues the query. onParse reads the pay_order object and has three
 * outcomes: it confirms a completed payment, hands card-entry parameters to onCardEmpty when
 * payment is not complete, or maps the error code. onError sets mTimeOut so that a later onParse
 * reports a timeout.
 */
package org.ta.easy.queries.payment.paystack;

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
		void onCardEmpty(PaystackCustomParameter parameter);

		void onSuccess(boolean is_evaluated);

		void onError(ServerFails type);
	}

	private final OnPayListener mListener;

	private boolean mTimeOut = false;

	/**
	 * Package-private, so only code in this package, such as PaystackHelper, can start this
	 * request.
	 */
	PayOrder(int id_order, OnPayListener listener)
	{
		mListener = listener;
		TaxiService service = TaxiService.getInstance();

		final Uri uri = service.getServiceUri()
				.appendQueryParameter("command", "pay_order")
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode())
				.appendQueryParameter("id_taxi", String.valueOf(service.getId()))
				.appendQueryParameter("id_order", String.valueOf(id_order))
				.build();

		getQuery(uri.toString());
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
			// Parsing happens only when a listener exists, so with a null listener even a
			// malformed reply produces no callback.
			if (mListener != null)
			{
				JSONObject payOrder = new JSONObject(result).getJSONObject("pay_order");

				int status = payOrder.optInt("status", 0);
				int errCode = payOrder.optInt("error", 0);
				boolean evaluate = payOrder.optBoolean("evaluate", true);

				// Status 1 means the order was accepted. The complete flag, false by default, then
				// decides whether it is already paid or still needs a card. In the card case the
				// data object is required, and its absence throws into the SERVER_ERROR branch.
				if (status == 1)
				{
					if (payOrder.optBoolean("complete", false))
						mListener.onSuccess(evaluate);
					else
					{
						mListener.onCardEmpty(new PaystackCustomParameter(payOrder.getJSONObject("data")));
					}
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
