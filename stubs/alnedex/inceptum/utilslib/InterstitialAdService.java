/*
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad and uses no
 * network. It only opens InterstitialAdPopUp with the "show_ad" action and stops itself;
 * "running" is true while it lives.
 */
package alnedex.inceptum.utilslib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InterstitialAdService extends Service
{
	public static boolean running = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Intent popUp = new Intent(this, InterstitialAdPopUp.class);
		popUp.setAction("show_ad");
		popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(popUp);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
