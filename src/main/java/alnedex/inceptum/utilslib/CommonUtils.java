/*
 * Static helpers shared across the library: density conversion, a Play Services check, device
 * identifiers, starting DialogHelper or the interstitial ad service, and a connectivity check.
 * matchesAccountHash ties getDeviceSerial to the device's account list by summing the characters
 * of the package name, account name and serial.
 */
package alnedex.inceptum.utilslib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;

import java.util.regex.Pattern;

public class CommonUtils
{
	public static int dpToPx(Context context, float dp)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// densityDpi over the 160 dpi baseline gives the scale; at 480 dpi, 10 dp becomes 10 × 3 =
		// 30 px, and the cast truncates any fraction.
		return (int) (dp * (metrics.densityDpi / 160f));
	}

	// check if GooglePlayServices are present, show an error dialog if not
	public static boolean checkPlayServices(Activity activity)
	{
		boolean result;
		final int playServicesStatus;
		final com.google.android.gms.common.GoogleApiAvailability instance;

		instance = com.google.android.gms.common.GoogleApiAvailability.getInstance();
		playServicesStatus = instance.isGooglePlayServicesAvailable(activity);
		if (playServicesStatus != com.google.android.gms.common.ConnectionResult.SUCCESS)
		{
			// Only user-resolvable errors show a dialog; any other failure returns false without
			// showing anything.
			if (instance.isUserResolvableError(playServicesStatus))
			{
				// report an User Recoverable Error
				final Dialog errorDialog;

				// 2404 is the request code given to the resolution dialog, which the activity
				// receives back in its result callback.
				errorDialog = instance.getErrorDialog(activity, playServicesStatus, 2404);
				errorDialog.show();
			}
			// else the error is not recoverable
			result = false;
		} else
		{ // Good to go
			result = true;
		}

		return result;
	}

	public static String getDeviceSerial(Context appContext)
	{
		// Devices with a phone radio report the telephony device ID; all others fall back to
		// Build.SERIAL.
		if (((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} else
		{
			return Build.SERIAL;
		}
	}

	public static void openDialogAction(Context context, String actionString)
	{
		Intent intent = new Intent(context, DialogHelper.class);
		// These flags let a non-activity context start DialogHelper as a new task, without history
		// or animation; the action string is the only data passed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setAction(actionString);
		context.startActivity(intent);
	}

	public static boolean matchesAccountHash(Context context, int hashCode)
	{
		boolean result = false;

		final String SERIAL;
		final Pattern PATTERN;
		final Account[] ACCOUNTS;
		final String PACKAGE_NAME;

		int sumValue;

		SERIAL = getDeviceSerial(context);
		PATTERN = Patterns.EMAIL_ADDRESS;
		ACCOUNTS = AccountManager.get(context).getAccounts();
		PACKAGE_NAME = new String(context.getPackageName());

		// Only accounts of type com.google whose name matches the email pattern are checked. The
		// first one whose sum equals hashCode returns true; no accounts or no match give false.
		for (int i = 0; i < ACCOUNTS.length; i++)
		{
			if (PATTERN.matcher(ACCOUNTS[i].name).matches() && ACCOUNTS[i].type.equals("com.google"))
			{
				char[] arr;

				arr = (PACKAGE_NAME + ACCOUNTS[i].name + SERIAL).toCharArray();
				sumValue = 0;
				// Each char's code is added, so "ab" gives 97 + 98 = 195, and any ordering of the
				// same characters gives the same sum.
				for (char c : arr)
				{
					sumValue += c;
				}

				if (sumValue == hashCode)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public static void showInterstitialAd(final Context mContext, int iconResource)
	{
		Log.e("ad service", "showInterstitialAd");
		// The static running flag on InterstitialAdService keeps a second start from happening
		// while one is active; in that case only a log line is written.
		if (!InterstitialAdService.running)
		{
			Intent interstitialAdService = new Intent(mContext.getApplicationContext(),
					InterstitialAdService.class);
			interstitialAdService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// The icon resource id reaches the service as the "iconResource" extra.
			interstitialAdService.putExtra("iconResource", iconResource);
			mContext.startService(interstitialAdService);

		} else
		{
			Log.e("ad service", "locked");
		}

	}

	public static boolean isNetworkAvailable(Context context)
	{

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		if (networkInfo != null)
		{
			return networkInfo.isConnected();
		}
		return false;
	}
}
