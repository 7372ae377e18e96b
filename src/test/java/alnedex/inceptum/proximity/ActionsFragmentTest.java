/*
 * These tests drive the actions tab of MainActivity through Robolectric. They click the add
 * button, choose spinner positions and press the dialog buttons, then check toasts, dialog texts,
 * the rows of the list, the "actionList" JSON in default preferences, AppClass.actions, and the
 * intents started from the activity. setUp makes AsyncTasks run inline and drains the main looper,
 * so after each helper call the UI is already up to date.
 */
package alnedex.inceptum.proximity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alnedex.inceptum.utilslib.RequestPermissionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions list, its create/edit dialog and the app and shortcut pickers. */
@RunWith(RobolectricTestRunner.class)
public class ActionsFragmentTest {

    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so anything created during setup is created after the
        // reset.
        Singletons.reset();
        // Runs AsyncTask background work on the calling thread. Results posted to the main looper
        // run on the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Removes the PA_Service start made by onCreate, so later getNextStartedService checks see
        // only starts caused by a test.
        shadowOf(main).getNextStartedService();
        idle();
    }

    private static void idle() {
        // In paused looper mode, posted work runs only when the looper is idled. Every helper that
        // clicks or selects ends with this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openCreate() {
        main.findViewById(R.id.fab).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void select(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position, false);
        idle();
    }

    private static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads the rows that are laid out, which are all the rows for the short lists used here.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    private static String items(AlertDialog dialog, int id) {
        Spinner spinner = (Spinner) dialog.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        // Joined with commas so the whole spinner content can be compared as one string.
        return String.join(",", items);
    }

    private RecyclerView actionList() {
        return (RecyclerView) main.findViewById(R.id.recyclerview);
    }

    private static String latestMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void plusOpensTheCreateDialogWithItsSpinnersAndHelp() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_actions).getVisibility());
        AlertDialog dialog = openCreate();
        assertTrue(dialog.isShowing());
        // The positions used below index into this list: 1 Launch app, 2 Launch shortcut, 3 Lock
        // screen, 4 Wake up, 5 Toggle auto-rotate, 8 Flashlight and 9 Toggle Wi-Fi. Position 0 is
        // the prompt.
        assertEquals("Choose an action,Launch app,Launch shortcut,Lock screen,Wake up,Toggle auto-rotate,Lock rotation,"
                + "Home screen,Flashlight,Toggle Wi-Fi,Play/Pause,Next track,Previous track", items(dialog, R.id.spinner_actions));
        assertEquals("Choose a gesture,Wave,Hold", items(dialog, R.id.spinner_gestures));
        assertEquals("Choose a count,1,2,3,4,5", items(dialog, R.id.spinner_number));
        // Pairs of help view id and expected message id. Each click must open an alert with that
        // message.
        int[][] helps = {{R.id.help_action, R.string.actions_help_message},
                {R.id.help_gesture, R.string.gestures_help_message}, {R.id.help_number, R.string.number_help_message}};
        for (int[] h : helps) {
            dialog.findViewById(h[0]).performClick();
            idle();
            assertEquals(main.getString(h[1]), latestMessage());
        }
    }

    @Test
    public void saveRefusesWhatIsMissingAndKeepsTheDialogOpen() {
        AlertDialog dialog = openCreate();
        save(dialog);
        assertEquals(main.getString(R.string.please_select_action), ShadowToast.getTextOfLatestToast());
        select(dialog, R.id.spinner_actions, 1);
        save(dialog);
        assertEquals(main.getString(R.string.please_select_gesture), ShadowToast.getTextOfLatestToast());
        select(dialog, R.id.spinner_gestures, 1);
        save(dialog);
        assertEquals(main.getString(R.string.please_select_count), ShadowToast.getTextOfLatestToast());
        // Position 2 of the count spinner is the count 2.
        select(dialog, R.id.spinner_number, 2);
        save(dialog);
        assertEquals(main.getString(R.string.please_select_app), ShadowToast.getTextOfLatestToast());
        // Switching to Launch shortcut changes the missing field from the app to the shortcut.
        select(dialog, R.id.spinner_actions, 2);
        save(dialog);
        assertEquals(main.getString(R.string.please_select_shortcut), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, actionList().getAdapter().getItemCount());
    }

    @Test
    public void aSavedActionIsListedStoredReadBackEditedAndDeleted() throws Exception {
        AlertDialog dialog = openCreate();
        // Flashlight (8) with Wave (1) and count 2 gives the title "Flashlight", the description
        // "Wave #2" and the stored actionCode "flashlight".
        select(dialog, R.id.spinner_actions, 8);
        select(dialog, R.id.spinner_gestures, 1);
        select(dialog, R.id.spinner_number, 2);
        save(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Flashlight"), rows(actionList(), R.id.action_title));
        assertEquals(Arrays.asList("Wave #2"), rows(actionList(), R.id.action_desc));
        assertEquals(View.GONE, main.findViewById(R.id.no_actions).getVisibility());
        assertEquals("flashlight", new JSONArray(prefs.getString("actionList", "")).getJSONObject(0).getString("actionCode"));

        // A new AppClass is attached to the same base context through reflection and then created.
        // It must read the saved action back from preferences.
        AppClass restarted = new AppClass();
        ReflectionHelpers.callInstanceMethod(restarted, "attach", ClassParameter.from(Context.class, main.getApplication().getBaseContext()));
        restarted.onCreate();
        assertEquals(1, restarted.actions.size());
        assertEquals("Flashlight", restarted.actions.get(0).getActionName());
        assertEquals("Wave #2", restarted.actions.get(0).getActionDesc());

        // Editing and then pressing the negative button must leave the stored action code
        // unchanged.
        actionList().getChildAt(0).performClick();
        idle();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        select(cancelled, R.id.spinner_actions, 9);
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("flashlight", AppClass.getInstance().actions.get(0).getActionCode());

        actionList().getChildAt(0).performClick();
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog reopens with the saved positions 8, 1 and 2.
        assertEquals(main.getString(R.string.edit_action), shadowOf(edit).getTitle().toString());
        assertEquals(8, ((Spinner) edit.findViewById(R.id.spinner_actions)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinner_gestures)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spinner_number)).getSelectedItemPosition());
        // Changing to Toggle Wi-Fi (9) and count 3 must rewrite the same JSON entry with
        // gestureCount 3 and actionCode "wifi".
        select(edit, R.id.spinner_actions, 9);
        select(edit, R.id.spinner_number, 3);
        save(edit);
        assertEquals(Arrays.asList("Wave #3"), rows(actionList(), R.id.action_desc));
        assertEquals(3, new JSONArray(prefs.getString("actionList", "")).getJSONObject(0).getInt("gestureCount"));
        assertEquals("wifi", new JSONArray(prefs.getString("actionList", "")).getJSONObject(0).getString("actionCode"));

        // Deleting the only row empties the list and stores an empty JSON array.
        actionList().getChildAt(0).findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(0, actionList().getChildCount());
        assertEquals("[]", prefs.getString("actionList", ""));
    }

    @Test
    public void chooseAppListsLaunchableAppsSortedAndWritesTheChoice() {
        installApp("com.example.zeta", "Zeta", true);
        installApp("com.example.alpha", "Alpha", true);
        installApp("com.example.hidden", "Hidden", false);
        AlertDialog dialog = openCreate();
        select(dialog, R.id.spinner_actions, 1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_choose_app).getVisibility());
        dialog.findViewById(R.id.tv_choose_app).performClick();
        idle();
        RecyclerView picker = (RecyclerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv);
        List<String> names = rows(picker, R.id.tvName);
        assertEquals(Arrays.asList("Alpha", "Proximity Actions", "Zeta"), names);
        // The first row, Alpha, is picked, and its label replaces the text of the choose-app
        // field.
        picker.getChildAt(0).performClick();
        idle();
        assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.tv_choose_app)).getText().toString());

        // Hold (2) with count 1 gives "Hold #1". The title names the app, and the package name is
        // stored.
        select(dialog, R.id.spinner_gestures, 2);
        select(dialog, R.id.spinner_number, 1);
        save(dialog);
        assertEquals(Arrays.asList("Launch app: Alpha"), rows(actionList(), R.id.action_title));
        assertEquals(Arrays.asList("Hold #1"), rows(actionList(), R.id.action_desc));
        assertEquals("com.example.alpha", AppClass.getInstance().actions.get(0).getAppPackage());
    }

    @Test
    public void chooseShortcutStartsTheCreatorAndItsResultReachesTheAction() {
        ComponentName creator = new ComponentName("com.example.dialer", "com.example.dialer.DirectCall");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(creator);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(creator, filter);
        AlertDialog dialog = openCreate();
        select(dialog, R.id.spinner_actions, 2);
        dialog.findViewById(R.id.tv_choose_shortcut).performClick();
        idle();
        RecyclerView picker = (RecyclerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv);
        List<String> names = rows(picker, R.id.tvName);
        assertEquals(2, names.size());
        picker.getChildAt(names.indexOf(creator.getClassName())).performClick();
        idle();
        // The creator is started for a result from the activity, so its results pass through
        // MainActivity.onActivityResult.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(creator, started.getComponent());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, started.getAction());

        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null); // the creator was backed out of
        // The toast includes the result code, which is 0 for RESULT_CANCELED.
        assertEquals("Fail: 0", ShadowToast.getTextOfLatestToast());
        // A result with a name but no shortcut intent is rejected with its own toast.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob"));
        assertEquals("Null intent or name", ShadowToast.getTextOfLatestToast());
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"));
        // A CALL intent together with a name makes the fragment ask for CALL_PHONE through
        // RequestPermissionActivity and label the field with the name.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob"));
        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertEquals(android.Manifest.permission.CALL_PHONE, permission.getStringExtra("permission"));
        assertEquals("Call Bob", ((TextView) dialog.findViewById(R.id.tv_choose_shortcut)).getText().toString());

        select(dialog, R.id.spinner_gestures, 1);
        select(dialog, R.id.spinner_number, 1);
        save(dialog);
        assertEquals(Arrays.asList("Launch shortcut: Call Bob"), rows(actionList(), R.id.action_title));
        // The shortcut intent is stored as its URI string from toUri(0).
        assertEquals(call.toUri(0), AppClass.getInstance().actions.get(0).getShortcutIntent());
    }

    @Test
    public void lockScreenAsksForDeviceAdminAndWakeUpForConsent() {
        ComponentName admin = new ComponentName(main, PA_Service.deviceAdminReceiver.class);
        AlertDialog dialog = openCreate();
        select(dialog, R.id.spinner_actions, 3);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf((DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        // Position 0 is chosen first because a spinner does not report a second selection of the
        // item already selected.
        select(dialog, R.id.spinner_actions, 0);
        select(dialog, R.id.spinner_actions, 3);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Fetched before the change, so the assertion shows that this same instance was updated.
        Settings2 settings = Settings2.getInstance(main); // the copy PA_Service reads
        // Wake up (4) shows the explanation. Accepting writes screen_off to preferences and to
        // Settings2, then stops PA_Service and starts it again.
        select(dialog, R.id.spinner_actions, 4);
        assertEquals(main.getString(R.string.work_when_screen_off_explanation), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("screen_off", false) && settings.isScreenOff());
        assertEquals(PA_Service.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(PA_Service.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Leaving through Toggle auto-rotate (5) allows Wake up to be selected again. Declining
        // clears screen_off and puts the spinner back at the prompt.
        select(dialog, R.id.spinner_actions, 5);
        select(dialog, R.id.spinner_actions, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("screen_off", true) || settings.isScreenOff());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinner_actions)).getSelectedItemPosition());
    }

    /**
     * The package gets a fixed label through nonLocalizedLabel. When launchable is true, a
     * MAIN/LAUNCHER activity is added so that a launch intent resolves for the package.
     */
    private void installApp(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(main.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName activity = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
    }
}
