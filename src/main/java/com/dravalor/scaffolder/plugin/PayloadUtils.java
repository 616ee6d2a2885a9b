package com.dravalor.scaffolder.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for push payloads.
 */
final class PayloadUtils
{
    private PayloadUtils()
    {
    }

    /**
     * Adds the client workflow defaults, the notification id, to the payload and returns it.
     */
    static JSONObject addClientWorkFlowDefaults(JSONObject payload, int notificationId) throws JSONException
    {
        return payload.put("notificationId", notificationId);
    }
}
