package com.jalriza.common;

/**
 * A class to hold information about the object's representation in the selector dialog.
 */
public class SelectorDialogItem {
	/**
	 * Both values are Android resource ids; no setters exist, so they stay as given at
	 * construction.
	 */
	private int iconResource;
	private int textResource;

	/**
	 * A constructor that initializes the object with the provided icon and text resource.
	 *
	 * @param	icon				an icon's resource id.
	 * @param	text				a text's resource id.
	 */
	public SelectorDialogItem(int icon, int text) {
		this.iconResource = icon;
		this.textResource = text;
	}

	public int getIconResource() {
		return iconResource;
	}

	public int getTextResource() {
		return textResource;
	}
}
