package com.ixroto.cordova.audiosessionmanager;

/**
 * Interface between AudioSessionManager and owner of it. Notifies about
 * changes in audio devices (see {@link AudioDevice}), like connecting a
 * headset.
 */
interface AudioDeviceConnectionListener
{

    /**
     * Indicates active audio route has changed
     */
    void notifyActiveAudioRouteChanged(AudioDevice activeRoute);

    /**
     * Indicates that a headset was connected
     */
    void headSetConnected();

    /**
     * Indicates that a headset was disconnected
     */
    void headSetDisconnected();

    /**
     * Indicates that a bluetooth sco connect was established. User may now
     * start the audio stream with that device
     */
    void bluetoothScoConnected();

    /**
     * Indicates that a bluetooth sco connect was disconnected. Streaming over
     * sco has stopped.
     */
    void bluetoothScoDisconnected();
}
