/*
 * A single-line EditText form field whose text is checked by an EditTextValidator. The field
 * registers itself as the validator's listener, so the latest result is kept in isValid. setType
 * rebuilds the checkers, a required check plus a number or currency pattern, and sets the keyboard
 * input type. setRequired adds a required checker. getFieldValue returns the raw text, replacing
 * '.' with the chosen decimal separator for the number and currency types.
 */
package com.jalriza.widget.customfield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalriza.R;
import com.ruswizards.android.validators.BaseValidator;
import com.ruswizards.android.validators.EditTextValidator;
import com.ruswizards.android.validators.NotEmptyChecker;
import com.ruswizards.android.validators.RegexpChecker;
import com.ruswizards.android.validators.ValidationChangesListener;

/**
 * Class which represents text field view
 *
 */
public class TextField extends CustomField implements ValidationChangesListener {

    /**
     * Type codes passed to setType. fieldType defaults to 0, which matches none of them, so
     * getFieldValue returns the text unchanged until setType is called.
     */
    public static final byte TEXT = 1;
    public static final byte NUMBER = 2;
    public static final byte CURRENCY = 3;

    protected final int FIELD_HEIGHT = 50;

    protected EditText valueField;
    protected EditTextValidator textValidator;
    protected byte fieldType;
    /**
     * Starts true and changes only through onValidationStateUpdated.
     */
    protected boolean isValid = true;
    /**
     * Put in place of every '.' in number and currency values by getFieldValue.
     */
    protected String decimalSeparator = ".";
    protected String currencyString = "$";

    public TextField(Context context) {
        super(context);
    }

    public TextField(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void postInit(Context context) {
        // Converts FIELD_HEIGHT from dp to pixels, for example 75 px at density 1.5.
        int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FIELD_HEIGHT, getResources()
                .getDisplayMetrics());
        valueField = new EditText(getContext());
        valueField.setSingleLine(true);
        valueField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, heightPixels));
        fieldView.addView(valueField);

        textValidator = new EditTextValidator();
        textValidator.setViewToValidate(valueField, BaseValidator.ValidationMode.Auto);
        // Registers this field so the validator reports each result through
        // onValidationStateUpdated.
        textValidator.setValidationChangesListener(this);
    }

    public void setType(byte type) {
        // Clearing first means a repeated setType replaces the checkers instead of adding to them.
        // The required checker is added here only if required is already true; when
        // setRequired(true) comes later, it adds the checker itself.
        textValidator.clearCheckers();
        if (isRequired()) {
            textValidator.addConditionChecker(new NotEmptyChecker(getContext().getString(R.string.field_is_required)));
        }

        switch (type) {
            case (NUMBER):
                textValidator.addConditionChecker(new RegexpChecker("[0-9]*.?[0-9]*", getContext().getString(R.string.field_not_correct_number)));
                // Both numeric types get the number keyboard with decimal input allowed. TEXT and
                // any other code get the plain text keyboard.
                valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case (CURRENCY):
                textValidator.addConditionChecker(new RegexpChecker("[0-9]*.?[0-9]{0,2}", getContext().getString(R.string.field_not_correct_currency)));
                valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            default:
                valueField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        // Stored so getFieldValue knows whether to swap the decimal separator.
        fieldType = type;
    }

    @Override
    public void setRequired(boolean required) {
        super.setRequired(required);
        if (required) {
            textValidator.addConditionChecker(new NotEmptyChecker(getContext().getString(R.string.field_is_required)));
        }
    }

    public byte getFieldType() {
        return fieldType;
    }

    @Override
    public boolean isValid() {
        // Starts from the cached validator result. For a required field with empty text, it also
        // runs checkConditions, and when that returns a non-null result it runs performCheck and
        // returns false.
        boolean result = isValid;
        if (isRequired() && valueField.getText().toString().equalsIgnoreCase("")) {
            if (textValidator.checkConditions() != null) {
                textValidator.performCheck();
                result = false;
            }
        }
        return result;
    }

    //We don't need this function in current implementation
    @Override
    protected void clearValidation() {
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public String getCurrencyString() {
        return currencyString;
    }

    public void setCurrencyString(String currencyString) {
        this.currencyString = currencyString;
    }

    /**
     * Callback from the validator that stores its latest verdict for isValid.
     */
    public void onValidationStateUpdated(BaseValidator validator, boolean valid) {
        isValid = valid;
    }

    @Override
    public String getFieldValue() {
        String value = valueField.getText().toString();
        switch (getFieldType()) {
            case (NUMBER):
            case (CURRENCY):
                // Every '.' is replaced, so with separator "," the text "12.50" becomes "12,50".
                // TEXT values are returned unchanged.
                value = value.replace(".", getDecimalSeparator());
                break;
        }
        return value;
    }

    @Override
    public void setFieldValue(String value) {
        valueField.setText(value);
        // Runs the validator after a value is set in code, so isValid reflects that value too.
        textValidator.performCheck();
    }
}
