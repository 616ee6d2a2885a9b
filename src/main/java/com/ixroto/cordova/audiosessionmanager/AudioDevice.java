package com.ixroto.cordova.audiosessionmanager;

/**
 * AudioDevice is the names of possible audio devices that we support.
 */
enum AudioDevice {
    /**
     * NONE covers the case where none of the listed devices is active.
     */
    EARPIECE, SPEAKER, WIRED_HEADSET, BLUETOOTH, NONE
}
