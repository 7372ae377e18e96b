package alnedex.inceptum.proximity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import alnedex.inceptum.utilslib.DialogHelper;
import alnedex.inceptum.utilslib.InterstitialAdService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 6 and 13: PA_Service started as Android starts it, proximity events delivered to the
 * listener it registers. App classes are instrumented so that their System.currentTimeMillis()
 * follows Robolectric's clock, which only the main looper's idleFor and advanceBy move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "alnedex.inceptum")
public class PA_ServiceTest {

    private final AppClass app = (AppClass) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private ServiceController<PA_Service> controller;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // wall-clock times are far from 0
        shadowOf(proximity).setMaximumRange(5);
        sensors.addSensor(proximity);
        shadowOf(power).setIsInteractive(true);
        shadowOf(power).setIsScreenOn(true);
    }

    private PA_Service start(Intent intent) {
        controller = Robolectric.buildService(PA_Service.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private void bind(int gestureType, int count, String code) {
        app.addAction(action(gestureType, count, code, ""));
    }

    private GestureAction action(int gestureType, int count, String code, String target) {
        GestureAction a = new GestureAction();
        a.setGestureType(gestureType);
        a.setGestureCount(count);
        a.setActionCode(code);
        a.setAppPackage(target);
        a.setShortcutIntent(target);
        return a;
    }

    private void sense(float distance) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[]{distance}).setTimestamp(1).build(), proximity);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void wave(long ms) {
        sense(0);
        idle(ms);
        sense(5);
    }

    private boolean listening(PA_Service service) {
        return sensors.hasListener(service, proximity);
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private List<String> mediaCommands() {
        List<String> commands = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(i.getAction())) commands.add(i.getStringExtra("command"));
        }
        return commands;
    }

    private void install(String pkg, String category) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    private void foreground(String pkg) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void admin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, PA_Service.deviceAdminReceiver.class));
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void wavesAndHoldsRunTheActionsBoundToTheirCount() {
        bind(1, 1, "next");
        bind(1, 2, "homescreen");
        bind(2, 2, "previous");
        PA_Service service = start(new Intent());
        assertTrue(listening(service));

        wave(100);
        idle(300);
        wave(100);
        idle(900);
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Collections.emptyList(), mediaCommands());

        sense(0);
        idle(1750 + 1750 + 500);
        sense(5);
        idle(900);
        assertEquals(Collections.singletonList("previous"), mediaCommands());
        assertNull(nextActivity());
    }
}
