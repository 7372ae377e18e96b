/*
 * Runs with no visible transition and reads an integer "action" extra from the intent that
 * launched it. It then starts or stops the PA_Service background service. Before each start or
 * stop call it writes the matching "service" boolean to the default shared preferences.
 */
package alnedex.inceptum.proximity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ShortcutActions extends Activity {
    private final int startAction = 1;
    private final int stopAction = 2;
    private final int toggleAction = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing 0 for both animations suppresses the window transition, so launching this
        // activity from a shortcut shows no animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        int i = 0;
        try {
            // If the intent has no extras the call throws, the exception is caught and i stays 0,
            // which matches no case below.
            i = getIntent().getExtras().getInt("action", 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            switch (i) {
                case startAction:
                    // commit writes the flag synchronously, so the preference is saved before the
                    // service call is made.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("service", true).commit();
                    startService(new Intent(this, PA_Service.class));
                    finish();
                    break;
                case stopAction:
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("service", false).commit();
                    stopService(new Intent(this, PA_Service.class));
                    finish();
                    break;
                case toggleAction:
                    // Value 3 takes its direction from the static PA_Service.running flag, so it
                    // stops a running service and starts a stopped one.
                    if (PA_Service.running) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("service", false).commit();
                        stopService(new Intent(this, PA_Service.class));
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("service", true).commit();
                        startService(new Intent(this, PA_Service.class));
                    }
                    finish();
                    break;
            }
        }

    }
}
