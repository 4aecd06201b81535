package com.brivitix.android.bluetoothdetector;

import android.util.Log;

/*
 *  Specific function: debug logging through android.util.Log. A message is written when its level
 *  is within the level set by SetDebugLevel; the two-argument form logs at level 1.
 */
public class MyDebuggingClass
{
	private static int miDebugLevel = 1;

	public static void SetDebugLevel(int inDebugLevel)
	{
		miDebugLevel = inDebugLevel;
	}

	public static void LogMessage(String inTag, String inMessage)
	{
		LogMessage(1, inTag, inMessage);
	}

	public static void LogMessage(int inLevel, String inTag, String inMessage)
	{
		if (inLevel <= miDebugLevel)
			Log.d(inTag, inMessage);
	}
}
