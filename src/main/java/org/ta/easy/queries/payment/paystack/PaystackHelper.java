/*
 * Drives a Paystack payment for one order from an Activity. initPay stores the listener and starts
 * a PayOrder. A completed payment gives onComplete. When card entry is needed, the card parameters
 * get the response token and ViewPayCard is started for a result. Errors end in onPaymentFailed.
 * The hosting Activity has to forward its result to onActivityResult, which turns the card
 * screen's outcome into onComplete or onPaymentFailed.
 */
package org.ta.easy.queries.payment.paystack;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.queries.api.utils.ServerFails;

public class PaystackHelper extends ContextWrapper
{
	public interface OnPaystackListener
	{
		void onProgress();

		void onComplete();

		void onPaymentFailed();
	}

	private final Activity mParent;
	private OnPaystackListener mListener;

	private String responseToken = "";

	public PaystackHelper(Activity base, String responseToken)
	{
		// The wrapper uses the application context, while the Activity is kept in mParent because
		// starting an activity for a result needs it.
		super(base.getApplicationContext());

		mParent = base;
		this.responseToken = responseToken;
	}

	/**
	 * The anonymous listener reads the mListener field, so a later initPay call also redirects
	 * callbacks of an earlier PayOrder to the new listener.
	 */
	public void initPay(int id_order, OnPaystackListener listener)
	{
		mListener = listener;

		new PayOrder(id_order, getListener());
	}

	public String getResponseToken()
	{
		return responseToken;
	}

	private PayOrder.OnPayListener getListener()
	{
		return new PayOrder.OnPayListener()
		{
			// onProgress is sent before the card screen opens, and the token is added here because
			// update never sets it.
			@Override
			public void onCardEmpty(PaystackCustomParameter parameter)
			{
				if (mListener != null)
					mListener.onProgress();

				parameter.setToken(getResponseToken());

				callCard(parameter);
			}

			@Override
			public void onSuccess(boolean is_evaluated)
			{
				if (mListener != null)
					mListener.onComplete();
			}

			@Override
			public void onError(ServerFails type)
			{
				type.getWhichOne(PaystackHelper.this.getBaseContext());

				if (mListener != null)
					mListener.onPaymentFailed();
			}
		};
	}

	private void callCard(PaystackCustomParameter parameter)
	{
		if (mParent != null)
		{
			Intent intent = new Intent(this, ViewPayCard.class);
			intent.putExtra("THIS_IS_OUR_PAYSTACK_REQ", parameter);
			// The request code PAYSTACK_CODE_OK is the value onActivityResult later matches to
			// recognise this screen's result.
			mParent.startActivityForResult(intent, ViewPayCard.PAYSTACK_CODE_OK);
		}
	}

	public void onActivityResult(int requestCode, Intent data)
	{
		if (requestCode == ViewPayCard.PAYSTACK_CODE_OK)
		{
			// A cancelled card screen may return no result intent, or one without the
			// PayCardActivityResult key: both count as a failed payment.
			Bundle extras = data != null ? data.getExtras() : null;
			if (extras != null && extras.getBoolean("PayCardActivityResult"))
			{
				if (mListener != null)
					mListener.onComplete();
			}
			else
			{
				if (mListener != null)
					mListener.onPaymentFailed();
			}
		}
	}
}
