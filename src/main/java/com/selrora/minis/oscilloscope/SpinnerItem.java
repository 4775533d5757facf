/*
 * Holds a spinner entry's display name, id and enabled flag. toString gives the shown text, and
 * setEnabled returns the item so calls can be chained.
 */
package com.selrora.minis.oscilloscope;

class SpinnerItem {
    String name;
    long id;
    boolean enabled = true;
    public SpinnerItem(String name, long id) {
        this.name = name;
        this.id = id;
    }
    public SpinnerItem setEnabled(boolean b) {
        this.enabled = b;
        return this;
    }
    public boolean isEnabled() {
        return enabled;
    }
    @Override
    public String toString() {
        return name;
    }
}
