/*
 * Event carrying a connection state; MainActivity treats every message except messageConnected as
 * disconnected.
 */
package com.dallabex;

public class MessageEvent {
    public final String message;
    public static final String messageConnected= "Connected";
    public static final String messageDisconnected="Disconnected";

    public MessageEvent(String connectState){
        message = connectState;
    }
}
