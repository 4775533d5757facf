/*
 * Hosts eight LogicChannel rows in a RecyclerView and feeds them captured data. After inflation,
 * setupViews wires the adapter, the layout manager, drag reordering, the touch handler and a pinch
 * detector. receivePackage turns bytes into 16-bit samples; pushSamples then gives every channel a
 * fresh ChannelWaveform for its own bit and asks the bound GL views to redraw. A pinch multiplies
 * the shared LogicDataView.scale and rebinds the visible rows. The channels list is the same
 * object the adapter reorders, so drags change the order seen here.
 */
package com.selrora.minis.logic;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrora.minis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LogicAnalyzerView extends ConstraintLayout {

    public static List<GLSurfaceView> glViews = new ArrayList<>();
    LogicItemAdapter adapter;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    ArrayList<LogicChannel> channels = new ArrayList<>();
    ScaleGestureDetector scaleDetector;

    public LogicAnalyzerView(Context context) {
        super(context);

        initChannels();
    }

    public LogicAnalyzerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initChannels();

    }

    public LogicAnalyzerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initChannels();

    }

    /**
     * All waveforms are replaced before any redraw is requested, so every row renders data from
     * the same packet. Channels with no bound GL view get a waveform but no redraw.
     */
    private void pushSamples(int[] samples) {

        for (LogicChannel channel : channels) {
            channel.waveform = new ChannelWaveform(samples, channel.index);
        }

        for (LogicChannel channel : channels) {
            if (channel.glView != null) {
                channel.glView.requestRender();
            }
        }
    }

    // Combines each little-endian byte pair into one 16-bit sample
    private int[] toSamples(byte[] array) {
        // An odd trailing byte is dropped, so 5 bytes give 2 samples. Masking with 0xFF stops a
        // negative byte from sign-extending, so bytes 0x34 then 0x12 give 0x1234.
        int[] samples = new int[array.length / 2];
        for (int i = 0; i < array.length / 2; i++) {
            samples[i] = (array[2 * i + 1] & 0xFF) << 8 | (array[2 * i] & 0xFF);
        }
        return samples;
    }

    /**
     * Eight channels. Their indices come from LogicChannel's static counter, restarted here so
     * every view's channels read bits 0-7.
     */
    private void initChannels() {
        LogicChannel.count = 0;
        channels.add(new LogicChannel());
        channels.add(new LogicChannel());
        channels.add(new LogicChannel());
        channels.add(new LogicChannel());
        channels.add(new LogicChannel());
        channels.add(new LogicChannel());
        channels.add(new LogicChannel());
        channels.add(new LogicChannel());
    }

    /**
     * Needs setupViews to have run, since layoutManager and adapter are used.
     */
    private void invalidateVisibleChannels() {
        Log.d("LogicAnalyzerView", "invalidateAllVisibleChannels()");
        int startI = layoutManager.findFirstVisibleItemPosition();
        int endI = layoutManager.findLastVisibleItemPosition();

        // With no row laid out, both positions are -1 (RecyclerView.NO_POSITION) and the loop runs
        // once with i = -1.
        for (int i = startI; i <= endI; i++) {

            if (i > -1)
                channels.get(i).dirty = true;

            // Triggers onBindViewHolder, whose bind requests a GL render and invalidates the row's
            // data view.
            adapter.notifyItemChanged(i);
        }
    }

    public void receivePackage(byte[] data) {
        Log.d("LogicAnalyzerView", "receivedPackage()");
        pushSamples(toSamples(data));

        for (LogicChannel channel : channels) {
        }
    }

    public void setupViews() {
        recyclerView = findViewById(R.id.logic_recycler_view);

        adapter = new LogicItemAdapter(channels);
        // Must precede setAdapter, because each holder built afterwards passes owner to its
        // LogicRenderer.
        adapter.owner = this;
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        ItemTouchHelper.Callback callback = new LogicItemTouchCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Touches on this overlay view go to TouchHandler, which is given this view.
        findViewById(R.id.logic_touch_view).setOnTouchListener(new TouchHandler(this));

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        CountDownTimer orangeTimeout = new CountDownTimer(100000, 16) {

            int tick = 0;
            int step = 1;

            public void onTick(long millisUntilFinished) {

                tick += step;

                if (tick >= 30 || tick <= 0) {
                    step = -step;
                }

            }

            public void onFinish() {

            }
        };
    }

    /**
     * 100000 bytes become 50000 samples whose low byte is the sample number modulo 256 and whose
     * high byte is 0. Channel b therefore toggles every 2^b samples: channel 0 every sample,
     * channel 7 every 128.
     */
    public void loadTestData() {
        byte[] data = new byte[100000];
        Random random = new Random();
        for (int i = 0; i < data.length; i += 2) {
            data[i + 0] = (byte) ((i / 2) % 256);
        }


        receivePackage(data);
    }

    /**
     * Channels not yet bound to a row (below a short layout) have no GL view and are skipped.
     */
    public void renderAll() {
        for (LogicChannel channel : channels) {
            if (channel.glView != null) {
                channel.glView.requestRender();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs here because the children looked up by id exist only once inflation has finished.
        setupViews();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom is multiplicative and static, shared by every LogicDataView: a factor of 1.1
            // takes 0.5 to 0.55.
            LogicDataView.scale *= detector.getScaleFactor();
            invalidateVisibleChannels();

            // Returning true marks the event handled, so the next factor is relative to this one
            // rather than to the gesture's start.
            return true;
        }
    }
}
