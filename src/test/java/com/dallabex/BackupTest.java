/*
 * Drives a backup from the connected main screen against a PCStandIn. Setup writes two photos
 * under DCIM, pairs a PC, opens MainActivity in the connected state and checks the photo box.
 * backUp presses the button, builds the transferring screen from its recorded intent, runs
 * BackupIntentService on the test thread and reads the result screen's text. The tests cover a
 * repeat backup, a PC that stalls, a PC without room, cancel, an interrupted wait and the
 * disconnect button.
 */
package com.dallabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import pcstandin.PCStandIn;

/**
 * The backup screen: backup to the PC stand-in, its cancel, and its disconnect button.
 */
public class BackupTest extends AppTest {
    private File folder;
    /**
     * Filled with random bytes from seed 2, so the content is the same on every run and differs
     * from b.jpg's 1000 zero bytes.
     */
    private final byte[] photoBytes = new byte[400000];
    private MainActivity main;
    private ShowTransferringActivity transferring;

    /** Presses the transferring screen's cancel button once the traversal has ended. */
    public static class CancelBeforeSending {
        final ShowTransferringActivity screen;

        CancelBeforeSending(ShowTransferringActivity screen) {
            this.screen = screen;
        }

        @Subscribe
        public void onMessageBackupEvent(MessageBackupEvent event) {
            // Only the exact text "Progress-10" clicks. Registered without a thread mode, it runs
            // on the posting thread, which in backUp is the test thread running the service.
            if (event.message.equals("Progress-10")) {
                screen.findViewById(R.id.transferring_cancel_button).performClick();
            }
        }
    }

    @Before
    public void twoPhotosAndTheBackupScreen() throws Exception {
        // Placed under DCIM, so with the photo box checked both files count as photos and land in
        // the PC's camera folder.
        folder = new File(GetFileInformation.getEmulatedRootFile(app), "DCIM/dallabex-backup-test");
        folder.mkdirs();
        new Random(2).nextBytes(photoBytes);
        Files.write(new File(folder, "a.jpg").toPath(), photoBytes);
        Files.write(new File(folder, "b.jpg").toPath(), new byte[1000]);
        pairPC();
        main = connectedMainScreen();
        ((CheckBox) main.findViewById(R.id.checkbox_photo)).performClick();
        // The photo box was clicked just above, from unchecked to checked, storing its flag.
        // Permission is granted last, so backUp's press starts the backup instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void removeFolder() {
        // Files go first because File.delete does not remove a folder that still has entries.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    private MainActivity connectedMainScreen() {
        // INTENT_CONNECT_STATE 1 opens the main screen as connected, with the backup and
        // disconnect buttons.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_CONNECT_STATE, 1)).setup().get();
    }

    /** Presses backup, runs the backup service, and returns the text of the result screen it opens. */
    private String backUp(boolean cancel) throws Exception {
        // The click starts BackupIntentService and the transferring screen. Robolectric only
        // records that start, so the screen is built from the recorded intent.
        main.findViewById(R.id.backup_button).performClick();
        transferring = Robolectric.buildActivity(ShowTransferringActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Created on every call but registered only when cancel is true, and unregistered once the
        // service returns.
        CancelBeforeSending canceller = new CancelBeforeSending(transferring);
        if (cancel) {
            EventBus.getDefault().register(canceller);
        }
        // The service runs to its end on this thread before the result screen is looked for.
        runService(nextService(BackupIntentService.class));
        if (cancel) {
            EventBus.getDefault().unregister(canceller);
        }
        // The screen must have received a "Files-" event, since it finishes itself only then.
        assertTrue(transferring.isFinishing());
        // Built from the intent the transferring screen started, which carries the file count.
        TransferResultActivity result = Robolectric.buildActivity(TransferResultActivity.class,
                shadowOf(transferring).getNextStartedActivity()).setup().get();
        return ((TextView) result.findViewById(R.id.transfer_result_content_textview)).getText().toString();
    }

    @Test
    public void chosenPhotosAreBackedUpOnce() throws Exception {
        // A new main screen shows the saved choice: photo checked and music still unchecked.
        MainActivity reopened = connectedMainScreen();
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkbox_photo)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.checkbox_music)).isChecked());

        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            // With permission denied, the press only requests it under WRITE_STORAGE_PERMISSION,
            // and no backup service starts.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            main.findViewById(R.id.backup_button).performClick();
            assertEquals(MainActivity.WRITE_STORAGE_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
            // Consumes any activity the denied press recorded, so backUp's getNextStartedActivity
            // sees the transferring screen.
            shadowOf(main).getNextStartedActivity();
            assertFalse(started(BackupIntentService.class));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Both photos are sent, the bar ends at 100, and startBackup has stored the pressed
            // flag.
            assertEquals("2 " + app.getString(R.string.activity_transfer_result_success_content_text), backUp(false));
            assertEquals(100, ((ProgressBar) transferring.findViewById(R.id.transferring_progressbar)).getProgress());
            assertTrue(GlobalSettingManagement.getBackupButtonPressed(app));
            assertArrayEquals(photoBytes, Files.readAllBytes(new File(pcFolder, "camera/a.jpg").toPath()));
            assertArrayEquals(new byte[1000], Files.readAllBytes(new File(pcFolder, "camera/b.jpg").toPath()));

            // A copy at another path counts as backed up too, and is recorded without being sent.
            Files.write(new File(folder, "c.jpg").toPath(), photoBytes);
            // c.jpg matches a.jpg's size and bytes, so the result is the no-files text and the
            // state BACKUP_NO_FILES.
            assertEquals(app.getString(R.string.activity_transfer_result_no_files_backed), backUp(false));
            assertFalse(new File(pcFolder, "camera/c.jpg").exists());
            // Two records come from the first backup plus one for c.jpg, making three.
            assertEquals(3, app.getBoxStore().boxFor(BackedUpFileInfo.class).count());
            assertEquals(BackupIntentService.BACKUP_NO_FILES, BackupIntentService.getBackupProgressState());
        }
    }

    @Test
    public void aPCThatStallsOnceGetsEachFileOnce() throws Exception {
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            // The first backup reads its records by id, the second as a list.
            for (int backup = 1; backup <= 2; backup++) {
                pc.stallAfterFiles = 1;
                assertEquals("2 " + app.getString(R.string.activity_transfer_result_success_content_text), backUp(false));
                // Records grow by two each round: 2 after the first, then 4 once c.jpg and d.jpg
                // are backed up.
                assertEquals(2 * backup, app.getBoxStore().boxFor(BackedUpFileInfo.class).count());
                // Written after the check, so the second round finds two new files whose sizes,
                // 2000 and 3000, differ from a.jpg, b.jpg and each other.
                Files.write(new File(folder, "c.jpg").toPath(), new byte[2000]);
                Files.write(new File(folder, "d.jpg").toPath(), new byte[3000]);
            }
            // a.jpg, sent in the first round, must still match byte for byte after both stalls.
            assertArrayEquals(photoBytes, Files.readAllBytes(new File(pcFolder, "camera/a.jpg").toPath()));
        }
    }

    @Test
    public void aBackupEndedByAnErrorReleasesItsWakeLock() throws Exception {
        // The traversal's progress service still runs, so the backup waits for it.
        setStatic(SetTraverseProgressIntentService.class, "s_running", true);
        main.findViewById(R.id.backup_button).performClick();
        // Runs on its own thread so this thread can watch the sticky event while the service
        // waits.
        Thread backup = runServiceInBackground(nextService(BackupIntentService.class));
        waitFor("the wait", 10000, () -> EventBus.getDefault().getStickyEvent(MessageBackupEvent.class) != null
                && "Progress-10".equals(EventBus.getDefault().getStickyEvent(MessageBackupEvent.class).message));
        // The interrupt ends the wait. The service must then end with BACKUP_UNKNOWN_ERROR and the
        // latest wake lock no longer held.
        backup.interrupt();
        join(backup, 5000);
        assertEquals(BackupIntentService.BACKUP_UNKNOWN_ERROR, BackupIntentService.getBackupProgressState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPCWithoutRoomGetsNothing() throws Exception {
        // A limit of 1000 is below the photos' 401000 bytes in total. The result is the PC-space
        // text, and no camera folder is made.
        try (PCStandIn pc = startStandIn(1000)) {
            assertEquals(app.getString(R.string.activity_transfer_result_pc_space_text), backUp(false));
            assertFalse(new File(pcFolder, "camera").exists());
        }
    }

    @Test
    public void cancelStopsARunningBackup() throws Exception {
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            // A cancelled backup shows the disconnect text, leaves the state at BACKUP_CANCEL and
            // writes nothing to the PC.
            assertEquals(app.getString(R.string.activity_transfer_result_disconnect_text), backUp(true));
            assertEquals(BackupIntentService.BACKUP_CANCEL, BackupIntentService.getBackupProgressState());
            assertFalse(new File(pcFolder, "camera").exists());
        }
    }

    @Test
    public void disconnectButtonDisconnectsFromThePC() throws Exception {
        try (PCStandIn pc = startStandIn(Long.MAX_VALUE)) {
            // The heartbeat service runs on its own thread because it keeps working until the
            // disconnect.
            AutoConnectPCIntentService.startActionConnectPC(app);
            Thread heartbeat = runServiceInBackground(nextService(AutoConnectPCIntentService.class));
            waitFor("the connection", 15000, () -> "Connected".equals(pc.lastHeartbeatState));

            // The click raises the disconnect flag and starts NotifyPCDisconnectIntentService, run
            // here so the PC counts exactly one disconnect.
            main.findViewById(R.id.disconnect_button).performClick();
            runService(nextService(NotifyPCDisconnectIntentService.class));
            assertEquals(1, pc.phoneDisconnects);
            // The heartbeat thread must then end by itself within 20 seconds, leaving the PC's
            // last state Disconnected and no notification.
            join(heartbeat, 20000);
            assertEquals("Disconnected", pc.lastHeartbeatState);
            assertEquals(DallaBexApp.NONE_NOTIFICATION, app.getNotificationState());
            // The switch to the connect fragment happens on the main looper, which waitFor idles.
            waitFor("the connect screen", 1000, () -> ScreensTest.shownFragment(main) instanceof ConnectPCFragment);
        }
    }
}
