/*
 * An immutable pair of an int id and the text an ArrayAdapter shows; callers read the id through
 * key or getKey().
 */
package com.jalriza;

/**
 * An integer key with its display text, the element of the spinners and list dialogs.
 * ArrayAdapter shows each one through toString(), which is the text.
 */
public class KeyVal {
    public final int key;
    public final String value;

    public KeyVal(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    @Override
    public String toString() {
        return value;
    }
}
