package com.brivitix.android.bluetoothdetector;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/*
 *  Specific function: read the sound preferences of one Bluetooth event and give the pair that
 *  PlaySoundNew takes: a non-null ringtone Uri wins, else the raw sound id, where 0 means no sound.
 */
public class SoundKeysHandler
{
	private boolean mbIsSoundEnabled;
	private int miRingtoneId;
	private Uri mRingtoneUri;

	public SoundKeysHandler(Context inContext, SharedPreferences inSharedPrefs, int inEnableSoundKeyId,
			int inEnableDefaultSoundKeyId, int inRawSoundId, int inAlternateRingtoneKeyId)
	{
		// Sound and default sound are on when the preference has never been stored.
		mbIsSoundEnabled = inSharedPrefs.getBoolean(inContext.getString(inEnableSoundKeyId), true);

		if (inSharedPrefs.getBoolean(inContext.getString(inEnableDefaultSoundKeyId), true) == true)
		{
			miRingtoneId = inRawSoundId;
		}
		else
		{
			// A ringtone picker stores the chosen URI as a string, and an empty string for silent.
			String strRingtone = inSharedPrefs.getString(inContext.getString(inAlternateRingtoneKeyId), "");
			if (strRingtone.length() > 0)
				mRingtoneUri = Uri.parse(strRingtone);
		}
	}

	public boolean IsSoundEnabled()
	{
		return mbIsSoundEnabled;
	}

	public int GetRingtoneId()
	{
		return miRingtoneId;
	}

	public Uri GetRingtoneUri()
	{
		return mRingtoneUri;
	}
}
