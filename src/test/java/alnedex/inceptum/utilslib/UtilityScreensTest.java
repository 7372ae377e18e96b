/*
 * Robolectric tests for the smaller screens and static helpers shared by both packages: the
 * shortcut picker, both wake-up activities, the ad pop-up's overlay check, the permission request
 * screen, and calls in CommonUtils and GestureActions. Each test builds its activity directly, or
 * from the intent that an earlier step started. It then checks window flags, finishing state,
 * results or return values against shadows of the system services.
 */
package alnedex.inceptum.utilslib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

import alnedex.inceptum.proximity.GestureActions;
import alnedex.inceptum.proximity.shortcuts.ShortcutStop;

import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shortcut picker, wake-up screens, permission request, and the utility calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilityScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shortcutPickerStartsTheChosenCreatorAndPassesItsResultBack() {
        // AsyncTask work runs inline, so the picker's list is loaded before the assertions read
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SelectShortcut select = Robolectric.buildActivity(SelectShortcut.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) select.findViewById(R.id.lvApps);
        // The list holds exactly one entry here; clicking it starts that entry for a result with
        // request code 113.
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);

        ShadowActivity.IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(113, started.requestCode);
        // The started intent is run through ShortcutStop to get a real shortcut result. The picker
        // must pass that same object on as its own result and then finish.
        Activity creator = Robolectric.buildActivity(ShortcutStop.class, started.intent).setup().get();
        Intent shortcut = shadowOf(creator).getResultIntent();
        shadowOf(select).receiveResult(started.intent, Activity.RESULT_OK, shortcut);
        assertSame(shortcut, shadowOf(select).getResultIntent());
        assertTrue(select.isFinishing());
    }

    @Test
    public void wakeUpScreensShowOverTheLockScreenAndClose() {
        Activity wake = Robolectric.buildActivity(WakeUpActivity.class).setup().get();
        Activity wakeApp = Robolectric.buildActivity(alnedex.inceptum.proximity.WakeUpActivity.class).setup().get();
        // Both wake-up activities must set show-when-locked and turn-screen-on, and only the
        // proximity one is also checked for dismiss-keyguard. That one finishes during setup,
        // while the utilslib one stays open until 300 ms of looper time has passed.
        int flags = FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON;
        assertEquals(flags, wake.getWindow().getAttributes().flags & flags);
        assertEquals(flags | FLAG_DISMISS_KEYGUARD, wakeApp.getWindow().getAttributes().flags & (flags | FLAG_DISMISS_KEYGUARD));
        assertTrue(wakeApp.isFinishing());
        assertFalse(wake.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertTrue(wake.isFinishing());
    }

    @Test
    public void adPopUpReleasesItselfWhenItsOverlayIsGone() {
        InterstitialAdPopUp popUp = Robolectric.buildActivity(InterstitialAdPopUp.class).setup().get();
        // adShowing is static; running shakeRunnable directly with the flag set must clear it,
        // since no ad overlay is present here.
        InterstitialAdPopUp.adShowing = true;
        popUp.shakeRunnable.run();
        assertFalse(InterstitialAdPopUp.adShowing);
    }

    @Test
    public void permissionRequestAsksForTheGivenPermissionThenFinishes() {
        // The permission to request is read from the "permission" extra.
        Intent intent = new Intent(app, RequestPermissionActivity.class).putExtra("permission", Manifest.permission.CALL_PHONE);
        RequestPermissionActivity ask = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        assertFalse(ask.isFinishing());
        // The activity stays open until the permission result arrives, then finishes.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ask.isFinishing());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void utilityCalls() {
        // At xxhdpi the density is 3, so 10.5 dp is 31.5 px and both helpers return 31;
        // GestureActions returns 0 when given a null context.
        assertEquals(31, CommonUtils.dpToPx(app, 10.5f));
        assertEquals(31, GestureActions.dpToPx(10.5f, app));
        assertEquals(0, GestureActions.dpToPx(10f, null));

        // Play Services is not available here, so the check returns false and leaves a dialog
        // showing.
        assertFalse(CommonUtils.checkPlayServices(Robolectric.buildActivity(Activity.class).setup().get()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // With a GSM phone type the serial is the device ID; with no phone type it falls back to
        // Build.SERIAL.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setDeviceId("3569");
        assertEquals("3569", CommonUtils.getDeviceSerial(app));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Build.SERIAL, CommonUtils.getDeviceSerial(app));

        shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.com", "com.google"));
        // With one com.google account added, the value 7 must not match.
        assertFalse(CommonUtils.matchesAccountHash(app, 7));

        // Robolectric provides an active network by default, so this is true; clearing the active
        // network info makes it false.
        assertTrue(CommonUtils.isNetworkAvailable(app));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(CommonUtils.isNetworkAvailable(app));

        // positionToActionCode and actionCodeToPosition must be inverses for positions 0 to 12,
        // e.g. 4 gives "wake up" and maps back to 4; 13 is out of range and gives "".
        for (int code = 0; code <= 12; code++) {
            assertEquals(code, GestureActions.actionCodeToPosition(GestureActions.positionToActionCode(code)));
        }
        assertEquals("wake up", GestureActions.positionToActionCode(4));
        assertEquals("play/pause", GestureActions.positionToActionCode(10));
        assertEquals("", GestureActions.positionToActionCode(13));
    }
}
