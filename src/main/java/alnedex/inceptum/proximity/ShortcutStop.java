/*
 * Builds a launcher shortcut for stopping the service. It wraps an intent to ShortcutActions
 * carrying action 2, and adds the name "Stop PA" and the app icon. It then returns everything as
 * this activity's result and finishes.
 */
package alnedex.inceptum.proximity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class ShortcutStop extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent shortcutIntent = new Intent(ShortcutStop.this,ShortcutActions.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 2 matches stopAction in ShortcutActions.
		shortcutIntent.putExtra("action", 2);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Stop PA");
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		setResult(RESULT_OK,intent);
		finish();
	}
}
