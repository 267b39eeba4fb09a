package com.dallabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import pcstandin.PCStandIn;

/**
 * The services that talk to the PC, run through its stand-in as Android would run them.
 */
public class ServicesTest extends AppTest {
    /**
     * Null until some MessageEvent has been posted as sticky.
     */
    private String stickyConnectState() {
        MessageEvent event = EventBus.getDefault().getStickyEvent(MessageEvent.class);
        return event == null ? null : event.message;
    }

    private static int openFiles() {
        // Counts this process's open file descriptors through the Linux /proc entry.
        return new File("/proc/self/fd").list().length;
    }

    private static long messagingThreads() {
        // Counts threads whose names start with reaper- or iothread-. A finished service should
        // leave none of its own behind.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("reaper-") || thread.getName().startsWith("iothread-")).count();
    }

    private void assertDisconnected() {
        assertEquals(DallaBexApp.NONE_NOTIFICATION, app.getNotificationState());
        assertEquals(MessageEvent.messageDisconnected, stickyConnectState());
    }

    @Test
    public void autoDetectConnectsOnlyAKnownPC() throws Exception {
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            Thread detect = runServiceInBackground(nextService(AutoDetectPCIntentService.class));
            // While no PC record exists, the phone answers the announcement with Disconnected and
            // keeps listening.
            assertEquals("Disconnected", pc.announce("127.0.0.1", "Connected"));

            // The record's ports 1 and 2 are replaced once the known PC announces itself, as the
            // address checks after the join show.
            AppDataManagement.createPCInfo(app, PC_ID, "Test PC", "127.0.0.1:1", "127.0.0.1:2", true, false);
            assertEquals("Connected", pc.announce("127.0.0.1", "Connected"));
            join(detect, 10000);
            assertEquals(PC_ID, AppDataManagement.getConnectedPCID(app));
            assertEquals("127.0.0.1:" + HEARTBEAT_PORT, AppDataManagement.getAutoConnectAddressPort(app, PC_ID));
            assertEquals("127.0.0.1:" + BACKUP_PORT, AppDataManagement.getBackupAddressPort(app, PC_ID));
            assertTrue(started(AutoConnectPCIntentService.class));
            assertTrue(started(WaitPCDisconnectIntentService.class));
        }
    }

    @Test
    public void heartbeatKeepsTheConnectionUntilThePCDropsIt() throws Exception {
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            // Pairing, a pressed backup button, the permit and the read permission meet the
            // auto-backup conditions, so connecting should also start BackupIntentService.
            pairPC();
            GlobalSettingManagement.setBackupButtonPressed(app, true);
            GlobalSettingManagement.setAutoTransfer(app, GlobalSettingManagement.PERMIT_SETTING);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The main screen is built before connecting so its fragment switch can be seen.
            // Clearing the started services leaves only those this connection starts.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(app).clearStartedServices();
            AutoConnectPCIntentService.startActionConnectPC(app);
            Thread heartbeat = runServiceInBackground(nextService(AutoConnectPCIntentService.class));
            // ReceiveFilesIntentService starting marks the connection as made.
            waitFor("the connection", 15000, () -> started(ReceiveFilesIntentService.class));
            assertEquals("Connected", pc.lastHeartbeatState);
            assertEquals(DallaBexApp.CONNECTED_NOTIFICATION, app.getNotificationState());
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(notificationManager).size());
            assertTrue(ScreensTest.shownFragment(main) instanceof BackupDataFragment);
            assertTrue(started(BackupIntentService.class));

            // Each heartbeat releases what it polls with: the open files stay as they are.
            int files = openFiles();
            int beats = pc.heartbeats;
            waitFor("three more heartbeats", 30000, () -> pc.heartbeats >= beats + 3);
            // Over three or more heartbeats, one leaked descriptor per beat would add at least
            // three, which this bound rejects.
            assertTrue(openFiles() < files + 3);

            // Once the PC stops keeping the connection, the heartbeat service must end and clear
            // the notification. It must also return the main screen to the connect fragment and
            // start auto-detect again.
            pc.setKeepConnected(false);
            join(heartbeat, 20000);
            assertDisconnected();
            assertEquals(0, shadowOf(notificationManager).size());
            waitFor("the connect screen", 1000, () -> ScreensTest.shownFragment(main) instanceof ConnectPCFragment);
            assertTrue(started(AutoDetectPCIntentService.class));
        }
    }

    @Test
    public void filesFromThePCLandInDCIMAndDownloads() throws Exception {
        File dcim = new File(GetFileInformation.getEmulatedRootFile(app), "DCIM");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dcim.mkdirs();
        downloads.mkdirs();
        File source = Files.createTempDirectory("pc-files").toFile();
        File photo = new File(source, "dallabex-received.jpg");
        File document = new File(source, "dallabex-received.pdf");
        // Random bytes from a fixed seed make the byte comparison meaningful. 700000 plus 300000
        // is the 1000000 the log must report.
        byte[] photoBytes = new byte[700000];
        new Random(1).nextBytes(photoBytes);
        Files.write(photo.toPath(), photoBytes);
        Files.write(document.toPath(), new byte[300000]);
        File huge = new File(source, "huge.mp4");
        try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
            // The file's length equals the free space where DCIM lives, so it cannot fit and the
            // phone answers insufficient.
            file.setLength(dcim.getFreeSpace());
        }
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            app.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);
            ReceiveFilesIntentService.startActionReceiveFiles(app);
            Thread receive = runServiceInBackground(nextService(ReceiveFilesIntentService.class));

            assertEquals("sufficient", pc.sendFiles("127.0.0.1", photo, document));
            waitFor("the log entry", 5000, () -> AppLogManagement.getAllLogInfo(app).stream()
                    .anyMatch(entry -> "Total data written: 1000000".equals(entry.description)));
            // The photo lands in DCIM and the PDF in the public Downloads folder, each byte for
            // byte.
            assertArrayEquals(photoBytes, Files.readAllBytes(new File(dcim, photo.getName()).toPath()));
            assertArrayEquals(new byte[300000], Files.readAllBytes(new File(downloads, document.getName()).toPath()));

            assertEquals("insufficient", pc.sendFiles("127.0.0.1", huge));
            // The phone closes its socket 2 s after such an answer, and opens it again.
            Thread.sleep(3000);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without write permission, the phone answers with a permission error instead of
            // storing the file.
            assertEquals("WritePermissionError", pc.sendFiles("127.0.0.1", photo));
            // The receive service ends once the notification state is no longer connected, which
            // the join then checks.
            app.setNotificationState(DallaBexApp.NONE_NOTIFICATION);
            join(receive, 15000);
        } finally {
            // The received copies and the large file are deleted even when an assertion fails.
            new File(dcim, photo.getName()).delete();
            new File(downloads, document.getName()).delete();
            huge.delete();
        }
    }

    @Test
    public void thePCsDisconnectEndsTheBackupAndTheConnection() throws Exception {
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            app.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);
            WaitPCDisconnectIntentService.startActionWaitPCDisconnect(app);
            Thread wait = runServiceInBackground(nextService(WaitPCDisconnectIntentService.class));
            assertEquals("OK", pc.disconnectPhone("127.0.0.1"));
            join(wait, 5000);
            // A disconnect from the PC marks the backup as ended by disconnection and leaves the
            // app disconnected.
            assertEquals(BackupIntentService.BACKUP_DISCONNECT, BackupIntentService.getBackupProgressState());
            assertDisconnected();

            // With its port taken, the service ends at once and leaves no messaging threads behind.
            long threads = messagingThreads();
            // Holding PHONE_DISCONNECT_PORT here keeps the service from binding it. The service
            // must then return at once, and the thread count must fall back to its earlier level.
            try (ServerSocket taken = new ServerSocket(PCStandIn.PHONE_DISCONNECT_PORT)) {
                WaitPCDisconnectIntentService.startActionWaitPCDisconnect(app);
                runService(nextService(WaitPCDisconnectIntentService.class));
            }
            waitFor("the threads to end", 5000, () -> messagingThreads() <= threads);
        }
    }
}
