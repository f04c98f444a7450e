package org.ta.easy.instances;

import org.json.JSONObject;

/**
 * One entry of the rider's bonus history: when, how many bonuses were added (positive) or spent
 * (negative), and why.
 */
public class Bonus {

    private String _date;
    private double _amount;
    private String _description;

    /**
     * Reads "date", "amount" and "description". Missing strings default to "", a missing amount
     * to 0.
     */
    public Bonus(JSONObject bonus) {
        _date = bonus.optString("date", "");
        // optDouble also accepts a numeric string such as "12.5"; a value that is not a number
        // gives the 0 fallback.
        _amount = bonus.optDouble("amount", 0);
        _description = bonus.optString("description", "");
    }

    public String getDate() {
        return _date;
    }

    public double getAmount() {
        return _amount;
    }

    public String getDescription() {
        return _description;
    }
}
