/*
 * RecyclerView adapter over the analyzer's own channel list, one row per channel inflated from
 * logic_analyzer_item. Each holder creates its own LogicRenderer from owner and draws only on
 * request. Binding points a channel at the row's canvas and GL views and redraws both. moveItem
 * reorders the shared list for the drag callback.
 */
package com.selrora.minis.logic;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selrora.minis.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LogicItemAdapter extends RecyclerView.Adapter<LogicItemAdapter.LogicItemViewHolder> {

    ArrayList<LogicChannel> channels;
    Random random = new Random();
    public LogicAnalyzerView owner;


    public LogicItemAdapter(ArrayList<LogicChannel> channels) {
        this.channels = channels;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @NonNull
    public LogicItemViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logic_analyzer_item, parent, false);
        return new LogicItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogicItemViewHolder holder, int position) {

        holder.bind(channels.get(position));

        Log.d("LogicItemAdapter", "onBindViewHolder");
    }

    /**
     * Adjacent swaps shift the items in between by one rather than exchanging the two ends:
     * [A,B,C,D] moved from 0 to 2 becomes [B,C,A,D]. Always returns true.
     */
    public boolean moveItem(int from, int to) {

        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(channels, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(channels, i, i - 1);
            }
        }

        notifyItemMoved(from, to);

        return true;
    }

    /**
     * The list is left unchanged.
     */
    public void dismissItem(int position) {
        Log.e("LogicItemAdapter", "Dismissed");
    }

    @Override
    public LogicItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    class LogicItemViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View colorIndicator;
        TextView channelText;
        LogicDataView dataView;
        LogicGLDataView glView;

        public LogicItemViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            colorIndicator = root.findViewById(R.id.logic_color_indicator);
            channelText = root.findViewById(R.id.channelText);
            dataView = root.findViewById(R.id.logic_data_view);
            glView = root.findViewById(R.id.logic_gl_data_view);
            // setRenderer must come before setRenderMode, which GLSurfaceView allows only after a
            // renderer is set. WHEN_DIRTY means frames are drawn only on requestRender.
            glView.setRenderer(new LogicRenderer(LogicItemAdapter.this.owner));
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        }

        /**
         * Points the channel at this row's views, so a recycled row moves to the new channel. The
         * renderer's channel is switched before a redraw is requested.
         */
        public void bind(LogicChannel logicChannel) {
            channelText.setText(logicChannel.getDisplayName());

            colorIndicator.setBackgroundColor(logicChannel.getColor());

            dataView.setPath(logicChannel.path);
            logicChannel.dataView = dataView;
            logicChannel.glView = glView;

            glView.getRenderer().channel = logicChannel;
            glView.requestRender();

            // invalidate only schedules a draw, which runs after setLogicChannel has already set
            // the channel.
            dataView.invalidate();
            dataView.setLogicChannel(logicChannel);

        }
    }
}
