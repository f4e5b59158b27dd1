/*
 * Holds the display settings of one custom field: visibility, type, caption, a required flag and a
 * value. The settings are filled either through typed setters or by name through
 * setParamsByNameAndValue, which CustomFieldManager calls once for each key of an INI section.
 * String flags count as true only for "1" or "true", in any case. Lookup by name goes to the
 * shared map kept by CustomFieldManager.
 */
package com.jalriza.customfields;

public class CustomField {
	// Description - This class stores the settings that define the behavior of a custom field

	protected boolean isVisible;
	protected String type;
	protected String caption;
	protected boolean isRequired;
	protected String value;

	/**
	 * Defaults are hidden, type "Text", empty caption and not required; value stays null until
	 * setValue is called.
	 */
	public CustomField() {
		isVisible = false;
		type = "Text";
		caption = "";
		isRequired = false;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/**
	 * Any other text, such as "yes" or "0", gives false; a null argument throws
	 * NullPointerException at equalsIgnoreCase.
	 */
	public void setVisible(String isVisible) {
		if (isVisible.equalsIgnoreCase("1") || isVisible.equalsIgnoreCase("true")) {
			this.isVisible = true;
		} else {
			this.isVisible = false;
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}
	
	public void setRequired(String isRequired) {
		if (isRequired.equalsIgnoreCase("1") || isRequired.equalsIgnoreCase("true")) {
			this.isRequired = true;
		} else {
			this.isRequired = false;
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}	
	
	/**
	 * Names match case-insensitively; any other name, including "Value", is ignored without error,
	 * so an INI key can never set value.
	 */
	public void setParamsByNameAndValue(String name, String value) {
		if (name.equalsIgnoreCase("Visible")) {
			setVisible(value);
		} else if (name.equalsIgnoreCase("Type")) {
			setType(value);
		} else if (name.equalsIgnoreCase("Caption")) {
			setCaption(value);
		} else if (name.equalsIgnoreCase("Required")) {
			setRequired(value);
		}
	}
	
	/**
	 * Returns null when no section of that exact name was parsed, because HashMap keys are
	 * case-sensitive.
	 */
	public static CustomField getFieldByName(String name) {
		return CustomFieldManager.getField(name);
	}

}
