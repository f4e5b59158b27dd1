/*
 * A date and time input field that shows the chosen value in a label, with a calendar button
 * pinned to its right. Tapping the button opens a DateTimePickerDialog chosen by mode: DATE, TIME,
 * or date and time for anything else. A picked value is stored in valueDate and passed to the
 * listener if one is set, and then displayDateTime rewrites the label. Values go in and out as
 * strings through SimpleDateFormat patterns chosen by mode, and setFieldValue tries a fallback
 * pattern when the first parse fails. Validation looks only at the required flag. On failure it
 * adds a warning icon to the row found by REL_VIEW, and clearValidation removes it again by
 * WARNING_IMAGE.
 */
package com.jalriza.widget.customfield;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.widget.DateTimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date Time Picker input field
 */
public class DateTimeField extends CustomField implements View.OnClickListener {

    /**
     * Height in dp of the value row. postInit converts it to pixels, for example 75 px at density
     * 1.5.
     */
    protected final int FIELD_HEIGHT = 50;
    public static final byte DATE = 1;
    public static final byte TIME = 2;
    public static final byte DATETIME = 3;
    /**
     * View ids are set in postInit and showErrorView. They let the warning icon be placed left of
     * the button, and let the row and the icon be found again with findViewById.
     */
    protected final int PICK_BUTTON = 11;
    protected final int WARNING_IMAGE = 12;
    protected final int REL_VIEW = 13;
    protected TextView valueLabel;
    /**
     * Machine patterns used to parse and produce field values. The label uses separate readable
     * patterns in displayDateTime.
     */
    protected String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    protected String dateFormat = "yyyy-MM-dd";
    protected String timeFormat = "HH:mm:ss";
    /**
     * Null until a value is picked, parsed or set. While it is null, getFieldValue returns "" and
     * a required field fails isValid.
     */
    protected Date valueDate;
    protected Date minDate;
    protected Date maxDate;
    private DateTimeFieldListener mListener;
    /**
     * Defaults to 0, which matches no constant, so every mode switch takes its date and time
     * branch until setMode is called.
     */
    private byte mode;

    public DateTimeField(Context context) {
        super(context);
    }

    public DateTimeField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public DateTimeFieldListener getFieldListener() {
        return mListener;
    }

    public void setFieldListener(DateTimeFieldListener mListener) {
        this.mListener = mListener;
    }

    @Override
    protected void postInit(Context context) {
        //Sets the value field and picker dialog button
        int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FIELD_HEIGHT, context
                .getResources().getDisplayMetrics());
        fieldView.setOrientation(LinearLayout.HORIZONTAL);

        // The RelativeLayout lets the label span the row while the button stays at the right edge.
        // It gets the id REL_VIEW so the error methods can find it.
        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, heightPixels));
        rl.setId(REL_VIEW);
        fieldView.addView(rl);

        valueLabel = new TextView(context);
        RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, heightPixels);
        vl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        valueLabel.setLayoutParams(vl);
        valueLabel.setGravity(Gravity.CENTER_VERTICAL);

        valueLabel.setText("");
        rl.addView(valueLabel);

        Button pickerButton = new Button(context);
        // The button has the id PICK_BUTTON because showErrorView places the warning icon relative
        // to that id.
        pickerButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_calendar));
        pickerButton.setId(PICK_BUTTON);
        pickerButton.setOnClickListener(this);

        RelativeLayout.LayoutParams bl = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pickerButton.setLayoutParams(bl);

        rl.addView(pickerButton);
    }

    public void onClick(View v) {
        // Starts at the current time, or at valueDate when one is set, so the dialog opens on the
        // existing value.
        Calendar c = Calendar.getInstance();
        if (valueDate != null) {
            c.setTime(valueDate);
        }
        //Checks dialog type and shows the proper dialog
        switch (mode) {
            case (DATE):
                //Simple date dialog
                DateTimePickerDialog dialog = new DateTimePickerDialog(getContext(), new DateTimePickerDialog.OnDateSetListener() {

                    // Sets only year, month and day on a fresh Calendar. Hour, minute, second and
                    // millisecond keep the clock time of the moment the date was picked.
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DATE, dayOfMonth);

                        valueDate = c.getTime();
                        // The listener is told before the label is refreshed. With no listener
                        // set, this step is skipped.
                        if (mListener != null) {
                            mListener.onDateChange(valueDate);
                        }
                        displayDateTime();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                dialog.setMode(DateTimePickerDialog.MODE_DATE);
                dialog.show();
                break;
            case (TIME):
                //Simple time dialog
                DateTimePickerDialog timeDialog = new DateTimePickerDialog(getContext(), new DateTimePickerDialog.OnDateSetListener() {

                    // Sets only hour and minute on a fresh Calendar, so the stored date is today's
                    // date. Seconds and milliseconds keep the current clock values.
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);

                        valueDate = c.getTime();
                        if (mListener != null) {
                            mListener.onDateChange(valueDate);
                        }
                        displayDateTime();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                timeDialog.setMode(DateTimePickerDialog.MODE_TIME);
                timeDialog.show();
                break;
            default:
                //Simple datetime dialog
                DateTimePickerDialog dtDialog = new DateTimePickerDialog(getContext(), new DateTimePickerDialog.OnDateSetListener() {

                    public void onDateSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DATE, dayOfMonth);
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);

                        valueDate = c.getTime();
                        if (mListener != null) {
                            mListener.onDateChange(valueDate);
                        }
                        displayDateTime();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), c
                        .get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                // Only the date and time dialog gets bounds. Both fields stay null unless their
                // setters were called.
                dtDialog.setMinDate(minDate);
                dtDialog.setMaxDate(maxDate);
                dtDialog.show();
                break;

        }
    }

    @Override
    public boolean isValid() {
        boolean result = true;
        // Fails only for a required field with no value. An optional field with no value passes.
        if (isRequired() && valueDate == null) {
            showErrorView();
            result = false;
        }
        return result;
    }

    /**
     * Shows error view near the field
     */
    protected void showErrorView() {
        // The icon sits at the top of the row, left of the view with id PICK_BUTTON. That button
        // exists only once postInit has built the row.
        ImageView warningImage = new ImageView(getContext());
        warningImage.setImageResource(R.drawable.icon_warning);

        RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vl.addRule(RelativeLayout.LEFT_OF, PICK_BUTTON);

        warningImage.setLayoutParams(vl);
        warningImage.setId(WARNING_IMAGE);

        RelativeLayout rl = (RelativeLayout) fieldView.findViewById(REL_VIEW);
        rl.addView(warningImage);
    }

    @Override
    protected void clearValidation() {
        View w = fieldView.findViewById(WARNING_IMAGE);
        RelativeLayout rl = (RelativeLayout) fieldView.findViewById(REL_VIEW);
        rl.removeView(w);
    }

    @Override
    public String getFieldValue() {
        String s;
        // No value gives an empty string, not a formatted placeholder.
        if (valueDate == null) {
            s = "";
        } else {
            String format;
            // The pattern is chosen by mode. TIME uses "HH:mm:ss", and DATE and every other mode
            // use the full date and time pattern. So in TIME mode 2:05:30 PM becomes "14:05:30",
            // and other modes put the yyyy-MM-dd part in front.
            switch (getMode()) {
                case DATE:
                    format = dateTimeFormat;
                    break;
                case TIME:
                    format = timeFormat;
                    break;
                default:
                    format = dateTimeFormat;
            }
            SimpleDateFormat df = new SimpleDateFormat(format);
            s = df.format(valueDate);
        }
        return s;
    }

    @Override
    public void setFieldValue(String value) {
        String format;
        // Uses the same mode-to-pattern mapping as getFieldValue, so text produced there parses
        // back here.
        switch (getMode()) {
            case DATE:
                format = dateTimeFormat;
                break;
            case TIME:
                format = timeFormat;
                break;
            default:
                format = dateTimeFormat;
        }
        setFieldValue(value, format);
    }

    public void setFieldValue(String value, String format) {
        // SimpleDateFormat.parse reads from the start of the text and can stop before its end, so
        // trailing characters do not by themselves cause a failure.
        SimpleDateFormat parser = new SimpleDateFormat(format);
        Date tmpDate;
        try {
            tmpDate = parser.parse(value);
            // valueDate changes only after a successful parse.
            valueDate = tmpDate;
        } catch (ParseException e) {
            // Fallback pattern after the first parse fails. DATE retries with dateFormat
            // "yyyy-MM-dd", TIME retries with timeFormat again, and other modes retry with
            // dateTimeFormat.
            String newFormat;
            switch (getMode()) {
                case DATE:
                    newFormat = dateFormat;
                    break;
                case TIME:
                    newFormat = timeFormat;
                    break;
                case DATETIME:
                    // Describes a month, day and year date without leading zeros: month 1 to 12,
                    // then day 1 to 31, then a four-digit year starting 19 or 20. The parts are
                    // separated by a dash, space, slash or dot.
                    String notFullFormat = "^([1-9]|1[012])[- /.]([1-9]|[12][0-9]|3[01])[- /.](19|20)\\d\\d$";
                    if (Util.isMatch(value, notFullFormat)) {
                        newFormat = format;
                        // Adds a midnight time so the text has a time part. It is then parsed with
                        // the format the caller passed in, not with dateTimeFormat.
                        value += " 12:00:00 AM";
                        break;
                    }
                // A DATETIME value that fails the pattern check falls through to here and is
                // retried with dateTimeFormat.
                default:
                    newFormat = dateTimeFormat;
                    break;
            }
            SimpleDateFormat df = new SimpleDateFormat(newFormat);
            try {
                tmpDate = df.parse(value);
                // If this second parse also fails, the exception is swallowed and valueDate keeps
                // its previous value.
                valueDate = tmpDate;
            } catch (ParseException e1) {
            }
        }
        // Refreshes the label whatever the outcome. When valueDate is still null, the label text
        // is left as it was.
        displayDateTime();
    }

    public void setFieldDate(Date newDate) {
        valueDate = newDate;
        displayDateTime();
    }

    public Date getFieldDate() {
        return valueDate;
    }

    protected void displayDateTime() {
        // Uses readable patterns in the default locale. In TIME mode 14:05 shows as "02:05"
        // followed by the locale's AM or PM marker, and date modes spell out the full month name.
        if (valueDate != null) {
            String newFormat;
            switch (getMode()) {
                case DATE:
                    newFormat = "MMMM, dd yyyy";
                    break;
                case TIME:
                    newFormat = "hh:mm aa";
                    break;
                default:
                    newFormat = "MMMM, dd yyyy hh:mm aa";
            }
            DateFormat df = new SimpleDateFormat(newFormat);
            valueLabel.setText(df.format(valueDate));
        }
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // valueLabel is created in postInit during construction, so it already exists when this is
        // called afterwards.
        valueLabel.setTextColor(color);
    }

    /**
     * Called only from the picker callbacks in onClick with the new value. setFieldValue and
     * setFieldDate do not call it.
     */
    public interface DateTimeFieldListener {

        void onDateChange(Date newValue);
    }
}
