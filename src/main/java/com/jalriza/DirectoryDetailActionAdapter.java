/*
 * Turns each DirectoryDetailAction into a row inflated from the layout id given to the
 * constructor. getView reuses a recycled row when offered one. It then fills the label, value and
 * action texts, hides the label when it is empty and stores the action URL as the row's tag, where
 * a click handler can read it from the view.
 */
package com.jalriza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DirectoryDetailActionAdapter extends ArrayAdapter<DirectoryDetailAction> {
	
	/**
	 * Layout id inflated for new rows in getView.
	 */
	private int rid;
	  
	public DirectoryDetailActionAdapter(Context context, int textViewResourceId, ArrayList<DirectoryDetailAction> items) {
		super(context, textViewResourceId, items);
		rid = textViewResourceId;
	}

    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            DirectoryDetailAction ddai = getItem(position);
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rid, null);
            }
            
            TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
            TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
            TextView tvActionLabel = (TextView) v.findViewById(R.id.tvActionLabel);

            // An empty label hides its TextView with GONE so it takes no space. A recycled row is
            // made VISIBLE again when the next item has a label.
            if (ddai.label.length() > 0) {
            	tvLabel.setText(ddai.label);
            	tvLabel.setVisibility(View.VISIBLE);
            }  else {
            	tvLabel.setVisibility(View.GONE);
            }
            
            // Value and action text are set on every call, so a recycled row never keeps the
            // previous item's text.
            tvValue.setText(ddai.value);
            tvActionLabel.setText(ddai.action);
            
            // Set the click tag
            v.setTag(ddai.actionURL);

            return v;
    }
}
