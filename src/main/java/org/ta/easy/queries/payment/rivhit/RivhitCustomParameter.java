/*
 * Holds the values a card check returns for a card that still has to be added: a token, a
 * test-mode flag and a verification id. They are read from JSON or restored from a Parcel, so the
 * object can travel in Intents and Bundles. getUrl chooses the test or production charge endpoint
 * from the flag and returns a fresh builder that callers can extend.
 */
package org.ta.easy.queries.payment.rivhit;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RivhitCustomParameter implements Parcelable {
	public static final Creator<RivhitCustomParameter> CREATOR = new Creator<RivhitCustomParameter>() {
		@Override
		public RivhitCustomParameter createFromParcel(final Parcel source) {
			return new RivhitCustomParameter(source);
		}
		
		@Override
		public RivhitCustomParameter[] newArray(final int size) {
			return new RivhitCustomParameter[size];
		}
	};
	
	private final String test_url = "https://testpci.rivhit.co.il/api/iCreditRestApiService.svc/ChargeSimple";
	private final String prod_url = "https://pci.rivhit.co.il/api/iCreditRestApiService.svc/ChargeSimple";
	
	private String token = "";
	private int id = 0;
	private boolean test;
	
	public RivhitCustomParameter() {}
	
	/**
	 * is_test - test mode flag (bool)
	 * verification_id - operation reference code
	 * credit_box_token - token
	 * @param json - json params
	 */
	public RivhitCustomParameter(final JSONObject json) {
		// A null JSON keeps the defaults (no token, id 0, test false), which isEmpty reports as
		// empty.
		if (json != null) {
			token = json.optString("credit_box_token", "");
			// optBoolean without a default yields false when the key is absent, so a missing flag
			// selects the production endpoint.
			test = json.optBoolean("is_test");
			id = json.optInt("verification_id", 0);
		}
	}
	
	/**
	 * Fields are read in the order writeToParcel writes them (token, test byte, id); changing one
	 * order without the other corrupts restored objects.
	 */
	private RivhitCustomParameter(final Parcel in) {
		token = in.readString();
		test = in.readByte() != 0;
		id = in.readInt();
	}
	
	public Uri.Builder getUrl() {
		final String url = test ? test_url : prod_url;
		// Uri is immutable and buildUpon returns a new builder each call, so appending to the
		// result never changes a later getUrl.
		return Uri.parse(url).buildUpon();
	}
	
	public int getId() {
		return id;
	}
	
	public String getToken() {
		return token;
	}
	
	public boolean isEmpty() {
		// True when either value is missing; for example, id 5 with no token still counts as
		// empty.
		return id == 0 || token.isEmpty();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.token);
		dest.writeByte(this.test ? (byte) 1 : (byte) 0);
		dest.writeInt(this.id);
	}
}
