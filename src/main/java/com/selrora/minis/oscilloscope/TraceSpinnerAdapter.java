/*
 * Drives the trace menu spinner. The closed spinner shows only a tinted traces icon, while the
 * drop-down lists one row per trace plus a final new-trace row. Each trace row has a name that
 * selects the trace through the OscilloscopeView, a visibility checkbox, a delete button and a
 * mode toggle. Rows are built once with listeners that read the trace from their ViewHolder, so a
 * recycled row acts on whatever trace it was bound to last. setOscilloscope must be called before
 * any row listener fires.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrora.minis.Metrics;
import com.selrora.minis.R;

import java.util.ArrayList;
import java.util.List;

public class TraceSpinnerAdapter extends ArrayAdapter<Trace> {

    Context context;
    OscilloscopeView oscilloscopeView;
    ArrayList<Trace> traces;
    View firstSpareView = null;
    View secondSpareView = null;

    public TraceSpinnerAdapter(Context context, int resource, List<Trace> d) {
        super(context, resource, d);
        this.context = context;

        // The cast needs d to be an ArrayList. getCount and bindRow read traces directly.
        traces = (ArrayList<Trace>) d;
    }

    public View bindRow(int position, View convertView, ViewGroup parent) {

        View v = null;
        ViewHolder holder;
        if (convertView == null) {
            Log.d("TraceSpinnerAdapter", "Trace Row inflated with pos: " + position);
            // Inflated with a null parent, so the layout root's layout parameters are not applied.
            v = LayoutInflater.from(context).inflate(R.layout.oscilloscope_trace_spinner_item_const, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.osc_trace_name);
            holder.checkBox = (CheckBox) v.findViewById(R.id.osc_trace_cb);
            holder.deleteButton = (Button) v.findViewById(R.id.osc_delete_button);
            holder.couplingButton = (TextView) v.findViewById(R.id.osc_trace_coupling_button);
            // The listeners look up row.trace only when they fire, so after a rebind they act on
            // the newly bound trace.
            final ViewHolder row = holder;
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {
                    oscilloscopeView.onTraceSelected(row.trace);
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	// Only a change that differs from the trace's state passes this check. It then
                	// sets the trace's enabled state and logs a metrics event keyed by "TV" plus
                	// the trace name.
                	if (isChecked == row.trace.isVisible())
                		return;
                	row.trace.setEnabled(isChecked);
                	Metrics.recordEventTime("TV" + row.trace.getName());
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		oscilloscopeView.deleteTrace(row.trace);
            		// Rebinds the rows after the delete so they show the trace list as it now
            		// stands.
            		notifyDataSetChanged();
            	}
            });
            holder.couplingButton.setOnClickListener(new View.OnClickListener() {
            
            	public void onClick(View v) {
            		Trace t = row.trace;
            		TextView b = (TextView)v;
            		// Toggles the coupling between 0 and 1
            		switch (t.modeIndex) {
            		case 0:
            			t.modeIndex = 1;
            			b.setText(t.getModeName());
            			break;
            		case 1:
            			t.modeIndex = 0;
            			b.setText(t.getModeName());
            			break;
            		}
            		oscilloscopeView.traceManager.redraw();
            	}
            });
            v.setTag(holder);
        } else {
            v = convertView;
            Log.d("TraceSpinnerAdapter", "Trace Row recycled with pos: " + position);
            holder = (ViewHolder) v.getTag();
        }
        // getCount is one more than traces.size(), so the last position is the new-trace row. With
        // three traces, positions 0 to 2 are traces and 3 is the new-trace row.
        if (position == traces.size()) {
            holder.nameView.setText(context.getResources().getText(R.string.new_trace));
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.couplingButton.setVisibility(View.INVISIBLE);
            holder.nameView.setTextColor(Color.WHITE);
            // A null trace marks the new-trace row, and a tap on its name passes null to
            // onTraceSelected.
            holder.trace = null;
        } else {
            // These controls may have been hidden if this view last showed the new-trace row.
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.couplingButton.setVisibility(View.VISIBLE);
            Trace trace = traces.get(position);
            holder.nameView.setText(trace.getName());
            holder.nameView.setTextColor(trace.getColor().toArgb());
            holder.trace = trace;
            // holder.trace must be assigned before setChecked. A state change fires the listener,
            // which leaves the trace alone and records nothing, as the box now matches it.
            holder.checkBox.setChecked(trace.isVisible());
            // The primary and secondary channels can't be deleted, so this overrides the
            // visibility just set above.
            if (trace == OscilloscopeRenderer.primaryChannel || trace == OscilloscopeRenderer.secondaryChannel)
            	holder.deleteButton.setVisibility(View.INVISIBLE);
            else
            	holder.deleteButton.setVisibility(View.VISIBLE);
            holder.couplingButton.setText(trace.getModeName());
        }
        return v;
    }

    public void setOscilloscope(OscilloscopeView oscilloscopeView) {
        this.oscilloscopeView = oscilloscopeView;
    }

    @Override
    public int getCount() {
        return traces.size() + 1;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is returned unchanged because the closed spinner shows the same icon at
        // every position.
        if (convertView != null)
            return convertView;
        ImageView spinnerRow = new ImageView(context);
        spinnerRow.setImageResource(R.drawable.traces_icon);
        spinnerRow.setImageTintList(ColorStateList.valueOf(0xffab242c));
        spinnerRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinnerRow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Five density-independent pixels, converted to pixels for this display.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        spinnerRow.setPadding(padding, padding, padding, padding);
        return spinnerRow;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    /**
     * Stored as the row view's tag so a recycled row can reach its child views and its bound
     * trace.
     */
    private class ViewHolder {
        Trace trace;
        private TextView nameView;
        private CheckBox checkBox;
        private Button deleteButton;
        private TextView couplingButton;
    }
}
