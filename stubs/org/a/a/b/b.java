/*
 * Stand-in for a call into an outside logging library that can't be had; its result is unused.
 * It only writes a log line.
 */
package org.a.a.b;

import android.util.Log;

public class b
{
	public static void c(String tag, String message)
	{
		Log.d(tag, message);
	}
}
