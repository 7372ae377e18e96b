package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Asks the user for the runtime permission named in the "permission" extra, then finishes.
 */
public class RequestPermissionActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityCompat.requestPermissions(this, new String[]{getIntent().getStringExtra("permission")}, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		finish();
	}
}
