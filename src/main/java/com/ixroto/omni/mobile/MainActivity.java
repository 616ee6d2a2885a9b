/*
 * Starts the Cordova WebView at a custom or the default launch URL, relays window focus and
 * day/night theme changes inside the app through LocalBroadcastManager, and on Android Q and later
 * handles notification-launched intents. On Q and later, onCreate registers a local hide receiver
 * and hands the launch intent, and onNewIntent each later intent, to handleResumeOrStart, which
 * shows a full-screen notification fragment, turns the screen on, or cancels all notifications.
 * The fragment is held in ntfFullScreenFragment and removed six seconds later or when a hide
 * broadcast arrives. Below Q, a new intent can only turn the screen on.
 */
package com.ixroto.omni.mobile;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dravalor.scaffolder.plugin.Notification;
import com.dravalor.scaffolder.plugin.NotificationFullScreenFragment;
import com.dravalor.scaffolder.plugin.NotificationManager;
import com.dravalor.scaffolder.plugin.PluginConstants;
import com.ixroto.customlaunchurl.CustomLaunchUrlManager;

import org.apache.cordova.CordovaActivity;

/**
 * Launcher activity of the application. It loads the Cordova WebView with either the default or a custom
 * launch URL.
 */
public class MainActivity extends CordovaActivity implements PluginConstants {
	private static final String TAG = "MainActivity";
	private NotificationFullScreenFragment ntfFullScreenFragment = null;
	private BroadcastReceiver ntfFullScreenIntentReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent startIntent = getIntent();
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// Checking StartInBackground preference when launched
		if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
			moveTaskToBack(true);
		}

		// Custom Launch Url is used when the app starts, when needed.
		CustomLaunchUrlManager customLaunchUrlManager = CustomLaunchUrlManager.getInstance();
		if (customLaunchUrlManager.isCustomLaunchUrlEnabled(this)) {
			String customLaunchUrl = customLaunchUrlManager.getCustomLaunchUrl(this);
			loadUrl(customLaunchUrl);
			Log.d(TAG, "onCreate: Launch WebView with a custom URL: " + customLaunchUrl);
		} else {
			loadUrl(launchUrl);
			Log.d(TAG, "onCreate: Launching WebView with default URL: " + launchUrl);
		}

		// Saving the launch url
		customLaunchUrlManager.setDefaultLaunchUrl(this, launchUrl);

		// The hide receiver is registered before the start intent is handled, so a hide broadcast
		// can remove a fragment shown here.
		if (isGreatOrEqualThanAndroidQ()) {
			registerReceiver();
			handleResumeOrStart(startIntent);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Intent btnIntent = new Intent("BROADCAST_WINDOW_FOCUS");
		btnIntent.putExtra("hasFocus", hasFocus);
		// Sent as a local broadcast, so only receivers inside this app get the focus state in the
		// hasFocus extra.
		LocalBroadcastManager.getInstance(this).sendBroadcast(btnIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Make sure that we are not trying to notify about invalid theme. This could happen if unknown UI_MODE
		// is received.
		//noinspection WrongConstant
		int newModeType = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if(newModeType == Configuration.UI_MODE_NIGHT_YES || newModeType == Configuration.UI_MODE_NIGHT_NO) {
			Intent intent = new Intent("omni.mobile.themeDetection.receiver.Change");
			intent.putExtra("omni.mobile.themeDetection.notification.new.ui.mode", newConfig.uiMode);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			return;
		}

		Log.d(TAG, "onConfigurationChanged: unknown uiMode received, no need to notify theme change: " + newConfig.uiMode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// On Q and later the saved state holds all three notification flags as false.
		if(isGreatOrEqualThanAndroidQ()) {
			outState.putBoolean("fcm.notification.startedByActionHandler"
				, false);
			outState.putBoolean("fcm.notification.shouldShowFragment", false);
			outState.putBoolean("fcm.notification.shouldOnlyTurnScreenOn", false);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isGreatOrEqualThanAndroidQ()) {
			unregisterReceiver();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (isGreatOrEqualThanAndroidQ()) {
			handleResumeOrStart(intent);
		} else {
			// Below Q only the OMNI_APP_MOVE_TO_FG extra is read; it wakes the screen without
			// showing any fragment.
			if (intent.getBooleanExtra("OMNI_APP_MOVE_TO_FG", false)) {
				turnScreenOn();
			}
		}

		super.onNewIntent(intent);
	}

	private void handleResumeOrStart(Intent intent) {
		// A null intent, or one not started by the notification action handler, falls through to
		// cancelling all notifications.
		if (intent != null
			&& intent.getBooleanExtra("fcm.notification.startedByActionHandler", false)) {

			// The two flags are checked independently, so one intent can both show the fragment
			// and turn the screen on; in either case notifications are left in place.
			if (intent.getBooleanExtra("fcm.notification.shouldShowFragment", false)) {
				Log.e(TAG,
					String.format("handleResumeOrStart :: SHOULD_SHOW_FRAGMENT true on %s", this.toString()));
				Notification notification = new NotificationManager(this).getNotificationFromIntent(intent);
				showFullScreenFragment(notification);
				hideFullScreenFragmentWithDelay();
			}
			if (intent.getBooleanExtra("fcm.notification.shouldOnlyTurnScreenOn", false)) {
				Log.e(TAG,
					String.format("handleResumeOrStart :: SHOULD_ONLY_TURN_SCREEN_ON true on %s", this.toString()));
				turnScreenOn();
			}

			return;
		}

		Log.e(TAG,
			String.format("handleResumeOrStart :: STARTED_BY_NOTIFICATION_ACTION_HANDLER false on %s", this.toString()));

		// Not started by a notification action: clear all shown notifications.
		NotificationManagerCompat.from(this).cancelAll();
	}

	private void showFullScreenFragment(Notification notification) {
		// Skips when there is nothing to show or a fragment is already up, so at most one
		// full-screen fragment exists at a time; the notification body becomes the fragment tag.
		if (notification == null || ntfFullScreenFragment != null)
			return;

		Bundle bundle = new Bundle();
		bundle.putString("fcm.notification.callerName", notification.getName());
		bundle.putString("fcm.notification.callerNumber", notification.getNumber());

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		ntfFullScreenFragment = new NotificationFullScreenFragment();
		ntfFullScreenFragment.setArguments(bundle);
		ntfFullScreenFragment.show(transaction, notification.getBody());
	}

	private void hideFullScreenFragmentWithDelay() {
		// Handler() binds to the calling thread's looper; both callers run on the main thread, so
		// the hide runs there 6000 ms, six seconds, later.
		new Handler().postDelayed(this::hideFullScreenFragmentNow, 6000);
	}

	private void hideFullScreenFragmentNow() {
		// Returns at once if the fragment is already gone, for example after the hide broadcast
		// removed it before the six-second timer fired.
		if (ntfFullScreenFragment == null)
			return;

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		try {
			// State loss is allowed, so the removal also works after the activity's state was saved.
			// If it still throws IllegalStateException, the field stays set.
			transaction.remove(ntfFullScreenFragment).commitNowAllowingStateLoss();
			ntfFullScreenFragment = null;
		} catch (IllegalStateException e) {
			Log.e(TAG, "Failed to dismiss fragment.");
			e.printStackTrace();
		}
	}

	private void registerReceiver() {
		// Make sure receiver is not already registered
		if (ntfFullScreenIntentReceiver != null) {
			return;
		}

		// Hides the fragment only when the intent carries HideIncomingCallFragment as true; other
		// broadcasts on the same action are ignored.
		ntfFullScreenIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null && intent.getBooleanExtra("fcm.notification.HideIncomingCallFragment", false)) {
					hideFullScreenFragmentNow();
					Log.e(TAG, "ntfFullScreenIntentReceiver Removing Fragment because of broadcast.");
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(ntfFullScreenIntentReceiver,
			new IntentFilter("fcm.notification.IncomingCallFragmentIntent"));
	}

	private void unregisterReceiver() {
		// Does nothing if registerReceiver never ran.
		if (ntfFullScreenIntentReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(ntfFullScreenIntentReceiver);
		}
	}

	/**
	 * Lets the activity show over the lock screen, dismiss the keyguard, turn the screen on and keep it on.
	 */
	public void turnScreenOn() {
		Window window = getWindow();
		if (window != null) {
			// The four window flags are OR-ed into one mask and added in a single call; with no
			// window attached nothing happens.
			int wakeUpFlag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			window.addFlags(wakeUpFlag);
		}
	}

	private boolean isGreatOrEqualThanAndroidQ() {
		// Q is API level 29; every notification fragment path above is gated on this check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
