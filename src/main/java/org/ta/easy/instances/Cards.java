package org.ta.easy.instances;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved payment card of the rider, as the get_cards reply lists it.
 */
public class Cards {

    private int _id;
    private String _cardNumber;
    private boolean _default;

    /**
     * Reads "id", "card_number" (the masked number, for example "4111 **** **** 1111") and
     * "is_default". The id and the number are required.
     */
    public Cards(JSONObject card) throws JSONException {
        // getInt and getString throw JSONException when the key is missing; getInt also accepts a
        // numeric string such as "7".
        _id = card.getInt("id");
        _cardNumber = card.getString("card_number");
        // A missing flag means not default. Nothing here stops several cards from being marked
        // default.
        _default = card.optBoolean("is_default", false);
    }

    public int getId() {
        return _id;
    }

    public String getCardNumber() {
        return _cardNumber;
    }

    /**
     * Whether the server marks this card as the one to charge.
     */
    public boolean isDefault() {
        return _default;
    }
}
