/*
 * The base for dialog click handlers of the work order lists. Subclasses implement onClick; the
 * fields are protected so they can read the choices and the two positions directly.
 */
package com.jalriza.controller.workorder;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.jalriza.KeyVal;

/**
 * Click handler of a spinner row's choice dialog. It holds the row's choices and the position of
 * the row it edits, which the list adapter sets on every bind.
 */
public abstract class DispatchOnClickListener implements DialogInterface.OnClickListener {
    protected ArrayAdapter<KeyVal> keyVals;
    /**
     * Both positions stay 0 until their setters are called.
     */
    protected int groupPosition;
    protected int childPosition;

    public DispatchOnClickListener(ArrayAdapter<KeyVal> keyVals) {
        this.keyVals = keyVals;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public int getChildPosition() {
        return childPosition;
    }

    public void setChildPosition(int childPosition) {
        this.childPosition = childPosition;
    }
}
