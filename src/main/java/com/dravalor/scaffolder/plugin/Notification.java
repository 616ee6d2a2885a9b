package com.dravalor.scaffolder.plugin;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification built from a push payload by NotificationBuilder.
 */
public final class Notification
{
    private final NotificationEventType type;
    private final String                name;
    private final String                number;
    private final String                body;
    private final long                  epochEventTimeInMs;
    private final JSONObject            payload;

    Notification(Context context, NotificationEventType type, int id, String name, String number, String body,
            long epochEventTimeInMs, JSONObject payload)
    {
        this.type = type;
        this.name = name;
        this.number = number;
        this.body = body;
        this.epochEventTimeInMs = epochEventTimeInMs;
        this.payload = payload;
    }

    public String getName()
    {
        return name;
    }

    public String getNumber()
    {
        return number;
    }

    public String getBody()
    {
        return body;
    }

    NotificationEventType getEvenType()
    {
        return type;
    }

    long getEpochEventTimeInMs()
    {
        return epochEventTimeInMs;
    }

    /**
     * The converted payload: an incoming call that rang out is a missed call, so for INCOMING_CALL
     * this is a copy whose notificationMessage.eventType is MISSED_CALL. Any other type keeps its
     * payload.
     */
    JSONObject getPayload()
    {
        if (type != NotificationEventType.INCOMING_CALL)
        {
            return payload;
        }
        try
        {
            JSONObject converted = new JSONObject(payload.toString());
            converted.getJSONObject("notificationMessage").put("eventType", NotificationEventType.MISSED_CALL.name());
            return converted;
        }
        catch (JSONException e)
        {
            return payload;
        }
    }
}
