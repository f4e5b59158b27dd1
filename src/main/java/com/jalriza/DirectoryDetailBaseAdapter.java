package com.jalriza;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Adapter over the DirectoryDetailAction entries held in ddaArray.
 */
public class DirectoryDetailBaseAdapter extends BaseAdapter {
	
    private LayoutInflater mInflater;
    /**
     * Never assigned in this class; it must be set before getItem or getView is called.
     */
    protected ArrayList<DirectoryDetailAction> ddaArray;

    public DirectoryDetailBaseAdapter(Context context) {
        // Cache the LayoutInflater to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);

    }

    /**
     * Without a Context, the inflater stays null.
     */
    public DirectoryDetailBaseAdapter() {
		
	}

	/**
     * Always reports an empty list.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
    	// Because the count is always 0, a list bound to this adapter asks for no rows.
    	return 0;
    }

    /**
     * Returns the action at the given position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public  DirectoryDetailAction getItem(int position) {
        return ddaArray.get(position);
    }

    /**
     * Every row has the id 0.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Fills the given row view with the action at the position.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	DirectoryDetailAction dda = getItem(position);
        // A row is inflated only when there is no view to recycle.
        View v = convertView;
        if (v == null)
            v = mInflater.inflate(R.layout.directory_detail_row, parent, false);
     
        TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
        TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
        tvLabel.setText(dda.label);
        tvValue.setText(NumberFormat.getCurrencyInstance().format(dda.value));
        // The same bolding rule as DirectoryDetailAdapter: the exact label "Grand Total".
        if (dda.label.equals("Grand Total")) {
            SpannableString content = new SpannableString(tvLabel.getText());
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0); 
            tvLabel.setText(content);

            content = new SpannableString(tvValue.getText());
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0); 
            tvValue.setText(content);
        }
       

        return v;
    }

}
