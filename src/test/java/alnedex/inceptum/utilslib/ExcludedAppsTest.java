/*
 * Robolectric tests for the excluded-apps screen, whose package names are stored as a JSON string
 * array under "excluded_apps" in the default preferences. AppsListActivity loads and shows that
 * array, SelectApp returns the package the user taps, and the list screen adds it when that result
 * is delivered. The tests seed or read the preference directly and check that the visible rows and
 * the stored array agree after loading, deleting and adding.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The excluded-apps list, adding through SelectApp, deleting, and uninstalled apps. */
@RunWith(RobolectricTestRunner.class)
public class ExcludedAppsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own package is installed, so it survives the check that drops uninstalled entries.
     */
    private final String own = app.getPackageName();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private RecyclerView list(Activity activity) {
        // Drains the main looper first so the RecyclerView has laid out its rows; without this
        // getChildCount() could still read 0.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) activity.findViewById(R.id.apps_recyclerview);
    }

    @Test
    public void listsTheExcludedAppsDropsAnUninstalledOneAndDeletesARow() {
        // "gone.app" is not installed, so loading drops it from both the list and the stored
        // array, leaving only own.
        prefs().edit().putString("excluded_apps", "[\"gone.app\",\"" + own + "\"]").commit();
        AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        RecyclerView rows = list(activity);
        assertEquals(1, rows.getChildCount());
        assertEquals(own, ((TextView) rows.getChildAt(0).findViewById(R.id.tvPack)).getText().toString());
        assertEquals("[\"" + own + "\"]", prefs().getString("excluded_apps", null));

        View delete = rows.getChildAt(0).findViewById(R.id.ivDeleteIcon);
        delete.performClick();
        // The second tap must not remove another row or fail on a position already gone; the list
        // must end empty with "[]" stored.
        delete.performClick(); // tapped again while the row goes
        assertEquals(0, list(activity).getChildCount());
        assertEquals("[]", prefs().getString("excluded_apps", null));
    }

    @Test
    public void addsTheAppPickedInSelectAppAndRefusesADuplicate() {
        AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        activity.findViewById(R.id.button_add).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectApp.class.getName(), request.intent.getComponent().getClassName());
        // The add button starts SelectApp for a result with request code 555.
        assertEquals(555, request.requestCode);

        // AsyncTask work runs inline on the calling thread, so SelectApp's app list is filled once
        // the looper is drained.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SelectApp select = Robolectric.buildActivity(SelectApp.class, request.intent).setup().get();
        ListView apps = (ListView) select.findViewById(R.id.lvApps);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, apps.getCount());
        // Taps the row holding this app's label; SelectApp must finish with RESULT_OK and the
        // package in the "result" extra.
        shadowOf(apps).performItemClick(shadowOf(apps).findIndexOfItemContainingText(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString()));
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent picked = shadowOf(select).getResultIntent();
        assertEquals(own, picked.getStringExtra("result"));

        // Hands SelectApp's result to the list screen the way the system would, through
        // onActivityResult.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertEquals(1, list(activity).getChildCount());
        assertEquals("[\"" + own + "\"]", prefs().getString("excluded_apps", null));
        // Delivering the same package again shows a toast and keeps the adapter at one item, so
        // stored entries stay unique.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertEquals("This app is already excluded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }
}
