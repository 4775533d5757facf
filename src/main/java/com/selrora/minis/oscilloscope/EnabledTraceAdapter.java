/*
 * Lists traces for a spinner and disables each row whose trace exclusionTrace depends on, so that
 * row can't be picked and is drawn disabled in the drop-down.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnabledTraceAdapter extends ArrayAdapter<Trace> {
    ArrayList<Trace> traces;

    /**
     * Null leaves every row enabled. It is read afresh on each isEnabled call.
     */
    public Trace exclusionTrace;

    public EnabledTraceAdapter(Context context, int resource, List<Trace> d) {
        super(context, resource, d);
        traces = (ArrayList<Trace>) d;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        // Set on every bind because a recycled view keeps its last enabled state.
        v.setEnabled(isEnabled(position));
        return v;
    }
    @Override
    public boolean isEnabled(int position) {
    	if (exclusionTrace == null)
    		return true;
        return !exclusionTrace.dependsOn(this.getItem(position));
    }
}
