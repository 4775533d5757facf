/*
 * Backs a spinner with SpinnerItem entries and takes each row's id and enabled state from the item
 * itself, so disabled items can't be picked and are drawn disabled.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class SpinnerItemAdapter extends ArrayAdapter<SpinnerItem> {
    public SpinnerItemAdapter(Context context, int resource, List<SpinnerItem> d) {
        super(context, resource, d);
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        SpinnerItem d = this.getItem(position);
        v.setEnabled(d.isEnabled());
        return v;
    }
    @Override
    public long getItemId(int position) {
        // Reports the item's own id rather than its position, so an id stays the same when items
        // move.
        SpinnerItem d = this.getItem(position);
        return d.id;
    }
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
