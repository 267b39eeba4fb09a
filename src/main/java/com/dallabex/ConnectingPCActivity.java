/*
 * Connects the phone to a PC in the background, then opens MainActivity with a numeric result.
 * onCreate takes the PC address and port from saved state or the launching intent and starts
 * ConnectPCTask, which sends a three-frame request over a ZeroMQ DEALER socket and waits up to
 * five seconds for a reply. A reply is stored as PC info and as the connected PC id, and the two
 * connection services are started. Without a reply the result is sorted by network checks, and
 * onPostExecute clears the shared s_running flag.
 */
package com.dallabex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.Random;

import org.zeromq.ZMQ;

public class ConnectingPCActivity extends ReturnToolbarBaseActivity {
    /**
     * Result codes: 0 error, 1 connected, 2 and 3 no reply while in the local network with or
     * without internet, 4 no Wi-Fi or not in the local network; MainActivity turns them into the
     * fragment and message shown.
     */
    private class ConnectPCTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... addressPortArray) {
            int connectState = 0;
            DallaBexApp myApp = (DallaBexApp) getApplication();
            try {
                if (!CheckNetworkStatus.isWifiAvailable(getApplicationContext())) {
                    connectState = 4;
                    return connectState;
                }
                ZMQ.Context context = ZMQ.context(1);
                ZMQ.Socket client = context.socket(ZMQ.DEALER);
                // On close, unsent messages are kept for at most 3000 ms before the context can
                // end.
                client.setLinger(3000);
                Random randomObj = new Random();
                // The socket identity is a decimal string from 0 to 99.
                String randomStr = Integer.toString(randomObj.nextInt(100));
                client.setIdentity(randomStr.getBytes());
                String connectPCStr = "tcp://" + addressPortArray[0];
                client.connect(connectPCStr);
                String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                // Sends three frames as one message: device name, Android ID, then the phone's
                // IPv4 address.
                client.sendMore(deviceName);
                String androidIDStr = AppDataManagement.getAndroidID(myApp);
                client.sendMore(androidIDStr);
                String deviceAddress = CheckNetworkStatus.getIPv4Address(getApplicationContext());
                client.send(deviceAddress);
                ZMQ.Poller items = context.poller(1);
                items.register(client, ZMQ.Poller.POLLIN);
                // Waits at most 5000 ms; pollin(0) is then true only if a reply has arrived.
                items.poll(5000);
                if (items.pollin(0)) {
                    // The reply is read as four frames in this fixed order: PC id, auto-connect
                    // address and port, PC name, backup address and port.
                    String pcID = client.recvStr();
                    String pcAutoConnectAddressPort = client.recvStr();
                    String pcName = client.recvStr();
                    String pcBackupAddressPort = client.recvStr();
                    connectState = 1;
                    AppDataManagement.createPCInfo(myApp, pcID, pcName, pcAutoConnectAddressPort, pcBackupAddressPort, true, false);
                    AppDataManagement.setConnectedPCID(myApp, pcID);
                    myApp.setDisconnectPress(false);

                    AutoConnectPCIntentService.startActionConnectPC(getApplicationContext());
                    WaitPCDisconnectIntentService.startActionWaitPCDisconnect(getApplicationContext());
                } else if (CheckNetworkStatus.isInLocalNetwork(addressPortArray[0], addressPortArray[1])) {
                    if (CheckNetworkStatus.isInternetAvailable()) {
                        connectState = 2;
                    } else {
                        connectState = 3;
                    }
                } else {
                    connectState = 4;
                }
                client.close();
                context.term();
            } catch (Exception ex) {
                // Any exception, including one from the socket calls, reports code 0, which
                // MainActivity shows with the no-internet-on-PC message.
                connectState = 0;
            }
            return connectState;
        }

        @Override
        protected void onPostExecute(Integer connectState) {
            // Cleared before leaving, so the next visit to this screen starts a new task.
            s_running = false;
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra(MainActivity.INTENT_CONNECT_STATE, connectState);
            startActivity(intent);
        }
    }

    public static final String EXTRA_ADDRESS_PORT = "com.dallabex.extra.addressPC";
    private static final String ADDRESS_PORT_KEY = "com.dallabex.extra.addressPCIndex";
    private String mPCAddressPort;
    // Set while a connect task runs, so a screen recreated meanwhile starts no second one.
    private static boolean s_running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting_pc);
        setupToolbar();
        mPCAddressPort = null;
        if (savedInstanceState != null) {
            mPCAddressPort = savedInstanceState.getString(ADDRESS_PORT_KEY);
        }
        if (mPCAddressPort == null) {
            Intent intent = getIntent();
            mPCAddressPort = intent.getStringExtra(EXTRA_ADDRESS_PORT);
        }

        String phoneAddress = CheckNetworkStatus.getIPv4Address(this);
        String phoneAddressPort = phoneAddress + ":" + "13965";
        // After recreation the task that is still running gives the result.
        if (!s_running) {
            s_running = true;
            new ConnectPCTask().execute(mPCAddressPort, phoneAddressPort);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(ADDRESS_PORT_KEY, mPCAddressPort);
        super.onSaveInstanceState(savedInstanceState);
    }
}
