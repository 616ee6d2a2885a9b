/*
 * Cordova plugin that lets JavaScript list audio output routes, switch between speaker, Bluetooth
 * SCO and earpiece or wired headset, set an audio mode with a matching audio focus request, and
 * subscribe to route-change and focus-change events. execute hands every recognised action to the
 * Cordova thread pool, and each handler answers through the CallbackContext it was given.
 * DeviceConnectionAdapter reports plug and unplug events back through the four connection
 * callbacks, which edit availableAudioRoutes and can move activeAudioRoute. Route changes and
 * focus changes are pushed to the two stored listener callbacks, which are kept open so they can
 * fire repeatedly. pluginInitialize must run before any of this, because it creates the
 * AudioManager, the route set and the focus listener that the other methods use.
 */
package com.ixroto.cordova.audiosessionmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four connection callbacks from AudioDeviceConnectionListener are invoked by the
 * DeviceConnectionAdapter created in pluginInitialize, which receives this instance as its
 * listener.
 */
public class AudioSessionManager extends CordovaPlugin implements PluginConstants, AudioDeviceConnectionListener {

  private static final String TAG = "AudioSessionManager";

  private AudioManager audioManager;
  private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
  /**
   * Set only by the API 26+ setAudioMode path and non-null while a focus request from that path is
   * held; it is abandoned before each new mode and again in onDestroy.
   */
  private AudioFocusRequest audioFocusRequest;
  /**
   * Null until the first setAudioMode call; any unrecognised mode string stores AUDIO_MODE_INVALID
   * here.
   */
  private String currentAudioMode;
  /**
   * SPEAKER is added at start and never removed, so it is always present; on devices with
   * telephony, EARPIECE and WIRED_HEADSET replace each other as a headset comes and goes.
   */
  private Set<AudioDevice> availableAudioRoutes;
  /**
   * Starts as EARPIECE even when hasEarpiece is false, and is changed both by client route
   * requests and by connection callbacks.
   */
  private AudioDevice activeAudioRoute;
  private DeviceConnectionAdapter deviceConnectionAdapter;

  /**
   * Holds only the most recent registration; registering again replaces the old callback, which
   * then receives no further results.
   */
  @Nullable
  CallbackContext routeChangedEventListener;
  @Nullable
  CallbackContext interruptionEventListener;

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
    Log.d(TAG, "AudioSessionManager: initialize plugin");

    audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
    // Must come before the adapter starts listening, since its connection callbacks read and
    // modify availableAudioRoutes and activeAudioRoute.
    initAvailableRoutesList();

    deviceConnectionAdapter = new DeviceConnectionAdapter(cordova.getContext(), this);
    deviceConnectionAdapter.startToListenHeadsetConnectionChanges();
    deviceConnectionAdapter.startToListenBluetoothConnectionChanges();

    // The listener must exist before either setAudioMode path runs, because both pass it to
    // AudioManager when requesting focus.
    initAudioFocusListener();
  }

  @Override
  public void onDestroy() {
    // Releases the listeners that pluginInitialize started and the focus that setAudioMode took.
    deviceConnectionAdapter.stopToListenHeadsetConnectionChanges();
    deviceConnectionAdapter.stopToListenBluetoothConnectionChanges();
    if (audioFocusRequest != null) {
      audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }
    // Releases focus taken by the legacy path, which registers the listener directly rather than
    // through an AudioFocusRequest.
    audioManager.abandonAudioFocus(audioFocusChangeListener);
    super.onDestroy();
  }

  private void initAvailableRoutesList() {
    activeAudioRoute = AudioDevice.EARPIECE;
    availableAudioRoutes = new CopyOnWriteArraySet<>();
    availableAudioRoutes.add(AudioDevice.SPEAKER);
    if (hasEarpiece()) {
      availableAudioRoutes.add(AudioDevice.EARPIECE);
    }
  }

  /**
   * Builds the single focus listener shared by both setAudioMode paths; it turns the AudioManager
   * focus constant into a name and forwards it, so AUDIOFOCUS_LOSS_TRANSIENT reaches the client as
   * {"interruptionType":"AUDIOFOCUS_LOSS_TRANSIENT"}, and any unlisted value becomes
   * AUDIOFOCUS_INVALID.
   */
  private void initAudioFocusListener() {
    audioFocusChangeListener = focusChange -> {
          String focusName;
          switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
              focusName = "AUDIOFOCUS_GAIN";
              break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
              focusName = "AUDIOFOCUS_GAIN_TRANSIENT";
              break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
              focusName = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
              break;
            case AudioManager.AUDIOFOCUS_LOSS:
              focusName = "AUDIOFOCUS_LOSS";
              break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
              focusName = "AUDIOFOCUS_LOSS_TRANSIENT";
              break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              focusName = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
              break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
              focusName = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
              break;
            default:
              focusName = "AUDIOFOCUS_INVALID";
              break;
          }
          Log.d(TAG, "registerInterruptionEvents: audioFocusChanged: " + focusName);
          notifyClientForInterruption(focusName);
    };
  }

  /**
   * Every recognised action returns true at once and replies later from a worker thread; an
   * unknown action returns false and nothing is scheduled.
   */
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    Log.i(TAG, "execute: action: " + action + "args: " + args.toString());

    if (ACTION_ENUMERATE_DEVICES.equals(action)) {
      runOnBackground(() -> enumerateDevices(callbackContext));
      return true;
    } else if (ACTION_SET_AUDIO_ROUTE.equals(action)) {
      // A missing first argument makes getString throw JSONException out of execute before any
      // background work is queued; the same holds for the audio mode argument below.
      final String audioRoute = args.getString(0);
      runOnBackground(() -> setAudioRoute(audioRoute, callbackContext));
      return true;
    } else if (ACTION_GET_AUDIO_ROUTE.equals(action)) {
      runOnBackground(() -> getAudioRoute(callbackContext));
      return true;
    } else if (ACTION_SET_AUDIO_MODE.equals(action)) {
      final String audioMode = args.getString(0);
      runOnBackground(() -> {
        // Devices below Android 8.0 use stream-type focus requests, because AudioFocusRequest only
        // exists from API 26 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          setAudioModeLegacy(audioMode, callbackContext);
        } else {
          setAudioMode(audioMode, callbackContext);
        }
      });
      return true;
    } else if (ACTION_GET_AUDIO_MODE.equals(action)) {
      runOnBackground(() -> getAudioMode(callbackContext));
      return true;
    } else if (ACTION_REGISTER_ROUTE_CHANGED_EVENTS.equals(action)) {
      runOnBackground(() -> registerRouteChangedEvents(callbackContext));
      return true;
    } else if (ACTION_UN_REGISTER_ROUTE_CHANGED_EVENTS.equals(action)) {
      // The unregister actions never answer their own callbackContext; they only clear the stored
      // listener.
      runOnBackground(() -> unRegisterRouteChangedEvents());
      return true;
    } else if (ACTION_REGISTER_INTERRUPTION_EVENTS.equals(action)) {
      runOnBackground(() -> registerInterruptionEvents(callbackContext));
      return true;
    } else if (ACTION_UN_REGISTER_INTERRUPTION_EVENTS.equals(action)) {
      runOnBackground(() -> unRegisterInterruptionEvents());
      return true;
    } else {
      return false;
    }
  }

  /*
   * runs a specified runnable on the background (cordova worker threads)
   */
  private void runOnBackground(@NonNull  Runnable runnable) {
    // Running on the thread pool keeps AudioManager calls off the thread that called execute, so
    // several actions can be in progress at the same time.
    cordova.getThreadPool().execute(runnable);
  }

  /**
   * Produces {"error_code":code,"error_message":message}; if a put fails, the partly filled object
   * is still returned and sent.
   */
  private JSONObject createErrorObject(int code, String message) {
    JSONObject errorObject = new JSONObject();
    try {
      errorObject.put("error_code", code);
      errorObject.put("error_message", message);
    } catch (JSONException e) {
      LOG.e(TAG, "Failed to create error details", e);
    }
    return errorObject;
  }

  /**
   * Indicates whether this device has an earpiece (i.e. supports telephony).
   */
  private boolean hasEarpiece() {
    // Telephony support stands in for the presence of an earpiece, so a tablet without telephony
    // never lists EARPIECE.
    return cordova.getActivity().getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_TELEPHONY);
  }

  // -------- call back for promises ----------------------------------

  /**
   * Reports the list of currently available audio devices to the client.
   */
  private void enumerateDevices(@Nullable CallbackContext callback) {
    // Each device is sent as its toString value inside a "devices" array; if building the JSON
    // fails, the client still receives an object without that key.
    JSONObject successDetails = new JSONObject();
    try {
      JSONArray devices = new JSONArray();
      // Connection callbacks may change the set on the main thread meanwhile; the copy-on-write
      // set keeps this iteration safe. The client must not rely on the order of devices.
      for(AudioDevice device : availableAudioRoutes) {
        devices.put(device.toString());
      }
      successDetails.put("devices", devices);
    } catch (JSONException e) {
      LOG.e(TAG, "Failed to create result message", e);
    }
    if (callback != null) {
      callback.success(successDetails);
    }
  }

  /**
   * set new audio route, changes can be: default, BT, speaker.
   */
  private void setAudioRoute(@NonNull final String newAudioRoute, @Nullable CallbackContext callback) {
    // Each route setter updates activeAudioRoute and fires a route-changed event before this
    // promise resolves; Bluetooth is switched to even if no SCO device is in availableAudioRoutes.
    Log.d(TAG, "setAudioRoute: newRoute:" + newAudioRoute + " activeAudioRoute: " + activeAudioRoute.toString());
    switch (newAudioRoute) {
      case AUDIO_ROUTE_SPEAKER:
        setSpeaker();
        break;
      case AUDIO_ROUTE_BLUETOOTH:
        setBluetooth();
        break;
      case AUDIO_ROUTE_DEFAULT:
        setEarpieceOrHeadphones();
        break;
      default:
        Log.e(TAG, "setAudioRoute: invalid audio route received: " + newAudioRoute);
        if (callback != null) {
          callback.error(createErrorObject(INVALID_AUDIO_ROUTE, newAudioRoute + " is not supported!"));
        }
        return;
    }

    // Echoes the requested route string, not the resulting device: asking for the default route
    // with a headset plugged in resolves with that default string, while the event reports
    // WIRED_HEADSET.
    JSONObject successDetails = new JSONObject();
    try {
      successDetails.put("audioRoute", newAudioRoute);
    } catch (JSONException e) {
      LOG.e(TAG, "Failed to create success message", e);
    }
    if (callback != null) {
      callback.success(successDetails);
    }
  }

  /**
   * Reports the device value from activeAudioRoute, which can differ from the string given to
   * setAudioRoute.
   */
  private void getAudioRoute(@Nullable CallbackContext callback) {
    Log.d(TAG, "getAudioRoute: current audio route is" + activeAudioRoute.toString());
    JSONObject successDetails = new JSONObject();
    try {
      successDetails.put("audioRoute", activeAudioRoute.toString());
    } catch (JSONException e) {
      LOG.e(TAG, "Failed to create success message", e);
    }
    if (callback != null) {
      callback.success(successDetails);
    }
  }

  /**
   * Request audio focus from the audio source, that will affect both audio and volume.
   */
  @TargetApi(Build.VERSION_CODES.N_MR1)
  private void setAudioModeLegacy(@NonNull final String audioMode, @Nullable CallbackContext callback) {
    // Each known mode picks a stream, a focus gain and an AudioManager mode; for example, ringtone
    // gives STREAM_RING, AUDIOFOCUS_GAIN_TRANSIENT and MODE_RINGTONE.
    Log.d(TAG, "setAudioMode: new audio mode is " + audioMode);
    boolean focusRequestFailed = false;
    boolean abandonFocus = false;
    int requestAudioStream = AudioManager.STREAM_VOICE_CALL;
    int requestAudioFocus = AudioManager.AUDIOFOCUS_NONE;
    int requestAudioMode = AudioManager.MODE_NORMAL;

    switch (audioMode) {
      case AUDIO_MODE_IN_CALL:
        currentAudioMode = AUDIO_MODE_IN_CALL;
        requestAudioStream = AudioManager.STREAM_VOICE_CALL;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN;
        requestAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        break;
      case AUDIO_MODE_RINGTONE:
        currentAudioMode = AUDIO_MODE_RINGTONE;
        requestAudioStream = AudioManager.STREAM_RING;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        requestAudioMode = AudioManager.MODE_RINGTONE;
        break;
      case AUDIO_MODE_NORMAL:
        currentAudioMode = AUDIO_MODE_NORMAL;
        // Normal mode releases focus here and, because its focus stays AUDIOFOCUS_NONE, makes no
        // new request and resolves successfully.
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        requestAudioStream = AudioManager.STREAM_VOICE_CALL;
        requestAudioFocus = AudioManager.AUDIOFOCUS_NONE;
        requestAudioMode = AudioManager.MODE_NORMAL;
        break;
      case AUDIO_MODE_MUSIC:
        currentAudioMode = AUDIO_MODE_MUSIC;
        requestAudioStream = AudioManager.STREAM_MUSIC;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN;
        requestAudioMode = AudioManager.MODE_NORMAL;
        break;
      case AUDIO_MODE_NOTIFICATION:
        currentAudioMode = AUDIO_MODE_NOTIFICATION;
        requestAudioStream = AudioManager.STREAM_NOTIFICATION;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        requestAudioMode = AudioManager.MODE_RINGTONE;
        break;
      default:
        currentAudioMode = AUDIO_MODE_INVALID;
        requestAudioMode = AudioManager.MODE_INVALID;
        abandonFocus = true;
        focusRequestFailed = true;
        requestAudioStream = AudioManager.USE_DEFAULT_STREAM_TYPE;
        requestAudioFocus = AudioManager.AUDIOFOCUS_NONE;

        // An unknown mode hands volume keys back to the default stream, drops focus and is marked
        // failed before any request is made.
        cordova.getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        break;
    }
    // setMode runs for every input, including MODE_INVALID for an unknown mode, before focus is
    // requested.
    audioManager.setMode(requestAudioMode);
    // Only in-call, ringtone, music and notification modes reach the focus request.
    if (!abandonFocus && requestAudioFocus != AudioManager.AUDIOFOCUS_NONE) {
      int result = audioManager.requestAudioFocus(audioFocusChangeListener,
              requestAudioStream, requestAudioFocus);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
        focusRequestFailed = true;
      }
    }
    // Fails either because the mode was unknown or because the system refused focus; in both cases
    // currentAudioMode has already been updated.
    if (focusRequestFailed) {
      Log.w(TAG, "setAudioMode: audio focus request failed");
      if (callback != null) {
        callback.error(createErrorObject(FAILED_TO_CHANGE_AUDIO_MODE, "unable to change audio mode to " + audioMode));
      }
    }
    else {
      Log.d(TAG, "setAudioMode: successfully requested audio focus");
      JSONObject successDetails = new JSONObject();
      try {
        successDetails.put("audioMode", currentAudioMode);
      } catch (JSONException e) {
        LOG.e(TAG, "Failed to create success message", e);
      }
      if (callback != null) {
        callback.success(successDetails);
      }
    }
  }

  /**
   * Same mapping as the legacy path, but usage and content type go into AudioAttributes and the
   * request is kept in audioFocusRequest so it can be abandoned later.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  private void setAudioMode(@NonNull final String audioMode, @Nullable CallbackContext callback) {
    Log.d(TAG, "setAudioMode: new audio mode is " + audioMode);
    boolean focusRequestFailed = false;
    boolean abandonFocus = false;
    boolean acceptsDelayedFocusGain = false;
    int requestAudioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
    int requestAudioFocus = AudioManager.AUDIOFOCUS_NONE;
    int requestAudioMode = AudioManager.MODE_NORMAL;
    int requestAudioContentType = AudioAttributes.CONTENT_TYPE_UNKNOWN;

    switch (audioMode) {
      case AUDIO_MODE_IN_CALL:
        currentAudioMode = AUDIO_MODE_IN_CALL;
        requestAudioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN;
        requestAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        requestAudioContentType = AudioAttributes.CONTENT_TYPE_SPEECH;
        break;
      case AUDIO_MODE_RINGTONE:
        currentAudioMode = AUDIO_MODE_RINGTONE;
        requestAudioUsage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        requestAudioMode = AudioManager.MODE_RINGTONE;
        requestAudioContentType = AudioAttributes.CONTENT_TYPE_UNKNOWN;
        break;
      case AUDIO_MODE_NORMAL:
        currentAudioMode = AUDIO_MODE_NORMAL;
        requestAudioUsage = AudioAttributes.USAGE_UNKNOWN;
        requestAudioFocus = AudioManager.AUDIOFOCUS_NONE;
        requestAudioMode = AudioManager.MODE_NORMAL;
        requestAudioContentType = AudioAttributes.CONTENT_TYPE_UNKNOWN;
        break;
      case AUDIO_MODE_MUSIC:
        currentAudioMode = AUDIO_MODE_MUSIC;
        requestAudioUsage = AudioAttributes.USAGE_MEDIA;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN;
        requestAudioMode = AudioManager.MODE_NORMAL;
        // Only music accepts delayed focus; a delayed grant is not AUDIOFOCUS_REQUEST_FAILED, so
        // the promise resolves while focus is still pending.
        acceptsDelayedFocusGain = true;
        requestAudioContentType = AudioAttributes.CONTENT_TYPE_MUSIC;
        break;
      case AUDIO_MODE_NOTIFICATION:
        currentAudioMode = AUDIO_MODE_NOTIFICATION;
        requestAudioUsage = AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT;
        requestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        requestAudioMode = AudioManager.MODE_RINGTONE;
        requestAudioContentType = AudioAttributes.CONTENT_TYPE_UNKNOWN;
        break;
      default:
        currentAudioMode = AUDIO_MODE_INVALID;
        requestAudioMode = AudioManager.MODE_INVALID;
        abandonFocus = true;
        focusRequestFailed = true;
        acceptsDelayedFocusGain = true;
        requestAudioUsage = AudioAttributes.USAGE_UNKNOWN;
        requestAudioFocus = AudioManager.AUDIOFOCUS_NONE;
        break;
    }

    // The previous request is abandoned before every mode change, which is how normal mode
    // releases focus on this path.
    if(audioFocusRequest != null) {
      audioManager.abandonAudioFocusRequest(audioFocusRequest);
      audioFocusRequest = null;
    }

    audioManager.setMode(requestAudioMode);

    // getMode is read after setMode, so this checks the mode the system actually applied; on a
    // device whose release is "12", switching to music while the speaker is active and on moves
    // the route to earpiece or headset and emits a route-changed event.
    if("12".equals(Build.VERSION.RELEASE)
            && (audioManager.getMode() == AudioManager.MODE_NORMAL || audioManager.getMode() == AudioManager.MODE_RINGTONE)
            && activeAudioRoute == AudioDevice.SPEAKER && audioManager.isSpeakerphoneOn()) {
      Log.d(TAG, "We need to reset the current speaker audio route state for android 12");
      setEarpieceOrHeadphones();
    }

    // A fresh AudioFocusRequest is built for every focusing mode and stored so the next call or
    // onDestroy can abandon it.
    if (!abandonFocus && requestAudioFocus != AudioManager.AUDIOFOCUS_NONE) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(requestAudioUsage)
              .setContentType(requestAudioContentType).build();
      audioFocusRequest = new AudioFocusRequest.Builder(requestAudioFocus)
              .setAudioAttributes(audioAttributes)
              .setAcceptsDelayedFocusGain(acceptsDelayedFocusGain)
              .setOnAudioFocusChangeListener(audioFocusChangeListener)
              .build();
      int result = audioManager.requestAudioFocus(audioFocusRequest);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
        focusRequestFailed = true;
      }
    }
    if (focusRequestFailed) {
      Log.w(TAG, "setAudioMode: audio focus request failed");
      if (callback != null) {
        callback.error(createErrorObject(FAILED_TO_CHANGE_AUDIO_MODE, "unable to change audio mode to " + audioMode));
      }
    }
    else {
      Log.d(TAG, "setAudioMode: successfully requested audio focus");
      JSONObject successDetails = new JSONObject();
      try {
        successDetails.put("audioMode", currentAudioMode);
      } catch (JSONException e) {
        LOG.e(TAG, "Failed to create success message", e);
      }
      if (callback != null) {
        callback.success(successDetails);
      }
    }
  }

  /**
   * Before any setAudioMode call currentAudioMode is null; putting null removes the key, so the
   * client receives an object without "audioMode".
   */
  private void getAudioMode(@Nullable CallbackContext callback) {
    Log.d(TAG, "getAudioMode: current mode is " + currentAudioMode);
    JSONObject successDetails = new JSONObject();
    try {
      successDetails.put("audioMode", currentAudioMode);
    } catch (JSONException e) {
      LOG.e(TAG, "Failed to create success message", e);
    }
    if (callback != null) {
      callback.success(successDetails);
    }
  }

  /**
   * Stores callback and notifies client through it when the route changes.
   */
  private void registerRouteChangedEvents(@Nullable CallbackContext callback) {
    Log.d(TAG, "registerRouteChangedEvents");
    // execute always passes its own callbackContext here, and that callback stays open because the
    // events sent through it keep the callback alive.
    this.routeChangedEventListener = callback;
  }

  /**
   * Unregister callback to audioRouteChanged.
   */
  private void unRegisterRouteChangedEvents() {
    Log.d(TAG, "unRegisterRouteChangedEvents");
    this.routeChangedEventListener = null;
  }

  /**
   * Stores callback and notifies client through it when audio focus changes.
   */
  private void registerInterruptionEvents(@Nullable CallbackContext callback) {
    Log.d(TAG, "registerInterruptionEvents");
    this.interruptionEventListener = callback;
  }

  /**
   * Unregister callback to audio focus change.
   */
  private void unRegisterInterruptionEvents() {
    Log.d(TAG, "unRegisterInterruptionEvents");
    this.interruptionEventListener = null;
  }

  /**
   * keepCallback lets the same JavaScript callback receive every later focus change instead of
   * only the first.
   */
  private void notifyClientForInterruption(String interruptionType) {
    JSONObject successDetails = new JSONObject();
    try {
      successDetails.put("interruptionType", interruptionType);
    } catch (JSONException e) {
      LOG.e(TAG, "Failed to create success message", e);
    }
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, successDetails);
    pluginResult.setKeepCallback(true);
    // Reading the field into a local means an unregister on another thread between the null check
    // and the send cannot make the send hit null.
    CallbackContext listener = this.interruptionEventListener;
    if (listener != null) {
      listener.sendPluginResult(pluginResult);
    }
  }

  /**
   * Speakerphone is turned off before SCO is started; startBluetoothSco connects asynchronously,
   * yet activeAudioRoute is set to BLUETOOTH immediately.
   */
  private void setBluetooth() {
    Log.d(TAG, "setBluetooth: isBluetoothScoOn = " + audioManager.isBluetoothScoOn()
            + " isBluetoothScoAvailableOffCall = " + audioManager.isBluetoothScoAvailableOffCall());
    audioManager.setSpeakerphoneOn(false);
    audioManager.startBluetoothSco();
    audioManager.setBluetoothScoOn(true);
    activeAudioRoute = AudioDevice.BLUETOOTH;
    notifyActiveAudioRouteChanged(activeAudioRoute);
  }

  /**
   * Prefers WIRED_HEADSET whenever it is in the available set and otherwise reports EARPIECE, so
   * with a headset plugged in the result is WIRED_HEADSET.
   */
  private void setEarpieceOrHeadphones() {
    Log.d(TAG, "setEarpieceOrHeadphones");
    audioManager.stopBluetoothSco();
    audioManager.setBluetoothScoOn(false);
    audioManager.setSpeakerphoneOn(false);
    AudioDevice newActiveAudioRoute = AudioDevice.EARPIECE;
    if (availableAudioRoutes.contains(AudioDevice.WIRED_HEADSET)) {
      newActiveAudioRoute = AudioDevice.WIRED_HEADSET;
    }
    activeAudioRoute = newActiveAudioRoute;
    notifyActiveAudioRouteChanged(activeAudioRoute);
  }

  /**
   * Stops SCO first so that audio does not stay on the Bluetooth link once speakerphone is
   * enabled.
   */
  private void setSpeaker() {
    Log.d(TAG, "setSpeaker");
    audioManager.stopBluetoothSco();
    audioManager.setBluetoothScoOn(false);
    audioManager.setSpeakerphoneOn(true);
    activeAudioRoute = AudioDevice.SPEAKER;
    notifyActiveAudioRouteChanged(activeAudioRoute);
  }

  /**
   * Only an active earpiece is moved to the headset; if the speaker or Bluetooth is active, the
   * route and event listener stay unchanged.
   */
  @Override
  public void headSetConnected() {
    availableAudioRoutes.add(AudioDevice.WIRED_HEADSET);
    if (hasEarpiece()) {
      availableAudioRoutes.remove(AudioDevice.EARPIECE);
    }
    // If the earpiece is currently active, switch to headset
    if (activeAudioRoute == AudioDevice.EARPIECE) {
      activeAudioRoute = AudioDevice.WIRED_HEADSET;
      notifyActiveAudioRouteChanged(activeAudioRoute);
    }
  }

  /**
   * Only an active headset falls back to EARPIECE; any other active route is left as it is.
   */
  @Override
  public void headSetDisconnected() {
    availableAudioRoutes.remove(AudioDevice.WIRED_HEADSET);
    if (hasEarpiece()) {
      availableAudioRoutes.add(AudioDevice.EARPIECE);
    }
    // If the active device was headset fall back to earpiece
    if (activeAudioRoute == AudioDevice.WIRED_HEADSET) {
      activeAudioRoute = AudioDevice.EARPIECE;
      notifyActiveAudioRouteChanged(activeAudioRoute);
    }
  }

  /**
   * Only makes Bluetooth available; the active route does not change and no event is sent until
   * the client selects it.
   */
  @Override
  public void bluetoothScoConnected() {
    availableAudioRoutes.add(AudioDevice.BLUETOOTH);
  }

  /**
   * Fallback order is earpiece, then headset, then speaker; with a headset plugged in on a phone
   * the earpiece is absent, so WIRED_HEADSET is chosen.
   */
  @Override
  public void bluetoothScoDisconnected() {
    availableAudioRoutes.remove(AudioDevice.BLUETOOTH);
    // If the active device was BT, fall back to earpiece, headset or speaker
    if (activeAudioRoute == AudioDevice.BLUETOOTH) {
      if (availableAudioRoutes.contains(AudioDevice.EARPIECE)) {
        activeAudioRoute = AudioDevice.EARPIECE;
      }
      else if (availableAudioRoutes.contains(AudioDevice.WIRED_HEADSET)) {
        activeAudioRoute = AudioDevice.WIRED_HEADSET;
      }
      else if (availableAudioRoutes.contains(AudioDevice.SPEAKER)) {
        activeAudioRoute = AudioDevice.SPEAKER;
      }
      else {
        activeAudioRoute = AudioDevice.NONE;
      }
      notifyActiveAudioRouteChanged(activeAudioRoute);
    }
  }

  /**
   * Shared by the route setters and the connection callbacks, and public as part of the listener
   * interface; each event carries the new device under "newAudioRoute" and keeps the route
   * callback open.
   */
  @Override
  public void notifyActiveAudioRouteChanged(AudioDevice newActiveAudioRoute) {
    Log.d(TAG, "notifyActiveAudioRouteChanged: " + newActiveAudioRoute);
    JSONObject successDetails = new JSONObject();
    try {
      successDetails.put("newAudioRoute", newActiveAudioRoute);
    } catch (JSONException e) {
      LOG.e(TAG, "Failed to create success message", e);
    }
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, successDetails);
    pluginResult.setKeepCallback(true);
    CallbackContext listener = this.routeChangedEventListener;
    if (listener != null) {
      listener.sendPluginResult(pluginResult);
    }
  }
}
