/*
 * Holds a named, typed list of children whose element type is private to this class.
 */
package com.jalriza.controller.workorder;

import java.util.ArrayList;

public class DispatchDetailGroup {
	public String name;
	public String type;
	public ArrayList<DispatchDetailChild> children;
	
	
	private class DispatchDetailChild
	{
		public String action;
		public String actionURL;
		public String label;
		public String value;
	}
}
