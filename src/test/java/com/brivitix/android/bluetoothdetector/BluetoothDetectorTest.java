/*
 * Runs every app event through the host's Deliver and OpenAbout, each test starting from a fresh
 * app with its own preferences. A test first writes any preference it needs with Store, then
 * delivers one or more broadcasts and checks the Outcome fields. Connection builds the Bluetooth
 * broadcast for a given state. A preference left unstored takes the app's default, so the tests
 * that store nothing show those defaults.
 */
package com.brivitix.android.bluetoothdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brivitix.android.bluetoothdetector.BluetoothDetectorHost.Deliver;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each event and the About screen from its start, through the host's methods, and the rules they rest on.
 * Broadcasts that the system sends are sent implicitly, so the manifest's intent filters count.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDetectorTest
{
	/**
	 * The connection state extra picks the case: connected and disconnected give their own sound
	 * and toast, while STATE_CONNECTING gives neither.
	 */
	private static Intent Connection(int state)
	{
		return new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state);
	}

	/**
	 * Only Boolean and String values are handled; any other type fails the String cast with a
	 * ClassCastException.
	 */
	private static void Store(String key, Object value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		// commit writes at once, so the app sees the value when Deliver runs right after.
		editor.commit();
	}

	@Test
	public void chargerConnectedPlaysInsertNormOnSpeakerAndToasts() throws Exception
	{
		// Deliver sends the broadcast, runs the service for the intent the receiver forwarded
		// until the sounds are over, and reads back the toast, the sounds and the audio state.
		BluetoothDetectorHost.Outcome outcome = Deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals("Charge power is ON", outcome.toast);
		assertEquals("raw/insert_norm", outcome.sound);
		// The host ANDs the speakerphone state each time a source is set, so true means it was on
		// for every sound played.
		assertTrue(outcome.playedOnSpeaker);
		// The speakerphone was off before, so it is off again once the sound is over.
		assertFalse(outcome.speakerphoneOn);
	}

	@Test
	public void chargerDisconnectedPlaysEjectNormAndToasts() throws Exception
	{
		BluetoothDetectorHost.Outcome outcome = Deliver(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals("Charge power is OFF!!!", outcome.toast);
		assertEquals("raw/eject_norm", outcome.sound);
	}

	@Test
	public void powerNotificationsSwitchedOffGiveNothing() throws Exception
	{
		// With this key false, the power event yields neither a toast nor a sound.
		Store("enable_notify_power_events_key", false);
		BluetoothDetectorHost.Outcome outcome = Deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertNull(outcome.toast);
		assertNull(outcome.sound);
	}

	@Test
	public void bluetoothConnectedPlaysInsertPitchAndToasts() throws Exception
	{
		BluetoothDetectorHost.Outcome outcome = Deliver(Connection(BluetoothAdapter.STATE_CONNECTED));
		assertEquals("Bluetooth Connected", outcome.toast);
		assertEquals("raw/insert_pitch", outcome.sound);
	}

	@Test
	public void bluetoothDisconnectedPlaysEjectPitchAndToasts() throws Exception
	{
		BluetoothDetectorHost.Outcome outcome = Deliver(Connection(BluetoothAdapter.STATE_DISCONNECTED));
		assertEquals("Bluetooth Disconnected", outcome.toast);
		assertEquals("raw/eject_pitch", outcome.sound);
	}

	// The sound rules of a Bluetooth connection
	@Test
	public void connectSoundSwitchedOffStillToasts() throws Exception
	{
		// Switching the sound off leaves the toast, since the toast does not depend on the sound
		// settings.
		Store("enable_sound_on_connect_key", false);
		BluetoothDetectorHost.Outcome outcome = Deliver(Connection(BluetoothAdapter.STATE_CONNECTED));
		assertEquals("Bluetooth Connected", outcome.toast);
		assertNull(outcome.sound);
	}

	@Test
	public void disconnectWithoutDefaultSoundPlaysStoredRingtone() throws Exception
	{
		Store("enable_default_sound_on_disconnect_key", false);
		// With the default sound off, SoundKeysHandler parses this string into a Uri, and the host
		// records a ringtone by its URI, so the sound equals the stored string.
		Store("ringtone_alternate_disconnect_key", "content://settings/system/notification_sound");
		assertEquals("content://settings/system/notification_sound", Deliver(Connection(BluetoothAdapter.STATE_DISCONNECTED)).sound);
	}

	@Test
	public void connectWithoutDefaultSoundOrRingtoneIsSilent() throws Exception
	{
		// No ringtone string is stored, so it reads as empty: no Uri is parsed and the raw id
		// stays 0, which means no sound.
		Store("enable_default_sound_on_connect_key", false);
		BluetoothDetectorHost.Outcome outcome = Deliver(Connection(BluetoothAdapter.STATE_CONNECTED));
		assertEquals("Bluetooth Connected", outcome.toast);
		assertNull(outcome.sound);
		// The audio focus taken for the sound is given up when no completion comes.
		assertFalse(outcome.focusHeld);
	}

	@Test
	public void connectingStateGivesNeitherSoundNorToast() throws Exception
	{
		BluetoothDetectorHost.Outcome outcome = Deliver(Connection(BluetoothAdapter.STATE_CONNECTING));
		assertNull(outcome.toast);
		assertNull(outcome.sound);
	}

	@Test
	public void bootWithAutoStartOffDisablesReceiverAndStoresStatus() throws Exception
	{
		BluetoothDetectorHost.Outcome outcome = Deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, outcome.receiverState);
		assertFalse(outcome.currentStatus);
	}

	@Test
	public void bootWithAutoStartOnChangesNothing() throws Exception
	{
		Store("enable_auto_start_on_boot_key", true);
		BluetoothDetectorHost.Outcome outcome = Deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// DEFAULT means the receiver setting was never changed, and a null status means the key
		// was never written.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, outcome.receiverState);
		assertNull(outcome.currentStatus);
	}

	// No intent filter takes another action, so it is sent to the receiver by name.
	@Test
	public void otherEventPlaysBeepAndToastsItsAction() throws Exception
	{
		// Setting the component delivers the intent to the receiver by name, as the host's Start
		// does for every event.
		Intent intent = new Intent("com.brivitix.test.OTHER").setComponent(BluetoothDetectorHost.ReceiverComponent());
		BluetoothDetectorHost.Outcome outcome = Deliver(intent);
		assertEquals("BT OTHER Event: com.brivitix.test.OTHER", outcome.toast);
		assertEquals("raw/beep_sound", outcome.sound);
	}

	@Test
	public void otherEventLeavesTheSharedPlayerForTheNextEvent() throws Exception
	{
		Intent other = new Intent("com.brivitix.test.OTHER").setComponent(BluetoothDetectorHost.ReceiverComponent());
		// Both intents go through one service instance as start ids 1 and 2, so the second sound
		// in the joined list shows that the player still works after the first event.
		assertEquals("raw/beep_sound,raw/insert_norm", Deliver(other, new Intent(Intent.ACTION_POWER_CONNECTED)).sound);
	}

	@Test
	public void launcherOpensAboutScreenWithItsText() throws Exception
	{
		// OpenAbout starts the activity that the manifest names for the launcher and returns the
		// text of its about view.
		assertTrue(BluetoothDetectorHost.OpenAbout().contains("This application developed by Acme Labs."));
	}
}
