/*
 * Keeps one number in an EditText between two step buttons, always clamped to a range and rounded
 * for the current format. The constructor inflates the layout, reads the range, and registers the
 * picker as click, focus and text listener. setFormat then fits the starting value. Every value
 * passes through fit. Values set from code go through setValue, which shows them without telling
 * the listener. Clicks and typing go through changeValue, which tells the listener only when the
 * fitted value really differs. The updatingText flag keeps the picker's own setText calls from
 * being read back as typing.
 */
package com.jalriza.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalriza.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A number field between a "-" and a "+" button (layout number_picker). The buttons step the
 * value by 1; typed text is taken as soon as it parses. Values are kept within startRange and
 * endRange (XML attributes, default 0 and Integer.MAX_VALUE; setMaximum changes the upper one),
 * and are whole numbers for NUMERIC, two decimals for DECIMAL. Only changes made by the user
 * reach the OnNumberChangeListener.
 */
public class HorizontalNumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    /**
     * US symbols make the separator always '.', which Double.parseDouble reads back. "0.##" drops
     * trailing zeros, so 3.0 shows "3" and 2.5 shows "2.5".
     */
    private static final DecimalFormat DISPLAY_FORMAT = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

    private final EditText input;
    private final View increment;
    private final View decrement;
    private NumberPickerFormat format = NumberPickerFormat.NUMERIC;
    private double minimum;
    private double maximum;
    /**
     * The value is 0 until the constructor's setFormat fits it, so a startRange of 5 makes the
     * first value 5.
     */
    private double value;
    private OnNumberChangeListener listener;
    // Set while the text is written from code, so the text watcher ignores it.
    private boolean updatingText;

    public HorizontalNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        input = (EditText) findViewById(R.id.timepicker_input);
        increment = findViewById(R.id.increment);
        decrement = findViewById(R.id.decrement);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.numberpicker);
        // Read with getInt, so the XML range holds only whole numbers; setMaximum can set a
        // fraction.
        minimum = a.getInt(R.styleable.numberpicker_startRange, 0);
        maximum = a.getInt(R.styleable.numberpicker_endRange, Integer.MAX_VALUE);
        a.recycle();
        increment.setOnClickListener(this);
        decrement.setOnClickListener(this);
        input.setOnFocusChangeListener(this);
        input.addTextChangedListener(this);
        // Runs after the range is read because fit depends on minimum and maximum.
        setFormat(format);
    }

    public void setFormat(NumberPickerFormat format) {
        this.format = format;
        input.setInputType(format == NumberPickerFormat.DECIMAL
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
        // Re-fits under the new format, so switching from DECIMAL to NUMERIC turns 2.57 into 3,
        // without notifying the listener.
        setValue(value);
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
        // Lowering the maximum below the current value clamps it silently; the listener is not
        // called.
        setValue(value);
    }

    public void setValue(double value) {
        this.value = fit(value);
        showValue();
    }

    public double getValue() {
        return value;
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        input.setEnabled(enabled);
        increment.setEnabled(enabled);
        decrement.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Steps from the stored value, not the text, so half-typed text is ignored. At maximum 9,
        // pressing + gives fit(10) = 9, and changeValue sees no change and stays quiet.
        double number = fit(value + (v == increment ? 1 : -1));
        showValue(number);
        changeValue(number);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Leaving the field puts back the value when the text was cleared or left half typed.
        if (!hasFocus) {
            showValue();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText calls afterTextChanged synchronously, so without this check every programmatic
        // update would be handled as typing.
        if (updatingText) {
            return;
        }
        double number;
        try {
            // Text such as "-", "." or "" throws and is skipped; "1." parses to 1.0.
            number = Double.parseDouble(s.toString());
        } catch (NumberFormatException e) {
            // Empty or not a number yet: the value stays until the text parses.
            return;
        }
        double fitted = fit(number);
        // Rewrites the text only when fitting changed the number; typing 12 with maximum 10 shows
        // "10". A text like "05" that parses to an in-range value is left as typed.
        if (fitted != number) {
            showValue(fitted);
        }
        changeValue(fitted);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private double fit(double number) {
        number = Math.max(minimum, Math.min(maximum, number));
        // For DECIMAL, 1.237 becomes 123.7, rounds to 124, then 1.24. Math.round rounds halves up,
        // so 2.5 gives 3 and -2.5 gives -2.
        return format == NumberPickerFormat.DECIMAL ? Math.round(number * 100) / 100.0 : Math.round(number);
    }

    private void changeValue(double number) {
        // Both sides are fitted values, so exact comparison finds repeats; pressing + at the
        // maximum never notifies.
        if (number != value) {
            value = number;
            if (listener != null) {
                listener.onNumberChanged(value);
            }
        }
    }

    private void showValue() {
        showValue(value);
    }

    private void showValue(double number) {
        updatingText = true;
        input.setText(DISPLAY_FORMAT.format(number));
        // Moves the cursor to the end so typing continues after the rewritten text.
        input.setSelection(input.length());
        updatingText = false;
    }
}
