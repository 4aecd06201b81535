package com.brivitix.android.bluetoothdetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start under Robolectric, which stands in for the device: it does Android's part for the app
 * and no more. It opens MainAboutActivity as the launcher does, then delivers each action of
 * -Devents (comma-separated, a Bluetooth connection state may follow as :N) the way
 * "am broadcast -n com.brivitix.android.bluetoothdetector/.BluetoothDetectorBroadcastReceiver -a ACTION"
 * does, starts the service with the intent the receiver forwarded, and prints what the app did.
 * Its name keeps it out of the plain "mvn test" run; the tests drive the app through its methods.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDetectorHost
{
	/** What the app did for one broadcast. */
	public static class Outcome
	{
		public String toast;
		public String sound;
		public boolean playedOnSpeaker;
		public boolean speakerphoneOn;
		public boolean focusHeld;
		public int receiverState;
		public Boolean currentStatus;

		@Override public String toString()
		{
			return "toast=" + toast + " sound=" + sound + (sound == null ? "" : playedOnSpeaker ? " (on the speaker)" : " (not on the speaker)")
					+ " speakerphone=" + (speakerphoneOn ? "on" : "off") + " focus=" + (focusHeld ? "held" : "free")
					+ " receiver=" + (receiverState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled")
					+ " current_status_key=" + (currentStatus == null ? "unset" : currentStatus);
		}
	}

	@Test
	public void Start() throws Exception
	{
		System.out.println("About: " + OpenAbout());
		for (String strEvent : System.getProperty("events", "").split(","))
		{
			if (strEvent.isEmpty())
				continue;
			String[] parts = strEvent.split(":");
			Intent intent = new Intent(parts[0]).setComponent(ReceiverComponent());
			if (parts.length > 1)
				intent.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.parseInt(parts[1]));
			System.out.println(strEvent + ": " + Deliver(intent));
		}
	}

	/** Opens the activity that the manifest names as the launcher's and returns its about text. */
	public static String OpenAbout() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		return ((TextView) activity.findViewById(R.id.aboutthis_text_id)).getText().toString();
	}

	public static ComponentName ReceiverComponent()
	{
		return new ComponentName(RuntimeEnvironment.getApplication(), BluetoothDetectorBroadcastReceiver.class);
	}

	/**
	 * Sends the broadcasts, runs one service instance for the intents the receiver forwarded, each
	 * until its sounds are over, and tells what came out.
	 */
	public static Outcome Deliver(Intent... intents) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		final List<String> played = new ArrayList<String>();
		final boolean[] onSpeaker = { true };
		HookMediaPlayer(app.getResources(), played, audioManager, onSpeaker);
		int iToasts = ShadowToast.shownToastCount();
		Set<Thread> before = Thread.getAllStackTraces().keySet();

		// Android delivers nothing to a disabled receiver; Robolectric would, so it is checked here.
		for (Intent intent : intents)
			if (pm.getComponentEnabledSetting(ReceiverComponent()) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
			{
				app.sendBroadcast(intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
		Intent forwarded = shadowOf(app).getNextStartedService();
		if (forwarded != null)
		{
			ServiceController<BluetoothDetectorService> service = Robolectric.buildService(BluetoothDetectorService.class, forwarded).create();
			Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
			for (int startId = 1; forwarded != null; forwarded = shadowOf(app).getNextStartedService(), startId++)
			{
				service.withIntent(forwarded).startCommand(0, startId);
				shadowOf(worker).idle();
				// Toasts and player callbacks run on the main thread; let the sounds play to their end.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			}
			service.destroy();
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
					thread.join(5000);
		}

		Outcome outcome = new Outcome();
		outcome.toast = ShadowToast.shownToastCount() > iToasts ? ShadowToast.getTextOfLatestToast() : null;
		outcome.sound = played.isEmpty() ? null : String.join(",", played);
		outcome.playedOnSpeaker = onSpeaker[0];
		outcome.speakerphoneOn = audioManager.isSpeakerphoneOn();
		ShadowAudioManager.AudioFocusRequest focus = shadowOf(audioManager).getLastAudioFocusRequest();
		outcome.focusHeld = focus != null && shadowOf(audioManager).getLastAbandonedAudioFocusListener() != focus.listener;
		outcome.receiverState = pm.getComponentEnabledSetting(ReceiverComponent());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		outcome.currentStatus = prefs.contains("current_status_key") ? prefs.getBoolean("current_status_key", true) : null;
		return outcome;
	}

	/**
	 * Robolectric's player has no decoder: it is told how long each source plays, and each source is
	 * recorded by name, a raw resource by its offset in the resource package, a ringtone by its URI,
	 * and whether the speakerphone was on as each was set.
	 */
	private static void HookMediaPlayer(Resources res, final List<String> played, final AudioManager audioManager, final boolean[] onSpeaker) throws Exception
	{
		final Map<Long, String> rawByOffset = new HashMap<Long, String>();
		final Map<String, Integer> durations = new HashMap<String, Integer>();
		for (Field raw : R.raw.class.getFields())
		{
			String strName = raw.getName();
			int id = raw.getInt(null);
			AssetFileDescriptor afd = res.openRawResourceFd(id);
			rawByOffset.put(afd.getStartOffset(), "raw/" + strName);
			afd.close();
			AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(res.openRawResource(id)));
			durations.put("raw/" + strName, (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()));
			audio.close();
		}
		// As on Android, a call in a state that does not take it fails instead of passing silently.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		DataSource.setFileDescriptorTransform((fd, offset) -> rawByOffset.getOrDefault(offset, "fd@" + offset));
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String strSource = ReflectionHelpers.getField(dataSource, "dataSource");
			played.add(strSource);
			onSpeaker[0] &= audioManager.isSpeakerphoneOn();
			// A ringtone outside the app is not read here; it is given one second.
			return new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(strSource, 1000), 0);
		});
	}
}
