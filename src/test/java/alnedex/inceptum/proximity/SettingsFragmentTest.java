/*
 * Opens the Settings tab of MainActivity under Robolectric and checks its widgets against
 * SharedPreferences, Settings2 and AlarmManager. openSettings builds the activity, moves the pager
 * to page 1 and idles so the SettingsFragment exists; the row and option helpers then reach
 * widgets by container id and child index. Dialogs are answered through ShadowDialog, and alarms
 * are found by the action of their saved intent. Singletons.reset runs before each test and before
 * reopening, so state is read back from preferences as a new process would.
 */
package alnedex.inceptum.proximity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import alnedex.inceptum.utilslib.AppsListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings tab of MainActivity, Settings2 and the working-hours alarms. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings and always refers to the most recently opened activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Page 1 of main_pager holds the settings; idle() lets the pager create that fragment before
     * the fragment manager is searched.
     */
    private SettingsFragment openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        idle();
        return (SettingsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsFragment).findFirst().get();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the child at index row of the given frame, in layout order; for example,
     * options_frame row 0 is "Service enabled".
     */
    private View row(View root, int frame, int row) {
        return ((ViewGroup) root.findViewById(frame)).getChildAt(row);
    }

    private CheckBox option(View root, int row) {
        return (CheckBox) row(root, R.id.options_frame, row);
    }

    /**
     * Clicks a button of the latest dialog, then idles so the effects of its listener are applied
     * before the caller checks.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void slidersShowTheMappedValueFillTheExplanationsAndStoreWhenTheTouchEnds() {
        // Stored values are slider percentages: min_wave_duration 0 shows as 5 ms, and
        // next_hold_duration 100 appears in the hold text as 3000 ms.
        prefs().edit().putInt("min_wave_duration", 0).putInt("next_hold_duration", 100).commit();
        View root = openSettings().getView();

        assertEquals("Minimum wave duration: ", text(row(root, R.id.wave_frame, 0), R.id.tvName));
        assertEquals("5 ms", text(row(root, R.id.wave_frame, 0), R.id.tvValue));
        // Row 1 of wave_frame shows 450 ms, the same upper bound the explanation text gives.
        assertEquals("450 ms", text(row(root, R.id.wave_frame, 1), R.id.tvValue));
        assertEquals("32 ms", text(row(root, R.id.feedback_frame, 0), R.id.tvValue));
        assertEquals("A wave counts when your hand stays over the sensor between 5 ms and 450 ms. Waves less than 800 ms apart belong to the same gesture.",
                text(root, R.id.waveSettingsExplanation));
        assertEquals("A hold counts after your hand stays over the sensor for 1750 ms, and one more for every further 3000 ms.",
                text(root, R.id.holdSettingsExplanation));
        // Only opening the screen writes no value for max_wave_timeout.
        assertFalse(prefs().contains("max_wave_timeout"));

        SeekBar bar = (SeekBar) root.findViewById(R.id.wave_frame).findViewById(R.id.seekbar);
        // A down and an up at the bar's right edge move it to the maximum; the value is stored
        // only when the touch ends, as 100.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth(), bar.getHeight() / 2f, 0));
        }
        // At 100 the label reads 50 ms, while Settings2 returns 20 for the same stored value.
        assertEquals("50 ms", text(row(root, R.id.wave_frame, 0), R.id.tvValue));
        assertEquals(100, prefs().getInt("min_wave_duration", -1));
        assertEquals(20, Settings2.getInstance(app).getMinWaveDuration()); // the copy PA_Service reads
    }

    @Test
    public void settings2ScalesStoredPercentagesAndSurvivesAValueOfTheWrongType() {
        // Strings stored under int keys do not break the screen. After opening, min_wave_duration
        // reads back as 50 (shown as 27 ms, 12 from Settings2), and first_hold_duration, stored as
        // 0, also reads 50 and shows as 1750 ms.
        prefs().edit().putString("min_wave_duration", "fast").putString("next_hold_duration", "x").putInt("first_hold_duration", 0).commit();
        View root = openSettings().getView();
        assertEquals("27 ms", text(row(root, R.id.wave_frame, 0), R.id.tvValue));
        assertEquals("1750 ms", text(row(root, R.id.hold_frame, 0), R.id.tvValue));
        assertEquals(12, Settings2.getInstance(app).getMinWaveDuration());
        assertEquals(50, prefs().getInt("min_wave_duration", -1));
        assertEquals(50, prefs().getInt("first_hold_duration", -1));

        // A fresh Settings2 maps stored percentages to durations: min 100 gives 20, an absent max
        // wave gives 450, timeout 0 gives 300, an absent first hold gives 1750, next hold 100
        // gives 3000, and an absent vibration gives 30.
        prefs().edit().clear().putInt("min_wave_duration", 100).putInt("max_wave_timeout", 0).putInt("next_hold_duration", 100).commit();
        Settings2 settings = new Settings2(app);
        assertEquals(20, settings.getMinWaveDuration());
        assertEquals(450, settings.getMaxWaveDuration());
        assertEquals(300, settings.getMaxWaveTimeout());
        assertEquals(1750, settings.getFirstHoldDuration());
        assertEquals(3000, settings.getNextHoldDuration());
        assertEquals(30, settings.getVibrationIntensity());
    }

    @Test
    public void optionsStoreAndApplyAndScreenOffAsksForConsent() throws Exception {
        View root = openSettings().getView();
        // Option rows by index: 0 is service enabled, 3 is screen off and 4 is wake on wave, which
        // stays hidden until screen_off is on.
        CheckBox startStop = option(root, 0), screenOff = option(root, 3);
        View wakeOnWave = option(root, 4);
        assertEquals("Service enabled", startStop.getText().toString());
        assertEquals(View.GONE, wakeOnWave.getVisibility());

        // Cleared so the started-service check below sees only the start caused by checking the
        // box again.
        shadowOf(app).clearStartedServices();
        // Unchecking stops PA_Service and checking again starts it; rows 1 and 2 then store
        // persistent and vibrate as false.
        startStop.performClick();
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        startStop.performClick();
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        option(root, 1).performClick();
        option(root, 2).performClick();
        assertFalse(prefs().getBoolean("persistent", true));
        assertFalse(prefs().getBoolean("vibrate", true));

        // Checking screen off first asks for consent. Negative leaves the box unchecked, stores
        // false and keeps wake on wave hidden; positive stores true and shows it.
        screenOff.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screenOff.isChecked());
        assertFalse(prefs().getBoolean("screen_off", true));
        assertEquals(View.GONE, wakeOnWave.getVisibility());

        screenOff.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("screen_off", false));
        assertEquals(View.VISIBLE, wakeOnWave.getVisibility());
        // Unchecking needs no dialog and hides wake on wave again.
        screenOff.performClick();
        assertEquals(View.GONE, wakeOnWave.getVisibility());

        // A reopened screen reads back the service as disabled, and a newly created service stops
        // itself.
        startStop.performClick();
        Singletons.reset(); // a new process reads "Service enabled" back
        assertFalse(option(openSettings().getView(), 0).isChecked());
        assertTrue(shadowOf(Robolectric.buildService(PA_Service.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void premiumOptionsStayLockedWithTheProLabelUntilUnlocked() throws Exception {
        SettingsFragment settings = openSettings();
        View root = settings.getView();
        // Rows 5 and 6, the working-hours box and its two time buttons start disabled, their
        // labels carry (PRO), and tapping excluded apps starts nothing.
        View[] locked = {option(root, 5), option(root, 6), root.findViewById(R.id.cb_working_hours), root.findViewById(R.id.b_set_start), root.findViewById(R.id.b_set_stop)};
        for (View v : locked) {
            assertFalse(v.isEnabled());
        }
        assertEquals("Only on the home screen (PRO)", option(root, 5).getText().toString());
        assertEquals("Working hours: 00:00 - 00:00 (PRO)", text(root, R.id.cb_working_hours));
        assertEquals("Excluded apps (PRO)", text(root, R.id.apps_list_title));
        root.findViewById(R.id.card_excluded_apps).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // After unlockPremium and one click on working hours, all five views are enabled and the
        // excluded apps card opens AppsListActivity.
        settings.unlockPremium();
        root.findViewById(R.id.cb_working_hours).performClick();
        for (View v : locked) {
            assertTrue(v.isEnabled());
        }
        root.findViewById(R.id.card_excluded_apps).performClick();
        assertEquals(AppsListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With r21 already true, a reopened screen enables rows 5 and 6 and drops the (PRO)
        // suffix.
        Singletons.reset();
        prefs().edit().putBoolean("r21", true).commit();
        root = openSettings().getView();
        assertTrue(option(root, 5).isEnabled() && option(root, 6).isEnabled());
        assertEquals("Only on the home screen", option(root, 5).getText().toString());
        assertEquals("Excluded apps", text(root, R.id.apps_list_title));
    }

    /**
     * Returns the scheduled alarm whose PendingIntent's saved intent has this action, or null when
     * none is scheduled.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getAction().equals(action)) return a;
        }
        return null;
    }

    /**
     * Compares the trigger time as minutes since midnight in the default time zone (8:05 is 485)
     * and requires a repeat interval of one day.
     */
    private void assertDailyAt(String action, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(action).getTriggerAtMs());
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(action).getIntervalMs());
    }

    /**
     * Clicks the button, checks the time picker's title, sets the time and confirms it.
     */
    private void pick(View button, String title, int hour, int minute) {
        button.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(picker).getTitle().toString());
        picker.updateTime(hour, minute);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void workingHoursStoreTheTimesAndScheduleAlarmsThatStartAndStopTheService() {
        // r21 true, so the working-hours box is enabled.
        prefs().edit().putBoolean("r21", true).commit();
        View root = openSettings().getView();
        CheckBox hours = (CheckBox) root.findViewById(R.id.cb_working_hours);
        // Checking the box stores working_hours and schedules a daily start alarm at 00:00 before
        // any time is picked.
        hours.performClick();
        assertTrue(prefs().getBoolean("working_hours", false));
        assertTrue(new Settings2(app).isWorkingHours());
        assertDailyAt("start", 0, 0);

        pick(root.findViewById(R.id.b_set_start), "Set start time", 8, 5);
        pick(root.findViewById(R.id.b_set_stop), "Set stop time", 17, 30);
        assertEquals("Working hours: 08:05 - 17:30", hours.getText().toString());
        // The stop hour, 17, is stored under wh3.
        assertEquals(17, prefs().getInt("wh3", 0));
        assertDailyAt("start", 8, 5);
        assertDailyAt("stop", 17, 30);

        shadowOf(app).clearStartedServices();
        // Firing the start alarm starts PA_Service and firing the stop alarm stops it, each once
        // the looper has run.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm("start"));
        idle();
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm("stop"));
        idle();
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Unchecking cancels both alarms, disables the start button and records both a stop and a
        // start of PA_Service.
        hours.performClick();
        assertNull(alarm("start"));
        assertNull(alarm("stop"));
        assertFalse(root.findViewById(R.id.b_set_start).isEnabled());
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
