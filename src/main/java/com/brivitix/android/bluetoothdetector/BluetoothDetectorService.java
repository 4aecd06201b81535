/*
 * Turns the broadcasts forwarded to this service into sounds and toasts: power connect and
 * disconnect, Bluetooth connection state changes, boot completion and any other action.
 * onHandleIntent picks a branch from the action string. For sounds it calls
 * SetupMediaPlayOutputPath to take audio focus, record the audio state and force the speakerphone
 * on, then PlaySoundNew to start the shared player, then HandleMediaPlay to start a thread that
 * keeps the speaker on until playback ends. The media player listeners and that thread share the
 * maIsAudioPlaying flag: clearing it makes the thread restore the audio path and reset the player.
 * Toasts and the PlaySound path are posted through mHandler, which is created in onCreate.
 */
package com.brivitix.android.bluetoothdetector;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As an IntentService, it queues the forwarded intents and hands them to onHandleIntent one at a
 * time on a worker thread.
 */
public class BluetoothDetectorService extends IntentService
{
	
	private SharedPreferences mSharedPrefs;
	private Handler mHandler;
	private MediaPlayer mMediaPlayer;
	private AudioManager mAudioManager;
	private OnAudioFocusChangeListener mAFChangeListener;

	/**
	 * Audio state recorded just before each playback, so that the monitor thread can restore it
	 * when playback ends.
	 */
	private int miOrigPhoneAudioMode;
	private boolean mbOrigIsSpeakerphoneOn;
	private boolean mbOrigIsMusicActive;
	private boolean mbOrigIsBluetoothScoOn;
	/**
	 * True when the speakerphone was off before playback. This is the only case in which the exit
	 * branch turns it back off.
	 */
	private boolean mbForceSpeakerActivated;
	private boolean mbIsSpeakerphoneStolen;
	/**
	 * Set by the monitor when it finds the speaker off while SCO is on. The exit branch then turns
	 * SCO on even if it was off at the start.
	 */
	private boolean mbIsBluetoothStoleSpeaker;

	/**
	 * Shared by the listener callbacks and the monitor threads. Setting it false is the only way a
	 * monitor loop ends normally.
	 */
	private AtomicBoolean maIsAudioPlaying;
	
	 public BluetoothDetectorService()
	 {
		 // The name is given to the IntentService worker thread.
		 super("BluetoothDetectorService");
	 }

	 @Override public void onCreate()
	 {
		 super.onCreate();
		 MyDebuggingClass.SetDebugLevel(3);
		 MyDebuggingClass.LogMessage("BluetoothDetectorService", "onCreate");
		 // The flag is created before SetupMediaPlayer installs the listeners that write it.
		 // mHandler is created there too, so it belongs to the thread that runs onCreate.
		 maIsAudioPlaying = new AtomicBoolean(false);
		 mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 SetupMediaPlayer();
	 }
	 
	 // Will be called asynchronously by Android
	 @Override protected void onHandleIntent(Intent intent)
	 {
		 // The action string alone selects the branch below, and each comparison is an equals on
		 // it.
		 String strAction = intent.getAction();
		 
		  MyDebuggingClass.LogMessage("onHandleIntent", "EV: " + strAction);

		//power is connected or disconnected
		  if  ( strAction.equals(Intent.ACTION_POWER_CONNECTED) || strAction.equals(Intent.ACTION_POWER_DISCONNECTED) )
		  {
			  // Defaults to true, so power events are announced until the preference is switched
			  // off.
			  boolean enableNotifyPowerEvents = mSharedPrefs.getBoolean(this.getString(R.string.enable_notify_power_events_key), true);
			  if (enableNotifyPowerEvents == true)
			  {
				  if  ( strAction.equals(Intent.ACTION_POWER_CONNECTED) )
				  {
						MyDebuggingClass.LogMessage("BluetoothDetectorService", "power charge connected");
						// Order matters: focus and the speaker are set up before PlaySoundNew
						// starts playback, and HandleMediaPlay then sets the flag and starts the
						// monitor. A null URI makes PlaySoundNew play the raw resource.
						SetupMediaPlayOutputPath();
						PlaySoundNew(R.raw.insert_norm, null);
						HandleMediaPlay();
						
						ShowToastMsg("Charge power is ON");
				  }
				  else if  ( strAction.equals(Intent.ACTION_POWER_DISCONNECTED) )
				  {
						MyDebuggingClass.LogMessage("BluetoothDetectorService", "power charge DISconnected");
						SetupMediaPlayOutputPath();
						PlaySoundNew(R.raw.eject_norm, null);
						HandleMediaPlay();
						
						ShowToastMsg("Charge power is OFF!!!");						
				  }
			  }
		  }
		  else if (strAction.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
		  {
		  	int newConnectionState;
		  	
		  	// A missing extra defaults to STATE_DISCONNECTED, so it is
		  	// handled as a disconnect. Connecting and disconnecting states match neither branch
		  	// and produce no sound or toast.
		  	newConnectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
		  	  
		  	if (newConnectionState == BluetoothAdapter.STATE_CONNECTED)
		  	{
				 MyDebuggingClass.LogMessage(1, "BluetoothDetectorService", "Bluetooth Connected");

		  	  	// Built from the connect preference keys, with insert_pitch as a resource. If the
		  	  	// URI it returns is non-null, PlaySoundNew plays that URI; otherwise it plays the
		  	  	// resource id.
		  	  	SoundKeysHandler soundKeysHandler = new SoundKeysHandler(this, mSharedPrefs, R.string.enable_sound_on_connect_key,
						   R.string.enable_default_sound_on_connect_key, R.raw.insert_pitch,
						   R.string.ringtone_alternate_connect_key);
				if (soundKeysHandler.IsSoundEnabled() == true)
				{
					SetupMediaPlayOutputPath();
					PlaySoundNew(soundKeysHandler.GetRingtoneId(), soundKeysHandler.GetRingtoneUri());
					HandleMediaPlay();
				}

				// The toast is shown whether or not the sound is enabled.
				ShowToastMsg("Bluetooth Connected");
		  	}
		  	else if (newConnectionState == BluetoothAdapter.STATE_DISCONNECTED)
		  	{
		  		MyDebuggingClass.LogMessage(1, "BluetoothDetectorService", "Bluetooth DISconnected");
			  	  	
				// The same pattern as the connect case, using the disconnect keys and eject_pitch.
				SoundKeysHandler soundKeysHandler = new SoundKeysHandler(this, mSharedPrefs, R.string.enable_sound_on_disconnect_key,
							R.string.enable_default_sound_on_disconnect_key, R.raw.eject_pitch,
						    R.string.ringtone_alternate_disconnect_key);
				if (soundKeysHandler.IsSoundEnabled() == true)
				{
					SetupMediaPlayOutputPath();
					PlaySoundNew(soundKeysHandler.GetRingtoneId(), soundKeysHandler.GetRingtoneUri());
					HandleMediaPlay();
				}
				
				ShowToastMsg("Bluetooth Disconnected");
		  	}
		  }
		  else if (strAction.equals(Intent.ACTION_BOOT_COMPLETED))  
		  {
			   // Defaults to false, so without a stored preference the boot branch disables the
			   // receiver.
			   boolean enableOnBoot = mSharedPrefs.getBoolean(this.getString(R.string.enable_auto_start_on_boot_key), false);
			   MyDebuggingClass.LogMessage("BluetoothDetectorService", "BOOT_COMPLETED - enableOnBoot=" + enableOnBoot);
			   
			    if (!enableOnBoot)
			    {
			    	// auto start is off: disable the receiver and store the status
		            PackageManager pm = this.getPackageManager();
		            // Disabling the receiver component stops later broadcasts from being forwarded
		            // to this service. DONT_KILL_APP keeps the running process alive.
		            ComponentName compName =
		                    new ComponentName(getApplicationContext(), 
		                            BluetoothDetectorBroadcastReceiver.class);
		            pm.setComponentEnabledSetting(
		                    compName,
		                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		                    PackageManager.DONT_KILL_APP);
		            
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BluetoothDetectorService.this);
					Editor editor = sharedPrefs.edit();
					// Records the disabled state under "current_status_key". commit writes it
					// synchronously, before the intent finishes.
					editor.putBoolean("current_status_key", false);
					editor.commit();
			    }		   
		  }
		  else
		  {
			  MyDebuggingClass.LogMessage("BluetoothDetectorService - unknown", strAction);
			  // Any other action takes the PlaySound path, which uses its own player and
			  // HandleAudioPathOutput instead of the shared player.
			  PlaySound(R.raw.beep_sound);
			  
			  ShowToastMsg("BT OTHER Event: " + strAction);
		  }
	 }

	  /**
	   * onHandleIntent runs on the worker thread, so the toast is posted to mHandler, which was
	   * created on the thread that ran onCreate.
	   */
	  private void ShowToastMsg(final String message)
	  {
			mHandler.post(new Runnable()
	  	    {
	        	public void run() {
		  			Toast.makeText(BluetoothDetectorService.this, message, Toast.LENGTH_LONG).show();     
	          }
	  	    });
	  }
	  
	  /**
	   * The same as the string overload, but it takes a string resource id.
	   */
	  private void ShowToastMsg(final int message)
	  {
			mHandler.post(new Runnable()
	  	    {
	        	public void run() {
		  			Toast.makeText(BluetoothDetectorService.this, message, Toast.LENGTH_LONG).show();     
	          }
	  	    });
	  }
	  
	private void SetupMediaPlayer()
	{
			// Set up the handler, the audio manager and the media player with its listeners
			mHandler = new Handler();

			mAudioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			mAFChangeListener = new OnAudioFocusChangeListener()
			{
				
				public void onAudioFocusChange(int focusChange)
				{
					 // Only a permanent loss gives up the focus. Gain and the transient losses do
					 // nothing.
					 switch (focusChange)
					 {
						 case AudioManager.AUDIOFOCUS_GAIN:
						        break;
						 case AudioManager.AUDIOFOCUS_LOSS:
						     mAudioManager.abandonAudioFocus(mAFChangeListener);
						 case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						 case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							 ;
				    default:
						     break;
					 }
				}
			     
				};	//end of focus change listener

			mMediaPlayer = new MediaPlayer(); 
			
			// Returning true marks the error as handled, so the completion listener is not called
			// as well. After reset the player is back in Idle, ready for the next setDataSource.
			mMediaPlayer.setOnErrorListener(new OnErrorListener()
			{
				 public boolean onError(MediaPlayer mediaplayer, int what, int extra)
				 {
					 MyDebuggingClass.LogMessage("MediaPlayer - Error","onError occurred while playing audio.");
					 mediaplayer.stop();
					 mediaplayer.reset();
					 
					 // Clearing the flag makes the monitor thread run its exit branch at its next
					 // check.
					 HandleMediaPlayStop(false);
					 
					 return true;
				 }
			 });
		        
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener()
			{
		            public void onCompletion(MediaPlayer mp)
		            {
		            		MyDebuggingClass.LogMessage("MediaPlayer","onCompletion completed nicely");
		            		// Playback ended normally, so focus is released right away. reset
		            		// returns the shared player to Idle, ready for the next intent's
		            		// sound.
		            		mAudioManager.abandonAudioFocus(mAFChangeListener);
		            		
		            		mp.stop();
		            		mp.reset();
		            		HandleMediaPlayStop(true);
		            }
		        });
		 
		    mMediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener()
		    {
				public void onSeekComplete(MediaPlayer mp)
	            {	
	            	MyDebuggingClass.LogMessage("MediaPlayer","setOnSeekCompleteListener nicely?!?!?");
	            	mp.stop();
	            	mp.reset();
	            	HandleMediaPlayStop(true);
				}
				
			});
	}
	
	/**
	 * Only clears the shared flag. The monitor thread does the audio restore, and inFinishOk is
	 * only logged.
	 */
	private void HandleMediaPlayStop(boolean inFinishOk)
	{
	            	MyDebuggingClass.LogMessage("HandleMediaPlayStop","finishOk=" + Boolean.toString(inFinishOk));
	            	
	            	maIsAudioPlaying.set(false);
	}
	
	private void SetupMediaPlayOutputPath()
	{
		int iAudioResult;
		
		// request transient audio focus from the OS before playing
		iAudioResult = mAudioManager.requestAudioFocus(mAFChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		MyDebuggingClass.LogMessage("SetupMediaPlayOutputPath","focus=" + Integer.toString(iAudioResult));
		
		// The snapshot is taken after requesting focus and before the speaker is forced on. The
		// stolen-by-Bluetooth flag is reset for each playback.
		miOrigPhoneAudioMode = mAudioManager.getMode();
		mbOrigIsSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
		mbOrigIsMusicActive = mAudioManager.isMusicActive();
		mbOrigIsBluetoothScoOn = mAudioManager.isBluetoothScoOn();
		mbIsBluetoothStoleSpeaker = false;
		
		mbForceSpeakerActivated = false;
		// Example: if the speaker was off, the flag becomes true, the speaker is on during
		// playback and off afterwards. If the speaker was already on, the flag stays false and the
		// speaker is left on.
		if (mbOrigIsSpeakerphoneOn == false)
			mbForceSpeakerActivated = true;
		
        MyDebuggingClass.LogMessage("SetupMediaPlayOutputPath", ""
        		+ " miOrigPhoneAudioMode:" + Integer.toString(miOrigPhoneAudioMode)
        		+ " mbOrigIsSpeakerphoneOn:" + Boolean.toString(mbOrigIsSpeakerphoneOn)
	    		+ " mbOrigIsMusicActive:" + Boolean.toString(mbOrigIsMusicActive)
	    		+ " mbOrigIsBluetoothScoOn:" + Boolean.toString(mbOrigIsBluetoothScoOn)
		    	+ " mbForceSpeakerActivated:" + Boolean.toString(mbForceSpeakerActivated)
        		);
        
		// Both branches turn the speakerphone on. With the flag set, the monitor's exit turns it
		// back off.
		if (mbForceSpeakerActivated)
		{
			//Case1: speaker is off... just turn it on
			mAudioManager.setSpeakerphoneOn(true); 
		}
		else
		{
			//Case2: speaker is already ON... turn it on again
			MyDebuggingClass.LogMessage("SetupMediaPlayOutputPath","CASE 2");
			mAudioManager.setSpeakerphoneOn(true); 
		}
	}
	
	private void HandleMediaPlay()
	{	
		// Polls the audio path about every 10 ms while the flag is true, and puts the speakerphone
		// back on whenever something else turns it off.
		final Thread myThread = new Thread(new Runnable()
        {
			 public void run()
			 {
				 int i=0;
				 
				 try
			     {
					 while (true)
					 {
						 // Exit branch: gives up the audio focus, turns the speakerphone back off
						 // if playback turned it on, then stops and resets the shared player. SCO
						 // is turned on if it was on before playback, or was on when the speaker
						 // was taken.
						 if (maIsAudioPlaying.get() == false)
						 {
							 mAudioManager.abandonAudioFocus(mAFChangeListener);
							 if (mbForceSpeakerActivated)
								 mAudioManager.setSpeakerphoneOn(false);
							 
	            			mMediaPlayer.stop();
	            			mMediaPlayer.reset();
							 
							 MyDebuggingClass.LogMessage("HandleAudioPathOutput","loop ended: stolen="+Boolean.toString(mbIsSpeakerphoneStolen)
									 	 + " force="+Boolean.toString(mbForceSpeakerActivated));
							 
							 if (mbOrigIsBluetoothScoOn || mbIsBluetoothStoleSpeaker)
								 mAudioManager.setBluetoothScoOn(true);
							 
							 break;
						 }
						 
						 // An interrupt during the sleep goes to the Throwable handler, which
						 // skips the restore in the exit branch.
						 Thread.sleep(10);
						 
						 boolean isSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
						 boolean isBluetoothScoOn = mAudioManager.isBluetoothScoOn();
						 
						 // The speaker was turned off during playback, so it is re-enabled. If SCO
						 // was on at that moment, that is recorded for the exit branch.
						 if (isSpeakerPhoneOn == false)
						 {
							 // spkr was stolen to BT probably
							 MyDebuggingClass.LogMessage("HandleMediaPlay - Thread: spkr stolen to BT probably","isSpeakerPhoneOn:"
									 + Boolean.toString(isSpeakerPhoneOn) + " mbIsBluetoothScoOn:" + Boolean.toString(isBluetoothScoOn));
							 
							 if (isBluetoothScoOn)
								 mbIsBluetoothStoleSpeaker = true;
							 
							 mbIsSpeakerphoneStolen = true;
							 mAudioManager.setSpeakerphoneOn(true); 
						 }
						 
						 // stop monitoring after a bounded number of iterations
						 i++;
						 // i counts the loop passes. On the 302nd pass i reaches 302, the flag is
						 // cleared, and the next pass runs the exit branch. That takes about 3 s
						 // plus polling overhead, so a longer sound is stopped by the exit branch
						 // even if it is still playing.
						 if (i > 301)  	//about 3 seconds at 10 ms per loop
							 maIsAudioPlaying.set(false);
					 }
				 }
	             catch(java.lang.Throwable ex)
	             {
	            	 MyDebuggingClass.LogMessage("ForceSpeakerWhilePlaying", "thread thrown");
	             }
	        }
	  });	//end of new thread - MediaPlay-Manage BT output
			
	  // The flag is set before the thread starts, so the thread's first check does not take the
	  // exit branch at once.
	  maIsAudioPlaying.set(true);
	  myThread.start();
	}
	
	// Bail out if there is no sound to play
	private void PlaySoundNew(int inSoundId, Uri inStandardRingtone)
	{
		// The descriptor stays null on the URI path, and the try block below uses that to pick
		// between the two setDataSource calls.
		AssetFileDescriptor afd = null;
		
		//if ringtone is null, play the raw resource
		if (inStandardRingtone == null)
		{
			MyDebuggingClass.LogMessage("PlaySoundNew","id ONLY=" + Integer.toString(inSoundId));
			
			// Returning here, or on a null descriptor, leaves the player idle. The caller still
			// runs HandleMediaPlay, whose monitor then ends only after its iteration limit.
			if (inSoundId == 0)
				return;
			
			afd = getResources().openRawResourceFd(inSoundId);
			if (afd == null)
				return;
		}
		else
		{
			MyDebuggingClass.LogMessage("PlaySoundNew","id="+Integer.toString(inSoundId)+" uri=" + inStandardRingtone.toString());
		}
		
		try
		{
			if (afd != null)
			{
				// The offset and length are needed because a raw resource is a slice of the
				// package file, not a file of its own.
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				
			}
			else
			{
				MyDebuggingClass.LogMessage(3, "PlaySoundNew - ringtone", inStandardRingtone.toString());
				mMediaPlayer.setDataSource(getBaseContext(), inStandardRingtone);
			}
			
			// The stream type has to be set before prepare. prepare is synchronous and blocks the
			// worker thread until the source is ready.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mMediaPlayer.prepare();
			
			MyDebuggingClass.LogMessage(3, "PlaySoundNew", "values: " + Boolean.toString(mMediaPlayer.isLooping()) + ", " + Integer.toString(mMediaPlayer.getDuration())
					+ ", audiomode="+Integer.toString(mAudioManager.getMode()));
			mMediaPlayer.start();
			
		}
		catch (Exception ex)
		{
			// Failures are only logged, and the descriptor closed. HandleMediaPlay still runs
			// afterwards, and its exit branch reset() returns the player to Idle.
			MyDebuggingClass.LogMessage("PlaySoundNew", "ooopsi catch" + ex.toString());
			try
			{
				if (afd != null)
					afd.close();
			}
			catch (java.io.IOException exClose) {}
		}
	}
	
	/**
	 * Used by the PlaySound path. true records the audio state, forces the speaker on if it was
	 * off, sets the flag and starts a monitor with no iteration limit. false only clears the flag.
	 */
	private void HandleAudioPathOutput(boolean inStartPlaying)
	{
		if (inStartPlaying)
		{
			miOrigPhoneAudioMode = mAudioManager.getMode();
			mbOrigIsSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
			mbOrigIsMusicActive = mAudioManager.isMusicActive();
			// SCO is recorded as off here instead of being read from the audio manager.
			mbOrigIsBluetoothScoOn = false;

			mbForceSpeakerActivated = false;
			if (mbOrigIsSpeakerphoneOn == false)
				mbForceSpeakerActivated = true;
			
            MyDebuggingClass.LogMessage("HandleAudioPathOutput - isStarting", ""
            		+ " miOrigPhoneAudioMode:" + Integer.toString(miOrigPhoneAudioMode)
            		+ " mbOrigIsSpeakerphoneOn:" + Boolean.toString(mbOrigIsSpeakerphoneOn)
		    		+ " mbOrigIsMusicActive:" + Boolean.toString(mbOrigIsMusicActive)
		    		+ " mbOrigIsBluetoothScoOn:" + Boolean.toString(mbOrigIsBluetoothScoOn)
			    	+ " mbForceSpeakerActivated:" + Boolean.toString(mbForceSpeakerActivated)
            		);
            
			if (mbForceSpeakerActivated)
				mAudioManager.setSpeakerphoneOn(true); 
			
            final Thread myThread = new Thread(new Runnable()
            {
			   public void run()
			   {
			    	 try
			         {
						// Runs until a PlaySound listener calls this method with false. Unlike
						// HandleMediaPlay, it never clears the flag itself.
						while (maIsAudioPlaying.get())
			      		 	{
								   Thread.sleep(10);
								   
								   boolean isSpeakerPhone_on = mAudioManager.isSpeakerphoneOn();
								   boolean isBluetoothScoOn = mAudioManager.isBluetoothScoOn();
								   
								   if (isSpeakerPhone_on == false)
								   {
									   // spkr was stolen to BT probably
									   MyDebuggingClass.LogMessage("HandleAudioPathOutput - Thread: spkr stolen to BT probably","isSpeakerPhone_on:"
											   + Boolean.toString(isSpeakerPhone_on) + " mbIsBluetoothScoOn:" + Boolean.toString(isBluetoothScoOn));
									   
									   mbIsSpeakerphoneStolen = true;
									   mAudioManager.setSpeakerphoneOn(true); 
								   }
			      		 	}
			      		
			      		MyDebuggingClass.LogMessage("HandleAudioPathOutput","loop ended: stolen="+Boolean.toString(mbIsSpeakerphoneStolen)
							 	+ " force="+Boolean.toString(mbForceSpeakerActivated));
			      		
			      		// On exit the speaker is turned off and SCO turned on, whatever their
			      		// original states and the force flag were.
			      		mAudioManager.setSpeakerphoneOn(false); 
			      		mAudioManager.setBluetoothScoOn(true);	 
			      	} 
			        catch(java.lang.Throwable ex)
			        {
			        	MyDebuggingClass.LogMessage("ForceSpeakerWhilePlaying", "thread thrown");
			        }
			    }
			  });
            
            	// Set before the thread starts, so that the loop condition is already true on its
            	// first check.
            	maIsAudioPlaying.set(true);
            	myThread.start( );
		}
		else
		{
			MyDebuggingClass.LogMessage("HandleAudioPathOutput","Audio STOP"); 
			maIsAudioPlaying.set(false);
	     }
	}
	
	private void PlaySound(final int soundId)
	{
			// The whole sequence runs on mHandler's thread: the path setup, then a fresh player.
			// Its listeners call HandleAudioPathOutput(false) to end the monitor.
			mHandler.post(new Runnable()
	  	    {
	  	        public void run()
	  	        {
	  				HandleAudioPathOutput(true);
	  	    		
	        			// A player of its own, released by its listeners on completion or error.
	        			// The shared mMediaPlayer stays for PlaySoundNew and HandleMediaPlay.
	        			MediaPlayer player = new MediaPlayer();	//but don't call prepare until everything else is set.
	        			
	        			player.setOnErrorListener(new OnErrorListener()
	        			{
	        				 public boolean onError(MediaPlayer mediaplayer, int what, int extra)
	        				 {
	        					 MyDebuggingClass.LogMessage("PlaySound","onError occurred while playing audio.");
	        					 mediaplayer.stop();
	        					 // release frees this player for good, because it is never reused.
	        					 mediaplayer.release();
	        					 
	        					 HandleAudioPathOutput(false);
	        					 
	        					 return true;
	        				 }
	        			 });
	        			
	            	    player.setOnCompletionListener(new OnCompletionListener()
	            	    {
	            	          public void onCompletion(MediaPlayer mp)
	            	          {
	            	                MyDebuggingClass.LogMessage("PlaySound","onCompletion completed nicely");

	            	                mp.stop();
	            	                mp.release();
	            	                
	            	                HandleAudioPathOutput(false);
	            	          }
	            	    });
	            	    
	            	    AssetFileDescriptor afd = getResources().openRawResourceFd(soundId);
	        			if (afd != null)
	        			{
	        				// State: Initialized
	        				try
	        				{
	        					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        					afd.close();
	        					
	        					// State: Prepared
	        					player.prepare();
	        					
	        					// State: Started
	        					player.start();

	        				}
	        				catch (Exception ex)
	        				{
	        					// Only logged. The player is not released and no listener runs, so
	        					// the flag is not cleared here.
	        					MyDebuggingClass.LogMessage("PlaySound","ooopsi catch");
	        				}
	        			}
	  	        }	//run
	  	    });		//Runnable
	  	  }
	
}
