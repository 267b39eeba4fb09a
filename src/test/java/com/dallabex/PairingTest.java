/*
 * Each test ends in connect. It builds ConnectingPCActivity from the intent the previous step
 * produced, waits for the intent that activity starts back to MainActivity, and returns it so the
 * test can read the connect state and build the main screen from it. The first test pairs with a
 * running PCStandIn and checks what gets stored. The second covers a denied camera and an address
 * that nobody answers.
 */
package com.dallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pcstandin.PCStandIn;

/**
 * Pairing by QR code: scan button, scanner, ConnectingPCActivity's handshake, main screen.
 */
public class PairingTest extends AppTest {
    /** Opens the connecting screen, turned once while the handshake runs if asked, for its one result. */
    private Intent connect(Intent connecting, boolean turned) throws InterruptedException {
        // When turned, recreate destroys this activity and builds a new one as a rotation would.
        // The started activities are then read from the new instance.
        ActivityController<ConnectingPCActivity> controller = Robolectric.buildActivity(ConnectingPCActivity.class, connecting).setup();
        Activity activity = turned ? controller.recreate().get() : controller.get();
        // A one-slot array lets the lambda below store the intent it finds while the variable
        // stays effectively final.
        Intent[] next = new Intent[1];
        waitFor("the handshake", 20000, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        if (turned) {
            // A second handshake would end about 8 s after the first.
            Thread.sleep(12000);
            // Idling after the sleep delivers anything posted in the meantime. A null here
            // therefore means the recreated screen produced only one result.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        return next[0];
    }

    @Test
    public void scannedQRCodePairsWithThePC() throws Exception {
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            main.findViewById(R.id.scan_qrcode_button).performClick();
            Intent scan = shadowOf(main).getNextStartedActivity();
            ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup().get();
            // The decoded text is an address:port pair, which the scanner hands on to
            // ConnectingPCActivity.
            scanner.handleResult(new Result("127.0.0.1:" + PAIR_PORT, null, null, BarcodeFormat.QR_CODE));

            Intent back = connect(shadowOf(scanner).getNextStartedActivity(), false);
            // Connect state 1 marks success. The handshake has also stored the PC's ID, name,
            // heartbeat and backup ports, and switched auto-connect on.
            assertEquals(1, back.getIntExtra(MainActivity.INTENT_CONNECT_STATE, -1));
            assertEquals(PC_ID, AppDataManagement.getConnectedPCID(app));
            assertEquals("Test PC", AppDataManagement.getComputerName(app, PC_ID));
            assertEquals("127.0.0.1:" + HEARTBEAT_PORT, AppDataManagement.getAutoConnectAddressPort(app, PC_ID));
            assertEquals("127.0.0.1:" + BACKUP_PORT, AppDataManagement.getBackupAddressPort(app, PC_ID));
            assertTrue(AppDataManagement.getAutoConnect(app, PC_ID));
            assertTrue(started(AutoConnectPCIntentService.class));
            assertTrue(started(WaitPCDisconnectIntentService.class));
            MainActivity connected = Robolectric.buildActivity(MainActivity.class, back).setup().get();
            assertTrue(ScreensTest.shownFragment(connected) instanceof BackupDataFragment);
        }
    }

    @Test
    public void refusedCameraAndNoAnswerShowToasts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.scan_qrcode_button).performClick();
        // Without camera permission, the click requests it with ZBAR_CAMERA_PERMISSION. A denial
        // is answered with the grant-camera toast.
        assertEquals(MainActivity.ZBAR_CAMERA_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).getNextStartedActivity();
        main.onRequestPermissionsResult(MainActivity.ZBAR_CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.toast_grant_camera_permission_text), ShadowToast.getTextOfLatestToast());

        // Nobody listens at this loopback address, which lies in another /24 network than the phone.
        Intent back = connect(new Intent(app, ConnectingPCActivity.class)
                .putExtra(ConnectingPCActivity.EXTRA_ADDRESS_PORT, "127.0.1.1:" + PAIR_PORT), true);
        // State 4 is the not-same-network outcome. The main screen built from it shows that toast,
        // and no PC is recorded as connected.
        assertEquals(4, back.getIntExtra(MainActivity.INTENT_CONNECT_STATE, -1));
        Robolectric.buildActivity(MainActivity.class, back).setup();
        assertEquals(app.getString(R.string.not_same_network_text), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppDataManagement.getConnectedPCID(app));
    }
}
