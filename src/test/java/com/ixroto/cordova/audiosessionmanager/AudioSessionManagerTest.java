/*
 * Starts MainActivity under Robolectric so that Cordova creates the AudioSessionManager plugin,
 * then calls the plugin's execute as the bridge would and reads back what it sends. The tests
 * cover which devices it lists, switching and reporting routes and modes with their error codes,
 * and the route and interruption events sent to a registered callback. Headset, SCO and Bluetooth
 * link broadcasts are sent to the app and the main looper is run, so the plugin's receivers see
 * them before the next check. Each answer is awaited from a blocking queue with a timeout.
 */
package com.ixroto.cordova.audiosessionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.ixroto.omni.mobile.MainActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The plugin that Cordova made from config.xml when MainActivity started, called as the bridge
 * calls it for cordova.exec.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSessionManagerTest {
	/**
	 * The app context: its shadow grants permissions, and its package manager's shadow sets the
	 * telephony feature.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The system AudioManager, read directly and through its shadow for speakerphone, SCO, mode
	 * and focus state.
	 */
	private AudioManager audioManager;
	/**
	 * Set by startApp; listen reads its listener fields.
	 */
	private AudioSessionManager plugin;
	/**
	 * Kept so that a test can destroy the activity.
	 */
	private ActivityController<MainActivity> controller;

	/** Records what the plugin sends back, as the bridge would hand it to the web app. */
	static class Recorder extends CallbackContext {
		/**
		 * A thread-safe queue, since results may arrive on a thread other than the test's.
		 */
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

		Recorder() {
			// No web view is passed: sendPluginResult is overridden, so results never go to one.
			super("callback", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		JSONObject next(PluginResult.Status status) throws Exception {
			// Waits at most five seconds; on timeout result is null and the next line throws
			// NullPointerException.
			PluginResult result = results.poll(5, TimeUnit.SECONDS);
			// getStatus gives an ordinal, so the expected status is compared by its ordinal.
			assertEquals(status.ordinal(), result.getStatus());
			// Every result read this way carries a JSON object as its message.
			return new JSONObject(result.getMessage());
		}
	}

	@Before
	public void grantBluetooth() {
		// Granted before each test so the plugin's Bluetooth calls are allowed when it starts.
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH");
		audioManager = app.getSystemService(AudioManager.class);
	}

	private void startApp() {
		// setup takes the activity through create, start and resume, which loads the WebView and
		// its plugins.
		controller = Robolectric.buildActivity(MainActivity.class,
			new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
		MainActivity activity = controller.get();
		// Runs the work posted to the main looper during start.
		ShadowLooper.idleMainLooper();
		// The appView field is read by reflection; its plugin manager gives the instance Cordova
		// created, the same one the bridge calls.
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		plugin = (AudioSessionManager) appView.getPluginManager().getPlugin("AudioSessionManager");
	}

	private JSONObject call(PluginResult.Status status, String action, String... args) throws Exception {
		Recorder callback = new Recorder();
		// execute must return true, meaning the action is known; the answer comes through the
		// callback.
		assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
		return callback.next(status);
	}

	private String route() throws Exception {
		// getAudioRoute answers with a device name such as SPEAKER, unlike setAudioRoute, which
		// echoes its argument.
		return call(PluginResult.Status.OK, "getAudioRoute").getString("audioRoute");
	}

	private HashSet<String> devices() throws Exception {
		// Collected into a set, so the order of the devices doesn't matter.
		JSONArray devices = call(PluginResult.Status.OK, "enumerateDevices").getJSONArray("devices");
		HashSet<String> names = new HashSet<>();
		for (int i = 0; i < devices.length(); i++) {
			names.add(devices.getString(i));
		}
		return names;
	}

	private static HashSet<String> setOf(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	/** (Un)registrations answer nothing: wait until Cordova's thread pool has kept the expected listener. */
	private void listen(String action, Recorder callback, Supplier<CallbackContext> kept, CallbackContext expected)
		throws Exception {
		assertTrue(plugin.execute(action, new JSONArray(), callback));
		// Polls up to 500 times at 10 ms, five seconds in all, until the field holds the expected
		// listener or null. The loop just ends after that, so later assertions are what catch a
		// missing registration.
		for (int i = 0; i < 500 && kept.get() != expected; i++) {
			Thread.sleep(10);
		}
	}

	private static BluetoothDevice device(String address, int deviceClass) {
		// Remote devices come from the default adapter, so the shadow can set their class.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The BluetoothClass is built by reflection from the given device class constant.
		shadowOf(device).setBluetoothClass(
			ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
		return device;
	}

	private void broadcast(Intent intent) {
		// The plugin's receivers run on the main looper, so it is idled before any check.
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void enumerateDevicesListsSpeakerAndEarpieceWithTelephony() throws Exception {
		startApp();
		// Without the telephony feature only the speaker is listed.
		assertEquals(setOf("SPEAKER"), devices());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// A fresh start after enabling telephony lists the earpiece too.
		startApp();
		assertEquals(setOf("SPEAKER", "EARPIECE"), devices());
	}

	@Test
	public void setAudioRouteSwitchesAndEchoesAndRejectsUnknown() throws Exception {
		startApp();
		// The starting route is reported as EARPIECE, even though a start without telephony lists
		// no earpiece.
		assertEquals("EARPIECE", route());

		// setAudioRoute answers with the route name it was given, not the device.
		assertEquals("routeSpeaker", call(PluginResult.Status.OK, "setAudioRoute", "routeSpeaker").getString("audioRoute"));
		assertEquals("SPEAKER", route());
		assertTrue(audioManager.isSpeakerphoneOn());

		assertEquals("routeBluetooth", call(PluginResult.Status.OK, "setAudioRoute", "routeBluetooth").getString("audioRoute"));
		assertEquals("BLUETOOTH", route());
		// Switching to Bluetooth turns the speakerphone off and SCO on, with no Bluetooth device
		// listed.
		assertFalse(audioManager.isSpeakerphoneOn());
		assertTrue(audioManager.isBluetoothScoOn());

		// An unknown route gives an ERROR result with error_code 1 and leaves the route as it was.
		JSONObject error = call(PluginResult.Status.ERROR, "setAudioRoute", "routeCarKit");
		assertEquals(1, error.getInt("error_code"));
		assertEquals("BLUETOOTH", route());

		assertEquals("routeDefault", call(PluginResult.Status.OK, "setAudioRoute", "routeDefault").getString("audioRoute"));
		assertEquals("EARPIECE", route());
		// The default route ends SCO.
		assertFalse(audioManager.isBluetoothScoOn());

		// An unknown action makes execute return false.
		assertFalse(plugin.execute("setVolume", new JSONArray(), new Recorder()));
	}

	@Test
	public void setAudioModeSetsModeAndFocusAndRejectsUnknown() throws Exception {
		startApp();
		String[] modes = { "modeInCall", "modeRingtone", "modeMusic", "modeNotification", "modeNormal" };
		// The AudioManager modes expected for each entry of modes: music maps to normal and
		// notification to ringtone.
		int[] audioModes = { AudioManager.MODE_IN_COMMUNICATION, AudioManager.MODE_RINGTONE, AudioManager.MODE_NORMAL,
			AudioManager.MODE_RINGTONE, AudioManager.MODE_NORMAL };
		for (int i = 0; i < modes.length; i++) {
			assertEquals(modes[i], call(PluginResult.Status.OK, "setAudioMode", modes[i]).getString("audioMode"));
			assertEquals(modes[i], call(PluginResult.Status.OK, "getAudioMode").getString("audioMode"));
			assertEquals(audioModes[i], audioManager.getMode());
		}
		// The last request made is the transient one for modeNotification.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
			shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		// modeNormal holds no focus: it gave up the notification's request.
		assertEquals(shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest,
			shadowOf(audioManager).getLastAbandonedAudioFocusRequest());

		// An unknown mode gives error_code 2, and getAudioMode then reports modeInvalid.
		assertEquals(2, call(PluginResult.Status.ERROR, "setAudioMode", "modeSilent").getInt("error_code"));
		assertEquals("modeInvalid", call(PluginResult.Status.OK, "getAudioMode").getString("audioMode"));

		// A refused focus request also gives error_code 2.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertEquals(2, call(PluginResult.Status.ERROR, "setAudioMode", "modeInCall").getInt("error_code"));
	}

	@Test
	public void routeChangesReachRegisteredCallbackUntilUnregistered() throws Exception {
		startApp();
		Recorder listener = new Recorder();
		// Registering answers nothing, so listen waits for the plugin to store this callback.
		listen("registerRouteChangedEvents", listener, () -> plugin.routeChangedEventListener, listener);

		call(PluginResult.Status.OK, "setAudioRoute", "routeSpeaker");
		PluginResult event = listener.results.poll(5, TimeUnit.SECONDS);
		assertEquals("SPEAKER", new JSONObject(event.getMessage()).getString("newAudioRoute"));
		// keepCallback is true, so the one callback can receive later events.
		assertTrue(event.getKeepCallback());

		// Unregistering clears the stored listener to null.
		listen("unRegisterRouteChangedEvents", new Recorder(), () -> plugin.routeChangedEventListener, null);
		call(PluginResult.Status.OK, "setAudioRoute", "routeDefault");
		// After unregistering, a route change sends nothing to the old callback.
		assertTrue(listener.results.isEmpty());
	}

	@Test
	public void focusChangesReachRegisteredCallbackUntilUnregistered() throws Exception {
		startApp();
		Recorder listener = new Recorder();
		listen("registerInterruptionEvents", listener, () -> plugin.interruptionEventListener, listener);
		call(PluginResult.Status.OK, "setAudioMode", "modeInCall");
		// The focus listener the plugin passed with its modeInCall request, called here directly
		// as the system would call it.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		PluginResult event = listener.results.poll(5, TimeUnit.SECONDS);
		// Focus codes are reported by their constant name.
		assertEquals("AUDIOFOCUS_LOSS_TRANSIENT", new JSONObject(event.getMessage()).getString("interruptionType"));
		assertTrue(event.getKeepCallback());
		focus.onAudioFocusChange(12345);
		// A code with no known name is reported as AUDIOFOCUS_INVALID.
		assertEquals("AUDIOFOCUS_INVALID", listener.next(PluginResult.Status.OK).getString("interruptionType"));

		listen("unRegisterInterruptionEvents", new Recorder(), () -> plugin.interruptionEventListener, null);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(listener.results.isEmpty());
	}

	@Test
	public void headsetPlugReplacesEarpieceAndUnplugRestoresIt() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		startApp();
		Recorder listener = new Recorder();
		listen("registerRouteChangedEvents", listener, () -> plugin.routeChangedEventListener, listener);

		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// A plugged headset replaces the earpiece in the list.
		assertEquals(setOf("SPEAKER", "WIRED_HEADSET"), devices());
		assertEquals("WIRED_HEADSET", route());
		// The plugged headset becomes the route and is sent as an event.
		assertEquals("WIRED_HEADSET", listener.next(PluginResult.Status.OK).getString("newAudioRoute"));
		call(PluginResult.Status.OK, "setAudioRoute", "routeDefault");
		// While a headset is in, the default route stays WIRED_HEADSET.
		assertEquals("WIRED_HEADSET", route());

		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals(setOf("SPEAKER", "EARPIECE"), devices());
		// Unplugging brings the earpiece back as both device and route.
		assertEquals("EARPIECE", route());

		// Only an active earpiece gives way to the headset.
		call(PluginResult.Status.OK, "setAudioRoute", "routeSpeaker");
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals("SPEAKER", route());
	}

	@Test
	public void bluetoothScoAndAclBroadcastsChangeAvailability() throws Exception {
		startApp();
		Recorder listener = new Recorder();
		listen("registerRouteChangedEvents", listener, () -> plugin.routeChangedEventListener, listener);
		// A connected SCO link lists Bluetooth but doesn't switch the route.
		broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
			.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		assertEquals(setOf("SPEAKER", "BLUETOOTH"), devices());
		assertEquals("EARPIECE", route());

		call(PluginResult.Status.OK, "setAudioRoute", "routeBluetooth");
		// Drops the event from the switch, so the next one read is the disconnect's.
		listener.results.clear();
		broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
			.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		assertEquals(setOf("SPEAKER"), devices());
		// Without earpiece or headset the route falls back to the speaker.
		assertEquals("SPEAKER", route());
		assertEquals("SPEAKER", listener.next(PluginResult.Status.OK).getString("newAudioRoute"));

		// A connecting link is reported to the web app as the Bluetooth route.
		broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
			.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
		assertEquals("BLUETOOTH", listener.next(PluginResult.Status.OK).getString("newAudioRoute"));

		// Only an audio device's link changes the routes: a keyboard's is ignored.
		BluetoothDevice keyboard = device("00:11:22:33:44:01", BluetoothClass.Device.PERIPHERAL_KEYBOARD);
		BluetoothDevice headset = device("00:11:22:33:44:02", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, keyboard));
		// The earlier connecting state was reported as a route but added no device, and the
		// keyboard's link adds none either.
		assertEquals(setOf("SPEAKER"), devices());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		assertEquals(setOf("SPEAKER", "BLUETOOTH"), devices());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, keyboard));
		assertEquals(setOf("SPEAKER", "BLUETOOTH"), devices());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		// Only the headset's disconnect removes Bluetooth again.
		assertEquals(setOf("SPEAKER"), devices());
	}

	@Test
	public void withoutBluetoothThePluginStartsAndStops() throws Exception {
		// Set before start: the plugin must start and list devices with no adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startApp();
		assertEquals(setOf("SPEAKER"), devices());
		// Destroying the activity runs the plugin's teardown without Bluetooth; the test passes if
		// it completes.
		controller.destroy();
	}

	@Test
	public void headsetProxyWithConnectedDeviceAddsBluetooth() throws Exception {
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		// A headset profile proxy that reports one connected device, set up before the app starts.
		shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
		startApp();
		// Idles again so that anything posted while the proxy connected has run.
		ShadowLooper.idleMainLooper();

		// A device connected on the headset profile makes Bluetooth listed from start.
		assertEquals(setOf("SPEAKER", "BLUETOOTH"), devices());
	}
}
