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
 * Its name keeps it out of the plain "mvn test" run; the tests drive the jobs through its methods.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDetectorHost
{
	/** What the app did for one broadcast. */
	public static class Outcome
	{
		public String toast;
		public String sound;
		public boolean speakerphoneOn;
		public int receiverState;
		public Boolean currentStatus;

		@Override public String toString()
		{
			return "toast=" + toast + " sound=" + sound + " speakerphone=" + (speakerphoneOn ? "on" : "off")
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
	 * Sends the broadcast, runs the service for the intent the receiver forwarded until its sounds
	 * are over, and tells what came out.
	 */
	public static Outcome Deliver(Intent intent) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		final List<String> played = new ArrayList<String>();
		HookMediaPlayer(app.getResources(), played);
		int iToasts = ShadowToast.shownToastCount();
		Set<Thread> before = Thread.getAllStackTraces().keySet();

		// Android delivers nothing to a disabled receiver; Robolectric would, so it is checked here.
		if (pm.getComponentEnabledSetting(ReceiverComponent()) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
		{
			app.sendBroadcast(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent forwarded = shadowOf(app).getNextStartedService();
		if (forwarded != null)
		{
			ServiceController<BluetoothDetectorService> service =
					Robolectric.buildService(BluetoothDetectorService.class, forwarded).create().startCommand(0, 1);
			Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
			shadowOf(worker).idle();
			// Toasts and player callbacks run on the main thread; let the sounds play to their end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			service.destroy();
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
					thread.join(5000);
		}

		Outcome outcome = new Outcome();
		outcome.toast = ShadowToast.shownToastCount() > iToasts ? ShadowToast.getTextOfLatestToast() : null;
		outcome.sound = played.isEmpty() ? null : String.join(",", played);
		outcome.speakerphoneOn = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
		outcome.receiverState = pm.getComponentEnabledSetting(ReceiverComponent());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		outcome.currentStatus = prefs.contains("current_status_key") ? prefs.getBoolean("current_status_key", true) : null;
		return outcome;
	}

	/**
	 * Robolectric's player has no decoder: it is told how long each source plays, and each source is
	 * recorded by name, a raw resource by its offset in the resource package, a ringtone by its URI.
	 */
	private static void HookMediaPlayer(Resources res, final List<String> played) throws Exception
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
		DataSource.setFileDescriptorTransform((fd, offset) -> rawByOffset.getOrDefault(offset, "fd@" + offset));
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String strSource = ReflectionHelpers.getField(dataSource, "dataSource");
			played.add(strSource);
			// A ringtone outside the app is not read here; it is given one second.
			return new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(strSource, 1000), 0);
		});
	}
}
