/*
 * Checks two things: how GetFileInformation turns file names into extensions and file types, and
 * how GlobalSettingManagement decides to begin an auto backup. That decision combines the stored
 * permit, the backup-button flag, the last backup date and the read permission.
 */
package com.dallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

/**
 * The rules that backup and receiving rest on: file types and when the daily auto backup begins.
 */
public class RulesTest extends AppTest {
    @Test
    public void fileTypesFromNames() {
        // The extension is what follows the last dot, lowercased. A name with no dot, or one
        // ending in a dot, has no extension and gives null.
        assertEquals("gz", GetFileInformation.getExtensionName("a.tar.GZ"));
        assertNull(GetFileInformation.getExtensionName("README"));
        assertNull(GetFileInformation.getExtensionName("photo."));
        // Type lookup ignores case. A null or unlisted extension, png among them, falls to
        // UNKNOWN_TYPE.
        assertEquals(GetFileInformation.IMAGE_TYPE, GetFileInformation.getFileType("JPG"));
        assertEquals(GetFileInformation.VIDEO_TYPE, GetFileInformation.getFileType("mp4"));
        assertEquals(GetFileInformation.AUDIO_TYPE, GetFileInformation.getFileType("mp3"));
        assertEquals(GetFileInformation.DOCUMENT_TYPE, GetFileInformation.getFileType("pdf"));
        assertEquals(GetFileInformation.UNKNOWN_TYPE, GetFileInformation.getFileType("png"));
        assertEquals(GetFileInformation.UNKNOWN_TYPE, GetFileInformation.getFileType(null));
    }

    @Test
    public void autoBackupBeginsOnceADayAfterBackupWasPressed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        GlobalSettingManagement.setAutoTransfer(app, GlobalSettingManagement.PERMIT_SETTING);
        // With only the permit and the read permission, nothing begins until the backup button has
        // been pressed. Recording the last backup date then stops it again.
        assertFalse(GlobalSettingManagement.isBeginAutoBackup(app));
        GlobalSettingManagement.setBackupButtonPressed(app, true);
        assertTrue(GlobalSettingManagement.isBeginAutoBackup(app));
        GlobalSettingManagement.setLastBackupDate(app);
        assertFalse(GlobalSettingManagement.isBeginAutoBackup(app));
    }

    @Test
    public void autoBackupNeedsThePermitAndTheReadPermission() {
        GlobalSettingManagement.setBackupButtonPressed(app, true);
        GlobalSettingManagement.setAutoTransfer(app, GlobalSettingManagement.NO_PERMIT_SETTING);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each condition is removed in turn while the others hold, and either one missing keeps
        // the answer false.
        assertFalse(GlobalSettingManagement.isBeginAutoBackup(app));
        GlobalSettingManagement.setAutoTransfer(app, GlobalSettingManagement.PERMIT_SETTING);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(GlobalSettingManagement.isBeginAutoBackup(app));
    }
}
