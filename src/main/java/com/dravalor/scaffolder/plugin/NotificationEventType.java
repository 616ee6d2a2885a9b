package com.dravalor.scaffolder.plugin;

/**
 * The event types of a push payload's notificationMessage.
 */
enum NotificationEventType
{
    CIM_INSTANT_MESSAGE, INCOMING_CALL, CALL_CANCEL, MISSED_CALL, SPiDR_INSTANT_MESSAGE, FORCE_LOGOUT, RINGING,
    CALL_UPDATE;

    /**
     * The type named by the payload's event string.
     *
     * @throws IllegalArgumentException when no type has that name
     */
    static NotificationEventType valueOfType(String type)
    {
        return valueOf(type);
    }
}
