/*
 * Keeps a live session with one PC after detection has found it. Each round sends the phone's
 * details and connection state over a ZeroMQ DEALER socket, then waits for the PC's reply. The
 * session goes on only while the PC answers "Connected" with the stored PC ID. When that holds,
 * the round raises a foreground notification and starts backup and file receiving. Any other
 * outcome calls setDisconnectStartDetectService, which tells a local endpoint that the session
 * ended and restarts AutoDetectPCIntentService. The static s_running flag blocks duplicate starts
 * until handleAutoConnectPC finishes.
 */
package com.dallabex;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import org.greenrobot.eventbus.EventBus;
import org.zeromq.ZMQ;

/**
 * As an IntentService, onHandleIntent runs on a worker thread, so the long heartbeat loop blocks
 * that worker and not the main thread.
 */
public class AutoConnectPCIntentService extends IntentService {
    private static final String ACTION_CONNECT_PC = "com.dallabex.action.connect";
    /**
     * Set by startActionConnectPC before the service is started, and cleared only when
     * handleAutoConnectPC ends, so calls made while a session is pending or running are ignored.
     */
    private static boolean s_running = false;
    /**
     * Holds the framework-created instance so the static stopForeground helper can reach it;
     * handleAutoConnectPC sets it back to null on each exit path.
     */
    private static AutoConnectPCIntentService s_autoConnectService = null;

    public AutoConnectPCIntentService() {
        super("AutoConnectPCIntentService");
        s_autoConnectService = this;
    }

    /**
     * Lets other code drop the foreground state without a service reference; passing true also
     * removes the notification. Does nothing when no instance is held.
     */
    public static void AutoConnectServiceStopForeground() {
        if (s_autoConnectService != null)
            s_autoConnectService.stopForeground(true);
    }

    public static boolean isRunning() {
        return s_running;
    }

    /**
     * The flag is set before startService, so repeated calls made before the service runs do not
     * queue more intents.
     */
    public static void startActionConnectPC(Context context) {
        if (!isRunning()) {
            s_running = true;
            Intent intent = new Intent(context, AutoConnectPCIntentService.class);
            intent.setAction(ACTION_CONNECT_PC);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CONNECT_PC.equals(action)) {
                handleAutoConnectPC();
            }
        }
    }

    /**
     * From Lollipop on, the white icon is used; older versions get the regular icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_white : R.drawable.notification_icon;
    }

    private void handleAutoConnectPC() {
        final DallaBexApp myApp = (DallaBexApp) getApplication();

        // A context with one I/O thread; the socket is closed and the context terminated on each
        // of the three exits below: loop end, invalid address and exception.
        ZMQ.Context zeromqContext = ZMQ.context(1);
        ZMQ.Socket autoConnectSocket = zeromqContext.socket(ZMQ.DEALER);
        try {
            // A poll that times out decrements zmqRetry and any reply resets it, so four silent 20
            // s polls in a row (3, 2, 1, 0, then stop) end the session after about 80 s.
            final int NUMBER_OF_ZMQ_RETRY = 3;
            int zmqRetry = NUMBER_OF_ZMQ_RETRY;

            Context appContext = getApplicationContext();

            // close() waits at most 3000 ms for queued messages before dropping them.
            autoConnectSocket.setLinger(3000);
            // A fixed identity, so the PC's socket sees the same peer name in every session.
            autoConnectSocket.setIdentity("AutoConnect".getBytes());

            String pcID = AppDataManagement.getConnectedPCID(myApp);
            // The address:port saved by AutoDetectPCIntentService under the connected PC's ID.
            String autoConnectAddressPort = AppDataManagement.getAutoConnectAddressPort(myApp, pcID);

            // Without a valid address no connection is tried; disconnect handling and cleanup run
            // at once.
            if (CheckNetworkStatus.isValidIPAddressPort(autoConnectAddressPort)) {
                String connectPCStr = "tcp://" + autoConnectAddressPort;
                autoConnectSocket.connect(connectPCStr);

                // Each round sends one four-frame message: maker and model, Android ID, phone IPv4
                // address, state. sendMore marks a frame as part of the message and the final send
                // completes it.
                while (true) {
                    if (!CheckNetworkStatus.isWifiAvailable(appContext)) {
                        setDisconnectStartDetectService(myApp);
                        break;
                    }

                    String phoneInfo = Build.MANUFACTURER + " " + Build.MODEL;
                    if (!autoConnectSocket.sendMore(phoneInfo)) {
                        setDisconnectStartDetectService(myApp);
                        break;
                    }

                    String androidID = AppDataManagement.getAndroidID(myApp);
                    if (!autoConnectSocket.sendMore(androidID)) {
                        setDisconnectStartDetectService(myApp);
                        break;
                    }

                    String phoneAddress = CheckNetworkStatus.getIPv4Address(getApplicationContext());
                    if (!autoConnectSocket.sendMore(phoneAddress)) {
                        setDisconnectStartDetectService(myApp);
                        break;
                    }

                    // When the user has pressed disconnect, "Disconnected" is sent, and any reply
                    // then ends the session through the else branch below.
                    String connectionState;
                    if (myApp.getDisconnectPress())
                        connectionState = "Disconnected";
                    else
                        connectionState = "Connected";

                    if (!autoConnectSocket.send(connectionState)) {
                        setDisconnectStartDetectService(myApp);
                        break;
                    }

                    // A new poller is built each round and waits up to 20 s for the reply.
                    ZMQ.Poller zeromqPoller = zeromqContext.poller(1);
                    if (zeromqPoller == null) {
                        setDisconnectStartDetectService(myApp);
                        break;
                    }
                    zeromqPoller.register(autoConnectSocket, ZMQ.Poller.POLLIN);
                    zeromqPoller.poll(20000);
                    // Its selector is released at once; pollin still reads the result.
                    zeromqPoller.close();
                    if (!zeromqPoller.pollin(0)) {
                        if (zmqRetry == 0) {
                            setDisconnectStartDetectService(myApp);
                            break;
                        }
                        zmqRetry--;
                    } else {
                        zmqRetry = NUMBER_OF_ZMQ_RETRY;
                        // The reply must be two frames, a command and then a PC ID; a missing or
                        // empty frame ends the session.
                        String pcCommand = autoConnectSocket.recvStr();
                        if (pcCommand == null || pcCommand.equals("")) {
                            setDisconnectStartDetectService(myApp);
                            break;
                        }

                        String replyPCID = autoConnectSocket.recvStr();
                        if (replyPCID == null || replyPCID.equals("")) {
                            setDisconnectStartDetectService(myApp);
                            break;
                        }

                        if (connectionState.equals("Connected")) {
                            // The session stays up only if the PC reports "Connected" and names
                            // the same PC ID stored at detection.
                            if (pcCommand.equals("Connected") && replyPCID.equals(pcID)) {
                                // Posted sticky, so subscribers that register later still receive
                                // the last connected event.
                                EventBus.getDefault().postSticky(new MessageEvent(MessageEvent.messageConnected));
                                // The notification is built only while the state is NONE; setting
                                // it to CONNECTED makes later heartbeats skip this block.
                                if (myApp.getNotificationState() == DallaBexApp.NONE_NOTIFICATION) {
                                    final Resources resources = this.getResources();
                                    Intent notificationIntent = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(resources.getString(R.string.notification_connected_title_text))
                                            .setSmallIcon(getNotificationIcon())
                                            .setContentTitle(resources.getString(R.string.notification_connected_title_text))
                                            .setContentText(resources.getString(R.string.notification_connected_content_text))
                                            .setContentIntent(pendingIntent)
                                            .build();

                                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                                    notificationManager.notify(1, notification);
                                    myApp.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);
                                    // Uses the same id and notification as notify(1, …), keeping
                                    // the service in the foreground while the loop runs.
                                    startForeground(1, notification);
                                }

                                // Start auto backup service
                                if (GlobalSettingManagement.isBeginAutoBackup(appContext))
                                    BackupIntentService.startActionTraverseBackup(appContext);
                                // Start receiving files
                                ReceiveFilesIntentService.startActionReceiveFiles(appContext);

                                // A 5 s pause follows each valid reply; after a timeout the next
                                // round starts straight away, because the 20 s poll was the wait.
                                Thread.sleep(5000);
                            } else {
                                setDisconnectStartDetectService(myApp);
                                break;
                            }
                        } else {
                            setDisconnectStartDetectService(myApp);
                            break;
                        }
                    }
                }

                // Reached only through a break out of the loop.
                autoConnectSocket.close();
                zeromqContext.term();
                s_running = false;
                s_autoConnectService = null;
            } else {
                setDisconnectStartDetectService(myApp);
                autoConnectSocket.close();
                zeromqContext.term();
                s_running = false;
                s_autoConnectService = null;
            }
        } catch (Exception e) {
            setDisconnectStartDetectService(myApp);
            autoConnectSocket.close();
            zeromqContext.term();
            s_running = false;
            s_autoConnectService = null;
        }
    }

    /**
     * Sends "Disconnected" on a REQ socket to the local port and waits up to 3 s for "OK". With no
     * reply, another reply or an exception, the disconnected notification is shown. Detection is
     * restarted in every case.
     */
    private void setDisconnectStartDetectService(final DallaBexApp myApp) {
        final String endPoint = "tcp://*:34926";

        try {
            ZMQ.Context zeromqContext = ZMQ.context(1);
            ZMQ.Socket disconnectPressSocket = zeromqContext.socket(ZMQ.REQ);
            disconnectPressSocket.setLinger(3000);
            disconnectPressSocket.connect(endPoint);
            String sendStr = "Disconnected";
            // A REQ socket must send before it can receive, so this send comes before the poll.
            disconnectPressSocket.send(sendStr);

            ZMQ.Poller zeromqPoller = zeromqContext.poller(1);
            if (zeromqPoller == null) {
                disconnectPressSocket.close();
                zeromqContext.term();
                CheckNetworkStatus.setDisconnectedNotify(myApp, this);
                AutoDetectPCIntentService.startActionDetectPC(getApplicationContext());
            }
            zeromqPoller.register(disconnectPressSocket, ZMQ.Poller.POLLIN);

            zeromqPoller.poll(3000);
            if (zeromqPoller.pollin(0)) {
                String recvStr = disconnectPressSocket.recvStr();
                if (recvStr == null || !recvStr.equals("OK"))
                    CheckNetworkStatus.setDisconnectedNotify(myApp, this);
            } else
                CheckNetworkStatus.setDisconnectedNotify(myApp, this);
            // Closed, or its unanswered "Disconnected" reaches the next WaitPCDisconnectIntentService.
            disconnectPressSocket.close();
            zeromqContext.term();
        } catch (Exception e) {
            // Shown disconnected as when no answer comes, and detection starts again.
            CheckNetworkStatus.setDisconnectedNotify(myApp, this);
        }

        // Runs after both the normal and the exception path; startActionDetectPC itself ignores
        // the call while detection is already running.
        AutoDetectPCIntentService.startActionDetectPC(getApplicationContext());
    }
}
