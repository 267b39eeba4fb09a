/*
 * Reads and writes the app's global settings in one private SharedPreferences file, and decides
 * whether an automatic backup should start today. Auto-connect, auto-transfer and auto-delete are
 * stored as the int codes below, the backup-pressed flag as a boolean and the last backup day as a
 * string. isBeginAutoBackup combines the flag, the auto-transfer setting, the storage read
 * permission and the stored day. setLastBackupDate records today, so later checks on the same day
 * return false.
 */
package com.dallabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.Date;

public class GlobalSettingManagement {
    /**
     * Setting codes; NONE_SETTING (0) is also what the int getters return before anything has been
     * stored.
     */
    public static final int NONE_SETTING = 0;
    public static final int PERMIT_SETTING = 1;
    public static final int NO_PERMIT_SETTING = 2;

    private static String prefFile = "com.autotransferp.globalSettings";
    private static String autoConnectKey = "com.autotransferp.autoConnectKey";
    private static String autoTransferKey = "com.autotransferp.autoTransferKey";
    private static String autoDeleteBackupKey = "com.autotransferp.autoDeleteBackupKey";
    private static String lastBackupDateKey = "com.autotransferp.lastBackupDateKey";
    private static String isBackupPressedKey = "com.autotransferp.isBackupPressedKey";

    /**
     * Returns NONE_SETTING until setAutoConnect has stored a value.
     */
    public static int getAutoConnect(Context context) {
        int defaultValue = GlobalSettingManagement.NONE_SETTING;
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        return sharedPref.getInt(GlobalSettingManagement.autoConnectKey, defaultValue);
    }

    public static void setAutoConnect(Context context, int autoConnect) {
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(GlobalSettingManagement.autoConnectKey, autoConnect);
        // commit writes synchronously on the calling thread; its boolean result is not checked,
        // and every setter here follows the same pattern.
        editor.commit();
    }

    public static int getAutoTransfer(Context context) {
        int defaultValue = GlobalSettingManagement.NONE_SETTING;
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        return sharedPref.getInt(GlobalSettingManagement.autoTransferKey, defaultValue);
    }

    public static void setAutoTransfer(Context context, int autoTransfer) {
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(GlobalSettingManagement.autoTransferKey, autoTransfer);
        editor.commit();
    }

    /**
     * Returns NONE_SETTING until setAutoDeleteBackup has stored a value.
     */
    public static int getAutoDeleteBackup(Context context) {
        int defaultValue = GlobalSettingManagement.NONE_SETTING;
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        return sharedPref.getInt(GlobalSettingManagement.autoDeleteBackupKey, defaultValue);
    }

    public static void setAutoDeleteBackup(Context context, int autoDelete) {
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(GlobalSettingManagement.autoDeleteBackupKey, autoDelete);
        editor.commit();
    }

    /**
     * True only if the backup button flag is set, auto-transfer is PERMIT_SETTING, reading
     * external storage is granted on Android 6.0 and later, and no backup is recorded for today.
     */
    public static boolean isBeginAutoBackup(Context context) {
        boolean isBeginBackup = false;
        if (getBackupButtonPressed(context) && getAutoTransfer(context) == GlobalSettingManagement.PERMIT_SETTING) {
            // Below Android 6.0 permissions are granted at install, so no runtime check is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                int check = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
                if(PackageManager.PERMISSION_GRANTED != check){
                    return isBeginBackup;
                }
            }
            String lastDate = GlobalSettingManagement.getLastBackupDate(context);
            Date currentDate = new Date();
            // "%1$tY%1$tj" is the year and the three-digit day of the year, e.g. 1 February 2026
            // gives "2026032".
            String today = String.format("%1$tY%1$tj", currentDate);
            // The default "none" never equals a date, so the date test passes until a backup is
            // recorded; e.g. a stored "2026031" against today's "2026032" starts a backup.
            if (!lastDate.equals(today)) {
                isBeginBackup = true;
            }
        }
        return isBeginBackup;
    }

    public static boolean getBackupButtonPressed(Context context) {
        boolean defaultValue = false;
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(GlobalSettingManagement.isBackupPressedKey, defaultValue);
    }

    /**
     * Its value gates isBeginAutoBackup; while it is false no automatic backup starts.
     */
    public static void setBackupButtonPressed(Context context, boolean pressed) {
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GlobalSettingManagement.isBackupPressedKey, pressed);
        editor.commit();
    }

    public static String getLastBackupDate(Context context) {
        // Stored values use the same "%1$tY%1$tj" format as isBeginAutoBackup compares against.
        String defDate = "none";
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        return sharedPref.getString(GlobalSettingManagement.lastBackupDateKey, defDate);
    }

    /**
     * Stores today's year and day of year in the device's default time zone, so isBeginAutoBackup
     * returns false for the rest of that day.
     */
    public static void setLastBackupDate(Context context) {
        Date currentDate = new Date();
        SharedPreferences sharedPref = context.getSharedPreferences(GlobalSettingManagement.prefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String today = String.format("%1$tY%1$tj", currentDate);
        editor.putString(GlobalSettingManagement.lastBackupDateKey, today);
        editor.commit();
    }
}
