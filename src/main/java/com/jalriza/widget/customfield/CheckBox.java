/*
 * A yes/no form field that puts one platform checkbox into the field area built by CustomField and
 * turns its checked state into the string "True" or "False".
 */
package com.jalriza.widget.customfield;

import android.content.Context;
import android.util.AttributeSet;

import com.jalriza.R;

/**
 * Class which represents checkbox field view
 *
 */
public class CheckBox extends CustomField {
	
	android.widget.CheckBox valueCheckbox;
	
	public CheckBox(Context context) {
		super(context);	
	}
	
	public CheckBox(Context context, AttributeSet attrs){
		super(context,attrs);
	}
		
	@Override
	protected void postInit(Context context){
		// The parent constructor calls this through initField, so fieldView already exists here
		// and the checkbox is added below the caption.
		valueCheckbox=new android.widget.CheckBox(getContext());
		valueCheckbox.setText(R.string.please_select);
		fieldView.addView(valueCheckbox);
	}
	
	@Override
	public boolean isValid() {
		// The checkbox always holds one of two values, so this field never fails validation and
		// has no error mark to clear.
		return true;
	}

	@Override
	protected void clearValidation() {	
	}

	@Override
	public String getFieldValue() {
		String result="False";
		if(valueCheckbox.isChecked()){
			result="True";
		}		
		return result;
	}

	@Override
	public void setFieldValue(String value) {
		// Only "true" or "1" checks the box, and "true" matches in any letter case. Null, "0",
		// "yes" and any other text uncheck it.
		if(value!=null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1"))){
			valueCheckbox.setChecked(true);
		}
		else{
			valueCheckbox.setChecked(false);
		}
	}
}
