/*
 * Shows each DirectoryDetail as its label next to its amount, formatted as currency, using the row
 * layout id passed to the constructor. getView inflates a row only when no recycled view is
 * offered, then sets both texts. A row labelled exactly Grand Total gets both texts wrapped in
 * bold spans.
 */
package com.jalriza;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DirectoryDetailAdapter extends ArrayAdapter<DirectoryDetail> {
	
	private int rid;
	  
	public DirectoryDetailAdapter(Context context, int textViewResourceId, ArrayList<DirectoryDetail> items) {
		super(context, textViewResourceId, items);
		rid = textViewResourceId;
	}

    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            DirectoryDetail dd = getItem(position);
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rid, null);
            }
            
            TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
            TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
            tvLabel.setText(dd.label);
            // getCurrencyInstance follows the default locale, so an amount of 1234.5 shows as
            // $1,234.50 in a US locale.
            tvValue.setText(NumberFormat.getCurrencyInstance().format(dd.amount));
            // The match is exact and case-sensitive. Both texts are set above from plain strings,
            // so bold from an earlier Grand Total row does not carry over when its view is
            // recycled.
            if (dd.label.equals("Grand Total")) {
                SpannableString content = new SpannableString(tvLabel.getText());
                // The span runs from 0 to the text's length, so the whole string is bold.
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0); 
                tvLabel.setText(content);

                content = new SpannableString(tvValue.getText());
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0); 
                tvValue.setText(content);
            }

            return v;
    }
}
