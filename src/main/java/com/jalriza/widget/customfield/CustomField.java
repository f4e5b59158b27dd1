/*
 * Base layout for a form field with a caption: a vertical LinearLayout with a caption TextView
 * above a field container that each subclass fills. Both constructors run initField, which sizes
 * the caption and the container from heights given in dp. It then calls the subclass hook
 * postInit, so postInit runs inside the superclass constructor. Subclasses supply validation, the
 * clearing of validation marks, and conversion of their value to and from a string. The required
 * and fieldName values are plain state that callers and subclasses read.
 */
package com.jalriza.widget.customfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Abstract class which represents common view and functionality for all custom fields
 *
 */
public abstract class CustomField extends LinearLayout {
   
	/**
	 * Total height in dp for caption plus field area. The field area gets what is left after
	 * CAPTION_HEIGHT.
	 */
	private final int ELEMENT_HEIGHT = 80;
    private final int CAPTION_HEIGHT = 25;

    protected TextView captionLabel;
    protected LinearLayout fieldView;
    protected boolean required;
    protected String fieldName;

    public CustomField(Context context) {
        super(context);
        initField(context);
    }

    public CustomField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initField(context);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }


    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    protected void initField(Context context) {
        final float SCALE = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds to the nearest pixel. At density 1.5, 80 dp gives
        // 120.5, which truncates to 120, and 25 dp gives 38. That leaves 82 px for fieldView.
        int heightPixels = (int) (ELEMENT_HEIGHT * SCALE + 0.5f);
        int heightCaption = (int) (CAPTION_HEIGHT * SCALE + 0.5f);

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);

        captionLabel = new TextView(context);
        addView(captionLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, heightCaption));

        fieldView = new LinearLayout(context);
        addView(fieldView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, heightPixels - heightCaption));
        // Called last so that fieldView exists when subclasses add their views. Because this runs
        // during construction, subclass instance fields with non-constant initializers are not yet
        // set when postInit runs.
        postInit(context);
    }

    public void setCaption(String caption) {
        captionLabel.setText(caption);
    }

    public TextView getCaptionLabel() {
        return captionLabel;
    }
    
    /**
     * Sets the text color for all the states (normal, selected, focused) to be this color.
     * @param color A color value in the form 0xAARRGGBB. Do Not use resources!
     * @see android.content.res.Resources#getColor(int)
     * @see android.content.res.ColorStateList#valueOf(int)
     */
    public void setTextColor(int color){
    	// Only the caption is recoloured here. Subclasses that have their own value label override
    	// this to colour it too.
    	captionLabel.setTextColor(color);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    protected abstract void postInit(Context context);

    public abstract boolean isValid();

    /**
     * Removes visual errors
     */
    protected abstract void clearValidation();

    /**
     * Returns the value as text, for example "True" or "False" for CheckBox and "" for a
     * DateTimeField with no value.
     */
    public abstract String getFieldValue();

    public abstract void setFieldValue(String value);
}
