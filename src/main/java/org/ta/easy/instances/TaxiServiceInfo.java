package org.ta.easy.instances;

import android.content.ContentValues;
import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company block of a taxi service, sent with the authorization reply: name, about text,
 * operator phones, privacy policy and welcome message. It is stored in the settings table as its
 * source JSON and read back with the String constructor.
 */
public class TaxiServiceInfo {

    /**
     * Row key in the settings table; at most 10 characters (CHAR(10)).
     */
    public static final String TYPE = "info";

    private String jsonSource;
    private String _name;
    private String _about;
    private String[] _phones;
    private String _privacyPolicy;
    private String _welcome;

    public TaxiServiceInfo(JSONObject item) {
        // The whole object is kept as text, so the stored row can be parsed back into an equal
        // info.
        this.jsonSource = item.toString();
        // optString gives "" for a missing key, so the empty checks below never see null.
        _name = item.optString("name");
        _about = item.optString("about");
        JSONArray phones = item.optJSONArray("phones");
        // No "phones" array gives a zero-length array, which is why getPhones never returns null.
        _phones = new String[phones != null ? phones.length() : 0];
        for (int i = 0; i < _phones.length; i++) {
            // Entries that are not strings are turned into their JSON text.
            _phones[i] = phones.optString(i);
        }
        _privacyPolicy = item.optString("privacy_policy");
        _welcome = item.optString("welcome");
    }

    /**
     * From the JSON text stored by getContentValues ("title" column). Null or unreadable text
     * gives an info with everything empty.
     */
    public TaxiServiceInfo(String json) {
        this(parse(json));
    }

    private static JSONObject parse(String json) {
        try {
            // On failure the empty object makes every field "" and jsonSource "{}".
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * One row of the settings table: "val" is the key, "title" the source JSON.
     */
    public ContentValues getContentValues() {
        ContentValues result = new ContentValues();
        result.put("val", TYPE);
        result.put("title", jsonSource);
        return result;
    }

    public boolean isNameEmpty() {
        return _name.trim().isEmpty();
    }

    public String getName() {
        return _name;
    }

    public boolean isAboutEmpty() {
        return _about.trim().isEmpty();
    }

    /**
     * The about text in a scrollable view for a dialog; web addresses, mails and phones are
     * links.
     */
    public View getAboutView(Context context) {
        // 16 dp in pixels; at density 2.0 that is 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setPadding(padding, padding, padding, padding);
        text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        text.setText(_about);
        ScrollView view = new ScrollView(context);
        view.addView(text);
        return view;
    }

    public boolean isPhonesEmpty() {
        return _phones.length == 0;
    }

    /**
     * Operator phone numbers in the order the server sends them; never null.
     */
    public String[] getPhones() {
        return _phones;
    }

    public boolean isPrivacyAvailable() {
        return !_privacyPolicy.trim().isEmpty();
    }

    public String getPrivacyPolicy() {
        return _privacyPolicy;
    }

    public boolean isWelcomeEmpty() {
        return _welcome.trim().isEmpty();
    }

    public String getWelcome() {
        return _welcome;
    }
}
