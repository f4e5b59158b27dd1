/*
 * Public fields for one directory detail: label, value, action link, amount, type and view.
 */
package com.jalriza;

import android.view.View;

public class DirectoryDetail {
	
	public long id;
	public String label;
	public String value;
	public String action;
	public String actionURL;
	public Double amount;
	
	public View view;
	
	public String type;

}
