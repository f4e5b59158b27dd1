/*
 * Turns INI-formatted text into one CustomField per section and keeps the results in a static map
 * keyed by section name. This map is shared by every caller and is not synchronized.
 * parseCustomFields adds or replaces entries but never removes any, so clearCustomFields must run
 * first when fields missing from the new text should disappear.
 */
package com.jalriza.customfields;

import com.jalriza.common.IniProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class CustomFieldManager {
	// Description - Class manages custom fields

	public static HashMap<String, CustomField> customFields = new HashMap<String, CustomField>(); 
	
	public static void parseCustomFields(String customFieldsString) {
		
		IniProperties props = new IniProperties();
		ByteArrayInputStream inps;
		// getBytes uses the platform default charset, so non-ASCII captions depend on it matching
		// the encoding load expects.
		inps = new ByteArrayInputStream(customFieldsString.getBytes());
		try {
			// If loading fails, only the stack trace is printed and parsing continues with
			// whatever sections props already holds.
			props.load(inps);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Iterator<String> sections = props.sections();
		while (sections.hasNext()) {
			String section = sections.next();
			Iterator<String> properties = props.properties(section);
			// Each section gets a fresh field with default settings, so keys absent from a section
			// keep those defaults.
			CustomField cField = new CustomField();
			while (properties.hasNext()) {
				String property = properties.next();
				cField.setParamsByNameAndValue(property, props.getProperty(section, property));
			}
			// A repeated section name replaces the field stored earlier under it.
			customFields.put(section, cField);
		}
		
	}

	/**
	 * Replaces the whole shared map reference, so holders of the old map no longer see updates.
	 */
	static void setCustomFields(HashMap<String, CustomField> customFields) {
		CustomFieldManager.customFields = customFields;
	}
	
	public static CustomField getField(String name) {
		return customFields.get(name);
	}
	
	public static void clearCustomFields() {
		customFields.clear();
	}
}
