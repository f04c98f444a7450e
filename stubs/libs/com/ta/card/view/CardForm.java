// Stand-in for the CardForm library: a form for entering a payment card. Written for this project
// from its call sites; plain EditTexts with the usual card checks.
package com.ta.card.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Card entry form. The builder-style setters choose the fields, setup() creates them: card number,
 * expiry month, expiry year (four digits) and CVV, plus postal code, mobile number and cardholder
 * name when asked for. Pressing "done" on the last field tells the submit listener.
 */
public class CardForm extends LinearLayout {

    private static final int CARDHOLDER_NAME_DISABLED = 0;
    private static final int CARDHOLDER_NAME_REQUIRED = 2;

    private boolean cardRequired;
    private boolean maskCardNumber;
    private boolean maskCvv;
    private boolean expirationRequired;
    private boolean cvvRequired;
    private boolean postalCodeRequired;
    private boolean mobileNumberRequired;
    private int cardholderName = CARDHOLDER_NAME_DISABLED;
    private EditText cardNumberField;
    private EditText expirationMonthField;
    private EditText expirationYearField;
    private EditText cvvField;
    private EditText postalCodeField;
    private EditText mobileNumberField;
    private EditText cardholderNameField;
    private OnCardFormSubmitListener onCardFormSubmitListener;

    public CardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CardForm cardRequired(boolean required) {
        cardRequired = required;
        return this;
    }

    /**
     * Hides the card number's digits as they are typed.
     */
    public CardForm maskCardNumber(boolean mask) {
        maskCardNumber = mask;
        return this;
    }

    public CardForm maskCvv(boolean mask) {
        maskCvv = mask;
        return this;
    }

    public CardForm expirationRequired(boolean required) {
        expirationRequired = required;
        return this;
    }

    public CardForm cvvRequired(boolean required) {
        cvvRequired = required;
        return this;
    }

    public CardForm postalCodeRequired(boolean required) {
        postalCodeRequired = required;
        return this;
    }

    public CardForm mobileNumberRequired(boolean required) {
        mobileNumberRequired = required;
        return this;
    }

    /**
     * 0: no cardholder name field, 1: optional, 2: required.
     */
    public CardForm cardholderName(int mode) {
        cardholderName = mode;
        return this;
    }

    /**
     * Creates the chosen fields in the activity, replacing any made before.
     */
    public void setup(Activity activity) {
        removeAllViews();
        cardNumberField = null;
        expirationMonthField = null;
        expirationYearField = null;
        cvvField = null;
        postalCodeField = null;
        mobileNumberField = null;
        cardholderNameField = null;
        if (cardholderName != CARDHOLDER_NAME_DISABLED) {
            cardholderNameField = addField(activity, "Cardholder name", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 0);
        }
        if (cardRequired) {
            cardNumberField = addField(activity, "Card number", InputType.TYPE_CLASS_NUMBER
                    | (maskCardNumber ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0), 19);
        }
        if (expirationRequired) {
            expirationMonthField = addField(activity, "Expiration month (MM)", InputType.TYPE_CLASS_NUMBER, 2);
            expirationYearField = addField(activity, "Expiration year (YYYY)", InputType.TYPE_CLASS_NUMBER, 4);
        }
        if (cvvRequired) {
            cvvField = addField(activity, "CVV", InputType.TYPE_CLASS_NUMBER
                    | (maskCvv ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0), 4);
        }
        if (postalCodeRequired) {
            postalCodeField = addField(activity, "Postal code", InputType.TYPE_CLASS_TEXT, 0);
        }
        if (mobileNumberRequired) {
            mobileNumberField = addField(activity, "Mobile number", InputType.TYPE_CLASS_PHONE, 0);
        }
        if (getChildCount() > 0) {
            EditText last = (EditText) getChildAt(getChildCount() - 1);
            last.setImeOptions(EditorInfo.IME_ACTION_DONE);
            last.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE && onCardFormSubmitListener != null) {
                    onCardFormSubmitListener.onCardFormSubmit();
                    return true;
                }
                return false;
            });
        }
    }

    private EditText addField(Activity activity, String hint, int inputType, int maxLength) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        if (maxLength > 0) {
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public void setOnCardFormSubmitListener(OnCardFormSubmitListener listener) {
        onCardFormSubmitListener = listener;
    }

    /**
     * True when every field is valid: card number of 12 to 19 digits passing the Luhn check,
     * month 01 to 12, four-digit year with the card not yet expired, CVV of 3 or 4 digits, and the
     * other required fields filled in.
     */
    public boolean isValid() {
        return isCardNumberValid() && isExpirationMonthValid() && isExpirationYearValid() && isCvvValid()
                && isFilled(postalCodeField) && isFilled(mobileNumberField) && isCardholderNameValid();
    }

    /**
     * Marks each invalid field with an error and clears the mark on the valid ones.
     */
    public void validate() {
        mark(cardNumberField, isCardNumberValid(), "Card number is invalid");
        mark(expirationMonthField, isExpirationMonthValid(), "Expiration month is invalid");
        mark(expirationYearField, isExpirationYearValid(), "Expiration date is invalid");
        mark(cvvField, isCvvValid(), "CVV is invalid");
        mark(postalCodeField, isFilled(postalCodeField), "Postal code is required");
        mark(mobileNumberField, isFilled(mobileNumberField), "Mobile number is required");
        mark(cardholderNameField, isCardholderNameValid(), "Cardholder name is required");
    }

    private static void mark(EditText field, boolean valid, String error) {
        if (field != null) {
            field.setError(valid ? null : error);
        }
    }

    private boolean isCardNumberValid() {
        if (cardNumberField == null) {
            return true;
        }
        String number = getCardNumber();
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        // Luhn: from the right, every second digit is doubled (less 9 when above 9).
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean isExpirationMonthValid() {
        if (expirationMonthField == null) {
            return true;
        }
        String month = text(expirationMonthField);
        return month.matches("\\d{1,2}") && Integer.parseInt(month) >= 1 && Integer.parseInt(month) <= 12;
    }

    /**
     * A past year is invalid, and so is the current year with a past month.
     */
    private boolean isExpirationYearValid() {
        if (expirationYearField == null) {
            return true;
        }
        String year = getExpirationYear();
        if (!year.matches("\\d{4}")) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (Integer.parseInt(year) != thisYear) {
            return Integer.parseInt(year) > thisYear;
        }
        return !isExpirationMonthValid() || Integer.parseInt(getExpirationMonth()) >= now.get(Calendar.MONTH) + 1;
    }

    private boolean isCvvValid() {
        return cvvField == null || getCvv().matches("\\d{3,4}");
    }

    private boolean isCardholderNameValid() {
        return cardholderName != CARDHOLDER_NAME_REQUIRED || isFilled(cardholderNameField);
    }

    private static boolean isFilled(EditText field) {
        return field == null || !text(field).isEmpty();
    }

    private static String text(EditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }

    public String getCardNumber() {
        return text(cardNumberField).replaceAll("[^0-9]", "");
    }

    public String getCvv() {
        return text(cvvField);
    }

    /**
     * The month as two digits ("7" gives "07").
     */
    public String getExpirationMonth() {
        String month = text(expirationMonthField);
        return month.length() == 1 ? "0" + month : month;
    }

    public String getExpirationYear() {
        return text(expirationYearField);
    }

    /**
     * The last two digits of the year ("2027" gives "27").
     */
    public String getExpirationYearShort() {
        String year = getExpirationYear();
        return year.length() > 2 ? year.substring(year.length() - 2) : year;
    }

    /**
     * Told when the user submits the form from its keyboard.
     */
    public interface OnCardFormSubmitListener {
        void onCardFormSubmit();
    }
}
