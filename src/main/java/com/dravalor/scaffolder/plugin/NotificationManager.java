package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the notification that an intent's push payload describes.
 */
public final class NotificationManager implements PluginConstants
{
    private static final String TAG = "NotificationManager";
    private final Context       context;

    public NotificationManager(Context context)
    {
        this.context = context;
    }

    /**
     * The notification built from the intent's payload extra, or null when there is none, it
     * isn't JSON or it builds no notification.
     */
    public Notification getNotificationFromIntent(Intent intent)
    {
        String payload = intent.getStringExtra(NOTIFICATION_PAYLOAD);
        if (payload == null)
        {
            return null;
        }
        try
        {
            return new NotificationBuilder(context, new JSONObject(payload)).buildNotification(false);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "The notification payload is not JSON.");
            return null;
        }
    }
}
