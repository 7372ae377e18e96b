/*
 * Turns the screen on and shows over the keyguard through window flags set in onCreate, then
 * closes itself in onStart, so it appears only briefly.
 */
package alnedex.inceptum.proximity;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class WakeUpActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("fff", "Wake up!");
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already applied the flags before onStart runs.
        finish();
    }

}
