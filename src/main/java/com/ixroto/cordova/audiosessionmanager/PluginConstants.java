package com.ixroto.cordova.audiosessionmanager;

/**
 * Define constants used by the cordova plugin.
 */
interface PluginConstants {

	/**
	 * Actions for registering and unregistering the cordova callbacks that receive audio session events.
	 *
	 * `ACTION_REGISTER_INTERRUPTION_EVENTS` -- Register callback to receive information about interruption
	 * begin/end events.
	 * `ACTION_REGISTER_ROUTE_CHANGED_EVENTS` -- Register callback to receive information about the audio route
	 * change.
	 * `ACTION_UN_REGISTER_INTERRUPTION_EVENTS` -- Unregister callback which receives information about
	 * interruption events.
	 * `ACTION_UN_REGISTER_ROUTE_CHANGED_EVENTS` -- Unregister callback which receives information about route
	 * changed events.
	 */
	String ACTION_REGISTER_INTERRUPTION_EVENTS    = "registerInterruptionEvents";
	/**
	 * Each value must match the action name used by the plugin's JavaScript calls. Renaming one
	 * breaks that call.
	 */
	String ACTION_REGISTER_ROUTE_CHANGED_EVENTS   = "registerRouteChangedEvents";
	String ACTION_UN_REGISTER_INTERRUPTION_EVENTS = "unRegisterInterruptionEvents";
	String ACTION_UN_REGISTER_ROUTE_CHANGED_EVENTS = "unRegisterRouteChangedEvents";

	/**
	 * `ACTION_ENUMERATE_DEVICES` -- Return back to cordova all available audio devices
	 * `ACTION_GET_AUDIO_ROUTE` -- Return the current audio route
	 * `ACTION_GET_AUDIO_MODE` -- Return the current audio mode
	 * `ACTION_SET_AUDIO_ROUTE` -- Change the audio route
	 * `ACTION_SET_AUDIO_MODE` -- Change the audio mode
	 */
	String ACTION_ENUMERATE_DEVICES    = "enumerateDevices";
	String ACTION_GET_AUDIO_ROUTE      = "getAudioRoute";
	String ACTION_GET_AUDIO_MODE       = "getAudioMode";
	String ACTION_SET_AUDIO_ROUTE      = "setAudioRoute";
	String ACTION_SET_AUDIO_MODE       = "setAudioMode";

	/**
	 * Audio route names.
	 */
	String AUDIO_ROUTE_DEFAULT      = "routeDefault";
	/**
	 * Route and mode names are the strings exchanged with cordova. Every value must stay distinct
	 * within its group.
	 */
	String AUDIO_ROUTE_BLUETOOTH    = "routeBluetooth";
	String AUDIO_ROUTE_SPEAKER      = "routeSpeaker";

	/**
	 * Audio mode names.
	 */
	String AUDIO_MODE_NORMAL        = "modeNormal";
	String AUDIO_MODE_IN_CALL       = "modeInCall";
	String AUDIO_MODE_RINGTONE      = "modeRingtone";
	String AUDIO_MODE_MUSIC         = "modeMusic";
	String AUDIO_MODE_NOTIFICATION  = "modeNotification";
	String AUDIO_MODE_INVALID       = "modeInvalid";

	/**
	 * Error codes.
	 */
	int INVALID_AUDIO_ROUTE              = 1;
	/**
	 * Codes start at 1, and each must stay unique so callers can tell the failures apart.
	 */
	int FAILED_TO_CHANGE_AUDIO_MODE      = 2;

	/**
	 * Bluetooth SCO audio state names.
	 */
	String SCO_AUDIO_STATE_ERROR       = "SCO_AUDIO_STATE_ERROR";
	/**
	 * DeviceConnectionAdapter logs one of these for every SCO audio state broadcast it receives.
	 */
	String SCO_AUDIO_STATE_DISCONNECTED= "SCO_AUDIO_STATE_DISCONNECTED";
	String SCO_AUDIO_STATE_CONNECTED   = "SCO_AUDIO_STATE_CONNECTED";
	String SCO_AUDIO_STATE_CONNECTING  = "SCO_AUDIO_STATE_CONNECTING";
	String SCO_AUDIO_STATE_UNKNOWN     = "SCO_AUDIO_STATE_UNKNOWN";
}
