/*
 * Checks CheckNetworkStatus's static helpers under Robolectric. They cover Wi-Fi and address
 * lookup, the text checks on addresses and address:port pairs, and the same-network test. They
 * also cover the disconnect handling, which clears the notification and leaves a sticky EventBus
 * message for the main screen.
 */
package com.dallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class CheckNetworkStatusTest extends AppTest {
    @Test
    public void theWifiStandInGivesThePhonesAddress() {
        // Under Robolectric the Wi-Fi counts as available, and the phone's IPv4 address comes back
        // as the loopback address.
        assertTrue(CheckNetworkStatus.isWifiAvailable(app));
        assertEquals("127.0.0.1", CheckNetworkStatus.getIPv4Address(app));
    }

    @Test
    public void addressesAndPorts() {
        // An address passes only with four dotted parts, each from 0 to 255. A part of 256 or a
        // three-part address fails, and null gives false rather than an exception.
        assertTrue(CheckNetworkStatus.isValidIPAddress("192.168.1.255"));
        assertFalse(CheckNetworkStatus.isValidIPAddress("192.168.1.256"));
        assertFalse(CheckNetworkStatus.isValidIPAddress("192.168.1"));
        assertFalse(CheckNetworkStatus.isValidIPAddress(null));
        // The port after the colon must lie from 1 to 65535, so 0 and 65536 fail. A bare address
        // with no port fails too.
        assertTrue(CheckNetworkStatus.isValidIPAddressPort("10.0.0.2:65535"));
        assertFalse(CheckNetworkStatus.isValidIPAddressPort("10.0.0.2:65536"));
        assertFalse(CheckNetworkStatus.isValidIPAddressPort("10.0.0.2:0"));
        assertFalse(CheckNetworkStatus.isValidIPAddressPort("10.0.0.2"));
        assertFalse(CheckNetworkStatus.isValidIPAddressPort(null));
        assertEquals("10.0.0.2", CheckNetworkStatus.getIPFromAddressPort("10.0.0.2:4567"));
    }

    @Test
    public void sameAndDifferentNetworks() {
        // Two address:port pairs share a network when their first three parts match, whatever the
        // ports. One side without a port makes the answer false.
        assertTrue(CheckNetworkStatus.isInLocalNetwork("192.168.1.20:5000", "192.168.1.7:13965"));
        assertFalse(CheckNetworkStatus.isInLocalNetwork("192.168.2.20:5000", "192.168.1.7:13965"));
        assertFalse(CheckNetworkStatus.isInLocalNetwork("192.168.1.20", "192.168.1.7:13965"));
    }

    @Test
    public void disconnectedStateDropsTheNotificationAndTellsTheMainScreen() {
        // One posted notification and the connected state give setDisconnectedNotify something to
        // undo.
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, new NotificationCompat.Builder(app).setSmallIcon(R.drawable.notification_white).build());
        app.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);

        CheckNetworkStatus.setDisconnectedNotify(app, app);

        // Afterwards the state is back to none and no notification is left. The disconnected
        // message waits as a sticky event for any subscriber that registers later.
        assertEquals(DallaBexApp.NONE_NOTIFICATION, app.getNotificationState());
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(MessageEvent.messageDisconnected, EventBus.getDefault().getStickyEvent(MessageEvent.class).message);
    }
}
