/*
 * Wraps one string, fixed at construction, as an event payload.
 */
package com.dallabex;

public class MessageBackupEvent {
    public final String message;

    public MessageBackupEvent(String info) {
        message = info;
    }
}
