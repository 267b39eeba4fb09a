package com.dallabex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.zeromq.ZMQ;

/**
 * An {@link IntentService} subclass that tells the connected PC that the
 * phone has disconnected.
 */
public class NotifyPCDisconnectIntentService extends IntentService {
    public static final String ACTION_NOTIFY = "com.dallabex.action.NotifyPCDisconnect";

    public NotifyPCDisconnectIntentService() {
        super("NotifyPCDisconnectIntentService");
    }

    /**
     * Starts this service to notify the PC of the disconnection. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDisconnectPC(Context context) {
        Intent intent = new Intent(context, NotifyPCDisconnectIntentService.class);
        intent.setAction(ACTION_NOTIFY);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_NOTIFY.equals(action)) {
                handleActionNotifyPCDisconnect();
            }
        }
    }

    /**
     * Sends the disconnect message to the connected PC in the background thread.
     */
    private void handleActionNotifyPCDisconnect() {
        // Prepare
        ZMQ.Context mContext = ZMQ.context(1);
        ZMQ.Socket requester = mContext.socket(ZMQ.REQ);
        requester.setLinger(5000);
	    DallaBexApp myApp = ((DallaBexApp)getApplication());

        String computerID = AppDataManagement.getConnectedPCID(myApp);
        String autoConnectAddressPort = AppDataManagement.getAutoConnectAddressPort(myApp, computerID);
        String socketIP = CheckNetworkStatus.getIPFromAddressPort(autoConnectAddressPort);
        int socketPort = 4358;
        String socketString = socketIP + ":" + socketPort;
        socketString = "tcp://" + socketString;

        requester.connect(socketString);

        // prepare the message
        requester.send("Disconnected");

        // Set the state as disconnected
	    CheckNetworkStatus.setDisconnectedNotify(myApp, this);

	    // Sleep one second to ensure sending message successfully.
        try {
            Thread.sleep(1000);
        }
        catch (Exception e) {
        }

        requester.close();
        mContext.term();
        return;
    }
}
