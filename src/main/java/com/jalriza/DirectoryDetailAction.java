package com.jalriza;

import android.view.View;

public class DirectoryDetailAction {
	
	public String action; // label of the action link
	/**
	 * DirectoryDetailActionAdapter stores this as the row view's tag.
	 */
	public String actionURL;
	public String label;  
	public String value;
	public View.OnClickListener listener;
}
