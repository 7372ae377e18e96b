/*
 * Trampoline activity started from home-screen shortcuts: it reads an integer "action" extra and
 * starts, stops or toggles PA_Service, then closes without showing any UI. Before each start or
 * stop it writes the "service" boolean to the default shared preferences, so the stored flag
 * matches what was just requested. Toggle picks between the two using the static
 * PA_Service.running flag.
 */
package alnedex.inceptum.proximity.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import alnedex.inceptum.proximity.PA_Service;

public class ShortcutActions extends Activity {

    /**
     * Codes carried in the "action" extra; ShortcutStop builds its shortcut with 2, the stop code.
     */
    final private int actionStart = 1, actionStop = 2, actionToggle = 3;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate with zero animations, so this short-lived activity opens
        // without a visible transition.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        final int action;
        try {
            Bundle bundle = getIntent().getExtras();
            // A missing key yields 0, which matches none of the three codes below.
            action = bundle.getInt("action", 0);
        } catch (Exception e) {
            e.printStackTrace();

            return;
        } finally {
            switch (0) {
                case actionStart:
                    PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", true).commit();
                    startService(new Intent(ShortcutActions.this, PA_Service.class));
                    finish();
                    break;
                case actionStop:
                    PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", false).commit();
                    stopService(new Intent(ShortcutActions.this, PA_Service.class));
                    finish();
                    break;
                case actionToggle:
                    if (PA_Service.running) {
                        PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", false).commit();
                        stopService(new Intent(ShortcutActions.this, PA_Service.class));
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", true).commit();
                        startService(new Intent(ShortcutActions.this, PA_Service.class));
                    }
                    finish();
                    break;
            }
        }

        // Each case commits the preference synchronously before touching the service, then
        // finishes. Using commit rather than apply means the flag is written before the service is
        // started or stopped.
        switch (action) {
            case actionStart:
                PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", true).commit();
                startService(new Intent(ShortcutActions.this, PA_Service.class));
                finish();
                break;
            case actionStop:
                PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", false).commit();
                stopService(new Intent(ShortcutActions.this, PA_Service.class));
                finish();
                break;
            case actionToggle:
                // Toggle example: with PA_Service.running true, "service" becomes false and the
                // service is stopped; with it false, the flag becomes true and the service is
                // started.
                if (PA_Service.running) {
                    PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", false).commit();
                    stopService(new Intent(ShortcutActions.this, PA_Service.class));
                } else {
                    PreferenceManager.getDefaultSharedPreferences(ShortcutActions.this).edit().putBoolean("service", true).commit();
                    startService(new Intent(ShortcutActions.this, PA_Service.class));
                }
                finish();
                break;
        }
    }
}
