/*
 * Drives PA_Service under Robolectric the way the system would. Each test binds gesture actions on
 * the application, starts the service through a ServiceController, and feeds near (0) and far (5)
 * proximity readings to the listener the service registered. Within the gesture tests the clock
 * moves through idle(), which runs the main looper and advances the time the service reads, so
 * wave and hold lengths are the idle spans between sense() calls. Results come from what
 * Robolectric records: started activities and services, music broadcasts, toasts, wake locks,
 * keyguard state and the foreground notification. start() sets the controller that press() and
 * later start commands reuse.
 */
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
 * PA_Service started as Android starts it, proximity events delivered to the
 * listener it registers. App classes are instrumented so that their System.currentTimeMillis()
 * follows Robolectric's clock, which only the main looper's idleFor and advanceBy move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "alnedex.inceptum")
public class PA_ServiceTest {

    /**
     * Cast to AppClass because the tests bind actions with addAction and query isExpired on it.
     */
    private final AppClass app = (AppClass) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    /**
     * The tests register the proximity sensor with this shadow and push events through it to
     * whatever listener the service registered.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /**
     * setUp gives it a maximum range of 5, so sense(5) reports the hand away and sense(0) reports
     * it over the sensor.
     */
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    /**
     * Set by start(); press() and the pause checks send further start commands through it to the
     * same service instance.
     */
    private ServiceController<PA_Service> controller;

    @Before
    public void setUp() throws Exception {
        // Clears the state Singletons holds, so preferences and state from an earlier test do not
        // carry over.
        Singletons.reset();
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // wall-clock times are far from 0
        shadowOf(proximity).setMaximumRange(5);
        // Added before any service is started, so a starting service finds a proximity sensor.
        sensors.addSensor(proximity);
        // With the screen on, a freshly started service listens at once; the screen-off start in
        // the listening test shows it does not otherwise.
        shadowOf(power).setIsInteractive(true);
        shadowOf(power).setIsScreenOn(true);
    }

    private PA_Service start(Intent intent) {
        // create() then onStartCommand with flags 0 and start id 1; later commands on the same
        // controller use ids 2 and 3.
        controller = Robolectric.buildService(PA_Service.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Binds an action with an empty target, which is enough for codes that need neither a package
     * nor a shortcut.
     */
    private void bind(int gestureType, int count, String code) {
        app.addAction(action(gestureType, count, code, ""));
    }

    /**
     * In these tests type 1 is produced by wave() and type 2 by hold(). The target fills both the
     * app package and the shortcut intent, so one value serves both launch_app and
     * launch_shortcut.
     */
    private GestureAction action(int gestureType, int count, String code, String target) {
        GestureAction a = new GestureAction();
        a.setGestureType(gestureType);
        a.setGestureCount(count);
        a.setActionCode(code);
        a.setAppPackage(target);
        a.setShortcutIntent(target);
        return a;
    }

    /**
     * Every event carries timestamp 1, so the durations the service measures here come from the
     * clock that idle() advances, not from event timestamps.
     */
    private void sense(float distance) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[]{distance}).setTimestamp(1).build(), proximity);
    }

    /**
     * idleFor runs each main-looper task due within ms and moves the clock by ms, which is how
     * delayed dispatches and timeouts fire.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Hand over the sensor for ms, then away. There is no idle afterwards, so callers idle 900 ms,
     * past the gap that ends a gesture, before checking what ran.
     */
    private void wave(long ms) {
        sense(0);
        idle(ms);
        sense(5);
    }

    private boolean listening(PA_Service service) {
        return sensors.hasListener(service, proximity);
    }

    /**
     * Pops the next recorded activity start; null means nothing further has started since the last
     * call, which the assertNull checks rely on.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Collects the "command" extra of each broadcast with the music-service command action, in the
     * order sent. The list is rebuilt from all broadcasts on each call, so earlier commands stay
     * in it.
     */
    private List<String> mediaCommands() {
        List<String> commands = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(i.getAction())) commands.add(i.getStringExtra("command"));
        }
        return commands;
    }

    /**
     * Registers activity pkg.Main with a filter of MAIN, the given category and DEFAULT, so the
     * package resolves as a home app (CATEGORY_HOME) or as a launcher app.
     */
    private void install(String pkg, String category) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /**
     * Replaces the running process list with pkg alone at foreground importance; the service takes
     * this as the app in front.
     */
    private void foreground(String pkg) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Marks the service's deviceAdminReceiver as an active admin; without it, lock_screen only
     * shows the dev_admin_error toast.
     */
    private void admin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, PA_Service.deviceAdminReceiver.class));
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * Bindings: one wave sends next, two waves go to the home screen, and two holds send previous.
     */
    @Test
    public void wavesAndHoldsRunTheActionsBoundToTheirCount() {
        bind(1, 1, "next");
        bind(1, 2, "homescreen");
        bind(2, 2, "previous");
        PA_Service service = start(new Intent());
        assertTrue(listening(service));

        // The 700 ms gap keeps both waves in one gesture, so the count reaches 2 and next never
        // runs on its own.
        wave(100);
        idle(700);
        wave(300); // starts within the timeout and outlasts the first wave's dispatch time
        idle(900);
        // Count 2 of type 1 started the home screen, and the empty media list shows that count 1
        // (next) did not also fire.
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Collections.emptyList(), mediaCommands());

        // One unbroken 4000 ms hold (1750 + 1750 + 500) counts as two holds under the default
        // settings. The type-2, count-2 binding therefore sends previous and starts no activity.
        hold(1750 + 1750 + 500);
        assertEquals(Collections.singletonList("previous"), mediaCommands());
        assertNull(nextActivity());

        hold(6000); // released too late: no hold, and the next hold counts from zero again
        assertEquals(Collections.singletonList("previous"), mediaCommands());
        // After the failed hold, the same 4000 ms hold counts from zero again and sends a second
        // previous.
        hold(1750 + 1750 + 500);
        assertEquals(Arrays.asList("previous", "previous"), mediaCommands());
    }

    /**
     * Unlike wave(), idles 900 ms after release so the hold count is dispatched before the caller
     * asserts.
     */
    private void hold(long ms) {
        sense(0);
        idle(ms);
        sense(5);
        idle(900);
    }

    @Test
    public void listensOnlyWhenIdleUnpausedAndTheScreenIsOnOrScreenOffIsSet() {
        // The screen is off at start and screen_off is unset, so the service starts without a
        // listener.
        shadowOf(power).setIsScreenOn(false);
        PA_Service service = start(new Intent());
        assertFalse(listening(service));
        shadowOf(power).setIsScreenOn(true);
        // The broadcast is delivered only when the looper runs, hence idle(0).
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertTrue(listening(service));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both remove the listener at once. After the call returns to idle,
        // the listener comes back only after a further 2000 ms, as 1999 ms and then 1 ms more
        // show.
        for (int call : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(telephony).setCallState(call);
            idle(0);
            assertFalse(listening(service));
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            idle(1999);
            assertFalse(listening(service));
            idle(1);
            assertTrue(listening(service));
        }

        // The paused extra on a start command removes or restores the listener immediately, with
        // no idle needed.
        controller.withIntent(new Intent().putExtra("paused", true)).startCommand(0, 2);
        assertFalse(listening(service));
        controller.withIntent(new Intent().putExtra("paused", false)).startCommand(0, 3);
        assertTrue(listening(service));

        // Turning the screen off removes the listener while screen_off is false; with screen_off
        // true the same broadcast leaves it registered.
        shadowOf(power).setIsScreenOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertFalse(listening(service));
        Settings2.getInstance(app).setPreference("screen_off", true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(listening(service));
    }

    @Test
    public void tooFastOrTooLongWavesDoNotCountAndScreenStateFiltersLockAndWake() {
        // lock_screen and wake up are both bound to a single wave, and the screen state decides
        // which one acts: a lock when the screen is on, a wake lock when it is off.
        admin();
        bind(1, 1, "lock_screen");
        bind(1, 1, "wake up");
        PA_Service service = start(new Intent());

        // A 5 ms wave shows the too-fast toast, and the 500 ms wave after it is longer than a wave
        // may be; neither locks the screen.
        sense(0);
        idle(5);
        sense(5);
        assertEquals("Wave too fast", ShadowToast.getTextOfLatestToast());
        idle(900);
        wave(500);
        idle(900);
        assertFalse(locked());

        // A 100 ms wave locks through the device admin, and no wake lock is taken while the screen
        // is on.
        wave(100);
        idle(900);
        assertTrue(locked());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Unlocks first, so that locked() afterwards reflects only this screen-off round.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        Settings2.getInstance(app).setPreference("screen_off", true);
        shadowOf(power).setIsScreenOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        wave(100);
        idle(900);
        // With the screen off and screen_off set, the same gesture takes a held wake lock instead
        // of locking, and the listener stays registered.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(locked());
        assertTrue(listening(service));
    }

    @Test
    public void noGesturesInExcludedAppsOutsideHomeInLandscapeOrWhenStopped() throws Exception {
        // com.home is a home app and is in front; the settings limit gestures to the home screen
        // and to portrait.
        bind(1, 1, "homescreen");
        install("com.home", Intent.CATEGORY_HOME);
        install("com.other", Intent.CATEGORY_LAUNCHER);
        foreground("com.home");
        PA_Service service = start(new Intent());
        Settings2 settings = Settings2.getInstance(app);
        settings.setPreference("homescreen", true);
        settings.setPreference("portrait", true);

        wave(100);
        idle(900);
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));

        // excluded_apps holds a JSON array string of package names; while com.home is in it, the
        // wave runs nothing.
        prefs.edit().putString("excluded_apps", "[\"com.home\"]").commit();
        wave(100);
        idle(900);
        assertNull(nextActivity());
        prefs.edit().remove("excluded_apps").commit();

        // com.other is a launcher app, not a home app, so the homescreen option makes the service
        // ignore the wave.
        foreground("com.other");
        wave(100);
        idle(900);
        assertNull(nextActivity());
        foreground("com.home");

        // In landscape, with the portrait option set, the wave is ignored; the qualifiers are set
        // back to portrait afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        wave(100);
        idle(900);
        assertNull(nextActivity());
        RuntimeEnvironment.setQualifiers("+port");

        // With start_stop false, the next wave starts nothing and the service stops itself.
        settings.setPreference("start_stop", false);
        wave(100);
        idle(900);
        assertNull(nextActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void eachActionDoesItsWorkThroughDeviceControl() throws Exception {
        PA_Service service = start(new Intent());
        // Without an active admin, lock_screen shows dev_admin_error; with one, it locks the
        // keyguard.
        service.performAction(action(1, 1, "lock_screen", ""));
        assertEquals(app.getString(R.string.dev_admin_error), ShadowToast.getTextOfLatestToast());
        admin();
        service.performAction(action(1, 1, "lock_screen", ""));
        assertTrue(locked());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // wifi flips whatever the current state is, so the check compares against the state read
        // just before.
        boolean wifiOn = wifi.isWifiEnabled();
        service.performAction(action(1, 1, "wifi", ""));
        assertEquals(!wifiOn, wifi.isWifiEnabled());

        // auto_rotate turns accelerometer rotation on (1). rotate then turns it off and sets user
        // rotation 0 after its 1500 ms delayed step.
        service.performAction(action(1, 1, "auto_rotate", ""));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        service.performAction(action(1, 1, "rotate", ""));
        idle(1500);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION, -1));
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied through app ops, both rotation codes instead start an
        // activity with action "write_settings".
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        for (String code : new String[]{"auto_rotate", "rotate"}) {
            service.performAction(action(1, 1, code, ""));
            assertEquals("write_settings", nextActivity().getAction());
        }

        install("com.other", Intent.CATEGORY_LAUNCHER);
        // launch_app starts the installed package's launcher activity, while com.android.phone is
        // mapped to a dial screen.
        service.performAction(action(1, 1, "launch_app", "com.other"));
        assertEquals("com.other", nextActivity().getComponent().getPackageName());
        service.performAction(action(1, 1, "launch_app", "com.android.phone"));
        assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
        // launch_shortcut parses its target as an intent URI, so S.x=y arrives as the string extra
        // x.
        service.performAction(action(1, 1, "launch_shortcut", "intent:#Intent;action=android.intent.action.VIEW;S.x=y;end"));
        assertEquals("y", nextActivity().getStringExtra("x"));
        // When the flashlight package is missing, its store page opens; once it is installed, its
        // LEDFlashlightService is started instead.
        service.performAction(action(1, 1, "flashlight", ""));
        assertEquals("market://details?id=alnedex.inceptum.ledflashlight", nextActivity().getDataString());
        install("alnedex.inceptum.ledflashlight", Intent.CATEGORY_LAUNCHER);
        service.performAction(action(1, 1, "flashlight", ""));
        assertEquals("alnedex.inceptum.ledflashlight.LEDFlashlightService", shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Here play/pause sends play, while next and previous send their own commands, in order.
        for (String code : new String[]{"play/pause", "next", "previous"}) service.performAction(action(1, 1, code, ""));
        assertEquals(Arrays.asList("play", "next", "previous"), mediaCommands());
        service.performAction(action(1, 1, "data", ""));
        assertEquals(app.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast());
        service.performAction(action(1, 1, "homescreen", ""));
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        // wake up takes a held wake lock and starts no activity.
        service.performAction(action(1, 1, "wake up", ""));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(nextActivity());
    }

    @Test
    public void persistentNotificationPausesResumesAndExcludesTheForegroundApp() throws Exception {
        // With r21 true the notification carries both Pause and Exclude app actions; the next test
        // shows a single action without it.
        prefs.edit().putBoolean("r21", true).commit();
        install("com.other", Intent.CATEGORY_LAUNCHER);
        foreground("com.other");
        PA_Service service = start(new Intent());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Proximity Actions", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Exclude app", notification.actions[1].title);

        // Pause removes the listener and rebuilds the notification with a Paused title and a
        // Resume action in the same slot.
        press(notification.actions[0]);
        assertFalse(listening(service));
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("(Paused) Proximity Actions", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Resume", notification.actions[0].title);
        press(notification.actions[0]);
        assertTrue(listening(service));

        // The Exclude action is taken once and reused, so only the foreground app changes between
        // presses.
        Notification.Action exclude = shadowOf(service).getLastForegroundNotification().actions[1];
        foreground("com.android.systemui"); // not installed, so no app is in front
        // With no installed app in front, nothing is written to excluded_apps.
        press(exclude);
        assertFalse(prefs.contains("excluded_apps"));
        foreground("com.other");
        // The first exclusion of com.other toasts success. A second press toasts that it is
        // already excluded and leaves a single entry in the stored array.
        press(exclude);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("has been excluded"));
        press(exclude);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is already excluded"));
        assertEquals("[\"com.other\"]", prefs.getString("excluded_apps", ""));
    }

    /**
     * Replays a notification action: its saved intent must target PA_Service, and it is delivered
     * as a start command through the same controller.
     */
    private void press(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(PA_Service.class.getName(), intent.getComponent().getClassName());
        controller.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void withoutPremiumOrPersistentTheNotificationShrinks() throws Exception {
        // Under default preferences, the foreground notification has a single action.
        PA_Service service = start(new Intent());
        assertEquals(1, shadowOf(service).getLastForegroundNotification().actions.length);

        // A fresh service with persistent false never posts a foreground notification.
        Singletons.reset();
        prefs.edit().putBoolean("persistent", false).commit();
        service = start(new Intent());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDayAfterTheFirstActionTheTrialShowsTheNagOrAnInterstitial() throws Exception {
        // Expiry is strict: exactly one day later isExpired is still false, and one more
        // millisecond makes it true.
        assertFalse(app.isExpired());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertFalse(app.isExpired());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(app.isExpired());

        bind(1, 1, "next");
        PA_Service service = start(new Intent());
        // Once expired and with adBlocking true, the gesture is followed by the DialogHelper nag
        // activity with action n.i.nag.
        prefs.edit().putBoolean("adBlocking", true).commit();
        wave(100);
        idle(900);
        Intent nag = nextActivity();
        assertEquals(DialogHelper.class.getName(), nag.getComponent().getClassName());
        assertEquals("n.i.nag", nag.getAction());

        // With adBlocking false, an interstitial needs a network. No service starts while no
        // network is active, and InterstitialAdService starts with the launcher icon id once Wi-Fi
        // is connected.
        prefs.edit().putBoolean("adBlocking", false).commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.performAction(action(1, 1, "next", ""));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service.performAction(action(1, 1, "next", ""));
        Intent ad = shadowOf(app).getNextStartedService();
        assertEquals(InterstitialAdService.class.getName(), ad.getComponent().getClassName());
        assertEquals(R.mipmap.ic_launcher, ad.getIntExtra("iconResource", 0));

        // With r21 true, a fresh service neither nags nor starts an ad, and isExpired reports
        // false even though the clock is past the day.
        Singletons.reset();
        prefs.edit().putBoolean("r21", true).commit();
        service = start(new Intent());
        service.performAction(action(1, 1, "next", ""));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(nextActivity());
        assertFalse(app.isExpired());
    }
}
