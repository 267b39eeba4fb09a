package com.dallabex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationManagerCompat;

import java.net.InetAddress;

import org.greenrobot.eventbus.EventBus;

/**
 * Wi-Fi state, the phone's address, address checks, and the app's disconnected state.
 */
public class CheckNetworkStatus {
    private static final String IP_PATTERN = "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * WifiManager gives the address as an int with the first byte lowest.
     */
    public static String getIPv4Address(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static boolean isValidIPAddress(String address) {
        return address != null && address.matches(IP_PATTERN);
    }

    public static boolean isValidIPAddressPort(String addressPort) {
        if (addressPort == null || !addressPort.matches(IP_PATTERN + ":\\d{1,5}")) {
            return false;
        }
        int port = Integer.parseInt(addressPort.substring(addressPort.indexOf(':') + 1));
        return port >= 1 && port <= 65535;
    }

    public static String getIPFromAddressPort(String addressPort) {
        if (addressPort == null || addressPort.indexOf(':') < 0) {
            return addressPort;
        }
        return addressPort.substring(0, addressPort.indexOf(':'));
    }

    /**
     * True when both "address:port" strings are valid and share the first three bytes (a /24
     * network).
     */
    public static boolean isInLocalNetwork(String pcAddressPort, String phoneAddressPort) {
        if (!isValidIPAddressPort(pcAddressPort) || !isValidIPAddressPort(phoneAddressPort)) {
            return false;
        }
        String pcIP = getIPFromAddressPort(pcAddressPort);
        String phoneIP = getIPFromAddressPort(phoneAddressPort);
        return pcIP.substring(0, pcIP.lastIndexOf('.')).equals(phoneIP.substring(0, phoneIP.lastIndexOf('.')));
    }

    /**
     * Looks a public host name up; no connection is opened.
     */
    public static boolean isInternetAvailable() {
        try {
            return !InetAddress.getByName("www.google.com").getHostAddress().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The app's disconnected state: no notification state, the connected notification and the
     * heartbeat's foreground dropped, and the main screen told through a sticky event.
     */
    public static void setDisconnectedNotify(DallaBexApp myApp, Context context) {
        myApp.setNotificationState(DallaBexApp.NONE_NOTIFICATION);
        NotificationManagerCompat.from(context).cancel(1);
        AutoConnectPCIntentService.AutoConnectServiceStopForeground();
        EventBus.getDefault().postSticky(new MessageEvent(MessageEvent.messageDisconnected));
    }
}
