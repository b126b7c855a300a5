/*
 * Watch-side screen for a tracking session that runs on a paired phone. A background thread finds
 * the connected nodes and asks the first one for its status, the start button sends START, and
 * stats arrive as JSON text that ListenerService rebroadcasts. Each incoming broadcast either
 * updates deviceStatus, refills the seven data views, or closes the app on FINISH. A battery
 * receiver feeds the ambient text, and the heart-rate sensor feeds the start screen. The ambient
 * view, entered by the system or by a tap, lowers brightness, unregisters the message receiver and
 * stops the sensor; leaving it reverses each of these steps.
 */
package com.cyratia.stracks_wear;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.wear.ambient.AmbientModeSupport;
import androidx.wear.phone.interactions.PhoneTypeHelper;

import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.dialog.MyDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements AmbientModeSupport.AmbientCallbackProvider {

    /**
     * Display name of the first connected node; it is set on the lookup thread before the UI post
     * that shows it.
     */
    String deviceName = null;
    /**
     * Volatile because the message receiver writes it on the main thread while the lookup thread
     * polls it; it stays "unknown" until the lookup sets it to null and a STATUS reply arrives.
     */
    volatile String deviceStatus = "unknown";

    /**
     * Must equal ListenerService.MESSAGE and DATA_PATH, or broadcasts and phone messages are
     * missed.
     */
    static final String MESSAGE      = "Wearable Message";
    static final String DATA_PATH    = "/message_path";

    static final int RED = 0xFFCC0050;
    static final int YELLOW = 0xFFFFFFAA;
    static final int GREEN = 0xFF007722;

    Handler handler;
    AmbientModeSupport.AmbientController ambientController;

    LinearLayout startLayout;
    Button startButton;
    TextView startDevice;
    LinearLayout splashLayout;
    TextView splashFooter;
    ImageView splashImage;
    LinearLayout dataLayout;
    /**
     * Seven stat lines filled from each JSON message: elapsed time, distance, altitude, ascent,
     * heart rate, average heart rate and average speed.
     */
    TextView[] dataView = new TextView[7];
    TextView ambientView;
    MessageClient msgClient;
    CapabilityClient capabilityClient;
    /**
     * Starts empty, so sendMessage reaches no node until the lookup thread replaces it with the
     * connected nodes.
     */
    List<Node> nodes = new ArrayList<>();
    BroadcastReceiver msgReceiver;
    BroadcastReceiver batReceiver;
    /**
     * Charge as a fraction from 0 to 1, or -1 when the battery broadcast lacks a usable level or
     * scale.
     */
    float battery_level = -1f;

    boolean splash_anim_running = false;
    /**
     * Set by a tap on the splash image; it is read on each animation frame and when the animation
     * ends.
     */
    boolean splash_anim_stopped = false;

    SensorManager sensorManager;
    Sensor hrtSensor;
    SensorEventListener hrtListener;

    boolean ambient_view = false;

    PermissionHandler permission_handler;

    void log(String msg) {
        Log.v("sTracksWear", msg);
    }

    /**
     * Uses Locale.US so decimals always use a dot; a bad pattern or argument is logged and yields
     * an empty string instead of throwing.
     */
    String format(String format, Object... args) {
        String result = "";
        try {
            result = String.format(Locale.US, format, args);
        } catch (Exception e) {
            log(e.toString());
        }
        return result;
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Formats the current moment with the default locale; "HH:mm" gives a two-digit hour and
     * minute.
     */
    String current_time(String pattern) {
        Date d = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(d);
    }

    /**
     * Truncates to whole seconds and does not wrap hours: 3,723,500 ms gives 3723 s, which is 1 h,
     * 2 min and 3 s, so "01:02:03", while 90,000,000 ms gives "25:00:00".
     */
    String time_to_hms(long ms) {
        int total_sec = (int) (ms / 1000);
        int hours = total_sec / 3600;
        int min = (total_sec - hours * 3600) / 60;
        int sec = (total_sec - hours * 3600 - min * 60);
        return format("%02d:%02d:%02d", hours, min, sec);
    }

    /**
     * Entered from the system callback or by tapping the data layout; it stops both the message
     * receiver and the sensor, so the stats stop updating while the screen is dim.
     */
    void enterAmbientView() {
        ambient_view = true;
        setDisplayBrightness(0.1f);
        // A battery_level of 0.87 is shown as " 87 %".
        String text = "sTracks" + "\n" + current_time("HH:mm") + "\n" + format("%3.0f %%", battery_level * 100f);
        ambientView.setText(text);
        ambientView.setVisibility(View.VISIBLE);
        // Guarded because unregistering a receiver that is not registered throws, for example when
        // this view is entered twice with no exit in between.
        try { unregisterReceiver(msgReceiver); } catch (Exception e) {}
        stop_hrate_measuring();
    }

    /**
     * Undoes enterAmbientView and is also reached by tapping the ambient text; re-registering the
     * receiver lets the stats resume with the next message.
     */
    void exitAmbientView() {
        ambient_view = false;
        setDisplayBrightness(1);
        ambientView.setVisibility(View.GONE);
        registerReceiver(msgReceiver, new IntentFilter(MESSAGE));
        start_hrate_measuring();
    }

    /**
     * Gives AmbientModeSupport callbacks that map the system's ambient state onto the same view
     * switch the taps use; onUpdateAmbient only refreshes the clock and battery text.
     */
    @Override
    public AmbientModeSupport.AmbientCallback getAmbientCallback() {
        return new AmbientModeSupport.AmbientCallback() {
            @Override
            public void onEnterAmbient(Bundle ambientDetails) {
                super.onEnterAmbient(ambientDetails);
                enterAmbientView();
            }
            @Override
            public void onExitAmbient() {
                super.onExitAmbient();
                exitAmbientView();
            }
            @Override
            public void onUpdateAmbient() {
                super.onUpdateAmbient();
                String text = "sTracks" + "\n" + current_time("HH:mm") + "\n" + format("%.0f %%", battery_level * 100f);
                ambientView.setText(text);
            }
        };
    }

    /**
     * Overrides the window brightness on a scale from 0 (darkest) to 1 (full): 0.3 at start, 0.1
     * in the ambient view, 1 when recording or awake, and 0 on FINISH.
     */
    void setDisplayBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);
    }

    /**
     * Spins splashImage once around its centre over duration ms after a 750 ms start offset, then
     * posts runnable on the handler. Without a tap, onCreate's 2000 ms gives 750 + 2000 + 1000 =
     * 3750 ms before the splash hides.
     */
    public void startSplashAnimation(int duration, Runnable runnable) {
        splash_anim_stopped = false;
        Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // A tap sets splash_anim_stopped, and the next frame past time zero then clears
                // the animation from the image.
                if (splash_anim_stopped && interpolatedTime > 0f) {
                    splashImage.clearAnimation();
                }
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                splash_anim_running = true;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                splash_anim_running = false;
                // Waits 1500 ms when a tap stopped the spin and 1000 ms after a full turn.
                long delay = splash_anim_stopped ? 1500 : 1000;
                handler.postDelayed(runnable, delay);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animation.setStartOffset(750);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(duration);
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        splashImage.setAnimation(animation);
    }

    /**
     * Asks for confirmation while the phone reports recording; OK finishes the activity.
     */
    void exit_dialog() {
        MyDialog dialog = new MyDialog(this, "Exit sTracks");

        dialog.setTitleTextSize(22);
        dialog.setMessage("App beenden ?");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int button) {
                finish();
            }
        });

        dialog.setNegativeButton("Cancel", null);

        dialog.show();
    }

    /**
     * Registers at the fastest rate; the result is only logged, so a failed registration just
     * leaves the heart-rate text unchanged.
     */
    void start_hrate_measuring() {
        log("start_hrate_measuring");
        boolean ok = sensorManager.registerListener(hrtListener, hrtSensor, SensorManager.SENSOR_DELAY_FASTEST);
        log("sensorManager.registerListener: " + ok);
    }

    private void stop_hrate_measuring() {
        log("stop_hrate_measuring");
        sensorManager.unregisterListener(hrtListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it is bound to the main thread, and background threads use it to
        // reach the views.
        handler = new Handler();
        // Attaching makes the system deliver the callbacks from getAmbientCallback.
        ambientController = AmbientModeSupport.attach(this);
        setDisplayBrightness(0.3f);
        setContentView(R.layout.wear_main);
        capabilityClient = Wearable.getCapabilityClient(this);

        dataLayout = findViewById(R.id.data_layout);

        startLayout = findViewById(R.id.start_layout);
        ambientView = findViewById(R.id.ambient_view);
        ambientView.setTextSize(32);

        splashLayout = findViewById(R.id.splash_layout);
        splashFooter = findViewById(R.id.splash_footer);
        splashImage = findViewById(R.id.splash_image);

        // Tapping the data layout enters the ambient view by hand, and tapping the ambient text
        // leaves it.
        dataLayout.setClickable(true);
        dataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterAmbientView();
            }
        });

        ambientView.setClickable(true);
        ambientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAmbientView();
            }
        });

        splashImage.setClickable(true);
        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splash_anim_stopped = true;
            }
        });

        startDevice = findViewById(R.id.start_device);
        startDevice.setTextColor(Color.WHITE);

        dataView[0] = findViewById(R.id.data_view0);
        dataView[1] = findViewById(R.id.data_view1);
        dataView[2] = findViewById(R.id.data_view2);
        dataView[3] = findViewById(R.id.data_view3);
        dataView[4] = findViewById(R.id.data_view4);
        dataView[5] = findViewById(R.id.data_view5);
        dataView[6] = findViewById(R.id.data_view6);
        dataView[0].setTextColor(Color.WHITE);
        dataView[0].setTextSize(26);
        dataView[0].setText("sTracks");
        dataView[1].setTextColor(Color.WHITE);
        dataView[1].setTextSize(24);
        dataView[1].setText("");
        // Views 2 to 5 share a size and colour; views 0 and 1 are larger.
        for (int i = 2; i <= 5; i++) {
            dataView[i].setTextSize(20);
            dataView[i].setTextColor(Color.WHITE);
            dataView[i].setText("");
        }
        dataView[6].setTextColor(Color.WHITE);
        dataView[6].setTextSize(20);
        dataView[6].setText("");

        startButton = findViewById(R.id.button_start);
        // START goes to every known node, and the start layout hides without waiting for a reply.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("START");
                startLayout.setVisibility(View.GONE);
            }
        });

        startSplashAnimation(2000, new Runnable() {
            @Override
            public void run() {
                splashLayout.setVisibility(View.GONE);
            }
        });

        // Only a warning: the node lookup still runs for other phone types.
        int phoneType = PhoneTypeHelper.getPhoneDeviceType(this);
        if (phoneType != PhoneTypeHelper.DEVICE_TYPE_ANDROID) {
            showToast("Not connected to Android Phone");
        }

        msgClient = Wearable.getMessageClient(this);

        // find the smartphone
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs off the main thread because Tasks.await blocks until the node query
                // completes.
                NodeClient client = Wearable.getNodeClient(MainActivity.this);
                Task<List<Node>> new_task = client.getConnectedNodes();
                // A failed lookup leaves the list empty.
                try {
                    nodes = Tasks.await(new_task);
                } catch (Exception e) {
                    log(e.toString());
                }
                // Only the first node supplies the name and the status check, while sendMessage
                // still targets every node in the list.
                if (nodes.size() > 0) {
                    deviceName = nodes.get(0).getDisplayName();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            splashFooter.setText(deviceName);
                            startDevice.setText(deviceName);
                        }
                    });
                    // Set to null before asking, so the loop below waits until the receiver fills
                    // it from a STATUS: reply.
                    deviceStatus = null;
                    // ask for the status once
                    sendMessage("STATUS");
                    // wait at least 2.5 seconds and until a response has arrived (in the background)
                    for (int count = 0; count < 5 || deviceStatus == null; count++) {
                        try { sleep(500); } catch (Exception e) {}
                    }
                    // check the status
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the phone is already recording, the start screen is skipped and
                            // brightness goes to full.
                            if (deviceStatus.equals("recording")) {
                                startLayout.setVisibility(View.GONE);
                                setDisplayBrightness(1f);
                            }
                        }
                    });
                }
            }
        };

        thread.start();

        log("Register Battery Receiver");
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Battery-changed is a sticky broadcast, so this receiver gets the current level right
        // after registering and again on each later change.
        batReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read into floats so the division is not integer division: level 45 with scale
                // 100 gives 0.45.
                float level = intent.getIntExtra("level", -1);
                float scale = intent.getIntExtra("scale", -1);
                if (level >= 0f && scale > 0) {
                    battery_level = level / scale;
                } else {
                    battery_level = -1f;
                }
            }
        };
        registerReceiver(batReceiver, intentFilter);

        log("Register Broadcast Receiver");
        // Handles three kinds of text from ListenerService: "STATUS:" replies, "FINISH", and JSON
        // stat updates.
        msgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg =  intent.getStringExtra("message");
                if (msg.startsWith("STATUS:")) {
                    // Seven is the length of "STATUS:", so "STATUS: recording" yields "recording"
                    // after trimming.
                    deviceStatus = msg.substring(7).trim();
                    return;
                }
                if (msg.startsWith("FINISH")) {
                    // Dims the screen and shows the ambient text, then finishes from a separate
                    // thread after 2 s so the main thread is not blocked meanwhile.
                    setDisplayBrightness(0f);
                    ambientView.setVisibility(View.VISIBLE);
                    showToast("Finishing");
                    new Thread() {
                        @Override
                        public void run() {
                            try { sleep(2000); } catch (Exception e) {}
                            finish();
                        }
                    }.start();
                    return;
                }
                // Defaults used when parsing fails: fields read before a missing or bad key keep
                // their parsed values, and later fields stay at these defaults.
                String time = "";
                long millis = 0;
                int speed = 0;
                int breaks = 0;
                int distance = 0;
                double altitude = 0;
                double ascent = 0;
                double avg_speed = 0;
                int heart_rate = 0;
                int avg_heart_rate = 0;
                int power = 0;
                try {
                    // extract information from json
                    JSONObject json = new JSONObject(msg);
                    String recording_state   = json.getString("state");
                    time = json.getString("name");
                    millis = json.getLong("time");
                    speed = json.getInt("spd");
                    breaks = json.getInt("brk");
                    distance = json.getInt("dst");
                    altitude = json.getDouble("alt");
                    ascent = json.getDouble("asc");
                    avg_speed = json.getDouble("avg_spd");
                    heart_rate = json.getInt("hrt");
                    avg_heart_rate = json.getInt("avg_hrt");
                    power = json.getInt("pwr");
                } catch (Exception e) {
                    log(e.toString());
                }
                // Cuts "name" at fixed positions: the first 10 characters, then everything from
                // index 11 on. A shorter name gives shorter or empty parts.
                String day = time.substring(0, Math.min(10, time.length()));
                String hms = time.substring(Math.min(11, time.length()));
                String distance_text;
                // A distance of 999 gives "999  m", and 1234 gives "1.23  km".
                if (distance < 1000) {
                    distance_text = format("%d  m", distance);
                } else {
                    distance_text = format("%.2f  km", 0.001 * distance);
                }
                dataView[0].setText(time_to_hms(millis));
                dataView[1].setText(distance_text);
                dataView[2].setText(format("%.0f  m", altitude));
                dataView[3].setText(format("%.0f  \u2191", ascent));
                dataView[4].setText(format("%d  \u2661", heart_rate));
                dataView[5].setText(format("%d  \u2205", avg_heart_rate));
                // Multiplying avg_speed by 3.6 converts metres per second to km/h, so 5.0 gives
                // "18.0 km/h".
                dataView[6].setText(format("%.1f km/h", 3.6 * avg_speed));
            }
        };
        // Registered here and in exitAmbientView; unregistered in enterAmbientView and onDestroy.
        registerReceiver(msgReceiver, new IntentFilter(MESSAGE));

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null on watches without a heart-rate sensor, which is only logged here.
        hrtSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        if (hrtSensor == null) log("NO HEART RATE SENSOR");

        hrtListener = new SensorEventListener() {
            // Last non-zero reading; a zero reading shows this value again in grey.
            float hrate = 0;
            @Override
            public void onSensorChanged(SensorEvent e) {
                float new_hrate = e.values[0];
                int color;
                if (new_hrate != 0) {
                    hrate = new_hrate;
                    color = Color.WHITE;
                } else {
                    color = 0xFF555555;
                }
                // Shown in startDevice, replacing the device name set by the lookup thread.
                startDevice.setText(format("%.0f  bpm", hrate));
                startDevice.setTextColor(color);
            }
            @Override
            public void onAccuracyChanged(Sensor s, int a) {}
        };

        // Requests BODY_SENSORS; the outcome arrives in onRequestPermissionsResult.
        permission_handler = new PermissionHandler(this, "sTracks-W");
        permission_handler.add(Manifest.permission.BODY_SENSORS);
        permission_handler.request_permissions();

        log("onCreate finished");
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results) {
        log("onRequestPermissionsResult");
        log("requestCode = " + request_code);
        // The request code is only logged; handle_results alone decides whether the toast appears.
        if (permission_handler.handle_results("", permissions, grant_results)) {
            showToast("All permissions granted.");
            log("All permissions granted.");
        } else {
            log("Not all permissions granted.");
        }
    }

    @Override
    public void onBackPressed() {
        log("onBackPressed");
        // deviceStatus is null while the phone's reply to STATUS is awaited.
        if ("recording".equals(deviceStatus)) {
            exit_dialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Paired with onPause, so the sensor only runs while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        start_hrate_measuring();
    }

    @Override
    public void onPause() {
        stop_hrate_measuring();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Guarded because the ambient view may already have unregistered it; batReceiver stays
        // registered from onCreate until here.
        try { unregisterReceiver(msgReceiver); } catch (Exception e) {}
        unregisterReceiver(batReceiver);
        super.onDestroy();
    }

    /**
     * Each call starts its own thread and sends msg to every node in the current list in turn,
     * blocking on each send; a failure is logged and the loop continues.
     */
    public void sendMessage(final String msg) {
        new Thread() {
            @Override
            public void run() {
                for (Node node : nodes) {
                    // The bytes use the platform default charset.
                    Task<Integer> task = msgClient.sendMessage(node.getId(), DATA_PATH, msg.getBytes());
                    log("Send Message: " + msg);
                    String name = node.getDisplayName();
                    try {
                        Integer result = Tasks.await(task);
                        log("Message send to " + name);
                        log("Result =  " + result);
                    } catch (Exception e) {
                        log("Task failed: " + e);
                    }
                }
            }
        }.start();
    }

}
