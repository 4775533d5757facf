/*
 * Main oscilloscope screen. It shows a splash layout, and when a one-second countdown ends it
 * inflates the main layout, connects the OscilloscopeView's trace manager to a UsbConnectionThread
 * and to CommunicationProtocol's packet handler, registers the USB broadcast receiver, and starts
 * scanning for devices. Bootloader handshake and verification callbacks can arrive off the main
 * thread; they are posted to messageHandler, which shows and then closes a handshake dialog. The
 * lifecycle methods save and restore the trigger mode with mode packets, reopen the firmware
 * upgrade screen while BootloaderController.programmingDone is set, and report Metrics on stop. It
 * also fetches the newest downloadable firmware version used by notifyNewFirmware.
 */
package com.selrora.minis;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selrora.minis.firebasemodel.Firmware;
import com.selrora.minis.oscilloscope.OscilloscopeView;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.utilities.Utils;
import com.selrora.minis.utilities.packet.BootloaderController;
import com.selrora.minis.utilities.packet.CommunicationProtocol;
import com.selrora.minis.utilities.packet.PacketBuilder;
import com.selrora.minis.utilities.packet.UsbConnectionThread;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements BootloaderController.FirmwareListener, ColorPickerDialogListener {

    /**
     * Created in showMainScreen, so it is null until the splash countdown ends; onPause and
     * onResume reach it only when oscilloscopeView, set in the same method, is non-null.
     */
    public UsbConnectionThread usbThread;
    public static boolean autoStart = true;
    boolean created = false;
    /**
     * Per activity instance, so a new instance may show the update toast again.
     */
    public boolean updateNotified = false;

    OscilloscopeView oscilloscopeView;

    Toolbar toolbar;

    AlertDialog handshakeDialog;

    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    IntentFilter usbFilter;
    UsbConnectionThread.UsbEventReceiver usbReceiver;

    /**
     * Each tab's tag holds the view it reveals; tabs without a tag are ignored. Selecting a tab
     * fades its view in, and unselecting fades it out and hides it when the animation ends.
     */
    TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        View selectedView;
        View deselectedView;

        Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the most recently unselected view is hidden, since each unselect overwrites
                // deselectedView.
                deselectedView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            selectedView = (View) tab.getTag();
            if (selectedView == null)
                return;
            selectedView.setVisibility(View.VISIBLE);
            selectedView.startAnimation(fadeInAnimation);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

            selectedView = (View) tab.getTag();
            if (selectedView == null)
                return;

            selectedView.startAnimation(fadeOutAnimation);
            deselectedView = selectedView;
            // The shared fade-out animation is given the hide listener so that its end sets
            // deselectedView to GONE.
            fadeOutAnimation.setAnimationListener(hideAnimationListener);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    /**
     * Uses the same filters as the upgrade screen's list, limited to the newest entry. Its version
     * goes into Metrics.latestFirmwareVersion, which notifyNewFirmware compares with Metrics.firmwareVersion.
     */
    private void fetchLatestFirmware() {
        FirebaseFirestore.getInstance()
                .collection("firmwares")
                .whereEqualTo("downloadable", true).orderBy("release_date", Query.Direction.DESCENDING).limit(1L)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // A failed query is ignored, which leaves latestFirmwareVersion as it was,
                // possibly null, and makes notifyNewFirmware return early.
                if (task.isSuccessful()) {
                    try {
                        QuerySnapshot snapshot = task.getResult();
                        Firmware firmware = new Firmware();
                        // An empty result makes get(0) throw, and the catch leaves
                        // Metrics.latestFirmwareVersion as it was.
                        firmware = snapshot.getDocuments().get(0).toObject(Firmware.class);
                        Metrics.latestFirmwareVersion = firmware.getVersion();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Sets Metrics.enabled to true when a file named company plus "t.minis" exists in a minis
     * folder on external storage; this method never sets it back to false. Storage errors are
     * logged and swallowed.
     */
    private void checkLocalFirmwareFile() {
        try {
            String path = Environment.getExternalStorageDirectory().toString() + "/minis/";
            File f = new File(path + Metrics.company + "t.minis");
            if (f.exists())
                Metrics.enabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initPreferences() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The chosen locale is applied again after a configuration change.
        Utils.setLocale(getBaseContext(),null);
    }

    private void setupToolbar() {
    }

    /**
     * The receiver is an inner class of usbThread, so this must run after usbThread exists. The
     * filter takes three app-specific permission actions plus device attach and detach.
     */
    private void registerUsbReceiver() {
        //Setup USB communications
        usbFilter = new IntentFilter();
        usbFilter.addAction("com.selrora.minis.USB_PERMISSION_GRANTED");
        usbFilter.addAction("com.selrora.minis.USB_PERMISSION");
        usbFilter.addAction("com.selrora.minis.USB_PERMISSION_NOT_GRANTED");
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbReceiver = usbThread.new UsbEventReceiver();
        this.registerReceiver(usbReceiver, usbFilter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivity", "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        Fabric.with(this, new Crashlytics());

        Utils.setLocale(getBaseContext(), null);

        super.onCreate(savedInstanceState);

        // The shared color palette comes from resources before the main layout with its traces is
        // built.
        Trace.palette = getResources().getIntArray(R.array.trace_color_presets);

        fetchLatestFirmware();

        created = true;


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The onboarding screen opens on top, and this activity keeps starting underneath it.
        if (sharedPreferences.getBoolean("isFirstRun", true)) {
            Intent i = new Intent(getApplicationContext(), MinisOnboardingActivity.class);
            startActivity(i);
        }


        //Make activity full screen and keep the screen on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both hold the same instant: startTime feeds the boot-time log and bootStart feeds the
        // splash delay.
        startTime = System.nanoTime();
        bootStart = startTime;
        setContentView(R.layout.splash_screen);
        // Ticks every 100 ms do nothing; after about 1000 ms onFinish runs showMainScreen on the
        // main thread.
        new CountDownTimer(1000, 100) {

            @Override
            public void onTick(long millisUntilFinished) {

                    }

            @Override
            public void onFinish() {
                showMainScreen();
            }
        }.start();


        checkLocalFirmwareFile();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item opens the settings screen.
        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(i);
        return true;
    }

    /**
     * -1 means the scope has never been paused; 0 also prevents the resume packet.
     */
    int savedTriggerMode = -1;

    @Override
    protected void onPause() {

        super.onPause();
        try {
            // Before the views pause, the current trigger mode is kept and a mode packet (10, 0, 0)
            // is sent.
            if (oscilloscopeView != null) {
                savedTriggerMode = oscilloscopeView.traceManager.state.mode;
                usbThread.writeBytes(oscilloscopeView.traceManager.packetBuilder.buildModePacket(10, 0, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oscilloscopeView != null)
            oscilloscopeView.pauseAll();
    }


    @Override
    protected void onResume() {
        Log.d("MainActivity", "onResume() called");
        Utils.setLocale(getBaseContext(), null);

        try {
            // Skipped when savedTriggerMode is 0 or still the initial -1. The packet carries the
            // current trigger mode, not the saved one.
            if (savedTriggerMode > 0 && oscilloscopeView != null && oscilloscopeView.running) {
                usbThread.writeBytes(oscilloscopeView.traceManager.packetBuilder.buildModePacket(10,
                        0, oscilloscopeView.traceManager.state.mode));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read again on every resume, so a change made in settings takes effect when the user
        // returns; it defaults to false.
        BootloaderController.challengeEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("verify_firmware", false);

        // Keeps sending the user back to the upgrade screen until that screen's back press clears
        // the flag.
        if (BootloaderController.programmingDone) {

            Intent i = new Intent(getApplicationContext(), FirmwareUpgradeActivity.class);
            startActivity(i);

        }

        // Set here so that handshake and verification callbacks arrive at this instance after it
        // resumes.
        BootloaderController.listener = this;
        super.onResume();
        if (oscilloscopeView != null) {

            oscilloscopeView.resumeAll();
        }

    }

    @Override
    public void onColorSelected(int color_id, int newColor) {
        // The color_id argument is ignored; the new color goes to the trace preview in the edit
        // holder.
        oscilloscopeView.traceEditHolder.tracePreview.setTraceColor(newColor);


    }

    /**
     * Any received uid cancels the unit-packet timer, even an unchanged one. Only a new uid is
     * recorded, saved under the preference "uid", stored in Metrics and written to the realtime
     * database. The child key uses a 12-hour "dd-MM - hh:mm:ss" format, so two writes in the same
     * second share one key.
     */
    public void saveUid(String uid) {
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
        }
        if (Metrics.uid.equals(uid)) {
            return;
        }

        Metrics.recordEvent("uid", uid);
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("uid", uid);
        editor.apply();
        Metrics.uid = uid;
        try {
            Date currentTime = Calendar.getInstance().getTime();
            FirebaseDatabase.getInstance().getReference().child("android").child("UID")
                    .child(DateFormat.format("dd-MM - hh:mm:ss", currentTime).toString()).setValue(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHandshake(String firmwareVersion, String failedUnits, int hwid) {
        // The arguments are not used; the dialog reads Metrics instead. Posting to the handler
        // moves dialog creation onto the thread that created the activity.
        messageHandler.obtainMessage(0).sendToTarget();

    }

    @Override
    public void onVerified(boolean passed) {
        // The result travels boxed in msg.obj and is compared with true in case 1.
        messageHandler.obtainMessage(1, passed).sendToTarget();
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * A Handler built without a Looper binds to the thread that creates it, which here is the
     * thread constructing the activity.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.handshake_dialog_layout, null);

                    builder.setView(dialogView);
                    handshakeDialog = builder.create();
                    ((TextView) dialogView.findViewById(R.id.h_fwid)).setText(String.format("Firmware: %s", Metrics.firmwareVersion));
                    ((TextView) dialogView.findViewById(R.id.h_uid)).setText(String.format("ID: %s", Metrics.uid));
                    // The hardware line is filled only for hwid 3; any other value keeps the
                    // layout's own text.
                    if (Metrics.hwid == 3) {
                        ((TextView) dialogView.findViewById(R.id.h_hwid)).setText(String.format("Hardware: %s", "Rev3"));
                    }
                    handshakeDialog.show();
                    break;

                case 1:
                    // The verified result is written and the dialog is dismissed straight away;
                    // without an earlier handshake dialog nothing happens.
                    if (null != handshakeDialog)
                        ((TextView) handshakeDialog.findViewById(R.id.h_verified)).setText(String.format("Verified: %s", (msg.obj.equals(true)) ? "Yes" : "No"));
                    if (handshakeDialog == null)
                        return;
                    handshakeDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * A null latestFirmwareVersion means the newest release has not been fetched yet. The toast appears at
     * most once per activity instance, and only when the versions differ.
     */
    public void notifyNewFirmware() {
        if (Metrics.latestFirmwareVersion == null)
            return;
        // Metrics.firmwareVersion must be non-null here, because equals is called on it.
        if (!Metrics.firmwareVersion.equals(Metrics.latestFirmwareVersion)) {

            if (updateNotified)
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.new_fw_available, Toast.LENGTH_LONG).show();
                }
            });
            // Set after the toast is posted, so repeat calls return before posting again.
            updateNotified = true;
        }
    }

    long startTime;
    long resumeTime;
    long bootStart;

    @Override
    protected void onStart() {
        Log.d("MainActivity", "onStart() called");

        // Marks the moment the activity comes to the foreground and reports it to Metrics.
        resumeTime = System.nanoTime();
        Metrics.markForeground();

        super.onStart();
    }

    void showMainScreen() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        initPreferences();


        final View rootView = getLayoutInflater().inflate(R.layout.activity_main, null);

        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_fadeout_toleft);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_fadein_fromright);

        long endTime = System.nanoTime();

        // Nanoseconds divided by 1,000,000 give milliseconds: for example, 1,050,000,000 ns logs
        // 1050 ms.
        long elapsedTime = endTime - startTime;
        long duration = elapsedTime / 1000000;
        Log.d("MainActivity", "Boot Time: " + duration + "ms");


        toolbar = findViewById(R.id.oscilloscope_toolbar);
        setupToolbar();

        // An existing thread is reused, so a second showMainScreen does not create another one.
        if (usbThread == null) {
            usbThread = new UsbConnectionThread(this);
        }
        usbThread.setName("UsbConnectionThread");


        oscilloscopeView = rootView.findViewById(R.id.oscilloscope_view);
        // The trace manager sends through usbThread and gets data back both from usbThread and
        // from the packet handler.
        oscilloscopeView.traceManager.sender = usbThread;
        usbThread.setOscilloscope(oscilloscopeView.traceManager);
        CommunicationProtocol.packetHandler.scope = oscilloscopeView.traceManager;


        registerUsbReceiver();
        // Defaults to "unknown", which keeps Metrics.uid non-null for the equals check in saveUid.
        Metrics.uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("uid", "unknown");
        CommunicationProtocol.packetHandler.activity = this;

        Log.d("MainActivity", "UID: " + Metrics.uid);
        Log.d("MainActivity", "" + Integer.toHexString(171));


        startNoiseTimer();
        // Sends unit packets until saveUid cancels the timer or 15 seconds pass.
        startTimeoutTimer();

        try {
            // Keep the splash screen up for at least one second after boot start
            long delay = (long) (1000- (System.nanoTime() - bootStart) / 1E6);


            // For example, 1030 ms after bootStart the delay is -30; Thread.sleep rejects a
            // negative value with an exception, which is caught here, so there is no wait. This
            // sleep runs on the main thread.
            Thread.sleep(delay);
        } catch (Exception e) {
            e.printStackTrace();
        }


            setContentView(rootView);


        final View splashLayout = rootView.findViewById(R.id.main_splash_layout);

        // fillAfter keeps the splash fully transparent until the end listener removes it from
        // layout.
        Animation splashFadeOut = new AlphaAnimation(1.00f, 0.00f); // Fade out

        splashFadeOut.setDuration(1000);
        splashFadeOut.setFillAfter(true);
        splashFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splashLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        splashLayout.setAnimation(splashFadeOut);
        splashFadeOut.start();

        // Runs last, once the receiver is registered and the scope wiring is in place.
        usbThread.scanDevices();

    }

    CountDownTimer timeoutTimer;

    public void startNoiseTimer() {
        // Builds a test packet and a timer for it; the timer is never started.
        int[] testData = {97, 0, 83, 19, 23, 183, 209, 56, 0, 0, 128, 63, 255, 0, 0, 128, 63, 255};

        final byte[] testBytes = new byte[testData.length];
        for (int i = 0; i < testData.length; i++) {
            testBytes[i] = (byte) testData[i];
        }

        new CountDownTimer(3000, 3000) {
            Random random = new Random();
            int step = 0;
            PacketBuilder packetBuilder = new PacketBuilder();

            float level = 0.010f;

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        };
    }

    /**
     * Called by UsbConnectionThread once the port reads; its start-up packets wait for the scope.
     */
    public void onSerialPortOpened() {
        usbThread.setOscilloscope(oscilloscopeView.traceManager);
    }

    public void onDeviceConnected() {
        setToolbarGreen();
    }

    public void onDeviceDisconnected() {
        setToolbarPrimary();
    }

    public void setToolbarGreen() {
        // Callers may be off the main thread; the toolbar is looked up again each time, and
        // clearing the background drawable lets the plain color show.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbar = findViewById(R.id.oscilloscope_toolbar);
                toolbar.setBackground(null);
                toolbar.setBackgroundColor(getResources().getColor(R.color.selroraGreen));
            }
        });
    }

    public void setToolbarPrimary() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbar = findViewById(R.id.oscilloscope_toolbar);
                toolbar.setBackground(null);
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        });
    }

    public void startTimeoutTimer() {
        // Ticks come about every 1237 ms across 15 seconds, roughly a dozen, and each one writes
        // buildUnitPacket(10, 0).
        timeoutTimer = new CountDownTimer(15000, 1237) {
            @Override
            public void onTick(long l) {
                usbThread.writeBytes(new PacketBuilder().buildUnitPacket(10, 0));
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * 0 means no earlier back press, so the first press always shows the toast.
     */
    long lastBackPress = 0;

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();

        // A second press within 1500 ms exits: a press 900 ms after the last one leaves, while one
        // after 2000 ms shows the toast again and restarts the window.
        if (currentTime - lastBackPress < 1500) {
            super.onBackPressed();
        } else {
            lastBackPress = currentTime;
            Toast.makeText(this, R.string.pressBackAgain, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {

        // Packet counters are recorded as one event before events are flushed and the session is
        // reported.
        Metrics.recordEvent("packet", "Received:" + Metrics.receivedCount + ",Wrong:" + Metrics.errorCount);
        Metrics.flushEvents();
        Metrics.reportSession();

        Metrics.markBackground();

        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Registered by showMainScreen, which has not run when the splash is left early.
        if (usbReceiver != null) unregisterReceiver(usbReceiver);
        super.onDestroy();
    }
}
