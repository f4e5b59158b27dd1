/*
 * Receives a picker's new value after a user change, already clamped and rounded.
 */
package com.jalriza.widget;

/**
 * Told when the user changes a HorizontalNumberPicker's value.
 */
public interface OnNumberChangeListener {
    void onNumberChanged(double number);
}
