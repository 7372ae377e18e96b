/*
 * Legacy shortcut-creation activity: it returns a result Intent describing a "Stop PA" shortcut
 * with the app icon, then finishes at once. The shortcut's target opens ShortcutActions with
 * action code 2.
 */
package alnedex.inceptum.proximity.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import alnedex.inceptum.proximity.R;

public class ShortcutStop extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent shortcutIntent = new Intent(ShortcutStop.this, ShortcutActions.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 2 is the actionStop code that ShortcutActions matches.
        shortcutIntent.putExtra("action", 2);

        Intent i = new Intent();
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Stop PA");
        i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ShortcutStop.this, R.mipmap.ic_launcher));
        i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        // The launcher reads the shortcut intent, name and icon from these result extras;
        // INSTALL_SHORTCUT is the action string it checks.
        setResult(RESULT_OK, i);
        finish();
    }
}
