package com.soldaren.sdk;

import android.util.Log;

/**
 * Log of the game bridge.
 */
public class MoleLog
{
	/**
	 * One tag for every bridge message, so filtering the log by MoleSDK shows them all together.
	 */
	private static final String TAG = "MoleSDK";

	public static void i(String msg)
	{
		Log.i(TAG, msg);
	}
}
