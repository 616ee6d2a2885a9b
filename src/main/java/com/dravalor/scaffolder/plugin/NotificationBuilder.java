/*
 * Turns a JSON push payload into a Notification. buildNotification reads the "notificationMessage"
 * object and picks fields by event type to get an id, caller name and number, message text and
 * event time. It then passes these, with the payload, to the Notification constructor.
 * convertJSONIfInvalidated and convertNotificationIfInvalidated rebuild an incoming-call
 * notification and swap in the built notification's payload once the call is older than a ringing
 * timeout. The jsonData field is shared state that buildNotification (with workflow defaults) and
 * convertNotificationIfInvalidated both overwrite, and payloads flagged "isNotificationDummy" skip
 * conversion.
 */
package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class NotificationBuilder implements PluginConstants
{
    private static final String TAG = "NotificationBuilder";
    /**
     * Not final because buildNotification with workflow defaults and
     * convertNotificationIfInvalidated both replace it.
     */
    private JSONObject jsonData;
    private Context    context;

    NotificationBuilder(Context context, JSONObject jsonData)
    {
        this.context = context;
        this.jsonData = jsonData;
    }

    /**
     * Build the notification from the payload it is expected to have the syntax
     * shown below.
     * 
     * {
     * 'notificationMessage': { 'eventType':
     * NotificationMessageBuilder.NotificationEventType.SOME_EVENT_TYPE }
     * }, })
     * 
     * @return A build notification if everything is ok or null
     */
    Notification buildNotification(boolean addWorkflowDefaults)
    {
        if (jsonData == null)
        {
            return null;
        }

        // Defaults for whatever a case leaves unset, e.g. FORCE_LOGOUT keeps an empty name, number
        // and message; only the default branch keeps the initial System.nanoTime() value in
        // callTime.
        Notification notification = null;
        String callerName = "";
        String callerNumber = "";
        String message = "";
        int notificationId = 0;
        long callTime = System.nanoTime();

        try
        {
            JSONObject payload = jsonData.getJSONObject("notificationMessage");
            NotificationEventType type;
            // Reads "eventType" and falls back to "event" when that key is absent; if both are
            // missing, the second getString throws JSONException and the outer catch leaves the
            // result null.
            try
            {
                type = NotificationEventType.valueOfType(payload.getString("eventType"));
            }
            catch (JSONException eventTypeException)
            {
                type = NotificationEventType.valueOfType(payload.getString("event"));
            }

            switch (type)
            {
                case CIM_INSTANT_MESSAGE:
                    // The id is the hashCode of a name-based UUID of the message id bytes, so the
                    // same message id always yields the same int.
                    notificationId = UUID.nameUUIDFromBytes(payload.getString("id").getBytes()).hashCode();
                    // get caller name.
                    String fromName = payload.getString("From").split("@")[0];
                    callerName = fromName.isEmpty() ? "Unknown Name" : fromName;
                    callerNumber = "";

                    message = payload.getString("txt");

                    // "when" is in epoch seconds and is turned into milliseconds, e.g. 12 becomes
                    // 12000.
                    long timeStamp = payload.getLong("when");// epoch

                    // Converting seconds to milliseconds and to get it to a
                    // format which can be interpreted
                    // in android.
                    callTime = TimeUnit.SECONDS.toMillis(timeStamp);

                    break;

                case INCOMING_CALL:
                case CALL_CANCEL:
                case MISSED_CALL:
                    String sessionData = payload.getJSONObject("sessionParams").getString("sessionData");
                    // An empty sessionData gives id 0 instead of a hash.
                    notificationId = sessionData.isEmpty() ? 0 : UUID.nameUUIDFromBytes(sessionData.getBytes()).hashCode();
                    try
                    {
                        JSONObject callParams = payload.getJSONObject("callNotificationParams");
                        callerNumber = callParams.getString("callerDisplayNumber");
                        try {

                            String domain = callerNumber.split("@")[1];

                            if (isInteger(domain.substring(0, domain.indexOf(".")))) {

                                callerNumber = callerNumber.split("@")[0];

                            }

                        }catch (Exception e){

                            Log.e(TAG,"not have domain"+e.getMessage());

                        }

                        callerName = callParams.getString("callerName");
                        // An empty name or the literal "Unknown Name" falls back to the part of
                        // the number before "@".
                        callerName = callerName.isEmpty() || "Unknown Name".equals(callerName) ? callerNumber.split("@")[0] : callerName;
                    }
                    catch (JSONException invalidPayload)
                    {
                        // Reached when callNotificationParams or one of its fields is missing;
                        // uses whatever number was read before the failure, or "Unknown Name" if
                        // none was.
                        callerName = callerNumber.isEmpty() ? "Unknown Name" : callerNumber.split("@")[0];
                    }
                    // "time" is read as is and sits outside the inner try, so a missing time makes
                    // the whole build fail.
                    callTime = payload.getLong("time");
                    break;

                case SPiDR_INSTANT_MESSAGE:
                    notificationId = UUID.nameUUIDFromBytes(payload.getString("eventId").getBytes()).hashCode();
                    JSONObject imnotificationParams = payload.getJSONObject("imnotificationParams");
                    String fullName = imnotificationParams.getString("fullName");
                    // An empty fullName falls back to primaryContact with its first "sip:"
                    // removed.
                    callerName = fullName.isEmpty() ? imnotificationParams.getString("primaryContact").replaceFirst("sip:", "") : fullName;
                    message = imnotificationParams.getString("msgText");
                    callTime = payload.getLong("time");
                    break;

                case FORCE_LOGOUT:
                    // The id comes from the constant's name, so every forced logout shares one id.
                    notificationId = UUID.nameUUIDFromBytes(NotificationEventType.FORCE_LOGOUT.toString().getBytes()).hashCode();
                    callTime = payload.getLong("time");
                    break;

                case RINGING:
                case CALL_UPDATE:
                    Log.d(TAG, String.format("Ignore %s this means client is calling someone.", type.toString()));
                    // These events produce no notification at all.
                    return null;

                default:
                    break;
            }
            if (addWorkflowDefaults)
            {
                // The replaced payload is both kept in jsonData and given to the Notification.
                jsonData = PayloadUtils.addClientWorkFlowDefaults(jsonData, notificationId);
            }
            notification = new Notification(context, type, notificationId, callerName, callerNumber, message, callTime, jsonData);

        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Any missing key, or an IllegalArgumentException, lands here and the method returns
            // null.
            Log.e(TAG, "Can not build Notification with the incoming JSON !");
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * Check if the incoming call has been ringing for at least the given
     * timeout. If so, the converted payload of the built notification is
     * returned, otherwise the current payload.
     */
    JSONObject convertJSONIfInvalidated(long ringingTimeouInMs)
    {
        if (isDummyPayload())
        {
            return this.jsonData;
        }

        // Built without workflow defaults, so jsonData is left as it was.
        Notification notification = this.buildNotification(false);
        if ((notification != null) && (notification.getEvenType() == NotificationEventType.INCOMING_CALL))
        {
            long timeElapsedSinceCallInMs = System.currentTimeMillis() - notification.getEpochEventTimeInMs();
            // Example: an event at 10000 ms, checked at 40000 ms with a 30000 ms timeout, gives
            // 30000 >= 30000, so the converted payload is returned.
            if (timeElapsedSinceCallInMs >= ringingTimeouInMs)
            {
                return notification.getPayload();
            }
        }

        return this.jsonData;
    }

    
    /**
     * Returns true only when Integer.parseInt accepts the value, e.g. "10" or "-3"; "" and values
     * outside the int range give false.
     */
    public boolean isInteger(String value){

        try {

            Integer.parseInt(value);

            return true;

        }catch (Exception e){

            return false;
        }
    }
    
    /**
     * Same as Notification builder with JSON but this is for converting the
     * invalidated notification to another object
     */
    Notification convertNotificationIfInvalidated(long ringingTimeouInMs)
    {
        if (isDummyPayload())
        {
            return null;
        }
        // jsonData is replaced first, so the rebuild reads the converted payload once the timeout
        // has passed and the unchanged one otherwise.
        this.jsonData = this.convertJSONIfInvalidated(ringingTimeouInMs);
        return this.buildNotification(false);
    }

    /**
     * Check if the payload is a dummy payload
     */
    private boolean isDummyPayload()
    {
        boolean isDummy;
        try
        {
            // A missing key, a value JSONObject cannot read as a boolean, or a null jsonData all
            // count as not dummy.
            isDummy = jsonData.getBoolean("isNotificationDummy");

        }
        catch (JSONException | NullPointerException e)
        {
            return false;
        }

        if (isDummy)
        {
            return true;
        }
        return false;
    }
}
