/*
 * Starts MainActivity under Robolectric with launcher intents, on their own or with the extras
 * that push-notification handling adds, and checks what the activity does with them. The tests
 * cover the URL loaded into the WebView and saved as the default, starting in the background, and
 * the local broadcasts for window focus and night mode. They also cover the incoming call dialog
 * with its wake flags, timeout and hide broadcast, and when posted notifications are cleared. Each
 * start idles the main looper so posted work finishes before the checks.
 */
package com.ixroto.omni.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String DEFAULT_URL = "file:///android_asset/www/index.html";
	/**
	 * The four window flags that wake and unlock the screen for a call; checks mask with them to
	 * see all four set or none.
	 */
	private static final int WAKE_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Intents caught by listenLocally, in arrival order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void grantBluetooth() {
		// Granted before each test, as the audio plugin starts with the activity.
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH");
	}

	private Intent launcher() {
		// A plain launcher start; the call tests add notification extras to it.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
	}

	private ActivityController<MainActivity> start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private String loadedUrl(MainActivity activity) {
		// The view with id 100 is taken as the WebView; its shadow records the last URL loaded.
		return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
	}

	private void listenLocally(String action) {
		// Local broadcasts reach only receivers registered with LocalBroadcastManager, so the test
		// registers there too.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(action));
	}

	private Intent callIntent(String callerName) throws Exception {
		// The time is now, so the call is fresh, and the session id differs per caller, so two
		// calls are distinct.
		JSONObject message = new JSONObject()
			.put("eventType", "INCOMING_CALL")
			.put("time", System.currentTimeMillis())
			.put("sessionParams", new JSONObject().put("sessionData", "session-" + callerName))
			.put("callNotificationParams", new JSONObject()
				.put("callerDisplayNumber", "5551234@10.0.0.1").put("callerName", callerName));
		// startedByActionHandler and shouldShowFragment ask for the call screen; the payload uses
		// the key that NotificationManager reads.
		return launcher()
			.putExtra("fcm.notification.startedByActionHandler", true)
			.putExtra("fcm.notification.shouldShowFragment", true)
			.putExtra("fcm.notification.payload", new JSONObject().put("notificationMessage", message).toString());
	}

	private DialogFragment shownFragment(MainActivity activity) {
		List<Fragment> fragments = activity.getFragmentManager().getFragments();
		// The call screen is expected as the first fragment, or null when none is attached.
		return fragments.isEmpty() ? null : (DialogFragment) fragments.get(0);
	}

	private String shownText(DialogFragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void launchLoadsDefaultUrlWithPluginAndSavesIt() {
		MainActivity activity = start(launcher()).get();

		assertEquals(DEFAULT_URL, loadedUrl(activity));
		// config.xml starts the audio plugin with the WebView: its headset receiver is already up.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
			.anyMatch(receiver -> receiver.getIntentFilter().hasAction(Intent.ACTION_HEADSET_PLUG)));
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		assertNotNull(appView.getPluginManager().getPlugin("AudioSessionManager"));
		// The launch URL is saved under defaultLaunchUrl on start.
		assertEquals(DEFAULT_URL, app.getSharedPreferences("CustomLaunchUrl", Context.MODE_PRIVATE)
			.getString("defaultLaunchUrl", null));
		// The task stays in front without cdvStartInBackground.
		assertFalse(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void storedCustomUrlIsLoadedInstead() {
		// commit writes synchronously, so the custom URL is stored before the activity reads it.
		app.getSharedPreferences("CustomLaunchUrl", Context.MODE_PRIVATE).edit()
			.putString("customLaunchUrl", "https://omni.example/app").commit();

		MainActivity activity = start(launcher()).get();

		assertEquals("https://omni.example/app", loadedUrl(activity));
		// The default URL is still saved when a custom one is loaded.
		assertEquals(DEFAULT_URL, app.getSharedPreferences("CustomLaunchUrl", Context.MODE_PRIVATE)
			.getString("defaultLaunchUrl", null));
	}

	@Test
	public void startInBackgroundMovesTaskBackAndStillLoads() {
		MainActivity activity = start(launcher().putExtra("cdvStartInBackground", true)).get();

		// cdvStartInBackground moves the task back, but the page still loads.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertEquals(DEFAULT_URL, loadedUrl(activity));
	}

	@Test
	public void windowFocusChangeIsBroadcastLocally() {
		listenLocally("BROADCAST_WINDOW_FOCUS");
		ActivityController<MainActivity> controller = start(launcher());
		// Drops the broadcasts sent while starting, so only the focus change is counted.
		broadcasts.clear();

		controller.windowFocusChanged(false);
		ShadowLooper.idleMainLooper();

		assertEquals(1, broadcasts.size());
		// The default is true, so a missing extra fails just as a true one would.
		assertFalse(broadcasts.get(0).getBooleanExtra("hasFocus", true));
	}

	@Test
	public void onlyNightModeChangesAreBroadcast() {
		listenLocally("omni.mobile.themeDetection.receiver.Change");
		ActivityController<MainActivity> controller = start(launcher());
		Configuration night = new Configuration(controller.get().getResources().getConfiguration());
		// Only the night bits differ from the current configuration.
		night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;

		controller.configurationChange(night);
		ShadowLooper.idleMainLooper();
		assertEquals(1, broadcasts.size());
		// The new uiMode is passed whole, type and night bits; the default of -1 exposes a missing
		// extra.
		assertEquals(night.uiMode,
			broadcasts.get(0).getIntExtra("omni.mobile.themeDetection.notification.new.ui.mode", -1));

		Configuration undefined = new Configuration(night);
		// An undefined night mode sends no broadcast, so the count stays at 1.
		undefined.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_UNDEFINED;
		controller.configurationChange(undefined);
		ShadowLooper.idleMainLooper();
		assertEquals(1, broadcasts.size());
	}

	@Test
	public void incomingCallShowsScreenUntilTimeout() throws Exception {
		ActivityController<MainActivity> controller = start(callIntent("Alice"));
		MainActivity activity = controller.get();

		DialogFragment fragment = shownFragment(activity);
		assertEquals("Alice", shownText(fragment, R.id.textViewCallerName));
		// The number shows only the part before '@'.
		assertEquals("5551234", shownText(fragment, R.id.textViewCallerNumber));
		View avatar = fragment.getView().findViewById(R.id.circleTextImageView);
		// The avatar holds the first letter of the caller's name.
		assertEquals("A", ReflectionHelpers.getField(avatar, "text"));
		assertEquals(WAKE_FLAGS, activity.getWindow().getAttributes().flags & WAKE_FLAGS);

		// A second call while one is shown changes nothing.
		controller.newIntent(callIntent("Bob"));
		ShadowLooper.idleMainLooper();
		assertEquals("Alice", shownText(shownFragment(activity), R.id.textViewCallerName));

		// Six seconds of looper time pass the call screen's timeout and remove it.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertNull(shownFragment(activity));
		// The screen may sleep and lock again once the call screen is gone.
		assertEquals(0, activity.getWindow().getAttributes().flags & WAKE_FLAGS);

		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// The saved state records all three notification extras as false; the default of true
		// makes a missing key fail.
		assertFalse(saved.getBoolean("fcm.notification.startedByActionHandler", true));
		assertFalse(saved.getBoolean("fcm.notification.shouldShowFragment", true));
		assertFalse(saved.getBoolean("fcm.notification.shouldOnlyTurnScreenOn", true));
	}

	@Test
	public void hideBroadcastRemovesCallScreenAtOnce() throws Exception {
		ActivityController<MainActivity> controller = start(launcher());
		MainActivity activity = controller.get();
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(app);

		controller.newIntent(callIntent("Alice"));
		ShadowLooper.idleMainLooper();
		assertNotNull(shownFragment(activity));

		// A hide broadcast without HideIncomingCallFragment leaves the screen up.
		broadcaster.sendBroadcast(new Intent("fcm.notification.IncomingCallFragmentIntent"));
		ShadowLooper.idleMainLooper();
		assertNotNull(shownFragment(activity));

		// With that extra set to true, the screen is removed at once.
		broadcaster.sendBroadcast(new Intent("fcm.notification.IncomingCallFragmentIntent")
			.putExtra("fcm.notification.HideIncomingCallFragment", true));
		ShadowLooper.idleMainLooper();
		assertNull(shownFragment(activity));
	}

	@Test
	public void callWithoutPayloadShowsNothing() {
		MainActivity activity = start(launcher()
			.putExtra("fcm.notification.startedByActionHandler", true)
			.putExtra("fcm.notification.shouldShowFragment", true)
			.putExtra("fcm.notification.payload", "not json")).get();

		// A payload that isn't JSON builds no notification, so no screen appears.
		assertNull(shownFragment(activity));
	}

	@Test
	public void wakeOnlyAddsWakeFlagsWithoutScreen() {
		// shouldOnlyTurnScreenOn sets the wake flags without the call screen.
		MainActivity activity = start(launcher()
			.putExtra("fcm.notification.startedByActionHandler", true)
			.putExtra("fcm.notification.shouldOnlyTurnScreenOn", true)).get();

		assertEquals(WAKE_FLAGS, activity.getWindow().getAttributes().flags & WAKE_FLAGS);
		assertNull(shownFragment(activity));
	}

	@Test
	public void otherStartsClearNotificationsAndActionHandlerStartsKeepThem() {
		android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
		notifications.notify(1, new android.app.Notification());
		ActivityController<MainActivity> controller = start(launcher()
			.putExtra("fcm.notification.startedByActionHandler", true));
		// A start by the action handler keeps posted notifications.
		assertEquals(1, shadowOf(notifications).size());

		// Any other start, here a plain new intent, clears them, without a looper idle.
		controller.newIntent(launcher());
		assertEquals(0, shadowOf(notifications).size());
	}
}
