/*
 * Opens the ObjectBox store once when the process starts and resets the disconnect flag and
 * notification state. It then starts PC detection. The connect service reads and updates the flag
 * and state on this object.
 */
package com.dallabex;

import android.app.Application;

import io.objectbox.BoxStore;

public class DallaBexApp extends Application {
    public static final boolean EXTERNAL_DIR = false;

    /**
     * Values for notificationShow; the connect service moves it from NONE to CONNECTED when it
     * posts its notification.
     */
    public static final int NONE_NOTIFICATION = 0;
    public static final int CONNECTED_NOTIFICATION = 1;
    public static final int TRANSFER_NOTIFICATION = 2;

    private int notificationShow;
    /**
     * While true, the connect service sends "Disconnected" in its heartbeat, which ends the
     * session.
     */
    private boolean disconnectPress;
    public static boolean transferState = false;
    private BoxStore boxStore;
    public static final String TAG = DallaBexApp.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        boxStore = MyObjectBox.builder().androidContext(this).build();
        setDisconnectPress(false);
        setNotificationState(DallaBexApp.NONE_NOTIFICATION);
        AutoDetectPCIntentService.startActionDetectPC(getApplicationContext());
    }

    public BoxStore getBoxStore() {
        return boxStore;
    }

    public void setDisconnectPress(boolean disconnectPress) {
        this.disconnectPress = disconnectPress;
    }

    public boolean getDisconnectPress() {
        return disconnectPress;
    }

    public int getNotificationState() {
        return notificationShow;
    }

    public void setNotificationState(int notificationShow) {
        this.notificationShow = notificationShow;
    }
}
