/*
 * Robolectric tests that open each DialogHelper dialog by handing an action string to
 * CommonUtils.openDialogAction, build the DialogHelper activity it started, and inspect the newest
 * AlertDialog. Each test goes through the same helpers: open() captures the started intent and may
 * add string extras, shown() gets the latest dialog, click() presses a button and drains the main
 * looper, and idle() moves the looper clock so delayed tasks run. The checks cover button enabling
 * over time, the "stamp", "code" and "ads" preferences, and the intents the buttons start.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs DialogHelper shows for each action, opened through CommonUtils.openDialogAction.
 * DialogHelper is instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "alnedex.inceptum.utilslib.DialogHelper")
public class DialogHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Extras come as alternating key and value, e.g. "title", "About", "message", "Made by us"
     * adds title=About and message=Made by us; an odd count throws ArrayIndexOutOfBoundsException
     * at the last key.
     */
    private Activity open(String action, String... extras) {
        CommonUtils.openDialogAction(app, action);
        // Checks that openDialogAction really started DialogHelper before the extras are added and
        // the activity is built from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogHelper.class.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(DialogHelper.class, intent).setup().get();
    }

    private AlertDialog shown() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        // Drains the main looper so whatever the click handler posted, such as a new dialog,
        // finish() or a started activity, has happened before the next assertion.
        shown().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * idleFor moves the paused looper's clock forward and runs every task that falls due, which is
     * how the delayed button enables are reached.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void nagEnablesItsButtonsAfterTheirDelaysAndWritesTheStamp() {
        // Read before the dialog opens so the written stamp can be bounded from below.
        long start = ShadowSystem.currentTimeMillis();
        open("n.i.nag");
        assertFalse(shown().getButton(BUTTON_POSITIVE).isEnabled());
        assertFalse(shown().getButton(BUTTON_NEGATIVE).isEnabled());
        // After 2 seconds only the positive button is enabled and no stamp exists yet; after 4
        // more, 6 in all, the negative button is enabled as well.
        idle(2);
        assertTrue(shown().getButton(BUTTON_POSITIVE).isEnabled());
        assertFalse(shown().getButton(BUTTON_NEGATIVE).isEnabled());
        assertFalse(prefs.contains("stamp"));
        idle(4);
        assertTrue(shown().getButton(BUTTON_NEGATIVE).isEnabled());
        long stamp = prefs.getLong("stamp", 0);
        // The stamp must be at least start + 6000 ms, so no sooner than the negative button's
        // delay, and no later than the current clock.
        assertTrue(stamp >= start + 6000 && stamp <= ShadowSystem.currentTimeMillis());
    }

    @Test
    public void codeEntryStoresTheCodeAndAWrongOneShowsTheFailureAndEmptyInputDoesNothing() {
        Activity helper = open("n.i.ec");
        AlertDialog entry = shown();
        assertEquals("Enter code", shadowOf(entry).getTitle().toString());
        // With an empty field the positive button leaves the same dialog showing and stores
        // nothing.
        click(BUTTON_POSITIVE);
        assertSame(entry, shown());
        assertFalse(prefs.contains("code"));

        helper = open("n.i.ec");
        ((EditText) shadowOf(shown()).getView()).setText("7");
        // Entering 7 stores it as the int "code", leaves "ads" unset and replaces the dialog with
        // one titled "Wrong code"; confirming that one finishes the helper.
        click(BUTTON_POSITIVE);
        assertEquals(7, prefs.getInt("code", 0));
        assertFalse(prefs.contains("ads"));
        assertEquals("Wrong code", shadowOf(shown()).getTitle().toString());
        click(BUTTON_POSITIVE);
        assertTrue(helper.isFinishing());
    }

    @Test
    public void otherActionsOpenTheirScreensAndAnUnknownOneFinishes() {
        Activity helper = open("write_settings");
        click(BUTTON_POSITIVE);
        // The positive button opens the system write-settings screen and finishes the helper.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(helper).getNextStartedActivity().getAction());
        assertTrue(helper.isFinishing());

        helper = open("action_update");
        click(BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(helper).getNextStartedActivity().getDataString());

        helper = open("about", "title", "About", "message", "Made by us");
        // The about dialog takes its title and message from the "title" and "message" extras.
        assertEquals("About", shadowOf(shown()).getTitle().toString());
        assertEquals("Made by us", shadowOf(shown()).getMessage().toString());
        click(BUTTON_POSITIVE);
        assertTrue(helper.isFinishing());

        // An unrecognised action finishes the helper at once, with no button pressed.
        assertTrue(open("unknown").isFinishing());
    }
}
