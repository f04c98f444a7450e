/*
 * Fetches a payment token for the current customer and taxi service with the get_payment_token
 * command. The constructor issues the query. onParse expects a payment_token object whose status
 * decides between delivering the token and reporting a mapped error. onError marks mTimeOut so
 * that a later onParse reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.payment;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PaymentsToken extends OkAsyncQuery
{
	public interface OnPaymentTokenListener
	{
		void onSuccess(String token);

		void onError(ServerFails errorType);
	}

	private final OnPaymentTokenListener mListener;

	private boolean mTimeOut = false;

	public PaymentsToken(OnPaymentTokenListener braintreePaymentTokenListener)
	{
		mListener = braintreePaymentTokenListener;

		TaxiService service = TaxiService.getInstance();

		getQuery(service.getServiceUri()
				.appendQueryParameter("command", "get_payment_token")
				.appendQueryParameter("id_taxi", String.valueOf(service.getId()))
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode())
				.build());
	}

	@Override
	protected void onParse(ResponseBody responseBody, String result, String ext, int code)
	{
		if (mTimeOut || result == null)
		{
			mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}

		try
		{
			JSONObject json = new JSONObject(result);
			// A missing or null payment_token object is treated as a server error rather than
			// parsed.
			if (!json.isNull("payment_token"))
			{
				json = json.getJSONObject("payment_token");
				int statusCode = json.getInt("status");
				// Only a negative status is a failure, and zero or positive means the token field
				// is read. Example: status -1 with error 5 goes to ServerFails.getWhichOne(5).
				if (statusCode < 0)
				{
					final int errCode = json.getInt("error");
					if (mListener != null)
						mListener.onError(ServerFails.getWhichOne(errCode));
				}
				else
					mListener.onSuccess(json.getString("token"));
			}
			else
			{
				if (mListener != null)
					mListener.onError(ServerFails.SERVER_ERROR);
			}
		}
		catch (JSONException e)
		{
			// A missing status, error or token field makes getInt or getString throw, so it ends
			// here as SERVER_ERROR.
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
