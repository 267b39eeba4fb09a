/*
 * Classifies files by extension and finds storage folders. getExtensionName yields a lower-cased
 * extension, and getFileType matches it against four fixed lists through isKnownFileType. The two
 * folder helpers return a File or null: getEmulatedRootFile climbs up from the app's external
 * files folder, and its result can be passed to getSDCARDFile to tell the emulated volume apart
 * from other folders under /storage.
 */
package com.dallabex;

import android.content.Context;

import java.io.File;

public class GetFileInformation {
    /**
     * Type codes returned by getFileType; 0 means the extension matched no list.
     */
    public static final int UNKNOWN_TYPE = 0;
    public static final int IMAGE_TYPE = 1;
    public static final int VIDEO_TYPE = 2;
    public static final int AUDIO_TYPE = 3;
    public static final int DOCUMENT_TYPE = 4;
    private static final String[] ImageTypes = {"jpeg", "jpg"};
    private static final String[] VideoTypes = {"3gp", "avi", "flv", "m4v", "mkv", "mov",
            "mp4", "mpeg", "mpg", "rmvb", "wmv"};
    private static final String[] AudioTypes = {"m4a", "m4p", "aac", "cda", "dvf", "mp3",
            "rec", "wav", "wma", "wpl"};
    private static final String[] DocumentTypes = {"doc", "docx", "docm", "xps","ppsx", "ppsm", "pdf", "pps","ppt", "pptm", "pptx",
            "xls", "xlsm", "xlsx"};

    /**
     * Case-insensitive match against each listed type; a null extension or an empty list gives
     * false.
     */
    public static boolean isKnownFileType(String extensionName, String... knownFileTypes) {
        boolean isKnown = false;
        if (extensionName == null) {
            return isKnown;
        }
        for (int i = 0; i < knownFileTypes.length; i++) {
            if (extensionName.equalsIgnoreCase(knownFileTypes[i])) {
                isKnown = true;
                break;
            }
        }
        return isKnown;
    }

    public static int getFileType(String extensionName) {
        // Lists are tried in the order image, video, audio, document, e.g. "MP4" gives VIDEO_TYPE
        // (2) and "png" gives UNKNOWN_TYPE (0).
        return isKnownFileType(extensionName, ImageTypes) ? IMAGE_TYPE :
                isKnownFileType(extensionName, VideoTypes) ? VIDEO_TYPE :
                        isKnownFileType(extensionName, AudioTypes) ? AUDIO_TYPE :
                                isKnownFileType(extensionName, DocumentTypes) ? DOCUMENT_TYPE :
                                        UNKNOWN_TYPE;
    }

    public static String getExtensionName(String fileName) {
        String extension = null;
        int dotIndex = 0;
        if (fileName != null) {
            dotIndex = fileName.lastIndexOf(".");
            // Uses the last dot, so "a.tar.GZ" gives "gz", ".hidden" gives "hidden", and "notes."
            // or "notes" give null.
            if (-1 != dotIndex && dotIndex != fileName.length() - 1) {
                extension = fileName.substring(dotIndex + 1).toLowerCase();
            }
        }
        return extension;
    }

    /**
     * Returns the first readable folder under /storage that is neither the emulated folder nor
     * holds as many entries as emulatedRootFile, or null if none qualifies. A null, unreadable or
     * non-folder emulatedRootFile turns off the entry-count test.
     */
    public static File getSDCARDFile(File emulatedRootFile) {
        File file = null;
        try {
            File storageFile = new File("/storage");
            boolean flagEmulatedRoot = false;
            if (emulatedRootFile != null && emulatedRootFile.canRead() && emulatedRootFile.isDirectory()) {
                flagEmulatedRoot = true;
            }
            if (storageFile.exists() && storageFile.canRead() && storageFile.isDirectory()) {
                File[] storageSubFiles = storageFile.listFiles();
                for (int i = 0; i < storageSubFiles.length; i++) {
                    String storageSubPath = storageSubFiles[i].getAbsolutePath().toLowerCase();
                    if (storageSubFiles[i].canRead() && storageSubFiles[i].isDirectory()) {
                        if (storageSubPath.equals("/storage/emulated/")
                                || storageSubPath.equals("/storage/emulated")) {
                            continue;
                        }
                        // A folder with the same number of entries as the emulated root is treated
                        // as that same volume and skipped.
                        if (flagEmulatedRoot && emulatedRootFile.listFiles().length == storageSubFiles[i].listFiles().length) {
                            continue;
                        }
                        file = storageSubFiles[i];
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Any exception during the scan leaves the result null, because file is set only just
        // before the loop stops.
        return file;
    }

    /**
     * Walks up from the app's external files folder, e.g.
     * /storage/emulated/0/Android/data/com.dallabex/files gives /storage/emulated/0.
     */
    public static File getEmulatedRootFile(Context context) {
        File emulatedRootFile = null;
        try {
            File externalFileFolder = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, and the method
            // then returns null.
            if (externalFileFolder == null) {
                return emulatedRootFile;
            }
            File externalFileFolderParent = externalFileFolder.getParentFile();
            String folderName = externalFileFolder.getAbsolutePath().toLowerCase();
            // Stops at the emulated root names, at an unreadable parent, or when the parent is
            // "/"; a path without those names, such as /mnt/sdcard/Android/data/x/files, climbs to
            // /mnt.
            while (externalFileFolderParent != null && externalFileFolderParent.canRead() && !externalFileFolderParent.getAbsolutePath().equals("/") &&
                    !folderName.equals("/storage/emulated/0") && !folderName.equals("/storage/emulated/0/") &&
                    !folderName.equals("/storage/emulated/legacy") && !folderName.equals("/storage/emulated/legacy/")) {
                externalFileFolder = externalFileFolderParent;
                folderName = externalFileFolder.getAbsolutePath().toLowerCase();
                externalFileFolderParent = externalFileFolder.getParentFile();
            }
            emulatedRootFile = externalFileFolder;
        } catch (Exception ex) {
        }
        return emulatedRootFile;
    }
}
