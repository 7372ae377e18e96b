/*
 * A lazily created singleton that carries out device actions on request: launching apps and intent
 * URIs, toggling Wi-Fi, mobile data, auto-rotation and a flashlight app, going home, holding a
 * brief wake lock, and sending media commands as broadcasts. Its Handler is bound to the looper of
 * the thread that first calls getInstance. lockRotation's polling runnable keeps its progress in
 * savedRotation and stableCount on the shared instance, so the two fields live across posts.
 */
package alnedex.inceptum.utilslib;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.net.URISyntaxException;

public class DeviceControl
{
	private static DeviceControl instance;
	private Handler handler;

	private boolean active;
	private int stableCount;
	private int savedRotation;

	private DeviceControl()
	{
		handler = new Handler();
		active = true;
	}

	public static DeviceControl getInstance()
	{
		// The first call creates the instance and its Handler, so it must come from a thread with
		// a Looper, such as the main thread.
		if (instance == null) instance = new DeviceControl();
		return instance;
	}

	private boolean isNetworkConnected(Context context)
	{
		boolean isConnected = false;
		try
		{
			ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
			// A null active network throws here, and the catch turns that into false.
			isConnected = connectivityManager.getActiveNetworkInfo().isConnected();
		} catch (Exception e)
		{
		}
		return isConnected;
	}

	public void acquireWakeLock(Context context)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock turns the screen on when acquired and keeps it lit briefly after release; the
		// 10000 ms timeout releases it by itself after ten seconds.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeUp WakeLock");
		wl.acquire(10000);
	}

	public boolean launchPackage(final Context ctx, final PackageManager packageManager, String pkgName)
	{
		Intent i = null;
		// The phone package is handled specially: it opens the dialer rather than the package's
		// launch intent.
		if (pkgName.equals("com.android.phone"))
		{
			i = new Intent(Intent.ACTION_DIAL);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else
		{
			i = packageManager.getLaunchIntentForPackage(pkgName);
			if (i != null)
			{
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		// False when no launch intent exists or starting the activity throws.
		if (i != null)
		{
			try
			{
				ctx.startActivity(i);
				return true;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean launchIntentUri(final Context context, String intentUri)
	{
		try
		{
			Intent intent = Intent.parseUri(intentUri, 0);
			if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))
			{
				// CALL_PRIVILEGED is rewritten to an ordinary ACTION_CALL before starting.
				intent.setAction(Intent.ACTION_CALL);
			}

			// Without the permission, the permission activity is started first, and the call intent
			// is still started right after it.
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CALL) && android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
			{
				Intent permIntent = new Intent(context, RequestPermissionActivity.class);
				permIntent.putExtra("permission", android.Manifest.permission.CALL_PHONE);
				permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(permIntent);
			}
			// setFlags replaces any flags parsed from the URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;

		} catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		// False when the URI does not parse.
		return false;
	}

	public void toggleWifi(Context context)
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Logs the current state, then writes its inverse.
		Log.w("wifi", "" + wifi.isWifiEnabled());
		wifi.setWifiEnabled(!wifi.isWifiEnabled());
	}

	public void toggleMobileData(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Toast.makeText(context, context.getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
		} else
		{
			try
			{
				// The new state is the inverse of the mobile data setting, whatever network is
				// connected.
				ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean enabled = (Boolean) ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled").invoke(conman);
				Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
				method.setAccessible(true); // Make the method callable
				method.invoke(conman, !enabled);
				// enabled still holds the old state, so "disabled" is shown when data was on and
				// has just been turned off.
				Toast.makeText(context, "Mobile Data is " + (enabled ? "disabled" : "enabled"), Toast.LENGTH_SHORT).show();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void goHome(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void toggleAutoRotate(Context context)
	{
		// Android M and later need the write-settings grant; without it the user is sent to
		// DialogHelper with action "write_settings" and nothing is toggled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
		{
			Intent intent = new Intent(context, DialogHelper.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setAction("write_settings");
			context.startActivity(intent);
		} else
		{
			try
			{
				// A missing setting reads as 0, so the first toggle enables auto-rotation.
				if (android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
				{
					android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
					Toast.makeText(context, "Auto-Rotation Disabled", Toast.LENGTH_SHORT).show();
				} else
				{
					android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
					Toast.makeText(context, "Auto-Rotation Enabled", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e)
			{
				Toast.makeText(context, "Auto-Rotation toggle failed!", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Freezes the screen at the orientation it settles in. It records the current rotation, turns
	 * auto-rotation on and starts polling 500 ms later. The first rotation that differs from the
	 * saved one, or the saved one after five more 200 ms checks, is written as USER_ROTATION with
	 * auto-rotation turned off.
	 */
	public void lockRotation(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
		{
			Intent intent = new Intent(context, DialogHelper.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setAction("write_settings");
			context.startActivity(intent);
		} else
		{
			final Runnable locker = new Runnable()
			{

				@Override
				public void run()
				{
					int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
					// Compares with savedRotation, not with the previous poll. For example, with 0
					// saved and the device turned, a rotation of 1 seen at 500 ms is locked at
					// once.
					if (rotation != savedRotation)
					{
						android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.USER_ROTATION, rotation);
						android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
						// stableCount is reset so the next lockRotation call starts its count from
						// zero.
						stableCount = 0;
					} else
					{
						// With no change, the runs at 500, 700, 900, 1100 and 1300 ms raise
						// stableCount to 5, and the run at 1500 ms locks the unchanged rotation.
						if (stableCount < 5)
						{
							stableCount++;
							handler.postDelayed(this, 200);
						} else
						{
							android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.USER_ROTATION, rotation);
							android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
							stableCount = 0;
						}
					}
				}
			};

			// API levels up to Gingerbread MR1 only get a toast.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				try
				{
					savedRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
					// Turning auto-rotation on lets the display follow the device, so the
					// orientation it settles in can be read.
					android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
					handler.postDelayed(locker, 500);
				} catch (Exception e1)
				{
					e1.printStackTrace();
					Toast.makeText(context, "Change screen orientation failed!", Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(context, "Change screen orientation requires Android 3.0 and up", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void toggleFlashlight(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent launchIntent = packageManager.getLaunchIntentForPackage("alnedex.inceptum.ledflashlight");
		// A missing launch intent means the flashlight app is not installed, so its store page
		// opens instead; the market: URI falls back to the web page when no app handles it.
		if (launchIntent == null)
		{
			try
			{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + "alnedex.inceptum.ledflashlight"));
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(goToMarket);
			} catch (ActivityNotFoundException e)
			{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + "alnedex.inceptum.ledflashlight"));
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(goToMarket);
			}
		} else
		{
			Intent intent = new Intent();
			// When the app is installed, its service is started directly with the extra
			// toggle=yes.
			intent.setComponent(new ComponentName("alnedex.inceptum.ledflashlight", "alnedex.inceptum.ledflashlight.LEDFlashlightService"));
			intent.putExtra("toggle", "yes");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(intent);
		}
	}

	public void nextTrack(Context context)
	{
		// Music commands go out as broadcasts with action com.android.music.musicservicecommand;
		// only a player listening for that action reacts.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "next");
		context.sendBroadcast(i);
	}

	public void previousTrack(Context context)
	{
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "previous");
		context.sendBroadcast(i);
	}

	@SuppressLint( {
			"InlinedApi",
			"NewApi"
	} )
	public void togglePlayPause(Context context)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Intent intent = new Intent();
		// Playing music gets pause and anything else gets play, so this acts as a toggle.
		if (am.isMusicActive())
		{
			intent.setAction("com.android.music.musicservicecommand");
			Log.e("jhj", "mus pause");
			intent.putExtra("command", "pause");
		} else
		{
			intent.setAction("com.android.music.musicservicecommand");
			intent.putExtra("command", "play");
			Log.e("jhj", "mus play");
		}
		context.sendBroadcast(intent);
	}

}
