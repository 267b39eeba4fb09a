/*
 * Finds a PC on the local network and hands it over to the connect service. After Wi-Fi is
 * available, each round publishes the phone's IPv4 address and the ROUTER port on a PUB socket. It
 * then waits for a PC to answer on the ROUTER socket with its ID, auto-connect address, command
 * and backup address. If the PC allows auto-connect, the global setting permits it and the command
 * is "Connected", the addresses are stored. AutoConnectPCIntentService and
 * WaitPCDisconnectIntentService are then started, and the loop ends. Otherwise the PC gets
 * "Disconnected" and broadcasting goes on.
 */
package com.dallabex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.zeromq.ZMQ;

public class AutoDetectPCIntentService extends IntentService {
    private static final String ACTION_DETECT_PC = "com.dallabex.action.connect";
    /**
     * Set before the service is started and cleared on handoff or exception;
     * AutoConnectPCIntentService relies on it to restart detection only once.
     */
    public static boolean s_running = false;

    public AutoDetectPCIntentService() {
        super("AutoDetectPCIntentService");
    }

    // Start this service to detect PC
    public static void startActionDetectPC(Context context) {
        if (!s_running) {
            s_running = true;
            Intent intent = new Intent(context, AutoDetectPCIntentService.class);
            intent.setAction(ACTION_DETECT_PC);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DETECT_PC.equals(action)) {
                handleActionDetectPC();
            }
        }
    }

    private void handleActionDetectPC() {
        Context appContext = getApplicationContext();

        // Checks Wi-Fi every 5 s before any socket is opened; an interruption of the sleep ends
        // the service with the flag cleared.
        while (!CheckNetworkStatus.isWifiAvailable(appContext))
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                s_running = false;
                return;
            }

        try {
            DallaBexApp myApp = (DallaBexApp) getApplication();
            ZMQ.Context zeromqContext = ZMQ.context(1);

            final String endPointDetectPub = "tcp://*:24639";
            ZMQ.Socket detectPCSocketPUB = zeromqContext.socket(ZMQ.PUB);
            // PUB binds on all interfaces; ZeroMQ drops published messages when no PC subscriber
            // is connected, so broadcasting simply repeats.
            detectPCSocketPUB.bind(endPointDetectPub);

            final String endPointPCConnect = "tcp://*:16324";
            ZMQ.Socket detectPCSocketROUTER = zeromqContext.socket(ZMQ.ROUTER);
            detectPCSocketROUTER.setLinger(3000);
            // The port advertised in each broadcast, where PCs send their answer.
            detectPCSocketROUTER.bind(endPointPCConnect);

            while (true) {
                if (!CheckNetworkStatus.isWifiAvailable(appContext)) {
                    Thread.sleep(5000);
                    continue;
                }

                String phoneAddress = CheckNetworkStatus.getIPv4Address(this);
                if (!CheckNetworkStatus.isValidIPAddress(phoneAddress)) {
                    Thread.sleep(5000);
                    continue;
                }

                String phoneSendData = phoneAddress + ":" + "16324";
                if (!detectPCSocketPUB.send(phoneSendData)) {
                    Thread.sleep(5000);
                    continue;
                }

                ZMQ.Poller zeromqPoller = zeromqContext.poller(1);
                if (zeromqPoller == null) {
                    Thread.sleep(5000);
                    continue;
                }
                zeromqPoller.register(detectPCSocketROUTER, ZMQ.Poller.POLLIN);

                // Waits up to 15 s for any PC to answer the broadcast.
                zeromqPoller.poll(15000);
                // Its selector is released at once; pollin still reads the result.
                zeromqPoller.close();
                if (zeromqPoller.pollin(0)) {
                    // ROUTER puts the sender's identity in the first frame; it is kept so the
                    // reply can be routed back by sending it first.
                    String identity = detectPCSocketROUTER.recvStr();
                    if (identity == null) {
                        Thread.sleep(1000);
                        continue;
                    }

                    // The PC's frames must arrive in this order: ID, auto-connect address,
                    // command, backup address. A missing or empty frame drops the exchange after 1
                    // s.
                    String pcID = detectPCSocketROUTER.recvStr();
                    if (pcID == null || pcID.equals("")) {
                        Thread.sleep(1000);
                        continue;
                    }

                    String pcAutoConnectAddressPort = detectPCSocketROUTER.recvStr();
                    if (pcAutoConnectAddressPort == null || pcAutoConnectAddressPort.equals("")) {
                        Thread.sleep(1000);
                        continue;
                    }

                    String pcCommand = detectPCSocketROUTER.recvStr();
                    if (pcCommand == null || pcCommand.equals("")) {
                        Thread.sleep(1000);
                        continue;
                    }

                    String pcBackupAddressPort = detectPCSocketROUTER.recvStr();
                    if (pcBackupAddressPort == null || pcBackupAddressPort.equals("")) {
                        Thread.sleep(1000);
                        continue;
                    }

                    boolean autoConnect = AppDataManagement.getAutoConnect(myApp, pcID);
                    // The reply frames are: identity, maker and model, Android ID, phone address,
                    // then "Connected" or "Disconnected".
                    if (!detectPCSocketROUTER.sendMore(identity)) {
                        Thread.sleep(1000);
                        continue;
                    }

                    String phoneInfo = Build.MANUFACTURER + " " + Build.MODEL;
                    if (!detectPCSocketROUTER.sendMore(phoneInfo)) {
                        Thread.sleep(1000);
                        continue;
                    }

                    String androidID = AppDataManagement.getAndroidID(myApp);
                    if (!detectPCSocketROUTER.sendMore(androidID)) {
                        Thread.sleep(1000);
                        continue;
                    }

                    if (!detectPCSocketROUTER.sendMore(phoneAddress)) {
                        Thread.sleep(1000);
                        continue;
                    }

                    if (autoConnect && (GlobalSettingManagement.getAutoConnect(appContext) != GlobalSettingManagement.NO_PERMIT_SETTING)
                            && pcCommand.equals("Connected")) {
                        detectPCSocketROUTER.send("Connected");
                        // Stored before the connect service starts, because that service reads the
                        // connected PC ID and its auto-connect address.
                        AppDataManagement.setAutoConnectAddressPort(myApp, pcID, pcAutoConnectAddressPort);
                        AppDataManagement.setBackupAddressPort(myApp, pcID, pcBackupAddressPort);
                        AppDataManagement.setConnectedPCID(myApp, pcID);
                        AutoConnectPCIntentService.startActionConnectPC(appContext);
                        WaitPCDisconnectIntentService.startActionWaitPCDisconnect(appContext);

                        detectPCSocketROUTER.close();
                        detectPCSocketPUB.close();
                        zeromqContext.term();
                        s_running = false;
                        break;
                    } else
                        detectPCSocketROUTER.send("Disconnected");
                }

                // Every round that reaches the poll, whether or not a PC answered, waits 15 s
                // before broadcasting again.
                Thread.sleep(15000);
            }
        } catch (Exception e) {
            // Clearing the flag lets a later startActionDetectPC run detection again.
            s_running = false;
        }
    }
}
