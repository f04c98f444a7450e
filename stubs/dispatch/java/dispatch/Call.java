// Stand-in of the taxi dispatch server: one request's parameters, company and rider.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One request as the handlers see it: the merged query/body parameters, the company named by
 * id_taxi and the rider whose phone and code match (null when not signed in).
 */
final class Call {
    final JsonObject params;
    final String command;
    DispatchData data;
    JsonObject company;
    DispatchData.Rider rider;

    Call(JsonObject params) {
        this.params = params;
        this.command = str("command");
    }

    /**
     * A parameter as text: "" when absent, null or the text "null" (which the app sends for a null
     * value); the JSON text when it is an object or array.
     */
    String str(String key) {
        JsonElement e = params.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        String value = e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
        return value.equals("null") ? "" : value;
    }

    /** A number sent as JSON number or text (a decimal comma is read as a point); 0 when absent. */
    double num(String key) {
        try {
            return Double.parseDouble(str(key).replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** true, "true" and "1" are true. */
    boolean flag(String key) {
        String value = str(key);
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    JsonArray array(String key) {
        JsonElement e = params.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    boolean has(String key) {
        return !str(key).isEmpty();
    }
}
