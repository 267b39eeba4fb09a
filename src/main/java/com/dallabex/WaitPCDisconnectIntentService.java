/*
 * Background service that waits once for the PC to report a disconnect over a ZeroMQ reply socket.
 * startActionWaitPCDisconnect sets the static s_running flag before queueing the work, and the
 * handler clears it on both exit paths, so only one wait is pending at a time. A "Disconnected"
 * request sets BackupIntentService's state to BACKUP_DISCONNECT, posts the disconnected
 * notification and is answered with "OK".
 */
package com.dallabex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.zeromq.ZMQ;

public class WaitPCDisconnectIntentService extends IntentService {
    private static final String ACTION_WAIT_PC = "com.dallabex.action.WaitPC";
    public static boolean s_running = false;

    public WaitPCDisconnectIntentService() {
        super("WaitPCDisconnectIntentService");
    }

    public static void startActionWaitPCDisconnect(Context context) {
        if(!s_running) {
            s_running = true;
            Intent intent = new Intent(context, WaitPCDisconnectIntentService.class);
            intent.setAction(ACTION_WAIT_PC);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_WAIT_PC.equals(action)) {
                handleActionWaitPCDisconnect();
            }
        }
    }

    private void handleActionWaitPCDisconnect() {
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket responder = context.socket(ZMQ.REP);
        DallaBexApp myApp = (DallaBexApp) this.getApplication();
        try{
            String server = "tcp://*:34926";
            // A 3000 ms linger lets the "OK" reply still go out for up to three seconds after
            // close; binding to * listens on all interfaces.
            responder.setLinger(3000L);
            responder.bind(server);
            // Blocks until one request arrives; any other message gets no reply, and the socket is
            // closed after the pause.
            String reqMessage = responder.recvStr();
            if(reqMessage != null && reqMessage.equals("Disconnected")){
                BackupIntentService.setBackupProgressState(BackupIntentService.BACKUP_DISCONNECT);
                CheckNetworkStatus.setDisconnectedNotify(myApp, this);
                responder.send("OK");
            }
            Thread.sleep(1000);
            responder.close();
        } catch (Exception e) {
            // A failed bind or receive releases the socket and the context as well.
            responder.close();
            context.term();
            s_running = false;
            return;
        }
        // The context is ended only after the socket is closed, since term waits for open sockets;
        // clearing s_running then lets a new wait start.
        context.term();
        s_running = false;
    }
}
