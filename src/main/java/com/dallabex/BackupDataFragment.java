/*
 * Builds the connected screen. Four checkboxes mirror boolean flags in a private SharedPreferences
 * file. The backup button starts a backup only once write-storage permission is held. The
 * disconnect button raises an app-wide flag and then starts the service that notifies the PC.
 * startBackup is public and static, so it can run without an instance of this fragment, given only
 * an activity.
 */
package com.dallabex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

/**
 * Shown while a PC is connected: the file types to back up (stored under prefFile and read by
 * BackupIntentService), the backup button and the disconnect button.
 */
public class BackupDataFragment extends Fragment {
    /**
     * The preference file name; each key below names one boolean, and a key never written reads as
     * false.
     */
    public static final String prefFile = "com.dallabex.backupData";
    public static final String photoKey = "com.dallabex.photoKey";
    public static final String otherPhotoKey = "com.dallabex.otherPhotoKey";
    public static final String musicKey = "com.dallabex.musicKey";
    public static final String documentsKey = "com.dallabex.documentsKey";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup_data, container, false);
        final SharedPreferences sharedPref = getActivity().getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        // The two arrays are paired by index, so checkBoxIds[i] is bound to keys[i]. The loop runs
        // over keys.length, so both arrays must keep the same order and length.
        int[] checkBoxIds = {R.id.checkbox_photo, R.id.checkbox_other_photo, R.id.checkbox_music, R.id.checkbox_documents};
        String[] keys = {photoKey, otherPhotoKey, musicKey, documentsKey};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            final CheckBox checkBox = view.findViewById(checkBoxIds[i]);
            // Restores the saved choice each time the view is built; a fresh install shows all
            // four boxes unchecked.
            checkBox.setChecked(sharedPref.getBoolean(key, false));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit() writes synchronously, so the flag is stored before the click
                    // handler returns and any later reader of prefFile sees it.
                    sharedPref.edit().putBoolean(key, checkBox.isChecked()).commit();
                }
            });
        }

        view.findViewById(R.id.backup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Checked on every press; when permission is missing, only the request is made,
                // under the activity's request code, and no backup starts from this click.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MainActivity.WRITE_STORAGE_PERMISSION);
                } else {
                    startBackup(activity);
                }
            }
        });

        view.findViewById(R.id.disconnect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DallaBexApp) getActivity().getApplication()).setDisconnectPress(true);
                // The disconnect-press flag is set on the application object before the notifying
                // service is started.
                NotifyPCDisconnectIntentService.startActionDisconnectPC(getActivity());
            }
        });
        return view;
    }

    /**
     * Pressing backup also permits the daily auto backup (GlobalSettingManagement.isBeginAutoBackup).
     */
    public static void startBackup(Activity activity) {
        // First records the press, then starts the traversal service with the application context,
        // then opens the progress screen that shows that service's events.
        GlobalSettingManagement.setBackupButtonPressed(activity, true);
        BackupIntentService.startActionTraverseBackup(activity.getApplicationContext());
        activity.startActivity(new Intent(activity, ShowTransferringActivity.class));
    }
}
