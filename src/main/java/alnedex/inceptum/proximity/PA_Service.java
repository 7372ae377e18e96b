/*
 * Runs as a background Android service that listens to the proximity sensor and turns covering and
 * uncovering it into gestures: short covers are counted as waves, and a long cover is counted in
 * timed hold steps. When a wave sequence times out or a hold is released, the GestureAction
 * entries from the application's action list with a matching type and count are passed to
 * performAction, which dispatches on the action code to DeviceControl and the launch helpers. All
 * timing is posted on one Handler created in onCreate, so the posted tasks and the sensor callback
 * run on the same thread and share the timing fields. Call state, pause state, screen state and
 * the exclusion list decide whether the sensor is registered and whether a reading counts.
 */
package alnedex.inceptum.proximity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import alnedex.inceptum.utilslib.CommonUtils;
import alnedex.inceptum.utilslib.DeviceControl;
import alnedex.inceptum.utilslib.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class PA_Service extends Service implements SensorEventListener {

    /**
     * Static so it can be read without a reference to the service; true from onCreate until
     * onDestroy.
     */
    public static boolean running = false;

    private boolean verbose = true;
    private Settings2 settings;
    private SensorManager sensorManager;
    private ComponentName compName;
    private TelephonyManager tm;
    private DevicePolicyManager devicePolicyManager;
    private DeviceControl deviceControl;
    private PowerManager powerManager;
    /**
     * Time the hand last covered the sensor; cleared to 0 after a one-wave release and whenever
     * wave or hold actions run.
     */
    private long waveStartTime;
    /**
     * Every delayed task in this class is posted here, and removeCallbacks only cancels the same
     * Runnable instances that were posted.
     */
    private Handler handler;
    /**
     * Time of the last hold step counted by tapTask. A release within nextHoldDuration of it
     * counts as a hold; it is reset to 0 once the hold actions run.
     */
    private long lastTapTime;
    /**
     * Counts hold steps posted by tapTask. It is reset to 0 when a hold starts and after
     * runHoldActions has used it.
     */
    private int tapCount = 0;
    private Vibrator vibrator;
    /**
     * Waves counted in the current sequence. gestureTask consumes it and resets it to 0, and a gap
     * of at least maxWaveTimeout between a release and the next cover also resets it.
     */
    private int pendingGestures;
    /**
     * Time the hand last left the sensor, compared with the next cover to reject waves that come
     * too fast and to decide whether a wave continues the current sequence.
     */
    private long waveEndTime;
    /**
     * Latest TelephonyManager call state. Its default 0 equals CALL_STATE_IDLE, so gestures are
     * allowed until the first call-state callback reports otherwise.
     */
    private int callState;
    /**
     * Installed versionCode, read in each onStartCommand and compared with the version from
     * settings; it stays 0 if the lookup fails.
     */
    private int appVersionCode;

    /**
     * Re-evaluates sensor registration on every screen on or off, since updateListeners keeps the
     * proximity listener only while the screen is on unless the screen-off setting allows it.
     * User-present and connectivity broadcasts are received but cause no action.
     */
    protected BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @SuppressLint("Wakelock")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                updateListeners();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                updateListeners();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {


            }
        }
    };

    /**
     * Locks the device through DevicePolicyManager, but only when no call is active and the screen
     * is on. It first removes any queued copy of itself so a delayed post cannot lock again. It
     * relies on onStartCommand having assigned devicePolicyManager and compName.
     */
    private Runnable lockScreenTask = new Runnable() {
        @Override
        public void run() {
            Log.e("PA Service", "LockScreen");
            handler.removeCallbacks(this);
            if (callState == TelephonyManager.CALL_STATE_IDLE && powerManager.isScreenOn()) {
                if (devicePolicyManager.isAdminActive(compName)) {
                    // A failure in any lockNow call shows the locking-failed toast; the vibration
                    // after this block runs either way.
                    try {
                        devicePolicyManager.lockNow();
                        devicePolicyManager.lockNow();
                        devicePolicyManager.lockNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PA_Service.this.getBaseContext(), getResources().getString(R.string.locking_failed), Toast.LENGTH_LONG).show();
                    }
                    vibrate();
                } else {
                    // Without an active device admin for deviceAdminReceiver, lockNow cannot be
                    // used, so only an error toast is shown.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dev_admin_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    /**
     * Acquires a full wake lock that forces the screen on, only when it is off. The 10 * 1000 ms
     * timeout releases the lock by itself after 10 seconds, and ON_AFTER_RELEASE asks for the
     * screen to stay on for a while after that.
     */
    private Runnable wakeTask = new Runnable() {
        @Override
        public void run() {
            Log.e("PA Service", "WakeUp");
            handler.removeCallbacks(this);
            if (!powerManager.isScreenOn()) {
                powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeUp WakeLock").acquire(10 * 1000L);
                if (verbose) {
                    Log.d("PA Service", "Waking screen");
                }
            }
        }
    };

    /**
     * Counts hold steps while the hand stays over the sensor. It is first posted firstHoldDuration
     * after a cover. Each run increments tapCount and, while the count is at most
     * app.getMaxValue(), stamps lastTapTime, buzzes a double pulse and reposts itself after
     * nextHoldDuration. The run that exceeds the maximum stops the chain without updating
     * lastTapTime. Example with a first hold of 1000 ms, a next hold of 700 ms and a maximum of 2:
     * steps land at 1000 and 1700 ms, and the run at 2400 ms makes tapCount 3 and stops.
     */
    private Runnable tapTask = new Runnable() {
        @Override
        public void run() {
            tapCount++;
            if (tapCount <= app.getMaxValue()) {
                lastTapTime = System.currentTimeMillis();
                vibratePattern();
                handler.postDelayed(this, settings.getNextHoldDuration());
            }
        }
    };
    /**
     * Records the call state first, because updateListeners reads it. Ringing or off-hook cancels
     * a running hold count and unregisters the sensor; a return to idle re-evaluates registration
     * after a 2000 ms delay.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @SuppressLint("Wakelock")
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            callState = state;
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                handler.removeCallbacks(tapTask);
                updateListeners();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                handler.removeCallbacks(tapTask);
                updateListeners();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateListeners();
                    }
                }, 2000);
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * Fires once no further wave has extended the sequence. It runs the actions for the counted
     * waves, then resets the count for the next sequence.
     */
    private Runnable gestureTask = new Runnable() {
        @Override
        public void run() {
            runActionsForGesture(pendingGestures);
            pendingGestures = 0;
        }
    };
    /**
     * Runs after every performed action except "off", and acts only when the application reports
     * itself expired. With isR21Enabled it stores the current time under "stamp". Otherwise, when
     * the "adBlocking" preference is set, it opens the dialog action named by that string through
     * CommonUtils. Failing both, it shows an interstitial only when a network is connected or
     * connecting.
     */
    private Runnable adTask = new Runnable() {
        @Override
        public void run() {
            if (((AppClass) getApplication()).isExpired()) {
                if (settings.isR21Enabled()) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("stamp", System.currentTimeMillis()).apply();
                } else if (PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("adBlocking", false)) {
                    CommonUtils.openDialogAction(PA_Service.this, "n.i.nag");
                } else {
                    if (isNetworkAvailable()) {
                        Log.e("MyAds", "showing ad");
                        CommonUtils.showInterstitialAd(PA_Service.this, R.mipmap.ic_launcher);
                    }

                }
            }
        }
    };

    /**
     * Set through onStartCommand by the pause and resume notification actions; while true,
     * updateListeners keeps the sensor unregistered.
     */
    private boolean paused = false;
    private AppClass app;

    /**
     * Version read from settings in onStartCommand and compared with appVersionCode after each
     * performed action.
     */
    private long currentVersion = 0;

    /**
     * Returns the process name of the first running process that is marked foreground and resolves
     * to an installed non-system package, or "" when none qualifies. A process whose name is not a
     * package name throws NameNotFoundException, which is logged, and that process is skipped. The
     * result is compared with the exclusion list and with the home launcher package.
     */
    private String getForegroundPackage() {
        String currentApp = "";
        PackageManager pm = getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(process.processName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appInfo
                    != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                currentApp = process.processName;
                break;
            }
        }
        return currentApp;
    }

    /**
     * Runs every wave action (type 1) whose count equals waveCount, in the order of app.actions;
     * "wake up" is skipped while the screen is on and "lock_screen" while it is off. Matches are
     * collected before any of them runs. Both wave times are cleared first so the next cover
     * starts a fresh measurement. For example, three waves with actions bound to counts 2 and 3
     * run only the count-3 actions.
     */
    private void runActionsForGesture(int waveCount) {
        waveStartTime = 0;
        waveEndTime = 0;
        ArrayList<GestureAction> availableActions = new ArrayList<>();
        for (GestureAction action : app.actions) {
            if (action.getGestureType() == 1 && action.getGestureCount() == waveCount) {
                if (!(action.getActionCode().equals("wake up") && powerManager.isScreenOn()) && !(action.getActionCode().equals("lock_screen") && !powerManager.isScreenOn())) {
                    availableActions.add(action);
                }
            }
        }
        for (GestureAction action : availableActions) {
            performAction(action);
        }
    }

    /**
     * Shows the update dialog through DialogHelper when the stored version is above the installed
     * versionCode. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service. If the
     * versionCode lookup failed, appVersionCode is 0 and any positive stored version shows the
     * dialog.
     */
    private void showUpdateDialogIfNewer(long currentVersion) {
        Log.e("currentVersion", "" + currentVersion);
        if(currentVersion > appVersionCode){
            Intent intent = new Intent(this, DialogHelper.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("action_update");
            startActivity(intent);
        }
    }

    /**
     * Builds the notification that keeps the service in the foreground; tapping it opens
     * MainActivity. The three service PendingIntents differ only in their extras, which
     * PendingIntent matching ignores, so the distinct request codes 1, 2 and 3 keep them from
     * replacing each other. Each one sends its extra back to onStartCommand. The pause or resume
     * action follows the current paused value, and the exclude-app action is added only when
     * isR21Enabled is true.
     */
    private void startForegroundNotification(String msg) {
        Log.e("service", "startForeground - " + msg);
        Resources r = getResources();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, new Intent(this, MainActivity.class), 0);
        Intent i = new Intent(this, PA_Service.class);
        i.putExtra("paused", false);
        PendingIntent piResume = PendingIntent.getService(this, 1, i, 0);
        NotificationCompat.Action resumeAction = new NotificationCompat.Action.Builder(0, r.getString(R.string.resume), piResume).build();
        i = new Intent(this, PA_Service.class);
        i.putExtra("paused", true);
        PendingIntent piPause = PendingIntent.getService(this, 2, i, 0);
        NotificationCompat.Action pauseAction = new NotificationCompat.Action.Builder(0, r.getString(R.string.pause), piPause).build();
        i = new Intent(this, PA_Service.class);
        i.putExtra("excludeAppIntent", true);
        PendingIntent pIExclude = PendingIntent.getService(this, 3, i, 0);
        NotificationCompat.Action excludeAppAction = new NotificationCompat.Action.Builder(0, r.getString(R.string.exclude_app), pIExclude).build();
        boolean r2enabled = settings.isR21Enabled();
        Log.e("startForeground", "premium - " + r2enabled);
        Notification notification = r2enabled ? new NotificationCompat.Builder(this)
                .setContentTitle((paused ? r.getString(R.string.paused) + " " : "") + r.getString(R.string.app_name))
                .setContentText(r.getString(R.string.slide_down))
                .setSubText(r.getString(R.string.subtext))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .addAction(paused ? resumeAction : pauseAction)
                .addAction(excludeAppAction)
                .build() : new NotificationCompat.Builder(this)
                .setContentTitle((paused ? r.getString(R.string.paused) + " " : "") + r.getString(R.string.app_name))
                .setContentText(r.getString(R.string.slide_down))
                .setSubText(r.getString(R.string.subtext))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .addAction(paused ? resumeAction : pauseAction)
                .build();

        startForeground(notificationId, notification);
    }

    /**
     * Launch failures from DeviceControl are caught here and reported with a toast naming the app,
     * so they do not escape into the sensor callback.
     */
    private void launchApp(String appPackage, String appName) {
        try {
            deviceControl.launchPackage(this, getPackageManager(), appPackage);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(PA_Service.this.getBaseContext(), getResources().getString(R.string.failed_to_launch) + appName, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Uses the same filtering as runActionsForGesture, but for hold actions (type 2) whose count
     * equals the number of hold steps reached. With the timings in the tapTask example, a release
     * at 1400 ms runs count 1 and a release at 1900 ms runs count 2.
     */
    private void runHoldActions(int holdCount) {
        waveStartTime = 0;
        waveEndTime = 0;
        ArrayList<GestureAction> availableActions = new ArrayList<>();
        for (GestureAction action : app.actions) {
            if (action.getGestureType() == 2 && action.getGestureCount() == holdCount) {
                if (!(action.getActionCode().equals("wake up") && powerManager.isScreenOn()) && !(action.getActionCode().equals("lock_screen") && !powerManager.isScreenOn())) {
                    availableActions.add(action);
                }
            }
        }
        for (GestureAction action : availableActions) {
            performAction(action);
        }
    }

    /**
     * Starts the stored shortcut intent URI through DeviceControl; any failure becomes a toast
     * with the shortcut name.
     */
    private void launchShortcut(String shortcutUri, String shortcutName) {
        try {
            deviceControl.launchIntentUri(this, shortcutUri);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(PA_Service.this.getBaseContext(), getResources().getString(R.string.failed_to_launch) + " " + shortcutName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gate checked before each sensor reading is used. It returns false and stops the service when
     * the start-stop setting is off. It also returns false during a call, when the foreground
     * package is in "excluded_apps", when the homescreen setting is on and the foreground package
     * is not the default home package, or when the portrait setting is on and the orientation is
     * landscape, undefined or the value 4.
     */
    private boolean canRunGestures() {
        if (!settings.isStartStop()) {
            stopSelf();

            return false;
        }

        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return false;
        }

        JSONArray arr = new JSONArray();
        try {
            // A missing preference parses the default empty array; malformed stored JSON is logged
            // and treated as an empty list.
            arr = new JSONArray(PreferenceManager.getDefaultSharedPreferences(PA_Service.this).getString("excluded_apps", new JSONArray().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String currentApp = getForegroundPackage();
        if (arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                String str = arr.optString(i);
                Log.e("exapp", str + " = " + currentApp + "?");
                if (currentApp.equals(str)) {
                    return false;
                }
            }
        } else {
            Log.e("isOK", "excluded array empty!");
        }
        if (settings.isHomescreen()) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            // Only the package of the default home activity counts as the home screen; in any
            // other foreground app, readings are ignored.
            String currentHomePackage = resolveInfo.activityInfo.packageName;
            if (!currentApp.equals(currentHomePackage)) return false;
        }
        if (settings.isPortrait()) {
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_UNDEFINED || orientation == 4)
                return false;
        }

        return true;
    }

    /**
     * Produces a single buzz whose length in milliseconds comes from getVibrationIntensity,
     * skipped when there is no vibrator service.
     */
    private void vibrate() {
        if (getSystemService(Context.VIBRATOR_SERVICE) == null) return;
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(settings.getVibrationIntensity());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            vibrator = null;
        }
    }

    /**
     * The pattern {0, d, 50, d} starts at once, buzzes for d ms, pauses 50 ms and buzzes for d ms
     * again; repeat index -1 plays it once. It marks each hold step.
     */
    private void vibratePattern() {
        if (getSystemService(Context.VIBRATOR_SERVICE) == null) return;
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, settings.getVibrationIntensity(), 50, settings.getVibrationIntensity()}, -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            vibrator = null;
        }
    }

    /**
     * True when an active network is connected or connecting; used only to decide whether an
     * interstitial is shown.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Called on screen, call-state and pause changes and on each start command, so that
     * registration follows those states. SENSOR_DELAY_FASTEST gives the shortest delivery delay
     * for timing waves.
     */
    private void updateListeners() {
        //Unregister listeners during a call or while paused
        if (callState != TelephonyManager.CALL_STATE_IDLE || paused) {
            Log.e("manageListeners", "unregisterListener");
            sensorManager.unregisterListener(PA_Service.this);
        } else {
            //Register listeners if the screen is on or the screen-off setting is enabled
            if (powerManager.isScreenOn() || settings.isScreenOff()) {
                Log.e("manageListeners", "registerListener");
                sensorManager.registerListener(PA_Service.this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                Log.e("manageListeners", "unregisterListener");
                sensorManager.unregisterListener(PA_Service.this);
            }
        }

    }

    /**
     * Dispatches on the action code. "off" returns at once; every other code, including one that
     * matches no branch, then runs adTask and the update check. "lock_screen" runs lockScreenTask
     * directly on the calling thread instead of posting it.
     */
    void performAction(GestureAction action) {
        String code = action.getActionCode();
        if (code.equals("off")) {
            return;
        } else if (code.equals("lock_screen")) {
            lockScreenTask.run();
        } else if (code.equals("auto_rotate")) {
            deviceControl.toggleAutoRotate(this);
        } else if (code.equals("rotate")) {
            deviceControl.lockRotation(this);
        } else if (code.equals("launch_app")) {
            launchApp(action.getAppPackage(), action.getAppName());
        } else if (code.equals("launch_shortcut")) {
            launchShortcut(action.getShortcutIntent(), action.getShortcutName());
        } else if (code.equals("flashlight")) {
            deviceControl.toggleFlashlight(this);
        } else if (code.equals("next")) {
            deviceControl.nextTrack(this);
        } else if (code.equals("previous")) {
            deviceControl.previousTrack(this);
        } else if (code.equals("play/pause")) {
            deviceControl.togglePlayPause(this);
        } else if (code.equals("wifi")) {
            deviceControl.toggleWifi(this);
        } else if (code.equals("data")) {
            deviceControl.toggleMobileData(this);
        } else if (code.equals("homescreen")) {
            deviceControl.goHome(this);
        } else if (code.equals("wake up")) {
            deviceControl.acquireWakeLock(this);
        }
        adTask.run();
        showUpdateDialogIfNewer(currentVersion);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent inIntent) {
        return null;
    }

    /**
     * The same id is passed to every startForeground call, so repeated calls replace one
     * notification instead of adding new ones.
     */
    final int notificationId = 784874;

    /**
     * Gets the system services and shared singletons used by the callbacks, and stops at once when
     * the start-stop setting is off. Sensor, phone and receiver registration happen in
     * onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        handler = new Handler();
        this.tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        settings = Settings2.getInstance(this);
        deviceControl = DeviceControl.getInstance();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        app = ((AppClass) this.getApplication());
        if (!settings.isStartStop()) {
            stopSelf();
        }
    }

    /**
     * Undoes the registrations made in onStartCommand. The receiver removal is wrapped because
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        Log.e("PA Service", "PA Service destroyed");
        try {
            sensorManager.unregisterListener(PA_Service.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(this.screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();

    }

    /**
     * Every reading must first pass canRunGestures. A value below the sensor's maximum range, or
     * below 1, means the sensor is covered; any other value means it is uncovered. Each cover and
     * release pair either is rejected as too fast, completes a hold, or adds one wave.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!canRunGestures())
            return;

        if (settings.isVibrate())
            vibrate();

        float distance = event.values[0];

        if (distance < sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange() || distance < 1) { // Hand is over the sensor

            //Start counting a wave, ignore if the waves are too fast
            waveStartTime = System.currentTimeMillis();
            // Measured from the previous release. A cover sooner than minWaveDuration only shows a
            // toast and starts no hold timing, although waveStartTime is still updated.
            if (waveStartTime - waveEndTime < settings.getMinWaveDuration()) {
                Toast.makeText(PA_Service.this.getBaseContext(), getResources().getString(R.string.wave_too_fast), Toast.LENGTH_SHORT).show();
            } else {
                if (app.getMaxValue() > 0) { //there is a hold action defined

                    //Initiate hold
                    tapCount = 0;
                    handler.postDelayed(tapTask, settings.getFirstHoldDuration());
                }
                // With a timeout of 800 ms, a cover 300 ms after the last release keeps the
                // pending count and cancels its timer, while a cover 1000 ms after it starts
                // counting from 0.
                if (waveStartTime - waveEndTime < settings.getMaxWaveTimeout()) { // Cancel pendingGestures timer if the wave is fast enough
                    handler.removeCallbacks(gestureTask);
                } else { // Interval is too big, start counting waves again
                    pendingGestures = 0;
                }
            }
        } else { //Hand left the sensor

            //Stop the pending lock while the screen is on
            if (powerManager.isScreenOn())
                handler.removeCallbacks(lockScreenTask);


            waveEndTime = System.currentTimeMillis();
            // Every release ends the hold chain, so tapCount stays at the last step that was
            // counted.
            handler.removeCallbacks(tapTask);

            //Check whether there was a gesture (hold) and its duration is fine
            if (waveEndTime - waveStartTime < settings.getMinWaveDuration()) {
                Toast.makeText(PA_Service.this.getBaseContext(), getResources().getString(R.string.wave_too_fast), Toast.LENGTH_SHORT).show();
            } else if (waveEndTime - lastTapTime < settings.getNextHoldDuration()) {
                lastTapTime = 0;

                runHoldActions(tapCount);

                tapCount = 0;
            } else { //It's just a one-wave gesture
                // Durations equal to the minimum, equal to the maximum, or longer than the maximum
                // add no wave.
                if (waveEndTime - waveStartTime > settings.getMinWaveDuration() && waveEndTime - waveStartTime < settings.getMaxWaveDuration()) {
                    pendingGestures++;
                    // Wakes an off screen on each counted wave when wake-on-wave is set, before
                    // the sequence completes.
                    if (!powerManager.isScreenOn() && settings.isWakeOnWave()) {
                        deviceControl.acquireWakeLock(this);
                    }

                    // Run the counted waves once no further wave follows within the timeout
                    handler.removeCallbacks(gestureTask);

                    // Example with minimum 100 ms, maximum 1000 ms and timeout 800 ms: a cover
                    // from 0 to 300 counts one wave and schedules this task for 1200. A cover at
                    // 600 removes it, and the release at 900 counts two and reschedules it for
                    // 1800, when the actions with count 2 run.
                    handler.postDelayed(gestureTask, settings.getMaxWaveTimeout() + 100);
                }

                waveStartTime = 0;

            }
        }
    }


    /**
     * Runs on every start, including the notification's pause, resume and exclude actions. It
     * applies any extras, then assigns the device policy objects, registers the call-state
     * listener and the screen receiver, refreshes sensor registration and the stored version, and
     * shows or removes the foreground notification according to the persistent setting.
     */
    @SuppressLint("Wakelock")
    @Override
    public int onStartCommand(Intent inIntent, int inFlags, int inStartId) {
        Log.e("service", "onStartCommand");

        try {
            // Re-read each time so the update check compares against the installed versionCode.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (inIntent != null && inIntent.getExtras() != null) {
            if (inIntent.getExtras().containsKey("paused")) {
                // The sensor registration changes at once; when the persistent setting is on, the
                // notification rebuilt at the end then offers the opposite action.
                paused = inIntent.getExtras().getBoolean("paused");
                updateListeners();
            }

            // The foreground package is appended only when it is not already listed, so the stored
            // array holds no duplicates, and only when one was found.
            if (inIntent.getExtras().containsKey("excludeAppIntent")) {
                JSONArray arr = new JSONArray();
                try {
                    arr = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("excluded_apps", new JSONArray().toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String currentApp = getForegroundPackage();
                boolean alreadyExcluded = false;
                for (int i = 0; i < arr.length(); i++) {
                    String appName = arr.optString(i);
                    if (appName.equals(currentApp))
                        alreadyExcluded = true;
                }
                PackageManager pm = getPackageManager();
                if (alreadyExcluded) {
                    try {
                        Toast.makeText(this, pm.getApplicationInfo(currentApp, 0).loadLabel(pm) + " " + getString(R.string.already_excluded), Toast.LENGTH_LONG).show();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (!currentApp.isEmpty()) {
                    arr.put(currentApp);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("excluded_apps", arr.toString()).apply();

                    try {
                        Toast.makeText(this, pm.getApplicationInfo(currentApp, 0).loadLabel(pm) + " " + getString(R.string.excluded), Toast.LENGTH_SHORT).show();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // lockScreenTask checks admin state against this component, so the device admin must be
        // enabled for deviceAdminReceiver.
        compName = new ComponentName(this, deviceAdminReceiver.class);

        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


        updateListeners();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.screenReceiver, filter);

        currentVersion = settings.getCurrentVersion();

        if (settings.isPersistent())
            startForegroundNotification("get settings");
        else
            stopForeground(true);

        // Returns the default start mode of Service.
        return super.onStartCommand(inIntent, inFlags, inStartId);
    }

    /**
     * Empty receiver whose component names this app's device admin in compName; it adds no
     * callbacks of its own.
     */
    public static class deviceAdminReceiver extends DeviceAdminReceiver {

    }
}
