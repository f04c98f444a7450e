/*
 * Requests the card-binding form from the taxi service and then either opens it or hands it back,
 * depending on the API level from TaxiService. onPostBuild and onParse both test getApi() >= 56,
 * so the command sent and the parser used agree. The v2 reply is mapped with Gson onto the nested
 * Respon, GetFormBindCardV2 and Data classes, and its fields go to Cr_WebActivity as Intent
 * extras. The older reply is read with org.json into a URL and a form-style parameter string,
 * which are passed to onSuccess.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.activity.Cr_WebActivity;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

class WfpQuery extends OkAsyncQuery {
	public interface OnWfpTaskListener {
		void onSuccess(final String url, final String param);
		void onError(final Exception e);
	}
	private final OnWfpTaskListener mListener;
	private boolean mTimeOut = false;
	/**
	 * Used only on the v2 path, as the Intent context and to start Cr_WebActivity for a result, so
	 * it must not be null there.
	 */
	public Activity mActivity;
	
	WfpQuery(final Options options, final OnWfpTaskListener listener, Activity activity) {
		mListener = listener;
		this.mActivity = activity;
		
		final Uri.Builder builder = options.getService().getServiceUri();
		final JSONObject post = onPostBuild(
				options.getService().getId(),
				options.getClient().getPhone(),
				options.getClient().getCode());
		
		addJSON(post);
		getQuery(builder.build().toString(), new Config(Config.Timeout.LONG));
	}
	
	@Override
	protected void onParse(final ResponseBody body, final String response, final String ext, final int code) {
		
		// At API 56 and above, this opens Cr_WebActivity directly with request code 314; the
		// listener hears only of a timeout, a null response or one without the v2 section's data.
		if (TaxiService.getInstance().getApi() >= 56) {
			// serializeNulls makes the later toJson write null values inside headers instead of
			// dropping them.
			Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
			// Gson.fromJson returns null for a null string, so a timeout or a null response both
			// end in the generic error below.
			Respon respon = mTimeOut ? null : gson.fromJson(response, Respon.class);
			if (respon == null || respon.getGetFormBindCardV2() == null || respon.getGetFormBindCardV2().getData() == null) {
				if (mListener != null) {
					mListener.onError(new Exception("Error or something happens"));
				}
				return;
			}
			// headers is declared as Object, so Gson fills it with whatever JSON shape arrives,
			// and toJson turns it back into a JSON string for the extra.
			String headers = gson.toJson(respon.getGetFormBindCardV2().getData().getHeaders());
			
			Intent intent = new Intent(mActivity, Cr_WebActivity.class);
			
			intent.putExtra("url", respon.getGetFormBindCardV2().getData().getUrl());
			intent.putExtra("method", respon.getGetFormBindCardV2().getData().getMethod());
			intent.putExtra("body", respon.getGetFormBindCardV2().getData().getBody());
			intent.putExtra("headers", headers);
			// Passed as a String rather than an int, so the receiver has to read it as a string
			// extra.
			intent.putExtra("idOrder", "-1");
			
			// The result comes back to mActivity's onActivityResult with request code 314; this
			// query never calls onSuccess on this path.
			mActivity.startActivityForResult(intent, 314);
		}
		else {
			// The timeout check here covers only the older path; the v2 branch handles it through
			// the null respon.
			if (mTimeOut || response == null) {
				if (mListener != null) {
					mListener.onError(new Exception("Timeout exception."));
				}
				return;
			}
			
			try {
				final JSONObject root = new JSONObject(response);
				// isNull also returns true when the key is absent, so a missing section goes to
				// onError as well.
				if (!root.isNull("get_form_bind_card")) {
					// getJSONObject throws when data is missing, which reaches the generic error
					// in the outer catch.
					final JSONObject data = root.getJSONObject("get_form_bind_card").getJSONObject("data");
					final Uri uri = Uri.parse(data.optString("url"));
					final StringBuilder builder = new StringBuilder();
					
					// When getIdPaymentSys() returns 6, the body is skipped and onSuccess receives
					// an empty parameter string.
					if (TaxiService.getInstance().getSettings().getIdPaymentSys() != 6) {
						try {
							final JSONObject body_object = data.getJSONObject("body");
							final int body_size = body_object.length();
							
							// An empty body leaves the parameter string empty.
							if (body_object != null && body_size > 0) {
								final Iterator<String> keys = body_object.keys();
								int count = 0;
								while (keys.hasNext()) {
									final String key = keys.next();
									final String param = body_object.optString(key, "");
									
									// These three keys hold arrays and become repeated key[]
									// pairs; for example, productName ["a","b"] after one earlier
									// pair adds &productName[]=a&productName[]=b.
									if (key.equalsIgnoreCase("productName") || key.equalsIgnoreCase("productPrice") || key.equalsIgnoreCase("productCount")) {
										final JSONArray array = body_object.optJSONArray(key);
										// A non-array value for one of these keys leaves array
										// null, and the resulting exception is swallowed below,
										// keeping the pairs built so far.
										final int length = array.length();
										if (length > 0) {
											for (int i = 0; i < length; i++, count++) {
												// count is the number of pairs already written, so
												// "&" goes only between pairs and never at the
												// start.
												if (count > 0) builder.append("&");
												builder.append(String.format("%s[]", key));
												builder.append("=");
												builder.append(array.getString(i));
											}
										}
									}
									else {
										if (count > 0) builder.append("&");
										builder.append(key);
										builder.append("=");
										builder.append(param);
										count++;
									}
								}
							}
						} catch (Exception ignored) {}
					}
					
					// Reached even when body parsing stopped early, so the parameter string may be
					// partial or empty.
					if (mListener != null) {
						mListener.onSuccess(uri.toString(), builder.toString());
					}
				}
				else if (mListener != null) {
					mListener.onError(new Exception("Error or something happens"));
				}
			} catch (JSONException e) {
				if (mListener != null) {
					mListener.onError(new Exception("Error or something happens"));
				}
			}
		}
	}
	
	@Override
	public void onError(final IOException e, final int code) {
		// Marks the query as failed, so a later onParse reports the timeout (older path) or the
		// generic error (v2 path).
		mTimeOut = true;
		if (mListener != null) {
			mListener.onError(new Exception(String.format("Code: %s Message: %s", code, e.getMessage())));
		}
	}
	
	/**
	 * The two commands differ only in name; this API test must stay in step with the one in
	 * onParse.
	 */
	private JSONObject onPostBuild(final int id, final String ...param) {
		final JSONObject json = new JSONObject();
		try {
			if (TaxiService.getInstance().getApi() >= 56) {
				json
						.put("command", "get_form_bind_card_v2")
						.put("id_taxi", String.valueOf(id))
						.put("phone", param[0])
						.put("code", param[1]);
			}
			else {
				json
						.put("command", "get_form_bind_card")
						.put("id_taxi", String.valueOf(id))
						.put("phone", param[0])
						.put("code", param[1]);
			}
		} catch (JSONException e) {
			e.fillInStackTrace();
		}
		
		return json;
	}
	
	public class GetFormBindCardV2 {
		
		@SerializedName("status")
		@Expose
		private Integer status;
		@SerializedName("data")
		@Expose
		private Data data;
		
		public Integer getStatus() {
			return status;
		}
		
		public void setStatus(Integer status) {
			this.status = status;
		}
		
		public Data getData() {
			return data;
		}
		
		public void setData(Data data) {
			this.data = data;
		}
		
	}
	
	/**
	 * Gson matches fields by SerializedName, so the JSON keys, not the Java field names, must
	 * match the reply.
	 */
	public class Respon {
		
		@SerializedName("get_form_bind_card_v2")
		@Expose
		private GetFormBindCardV2 getFormBindCardV2;
		@SerializedName("api")
		@Expose
		private String api;
		
		public GetFormBindCardV2 getGetFormBindCardV2() {
			return getFormBindCardV2;
		}
		
		public void setGetFormBindCardV2(GetFormBindCardV2 getFormBindCardV2) {
			this.getFormBindCardV2 = getFormBindCardV2;
		}
		
		public String getApi() {
			return api;
		}
		
		public void setApi(String api) {
			this.api = api;
		}
		
	}
	
	/**
	 * Each field goes straight into an Intent extra; headers stays an Object so that any JSON
	 * shape can be serialized again.
	 */
	public class Data {
		
		@SerializedName("url")
		@Expose
		private String url;
		@SerializedName("method")
		@Expose
		private String method;
		@SerializedName("body")
		@Expose
		private String body;
		@SerializedName("headers")
		@Expose
		private Object headers = "";
		
		public String getUrl() {
			return url;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		public String getMethod() {
			return method;
		}
		
		public void setMethod(String method) {
			this.method = method;
		}
		
		public String getBody() {
			return body;
		}
		
		public void setBody(String body) {
			this.body = body;
		}
		
		public Object getHeaders() {
			// A JSON null becomes an empty string, which toJson writes as an empty JSON string
			// rather than null.
			if (headers instanceof JsonNull) {
				return "";
			}
			else {
				return headers;
			}
		}
		
		public void setHeaders(Object headers) {
			this.headers = headers;
		}
		
	}
}
