/*
 * Robolectric tests that run the shortcut-creator and shortcut-action activities in both the
 * proximity package and its shortcuts subpackage, and check what they write to the default
 * preferences and which PA_Service start or stop they request. Activities are built by launch()
 * from whatever class an intent's component names, and their results and service requests are read
 * back through Robolectric shadows. PA_Service.running is static and is set or read across steps,
 * so the @After method clears it after every test.
 */
package alnedex.inceptum.proximity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen shortcut creator and the shortcut's actions, in both packages. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * PA_Service.running is static, so a true value left by one test would otherwise carry into
     * the next test run in the same JVM.
     */
    @After
    public void serviceNotRunning() {
        PA_Service.running = false;
    }

    /**
     * Loads the activity class named by the intent's component, so the caller needn't know which
     * package a shortcut points at; setup() takes it through create, start and resume. The intent
     * must name an Activity subclass, or asSubclass throws ClassCastException.
     */
    private Activity launch(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Puts an integer "action" extra on the intent; the tests here use the values 1 and 3.
     */
    private Intent actions(Class<? extends Activity> type, int action) {
        return new Intent(app, type).putExtra("action", action);
    }

    @Test
    public void theCreatedShortcutStopsTheService() throws Exception {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // The first ACTION_CREATE_SHORTCUT handler the package manager finds must be the creator
        // in the shortcuts subpackage.
        String registered = app.getPackageManager().queryIntentActivities(create, 0).get(0).activityInfo.name;
        assertEquals(alnedex.inceptum.proximity.shortcuts.ShortcutStop.class.getName(), registered);

        // Both creators go through the same checks, so the two copies must behave alike.
        for (String creator : new String[]{registered, ShortcutStop.class.getName()}) {
            // setClassName changes create in place, so each pass reuses the same intent with a new
            // target.
            Activity stop = launch(create.setClassName(app, creator));
            assertTrue(stop.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(stop).getResultCode());
            Intent result = shadowOf(stop).getResultIntent();
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
            assertEquals("Stop PA", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // Each creator's shortcut must target ShortcutActions in its own package, e.g.
            // shortcuts.ShortcutStop gives shortcuts.ShortcutActions.
            assertEquals(creator.replace("ShortcutStop", "ShortcutActions"), shortcut.getComponent().getClassName());

            // commit() writes synchronously, so "service" is already true when the shortcut runs
            // and a later false can only come from it.
            prefs.edit().putBoolean("service", true).commit();
            assertTrue(launch(shortcut).isFinishing());
            assertFalse(prefs.getBoolean("service", true));
            // getNextStoppedService consumes the recorded stop, so the second pass sees only its
            // own.
            assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void startAndToggleFollowTheServiceAndNoExtrasChangeNothing() throws Exception {
        for (Class<? extends Activity> type : new Class[]{alnedex.inceptum.proximity.shortcuts.ShortcutActions.class, ShortcutActions.class}) {
            prefs.edit().clear().commit();
            // With no "action" extra the activity stays open, leaves "service" unset and starts no
            // service.
            assertFalse(Robolectric.buildActivity(type).setup().get().isFinishing());
            assertFalse(prefs.contains("service"));
            assertNull(shadowOf(app).getNextStartedService());

            // Actions 1 and 3 both start a stopped service: each sets "service" to true and
            // records a PA_Service start.
            for (int action : new int[]{1, 3}) {
                // Reset on every pass because action 3 reads this flag; a true value would make it
                // stop the service instead.
                PA_Service.running = false;
                prefs.edit().putBoolean("service", false).commit();
                assertTrue(launch(actions(type, action)).isFinishing());
                assertTrue(prefs.getBoolean("service", false));
                assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            }
            // With the service marked running, action 3 stops it: "service" becomes false and
            // exactly one stop is recorded, so the second getNextStoppedService returns null.
            PA_Service.running = true;
            launch(actions(type, 3));
            assertFalse(prefs.getBoolean("service", true));
            assertEquals(PA_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertNull(shadowOf(app).getNextStoppedService());
        }
    }
}
