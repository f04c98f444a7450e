/*
 * Parcelable holder for what the Paystack card screen needs: access code, token, reference and
 * authorization url. PayOrder fills it from the server's data object through update, and
 * PaystackHelper adds the token with setToken. The object then travels to the card activity inside
 * an Intent, so the read order in the Parcel constructor must match the write order in
 * writeToParcel.
 */
package org.ta.easy.queries.payment.paystack;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PaystackCustomParameter implements Parcelable
{
	public static final Creator<PaystackCustomParameter> CREATOR = new Creator<PaystackCustomParameter>()
	{
		@Override
		public PaystackCustomParameter createFromParcel(final Parcel source)
		{
			return new PaystackCustomParameter(source);
		}

		@Override
		public PaystackCustomParameter[] newArray(final int size)
		{
			return new PaystackCustomParameter[size];
		}
	};

	private String $access_code = "";
	private String $token = "";
	private String $reference = "";
	/**
	 * Unlike the other three fields it has no empty default, so it stays null until update runs.
	 */
	private String $auth_url;

	public PaystackCustomParameter()
	{
	}

	protected PaystackCustomParameter(final Parcel in)
	{
		$access_code = in.readString();
		$token = in.readString();
		$reference = in.readString();
		$auth_url = in.readString();
	}

	public PaystackCustomParameter(final JSONObject json)
	{
		update(json);
	}

	/**
	 * Null JSON leaves every field untouched, and the token is never set here, only by setToken.
	 * Absent keys become empty strings.
	 */
	public void update(final JSONObject json)
	{
		if (json != null)
		{
			$access_code = json.optString("access_code");
			$auth_url = json.optString("authorization_url");
			$reference = json.optString("reference");
		}
	}

	public String getToken()
	{
		return $token;
	}

	public void setToken(String $token)
	{
		this.$token = $token;
	}

	public Uri.Builder getUrl()
	{
		return Uri.parse($auth_url).buildUpon();
	}

	public String getAccessCode()
	{
		return $access_code;
	}

	/**
	 * True when any one of reference, access code or token is empty; the authorization url is not
	 * checked.
	 */
	public boolean isEmpty()
	{
		return $reference.isEmpty() || $access_code.isEmpty() || $token.isEmpty();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeString($access_code);
		dest.writeString($token);
		dest.writeString($reference);
		dest.writeString($auth_url);
	}
}
