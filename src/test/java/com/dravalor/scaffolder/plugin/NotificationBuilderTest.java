/*
 * Drives NotificationBuilder with hand-built push payloads and checks the Notification it returns,
 * along with the intent path through NotificationManager. Each payload wraps one message under
 * notificationMessage. Calls use eventType, a millisecond time, a session id and caller
 * parameters, while instant messages and logout use fields of their own. Notification ids are read
 * back from the payload of a build asked to carry them, and compared with the hash of a name-based
 * UUID. The last test covers turning a call older than a given limit into a missed call.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps a message the way a push payload carries it.
     */
    private static JSONObject payload(JSONObject message) throws Exception
    {
        return new JSONObject().put("notificationMessage", message);
    }

    /**
     * Builds a call message: sessionData is what the call's notification id is hashed from, and
     * callerDisplayNumber and callerName feed the number and name.
     */
    private static JSONObject call(String type, long time, String number, String name) throws Exception
    {
        return new JSONObject().put("eventType", type).put("time", time)
                .put("sessionParams", new JSONObject().put("sessionData", "session-1"))
                .put("callNotificationParams", new JSONObject().put("callerDisplayNumber", number).put("callerName", name));
    }

    private Notification build(JSONObject message) throws Exception
    {
        // Passes false; idOf passes true when it needs notificationId in the payload.
        return new NotificationBuilder(context, payload(message)).buildNotification(false);
    }

    private int idOf(JSONObject message) throws Exception
    {
        // With true the payload carries notificationId. For INCOMING_CALL, getPayload gives a
        // converted copy, which still holds that key because the copy is parsed from the whole
        // payload's text.
        return new NotificationBuilder(context, payload(message)).buildNotification(true).getPayload().getInt("notificationId");
    }

    private static int uuidHash(String name)
    {
        // The expected id is the hashCode of the name-based UUID of the string's bytes, for a call
        // of its sessionData such as "session-1".
        return UUID.nameUUIDFromBytes(name.getBytes()).hashCode();
    }

    @Test
    public void intentPayloadBuildsCallNotification() throws Exception
    {
        // The payload goes in as a JSON string under the same extra key that NotificationManager
        // reads.
        Intent intent = new Intent().putExtra(PluginConstants.NOTIFICATION_PAYLOAD,
                payload(call("INCOMING_CALL", 1000L, "5551234@10.0.0.1", "Alice")).toString());

        Notification notification = new NotificationManager(context).getNotificationFromIntent(intent);

        assertEquals("Alice", notification.getName());
        // Only the part of callerDisplayNumber before '@' is kept as the number.
        assertEquals("5551234", notification.getNumber());
        // Calls carry no message text, so the body is empty.
        assertEquals("", notification.getBody());
        assertEquals(NotificationEventType.INCOMING_CALL, notification.getEvenType());
        // A call's time is taken as milliseconds, unchanged.
        assertEquals(1000L, notification.getEpochEventTimeInMs());
        // An intent without the payload extra gives null, as does one whose extra fails to parse
        // as JSON.
        assertNull(new NotificationManager(context).getNotificationFromIntent(new Intent()));
        assertNull(new NotificationManager(context).getNotificationFromIntent(
                new Intent().putExtra(PluginConstants.NOTIFICATION_PAYLOAD, "{not json")));
    }

    @Test
    public void callNamesAndNumbersFallBack() throws Exception
    {
        // A call's id is the hash of its sessionData, here "session-1".
        assertEquals(uuidHash("session-1"), idOf(call("CALL_CANCEL", 1L, "5551234@10.0.0.1", "Alice")));

        // "Unknown Name" counts as no name: the name becomes the part of the number before '@',
        // while this number is kept whole.
        Notification unknownName = build(call("MISSED_CALL", 1L, "alice@pbx.example", "Unknown Name"));
        assertEquals("alice@pbx.example", unknownName.getNumber());
        assertEquals("alice", unknownName.getName());

        JSONObject noParams = call("INCOMING_CALL", 1L, "", "");
        noParams.remove("callNotificationParams");
        // Without callNotificationParams the name falls back to "Unknown Name".
        assertEquals("Unknown Name", build(noParams).getName());

        JSONObject noSession = call("INCOMING_CALL", 1L, "1", "A");
        noSession.getJSONObject("sessionParams").put("sessionData", "");
        // An empty sessionData gives id 0 rather than a hash.
        assertEquals(0, idOf(noSession));
    }

    @Test
    public void messagesAndLogoutTakeTheirFields() throws Exception
    {
        // A CIM message: From is an address, txt the body, when a time in seconds, and id the
        // source of the notification id.
        JSONObject cim = new JSONObject().put("eventType", "CIM_INSTANT_MESSAGE").put("id", "m-1")
                .put("From", "bob@chat.example").put("txt", "hi").put("when", 1700000000L);
        Notification im = build(cim);
        assertEquals("bob", im.getName());
        assertEquals("", im.getNumber());
        assertEquals("hi", im.getBody());
        // when is in seconds, so 1700000000 becomes 1700000000000 ms.
        assertEquals(1700000000000L, im.getEpochEventTimeInMs());
        assertEquals(uuidHash("m-1"), idOf(cim));
        // An address with nothing before '@' yields "Unknown Name".
        assertEquals("Unknown Name", build(cim.put("From", "@chat.example")).getName());

        // SPiDR messages give their type under event rather than eventType, keep time in
        // milliseconds and hash eventId for the id.
        JSONObject spidr = new JSONObject().put("event", "SPiDR_INSTANT_MESSAGE").put("eventId", "e-1").put("time", 5L)
                .put("imnotificationParams", new JSONObject().put("fullName", "")
                        .put("primaryContact", "sip:carol@sip.example").put("msgText", "yo"));
        Notification sip = build(spidr);
        // With an empty fullName, the name is primaryContact without its "sip:" prefix.
        assertEquals("carol@sip.example", sip.getName());
        assertEquals("yo", sip.getBody());
        assertEquals(5L, sip.getEpochEventTimeInMs());
        assertEquals(uuidHash("e-1"), idOf(spidr));

        JSONObject logout = new JSONObject().put("eventType", "FORCE_LOGOUT").put("time", 7L);
        assertEquals(7L, build(logout).getEpochEventTimeInMs());
        // A logout has no id field, so its id is the hash of the type name.
        assertEquals(uuidHash("FORCE_LOGOUT"), idOf(logout));
    }

    @Test
    public void outgoingCallEventsAndBadPayloadsGiveNull() throws Exception
    {
        // Ringing, call updates and a type outside NotificationEventType all build nothing.
        assertNull(build(call("RINGING", 1L, "1", "A")));
        assertNull(build(call("CALL_UPDATE", 1L, "1", "A")));
        assertNull(build(call("CONFERENCE", 1L, "1", "A")));
        // A message without eventType, a logout without time, a payload without
        // notificationMessage and a null payload all give null rather than throwing.
        assertNull(build(new JSONObject().put("time", 1L)));
        assertNull(build(new JSONObject().put("eventType", "FORCE_LOGOUT")));
        assertNull(new NotificationBuilder(context, new JSONObject()).buildNotification(false));
        assertNull(new NotificationBuilder(context, null).buildNotification(false));
    }

    @Test
    public void callRungOutConvertsToMissedCall() throws Exception
    {
        long now = System.currentTimeMillis();
        // The call is one minute old against a limit of 30000 ms; 60000 > 30000, so it counts as
        // rung out.
        NotificationBuilder rungOut = new NotificationBuilder(context, payload(call("INCOMING_CALL", now - 60000L, "1", "A")));
        assertEquals("MISSED_CALL", rungOut.convertJSONIfInvalidated(30000L)
                .getJSONObject("notificationMessage").getString("eventType"));
        assertEquals(NotificationEventType.MISSED_CALL, rungOut.convertNotificationIfInvalidated(30000L).getEvenType());

        JSONObject ringing = payload(call("INCOMING_CALL", now, "1", "A"));
        NotificationBuilder stillRinging = new NotificationBuilder(context, ringing);
        // A call still within the limit comes back as the very same object, not a copy.
        assertSame(ringing, stillRinging.convertJSONIfInvalidated(30000L));
        assertEquals(NotificationEventType.INCOMING_CALL, stillRinging.convertNotificationIfInvalidated(30000L).getEvenType());

        // A payload flagged isNotificationDummy is never converted, and its notification
        // conversion gives null.
        JSONObject dummy = payload(call("INCOMING_CALL", now - 60000L, "1", "A")).put("isNotificationDummy", true);
        NotificationBuilder dummyBuilder = new NotificationBuilder(context, dummy);
        assertSame(dummy, dummyBuilder.convertJSONIfInvalidated(30000L));
        assertNull(dummyBuilder.convertNotificationIfInvalidated(30000L));
    }
}
