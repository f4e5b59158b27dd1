/*
 * Plain holder of public fields for one detail row: a kind code, database field name, label,
 * value, limit, click handling, adapter, raw bytes and a line sale total.
 */
package com.jalriza.controller.workorder;

import android.widget.BaseAdapter;

public class DispatchDetailAction {

		/**
		 * Distinct kind codes from 1 to 12, such as DATETIME or SIGNATURE.
		 */
		public static final int DEVICE = 1;
		public static final int DATETIME = 2;
		public static final int EDITTEXT = 3;
		public static final int SPINNER = 4;
		public static final int TECHLIST = 5;
		public static final int SIGNATURE = 6;
		public static final int CUSTOMER = 7;
		public static final int JOBSITE = 8;
		public static final int EQUIPMENT = 9;
		public static final int MATERIALS = 10;
		public static final int TRAVEL_DURATION = 11;
		public static final int ATTACHMENTS = 12;

		public String value = null;
		public int id;
		public String dbfield;
		public String label;
		public String limitvalue = null;
		public DispatchOnClickListener listener;
	    public String action;
	    public int onclick = 0;
	    public BaseAdapter adapter;
	    public boolean hideAccessory = false;
	    public byte[] raw = null;
	    public float lineSaleTotal = 0;
	}
