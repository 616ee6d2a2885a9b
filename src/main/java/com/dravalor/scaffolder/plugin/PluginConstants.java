package com.dravalor.scaffolder.plugin;

/**
 * Constants shared by the notification plugin and the activities that it starts.
 */
public interface PluginConstants
{
    /**
     * Intent extra that carries the push payload, as a JSON string.
     */
    String NOTIFICATION_PAYLOAD = "fcm.notification.payload";
}
