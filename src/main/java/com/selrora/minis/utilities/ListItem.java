package com.selrora.minis.utilities;

/**
 * An int value with an optional label, as listed by DiscreteSeekBar. It shows as its label, or as
 * the number when it has none.
 */
public class ListItem {
    public int value;
    String label;

    public ListItem(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public ListItem(int value) {
        this(value, null);
    }

    @Override
    public String toString() {
        return label != null ? label : "" + value;
    }
}
