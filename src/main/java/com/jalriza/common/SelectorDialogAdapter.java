/*
 * Lets ArrayAdapter create or reuse each row, then replaces the text the base class set from
 * toString() with the item's string resource and puts the item's drawable on the left.
 */
package com.jalriza.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows SelectorDialogItems in a list dialog: each row's text view gets the item's text and,
 * on its left, the item's icon.
 */
public class SelectorDialogAdapter extends ArrayAdapter<SelectorDialogItem> {
    private final int textViewResourceId;

    public SelectorDialogAdapter(Context context, int resource, int textViewResourceId, SelectorDialogItem[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(textViewResourceId);
        SelectorDialogItem item = getItem(position);
        text.setText(item.getTextResource());
        // An icon resource id of 0 shows no drawable.
        text.setCompoundDrawablesWithIntrinsicBounds(item.getIconResource(), 0, 0, 0);
        // The gap between icon and text is 8 dp, for example 12 px at density 1.5.
        text.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
