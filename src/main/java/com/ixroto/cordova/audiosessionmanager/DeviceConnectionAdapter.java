/*
 * Turns Android broadcasts and the Bluetooth headset profile proxy into calls on an
 * AudioDeviceConnectionListener, so the plugin learns when Bluetooth SCO audio or a wired headset
 * comes and goes. startToListenBluetoothConnectionChanges registers two receivers, one for SCO
 * audio state and one for ACL link events, and asks the adapter for the headset proxy;
 * stopToListenBluetoothConnectionChanges undoes all three. The listeningToBluetooth flag is shared
 * between those methods and the asynchronous proxy callback, so a proxy arriving after stop is
 * closed rather than kept. Wired headset plug events have their own start/stop pair and receiver.
 */
package com.ixroto.cordova.audiosessionmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Detect the connection changes to audio devices.
 */
class DeviceConnectionAdapter {

	private static final String TAG = "DeviceConnectionManager";

	/**
	 * Set when the headset profile proxy connects while listening, cleared when that service
	 * disconnects, and passed to closeProfileProxy on stop.
	 */
	@Nullable BluetoothHeadset           bluetoothHeadset;
	@Nullable BluetoothAdapter           bluetoothAdapter;
	/**
	 * Gets every connect, disconnect and route event from the three receivers and the profile
	 * proxy listener.
	 */
	@NonNull private AudioDeviceConnectionListener audioDeviceConnectionListener;

	@NonNull private Context mContext;
	/**
	 * True from the start of Bluetooth listening until it stops.
	 */
	private boolean listeningToBluetooth;

	public DeviceConnectionAdapter(@NonNull Context context,
	                               @NonNull AudioDeviceConnectionListener audioDeviceConnectionListener) {

		this.mContext                      = context;
		this.audioDeviceConnectionListener = audioDeviceConnectionListener;
		// Taken once, at construction. It is null on a device without Bluetooth.
		this.bluetoothAdapter              = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Maps the SCO audio state extra to a listener call: CONNECTED and DISCONNECTED report the
	 * link, CONNECTING already reports BLUETOOTH as the active route, and ERROR is only logged. A
	 * missing extra reads as -1, falls to the default branch and is logged as
	 * SCO_AUDIO_STATE_UNKNOWN.
	 */
	@NonNull private BroadcastReceiver bluetoothSCOConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			String action = intent.getAction();

			// An intent without an action is ignored; the check also keeps action.equals below
			// from dereferencing null.
			if(TextUtils.isEmpty(action)) {
				return;
			}

			if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				String audioState;
				switch(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
					case AudioManager.SCO_AUDIO_STATE_CONNECTED: {
						audioState = PluginConstants.SCO_AUDIO_STATE_CONNECTED;
						audioDeviceConnectionListener.bluetoothScoConnected();
						break;
					}
					case AudioManager.SCO_AUDIO_STATE_CONNECTING: {
						audioState = PluginConstants.SCO_AUDIO_STATE_CONNECTING;
						audioDeviceConnectionListener.notifyActiveAudioRouteChanged(AudioDevice.BLUETOOTH);
						break;
					}
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: {
						audioState = PluginConstants.SCO_AUDIO_STATE_DISCONNECTED;
						audioDeviceConnectionListener.bluetoothScoDisconnected();
						break;
					}
					case AudioManager.SCO_AUDIO_STATE_ERROR: {
						audioState = PluginConstants.SCO_AUDIO_STATE_ERROR;
						break;
					}
					default: {
						audioState = PluginConstants.SCO_AUDIO_STATE_UNKNOWN;
					}
				}

				Log.d(TAG, "onReceive: " + audioState);
			}
		}
	};

	/**
	 * ACL link events of audio devices are forwarded as SCO connect/disconnect. Other devices' links,
	 * disconnect requests and discovery results are only logged.
	 */
	@NonNull private BroadcastReceiver bluetoothConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			String              action = intent.getAction();
			// May be null, and is then not taken as an audio device.
			BluetoothDevice     device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if(TextUtils.isEmpty(action)) {
				return;
			}

			// A headset whose major class is AUDIO_VIDEO connecting gives bluetoothScoConnected,
			// while a keyboard connecting only reaches the final log branch.
			// ACTION_ACL_DISCONNECT_REQUESTED and ACTION_FOUND always land in that log branch too.
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && isAudioDevice(device)) {
				Log.d(TAG, "onReceive: action: " + action + " device:" + device);
				audioDeviceConnectionListener.bluetoothScoConnected();
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && isAudioDevice(device)) {
				Log.d(TAG, "onReceive: action: " + action + " device:" + device);
				audioDeviceConnectionListener.bluetoothScoDisconnected();
			} else {
				Log.d(TAG, "onReceive: action: " + action + " device:" + device);
			}
		}
	};

	/**
	 * Whether the device's class is an audio one, such as a headset, hands-free kit or speaker.
	 */
	private static boolean isAudioDevice(@Nullable BluetoothDevice device) {
		// getBluetoothClass is checked for null before its major class is read, so a device with
		// no class counts as non-audio.
		return device != null && device.getBluetoothClass() != null
			&& device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
	}

	/**
	 * Called after the getProfileProxy request in start; only the HEADSET profile is acted on,
	 * other profiles are just logged.
	 */
	@NonNull private BluetoothProfile.ServiceListener bluetoothProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if(profile == BluetoothProfile.HEADSET) {
				Log.d(TAG, "onServiceConnected: profile: BluetoothProfile.HEADSET");
				// Listening stopped before the proxy came, so stop could not close it: close it now.
				if(!listeningToBluetooth) {
					bluetoothAdapter.closeProfileProxy(profile, proxy);
					return;
				}
				bluetoothHeadset = (BluetoothHeadset) proxy;
				List<BluetoothDevice> connectedDevices = bluetoothHeadset.getConnectedDevices();

				// Reports a connection at most once, for the first device already connected when
				// the proxy arrives; with no connected devices the listener is not called.
				for(BluetoothDevice bluetoothDevice : connectedDevices) {
					Log.d(TAG, "onServiceConnected: bluetoothDevice: " + bluetoothDevice);
					audioDeviceConnectionListener.bluetoothScoConnected();
					break;
				}
			} else {
				Log.d(TAG, "onServiceConnected: profile: " + profile);
			}
		}
		@Override
		public void onServiceDisconnected(int profile) {
			if(profile == BluetoothProfile.HEADSET) {
				Log.d(TAG, "onServiceDisconnected: profile: BluetoothProfile.HEADSET");
				// The proxy is no longer usable, so the reference is dropped and the headset link
				// is reported as gone.
				bluetoothHeadset = null;
				audioDeviceConnectionListener.bluetoothScoDisconnected();
			} else {
				Log.d(TAG, "onServiceDisconnected: profile: " + profile);
			}
		}
	};

	/**
	 * Start to listen bluetooth device connection changes.
	 */
	public void startToListenBluetoothConnectionChanges() {
		Log.d(TAG, "startToListenToBluetoothConnectionChanges: starting to listen bluetooth device connection changes");
		// Set before getProfileProxy so the asynchronous onServiceConnected sees listening as
		// active and keeps the proxy.
		listeningToBluetooth = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		mContext.registerReceiver(bluetoothSCOConnectionReceiver, filter);

		IntentFilter bluetoothConnectionFilter = new IntentFilter();
		bluetoothConnectionFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetoothConnectionFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		bluetoothConnectionFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		bluetoothConnectionFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mContext.registerReceiver(bluetoothConnectionReceiver, bluetoothConnectionFilter);

		// Without an adapter only the two receivers are active and no headset proxy is requested.
		if(bluetoothAdapter != null) {
			bluetoothAdapter.getProfileProxy(mContext, bluetoothProfileListener, BluetoothProfile.HEADSET);
		}
	}

	/**
	 * Stop listening bluetooth device connection changes.
	 */
	public void stopToListenBluetoothConnectionChanges() {
		Log.d(TAG, "stopToListenToBluetoothConnectionChanges: stop listening to bluetooth device connection changes");
		listeningToBluetooth = false;

		// Both receivers must have been registered by start; a stop without a matching start makes
		// unregisterReceiver throw IllegalArgumentException.
		mContext.unregisterReceiver(bluetoothSCOConnectionReceiver);
		mContext.unregisterReceiver(bluetoothConnectionReceiver);
		// bluetoothHeadset is still null here if the headset profile service has not connected yet;
		// bluetoothProfileListener then closes the proxy when it comes.
		if(bluetoothAdapter != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
		}
	}

	/**
	 * Start to listen changes in the connection state of the wired headset.
	 */
	public void startToListenHeadsetConnectionChanges() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state reaches the
		// receiver right after registration.
		mContext.registerReceiver(mHeadsetConnectionReceiver, filter);
	}

	/**
	 * Stop listening changes in the connection state of the wired headset.
	 */
	public void stopToListenHeadsetConnectionChanges() {
		// Must follow startToListenHeadsetConnectionChanges; otherwise unregisterReceiver throws
		// IllegalArgumentException.
		mContext.unregisterReceiver(mHeadsetConnectionReceiver);
	}

	@NonNull private BroadcastReceiver mHeadsetConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			String action = intent.getAction();

			if (TextUtils.isEmpty(action)) {
				return;
			}

			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// The "state" extra is 0 for unplugged and 1 for plugged; a missing extra reads as
				// -1 and only logs a warning.
				switch (intent.getIntExtra("state", -1)) {
					case 0:
						Log.d(TAG, "onReceive: Headset is unplugged");
						audioDeviceConnectionListener.headSetDisconnected();
						break;
					case 1:
						Log.d(TAG, "onReceive: Headset is plugged");
						audioDeviceConnectionListener.headSetConnected();
						break;
					default:
						Log.w(TAG, "onReceive: Unknown Headset state");
				}
			}
		}
	};
}
