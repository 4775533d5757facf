/*
 * Builds and drives the whole oscilloscope screen. Once its child views are inflated, it wires a
 * scope, an FFT and an XY GL surface to their renderers, then sets up the toolbar buttons, trace
 * list, trace editor, trigger, buffer, measurement and export dialogs. Most controls write into
 * shared static fields of Trace, Graticule, Signal and OscilloscopeRenderer and then call
 * requestRenders or redraw, while the hardware-facing ones send packets through
 * traceManager.sender. Preferences are read in full by applyPreferences and then key by key by a
 * change listener. Worker threads for export and capture hand their results back through post,
 * because views may only be touched on the UI thread.
 */
package com.selrora.minis.oscilloscope;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.selrora.minis.FeedbackActivity;
import com.selrora.minis.MainActivity;
import com.selrora.minis.Metrics;
import com.selrora.minis.R;
import com.selrora.minis.SettingsActivity;
import com.selrora.minis.fft.FFTAxisView;
import com.selrora.minis.fft.FftRenderer;
import com.selrora.minis.fft.FftTouchHandler;
import com.selrora.minis.render.GlRenderer;
import com.selrora.minis.render.TouchController;
import com.selrora.minis.touch.Vec2;
import com.selrora.minis.utilities.ChannelMeasurement;
import com.selrora.minis.utilities.DiscreteSeekBar;
import com.selrora.minis.utilities.FpsCounter;
import com.selrora.minis.utilities.IntListener;
import com.selrora.minis.utilities.ListItem;
import com.selrora.minis.utilities.SincResampler;
import com.selrora.minis.utilities.Utils;
import com.selrora.minis.utilities.packet.CommunicationProtocol;
import com.selrora.minis.utilities.packet.PacketBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.skydoves.colorpickerview.ColorPickerView;

import org.mariuszgromada.math.mxparser.Expression;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements FpsCounter.FpsListener so that fpsCounter, which is created with this view as its
 * listener, can report each new rate through onFpsUpdated.
 */
public class OscilloscopeView extends ConstraintLayout implements FpsCounter.FpsListener {
    /**
     * Interpolation flags read as global state. Both are always set together from the
     * "interpolation" preference, so at most one is true: Sinc sets sincInterpolation, None sets
     * noInterpolation, and any other value leaves both false for linear drawing.
     */
    public static boolean sincInterpolation = false;
    public static boolean noInterpolation = false;

    /**
     * Export format codes. runExport maps the PNG radio button to MODE_PNG and every other checked
     * type to MODE_CSV.
     */
    public static int MODE_PNG = 1;
    public static int MODE_CSV = 2;

    public static int bufferCount = 2;
    Rect bounds = new Rect();
    public BufferNavigatorView bufferNavigatorView;
    AlertDialog bufferDialog;
    MeasurementView measurementView;
    AcquisitionView acquisitionView;
    LinearLayout traceListLayout;
    PopupWindow tracePopup;
    AlertDialog traceDialog;
    TextView ch1ValueText;
    TextView ch2ValueText;
    OscilloscopeGLSurfaceView scopeGlSurfaceView;
    OscilloscopeAxisSurfaceView axisSurfaceView;
    FFTAxisView fftAxisView;
    FftRenderer fftRenderer;
    public TextView acquisitionText;
    public TextView rangeText;
    Toolbar toolbar;
    ConstraintLayout digitalScreen;
    ImageView modeButton;
    /**
     * Holds the trace editor dialog's widgets and its current selection. It is created by
     * setupTraceEditDialog, so onTraceSelected and okClickListener need that setup to have run
     * first.
     */
    public OscilloscopeView.TraceEditorState traceEditHolder;
    /**
     * Renderer of the scope surface and the owner of the shared channel list, trigger state,
     * cursors, packet builder and sender that most handlers here go through.
     */
    public OscilloscopeRenderer traceManager;
    /**
     * Operand spinner adapter over traceManager.channels. Both operand spinners share it, so a
     * spinner position is the same as an index into the channel list.
     */
    EnabledTraceAdapter traceSpinnerAdapter;
    /**
     * Adapter over the same channel list. It is notified after trace edits and deletions so the
     * list it backs shows the change.
     */
    TraceSpinnerAdapter traceListAdapter;
    /**
     * Applies one changed preference at the moment it changes, mirroring the matching part of
     * applyPreferences. It is held in a field because SharedPreferences keeps only weak references
     * to registered listeners, so a listener with no other reference could be collected and stop
     * firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) -> {
                Log.d("OscilloscopeView",
                        "onSharedPreferenceChanged() called with: sharedPreferences = ["
                                + sharedPreferences + "], key = [" + key + "]");
                // The first group is an else-if chain, so a key runs at most one of its branches.
                // The color, interpolation and locale checks below are separate ifs, but each
                // tests a key outside the chain, so any key still reaches at most one branch.
                if (key.equals("show_toolbar_labels")) {
                    applyLabelVisibility(sharedPreferences);
                    Log.d("OscilloscopeView", String.format("BUFFER WIDTH=%d  HEIGHT=%d",
                            bufferNavigatorView.getMeasuredWidth(),
                            bufferNavigatorView.getMeasuredHeight()));
                    Metrics.recordEvent("labels",
                            sharedPreferences.getBoolean("show_toolbar_labels", true) ? "on"
                                                                                      : "off");
                } else if (key.equals("interleave_enable")) {
                    applyInterleave(sharedPreferences);
                    Metrics.recordEvent("interleave",
                            sharedPreferences.getBoolean("interleave_enable", true) ? "on"
                                                                                    : "off");
                } else if (key.equals("persistence")) {
                    // Numeric preferences are stored as strings. Integer.parseInt throws
                    // NumberFormatException if the stored text is not a whole number, and the "1"
                    // default applies only when the key has no stored value.
                    Trace.persistCount =
                            Integer.parseInt(sharedPreferences.getString(key, "1"));
                    Metrics.recordEvent("persistence", Trace.persistCount + "");
                } else if (key.equals("average")) {
                    Trace.historyDepth = Integer.parseInt(sharedPreferences.getString(key, "1"));
                    Metrics.recordEvent("average", Trace.historyDepth + "");
                } else if (key.equals("measure_mean")) {
                    measurementView.showMean = sharedPreferences.getBoolean(key, true);
                } else if (key.equals("measure_last")) {
                    measurementView.showLast = sharedPreferences.getBoolean(key, true);
                } else if (key.equals("measure_min")) {
                    measurementView.showMin = sharedPreferences.getBoolean(key, true);
                } else if (key.equals("measure_max")) {
                    measurementView.showMax = sharedPreferences.getBoolean(key, true);
                } else if (key.equals("measure_size")) {
                    measurementView.setTextSize(
                            Integer.parseInt(sharedPreferences.getString(key, "24")));
                } else if (key.equals("trace_thickness")) {
                    // Line widths are parsed as floats from their string values, so a stored "2.5"
                    // becomes 2.5f; text that does not parse throws NumberFormatException inside
                    // the listener.
                    Trace.lineWidth =
                            Float.parseFloat(sharedPreferences.getString(key, "2"));
                } else if (key.equals("trace_thickness_selected")) {
                    Trace.highlightLineWidth =
                            Float.parseFloat(sharedPreferences.getString(key, "4"));
                } else if (key.equals("grid_thickness")) {
                    Graticule.gridLineWidth =
                            Float.parseFloat(sharedPreferences.getString(key, "1"));
                }
                if (key.equals("grid_color")) {
                    // Colors are stored as packed ARGB ints and wrapped in RgbaColor. The resource
                    // integer is used only when the key has never been stored.
                    Graticule.gridColor = new RgbaColor(
                            sharedPreferences.getInt(key,
                                    getResources().getInteger(R.integer.default_grid_color)));
                }
                if (key.equals("background_color")) {
                    int defaultColor =
                            getResources().getInteger(R.integer.default_bg_color);
                    int color = sharedPreferences.getInt(key, defaultColor);
                    setOscBackgroundColor(color);
                }
                if (key.equals("neutral_color")) {
                    int defaultColor =
                            getResources().getInteger(R.integer.default_neutral_color);
                    int color = sharedPreferences.getInt(key, defaultColor);
                    setNeutralColor(color);
                }
                // Maps the stored string to the two static flags. For example, "Sinc" gives
                // sincInterpolation true and noInterpolation false, while an unrecognised string
                // such as "Cubic" falls through to linear with both false.
                if (key.equals("interpolation")) {
                    String interp = sharedPreferences.getString(key, "Linear");
                    if ("Sinc".equals(interp)) {
                        sincInterpolation = true;
                        noInterpolation = false;
                        Metrics.recordEvent("interpolation", "Sinc");
                    } else if ("None".equals(interp)) {
                        sincInterpolation = false;
                        noInterpolation = true;
                        Metrics.recordEvent("interpolation", "None");
                    } else {
                        sincInterpolation = false;
                        noInterpolation = false;
                        Metrics.recordEvent("interpolation", "Linear");
                    }
                }
                // Only records the chosen language as an event; nothing in this listener changes
                // the app's locale.
                if (key.equals("default_locale")) {
                    String locale = sharedPreferences.getString(key, "en");
                    Metrics.recordEvent("language", locale);
                }
            };
    public ImageView playStopButton;
    TextView lastPacketText;
    TextView samplingTimeText;
    /**
     * Counts frames from the ticks in onAcquisitionStopped and calls back onFpsUpdated with the
     * rate. It is stopped in onDetachedFromWindow.
     */
    FpsCounter fpsCounter = new FpsCounter(this);
    /**
     * The text labels under the toolbar icons. They are collected in setupStatusAndRefresh, and
     * applyLabelVisibility shows or hides them all together.
     */
    ArrayList<TextView> toolbarLabels = new ArrayList<>();
    boolean pending = false;
    /**
     * The last option list built by a click on the time/div control. It is kept so timeDivListener
     * can turn the picked index back into seconds, and it stays null until the first click.
     */
    Utils.ScaleOptions timeDivisions = null;
    /**
     * Maps each trace to its row in the trace popup, so updateTrace can rebind that row and
     * deleteTrace can remove its view.
     */
    Map<Trace, OscilloscopeView.TraceRow> traceRows =
            new HashMap<>(10);
    /**
     * Positive button of the trace editor. A null editedTrace means the dialog was opened from the
     * new-trace entry, so OK creates a trace; otherwise it updates the one being edited.
     */
    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (traceEditHolder.editedTrace == null) {
                createTrace();
            } else {
                updateTrace();
            }
        }
    };
    private int[] risingIcons =
            new int[]{R.drawable.ic_rising_a, R.drawable.ic_rising_n, R.drawable.ic_rising_s};
    private int[] fallingIcons =
            new int[]{R.drawable.ic_falling_a, R.drawable.ic_falling_n,
                    R.drawable.ic_falling_s};
    TextView xyTopText;
    TextView xyLeftText;
    TextView xyRightText;
    TextView xyBottomText;
    /**
     * Run or hold state, mirrored to the device by the play/stop button. The trigger dialog
     * resends the trigger mode only while this is true.
     */
    public boolean running = true;
    public AlertDialog autosetDialog;
    public MediaPlayer relaySound;
    LinearLayout measureDialogContainer;
    LinearLayout measureValueContainer;
    FloatingActionButton mainFab;
    FloatingActionButton feedbackFab;
    FloatingActionButton exportFab;
    FloatingActionButton settingsFab;
    Animation fabRotateForward;
    Animation fabRotateBackward;
    Animation fabOpenAnimation;
    Animation fabCloseAnimation;
    View scopeLayout;
    View fftLayout;
    View xyLayout;
    OscilloscopeGLSurfaceView fftGlSurfaceView;
    OscilloscopeGLSurfaceView xyGlSurfaceView;
    GlRenderer xyRenderer;
    /**
     * Placeholder whose visibility updateDummyView switches between GONE and INVISIBLE, depending
     * on which other panes are shown.
     */
    View xyDummyView;
    TextView triggerLevelText;
    PopupMenu modeMenu;
    /**
     * UI-thread handler for packet notices. Every message must carry a Float sampling time in obj,
     * as AcquisitionState.reset sends, or the cast below throws ClassCastException. The same
     * handler is given to CommunicationProtocol.packetHandler in setupStatusAndRefresh.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        // Only one timer runs at a time. Each message cancels the previous timer before starting a
        // new one, so the elapsed count restarts from zero on every packet.
        CountDownTimer countDownTimer;

        @Override
        public boolean handleMessage(Message message) {
            float samplingTime = (Float) message.obj;
            samplingTimeText.setText(
                    "sampling Time:" + Utils.formatWithSiPrefix(samplingTime, "s"));
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // The count runs for ten seconds in 100 ms ticks. The elapsed time is the timeout
            // minus the time remaining, so 9,700 ms left shows "300ms ago"; once the ten seconds
            // are over the text keeps its last value.
            long timeoutMs = 10000L;
            countDownTimer = new CountDownTimer(timeoutMs, 100L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    lastPacketText.setText("last Packet received: " +
                            ((int) (timeoutMs - millisUntilFinished)) + "ms ago");
                }

                @Override
                public void onFinish() {

                }
            }.start();

            return true;
        }
    });
    /**
     * Reset by the renderer after each data packet.
     */
    public final AcquisitionState acquisitionState = new AcquisitionState();
    /**
     * Maps each trace to its block of checkboxes in the measurement dialog; removeMeasureRow looks
     * the block up here to remove it.
     */
    Map<Trace, View> traceRowViews =
            new HashMap<>();
    AlertDialog measureDialog = null;
    /**
     * Shared by every per-measurement checkbox. A box's tag is the ChannelMeasurement it stands
     * for, set in createMeasureRow. The logged text is + or - followed by the measurement's unit
     * string and its channel's name.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ChannelMeasurement measurement =
                            (ChannelMeasurement) buttonView.getTag();
                    if (isChecked) {
                        measurementView.addMeasurement(measurement);
                    } else {
                        measurementView.removeMeasurement(measurement);
                    }
                    Metrics.recordEvent("measurement", String.format("%s%s %s",
                            isChecked ? "+" : "-", measurement.getUnit(),
                            measurement.getChannel().getName()));
                }
            };
    int sampleLimit = 10;
    boolean fabExpanded = false;
    AlertDialog exportDialog = null;
    View exportView;
    GridLayout exportTracesGrid;
    RadioGroup exportSourceGroup;
    RadioGroup exportTypeGroup;
    EditText exportFileName;
    Button exportButton;
    CheckBox exportWhiteBackground;
    View xyExportContainer;
    View dummyCursorView;
    PopupMenu cursorMenu;
    /**
     * Receives the composed PNG on the UI thread. Saving returns null on failure, and then no
     * snackbar is shown, but resetAfterPreferences still runs to undo the white-background colors
     * and the pane changes made for the capture.
     */
    private BitmapCallback exportCallback = new BitmapCallback() {
        @Override
        public void onBitmapReady(Bitmap bitmap) {
            File file = Utils.saveBitmap(bitmap, exportFileName.getText().toString());
            if (file != null) {
                showExportSnackbar(file);
            }
            resetAfterPreferences();
        }
    };
    String[] voltDivLabels =
            new String[]{"1u", "2u", "5u", "10u", "20u", "50u", "100u", "200u",
                    "500u", "1000u", "1m", "2m", "5m", "10m", "20m", "50m", "100m",
                    "200m", "500m", "1000m", "1", "2", "5", "10", "20\u00b5"};
    float[] voltDivValues =
            new float[]{1e-6f, 2e-6f, 5e-6f, 10e-6f, 20e-6f, 50e-6f, 100e-6f, 200e-6f,
                    500e-6f, 1e-3f, 1e-3f, 2e-3f, 5e-3f, 10e-3f, 20e-3f, 50e-3f,
                    100e-3f, 200e-3f, 500e-3f, 1f, 1f, 2f, 5f, 10f, 20f};
    public ImageView triggerButton;
    /**
     * A single number picker dialog is built lazily and reused. numberPickerListener is swapped on
     * each showNumberPicker call, so OK always goes to the latest caller.
     */
    AlertDialog numberPickerDialog;
    NumberPicker numberPicker;
    AlertDialog.Builder numberPickerBuilder = null;
    IntListener numberPickerListener = null;

    /**
     * Posted to handler so that updateStatusText runs on the UI thread, whichever thread posts it.
     */
    Runnable updateTextTask = new Runnable() {
        @Override
        public void run() {
            updateStatusText();
        }
    };
    AlertDialog triggerDialog;
    /**
     * Trigger level options, rebuilt each time the level text is tapped. They are kept so the
     * picker callback can map the chosen index to both a value and a label.
     */
    Utils.ScaleOptions triggerLevels;
    /**
     * Format string loaded in loadMeasurementLabels. updateStatusText fills it with the fps,
     * sample rate and sample count and renders the result as HTML.
     */
    private String acquisitionFormat = "";
    Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateStatusText();
            doNothing();
        }
    };
    AlertDialog expireDialog = null;

    /**
     * The constructors only call super. Setup happens in onFinishInflate, once the child views
     * from the layout exist.
     */
    public OscilloscopeView(Context context) {
        super(context);
    }

    public OscilloscopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OscilloscopeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Copies localized measurement names into static fields of ChannelMeasurement, so they are
     * shared by every measurement. setupStatusAndRefresh calls this before any measurement row or
     * view is built, and it also loads the acquisition text format.
     */
    private void loadMeasurementLabels() {
        ChannelMeasurement.averageLabel = getResources().getString(R.string.m_average);
        ChannelMeasurement.peakToPeakLabel = getResources().getString(R.string.m_peaktopeak);
        ChannelMeasurement.minLabel = getResources().getString(R.string.m_min);
        ChannelMeasurement.maxLabel = getResources().getString(R.string.m_max);
        ChannelMeasurement.meanLabel = getResources().getString(R.string.m_mean);
        ChannelMeasurement.frequencyLabel = getResources().getString(R.string.m_freq);
        ChannelMeasurement.rmsLabel = getResources().getString(R.string.m_rms);
        ChannelMeasurement.dutyLabel = getResources().getString(R.string.m_duty);
        ChannelMeasurement.periodLabel = getResources().getString(R.string.m_period);
        ChannelMeasurement.posWidthLabel = getResources().getString(R.string.m_poswidth);
        ChannelMeasurement.negWidthLabel = getResources().getString(R.string.m_negwidth);
        ChannelMeasurement.highLabel = getResources().getString(R.string.m_high);
        ChannelMeasurement.lowLabel = getResources().getString(R.string.m_low);
        ChannelMeasurement.amplitudeLabel = getResources().getString(R.string.m_amplitude);
        ChannelMeasurement.posOvershootLabel = getResources().getString(R.string.m_posovershoot);
        ChannelMeasurement.negOvershootLabel = getResources().getString(R.string.m_negovershoot);
        ChannelMeasurement.riseTimeLabel = getResources().getString(R.string.m_risetime);
        ChannelMeasurement.fallTimeLabel = getResources().getString(R.string.m_falltime);
        acquisitionFormat = Utils.getString(getContext(), R.string.osc_acquision_text);
    }

    /**
     * Connects the FFT surface, its renderer and its axis view to each other and to the shared
     * channel list, so traceManager must already exist. The surface draws only when asked and
     * starts paused; showFft resumes it.
     */
    private void setupFftView() {
        fftGlSurfaceView = (OscilloscopeGLSurfaceView) findViewById(R.id.fft_gl_surface_view);
        fftAxisView = (FFTAxisView) findViewById(R.id.fft_axis_view);
        fftRenderer = new FftRenderer(fftGlSurfaceView, this);
        fftRenderer.setAxisView(fftAxisView);
        fftGlSurfaceView.setRenderer(fftRenderer);
        fftGlSurfaceView.setFFTAxisView(fftAxisView);
        // The FFT renderer gets the same list object rather than a copy, so traces added to or
        // removed from channels later also appear in the FFT.
        fftRenderer.traces = traceManager.channels;
        fftAxisView.renderer = fftRenderer;
        fftAxisView.oscilloscopeView = this;
        fftGlSurfaceView.setOnTouchListener(new FftTouchHandler(fftRenderer));
        fftAxisView.invalidate();
        fftGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        fftGlSurfaceView.onPause();
    }

    /**
     * Builds the XY pane. The four axis labels are found first because setChannelTraces writes to
     * them, and the two hardware channels start as X and Y. The top and left labels open menus to
     * choose the X and Y traces, the bottom and right labels open scale pickers through
     * setupXyAxisClicks, and the surface stays paused until showXy.
     */
    private void setupXyView() {
        xyBottomText = findViewById(R.id.xy_bottom_tv);
        xyRightText = findViewById(R.id.xy_right_tv);
        xyTopText = findViewById(R.id.xy_top_tv);
        xyLeftText = findViewById(R.id.xy_left_tv);

        xyGlSurfaceView = (OscilloscopeGLSurfaceView) findViewById(R.id.xy_gl_surface_view);
        xyRenderer = new GlRenderer(xyGlSurfaceView, this);

        setChannelTraces(OscilloscopeRenderer.primaryChannel,
                OscilloscopeRenderer.secondaryChannel);
        xyGlSurfaceView.setRenderer(xyRenderer);
        xyGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        xyGlSurfaceView.setOnTouchListener(new TouchController(xyRenderer));

        final PopupMenu topMenu = new PopupMenu(getContext(), xyTopText);
        final PopupMenu leftMenu = new PopupMenu(getContext(), xyLeftText);

        // The menu is rebuilt on every click so it lists the current traces. Item id i is the
        // trace's index in channels, and group 0 marks this as the X (top) menu.
        xyTopText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenu.getMenu().clear();
                int i = 0;
                for (Trace t : traceManager.channels) {
                    topMenu.getMenu().add(0, i, i, t.getName());
                    i++;
                }
                topMenu.show();
            }
        });
        xyLeftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                leftMenu.getMenu().clear();
                int i = 0;
                for (Trace t : traceManager.channels) {
                    // Group 1 tells the shared click listener that this pick is for the Y trace.
                    leftMenu.getMenu().add(1, i, i, t.getName());
                    i++;
                }
                leftMenu.show();
            }
        });
        PopupMenu.OnMenuItemClickListener menuItemClickListener =
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Item ids were channel indices when the menu was built, so get(id)
                        // returns the picked trace. The group id decides which axis changes, and
                        // the other axis keeps its current trace.
                        Trace trace = traceManager.channels.get(item.getItemId());
                        if (item.getGroupId() == 0) {
                            setChannelTraces(trace, xyRenderer.channelB);
                        } else {
                            setChannelTraces(xyRenderer.channelA, trace);
                        }
                        xyGlSurfaceView.requestRender();
                        return true;
                    }
                };

        topMenu.setOnMenuItemClickListener(menuItemClickListener);
        leftMenu.setOnMenuItemClickListener(menuItemClickListener);

        setupXyAxisClicks();
        xyGlSurfaceView.onPause();

    }

    /**
     * The bottom label sets the X scale of channelA and the right label sets the Y scale of
     * channelB. Each opens a number picker whose options run from the trace's gain times
     * Trace.minVerticalScaleFactor up to twenty times its gain, so gain 1 with factor 0.005 gives
     * 0.005 to 20 units per division.
     */
    private void setupXyAxisClicks() {
        xyBottomText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Trace trace = xyRenderer.channelA;
                final Utils.ScaleOptions scaleOptions =
                        Utils.buildScaleOptions(
                                Trace.minVerticalScaleFactor * trace.getGain(),
                                trace.getGain() * 20.0f,
                                trace.getUnit(), false);
                // selectedIndex ends as the 1-based position of the first option that is not below
                // the current scale, which is the picker's own numbering. With options 1, 2 and 5
                // and a scale of 2, it stops at 2. If the scale is above every option it reaches
                // length + 1, which showNumberPicker ignores, so the first entry stays selected.
                int selectedIndex = 1;
                for (int i = 0; i < scaleOptions.values.length; i++) {
                    if (xyRenderer.getScaleX() <= scaleOptions.values[i]) {
                        break;
                    }
                    selectedIndex++;
                }
                showNumberPicker(String.format(
                        getResources().getString(R.string.select_voltdiv),
                        trace.getName()), scaleOptions.labels, new IntListener() {
                    @Override
                    public void accept(int value) {
                        // The picker reports a 0-based index, so it indexes values directly. The
                        // labels are rewritten before rendering so the text matches the new scale.
                        xyRenderer.setScaleX(scaleOptions.values[value]);
                        setVoltageLabels(xyRenderer.getScaleX(),
                                xyRenderer.getScaleY());
                        requestRenders();
                    }
                }, selectedIndex);
            }
        });
        xyRightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Trace trace = xyRenderer.channelB;

                final Utils.ScaleOptions scaleOptions =
                        Utils.buildScaleOptions(
                                Trace.minVerticalScaleFactor * trace.getGain(),
                                trace.getGain() * 20.0f,
                                trace.getUnit(), false);
                // Same search as for the X label, but against the current Y scale.
                int selectedIndex = 1;
                for (int i = 0; i < scaleOptions.values.length; i++) {
                    if (xyRenderer.getScaleY() <= scaleOptions.values[i]) {
                        break;
                    }
                    selectedIndex++;
                }
                showNumberPicker(String.format(
                        getResources().getString(R.string.select_voltdiv),
                        trace.getName()), scaleOptions.labels, new IntListener() {
                    @Override
                    public void accept(int value) {
                        xyRenderer.setScaleY(scaleOptions.values[value]);
                        setVoltageLabels(xyRenderer.getScaleX(),
                                xyRenderer.getScaleY());
                        requestRenders();
                    }
                }, selectedIndex);
            }
        });
    }

    /**
     * Builds the popup behind the mode button. It shows or hides the scope, FFT and XY panes
     * independently, so any combination of them can be on screen.
     */
    private void setupModeMenu() {
        digitalScreen = (ConstraintLayout) findViewById(R.id.osc_digital_screen);
        modeButton = (ImageView) findViewById(R.id.osc_mode_button);
        xyDummyView = findViewById(R.id.xy_dummy);
        modeMenu = new PopupMenu(getContext(), modeButton);
        modeMenu.getMenuInflater().inflate(R.menu.mode_menu, modeMenu.getMenu());
        scopeLayout = findViewById(R.id.scope_layout);
        fftLayout = findViewById(R.id.fft_layout);
        xyLayout = findViewById(R.id.xy_layout);
        modeMenu.getMenu();
        modeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Checkable popup menu items are not toggled automatically, so the state is
                // flipped first and the new state then decides whether the pane is shown or
                // hidden.
                item.setChecked(!item.isChecked());
                switch (item.getItemId()) {
                    case R.id.mode_analog:
                        if (item.isChecked()) {
                            resumeScope();
                            Metrics.recordEvent("window", "+S");
                        } else {
                            pauseScope();
                            Metrics.recordEvent("window", "-S");
                        }
                        break;
                    case R.id.mode_fft:
                        if (item.isChecked()) {
                            showFft();
                            Metrics.recordEvent("window", "+F");
                        } else {
                            hideFft();
                            Metrics.recordEvent("window", "-F");
                        }
                        break;
                    case R.id.mode_xy:
                        if (item.isChecked()) {
                            showXy();
                            Metrics.recordEvent("window", "+X");
                        } else {
                            hideXy();
                            Metrics.recordEvent("window", "-X");
                        }
                        break;
                }
                // Runs after any toggle so that the placeholder and the renderer catch up with the
                // new set of panes.
                updateDummyView();
                return false;
            }
        });
        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                modeMenu.show();
            }
        });
    }

    /**
     * The XY placeholder is removed from the layout only when both the scope surface and the FFT
     * pane are gone. While either one is shown, the placeholder stays INVISIBLE, taking up space
     * without drawing. The renderer is then asked to refresh.
     */
    private void updateDummyView() {
        xyDummyView.setVisibility(
                scopeGlSurfaceView.getVisibility() == View.GONE &&
                        fftLayout.getVisibility() == View.GONE ? View.GONE
                                                               : View.INVISIBLE);

        traceManager.refresh();
    }

    /**
     * Builds the trace list popup in code: a card wrapping a scroll view, which wraps a vertical
     * layout holding the trace rows (traceListLayout) and a new-trace entry. It starts with rows
     * for the two hardware channels; addTraceRow appends math traces later.
     */
    private void setupTraceMenu() {
        final View traceSpinner = findViewById(R.id.osc_trace_spinner);
        traceSpinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown under the trace button, shifted 20 px left and 20 px down.
                tracePopup.showAsDropDown(traceSpinner, -1 * 20, 20);
            }
        });
        CardView cardView = new CardView(getContext());
        cardView.setRadius(8);
        traceListLayout = new LinearLayout(getContext());
        traceListLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        traceListLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout outerLayout = new LinearLayout(getContext());
        outerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setBackgroundColor(0);
        ScrollView sv = new ScrollView(getContext());
        sv.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(outerLayout);
        cardView.addView(sv);
        outerLayout.addView(traceListLayout);
        // A semi-transparent dark red card. The popup's own background is set to transparent
        // below, so only the card shows.
        cardView.setCardBackgroundColor(0xDD440000);
        cardView.setCardElevation(8);

        traceListLayout.setBackgroundColor(0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attach set to true, so the new-trace entry is added to outerLayout after
        // traceListLayout and always sits below the rows.
        View inflated = inflater.inflate(R.layout.trace_menu_new, outerLayout, true);
        View newTraceView = inflated.findViewById(R.id.trace_list_new_iv);
        newTraceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTraceSelected(null);
            }
        });
        addTraceRow(OscilloscopeRenderer.primaryChannel);
        addTraceRow(OscilloscopeRenderer.secondaryChannel);
        // The true flag makes the popup focusable. With the background drawable set below, a touch
        // outside the popup dismisses it.
        tracePopup = new PopupWindow(cardView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        tracePopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }

    /**
     * The fit-all button rescales every trace to its largest-magnitude sample, clears vertical
     * offsets, scrolls to the start and sets the time scale from the record length.
     */
    private void setupFitAll() {
        View fitAllBtn = findViewById(R.id.osc_fit_all_button);
        fitAllBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks the shared channel list for the whole loop and the static scroll and scale
                // changes, so other code that synchronizes on the same list does not see them half
                // applied.
                synchronized (traceManager.channels) {
                    for (Trace trace : traceManager.channels) {
                        float max = Math.abs(trace.getSignal().maxSample);
                        float min = Math.abs(trace.getSignal().minSample);
                        // peak is whichever extreme has the larger magnitude, with its sign kept.
                        // With max 2 and min -7 the peak is -7, so the display scale becomes 7 /
                        // 3.5 = 2.
                        float peak = max > min ? trace.getSignal().maxSample
                                               : trace.getSignal().minSample;
                        trace.setDisplayScale(Math.abs(peak) / 3.5f);
                        trace.setVerticalOffset(0);
                    }
                    Trace.setHorizontalScroll(0f);
                    // The time scale is the record duration divided by 20: a 1 µs step and 2,000
                    // samples give 1e-6 × 2000 / 20 = 100 µs.
                    Trace.setHorizontalScale(
                            Signal.lastTimeStep * (float) Signal.sampleCount / 20f);
                }
                traceManager.redraw();
            }
        });
    }

    /**
     * Pushes the current state to every control. Reapplying the XY traces refreshes their colors
     * and names, the trigger button gets its tint back, and the status text, the measurements and
     * all surfaces redraw. It needs xyRenderer, bufferNavigatorView, triggerButton and
     * measurementView to exist.
     */
    void refreshAll() {
        setChannelTraces(xyRenderer.channelA, xyRenderer.channelB);
        bufferNavigatorView.requestRender();
        setTriggerButtonTint(traceManager.state);
        updateStatusText();
        measurementView.invalidate();
        requestRenders();

    }

    /**
     * Writes the FFT of every trace marked as exported to CSV on a worker thread: a comment
     * header, then one row per bin with the frequency and each trace's value in dB. The bin count
     * comes from the first exported trace, which runExport requires to exist.
     */
    private void exportFftCsv() {
        new Thread("ExportThread_FFT_CSV") {
            @Override
            public void run() {
                final File file =
                        Utils.getMinisFile(exportFileName.getText().toString() + ".csv");
                // try-with-resources closes the writer on both paths. Any exception, whether a
                // missing trace or an I/O error, is reported by a toast posted to the UI thread,
                // and the method returns before the snackbar is shown.
                try (PrintWriter writer = new PrintWriter(file)) {
                    writer.println("# Minis FFT export http://vendor.example");
                    ArrayList<Trace> visibleTraces = new ArrayList<>();
                    for (Trace t : traceManager.channels) {
                        if (t.exported) {
                            visibleTraces.add(t);
                        }
                    }
                    writer.print("Frequency (Hz)");
                    for (Trace trace : visibleTraces) {
                        writer.print(String.format(",%s (dB)", trace.getName()));
                    }
                    writer.println();
                    Signal signal = visibleTraces.get(0).getSignal();
                    // Every exported trace needs a lookup table at least as long as the first
                    // trace's table; a shorter one throws and ends in the error toast above.
                    for (int i = 0; i < signal.lookupTable.length; i++) {
                        writer.print(signal.frequencyAt(i));
                        for (Trace trace : visibleTraces) {
                            writer.print(",");
                            writer.print(trace.getSignal().lookupTable[i]);
                        }
                        writer.println();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleException(e);
                        }
                    });
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        showExportSnackbar(file);
                    }
                });
            }
        }.start();
    }

    /**
     * Shows only a generic error toast; the callers have already printed the exception itself.
     */
    private void handleException(Exception e) {
        Toast.makeText(getContext(), R.string.error_occured, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the current XY pair as two CSV columns, channelA's value then channelB's for each
     * sample, with name and unit in the header; the exported checkboxes play no part. The row
     * count is channelA's sample count, so channelB needs at least as many samples or the write
     * fails into the error toast.
     */
    private void exportXyCsv() {
        new Thread("ExportThread_XY_CSV") {
            @Override
            public void run() {
                final File file =
                        Utils.getMinisFile(exportFileName.getText().toString() + ".csv");
                try (PrintWriter writer = new PrintWriter(file)) {
                    writer.println("# Minis XY export http://vendor.example");
                    Trace traceA = xyRenderer.channelA;
                    Trace traceB = xyRenderer.channelB;
                    writer.println(String.format("%s (%s),%s (%s)", traceA.getName(),
                            traceA.getUnit(), traceB.getName(), traceB.getUnit()));
                    Signal signal = traceA.getSignal();
                    for (int i = 0; i < signal.samples.length; i++) {
                        writer.print(traceA.getSignal().samples[i]);
                        writer.print(",");
                        writer.println(traceB.getSignal().samples[i]);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleException(e);
                        }
                    });
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        showExportSnackbar(file);
                    }
                });
            }
        }.start();
    }

    /**
     * Writes time-domain samples of the exported traces. The first column is timeAt(i) of the
     * first exported trace, followed by one column per trace headed with its unit, so traces named
     * A and B in volts give the header Time (s),A (V),B (V).
     */
    private void exportScopeCsv() {
        new Thread("ExportThread_Scope_CSV") {
            @Override
            public void run() {
                final File file =
                        Utils.getMinisFile(exportFileName.getText().toString() + ".csv");
                try (PrintWriter writer = new PrintWriter(file)) {
                    writer.println("# Minis Oscilloscope export http://vendor.example");
                    ArrayList<Trace> visibleTraces = new ArrayList<>();
                    for (Trace t : traceManager.channels) {
                        if (t.exported) {
                            visibleTraces.add(t);
                        }
                    }
                    writer.print("Time (s)");
                    for (Trace trace : visibleTraces) {
                        writer.print(
                                String.format(",%s (%s)", trace.getName(), trace.getUnit()));
                    }
                    writer.println();
                    Signal signal = visibleTraces.get(0).getSignal();
                    for (int i = 0; i < signal.samples.length; i++) {
                        writer.print(signal.timeAt(i));
                        for (Trace trace : visibleTraces) {
                            writer.print(",");
                            writer.print(trace.getSignal().samples[i]);
                        }
                        writer.println();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleException(e);
                        }
                    });
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        showExportSnackbar(file);
                    }
                });
            }
        }.start();
    }

    /**
     * Each capture method first makes its own pane the only one shown (the scope through
     * resumeScope, the others hidden) and updates the placeholder, so the screenshot contains just
     * that pane. resetAfterPreferences later restores the panes from the mode menu.
     */
    private void captureScope() {
        resumeScope();
        hideFft();
        hideXy();
        updateDummyView();
        captureScreenshot(scopeGlSurfaceView, axisSurfaceView);
    }

    /**
     * Same as captureScope, for the FFT pane: its GL surface is read and its axis view is laid
     * over the image.
     */
    private void captureFft() {
        showFft();
        pauseScope();
        hideXy();
        updateDummyView();
        captureScreenshot(fftGlSurfaceView, fftAxisView);
    }

    private void captureXy() {
        showXy();
        pauseScope();
        hideFft();
        updateDummyView();
        // The XY overlay container is looked up on first use and cached for later captures.
        if (xyExportContainer == null) {
            xyExportContainer = findViewById(R.id.xy_export_container);
        }
        captureScreenshot(xyGlSurfaceView, xyExportContainer);
    }

    /**
     * Computes the real acquisition rate. With sinc interpolation the signal has been upsampled,
     * so the rate and the sample count are divided by the oversample factor: a 1 µs step reads as
     * 1 Msps, or as 250 ksps with a factor of 4. The results go to acquisitionView.
     */
    public void updateFpsLabel() {
        float samplingFreq = 1 / Signal.lastTimeStep;
        int sampleCount = Signal.sampleCount;
        try {
            if (OscilloscopeView.sincInterpolation) {
                samplingFreq /= (float) SincResampler.defaultOversample;
                sampleCount /= SincResampler.defaultOversample;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int fps = fpsCounter.getFps();
        acquisitionView.setValues(fps + " fps", Utils.formatWithSiPrefix(samplingFreq, "sps"),
                Utils.formatSize(sampleCount));
    }

    /**
     * Same figures as updateFpsLabel, but written into acquisitionText through the HTML format
     * string that loadMeasurementLabels loaded.
     */
    public void updateStatusText() {
        float sf = 1 / Signal.lastTimeStep;
        int sc = Signal.sampleCount;
        try {
            if (OscilloscopeView.sincInterpolation) {
                sf /= (float) SincResampler.defaultOversample;
                sc /= SincResampler.defaultOversample;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int fps = fpsCounter.getFps();
        acquisitionText.setText(Html.fromHtml(
                String.format(
                        acquisitionFormat,
                        fps,
                        Utils.formatWithSiPrefix(
                                sf, "sps"), Utils.formatSize(sc))));

    }

    /**
     * Asks each live surface for one frame, which matters because every surface here renders only
     * when dirty. The scope side is skipped until setup has found its surface, the FFT only draws
     * when Trace.fftEnabled is set, and XY only draws while it is visible.
     */
    public void requestRenders() {
        if (scopeGlSurfaceView != null) {
            traceManager.refresh();
            // postInvalidate lets the axis overlay be invalidated from any thread.
            axisSurfaceView.postInvalidate();
            scopeGlSurfaceView.requestRender();
            if (bufferNavigatorView != null) {
                bufferNavigatorView.requestRender();
            }
        }
        if (fftGlSurfaceView != null) {
            if (Trace.fftEnabled) {
                fftGlSurfaceView.requestRender();
                fftAxisView.postInvalidate();
            }
        }
        if (xyGlSurfaceView != null) {
            if (xyGlSurfaceView.getVisibility() == View.VISIBLE) {
                xyGlSurfaceView.requestRender();
            }
        }
    }

    /**
     * `edge` 0 selects the rising icons and 128 the falling ones. `mode` is
     * the trigger mode 1 (auto), 2 (normal) or 3 (single), used here as a 1-based index into the
     * three-entry icon arrays.
     */
    public int triggerIconFor(TraceConfig config) {
        if (config.edge == 0) {
            // mode must be 1 to 3 here: a mode of 0 or 4 with edge 0 or 128 indexes outside the
            // three-entry array and throws ArrayIndexOutOfBoundsException.
            return risingIcons[config.mode - 1];
        } else {
            if (config.edge == 128) {
                return fallingIcons[config.mode - 1];
            }
        }
        // Any edge value other than 0 or 128 falls back to the generic rising icon.
        return R.drawable.trigger_rising;
    }

    /**
     * The scales are also kept in `xyScaleX` and `xyScaleY`, so `setChannelTraces` can
     * relabel with the new traces' units.
     */
    public void setVoltageLabels(float xScale, float yScale) {
        xyBottomText.setText(Utils
                                     .formatWithSiPrefix(xScale,
                                             xyRenderer.channelA.getUnit() +
                                                     "/div"));
        xyRightText.setText(Utils
                                    .formatWithSiPrefix(yScale,
                                            xyRenderer.channelB.getUnit() +
                                                    "/div"));
        xyScaleX = xScale;
        xyScaleY = yScale;
    }

    /**
     * Undoes the temporary state that a PNG capture leaves behind. It clears trace history,
     * restores pane visibility from the mode menu, reloads colors and widths from preferences
     * (which undoes the white background), resets the two redraw flags and redraws.
     */
    private void resetAfterPreferences() {
        for (Trace channel : traceManager.channels) {
            channel.clearHistory();
        }
        syncModeMenu();
        applyPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));
        Trace.clearRequested = false;
        Trace.needsRedraw = false;
        refreshAll();
        requestRenders();
    }

    /**
     * Makes each pane match its checked state in the mode menu. The menu stays the record of what
     * the user chose, even while the capture methods change pane visibility directly.
     */
    private void syncModeMenu() {
        Menu menu = modeMenu.getMenu();
        if (menu.findItem(R.id.mode_analog).isChecked()) {
            resumeScope();
        } else {
            pauseScope();
        }
        if (menu.findItem(R.id.mode_xy).isChecked()) {
            showXy();
        } else {
            hideXy();
        }
        if (menu.findItem(R.id.mode_fft).isChecked()) {
            showFft();
        } else {
            hideFft();
        }
        updateDummyView();
    }

    /**
     * With interleave on, the sample interval becomes 1 µs and the vertical scale may go down to
     * 0.1 times the gain, then each trace's scale is clamped to the new limit. With it off, the
     * interval goes back to 2 µs, the time scale is raised to at least 2 µs (so 1 µs becomes 2 µs)
     * and the factor drops to 0.005. An exception ends the clamping loop, but the renders are
     * still requested.
     */
    private void applyInterleave(SharedPreferences sharedPreferences) {
        if (sharedPreferences.getBoolean("interleave_enable", false)) {
            Trace.sampleInterval = 1e-6f;
            Trace.minVerticalScaleFactor = 0.1f;
            try {
                for (Trace trace : traceManager.channels) {
                    trace.clampScale();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Trace.sampleInterval = 2e-6f;
            if (Trace.getHorizontalScale() < Trace.sampleInterval) {
                Trace.setHorizontalScale(Trace.sampleInterval);
            }
            Trace.minVerticalScaleFactor = 0.005f;
        }
        requestRenders();
    }

    /**
     * The labels are shown when the key has never been stored.
     */
    private void applyLabelVisibility(SharedPreferences sharedPreferences) {
        int visibility = sharedPreferences.getBoolean("show_toolbar_labels", true)
                ? View.VISIBLE : View.GONE;
        for (TextView label : toolbarLabels) {
            label.setVisibility(visibility);
        }
    }

    /**
     * Reads every display preference at once and is used at setup and after exports, whereas
     * preferenceListener handles one key at a time. The six trace_def colors become the
     * Trace.traceColors palette, and the first two also recolor the hardware channels. It ends
     * with refreshAll, so every view must already be set up.
     */
    public void applyPreferences(SharedPreferences sharedPreferences) {
        Trace.persistCount =
                Integer.parseInt(sharedPreferences.getString("persistence", "1"));
        Trace.historyDepth = Integer.parseInt(sharedPreferences.getString("average", "1"));
        applyLabelVisibility(sharedPreferences);
        applyInterleave(sharedPreferences);
        measurementView.showMean = sharedPreferences.getBoolean("measure_mean", true);
        measurementView.showLast = sharedPreferences.getBoolean("measure_last", true);
        measurementView.showMin = sharedPreferences.getBoolean("measure_min", true);
        measurementView.showMax = sharedPreferences.getBoolean("measure_max", true);
        measurementView
                .setTextSize(Integer.parseInt(sharedPreferences.getString("measure_size",
                        "24")));
        Trace.lineWidth =
                Float.parseFloat(sharedPreferences.getString("trace_thickness", "2"));
        Trace.highlightLineWidth = Float.parseFloat(
                sharedPreferences.getString("trace_thickness_selected", "4"));
        Graticule.gridLineWidth =
                Float.parseFloat(sharedPreferences.getString("grid_thickness", "1"));
        Graticule.gridColor = new RgbaColor(
                sharedPreferences.getInt("grid_color",
                        getResources().getInteger(R.integer.default_grid_color)));
        int defaultColor =
                getResources().getInteger(R.integer.default_bg_color);
        int color = sharedPreferences.getInt("background_color", defaultColor);
        setOscBackgroundColor(color);
        color = sharedPreferences.getInt("neutral_color", getResources().getInteger(R.integer.default_neutral_color));
        setNeutralColor(color);
        // Each color falls back to its resource default when it is not stored. The order matters,
        // because indexes 0 and 1 color the primary and secondary channels.
        int[] colorArray = new int[]{
                sharedPreferences.getInt("trace_def1",
                        getResources().getInteger(R.integer.trace_def1)),
                sharedPreferences.getInt("trace_def2",
                        getResources().getInteger(R.integer.trace_def2)),
                sharedPreferences.getInt("trace_def3",
                        getResources().getInteger(R.integer.trace_def3)),
                sharedPreferences.getInt("trace_def4",
                        getResources().getInteger(R.integer.trace_def4)),
                sharedPreferences.getInt("trace_def5",
                        getResources().getInteger(R.integer.trace_def5)),
                sharedPreferences.getInt("trace_def6",
                        getResources().getInteger(R.integer.trace_def6))
        };
        String interp = sharedPreferences.getString("interpolation", "Linear");
        if ("Sinc".equals(interp)) {
            sincInterpolation = true;
            noInterpolation = false;
        } else if ("None".equals(interp)) {
            sincInterpolation = false;
            noInterpolation = true;
        } else {
            sincInterpolation = false;
            noInterpolation = false;
        }
        OscilloscopeRenderer.primaryChannel.setColor(new RgbaColor(colorArray[0]));
        OscilloscopeRenderer.secondaryChannel.setColor(new RgbaColor(colorArray[1]));
        Trace.traceColors = new RgbaColor[colorArray.length];
        for (int i = 0; i < colorArray.length; i++) {
            Trace.traceColors[i] = new RgbaColor(colorArray[i]);
        }
        refreshAll();
    }

    /**
     * PopupMenu needs an anchor view, so an invisible placeholder is moved to the touched cursor
     * (5 px right of the cursor, at the touch height, offset by the surface's position) and the
     * menu pops up there. The item listener is replaced on each call so it acts on this cursor.
     */
    void showCursorMenu(final Cursor cursor, Vec2 pos) {

        if (dummyCursorView == null) {
            dummyCursorView = findViewById(R.id.dummyCursorView);
        }
        dummyCursorView.setX(cursor.screenX + 5.0f + scopeGlSurfaceView.getX());
        dummyCursorView.setY(pos.getY() + scopeGlSurfaceView.getY());
        cursorMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.cursor_delete:
                        traceManager.removeCursor(cursor);
                        Metrics.recordEvent("cursor", "D");
                        break;
                    case R.id.cursor_delete_all:
                        traceManager.cursors.clear();
                        Metrics.recordEvent("cursor", "C");
                        break;
                    case R.id.cursor_lock_screen:
                        // The lock item toggles the cursor between modes 0 and 1; any other mode
                        // value becomes 1.
                        cursor.mode = cursor.mode == 0 ? (byte) 1 : (byte) 0;
                        Metrics.recordEvent("cursor", "L");
                        break;
                }
                traceManager.redraw();
                return true;
            }
        });
        // The first item's check mark shows whether the cursor is in mode 0.
        cursorMenu.getMenu().getItem(0).setChecked(cursor.mode == 0);
        cursorMenu.show();
        Metrics.recordEvent("cursor", "M");
    }

    /**
     * One-time wiring of the whole screen, run from onFinishInflate. The order matters: the
     * renderer is created before anything that reads its channel list, measurementView and its
     * default measurements come before the measurement dialog rows, and applyPreferences runs last
     * because its refreshAll touches the XY, buffer, trigger and measurement views built above.
     */
    public void setupStatusAndRefresh() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPreferences.getBoolean("show_toolbar_labels", true);
        toolbar = (Toolbar) findViewById(R.id.oscilloscope_toolbar);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int layoutId = R.layout.oscilloscope_toolbar_layout_text;
        // The label toolbar layout is added to the toolbar before its labels are looked up by id.
        View inflated = inflater.inflate(layoutId, toolbar, false);
        toolbar.addView(inflated);
        toolbarLabels.add((TextView) findViewById(R.id.osc_lock_text));
        toolbarLabels.add((TextView) findViewById(R.id.osc_toolbar_runhold_text));
        toolbarLabels.add((TextView) findViewById(R.id.toolbar_autoset_text));
        toolbarLabels.add((TextView) findViewById(R.id.toolbar_buffer_text));
        toolbarLabels.add((TextView) findViewById(R.id.toolbar_fitall_text));
        toolbarLabels.add((TextView) findViewById(R.id.toolbar_measure_text));
        toolbarLabels.add((TextView) findViewById(R.id.toolbar_mode_text));
        toolbarLabels.add((TextView) findViewById(R.id.toolbar_traces_text));
        toolbarLabels.add((TextView) findViewById(R.id.toolbar_trigger_text));

        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        loadMeasurementLabels();
        scopeGlSurfaceView = (OscilloscopeGLSurfaceView) findViewById(R.id.oscilloscope_gl_surface_view);
        axisSurfaceView =
                (OscilloscopeAxisSurfaceView) findViewById(R.id.oscilloscope_axis_surface_view);
        acquisitionText = (TextView) findViewById(R.id.osc_acquision_text_view);
        rangeText = (TextView) findViewById(R.id.osc_range_text_view);
        onTracesReady();
        // The renderer is built here, after the surfaces are found and before the trace list, FFT
        // and XY setup, all of which read traceManager.channels.
        traceManager = new OscilloscopeRenderer(scopeGlSurfaceView, this);
        traceManager.setAxisView(axisSurfaceView);
        scopeGlSurfaceView.setRenderer(traceManager);
        scopeGlSurfaceView.setAxisSurfaceView(axisSurfaceView);
        traceListAdapter =
                new TraceSpinnerAdapter(getContext(), 0, traceManager.channels);
        traceListAdapter.setOscilloscope(this);
        setupTraceMenu();
        bufferNavigatorView =
                (BufferNavigatorView) findViewById(R.id.osc_navigator_view);
        bufferNavigatorView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        bufferNavigatorView.setTraces(this.traceManager.channels);
        bufferNavigatorView.gridRenderer = traceManager;
        setupFftView();
        setupXyView();
        ch1ValueText = (TextView) findViewById(R.id.ods_ch1_val);
        ch2ValueText = (TextView) findViewById(R.id.ods_ch2_val);
        acquisitionView = (AcquisitionView) findViewById(R.id.osc_acquision_view);
        int[] windowLocation = new int[2];
        scopeGlSurfaceView.getLocationInWindow(windowLocation);
        Log.d("OscilloscopeView", Arrays.toString(windowLocation));
        Rect visibleRect = new Rect();
        scopeGlSurfaceView.getLocalVisibleRect(visibleRect);
        Log.d("OscilloscopeView", visibleRect.flattenToString());
        bounds = new Rect(windowLocation[0], windowLocation[1],
                scopeGlSurfaceView.getWidth(), scopeGlSurfaceView.getHeight());
        axisSurfaceView.setBounds(bounds);
        axisSurfaceView.invalidate();
        axisSurfaceView.setRenderer(this.traceManager);
        // The axis view handles its own touches, while the GL surface gets a separate listener
        // that drives the renderer.
        axisSurfaceView.setOnTouchListener(axisSurfaceView);
        axisSurfaceView.scopeView = this;
        scopeGlSurfaceView.setOnTouchListener(new OscilloscopeTouchListener(traceManager));
        scopeGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setupTraceEditDialog();
        samplingTimeText = (TextView) findViewById(R.id.samplingTimeText);
        lastPacketText = (TextView) findViewById(R.id.lastTimeText);
        // Packet notices from the protocol layer go to handler, which updates the sampling time
        // and the age of the last packet.
        CommunicationProtocol.packetHandler.handler = handler;
        setupTriggerControls();
        setupPlayStop();
        setupAutoset();
        setupMeasurements();
        setupModeMenu();
        setupFitAll();
        setupFabs();
        setupBufferDialog();
        final ImageView lockButton = (ImageView) findViewById(R.id.osc_lock_button);
        lockButton.setImageResource(R.drawable.ic_lock_open_white_24dp);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the renderer's paused flag and swaps between the open and closed lock
                // icons to match.
                if (traceManager.paused) {
                    traceManager.paused = false;
                    lockButton.setImageResource(R.drawable.ic_lock_open_white_24dp);
                } else {
                    traceManager.paused = true;
                    lockButton.setImageResource(R.drawable.ic_lock_white_24dp);
                }
                Metrics.recordEventTime("touchLock");
            }
        });
        // Maps the picked index back to seconds using the options from the latest click; the null
        // check covers a report that arrives before any options were built.
        final IntListener timeDivListener = new IntListener() {
            @Override
            public void accept(int value) {
                if (timeDivisions != null) {
                    Trace.setHorizontalScale(timeDivisions.values[value]);
                }
                traceManager.redraw();
            }
        };
        findViewById(R.id.select_timediv_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options are rebuilt on each click because the lower bound follows
                // Trace.sampleInterval, which interleave switches between 1 µs and 2 µs; the upper
                // bound is always 5 s.
                timeDivisions =
                        Utils.buildScaleOptions(Trace.sampleInterval, 5.0f, "s", false);
                int selectedIndex = 1;
                for (int i = 0; i < timeDivisions.values.length; i++) {
                    if (Trace.getHorizontalScale() <= timeDivisions.values[i]) {
                        break;
                    }
                    selectedIndex++;
                }
                showNumberPicker(
                        getResources().getString(R.string.select_timediv),
                        timeDivisions.labels, timeDivListener, selectedIndex);
            }
        });
        final TextView rtxText = (TextView) findViewById(R.id.RTX);
        rtxText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles a static renderer switch and shows the new state in the label's text and
                // color.
                if (OscilloscopeRenderer.enabled) {
                    rtxText.setText("RTX OFF");
                    rtxText.setTextColor(0xFFAAAAAA);
                    OscilloscopeRenderer.enabled = false;
                } else {
                    OscilloscopeRenderer.enabled = true;
                    rtxText.setText("RTX ON");
                    rtxText.setTextColor(0xFF2AFC0A);
                }
            }
        });
        Button ch1RangeButton = (Button) findViewById(R.id.osc_ch1_range_button);
        Button ch2RangeButton = (Button) findViewById(R.id.osc_ch2_range_button);
        new PacketBuilder();
        ch1RangeButton.setVisibility(View.GONE);
        ch2RangeButton.setVisibility(View.GONE);
        applyPreferences(sharedPreferences);
    }

    public void setVoltageChannels(float ch1, float ch2) {
        ch1ValueText.setText(Utils.formatWithSiPrefix(ch1, "V"));
        ch2ValueText.setText(Utils.formatWithSiPrefix(ch2, "V"));
    }

    @Override
    public void onFpsUpdated(int fps) {
        // The fps label on acquisitionView is updated directly here, before the status text is
        // queued.
        updateFpsLabel();
        // The counter calls this from its own thread; the toolbar text is set on the UI thread.
        handler.post(updateTask);
    }

    /**
     * Called by the renderer after each data packet: the packet counts as a frame for the fps
     * figure, and the status text is refreshed on the UI thread.
     */
    public void onAcquisitionStopped() {
        fpsCounter.tick();
        handler.post(updateTextTask);
    }

    /**
     * Called by the renderer when a math trace has lost an operand's signal: that trace is drawn
     * highlighted.
     */
    void highlightChannel(Trace trace) {
        Trace.highlightedTrace = trace;
        requestRenders();
    }

    /**
     * Entry point for both editing and creating. The trace, or null for a new one, is stored first
     * because the dialog's OK listener reads it later to choose between createTrace and
     * updateTrace.
     */
    public void onTraceSelected(Trace trace) {
        Log.d("OscilloscopeView", "onTraceSelected()");
        traceEditHolder.editedTrace = trace;
        populateTraceEditor(trace);
        traceDialog.show();
    }

    /**
     * Hides the scope and pauses its GL thread; resumeScope reverses both steps.
     */
    public void pauseScope() {
        scopeGlSurfaceView.setVisibility(GONE);
        scopeLayout.setVisibility(GONE);
        scopeGlSurfaceView.onPause();
    }

    /**
     * Builds the dialog once and then only changes its message. A non-negative count shows the
     * days-left text with that number, so 0 still counts as days left, and a negative count shows
     * the expired text.
     */
    public void showExpireDialog(int daysLeft) {
        if (expireDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.expire_dialog_title);
            builder.setPositiveButton(R.string.expire_dialog_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            expireDialog = builder.create();
        }
        if (daysLeft >= 0) {
            expireDialog.setMessage(getResources()
                    .getString(R.string.expire_dialog_days_text, daysLeft));
        } else {
            expireDialog.setMessage(getResources()
                    .getString(R.string.expire_dialog_expired_text));
        }
        expireDialog.show();

    }

    /**
     * Fills the editor from a trace, or with defaults for a new one. Hardware channels show as
     * category 1 (channels) at position 0 or 1. Math traces split mathOperation into category
     * mathOperation / 1000 and position mathOperation minus that times 1000, so 2 (multiply) gives
     * category 0, position 2, and 4000 (script) gives category 4, position 0.
     */
    void populateTraceEditor(Trace trace) {
        if (trace != null) {
            //update
            traceEditHolder.nameEdit.setText(trace.getName());
            traceDialog.setTitle(getResources().getString(R.string.trace_edit));
            traceEditHolder.tracePreview.setTraceColor(trace.getColor().toArgb());
            traceEditHolder.unitEdit.setText(trace.getUnit());
            traceEditHolder.gainEdit.setText(String.valueOf(trace.getGain()));
            traceEditHolder.colorPicker.setVisibility(View.INVISIBLE);
            if (trace == OscilloscopeRenderer.primaryChannel) {
                traceEditHolder.categorySpinner.setSelection(1);
                traceEditHolder.functionSpinner.setSelection(0);
            } else {
                if (trace == OscilloscopeRenderer.secondaryChannel) {
                    traceEditHolder.categorySpinner.setSelection(1);
                    traceEditHolder.functionSpinner.setSelection(1);
                } else {
                    traceSpinnerAdapter.exclusionTrace = trace;
                    traceSpinnerAdapter.notifyDataSetChanged();
                    traceEditHolder.categorySpinner
                            .setSelection(trace.mathOperation / 1000);
                    traceEditHolder.functionSpinner.setSelection(trace.mathOperation -
                            ((trace.mathOperation / 1000) *
                                    1000));
                    // The operand spinners use the same list as channels, so indexOf gives the
                    // spinner position; an operand missing from the list gives -1.
                    traceEditHolder.firstOperandSpinner
                            .setSelection(traceManager.channels.indexOf(trace.operandA));
                    traceEditHolder.secondOperandSpinner
                            .setSelection(traceManager.channels.indexOf(trace.operandB));

                }

            }
        } else {
            //create
            traceDialog.setTitle(getResources().getString(R.string.new_trace));
            traceSpinnerAdapter.exclusionTrace = null;
            traceSpinnerAdapter.notifyDataSetChanged();
            // A new trace gets a generated name, the first two list entries as operands, unit V,
            // gain 1 and the next palette color in the preview.
            traceEditHolder.nameEdit.setText(Trace.createMathName());
            traceEditHolder.categorySpinner.setSelection(0);
            traceEditHolder.functionSpinner.setSelection(0);
            traceEditHolder.firstOperandSpinner.setSelection(0);
            traceEditHolder.secondOperandSpinner.setSelection(1);
            traceEditHolder.unitEdit.setText("V");
            traceEditHolder.gainEdit.setText("1");
            traceEditHolder
                    .tracePreview
                    .setTraceColor(Trace.nextPaletteColor().toArgb());
            traceEditHolder.colorPicker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds one trace's block in the measurement dialog: a header checkbox that checks or clears
     * everything, then one checkbox per measurement, pre-checked if measurementView already shows
     * it. Backgrounds are the trace color with its alpha masked, 0x44 for the header and odd rows
     * and 0x66 for even rows, so opaque red 0xFFFF0000 becomes 0x44FF0000 for the header.
     */
    View createMeasureRow(final Trace trace) {
        LinearLayout outerLayout = new LinearLayout(getContext());
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        CheckBox allCheckBox = new CheckBox(getContext());
        // The header keeps its own layout as its tag, so its listener can reach the sibling boxes.
        allCheckBox.setTag(outerLayout);
        allCheckBox.setText(trace.getName());
        allCheckBox.setTextColor(trace.getColor().toArgb());
        allCheckBox.setBackgroundColor(trace.getColor().toArgb() & 0x44FFFFFF);
        int count = 0;
        allCheckBox.setPadding(0, 0, 10, 0);
        outerLayout.addView(allCheckBox);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        CheckBox lastCheckBox = null;
        for (ChannelMeasurement measurement : trace.measurements) {
            CheckBox checkBox = new CheckBox(getContext());
            lastCheckBox = checkBox;
            checkBox.setTag(measurement);
            checkBox.setLayoutParams(layoutParams);
            if (measurementView.hasMeasurement(measurement)) {
                checkBox.setChecked(true);
            }
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
            outerLayout.addView(checkBox);
            checkBox.setBackgroundColor(count++ % 2 == 0 ?
                    trace.getColor().toArgb() &
                            0x66FFFFFF : trace.getColor().toArgb() &
                            0x44FFFFFF);
            traceRowViews.put(trace, outerLayout);
        }
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                LinearLayout layout = (LinearLayout) buttonView.getTag();
                // Child 0 is the header itself, so the loop starts at 1. Setting each box fires
                // the shared listener, which adds or removes that measurement.
                for (int i = 1; i < layout.getChildCount(); i++) {
                    CheckBox child = ((CheckBox) layout.getChildAt(i));
                    child.setChecked(isChecked);
                }
            }
        });
        // Only for the primary channel's block, and only once. When the last measurement box is
        // first laid out, its height is used to build a matching column of labels in
        // measureValueContainer: an invisible spacer, then one unit label per primary measurement,
        // shaded on every other row.
        if (lastCheckBox != null && trace == OscilloscopeRenderer.primaryChannel) {
            //draw underlying labels
            final CheckBox finalLastCheckBox = lastCheckBox;
            lastCheckBox.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    // Removed first so that later layout passes do not add the column again.
                    finalLastCheckBox.removeOnLayoutChangeListener(this);
                    TextView resetTextView = new TextView(getContext());
                    int height = bottom - top;
                    resetTextView.setHeight(height);
                    resetTextView.setText("Reset");
                    resetTextView.setGravity(Gravity.CENTER);
                    resetTextView.setPadding(4, 0, 4, 0);
                    resetTextView.setVisibility(View.INVISIBLE);
                    measureValueContainer.addView(resetTextView);
                    resetTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    int measurementCount = 0;
                    for (ChannelMeasurement m : OscilloscopeRenderer.primaryChannel.measurements) {
                        TextView tv = new TextView(getContext());
                        tv.setText(m.getUnit());
                        tv.setHeight(height);
                        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        if (measurementCount++ % 2 == 0) {
                            tv.setBackgroundColor(0x11000000);
                        }
                        tv.setPadding(4, 0, 4, 0);
                        measureValueContainer.addView(tv);
                    }
                }
            });
        }
        return outerLayout;
    }

    /**
     * Resumes the GL thread before making the surface visible, the reverse order of pauseScope.
     */
    public void resumeScope() {
        scopeGlSurfaceView.onResume();
        scopeGlSurfaceView.setVisibility(VISIBLE);
        scopeLayout.setVisibility(VISIBLE);
    }

    /**
     * Besides hiding and pausing the FFT surface, this clears Trace.fftEnabled, which
     * requestRenders checks before asking for FFT frames.
     */
    public void hideFft() {
        fftGlSurfaceView.setVisibility(GONE);
        fftLayout.setVisibility(GONE);
        Trace.fftEnabled = false;
        fftGlSurfaceView.onPause();
    }

    /**
     * Drops the trace's checkbox block and every one of its measurements from the measurement
     * view.
     */
    void removeMeasureRow(Trace trace) {
        View row = this.traceRowViews.get(trace);
        measureDialogContainer.removeView(row);
        for (ChannelMeasurement measurement : trace.measurements) {
            measurementView.removeMeasurement(measurement);
        }
    }

    public void showFft() {
        Log.d("OscilloscopeView", "showFFT()");
        fftGlSurfaceView.onResume();
        fftGlSurfaceView.setVisibility(VISIBLE);
        fftLayout.setVisibility(VISIBLE);
        Trace.fftEnabled = true;
    }

    /**
     * Deletion runs on the UI thread through post. It removes the list row and the channel,
     * unlinks the trace from both operands, deletes every trace built on it, drops its signal,
     * refreshes both adapters, moves the XY pane back to a hardware channel if it showed this
     * trace, and removes the trace's measurements.
     */
    void deleteTrace(final Trace trace) {
        Metrics.recordEvent("trace", "D " + trace.getName());
        post(new Runnable() {
            @Override
            public void run() {
                traceListLayout.removeView(traceRows.get(trace).rowView);
                traceManager.channels.remove(trace);
                if (trace.operandA != null) {
                    trace.operandA.dependents.remove(trace);
                }
                if (trace.operandB != null) {
                    trace.operandB.dependents.remove(trace);
                }
                // Each nested deleteTrace only posts its work, so the dependents list does not
                // change during this loop; each dependent later unlinks itself from this list when
                // it removes itself from its operands.
                for (Trace dependent : trace.dependents) {
                    deleteTrace(dependent);
                }
                trace.signal = null;
                traceListAdapter.notifyDataSetChanged();
                traceSpinnerAdapter.notifyDataSetChanged();
                // X falls back to the primary hardware channel and Y to the secondary one.
                if (xyRenderer.channelA == trace) {
                    setChannelTraces(OscilloscopeRenderer.primaryChannel,
                            xyRenderer.channelB);
                }
                if (xyRenderer.channelB == trace) {
                    setChannelTraces(xyRenderer.channelA,
                            OscilloscopeRenderer.secondaryChannel);
                }
                removeMeasureRow(trace);
                requestRenders();
            }
        });
    }

    public void hideXy() {
        xyGlSurfaceView.setVisibility(GONE);
        xyLayout.setVisibility(GONE);
        xyGlSurfaceView.onPause();
    }

    public void showXy() {
        xyGlSurfaceView.onResume();
        xyGlSurfaceView.setVisibility(VISIBLE);
        xyLayout.setVisibility(VISIBLE);
    }

    /**
     * Resumes or pauses all four GL surfaces together, including any that pauseScope, hideFft or
     * hideXy had paused.
     */
    public void resumeAll() {
        scopeGlSurfaceView.onResume();
        fftGlSurfaceView.onResume();
        xyGlSurfaceView.onResume();
        bufferNavigatorView.onResume();
    }

    public void pauseAll() {
        scopeGlSurfaceView.onPause();
        fftGlSurfaceView.onPause();
        xyGlSurfaceView.onPause();
        bufferNavigatorView.onPause();
    }

    void onTracesReady() {

    }

    /**
     * Builds the trace editor once. The category spinner's choice swaps the function spinner's
     * list, and the function spinner's choice stores the function id and shows the operator row,
     * the script editor or nothing. It also creates the cursor popup menu, anchored to the
     * placeholder view.
     */
    void setupTraceEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.trace_title));
        View dialogView = inflate(getContext(), R.layout.trace_options_view, null);
        builder.setView(dialogView);
        builder.setPositiveButton(getResources().getString(R.string.ok), okClickListener);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        final Spinner functionSpinner = (Spinner) dialogView.findViewById(R.id.functions_spinner);
        Spinner categorySpinner = (Spinner) dialogView.findViewById(R.id.categories_spinner);
        final FrameLayout contentContainer =
                (FrameLayout) dialogView.findViewById(R.id.content_container);
        final View operatorView = LayoutInflater.from(getContext())
                .inflate(R.layout.toss_operator, contentContainer, false);
        final View scriptView = LayoutInflater.from(getContext())
                .inflate(R.layout.toss_script, contentContainer, false);
        final TextView operatorText =
                (TextView) operatorView.findViewById(R.id.toss_operator_textView);
        final Spinner firstOperandSpinner =
                (Spinner) operatorView.findViewById(R.id.toss_operator_firstSpinner);
        final Spinner secondOperandSpinner =
                (Spinner) operatorView.findViewById(R.id.toss_operator_secondSpinner);
        // Both operand spinners share one adapter over the live channel list.
        traceSpinnerAdapter = new EnabledTraceAdapter(getContext(),
                android.R.layout.simple_spinner_dropdown_item, traceManager.channels);
        firstOperandSpinner.setAdapter(traceSpinnerAdapter);
        secondOperandSpinner.setAdapter(traceSpinnerAdapter);
        traceEditHolder = new OscilloscopeView.TraceEditorState();
        traceEditHolder.nameEdit = (EditText) dialogView.findViewById(R.id.trace_name_edit_text);
        traceEditHolder.unitEdit = (EditText) dialogView.findViewById(R.id.trace_unit_edit_text);
        traceEditHolder.gainEdit = (EditText) dialogView.findViewById(R.id.trace_gain_edit_text);
        traceEditHolder.categorySpinner = categorySpinner;
        traceEditHolder.functionSpinner = functionSpinner;
        traceEditHolder.firstOperandSpinner = firstOperandSpinner;
        traceEditHolder.secondOperandSpinner = secondOperandSpinner;
        traceEditHolder.tracePreview = (TracePreviewView) dialogView.findViewById(R.id.trace_preview);
        traceEditHolder.colorPicker = (ColorPickerView) dialogView.findViewById(R.id.trace_color_picker);
        traceEditHolder.tracePreview.setTraceColor(-1);
        final int[] colorPresets = getResources().getIntArray(R.array.trace_color_presets);
        // The preview opens a color dialog limited to presets. The context must be a
        // FragmentActivity or the cast throws.
        traceEditHolder.tracePreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.newBuilder().setAllowCustom(false).setAllowPresets(true).setPresets(colorPresets)
                        .setColor(traceEditHolder.tracePreview.getTraceColor())
                        .show((FragmentActivity) getContext());
            }
        });
        // Each SpinnerItem carries the function id that the function spinner stores: 0 to 3 for
        // the operators, 1001 and 1002 for channels, 2001 to 2005 for filters, 3000 to 3002 for
        // generators and 4000 for a script. Only the operators and the script are left enabled.
        ArrayList operators = new ArrayList<>();
        operators.add(new SpinnerItem("  +  ", 0L));
        operators.add(new SpinnerItem("  -  ", 1L));
        operators.add(new SpinnerItem("  *  ", 2L));
        operators.add(new SpinnerItem("  /  ", 3L));
        ArrayList channels = new ArrayList<>();
        channels.add(new SpinnerItem("Channel 1", 1001L).setEnabled(false));
        channels.add(new SpinnerItem("Channel 2", 1002L).setEnabled(false));
        ArrayList filters = new ArrayList<>();
        filters.add(new SpinnerItem("Low Pass", 2001L).setEnabled(false));
        filters.add(new SpinnerItem("High Pass", 2002L).setEnabled(false));
        filters.add(new SpinnerItem("Band Pass", 2003L).setEnabled(false));
        filters.add(new SpinnerItem("Chebyshev", 2004L).setEnabled(false));
        filters.add(new SpinnerItem("Butterworth", 2005L).setEnabled(false));
        ArrayList generators = new ArrayList<>();
        generators.add(new SpinnerItem("sin", 3000L).setEnabled(false));
        generators.add(new SpinnerItem("cos", 3001L).setEnabled(false));
        generators.add(new SpinnerItem("square", 3002L).setEnabled(false));
        ArrayList scripts = new ArrayList<>();
        scripts.add(new SpinnerItem("Script", 4000L));
        // Category positions index this list as `operation / 1000` does: 0 operators, 1 channels,
        // 2 filters, 3 generators, 4 script.
        final ArrayList categories = new ArrayList<>();
        categories.add(operators);
        categories.add(channels);
        categories.add(filters);
        categories.add(generators);
        categories.add(scripts);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new adapter is made on each selection, so the function list always belongs to
                // the chosen category.
                functionSpinner.setAdapter(new SpinnerItemAdapter(getContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        (List) categories.get(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        functionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id is the one the adapter reports for the picked item, and it is matched
                // below against the ids given to the SpinnerItems.
                traceEditHolder.selectedFunctionId = id;
                // The operand adapters are reattached and the content area cleared, so only the
                // view for the new function is shown.
                firstOperandSpinner.setAdapter(traceSpinnerAdapter);
                secondOperandSpinner.setAdapter(traceSpinnerAdapter);
                contentContainer.removeAllViews();
                switch ((int) id) {
                    case 0:
                        operatorText.setText("  +  ");
                        break;
                    case 1:
                        operatorText.setText("  -  ");
                        break;
                    case 2:
                        operatorText.setText("  *  ");
                        break;
                    case 3:
                        operatorText.setText("  /  ");
                        break;
                    case 4000:
                        contentContainer.addView(scriptView);
                        // The script view replaces the operator row and needs no operand spinners.
                        return;
                    default:
                        // Channels, filters and generators show nothing extra; createTrace also
                        // creates nothing for these ids.
                        return;
                }
                contentContainer.addView(operatorView);
                ((Spinner) operatorView.findViewById(R.id.toss_operator_secondSpinner))
                        .setSelection(1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        traceDialog = builder.create();
        dummyCursorView = findViewById(R.id.dummyCursorView);
        cursorMenu = new PopupMenu(getContext(), dummyCursorView);
        cursorMenu.getMenuInflater().inflate(R.menu.cursor_options, cursorMenu.getMenu());
    }

    /**
     * Creates a math trace from the editor according to selectedFunctionId. The id 4000 parses the
     * script with mxparser and ties it to the two hardware channels, while ids 0 to 3 combine the
     * two picked operands with +, -, * or /. Any other id, including the initial -1, creates
     * nothing.
     */
    void createTrace() {
        if (traceEditHolder.selectedFunctionId == 4000L) {
            String script = ((EditText) traceDialog.findViewById(R.id.toss_script_edittext))
                    .getText().toString();
            Trace trace = new Trace(traceManager);
            // The script text is parsed as it stands into an mxparser Expression held by the
            // trace.
            trace.mathEngine = new Expression(String.format("%s", script));
            trace.signal = new Signal();
            Trace first = OscilloscopeRenderer.primaryChannel;
            Trace second = OscilloscopeRenderer.secondaryChannel;
            trace.signal = new Signal();
            trace.signal.timeStep = first.signal.timeStep;
            // The new signal copies the first operand's time step and sample count, so the
            // computed samples line up with it.
            int length = first.signal.samples.length;
            trace.signal.samples = new float[length];
            trace.operandA = first;
            trace.operandB = second;
            // Registered as a dependent of both operands; deleteTrace and updateTrace rely on this
            // link to unlink the trace.
            first.addDependency(trace);
            second.addDependency(trace);
            trace.mathOperation = (int) traceEditHolder.selectedFunctionId;
            // update runs after the operands and the operation are set, because it computes from
            // them.
            trace.update();
            trace.setDisplayScale(first.getDisplayScale());
            trace.setName(traceEditHolder.nameEdit.getText().toString());
            traceManager.channels.add(trace);
            traceManager.redraw();
            addTraceRow(trace);
            measureDialogContainer.addView(createMeasureRow(trace));
            traceSpinnerAdapter.notifyDataSetChanged();
        }
        // For operators, the editor's gain (only if it parses as a number), unit and preview color
        // are applied.
        if (traceEditHolder.selectedFunctionId >= 0L && traceEditHolder.selectedFunctionId <= 3L) {
            Trace trace = new Trace(traceManager);
            Trace first = (Trace) traceEditHolder.firstOperandSpinner.getSelectedItem();
            Trace second = (Trace) traceEditHolder.secondOperandSpinner.getSelectedItem();
            trace.signal = new Signal();
            trace.signal.timeStep = first.signal.timeStep;
            int length = first.signal.samples.length;
            trace.signal.samples = new float[length];
            trace.operandA = first;
            trace.operandB = second;
            first.addDependency(trace);
            second.addDependency(trace);
            trace.mathOperation = (int) traceEditHolder.selectedFunctionId;
            trace.setDisplayScale(first.getDisplayScale());
            trace.setName(traceEditHolder.nameEdit.getText().toString());
            String gain = traceEditHolder.gainEdit.getText().toString();
            if (Utils.isNumber(gain)) {
                trace.setGain(Float.parseFloat(gain));
            }
            trace.setUnit(traceEditHolder.unitEdit.getText().toString());
            trace.setColor(new RgbaColor(traceEditHolder.tracePreview.getTraceColor()));
            trace.update();
            traceManager.channels.add(trace);
            traceManager.redraw();
            addTraceRow(trace);
            measureDialogContainer.addView(createMeasureRow(trace));
            Log.d("OscilloscopeView", "Selections: " + first.getName() + " , " + second.getName());
            if (trace.mathOperation >= 0 && trace.mathOperation <= 3) {
                // The logged text joins the operand names with the symbol, so operands X and Y
                // multiplied give A(X*Y).
                String operator = Arrays.asList("+", "-", "*", "/").get(trace.mathOperation);
                Metrics.recordEvent("trace",
                        "A(" + first.getName() + operator + second.getName() + ")");
            }
        }
    }

    /**
     * Applies the editor fields to editedTrace. Color, name, gain and unit apply to any trace; for
     * math traces the signal is also rebuilt and the operands and operation replaced.
     */
    void updateTrace() {
        Trace trace = traceEditHolder.editedTrace;
        trace.setColor(new RgbaColor(traceEditHolder.tracePreview.getTraceColor()));
        trace.setName(traceEditHolder.nameEdit.getText().toString());
        String gain = traceEditHolder.gainEdit.getText().toString();
        if (Utils.isNumber(gain)) {
            trace.setGain(Float.parseFloat(gain));
        }
        trace.setUnit(traceEditHolder.unitEdit.getText().toString());
        // The color is logged in hex in an 8-wide field, so opaque green appears as ff00ff00.
        Metrics.recordEvent("trace",
                String.format("C(%s(%s),%.4f,%8x)", trace.getName(), trace.getUnit(),
                        trace.getGain(), trace.getColor().toArgb()));
        bindTraceRow(traceRows.get(trace));
        measurementView.updateMetrics();
        if (traceEditHolder.editedTrace != OscilloscopeRenderer.primaryChannel
                && traceEditHolder.editedTrace != OscilloscopeRenderer.secondaryChannel) {
            Trace first = (Trace) traceEditHolder.firstOperandSpinner.getSelectedItem();
            Trace second = (Trace) traceEditHolder.secondOperandSpinner.getSelectedItem();
            trace.signal = new Signal();
            trace.signal.timeStep = first.signal.timeStep;
            int length = first.signal.samples.length;
            trace.signal.samples = new float[length];
            // Old operand links are removed before the new ones are added, so switching operands
            // leaves no stale dependency; an unchanged operand is removed and then added back.
            if (trace.operandA != null) {
                trace.operandA.dependents.remove(trace);
            }
            if (trace.operandB != null) {
                trace.operandB.dependents.remove(trace);
            }
            first.addDependency(trace);
            second.addDependency(trace);
            trace.operandA = first;
            trace.operandB = second;
            trace.mathOperation = (int) traceEditHolder.selectedFunctionId;
            trace.update();
            traceManager.refresh();
            traceListAdapter.notifyDataSetChanged();
            refreshAll();
            requestRenders();
            return;
        }
        traceListAdapter.notifyDataSetChanged();
        refreshAll();
    }

    /**
     * Builds the trigger dialog. Opening it fills it from traceManager.state; OK writes the
     * choices back, sends a channel packet and, while running, sends the mode packet 31 ms later.
     * The button does nothing outside analog display mode.
     */
    void setupTriggerControls() {
        triggerButton = (ImageView) findViewById(R.id.osc_trigger_button);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.tr_dialog_title));
        View dialogView = inflate(getContext(), R.layout.trigger_options_dialog_2, null);
        builder.setView(dialogView);
        final RadioGroup sourceRg = (RadioGroup) dialogView.findViewById(R.id.trigger_dialog_source_rg);
        final RadioGroup modeRg = (RadioGroup) dialogView.findViewById(R.id.trigger_dialog_mode_rg);
        final RadioGroup edgeRg = (RadioGroup) dialogView.findViewById(R.id.trigger_dialog_edge_rg);
        final CheckBox hfRejectBox = (CheckBox) dialogView.findViewById(R.id.trig_hfreject);
        triggerLevelText = (TextView) dialogView.findViewById(R.id.trigger_dialog_level_et);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The HF-reject checkbox is stored in `state.hfReject`. The dialog opener reads it
                // back from the same field.
                traceManager.state.hfReject = hfRejectBox.isChecked();
                // Radio choices map to mode 1 auto, 2 normal and 3 single, and with no choice the
                // mode stays 1. The edge is 128 for falling and 0 otherwise.
                int mode = 1;
                int checked = modeRg.getCheckedRadioButtonId();
                if (checked == R.id.trigger_dialog_auto_rb) {
                    mode = 1;
                } else {
                    if (checked == R.id.trigger_dialog_normal_rb) {
                        mode = 2;
                    } else {
                        if (checked == R.id.trigger_dialog_single_rb) {
                            mode = 3;
                        }
                    }
                }
                int edge = 0;
                if (edgeRg.getCheckedRadioButtonId() == R.id.trigger_dialog_falling_rb) {
                    edge = 128;
                }
                traceManager.state.mode = mode;
                traceManager.state.edge = edge;
                String channel = "";
                // With neither source button checked, the source fields keep their old values and
                // channel stays empty.
                switch (sourceRg.getCheckedRadioButtonId()) {
                    case R.id.trigger_dialog_ch1_rb:
                        traceManager.state.sourceChannel = 1;
                        traceManager.state.trace = OscilloscopeRenderer.primaryChannel;
                        channel = "1";
                        break;
                    case R.id.trigger_dialog_ch2_rb:
                        traceManager.state.sourceChannel = 2;
                        traceManager.state.trace = OscilloscopeRenderer.secondaryChannel;
                        channel = "2";
                        break;
                }
                traceManager.sender
                        .writeBytes(
                                traceManager.packetBuilder.buildChannelPacket(traceManager.state));
                if (running) {
                    // A 31 ms one-shot timer sends the mode packet after the channel packet; its
                    // callback runs on the UI thread that started it.
                    new CountDownTimer(31L, 31L) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {

                            traceManager.sender
                                    .writeBytes(traceManager.packetBuilder
                                            .buildModePacket(10, 0, traceManager.state.mode));
                        }
                    }.start();
                }
                triggerButton.setImageResource(triggerIconFor(traceManager.state));
                setTriggerButtonTint(traceManager.state);
                // The logged code is the channel digit, a letter indexed by mode (1 A, 2 N, 3 S)
                // and R or F, for example 2NF.
                String[] values = new String[]{"", "A", "N", "S"};
                String edgeSign = edge == 0 ? "R" : "F";
                Metrics.recordEvent("trigger", String.format("%s%s%s", channel,
                        values[traceManager.state.mode], edgeSign));
                traceManager.redraw();
            }
        };
        String[] levels = new String[]{"-10 V", "-5 V", "-2 V", "-1 V", "-500 mV",
                "-200 mV", "-100 mV", "-50 mV", "0 V", "50 mV", "100 mV", "200 mV",
                "500 mV", "1 V", "2 V", "5 V", "10 V"};
        final float[] triggerLevelValues = new float[]{-10, -5, -2, -1, -0.5f, -0.2f,
                -0.1f, -0.05f, 0, 0.05f, 0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f};
        // Stores the chosen level and shows its label. triggerLevels is the option set built when
        // the level text was tapped.
        final IntListener itemClickListener = new IntListener() {
            @Override
            public void accept(int value) {
                traceManager.state.level = triggerLevels.values[value];
                triggerLevelText.setText(triggerLevels.labels[value]);
            }
        };
        builder.setPositiveButton(getResources().getString(R.string.ok), clickListener);
        triggerDialog = builder.create();
        triggerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (traceManager.displayMode != OscilloscopeRenderer.DisplayMode.ANALOG) {
                    return;
                }
                // Any source other than 1 preselects channel 2.
                sourceRg.check(traceManager.state.sourceChannel == 1 ? R.id
                        .trigger_dialog_ch1_rb : R.id.trigger_dialog_ch2_rb);
                switch (traceManager.state.mode) {
                    case 1:
                        modeRg.check(R.id.trigger_dialog_auto_rb);
                        break;
                    case 2:
                        modeRg.check(R.id.trigger_dialog_normal_rb);
                        break;
                    case 3:
                        modeRg.check(R.id.trigger_dialog_single_rb);
                        break;
                }
                switch (traceManager.state.edge) {
                    case 0:
                        edgeRg.check(R.id.trigger_dialog_rising_rb);
                        break;
                    case 128:
                        edgeRg.check(R.id.trigger_dialog_falling_rb);
                        break;
                }
                hfRejectBox.setChecked(traceManager.state.hfReject);
                triggerLevelText.setText(
                        Utils.formatWithSiPrefix(traceManager.state.level,
                                traceManager.state.trace.getUnit()));
                triggerDialog.show();
                // The level listener is set on each opening so it reads the current trigger trace.
                // The options range from 0.05 to 10 times that trace's gain, and the picker opens
                // at labels.length / 2 + 1, which is entry 9 of 17.
                triggerLevelText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Trace trace = traceManager.state.trace;
                        triggerLevels =
                                Utils.buildScaleOptions(trace.getGain() * 0.05f,
                                        trace.getGain() * 10f,
                                        trace.getUnit(), true);
                        showNumberPicker(
                                getResources().getString(R.string.select_trigger_level),
                                triggerLevels.labels, itemClickListener,
                                triggerLevels.labels.length / 2 + 1);
                    }
                });
            }
        });
        // The initial icon and tint match the renderer's starting trigger state.
        triggerButton.setImageResource(triggerIconFor(traceManager.state));
        setTriggerButtonTint(traceManager.state);
    }

    /**
     * Setup runs here because findViewById needs the children from the layout file, which exist
     * only once inflation is done.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupStatusAndRefresh();
    }

    /**
     * The view leaves its window when the activity is destroyed; the player made in setupAutoset
     * goes with it, and so does the fps counter's thread. MediaPlayer.create gives null when the
     * sound cannot be opened.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        fpsCounter.stop();
        if (relaySound != null) {
            relaySound.release();
        }
    }

    /**
     * Toggles between run and hold. Hold sends a mode packet with 0, and run resends the current
     * trigger mode; the icon and the label, if present, follow.
     */
    void setupPlayStop() {
        playStopButton = (ImageView) findViewById(R.id.osc_play_stop_button);
        final TextView runholdText = (TextView) findViewById(R.id.osc_toolbar_runhold_text);
        findViewById(R.id.osc_play_stop_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (running) {
                    traceManager.sender.writeBytes(
                            traceManager.packetBuilder
                                    .buildModePacket(10, 0, 0));
                    playStopButton.setImageResource(R.drawable.ic_action_play);
                    running = false;
                    if (runholdText != null) {
                        runholdText.setText(R.string.tb_hold);
                    }
                } else {
                    traceManager.sender.writeBytes(
                            traceManager.packetBuilder
                                    .buildModePacket(10, 0,
                                            traceManager.state.mode));
                    playStopButton.setImageResource(R.drawable.ic_action_pause);
                    running = true;
                    if (runholdText != null) {
                        runholdText.setText(R.string.tb_play);

                    }
                }
                Metrics.recordEventTime("play");
            }
        });
        playStopButton
                .setImageResource(running ? R.drawable.ic_action_pause
                                          : R.drawable.ic_action_play);
    }

    /**
     * Autoset sends an ack packet and, only if the write succeeded, shows a non-cancelable waiting
     * dialog and plays the relay sound. It does nothing outside analog display mode.
     */
    void setupAutoset() {
        AlertDialog.Builder waitingDialogBuilder = new AlertDialog.Builder(getContext());
        waitingDialogBuilder.setView(R.layout.autoset_waiting_layout);
        waitingDialogBuilder.setCancelable(false);
        autosetDialog = waitingDialogBuilder.create();
        relaySound = MediaPlayer.create(getContext(), R.raw.relay_sound);
        findViewById(R.id.osc_autoset_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (traceManager.displayMode != OscilloscopeRenderer.DisplayMode.ANALOG) {
                    return;
                }
                boolean sent = traceManager.sender.writeBytes(
                        traceManager.packetBuilder
                                .buildAckPacket(10, 0));
                if (sent) {
                    autosetDialog.show();
                    // 300 dp converted to pixels for the screen density, so 600 px at density 2.
                    // The size is set after show, once the dialog's window exists.
                    int dialogSize = (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    300, getResources()
                                            .getDisplayMetrics());
                    autosetDialog.getWindow().setLayout(dialogSize, dialogSize);
                    relaySound.start();
                }
                Metrics.recordEventTime("autoset");
            }
        });
    }

    void setupMeasurements() {
        measurementView = (MeasurementView) findViewById(R.id.osc_measurements_view);
        final ImageView measureButton = (ImageView) findViewById(R.id.osc_measure_button);
        measureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                traceManager.measureEnabled = !traceManager.measureEnabled;
                if (traceManager.measureEnabled) {
                    // On show, the view is moved back inside the parent. x is clamped between 0
                    // and the width minus the view width, and y between the toolbar height and the
                    // height minus the view height, so a width of 1000, a view of 300 and x of 800
                    // give x 700.
                    float x = measurementView.getX();
                    float y = measurementView.getY();
                    x = x < 0 ? 0 : x;
                    y = y < toolbar.getMeasuredHeight() ? toolbar.getMeasuredHeight() : y;
                    x = x > getWidth() - measurementView.getMeasuredWidth() ?
                            getWidth() - measurementView.getMeasuredWidth() : x;
                    y = y > getHeight() - measurementView.getMeasuredHeight() ?
                            getHeight() - measurementView.getMeasuredHeight() : y;
                    measurementView.setX(x);
                    measurementView.setY(y);
                    measurementView.setVisibility(VISIBLE);
                    measureButton.setImageTintList(ColorStateList
                            .valueOf(getContext().getResources()
                                    .getColor(R.color.selroraGreen)));
                    traceManager.refresh();
                } else {
                    measurementView.setVisibility(INVISIBLE);
                    measureButton.setImageTintList(ColorStateList
                            .valueOf(getContext().getResources()
                                    .getColor(R.color.darkRed)));
                }
                Metrics.recordEvent("windows",
                        String.format("%s", traceManager.measureEnabled ? "+M" : "-M"));
            }
        });
        measurementView
                .setVisibility(traceManager.measureEnabled ? VISIBLE : INVISIBLE);
        measurementView.setOnTouchListener(new View.OnTouchListener() {
            // drags the view; a short tap opens the measurement dialog
            float downX;
            float downY;
            float startX;
            float startY;
            long downTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = downX;
                        startY = downY;
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A touch counts as a tap only if the finger moved less than 50 px on both
                        // axes and lifted within 200 ms; any other touch only drags.
                        if (Math.abs(event.getRawX() - startX) < 50 &&
                                Math.abs(event.getRawY() - startY) < 50 &&
                                (System.currentTimeMillis() - downTime) < 200) {
                            measureDialog.show();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves by the change since the previous event, then makes this event the
                        // new reference point.
                        v.setX(v.getX() + event.getRawX() - downX);
                        v.setY(v.getY() + event.getRawY() - downY);
                        downX = event.getRawX();
                        downY = event.getRawY();
                        break;
                }
                return true;
            }
        });
        // The default measurements are added before the dialog rows are built, so their checkboxes
        // start checked.
        addMeasurementSources();
        setupMeasurementDialog();
    }

    /**
     * Default measurements shown: average, mean and max for both hardware channels.
     */
    void addMeasurementSources() {
        measurementView.addMeasurement(OscilloscopeRenderer.primaryChannel.averageMeasure);
        measurementView.addMeasurement(OscilloscopeRenderer.primaryChannel.meanMeasure);
        measurementView.addMeasurement(OscilloscopeRenderer.primaryChannel.maxMeasure);
        measurementView.addMeasurement(OscilloscopeRenderer.secondaryChannel.averageMeasure);
        measurementView.addMeasurement(OscilloscopeRenderer.secondaryChannel.meanMeasure);
        measurementView.addMeasurement(OscilloscopeRenderer.secondaryChannel.maxMeasure);
    }

    /**
     * Stores the value in the static Trace.verticalScale and redraws every surface.
     */
    public void setDbDivs(float dbDivs) {
        Trace.verticalScale = dbDivs;
        requestRenders();
    }

    public void setNeutralColor(int color) {
        Graticule.highlightColor = new RgbaColor(color);
    }

    /**
     * Sets both the GL graticule background and this view's own background to the same color.
     */
    public void setOscBackgroundColor(int backgroundColor) {
        Graticule.backgroundColor = new RgbaColor(backgroundColor);
        setBackgroundColor(backgroundColor);
    }

    /**
     * Tints the trigger icon with the source channel's color, and any other source clears the
     * tint. It returns early while the primary channel does not exist yet.
     */
    public void setTriggerButtonTint(TraceConfig state) {
        if (OscilloscopeRenderer.primaryChannel == null) {
            return;
        }
        if (state.sourceChannel == 1) {
            this.triggerButton
                    .setColorFilter(OscilloscopeRenderer.primaryChannel.getColor().toArgb());
        } else {
            if (state.sourceChannel == 2) {
                this.triggerButton
                        .setColorFilter(OscilloscopeRenderer.secondaryChannel.getColor().toArgb());
            } else {
                this.triggerButton.clearColorFilter();
            }
        }
    }

    /**
     * Builds the measurement dialog with one block per hardware channel; createTrace later adds
     * blocks for new traces to measureDialogContainer.
     */
    void setupMeasurementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_measurement, null);
        builder.setView(v);
        measureDialog = builder.create();
        measureDialogContainer = v.findViewById(R.id.md_container);
        measureValueContainer = v.findViewById(R.id.md_measurement_container);
        measureDialogContainer.addView(createMeasureRow(OscilloscopeRenderer.primaryChannel));
        measureDialogContainer.addView(createMeasureRow(OscilloscopeRenderer.secondaryChannel));
    }

    void setupFabs() {
        View fab = findViewById(R.id.osc_fab_container);
        mainFab = fab.findViewById(R.id.osc_main_fab);
        feedbackFab = fab.findViewById(R.id.osc_feedback_fab);
        exportFab = fab.findViewById(R.id.osc_export_fab);
        settingsFab = fab.findViewById(R.id.osc_settings_fab);
        fabOpenAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
        fabCloseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);
        fabRotateForward = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_forward);
        fabRotateBackward =
                AnimationUtils.loadAnimation(getContext(), R.anim.rotate_backward);
        fabOpenAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The open animation reveals the small buttons at its start and the close
                // animation hides them at its end, each only if fabExpanded still matches, so a
                // quick reopen during closing is not undone.
                if (fabExpanded) {
                    exportFab.setVisibility(View.VISIBLE);
                    feedbackFab.setVisibility(View.VISIBLE);
                    settingsFab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fabCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d("OscilloscopeView", "onAnimationEnd()");
                if (!fabExpanded) {
                    exportFab.setVisibility(View.GONE);
                    feedbackFab.setVisibility(View.GONE);
                    settingsFab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The main button toggles the three others with shared animations and rotates itself
        // forward or back.
        mainFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabExpanded) {
                    exportFab.startAnimation(fabCloseAnimation);
                    feedbackFab.startAnimation(fabCloseAnimation);
                    settingsFab.startAnimation(fabCloseAnimation);
                    mainFab.startAnimation(fabRotateBackward);
                    fabExpanded = false;
                } else {
                    exportFab.startAnimation(fabOpenAnimation);
                    feedbackFab.startAnimation(fabOpenAnimation);
                    settingsFab.startAnimation(fabOpenAnimation);
                    mainFab.startAnimation(fabRotateForward);
                    fabExpanded = true;
                }
            }
        });
        feedbackFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent feedbackIntent = new Intent(getContext(), FeedbackActivity.class);
                getContext().startActivity(feedbackIntent);
            }
        });
        exportFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog();
            }
        });
        settingsFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                getContext().startActivity(intent);
                Metrics.recordEventTime("preference");
            }
        });
    }

    /**
     * `trace.exported` is the export selection. It starts as the on-screen visibility, but the
     * checkboxes here change only the field, not `setEnabled`, so the display is unaffected.
     */
    void showExportDialog() {
        // The dialog is built on first use and then reused.
        if (exportDialog == null) {
            createExportDialog();
        }
        // The checkboxes are rebuilt each time, and every trace's export flag is reset to its
        // visibility, so choices from a previous export do not carry over.
        exportTracesGrid.removeAllViews();
        for (final Trace trace : traceManager.channels) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(trace.getName());
            checkBox.setChecked(trace.isVisible());
            trace.exported = trace.isVisible();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    trace.exported = isChecked;
                }
            });
            exportTracesGrid.addView(checkBox);
        }
        String name =
                "Minis " + DateFormat.format("dd MMM HH.mm.ss",
                        Calendar.getInstance().getTime()).toString();
        exportFileName.setText(name);
        // The source defaults to the first visible pane in the order scope, FFT, XY; if none is
        // visible, the previous choice stays.
        if (scopeGlSurfaceView.getVisibility() == VISIBLE) {
            exportSourceGroup.check(R.id.export_source_scope);
        } else if (fftGlSurfaceView.getVisibility() == VISIBLE) {
            exportSourceGroup.check(R.id.export_source_fft);
        } else if (xyGlSurfaceView.getVisibility() == VISIBLE) {
            exportSourceGroup.check(R.id.export_source_xy);
        }
        exportDialog.show();
        Metrics.recordEventTime("export");
    }

    /**
     * Runs the chosen export. It checks that some trace is selected, then, by source and type,
     * starts a CSV writer thread or a PNG capture, and logs a code such as S,PNG,WB.
     */
    public void runExport() {
        // Asks for storage permission without waiting for the result. A context that is not a
        // MainActivity makes the cast fail, which is printed and then ignored.
        try {
            ActivityCompat.requestPermissions((MainActivity) getContext(),
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int exportModeCode =
                exportTypeGroup.getCheckedRadioButtonId() == R.id.export_type_png ?
                        MODE_PNG : MODE_CSV;
        // The check uses `exported`, the export selection set in the export dialog. Because at
        // least one trace must be selected, the CSV writers can take the first selected trace.
        boolean atLeastOne = false;
        for (Trace trace : traceManager.channels) {
            if (trace.exported) {
                atLeastOne = true;
            }
        }
        if (!atLeastOne) {
            Toast.makeText(getContext(), R.string.export_no_trace_selected,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String eventString;
        switch (exportSourceGroup.getCheckedRadioButtonId()) {
            case R.id.export_source_scope:
                if (exportModeCode != MODE_PNG) {
                    exportScopeCsv();
                    eventString = "S,CSV";
                } else {
                    captureScope();
                    eventString = "S,PNG" +
                            (exportWhiteBackground.isChecked() ? ",WB" : "");
                }
                break;
            case R.id.export_source_fft:
                if (exportModeCode != MODE_PNG) {
                    exportFftCsv();
                    eventString = "F,CSV";
                } else {
                    captureFft();
                    eventString = "F,PNG" +
                            (exportWhiteBackground.isChecked() ? ",WB" : "");

                }
                break;
            case R.id.export_source_xy:
                if (exportModeCode != MODE_PNG) {
                    exportXyCsv();
                    eventString = "X,CSV";
                } else {
                    captureXy();
                    eventString = "X,PNG" +
                            (exportWhiteBackground.isChecked() ? ",WB" : "");
                }
                break;
            default:
                // With no source checked, the method returns without exporting or logging.
                return;
        }
        Metrics.recordEvent("export", eventString);

    }

    /**
     * Finds the export form widgets once. Its export button calls runExport and is not a dialog
     * button, so the dialog stays open.
     */
    void createExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        exportView =
                LayoutInflater.from(getContext()).inflate(R.layout.export_csv, null);
        exportTracesGrid = exportView.findViewById(R.id.export_traces_grid);
        exportSourceGroup = exportView.findViewById(R.id.export_source_rg);
        exportTypeGroup = exportView.findViewById(R.id.export_type_rg);
        exportTracesGrid = exportView.findViewById(R.id.export_traces_grid);
        exportFileName = exportView.findViewById(R.id.export_file_name);
        exportButton = exportView.findViewById(R.id.export_button);
        exportWhiteBackground = exportView.findViewById(R.id.export_white_background);
        builder.setView(exportView);
        builder.setTitle(R.string.export);
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runExport();
            }
        });
        exportDialog = builder.create();
    }

    /**
     * With the white background checked, histories are cleared and the background and neutral
     * colors switched to white and black before the capture; exportCallback later restores them.
     * needsRedraw and several render requests ask for fresh frames before the delayed read.
     */
    private void captureScreenshot(final GLSurfaceView view, final View layout) {
        if (exportWhiteBackground.isChecked()) {
            for (Trace trace : traceManager.channels) {
                trace.clearHistory();
            }
            setOscBackgroundColor(0xFFFFFFFF);
            setNeutralColor(0xFF000000);
            refreshAll();
        }
        Trace.needsRedraw = true;
        requestRenders();
        requestRenders();
        requestRenders();
        requestRenders();
        captureDelayed(view, layout, 200, exportCallback);
    }

    /**
     * Captures in three hops. A worker waits 50 ms, requests a frame and waits delay ms; the GL
     * thread reads the surface's pixels from its current context; the UI thread grabs the overlay
     * layout's drawing cache and composites. Exceptions on the worker are printed, and then the
     * callback is not called.
     */
    private void captureDelayed(final GLSurfaceView view, final View layout,
                                final int delay, final BitmapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                    view.requestRender();
                    Thread.sleep(delay);
                    view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Runs inside queueEvent, so the surface's GL context is current on
                            // this thread.
                            EGL10 egl = (EGL10) EGLContext.getEGL();
                            GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                            final Bitmap scopeBmp =
                                    Utils.readBitmapFromGl(0, 0, view.getWidth(),
                                            view.getHeight(), gl);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    layout.setDrawingCacheEnabled(true);
                                    Bitmap bitmap = Bitmap.createBitmap(layout.getDrawingCache());
                                    layout.setDrawingCacheEnabled(false);
                                    // Composite order: fill with the background color, draw the GL
                                    // image at the surface's position, then draw the overlay on
                                    // top at the origin. Both source bitmaps are recycled after
                                    // drawing.
                                    Bitmap finalBitmap = Bitmap.createBitmap(bitmap);
                                    Canvas canvas = new Canvas(finalBitmap);
                                    canvas.drawColor(Graticule.backgroundColor.toArgb());
                                    canvas.drawBitmap(scopeBmp, view.getX(), view.getY(),
                                            null);
                                    canvas.drawBitmap(bitmap, 0, 0, null);
                                    scopeBmp.recycle();
                                    bitmap.recycle();
                                    callback.onBitmapReady(finalBitmap);
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Buffer settings: a sampling rate list where 0 stands for auto, depth from 512 to 8192, an
     * fps limit from 5 to 60 in steps of 5 starting at the bar's maximum, and a trigger position
     * from 0 to 100 % in steps of 10 starting at the middle.
     */
    private void setupBufferDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View v = inflate(getContext(), R.layout.oscilloscope_buffer_settings_layout_3, null);
        builder.setView(v);
        final DiscreteSeekBar dsbDepth = (DiscreteSeekBar) v.findViewById(R.id.buffer_depth_sb);
        final DiscreteSeekBar dsbSamplingFreq =
                (DiscreteSeekBar) v.findViewById(R.id.buffer_sampling_freq_sb);
        final DiscreteSeekBar dsbTrigPos =
                (DiscreteSeekBar) v.findViewById(R.id.buffer_trig_pos_sb);
        final DiscreteSeekBar dsbFpsLimit =
                (DiscreteSeekBar) v.findViewById(R.id.buffer_fps_limit_sb);
        Button calibrationButton = (Button) v.findViewById(R.id.buffer_calib_buton);
        // The calibration button is shown only when Metrics.enabled is set; it sends a fixed text
        // command.
        if (!Metrics.enabled) {
            calibrationButton.setVisibility(GONE);
        } else {
            calibrationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    traceManager.sender.writeText("CCCCCC");
                }
            });
        }
        ArrayList<ListItem> items = new ArrayList<>();
        items.add(new ListItem(
                0,
                getResources().getString(R.string.auto)));
        items.add(new ListItem(1024, "1k"));
        items.add(new ListItem(10240, "10k"));
        items.add(new ListItem(102400, "100k"));
        items.add(new ListItem(512000, "500k"));
        items.add(new ListItem(1024000, "1M"));
        items.add(new ListItem(5500000, "5M"));
        dsbSamplingFreq.setList(items);
        dsbSamplingFreq.setProgress(0);
        ArrayList<ListItem> depthItems = new ArrayList<ListItem>();
        depthItems.add(new ListItem(512));
        depthItems.add(new ListItem(1024));
        depthItems.add(new ListItem(2048));
        depthItems.add(new ListItem(4096));
        depthItems.add(new ListItem(8192));
        dsbDepth.setList(depthItems);
        dsbDepth.setProgress(2);
        dsbFpsLimit.setRange(5, 60, 5);
        dsbFpsLimit.setProgress(dsbFpsLimit.getMax());
        dsbTrigPos.setRange(0, 100, 10);
        dsbTrigPos.setProgress(dsbTrigPos.getMax() / 2);
        dsbTrigPos.setStringFormatter(new DiscreteSeekBar.StringFormatter() {
            @Override
            public String format(String value) {
                return value + "%";
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trigger position in samples is percent / 100 × depth, so 50 % of
                        // 2048 gives 1024.
                        OscilloscopeRenderer.bufferSize = dsbDepth.getDiscreteValue();
                        OscilloscopeRenderer.triggerPosition = (int) (
                                dsbTrigPos.getDiscreteValue() / 100.0 * dsbDepth.getDiscreteValue());
                        OscilloscopeRenderer.samplingRate = dsbSamplingFreq.getDiscreteValue();
                        // The packets go out on a worker thread because of the sleeps: bounds
                        // (depth and trigger position), then the sampling rate as a float, then
                        // the fps limit, 30 ms apart. Nothing is sent without a sender, and
                        // failures are printed.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    if (traceManager.sender != null) {
                                        traceManager.sender
                                                .writeBytes(new PacketBuilder().buildBoundsPacket(dsbDepth.getDiscreteValue(), (int) (
                                                        dsbTrigPos.getDiscreteValue() / 100.0 * dsbDepth.getDiscreteValue())));
                                        Thread.sleep(30);
                                        traceManager.sender.writeBytes(
                                                new PacketBuilder().buildFloatPacket((float) dsbSamplingFreq.getDiscreteValue()));
                                        Thread.sleep(30);
                                        traceManager.sender.writeBytes(
                                                new PacketBuilder().buildLevelPacket(dsbFpsLimit.getDiscreteValue()));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        Metrics.recordEvent("bufferSettings", String.format(
                                "D(%d),F(%d),S(%s),T(%d)",
                                dsbDepth.getDiscreteValue(),
                                dsbFpsLimit.getDiscreteValue(),
                                dsbSamplingFreq.getDiscreteValue(),
                                dsbTrigPos.getDiscreteValue()
                        ));
                    }
                });
        List<TextView> textViews = new ArrayList<>();
        List<View> sbList = new ArrayList<>();
        textViews.add((TextView) v.findViewById(R.id.buffer_sampling_freq_tv));
        textViews.add((TextView) v.findViewById(R.id.buffer_trig_pos_tv));
        textViews.add((TextView) v.findViewById(R.id.buffer_fps_limit_tv));
        textViews.add((TextView) v.findViewById(R.id.buffer_depth_tv));
        sbList.add(dsbDepth);
        sbList.add(dsbTrigPos);
        sbList.add(dsbSamplingFreq);
        sbList.add(dsbFpsLimit);
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        // The four bars are snapshot before the dialog opens, so cancelling can roll them back.
        final int[] savedProgress = new int[4];
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((DiscreteSeekBar) sbList.get(0)).setProgress(savedProgress[0]);
                        ((DiscreteSeekBar) sbList.get(1)).setProgress(savedProgress[1]);
                        ((DiscreteSeekBar) sbList.get(2)).setProgress(savedProgress[2]);
                        ((DiscreteSeekBar) sbList.get(3)).setProgress(savedProgress[3]);
                    }
                };
        // Snapshots the bars when the dialog opens; cancelling restores them, so abandoned edits
        // do not show the next time it opens.
        bufferNavigatorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bufferDialog.setOnCancelListener(cancelListener);
                savedProgress[0] = ((DiscreteSeekBar) sbList.get(0)).getProgress();
                savedProgress[1] = ((DiscreteSeekBar) sbList.get(1)).getProgress();
                savedProgress[2] = ((DiscreteSeekBar) sbList.get(2)).getProgress();
                savedProgress[3] = ((DiscreteSeekBar) sbList.get(3)).getProgress();
                bufferDialog.show();
            }
        });
        bufferDialog = builder.create();
    }

    void doNothing() {
        Trace trace = OscilloscopeRenderer.primaryChannel;
    }

    /**
     * Uses postInvalidate, so callers off the UI thread can request a redraw.
     */
    void invalidateMeasurements() {
        measurementView.postInvalidate();
    }

    /**
     * Announces the saved file with an Open action that views it through the app's FileProvider,
     * granting read access. The type is text/csv for .csv names and image/png otherwise. The name
     * field then gets a fresh timestamped default, so the next export does not reuse this name.
     */
    private void showExportSnackbar(final File file) {
        Snackbar snackbar = Snackbar.make(exportView, R.string.export_successful, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.open, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri downloadedUri = FileProvider
                        .getUriForFile(getContext(), "com.selrora.minis.fileprovider", file);
                intent.putExtra("output", downloadedUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String type = "text/csv";
                if (!file.getName().endsWith(".csv")) {
                    type = "image/png";
                }
                intent.setDataAndType(downloadedUri, type);
                getContext().startActivity(intent);
            }
        });
        snackbar.show();
        String defaultFileName =
                "Minis " + DateFormat.format("dd MMM HH.mm.ss", Calendar.getInstance().getTime()).toString();
        exportFileName.setText(defaultFileName);
    }

    /**
     * The last X and Y scales given to setVoltageLabels; both are 0 until first set.
     */
    float xyScaleX;
    float xyScaleY;

    /**
     * Inflates a trace list row and wires it up: the name opens the editor, the check box enables
     * or disables the trace, and the delete and coupling buttons act on it. It is filled by
     * bindTraceRow, recorded in traceRows and appended to the list.
     */
    public void addTraceRow(Trace trace) {
        final OscilloscopeView.TraceRow row = new OscilloscopeView.TraceRow();
        View v =
                LayoutInflater.from(getContext())
                        .inflate(R.layout.trace_item, traceListLayout, false);
        row.rowView = v;
        row.nameView = v.findViewById(R.id.osc_trace_name);
        row.visibilityCheckBox = v.findViewById(R.id.osc_trace_cb);
        row.deleteButton = v.findViewById(R.id.osc_delete_button);
        row.couplingButton = v.findViewById(R.id.osc_trace_coupling_button);
        row.trace = trace;
        row.nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTraceSelected(row.trace);
            }
        });
        row.visibilityCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        row.trace.setEnabled(isChecked);
                        Metrics.recordEvent("hideTrace",
                                String.format("%s(%s)", row.trace.getName(),
                                        isChecked ? "V" : "INV"));
                    }
                });
        row.deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTrace(row.trace);
            }
        });
        row.couplingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Trace trace = row.trace;
                TextView textView = (TextView) v;
                // Coupling alternates modeIndex between 0 and 1, relabeled from getModeName; other
                // values are left unchanged. If this trace is the trigger source,
                // traceManager.sendPending is set.
                switch (trace.modeIndex) {
                    case 0:
                        trace.modeIndex = 1;
                        textView.setText(trace.getModeName());
                        Metrics.recordEvent("coupling", trace.getName() + " AC");
                        break;
                    case 1:
                        trace.modeIndex = 0;
                        textView.setText(trace.getModeName());
                        Metrics.recordEvent("coupling", trace.getName() + " DC");
                        break;
                }
                try {
                    if (trace == traceManager.state.trace) {
                        traceManager.sendPending = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                traceManager.redraw();
            }
        });
        bindTraceRow(row);
        traceRows.put(trace, row);
        traceListLayout.addView(v);
    }

    /**
     * Copies the trace's name, color, visibility and coupling into its row; hardware channels get
     * their delete button hidden, but it keeps its space.
     */
    private void bindTraceRow(OscilloscopeView.TraceRow row) {
        Trace trace = row.trace;
        row.nameView.setText(trace.getName());
        row.nameView.setTextColor(trace.getColor().toArgb());
        // Setting the box fires its listener when the state changes, which calls setEnabled with
        // the same state and logs a hideTrace event.
        row.visibilityCheckBox.setChecked(trace.isVisible());
        row.couplingButton.setText(trace.getModeName());
        if (trace == OscilloscopeRenderer.primaryChannel ||
                trace == OscilloscopeRenderer.secondaryChannel) {
            row.deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the XY pair and restyles the labels. Top and bottom take t1's color and left and right
     * take t2's; top and left show the names, and bottom and right show the stored scales with the
     * new units.
     */
    public void setChannelTraces(Trace t1, Trace t2) {
        xyRenderer.channelA = t1;
        xyRenderer.channelB = t2;
        xyTopText.setTextColor(t1.getColor().toArgb());
        xyBottomText.setTextColor(t1.getColor().toArgb());
        xyRightText.setTextColor(t2.getColor().toArgb());
        xyLeftText.setTextColor(t2.getColor().toArgb());
        xyTopText.setText(t1.getName());
        xyLeftText.setText(t2.getName());
        setVoltageLabels(xyScaleX, xyScaleY);
        xyRenderer.updateDrawState();
    }

    /**
     * Reuses one dialog for every picker. Values appear as positions 1 to values.length, and OK
     * reports the position minus 1.
     */
    public void showNumberPicker(String title,
                                 String[] values,
                                 IntListener listener,
                                 int initialValueIndex) {
        if (numberPickerDialog == null) {
            numberPickerBuilder = new AlertDialog.Builder(getContext());
            View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.number_picker_dialog, null);
            numberPickerBuilder.setView(v);
            numberPicker = v.findViewById(R.id.npd_np);
            numberPickerBuilder
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (numberPickerListener != null) {
                                numberPickerListener.accept(numberPicker.getValue() - 1);
                            }
                        }
                    });
            numberPickerDialog = numberPickerBuilder.create();
        }
        numberPickerListener = listener;
        numberPickerDialog.setTitle(title);
        // The displayed values are cleared before the range changes and set again after, and the
        // value is put at 1 first, so the picker never holds labels or a value that do not fit the
        // new range.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(1);
        numberPicker.setValue(1);
        numberPicker.setMaxValue(values.length);
        numberPicker.setDisplayedValues(values);
        numberPicker.setWrapSelectorWheel(false);
        // An index past the end, which the scale searches give when the current value is above
        // every option, leaves position 1 selected.
        if (initialValueIndex <= values.length) {
            numberPicker.setValue(initialValueIndex);
        }
        numberPickerDialog.show();
    }

    /**
     * selectedFunctionId starts at -1, which createTrace treats as nothing chosen; editedTrace is
     * null while the dialog is creating a trace.
     */
    public class TraceEditorState {
        EditText nameEdit;
        EditText unitEdit;
        EditText gainEdit;
        Spinner categorySpinner;
        Spinner functionSpinner;
        Spinner firstOperandSpinner;
        Spinner secondOperandSpinner;
        public TracePreviewView tracePreview;
        public ColorPickerView colorPicker;
        long selectedFunctionId = -1;
        public Trace editedTrace = null;

    }

    /**
     * Views of one row in the trace popup, linked to the trace they control.
     */
    private class TraceRow {
        Trace trace;
        private TextView nameView;
        private CheckBox visibilityCheckBox;
        private Button deleteButton;
        private View rowView;
        private TextView couplingButton;
    }

    /**
     * The state of the latest acquisition. Resetting it restarts the "last packet received" count
     * in `handler`, which also shows the sampling time of that packet.
     */
    public class AcquisitionState {
        public void reset() {
            // The obj is Signal.lastTimeStep boxed, and it must be a Float for the handler's cast
            // to succeed.
            handler.obtainMessage(0, Signal.lastTimeStep).sendToTarget();
        }
    }

    /**
     * Called on the UI thread with the finished composite, because captureDelayed posts the call
     * there.
     */
    interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }
}
