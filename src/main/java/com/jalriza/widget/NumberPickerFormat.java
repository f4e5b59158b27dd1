package com.jalriza.widget;

/**
 * What a HorizontalNumberPicker accepts.
 */
public enum NumberPickerFormat {
    /** Whole numbers. */
    NUMERIC,
    /** Numbers with up to two decimals. */
    DECIMAL
}
