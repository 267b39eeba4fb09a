package com.dallabex;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import de.greenrobot.common.io.FileUtils;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.zeromq.ZMQ;

/**
 * Runs backup traversal and sending, or deletion of backed-up files, one request at a time on the
 * IntentService worker thread. Static state is shared with other classes, which read progress and
 * may set the backup state.
 */
public class BackupIntentService extends IntentService {
    // default be false, set to true when start backup
    private static boolean s_running = false;

    public static boolean isRunning() {
        return s_running;
    }

    public static boolean getTraverseState() {
        return s_traversing;
    }

    public static void setTraverseState(boolean state) {
        s_traversing = state;
    }

    // true, traversing now，false, no traversing
    private static boolean s_traversing = false;

    // Be sure to set up the following state at the beginning of the backup. Be sure to initialize s_backupState.
    // set to -1 when an unknown error occurs.
    public final static int BACKUP_UNKNOWN_ERROR = -1;
    // The backup was cancelled.
    public final static int BACKUP_CANCEL = 0;
    // traversing or transferring
    public final static int BACKUP_NORMAL = 1;
    // There was a problem with the network and the file could not be sent.
    public final static int BACKUP_NETWORK_FAIL = 2;
    // An error occurred in the system category regardless of the file category.
    public final static int BACKUP_FILE_ERROR = 3;
    // Disconnected from the PC.
    public final static int BACKUP_DISCONNECT = 4;
    //PC disk space is not enough.
    public final static int BACKUP_PC_SPACE_SMALL = 5;
    // Backed up.
    public final static int BACKUP_COMPLETE = 6;
    // There are no files to back up.
    public final static int BACKUP_NO_FILES = 7;
    //The file has not been backed up.
    public final static int NOT_BACKED_FILE = 0;
    //The exact same file has been backed up.
    public final static int BACKED_FILE_SAME_PATH = 1;
    //Files with the same size and MD5 have been backed up.
    public final static int BACKED_FILE_DIFF_PATH = 2;
    //File processing error.
    public final static int ERROR_CHECK = 3;

    // default state: BACKUP_NORMAL
    // Volatile: the UI thread sets it while the worker's loops read it.
    private static volatile int s_backupState = BACKUP_NORMAL;
    /**
     * Other classes read this to follow the backup. Setting any value but BACKUP_NORMAL stops
     * traversal and sending loops at their next check.
     */
    public static int getBackupProgressState() {
        return s_backupState;
    }
    public static void setBackupProgressState(int state) {
        s_backupState = state;
    }

    // --------------------------------------------
    // Files backed up count when the send progress was last advanced
    private int m_filesNumLastProgressStep = 0;
    // Files had been backed up
    private int m_backedupFilesNum = 0;
    // Files will be backed up
    private int m_upcomingBackupFilesNum= 0;
    // Length of data had been backed up, Byte as unit
    private long m_backedupData = 0;
    // Length of data upcoming backup, Byte as unit
    private long m_upcomingBackupData = 0;
    // User checked backup file types.
    private boolean m_documentCheck;
    private boolean m_musicCheck;
    private boolean m_otherSocialCheck;
    private boolean m_cameraCheck;

    private static final String ACTION_BACKUP_TRAVERSE = "com.dallabex.action.TraverseBackup";
    private static final String ACTION_DELETE = "com.dallabex.action.DeleteBackup";

    // Data directory type
    private static final int DIR_DCIM_TENCENT = 1;
    private static final int DIR_INTERNAL_ROOT = 2;
    private static final int DIR_SD_ROOT = 3;

    public BackupIntentService() {
        super("BackupIntentService");
    }

    /**
     * s_running is set before starting, so repeat calls are ignored until a run clears it.
     */
    public static void startActionTraverseBackup(Context context) {
        if (!s_running) {
            s_running = true;
            Intent intent = new Intent(context, BackupIntentService.class);
            intent.setAction(ACTION_BACKUP_TRAVERSE);
            context.startService(intent);
        }
    }

    public static void startActionDeleteBackup(Context context) {
        if (!s_running) {
            s_running = true;
            Intent intent = new Intent(context, BackupIntentService.class);
            intent.setAction(ACTION_DELETE);
            context.startService(intent);
        }
    }

    /**
     * Unknown actions and a null intent do nothing, and s_running then stays set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_BACKUP_TRAVERSE.equals(action)) {
                handleActionTraverseBackup();
            } else if (ACTION_DELETE.equals(action)) {
                handleActionDeleteBackedFiles();
            }
        }
    }

    /**
     *
     * @param context
     * @return User checked backup file type: true, one item was checked at least, false, none item was checked.
     */
    private boolean getCheckedFileType(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(BackupDataFragment.prefFile, Context.MODE_PRIVATE);
        final boolean defaultPref = false;
        m_documentCheck = sharedPref.getBoolean(BackupDataFragment.documentsKey, defaultPref);
        m_musicCheck = sharedPref.getBoolean(BackupDataFragment.musicKey, defaultPref);
        m_otherSocialCheck = sharedPref.getBoolean(BackupDataFragment.otherPhotoKey, defaultPref);
        m_cameraCheck = sharedPref.getBoolean(BackupDataFragment.photoKey, defaultPref);
        return (m_documentCheck ||  m_musicCheck || m_otherSocialCheck || m_cameraCheck);
    }
    private boolean isSocialAppDir(String filePath)
    {
        boolean flagResult = false;
        try {
            String lowFilePath = filePath.toLowerCase();
            File cameraPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File videoPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

            String cameraPublicPath = null;
            if (cameraPublic.exists()) {
                cameraPublicPath = cameraPublic.getAbsolutePath();
            }

            String videoPublicPath = null;
            if (videoPublic.exists()) {
                videoPublicPath = videoPublic.getAbsolutePath();
            }

            // Paths under DCIM, Pictures or Movies are ruled out first, so photos there are never
            // taken by the social rule. Only the camera passes take them. Matching on app names
            // uses the lowercased path. Any exception leaves the result false.
            if (filePath.contains("/DCIM/")) {
                flagResult = false;
            } else if (cameraPublicPath != null && filePath.contains(cameraPublicPath)) {
                flagResult = false;
            } else if (videoPublicPath != null && filePath.contains(videoPublicPath)) {
                flagResult = false;
            } else if (lowFilePath.contains("whatsapp")) {
                flagResult = true;
            } else if (lowFilePath.contains("instagram")) {
                flagResult = true;
            } else if (lowFilePath.contains("facebook")) {
                flagResult = true;
            } else if (lowFilePath.contains("messenger")) {
                flagResult = true;
            }
        }
        catch (Exception e)
        {

        }

        return (flagResult);
    }
    /**
     * Decides by dirType. DIR_DCIM_TENCENT takes photo and video. DIR_INTERNAL_ROOT takes
     * documents and music as checked, plus photo and video in social-app paths when
     * bOtherSocialApp is set. DIR_SD_ROOT takes photo and video outside /DCIM/ when social is
     * checked, plus documents and music. A file with no extension, or of UNKNOWN_TYPE, is never taken.
     */
    private boolean isRightFile(String filePath, boolean bOtherSocialApp, int dirType) {
        // default: false, not transfer
        boolean flagTransfer = false;

        String fileExtension = GetFileInformation.getExtensionName(filePath);

        // It must be a file.
        if (fileExtension != null) {
            int fileType = GetFileInformation.getFileType(fileExtension);
            // Some types were filtered.
            if (fileType != GetFileInformation.UNKNOWN_TYPE) {
                switch (dirType) {
                    case DIR_DCIM_TENCENT:
                        if (GetFileInformation.IMAGE_TYPE == fileType || GetFileInformation.VIDEO_TYPE == fileType) {
                            flagTransfer = true;
                        }
                        break;
                    case DIR_INTERNAL_ROOT:
                        if (m_documentCheck && GetFileInformation.DOCUMENT_TYPE == fileType) {
                            flagTransfer = true;
                        } else if (m_musicCheck && GetFileInformation.AUDIO_TYPE == fileType) {
                            flagTransfer = true;
                        } else if (bOtherSocialApp && isSocialAppDir(filePath)) {
                            if (GetFileInformation.IMAGE_TYPE == fileType || GetFileInformation.VIDEO_TYPE == fileType) {
                                flagTransfer = true;
                            }
                        }
                        break;
                    case DIR_SD_ROOT:
                        // On the SD card, social photos are taken from any path outside /DCIM/,
                        // because SD card DCIM is traversed by the camera pass.
                        if (m_otherSocialCheck && !filePath.contains("/DCIM/") && (GetFileInformation.IMAGE_TYPE == fileType || GetFileInformation.VIDEO_TYPE == fileType)) {
                            flagTransfer = true;
                        } else if (m_documentCheck && GetFileInformation.DOCUMENT_TYPE == fileType) {
                            flagTransfer = true;
                        } else if (m_musicCheck && GetFileInformation.AUDIO_TYPE == fileType) {
                            flagTransfer = true;
                        }
                        break;
                }
            }
        }
        return flagTransfer;
    }

    /**
     *
     * @param myApp
     * @param file
     * @return NOT_BACKED_FILE, BACKED_FILE_SAME_PATH, BACKED_FILE_DIFF_PATH or ERROR_CHECK.
     */
    public static int isFileBacked(final DallaBexApp myApp, File file) {
        // Checks run cheapest first: a size query, then a path match ignoring case, then MD5 only
        // for files of 15 MB or less. ERROR_CHECK is returned for a null, non-file or unreadable
        // file and for any exception.
        int backed = ERROR_CHECK;
        try {
            // The srcFile is a file
            if ((file == null) || !file.isFile() || !file.canRead()) {
                return  ERROR_CHECK;
            }
            // BoxStore is used to parse ObjectBox files.
            final BoxStore boxStore = myApp.getBoxStore();
            final Box<BackedUpFileInfo> backedFileInfoBox = boxStore.boxFor(BackedUpFileInfo.class);
            long fileSize = file.length();

            final List<BackedUpFileInfo> sameSizeFileInfoList = backedFileInfoBox.query().equal(BackedUpFileInfo_.fileSize, fileSize).build().find();
            if (sameSizeFileInfoList.isEmpty()) {
                // boxStore did not have files of the same size. Different file.
                return NOT_BACKED_FILE;
            }

            // Not empty, there were the same size of the file
            int  nFilesNum = sameSizeFileInfoList.size();

            // Compare with the backed up files with the same size.
            String srcAbsoluteFilePath = file.getAbsolutePath();
            for (int i = 0; i < nFilesNum; ++i) {
                BackedUpFileInfo  backedUpFileInfo = sameSizeFileInfoList.get(i);
                String backedUpFilePath = backedUpFileInfo.getFilePath();
                if (backedUpFilePath == null) {
                    continue;
                }
                // Compare path ignoring case.
                if (srcAbsoluteFilePath.equalsIgnoreCase(backedUpFilePath)) {
                    return BACKED_FILE_SAME_PATH;
                }
            }

            // The paths are different. A file larger than 15 MB with the same size is taken as backed up,
            // a smaller file is compared by MD5.
            final long NOT_MD5_FILE_SIZE = 1024 * 1024 * 15;
            // 15 MB is 15,728,640 bytes. Any larger file of the same size as a record counts as
            // already backed up without reading its contents.
            if (fileSize > NOT_MD5_FILE_SIZE) {
                return BACKED_FILE_DIFF_PATH;
            }

            String srcFileMd5 = FileUtils.getMd5(file);

            // Check the file attributes of files of the sameFileSize.
            for (int i = 0; i < nFilesNum; ++i) {
                BackedUpFileInfo  backedUpFileInfo = sameSizeFileInfoList.get(i);
                String backedUpFilePath = backedUpFileInfo.getFilePath();
                // Compare a file MD5
                if (backedUpFilePath == null) {
                    continue;
                }
                File backedUpFile = new File(backedUpFilePath);
                // The MD5 comes from the file still at the recorded path, not from stored data. A
                // recorded file that has been deleted or moved can therefore never match.
                if (backedUpFile.exists() && backedUpFile.isFile() && backedUpFile.canRead()) {
                    String oneBackedUpMd5 = FileUtils.getMd5(backedUpFile);
                    if (srcFileMd5.equals(oneBackedUpMd5)) {
                        // The file was backed up.
                        return BACKED_FILE_DIFF_PATH;
                    }
                }
            }

            return NOT_BACKED_FILE;
        } catch (Exception e) {
            AppLogManagement.logInfo(myApp, "BackIntentService", "isFileBacked", e.getMessage());
            backed = ERROR_CHECK;
        }
        return backed;
    }
    /**
     *
     * @param myApp
     * @param file
     * @return  True, the file info was put into boxStore, false, the file could not be read or an error occurred.
     */
    public boolean logBackedFile(final DallaBexApp myApp, File file) {
        // An id of 0 makes the ObjectBox put store a new record, so every call adds one. The same
        // path can be recorded more than once.
        boolean logged = false;
        try {
            // The srcFile is a file
            if ((file == null) || !file.isFile() || !file.canRead()) {
                return  logged;
            }

            // BoxStore is used to parse ObjectBox files.
            final BoxStore boxStore = myApp.getBoxStore();
            final Box<BackedUpFileInfo> backedFileInfoBox = boxStore.boxFor(BackedUpFileInfo.class);

            long fileSize = file.length();
            // Write the absolute path and size to the DB
            String absoluteFilePath = file.getAbsolutePath();
            // new properties -> new object
            BackedUpFileInfo backedUpFileInfo = new BackedUpFileInfo(0, absoluteFilePath, fileSize);

            backedFileInfoBox.put(backedUpFileInfo);
            // has put data into DB.
            logged = true;
        } catch (Exception e) {
            AppLogManagement.logInfo(myApp, "BackIntentService", "logBackedFile", e.getMessage());
            logged = false;
        }
        return logged;
    }

    /**
     * Empties the upcoming list so it holds only files from the current traversal.
     */
    public void removeUpcomingBackupFilesInfo(final DallaBexApp myApp) {
        // BoxStore is used to parse ObjectBox files.
        final BoxStore boxStore = myApp.getBoxStore();
        final Box<UpcomingBackUpFileInfo> upcomingBackUpFileInfoBox = boxStore.boxFor(UpcomingBackUpFileInfo.class);
        long cntFilesInBox = upcomingBackUpFileInfoBox.count();
        if (cntFilesInBox > 0) {
            upcomingBackUpFileInfoBox.removeAll();
        }
    }

    /**
     * Returns false, adding nothing, for a null, non-file or unreadable file or on an exception.
     */
    public boolean logUpcomingBackupFile(final DallaBexApp myApp, File file) {
        boolean logged = false;
        try {
            // The srcFile is a file
            if ((file == null) || !file.isFile() || !file.canRead()) {
                return  logged;
            }

            // BoxStore is used to parse ObjectBox files.
            final BoxStore boxStore = myApp.getBoxStore();
            final Box<UpcomingBackUpFileInfo> upcomingBackUpFileInfoBox = boxStore.boxFor(UpcomingBackUpFileInfo.class);

            // These totals are sent to the PC as the space request. They also set the size of each
            // progress step.
            long fileSize = file.length();
            // stat count
            m_upcomingBackupData += fileSize;
            ++m_upcomingBackupFilesNum;

            // Write the absolute path and size to the DB
            String absoluteFilePath = file.getAbsolutePath();
            // new properties -> new object
            UpcomingBackUpFileInfo upcomingBackUpFileInfo = new UpcomingBackUpFileInfo(0, absoluteFilePath, fileSize, false);

            upcomingBackUpFileInfoBox.put(upcomingBackUpFileInfo);
            // has put data into DB.
            logged = true;
        } catch (Exception e) {
            AppLogManagement.logInfo(myApp, "BackIntentService", "logUpcomingBackupFile", e.getMessage());
            logged = false;
        }
        return logged;
    }

    /**
     *
     * @param myApp
     * @param file
     * @param nDirType Dir Type: 1, DIR_DCIM_TENCENT; 2, DIR_INTERNAL_ROOT; 3, DIR_SD_ROOT.
     */
    public void traverseLogUpcomingBackupFiles(final DallaBexApp myApp, File file, boolean bOtherSocialApp, int nDirType) {
        try {
            // The state is checked on every call and before every entry. Setting any state other
            // than BACKUP_NORMAL from elsewhere stops the whole traversal at the next check.
            if ((file == null) || !file.exists() || !file.canRead() || (getBackupProgressState() != BACKUP_NORMAL)) {
                return;
            }
            // listFiles gives null for a path it cannot list, and that directory is skipped.
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length && getBackupProgressState() == BACKUP_NORMAL; ++i) {
                File subFile = files[i];
                if (subFile.isDirectory()) {
                    traverseLogUpcomingBackupFiles(myApp, subFile, bOtherSocialApp, nDirType);
                } else {
                    String subFileAbsoluteFilePath = subFile.getAbsolutePath();
                    // Whether this file's type had been checked.
                    boolean bCheckedFileType = isRightFile(subFileAbsoluteFilePath, bOtherSocialApp, nDirType);
                    if (bCheckedFileType) {
                        // BACKED_FILE_DIFF_PATH files are recorded as backed up without being
                        // sent. A later delete can then remove this copy too.
                        int backFileState = isFileBacked(myApp, subFile);
                        if (backFileState == ERROR_CHECK || backFileState == BACKED_FILE_SAME_PATH) {
                            // Unreadable or already backed up: skip it.
                        } else if (backFileState == BACKED_FILE_DIFF_PATH) {
                            // The same file had been backed up from another path.
                            logBackedFile(myApp, subFile);
                        } else if (backFileState == NOT_BACKED_FILE) {
                            logUpcomingBackupFile(myApp, subFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogManagement.logInfo(myApp, "BackIntentService", "traverseLogUpcomingBackupFiles", e.getMessage());
        }
    }
    /**
     * From Lollipop on, the white icon is used for the status bar.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_white : R.drawable.notification_icon;
    }

    /**
     * Every state posts under the same ID, so each call replaces the last notification. A
     * notification state of NONE_NOTIFICATION turns posting off. Cancel and no-files set it to
     * CONNECTED_NOTIFICATION and all other states set it to TRANSFER_NOTIFICATION.
     */
    private void setBackupNotification(final DallaBexApp myApp) {
        final int notificationID = 1;
        Intent resultIntent;
        PendingIntent resultPendingIntent;
        Notification notification;
        NotificationManagerCompat notificationManager;

        if (myApp.getNotificationState() == DallaBexApp.NONE_NOTIFICATION) {
            // Do not post notifications.
            return;
        }

        Resources resources = getResources();
        switch(getBackupProgressState()) {
            case BACKUP_UNKNOWN_ERROR:
                // Unknown BUG
                resultIntent = new Intent(this, TransferResultActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.activity_transfer_result_failed_title_text))
                        .setContentText(resources.getString(R.string.activity_transfer_result_unknown_error_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.TRANSFER_NOTIFICATION);
                break;
            case BACKUP_CANCEL:
                // backup cancelled, go to main activity
                resultIntent = new Intent(this, MainActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.notification_connected_title_text))
                        .setContentText(resources.getString(R.string.notification_connected_content_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);
                break;
            case BACKUP_NORMAL:
                // backing up or transferring
                resultIntent = new Intent(this, ShowTransferringActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.notification_backing_title_text))
                        .setContentText(resources.getString(R.string.notification_backing_content_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.TRANSFER_NOTIFICATION);
                break;
            case BACKUP_NETWORK_FAIL:
                // network error, backup failed
                resultIntent = new Intent(this, TransferResultActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.activity_transfer_result_failed_title_text))
                        .setContentText(resources.getString(R.string.activity_transfer_result_network_error_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.TRANSFER_NOTIFICATION);
                break;
            case BACKUP_FILE_ERROR:
                // the file error, backup failed
                resultIntent = new Intent(this, TransferResultActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.activity_transfer_result_failed_title_text))
                        .setContentText(resources.getString(R.string.activity_transfer_result_file_error_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.TRANSFER_NOTIFICATION);
                break;
            case BACKUP_DISCONNECT:
                // disconnected from PC, backup failed
                resultIntent = new Intent(this, TransferResultActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.activity_transfer_result_failed_title_text))
                        .setContentText(resources.getString(R.string.activity_transfer_result_disconnect_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.TRANSFER_NOTIFICATION);
                break;
            case BACKUP_PC_SPACE_SMALL:
                // PC disk space was too small, backup failed
                resultIntent = new Intent(this, TransferResultActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.activity_transfer_result_failed_title_text))
                        .setContentText(resources.getString(R.string.activity_transfer_result_pc_space_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.TRANSFER_NOTIFICATION);
                break;
            case BACKUP_COMPLETE:
                // backup completed
                String strNumStringFiles = String.format("%d ", m_backedupFilesNum);
                strNumStringFiles += resources.getString(R.string.activity_transfer_result_success_content_text);

                resultIntent = new Intent(this, ShowTransferringActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.activity_transfer_result_success_title_text))
                        .setContentText(strNumStringFiles)
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.TRANSFER_NOTIFICATION);
                break;
            case BACKUP_NO_FILES:
                // no files were found, back to main
                resultIntent = new Intent(this, MainActivity.class);
                resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(resources.getString(R.string.notification_connected_title_text))
                        .setContentText(resources.getString(R.string.notification_connected_content_text))
                        .setContentIntent(resultPendingIntent)
                        .build();
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, notification);
                myApp.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);
                break;
        }
    }
    /**
     * The state is set before the socket closes so every loop testing for BACKUP_NORMAL stops. The
     * socket is closed before term, since ZeroMQ's term waits for all sockets of the context to
     * close.
     */
    private void setStateCloseSocket(ZMQ.Context context, ZMQ.Socket  socket, int nState) {
        setBackupProgressState(nState);

        // Close the network.
        socket.close();
        context.term();
    }
    /**
     * Gives the PC folder name for a file: "camera", "tencent" or "other" for photo and video,
     * "audio" or "document". It gives null for a file with no extension or of any other type, and
     * the send loop skips those files.
     */
    private String getPCDirType(String strAbsolutePath) {
        String dirType = null;
        String  localFileExtension = GetFileInformation.getExtensionName(strAbsolutePath);
        if (localFileExtension == null) {
            return(dirType);
        } else {
            // Lowercasing lets "/dcim" and "tencent" match in any case.
            strAbsolutePath = strAbsolutePath.toLowerCase();
        }
        int fileType =  GetFileInformation.getFileType(localFileExtension);
        if (GetFileInformation.IMAGE_TYPE == fileType || GetFileInformation.VIDEO_TYPE == fileType) {
            // photo or video
            if (strAbsolutePath.contains("/dcim")) {
                dirType = "camera";
            } else if (strAbsolutePath.contains("tencent")) {
                dirType = "tencent";
            } else {
                dirType = "other";
            }
        } else if (GetFileInformation.AUDIO_TYPE == fileType) {
            dirType = "audio";
        } else if (GetFileInformation.DOCUMENT_TYPE == fileType) {
            dirType = "document";
        }

        return(dirType);
    }
    /*
     * Marks the files after bIndex in upcomingFilesInfoLists that are the same as file as backed up.
     * A file larger than 15MB is the same if the file size is the same.
     * A file not larger than 15MB is the same if the file size and MD5 are the same.
     * @param upcomingFilesInfoLists
     * @param bIndex: the index of file in upcomingFilesInfoLists
     * */
    public void setUpcomingInfoListSameFileState(List<UpcomingBackUpFileInfo> upcomingFilesInfoLists, int bIndex, File file) {

        // Entries at or before bIndex have already been handled by the send loop, so only later
        // ones are compared. Entries already marked are never compared again.
        final DallaBexApp myApp = (DallaBexApp) getApplication();
        try {
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                AppLogManagement.logInfo(myApp, "BackupIntentService", "setUpcomingInfoListSameFileState", "File had error");
                return;
            }

            int filesNum = upcomingFilesInfoLists.size();
            if (filesNum == 0) {
                AppLogManagement.logInfo(myApp, "BackupIntentService", "setUpcomingInfoListSameFileState", "upcomingFilesInfoLists size is zero") ;
                return;
            }

            long fileSize = file.length();
            // The files up to bIndex no longer need calculation.
            for (int i = bIndex + 1; i < filesNum; ++i) {

                UpcomingBackUpFileInfo oneBackUpFileInfo = upcomingFilesInfoLists.get(i);
                // Has backed up files, do not check again.
                if (oneBackUpFileInfo.isBackedState()) {
                    continue;
                }

                long boxFileSize = oneBackUpFileInfo.getFileSize();
                if (fileSize != boxFileSize) {
                    continue;
                }

                // Same size of files in the list
                // If file size is not larger than 15MB, check MD5 file attribute.
                final long NOT_MD5_FILE_SIZE = 1024 * 1024 * 15;
                // Marks here change only the list objects. They reach the box only if the list is
                // put back, as after a mid-file timeout in sendFilesToPC.
                if (fileSize > NOT_MD5_FILE_SIZE) {
                    // Same size of a big file.
                    oneBackUpFileInfo.setBackedState(true);
                    continue;
                }

                // Same size of a small file.
                String boxFilePath  = oneBackUpFileInfo.getFilePath();
                File oneBoxFile = new File(boxFilePath);
                if (!oneBoxFile.exists() || !oneBoxFile.isFile() || !oneBoxFile.canRead()) {
                    // The file may have been deleted.
                    continue;
                }

                // Compares the files as they are on disk now, not the sizes that were recorded. An
                // entry whose file has since gone is left unmarked.
                String fileMD5 = FileUtils.getMd5(file);
                String oneBoxFileMD5 = FileUtils.getMd5(oneBoxFile);
                if (fileMD5.equals(oneBoxFileMD5)) {
                    oneBackUpFileInfo.setBackedState(true);
                }
            }
        } catch (Exception e) {
            AppLogManagement.logInfo(myApp, "BackupIntentService", "setUpcomingInfoListSameFileState", e.getMessage());
        }
    }

    /**
     * Unlike the list form, this searches every same-size record in the box and writes each mark
     * with put. The record for the file itself matches by path, ignoring case, and is marked as
     * well.
     */
    public void setUpcomingInfoBoxSameFileState(Box<UpcomingBackUpFileInfo> upcomingBackUpFileInfoBox, File file) {
        final DallaBexApp myApp = (DallaBexApp) getApplication();
        try {
            // The srcFile is a file
            if ((file == null) || !file.isFile() || !file.canRead()) {
                return;
            }

            long fileSize = file.length();
            final List<UpcomingBackUpFileInfo> sameSizeFileInfoList = upcomingBackUpFileInfoBox.query().equal(UpcomingBackUpFileInfo_.fileSize, fileSize).build().find();
            if (sameSizeFileInfoList.isEmpty()) {
                // No upcoming file has the same size.
                AppLogManagement.logInfo(myApp, "BackIntentService", "setUpcomingInfoBoxSameFileState", "No same file") ;
                return;
            }

            // Not empty, there is the same size of the file
            int  nFilesNum = sameSizeFileInfoList.size();

            // As long as one of the exact same files is in there, it should not be backed up.
            String srcAbsoluteFilePath = file.getAbsolutePath();

            // Above 15 MB (15,728,640 bytes) no MD5 is computed. Every same-size record is then
            // marked on size alone, and the empty srcFileMd5 is never compared.
            final long NOT_MD5_FILE_SIZE = 1024 * 1024 * 15;
            String srcFileMd5 = "";
            if (fileSize <= NOT_MD5_FILE_SIZE) {
                srcFileMd5 = FileUtils.getMd5(file);
            }
            for (int i = 0; i < nFilesNum; ++i) {
                UpcomingBackUpFileInfo  upcomingBackUpFileInfo = sameSizeFileInfoList.get(i);
                if ( upcomingBackUpFileInfo.isBackedState()) {
                    // had backed up, continue;
                    continue;
                }
                String backedUpFilePath = upcomingBackUpFileInfo.getFilePath();
                if (backedUpFilePath == null) {
                    // log and skip it
                    AppLogManagement.logInfo(myApp, "BackIntentService", "setUpcomingInfoBoxSameFileState", "sameSizeFilePath is null.") ;
                    continue;
                } else if (srcAbsoluteFilePath.equalsIgnoreCase(backedUpFilePath)) {
                    // Same file, update it in boxstore.
                    upcomingBackUpFileInfo.setBackedState(true);
                    upcomingBackUpFileInfoBox.put(upcomingBackUpFileInfo);
                } else {
                    // If file size is greater than 15MB, mark it as backed up.
                    if (fileSize > NOT_MD5_FILE_SIZE) {
                        upcomingBackUpFileInfo.setBackedState(true);
                        upcomingBackUpFileInfoBox.put(upcomingBackUpFileInfo);
                    } else {
                        // If file size is not larger than 15MB, check MD5 and write the file to boxStore
                        File bckUpFile = new File(backedUpFilePath);
                        if (!bckUpFile.exists() || !bckUpFile.isFile() || !bckUpFile.canRead()) {
                            // To avoid files that you do not have permission to see or files that have been deleted.
                            continue;
                        }

                        String bckFileMd5 = FileUtils.getMd5(bckUpFile);
                        if (srcFileMd5.equals(bckFileMd5)) {
                            upcomingBackUpFileInfo.setBackedState(true);
                            upcomingBackUpFileInfoBox.put(upcomingBackUpFileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogManagement.logInfo(myApp, "BackIntentService", "setUpcomingInfoBoxSameFileState", e.getMessage());
        }
    }
    /**
     * Moves progress through the band above the traversal share, here 90 steps from 10 to 100. It
     * divides by m_upcomingBackupFilesNum, which is only safe because sendFilesToPC runs only when
     * that count is above zero.
     */
    private int setSendProgressState(int sendProgressTotal, int sendProgressCurrent) {
        // This is files per progress step. With 45 files over 90 steps it is 0.5, so each file
        // adds 90 / 45 = 2 steps. With 900 files it is 10, so one step is added after every 10
        // more files.
        float fFilesInProgress = (float)m_upcomingBackupFilesNum / (float)sendProgressTotal;
        if (fFilesInProgress < 1) {
            // Fewer files than progress steps: each file advances several steps.
            int nFiletoProgress = sendProgressTotal / m_upcomingBackupFilesNum;
            m_filesNumLastProgressStep = m_backedupFilesNum;

            sendProgressCurrent += nFiletoProgress;
            // Post only up to 100.
            if (sendProgressCurrent <= 100) {
                final String strResultCmd = String.format("Progress-%d", sendProgressCurrent);
                EventBus.getDefault().postSticky(new MessageBackupEvent(strResultCmd));
            }
        } else if (m_backedupFilesNum - m_filesNumLastProgressStep >= fFilesInProgress) {
            // Restarts the count for the next step from the files sent so far.
            m_filesNumLastProgressStep = m_backedupFilesNum;
            ++sendProgressCurrent;
            // refresh stat
            if (sendProgressCurrent <= 100) {
                final String strResultCmd = String.format("Progress-%d", sendProgressCurrent);
                EventBus.getDefault().postSticky(new MessageBackupEvent(strResultCmd));
            }
        }
        return(sendProgressCurrent);
    }
    /**
     * Runs up to a few connection attempts. Each attempt asks the PC for space and then streams
     * every upcoming file as frames of name, size, folder type and "backingUp", followed by
     * chunks. It ends with "backingEnd". Any exception stops the backup with BACKUP_UNKNOWN_ERROR.
     */
    private void sendFilesToPC(final DallaBexApp myApp, final Context context, boolean checkCurrent, int sendProgressTotal) {
        final  int NETWORK_RETRY_NUM = 3;
        int withNetworkNum = 0;
        int sendProgressCurrent = sendProgressTotal;
        // Progress starts where the traversal share ends, and only the remainder up to 100 is
        // spread over the files. With processNum 10 there are 90 steps.
        sendProgressTotal = 100 - sendProgressTotal;

        // Attempts are counted from 1. The no-Wi-Fi and space-timeout branches wait or reconnect
        // before attempt 3 and fail on attempt 3.
        while ((withNetworkNum <= NETWORK_RETRY_NUM) && (BACKUP_NORMAL == getBackupProgressState())) {
            ++withNetworkNum;
            try {
                // check with network
                if (!CheckNetworkStatus.isWifiAvailable(context)) {
                    // Without Wi-Fi, the first two attempts each wait 1 s and try again.
                    if (withNetworkNum != NETWORK_RETRY_NUM) {
                        // Wait for 1 second
                        Thread.sleep(1000);
                        continue;
                    } else {
                        // failed: no network
                        setBackupProgressState(BACKUP_NETWORK_FAIL);
                        break;
                    }
                }

                // 2. Create the socket client to get the answer.
                ZMQ.Context zContext = ZMQ.context(1);
                ZMQ.Socket socket = zContext.socket(ZMQ.DEALER);

                // After close, queued outgoing frames are kept for up to 3 s.
                socket.setLinger(3000);

                // Set up the socket to wait for a message and return control after the dataTimeout time
                final int nTimeOut = 10000;
                // A receive waits at most 10 s, and then recvStr gives null, which the code treats
                // as no response.
                socket.setReceiveTimeOut(nTimeOut);

                String identity = "BackupPhone";
                // The PC sees this fixed identity on every frame from the DEALER socket.
                socket.setIdentity(identity.getBytes());

                String pcID = AppDataManagement.getConnectedPCID(myApp);
                String connectPCStr;
                String backupAddressPort = AppDataManagement.getBackupAddressPort(myApp, pcID);
                if (!CheckNetworkStatus.isValidIPAddressPort(backupAddressPort)) {
                    String strLog = "backupAddressPort has wrong form: " + backupAddressPort;
                    AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);
                    setStateCloseSocket(zContext, socket, BACKUP_NETWORK_FAIL);
                    break;
                }
                connectPCStr = "tcp://" + backupAddressPort;
                socket.connect(connectPCStr);
                String strPCTotalSpace = Long.valueOf(m_upcomingBackupData).toString();
                // The first message is the total bytes listed, as a decimal string. Only the reply
                // "sufficient" lets the send go on, and any other reply ends the backup with
                // BACKUP_PC_SPACE_SMALL.
                socket.send(strPCTotalSpace);
                // Wait for the PC to respond with the disk space.
                String strPCCommand = socket.recvStr();
                if (strPCCommand == null) {
                    // See if the PCClient is available.(no response)
                    String strLog = "Waiting for PC space timeout";
                    AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);

                    // network error: waiting for the reply data times out
                    if (withNetworkNum != NETWORK_RETRY_NUM) {
                        // try again
                        socket.close();
                        // Termination work context that must have been created by the ZMQ.context method in the context thread.
                        zContext.term();
                        continue;
                    } else {
                        // failed
                        setStateCloseSocket(zContext, socket, BACKUP_NETWORK_FAIL);
                        break;
                    }
                } else if (strPCCommand.equals("sufficient")) {
                    // Enough space on the PC, go on.
                } else {
                    // PC disk space is not enough.
                    String strLog = "PC disk space was too small";
                    AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);

                    setStateCloseSocket(zContext, socket, BACKUP_PC_SPACE_SMALL);
                    break;
                }

                // The files to be sent are cached in the upcoming backup files box.
                long cntTotalFilesInDB = 0;
                BoxStore boxStore = myApp.getBoxStore();
                final Box<UpcomingBackUpFileInfo> upcomingBackUpFileInfoBox = boxStore.boxFor(UpcomingBackUpFileInfo.class);
                List<UpcomingBackUpFileInfo> upcomingFilesInfoLists = null;
                cntTotalFilesInDB = upcomingBackUpFileInfoBox.count();

                // If the box ids are not 1..count, read all the records into a list.
                boolean bListInfo = false;
                // Reads records by id only when ids 1 and count both exist, which assumes they run
                // from 1 to count. Otherwise every record is loaded with getAll and read by list
                // position. An id missing between the two ends is caught by the null check below.
                if (upcomingBackUpFileInfoBox.get(1) == null || upcomingBackUpFileInfoBox.get(cntTotalFilesInDB) == null) {
                    upcomingFilesInfoLists = upcomingBackUpFileInfoBox.getAll();
                    cntTotalFilesInDB = upcomingFilesInfoLists.size();
                    bListInfo = true;
                }

                // The final file information is used for the backing state information at the end.
                String lastSentFileName = "my.jpg";
                String lastFileSize = "1024";
                String lastPCDirType = "camera";
                boolean bWithError = false;
                long totalReadNum = 0;

                int listindex = 0;
                // List indexes start from 0, box ids start from 1.
                if (!bListInfo) {
                    // Id mode walks ids 1 to count inclusive, so both the start and the bound move
                    // up by one. For example, 3 records with ids 1, 2 and 3 give listindex 1, 2, 3
                    // and a bound of 4.
                    ++listindex;
                    ++cntTotalFilesInDB;
                }

                // listindex stays the same when a file has to be sent again.
                while (!bWithError && listindex < cntTotalFilesInDB && (BACKUP_NORMAL == getBackupProgressState())) {
                    UpcomingBackUpFileInfo upcomingBackUpFileInfo;
                    if (bListInfo && !upcomingFilesInfoLists.isEmpty()) {
                        upcomingBackUpFileInfo = upcomingFilesInfoLists.get(listindex);
                    } else {
                        upcomingBackUpFileInfo = upcomingBackUpFileInfoBox.get(listindex);
                    }
                    if (upcomingBackUpFileInfo == null) {
                        // Failed
                        AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", "upcomingBackUpFileInfoBox.get had errors") ;
                        ++listindex;
                        continue;
                    }
                    String strFilePath = upcomingBackUpFileInfo.getFilePath();
                    File sendFile = new File(strFilePath);
                    // Must ensure that each file exists.
                    if (!sendFile.exists() || !sendFile.isFile() || !sendFile.canRead()) {
                        // failed
                        String strLog = "File has error: " + strFilePath;
                        AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);
                        ++listindex;
                        continue;
                    }

                    // Files may be backed up --- Judging by the file name and size (1 - small file does not judge MD5 2 - if it is a big file attribute may be misjudged)
                    if (upcomingBackUpFileInfo.isBackedState()) {
                        // Records already marked as duplicates are not sent. They are logged as
                        // backed up, so a later delete covers them.
                        ++listindex;
                        logBackedFile(myApp, sendFile);
                        continue;
                    }

                    // Here to get the file attributes
                    String strSendFileName = sendFile.getName();
                    String strPCDirType = getPCDirType(strFilePath);
                    String strFileSize;
                    if (strPCDirType == null) {
                        // failed
                        String strLog = "File path has error: " + strFilePath;
                        AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);
                        ++listindex;
                        continue;
                    }

                    long nFileSize = sendFile.length();
                    // Empty files are skipped, neither sent nor counted.
                    if (nFileSize <= 0) {
                        // The file size is 0, skip it.
                        ++listindex;
                        continue;
                    }
                    strFileSize = Long.valueOf(nFileSize).toString();

                    // Send these valid files to the intranet terminal.
                    // First send three information fields.
                    socket.sendMore(strSendFileName);
                    socket.sendMore(strFileSize);
                    socket.sendMore(strPCDirType);

                    // Tell the PC that a file follows.
                    socket.send("backingUp");

                    // These three values go with the closing backingEnd frames. Each sent file
                    // overwrites them, and if no file is sent the defaults set before the loop are
                    // used.
                    lastSentFileName = strSendFileName;
                    lastFileSize = strFileSize;
                    lastPCDirType = strPCDirType;

                    boolean bSending = true;
                    long fileReadLength = 0;
                    // Send the file chunk by chunk until the PC reports the end of the file.
                    FileInputStream fileInputStream = new FileInputStream(sendFile);
                    // Each chunk is sent only after a reply from the PC. Any reply other than
                    // fileEnd or fileError asks for the next chunk, and a null reply means the 10
                    // s receive timeout ran out.
                    while (bSending && (BACKUP_NORMAL == getBackupProgressState())) {
                        strPCCommand = socket.recvStr();
                        if (strPCCommand == null) {
                            // See if the PCClient is available.(no response)
                            String strLog = "Waiting for PC command had timeout when sending a file";
                            AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);

                            // network error: waiting for the reply data times out
                            if (withNetworkNum != NETWORK_RETRY_NUM) {
                                // try again
                                bWithError = true;
                                // Before giving up on this connection, the records already handled
                                // leave the box, and the in-memory duplicate marks of the rest are
                                // written back. The next attempt, which reloads the records, then
                                // neither sends nor logs a file twice.
                                fileInputStream.close();
                                if (bListInfo) {
                                    upcomingBackUpFileInfoBox.remove(upcomingFilesInfoLists.subList(0, listindex));
                                    upcomingBackUpFileInfoBox.put(upcomingFilesInfoLists.subList(listindex, upcomingFilesInfoLists.size()));
                                } else {
                                    for (long id = 1; id < listindex; ++id)
                                        upcomingBackUpFileInfoBox.remove(id);
                                }
                                break;
                            } else {
                                // failed
                                fileInputStream.close();
                                // On the last attempt a timeout ends the whole send. The state is
                                // set first so the outer loop and the caller see
                                // BACKUP_NETWORK_FAIL.
                                setStateCloseSocket(zContext, socket, BACKUP_NETWORK_FAIL);
                                return;
                            }
                        }
                        if (strPCCommand.equals("fileEnd")) {
                            // Backing up is complete.
                            bSending = false;
                            fileInputStream.close();
                            // Mark the same upcoming files as backed up.
                            if (!checkCurrent) {
                                // Only the list form leaves marks in memory. The box form writes
                                // each mark straight back with put.
                                if (bListInfo) {
                                    setUpcomingInfoListSameFileState(upcomingFilesInfoLists, listindex, sendFile);
                                } else {
                                    setUpcomingInfoBoxSameFileState(upcomingBackUpFileInfoBox, sendFile);
                                }
                            }
                            ++listindex;
                            m_backedupFilesNum += 1;
                            // may be the same files.
                            logBackedFile(myApp, sendFile);
                            // Progress is counted in files, not bytes.
                            sendProgressCurrent = setSendProgressState(sendProgressTotal, sendProgressCurrent);
                            continue;
                        } else if (strPCCommand.equals("fileError")) {
                            bSending = false;
                            fileInputStream.close();
                            if (fileReadLength != nFileSize) {
                                String strLog = "File.length()is not consistent with totalFileRead when sending a file";
                                AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);
                                if (!checkCurrent) {
                                    if (bListInfo) {
                                        setUpcomingInfoListSameFileState(upcomingFilesInfoLists, listindex, sendFile);
                                    } else {
                                        setUpcomingInfoBoxSameFileState(upcomingBackUpFileInfoBox, sendFile);
                                    }
                                }
                                ++listindex;
                                m_backedupFilesNum += 1;
                                // may be the same files.
                                logBackedFile(myApp, sendFile);
                                sendProgressCurrent = setSendProgressState(sendProgressTotal, sendProgressCurrent);
                                continue;
                            } else {
                                // The same file is sent again.
                                String strLog = "The PC client lost data. Resent file: " + strFilePath;
                                AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);
                                continue;
                            }
                        }
                        // Sending a file: the file stream is not over, continue reading.
                        // The buffer is 300000 bytes at a time.
                        byte[] data = new byte[300000];
                        int len = fileInputStream.read(data);
                        // A read returning nothing means the stream is at its end. The fixed
                        // string below is sent in place of data, and the PC answers it like any
                        // other chunk.
                        if (len <= 0) {
                            // Nothing left to read.
                            socket.send("dallabex");
                            String strLog = "File had multiple chunks: " + strFilePath;
                            AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);
                        } else {
                            // A full buffer is sent whole. A shorter last chunk is sent with its
                            // length, so the stale bytes at the end of the reused array are not
                            // sent. For example, a 700000-byte file goes as 300000, 300000 and
                            // then 100000 bytes.
                            if (len == 300000) {
                                // Read full buffer.
                                fileReadLength += len;
                                totalReadNum += len;
                                socket.send(data);
                            } else {
                                // The last, partial chunk of the file.
                                fileReadLength += len;
                                totalReadNum += len;
                                socket.send(data, 0, len, 0);
                            }
                        } //else end
                    } // while send each chunk in the file
                    // A cancel or state change ends the loop above with the file still open.
                    fileInputStream.close();
                } // while send files lists end

                // The end frames go out only when the file loop finished without a timeout and the
                // state is still normal. Otherwise the connection is closed and the outer loop
                // tries again, or exits if the state changed.
                if (!bWithError && BACKUP_NORMAL == getBackupProgressState()) {
                    final String strResultCmd1 = String.format("Progress-%d", 100);
                    EventBus.getDefault().postSticky(new MessageBackupEvent(strResultCmd1));
                    // Tell the PCClient that this is the end of the backup without any files left.
                    socket.sendMore(lastSentFileName);
                    socket.sendMore(lastFileSize);
                    socket.sendMore(lastPCDirType);
                    socket.send("backingEnd");
                    // The socket is closed 2 s after backingEnd, and the 3 s linger then bounds
                    // any frames still queued.
                    Thread.sleep(2000);
                    String strLog = "Total data read: " + Long.valueOf(totalReadNum).toString();
                    AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", strLog);

                    // Close the network.
                    socket.close();
                    // Termination work context that must have been created by the ZMQ.context method in the context thread.
                    zContext.term();
                    break;
                } else {
                    // Failed
                    socket.close();
                    // Termination work context that must have been created by the ZMQ.context method in the context thread.
                    zContext.term();
                    continue;
                }
            } catch (Exception e) {
                // An exception ends all attempts, and the state becomes BACKUP_UNKNOWN_ERROR.
                AppLogManagement.logInfo(myApp, "BackupIntentService", "sendFilesToPC", e.getMessage());

                // Stop the backup.
                setBackupProgressState(BACKUP_UNKNOWN_ERROR);
                break;
            }
        } //  while network

        return;
    }

    /**
     * The counters are fields of the service instance, so they are reset on each run.
     */
    private void handleActionTraverseBackup() {
        m_upcomingBackupFilesNum = 0;
        m_backedupFilesNum = 0;
        m_backedupData = 0;
        m_upcomingBackupData = 0;
        m_filesNumLastProgressStep = 0;
        final Context context = getApplicationContext();
        // For global data.
        final DallaBexApp myApp = (DallaBexApp) getApplication();
        boolean bOtherSocialApp = false;

        setBackupProgressState(BACKUP_NORMAL);
        PowerManager.WakeLock wakeLock = null;
        try
        {
            // check folder type
            boolean documentFileCheck = getCheckedFileType(context);
            // When no type is checked, the run counts as done: the last backup date is recorded,
            // with no notification and no result event.
            if (!documentFileCheck) {
                s_running = false;
                GlobalSettingManagement.setLastBackupDate(context);
                return;
            }

            // If a transfer is already in progress the run returns at once. s_running is cleared
            // and the date is not recorded.
            if (DallaBexApp.transferState) {
                s_running = false;
                return;
            }
            else {
                DallaBexApp.transferState = true;
            }
            // ----------------------------------------------
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU on through traversal and sending. It is released
            // on the normal path and on an exception.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            wakeLock.acquire();
            // Empty the upcomingBackupFileInfo box where you store the waiting file before the traversal begins.
            removeUpcomingBackupFilesInfo(myApp);
            // Show the backing up notification.
            setBackupNotification(myApp);

            // starting directory: internal storage (emulated/0)
            File internalFilePath = GetFileInformation.getEmulatedRootFile(context);
            // The sdCard, which may be null,.
            File SDCardFilePath = null;
            File dcimDir = null;
            File tencentFile = null;
            File sdCardDcimDir = null;
            // With no internal root, no folders are set up, and the SD card, DCIM and tencent
            // passes are skipped.
            if (internalFilePath != null && internalFilePath.isDirectory()) {
                SDCardFilePath = GetFileInformation.getSDCARDFile(internalFilePath);
                if (SDCardFilePath != null) {
                    // The SD card DCIM folder is traversed with the camera folders.
                    String backupSDCardPath = SDCardFilePath.getAbsolutePath() + "/DCIM";
                    sdCardDcimDir = new File(backupSDCardPath);
                    if (!sdCardDcimDir.exists() || !sdCardDcimDir.isDirectory()) {
                        sdCardDcimDir = null;
                    }
                }

                String backupInternalPath = internalFilePath.getAbsolutePath();
                // The lowercase tencent folder is tried first and "Tencent" only when it is
                // missing.
                tencentFile = new File(backupInternalPath + "/tencent");
                // Internal memory tencent folder
                if (!tencentFile.exists() || !tencentFile.isDirectory()) {
                    tencentFile = null;
                }
                if (tencentFile == null) {
                    // The tencent folder may be uppercase.
                    tencentFile = new File(backupInternalPath + "/Tencent");
                    if (!tencentFile.exists() || !tencentFile.isDirectory()) {
                        tencentFile = null;
                    }
                }

                String backupDCIMPath = backupInternalPath + "/DCIM";
                dcimDir = new File(backupDCIMPath);
                if (!dcimDir.exists() || !dcimDir.isDirectory()) {
                    final String strLog = "DCIM did not exist";
                    AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionTraverseBackup", strLog);
                    dcimDir = null;
                }
            }

            setTraverseState(true);

            // initialize the send process
            long processNum = 10;

            long totalDocumentData = 0;
            // ----------------------------------------------
            if (m_otherSocialCheck || m_musicCheck || m_documentCheck) {

                // Estimate the time the traversal takes from the used storage space.
                totalDocumentData = 0;
                if (internalFilePath != null) {
                    // Total minus free gives the used bytes.
                    long usedSpace = internalFilePath.getTotalSpace() - internalFilePath.getFreeSpace();
                    if (usedSpace > 0) {
                        totalDocumentData = usedSpace;
                    }
                }
                if (SDCardFilePath != null) {
                    long usedSpace = SDCardFilePath.getTotalSpace() - SDCardFilePath.getFreeSpace();
                    if (usedSpace > 0) {
                        totalDocumentData += usedSpace;
                    }
                }

                // Estimation of time taken to take into account the time consumed by Android internal file traversal.
                totalDocumentData /= (1024 * 1024 * 100);
                // The estimate is in units of 100 MiB (104,857,600 bytes). For example, 44 GiB
                // used gives 450. The progress service is started only when this exceeds
                // processNum.
                if (totalDocumentData > processNum) {
                    SetTraverseProgressIntentService.startActionSetProgress(context, totalDocumentData, processNum);
                }
            }

            // ----------------------------------------------
            // other apps folder (tencent, whatsapp, instagram, facebook, messenger)
            if (m_otherSocialCheck) {
                // Without a tencent folder, social photos are taken from the internal root pass
                // through isSocialAppDir.
                if (tencentFile != null) {
                    traverseLogUpcomingBackupFiles(myApp, tencentFile, bOtherSocialApp, DIR_DCIM_TENCENT);
                } else {
                    // If there are no tencent folder in the internal memory, check other social app.
                    bOtherSocialApp = true;
                }
            }

            // ----------------------------------------------
            // DCIM folder (phone / SD card takes photo or video files)
            if (m_cameraCheck) {
                // All camera passes use DIR_DCIM_TENCENT, so any photo or video is taken there
                // whatever bOtherSocialApp is.
                if (dcimDir != null) {
                    traverseLogUpcomingBackupFiles(myApp, dcimDir, bOtherSocialApp, DIR_DCIM_TENCENT);
                }
                if (sdCardDcimDir != null) {
                    traverseLogUpcomingBackupFiles(myApp, sdCardDcimDir, bOtherSocialApp, DIR_DCIM_TENCENT);
                }

                File cameraPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (cameraPublicDir != null && cameraPublicDir.isDirectory()) {
                    traverseLogUpcomingBackupFiles(myApp, cameraPublicDir, bOtherSocialApp, DIR_DCIM_TENCENT);
                }

                File videoPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (videoPublicDir != null && videoPublicDir.isDirectory()) {
                    traverseLogUpcomingBackupFiles(myApp, videoPublicDir, bOtherSocialApp, DIR_DCIM_TENCENT);
                }
            }

            // ----------------------------------------------
            if (m_musicCheck || m_documentCheck)
            {
                // The internal root pass takes documents, music and social-app photos. DCIM,
                // Pictures and Movies photos are left to the camera passes.
                traverseLogUpcomingBackupFiles(myApp, internalFilePath, bOtherSocialApp, DIR_INTERNAL_ROOT);
            }

            // If only social is checked and there is no tencent folder, the internal root is still
            // walked for social-app paths.
            if (!m_musicCheck && !m_documentCheck && bOtherSocialApp) {
                traverseLogUpcomingBackupFiles(myApp, internalFilePath, bOtherSocialApp, DIR_INTERNAL_ROOT);
            }


            // ----------------------------------------------
            if (SDCardFilePath != null && (m_otherSocialCheck || m_musicCheck || m_documentCheck)) {
                traverseLogUpcomingBackupFiles(myApp, SDCardFilePath, bOtherSocialApp, DIR_SD_ROOT);
            }
            setTraverseState(false);

            // ----------------------------------------------
            if (!m_documentCheck && !m_musicCheck && !m_otherSocialCheck) {
                // With only camera checked, no estimate runs, so progress is set straight to the
                // traversal share.
                final String strResultCmd = String.format("Progress-%d", processNum);
                EventBus.getDefault().postSticky(new MessageBackupEvent(strResultCmd));
            }

            // Sending waits until the progress service has stopped, so the two never post progress
            // at the same time.
            while(SetTraverseProgressIntentService.isRunning()) {
                Thread.sleep(2000);
            }

            // Sending needs at least one file, a nonzero byte total and a normal state. This also
            // keeps setSendProgressState from dividing by zero.
            if (m_upcomingBackupFilesNum > 0 && m_upcomingBackupData > 0 && BACKUP_NORMAL == getBackupProgressState()) {
                sendFilesToPC(myApp, context, false, (int)processNum);
            }

            if (AppDataManagement.debugMode) {
                BoxStore boxStore = myApp.getBoxStore();
                final Box<UpcomingBackUpFileInfo> upcomingBackUpFileInfoBox = boxStore.boxFor(UpcomingBackUpFileInfo.class);
                long cntTotalFilesInDB = upcomingBackUpFileInfoBox.count();
                List<UpcomingBackUpFileInfo> upcomingFilesInfoLists = null;
                if (cntTotalFilesInDB > 0) {
                    upcomingFilesInfoLists = upcomingBackUpFileInfoBox.getAll();
                }
                AppLogManagement.getAllLogInfo(myApp);
                removeUpcomingBackupFilesInfo(myApp);
            }
            // The upcoming box is emptied after every send, so it never carries files into the
            // next run.
            removeUpcomingBackupFilesInfo(myApp);

            // The final backup status is updated after sending files to the PC are complete.
            int NOT_UPLOAD_FILES_NUM = 50;
            // More than 50 files listed with none sent counts as a file error. For example, 51
            // listed and 0 sent gives BACKUP_FILE_ERROR, while 50 listed and 0 sent ends as
            // BACKUP_NO_FILES.
            if (m_upcomingBackupFilesNum > NOT_UPLOAD_FILES_NUM && m_backedupFilesNum == 0 && getBackupProgressState() == BACKUP_NORMAL) {
                // no files were backed up
                setBackupProgressState(BACKUP_FILE_ERROR);
                final String strLog = "Did not backup any files although there were files.";
                AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionTraverseBackup", strLog);
            }

            // There were not disconnected or other errors。
            if (getBackupProgressState() == BACKUP_NORMAL) {
                // Only a run still normal here gets a final state. An earlier failure or cancel
                // keeps its own state.
                if (m_backedupFilesNum > 0) {
                    // success，=> Finish the notification
                    setBackupProgressState(BACKUP_COMPLETE);
                } else {
                    // There were no files to back up.
                    setBackupProgressState(BACKUP_NO_FILES);
                }
            }

            // The transfer flag is cleared before the final notification and result event.
            DallaBexApp.transferState = false;
            setClosedState(myApp, context);
            wakeLock.release();
        } catch (Exception e) {
            AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionTraverseBackup", e.getMessage());

            // On an exception the state becomes BACKUP_UNKNOWN_ERROR and the closing steps still
            // run.
            setBackupProgressState(BACKUP_UNKNOWN_ERROR);
            setClosedState(myApp, context);
            DallaBexApp.transferState = false;
            if (wakeLock != null)
                wakeLock.release();
            return ;
        }
    }

    /**
     * Posted sticky, so a screen that subscribes later still gets the file count.
     */
    private void showBackupResult() {
        final String strResultCmd = String.format("Files-%d", m_backedupFilesNum);
        EventBus.getDefault().postSticky(new MessageBackupEvent(strResultCmd));
    }

    /**
     * Order matters: the flags are cleared first, then the notification shows the final state, and
     * the sticky "Files-N" event is posted last.
     */
    private  void setClosedState(final DallaBexApp myApp, Context context) {
        setTraverseState(false);
        s_running = false;
        GlobalSettingManagement.setLastBackupDate(context);
        setBackupNotification(myApp);
        showBackupResult();
    }

    /**
     * Deletes backed-up photos and videos from internal storage only. A record is removed only
     * after its file is deleted. SD card matches are not deleted; they only switch the result to
     * the SDCARD prefix.
     */
    private void handleActionDeleteBackedFiles() {
        final DallaBexApp myApp = (DallaBexApp) getApplication();
        final BoxStore boxStore = myApp.getBoxStore();
        final Box<BackedUpFileInfo> backedFileInfoBox = boxStore.boxFor(BackedUpFileInfo.class);

        final List<BackedUpFileInfo> fileInfoList = backedFileInfoBox.getAll();
        long FileNum = fileInfoList.size();
        String filePath = null;


        long dataBeenBackUp =0;
        // SD card root path
        String  SDCardFilePath = null;

        // Phone camera directory
        String dcimDirPath = null;

        boolean bSDBackedFile = false;

        File internalFilePath = GetFileInformation.getEmulatedRootFile(getApplicationContext());
        if (internalFilePath != null && internalFilePath.isDirectory()) {
            File extSdCard = GetFileInformation.getSDCARDFile(internalFilePath);
            if (extSdCard != null) {
                SDCardFilePath = extSdCard.getAbsolutePath();
            }

            dcimDirPath = internalFilePath.getAbsolutePath() + "/DCIM";
        }

        // ----------------------------------------------
        // Delete the backed up photo and video files from the internal memory.
        for (int j = 0; j < FileNum; ++j) {
            BackedUpFileInfo fileInfo = fileInfoList.get(j);
            if (fileInfo == null) {
                // failed
                AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionDeleteBackedFiles", "fileInfo is null");
                continue;
            }
            filePath = fileInfo.getFilePath();
            if (filePath == null) {
                // failed
                AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionDeleteBackedFiles", "filePath is null");
                continue;
            }

            // Only photos and videos are deleted.
            String fileExtension = GetFileInformation.getExtensionName(filePath);
            int fileType = GetFileInformation.getFileType(fileExtension);
            // Documents and audio stay, and so do their records.
            if (GetFileInformation.IMAGE_TYPE == fileType || GetFileInformation.VIDEO_TYPE == fileType) {
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    // Photos and videos in SD card files.
                    if (SDCardFilePath != null && filePath.contains(SDCardFilePath)) {
                        // SD card files are not deleted, only reported.
                        bSDBackedFile = true;
                    } else {
                        // Phone built-in memory.
                        try {
                            if (localFile == null || !localFile.isFile()) {
                                // Is not a file.
                                continue;
                            } else if (!localFile.canWrite()) {
                                // No permission to delete it.
                                continue;
                            }
                        } catch (Exception e) {
                            final String strLog = fileInfo.getFilePath() + " can not be written because of secuity manager.";
                            AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionDeleteBackedFiles", strLog);
                            continue;
                        }

                        try {
                            long localFileLength = localFile.length();
                            // Only bytes that were actually deleted are added to the total.
                            if (localFile.delete()) {
                                // Delete successfully
                                backedFileInfoBox.remove(fileInfo);
                                dataBeenBackUp += localFileLength;
                            }
                        } catch (Exception e) {
                            if (AppDataManagement.debugMode) {
                                final String strLog = filePath + " failed delete.";
                                AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionDeleteBackedFiles", strLog);
                            }
                        }
                    }
                }
            } // end if photo or video
        } // end for records of AllInfo
        String strInternalDataBeenBackUp;
        // Results of 1024 bytes or less are in B. Up to 1 MiB they are in whole KB, up to 1 GiB in
        // whole MB, and above that in GB with two decimals. For example, 1536 bytes gives
        // "DeletedFiles-1 KB" and 3,221,225,472 gives "DeletedFiles-3.00 GB".
        if (!bSDBackedFile) {
            // Return to the main activity dialog.
            if (dataBeenBackUp == 0) {
                strInternalDataBeenBackUp = "DeletedFiles-0";
            } else if (dataBeenBackUp > 0 && dataBeenBackUp <= 1024) {
                //byte
                strInternalDataBeenBackUp = String.format("DeletedFiles-%d B", dataBeenBackUp);
            } else if (dataBeenBackUp > 1024 && dataBeenBackUp <= 1024 * 1024) {
                // Kilobyte
                strInternalDataBeenBackUp = String.format("DeletedFiles-%d KB", dataBeenBackUp / 1024);
            } else if (dataBeenBackUp > 1024 * 1024 && dataBeenBackUp <= 1024 * 1024 * 1024) {
                // Megabyte
                strInternalDataBeenBackUp = String.format("DeletedFiles-%d MB", dataBeenBackUp / 1024 / 1024);
            } else {
                // Gigabyte
                double doubleData = (double) dataBeenBackUp;
                doubleData = doubleData / 1024 / 1024 / 1024;
                strInternalDataBeenBackUp = String.format("DeletedFiles-%.2f GB", doubleData);
            }
        } else {
            // There were backed up files on the SD card
            if (dataBeenBackUp == 0) {
                strInternalDataBeenBackUp = "SDCARD-0";
            } else if (dataBeenBackUp > 0 && dataBeenBackUp <= 1024) {
                //Byte
                strInternalDataBeenBackUp = String.format("SDCARD-%d B", dataBeenBackUp);
            } else if (dataBeenBackUp > 1024 && dataBeenBackUp <= 1024 * 1024) {
                // Kilobyte
                strInternalDataBeenBackUp = String.format("SDCARD-%d KB", dataBeenBackUp / 1024);
            } else if (dataBeenBackUp > 1024 * 1024 && dataBeenBackUp <= 1024 * 1024 * 1024) {
                // Megabyte
                strInternalDataBeenBackUp = String.format("SDCARD-%d MB", dataBeenBackUp / 1024 / 1024);
            } else {
                // Gigabyte
                double doubleData = (double) dataBeenBackUp;
                doubleData = doubleData / 1024 / 1024 / 1024;
                strInternalDataBeenBackUp = String.format("SDCARD-%.2f GB", doubleData);
            }
        }

        // Rescan the media directories so the deleted files disappear from the media library.
        try {
            // The three media folders are rescanned so the media library drops deleted files. Only
            // a missing internal root skips this. A failure is logged and does not change the
            // result.
            File cameraPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File videoPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (dcimDirPath != null) {
                String cameraPublic = cameraPublicDir.getAbsolutePath();
                String videoPublic = videoPublicDir.getAbsolutePath();
                String[] filePathAddress = new String[3];
                filePathAddress[0] = dcimDirPath;
                filePathAddress[1] = cameraPublic;
                filePathAddress[2] = videoPublic;
                MediaScannerConnection.scanFile(this, filePathAddress, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        } catch (Exception e) {
            // if the file notice is not available, it has no effect on the app:
            final String strLog = "MediaScannerConnection.scanFile failed";
            AppLogManagement.logInfo(myApp, "BackIntentService", "handleActionDeleteBackedFiles", strLog);
        }

        // Notification
        EventBus.getDefault().post(new MessageBackupEvent(strInternalDataBeenBackUp));
        // The result is posted with post, not postSticky, so only current subscribers receive it.
        // The running flag is cleared afterwards.
        s_running = false;
        return;
    }
}
