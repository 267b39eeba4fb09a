/*
 * Drives the delete-backup button on SettingActivity and TransferResultActivity through the
 * confirmation dialog and the BackupIntentService run it queues. Each test checks which files go,
 * which records stay and what result text each screen shows. A scratch folder under the emulated
 * storage's DCIM is made before each test and emptied after it. deleteThroughDialog holds the
 * shared sequence of click, confirm, run the service and wait for the result.
 */
package com.dallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The delete buttons of the settings and transfer result screens, through the dialog's Yes.
 */
public class DeleteBackedUpTest extends AppTest {
    /**
     * Scratch folder for the files a test logs as backed up. removeFolder deletes only its direct
     * children, so it must hold no subfolders.
     */
    private File folder;

    @Before
    public void makeFolder() {
        folder = new File(GetFileInformation.getEmulatedRootFile(app), "DCIM/dallabex-delete-test");
        folder.mkdirs();
    }

    @After
    public void removeFolder() {
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    private void deleteThroughDialog(Activity screen, int buttonId, int titleId, int contentId, String expected) throws Exception {
        Button button = screen.findViewById(buttonId);
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the Yes click posted to the main looper. Right after it, the button must
        // be disabled while the delete is pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button.isEnabled());
        // The screen re-enables the button only when the delete result arrives, and waitFor polls
        // for exactly that.
        runService(nextService(BackupIntentService.class));
        waitFor("the result", 1000, button::isEnabled);
        assertEquals(app.getString(R.string.delete_backup_result_title_text), ((TextView) screen.findViewById(titleId)).getText().toString());
        assertEquals(expected, ((TextView) screen.findViewById(contentId)).getText().toString());
    }

    @Test
    public void aStorageGrantWithoutYesDeletesNothing() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Button button = settings.findViewById(R.id.setting_delete_backup_button);
        button.performClick();
        // Without the write permission, the first click only asks for it with SettingActivity's
        // request code. Granting it then brings up the confirmation dialog.
        assertEquals(SettingActivity.WRITE_STORAGE_PERMISSION, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(SettingActivity.WRITE_STORAGE_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After No, and once the main looper is idled, no delete service has been started and the
        // button stays enabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(started(BackupIntentService.class));
        assertTrue(button.isEnabled());
    }

    @Test
    public void backedUpPhotosAreDeletedFromBothScreens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity result = Robolectric.buildActivity(TransferResultActivity.class,
                new Intent(app, TransferResultActivity.class)).setup().get();
        // The photo's 1536 bytes are reported as 1 KB after the success text.
        String deleted = app.getString(R.string.delete_backup_result_content_success_text) + "1 KB";
        String none = app.getString(R.string.delete_backup_result_content_none_text);
        Object[][] screens = {{settings, R.id.setting_delete_backup_button, R.id.setting_title_textview, R.id.setting_content_textview},
                {result, R.id.transfer_result_delete_backup_button, R.id.transfer_result_title_textview, R.id.transfer_result_content_textview}};
        for (Object[] screen : screens) {
            // The files are written anew on each pass, because the previous pass deleted the
            // photo.
            File photo = new File(folder, "photo.jpg");
            Files.write(photo.toPath(), new byte[1536]);
            File document = new File(folder, "notes.pdf");
            Files.write(document.toPath(), new byte[100]);
            BackupIntentService service = new BackupIntentService();
            service.logBackedFile(app, photo);
            service.logBackedFile(app, document);

            deleteThroughDialog((Activity) screen[0], (int) screen[1], (int) screen[2], (int) screen[3], deleted);
            // Only the photo is deleted. The PDF stays on disk, and exactly one backed-up record
            // is left.
            assertFalse(photo.exists());
            assertTrue(document.exists());
            assertEquals(1, app.getBoxStore().boxFor(BackedUpFileInfo.class).count());

            // With no records left, a second delete finds nothing and shows the none text instead
            // of a size.
            app.getBoxStore().boxFor(BackedUpFileInfo.class).removeAll();
            deleteThroughDialog((Activity) screen[0], (int) screen[1], (int) screen[2], (int) screen[3], none);
        }
    }
}
