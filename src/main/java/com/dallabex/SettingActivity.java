/*
 * Settings screen that keeps two checkboxes in step with the stored auto-connect and auto-transfer
 * settings, and lets the user delete backups. A delete starts from the confirmation dialog's Yes,
 * or directly if building the dialog throws. On Android M and later a storage permission request
 * runs beside the dialog, and a later grant starts the delete only after Yes has set
 * m_deleteConfirmed. startDeleteBackup disables the button and hands the work to
 * BackupIntentService. The result comes back as a sticky MessageBackupEvent, received between
 * onStart and onStop, which re-enables the button and fills the two result text views.
 */
package com.dallabex;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends ReturnToolbarBaseActivity {
    private CheckBox m_autoconnect;
    private CheckBox m_autobackup;

    public Button m_deleteButton;
    /**
     * Points at the activity so the anonymous listeners below can pass it as a Context, where this
     * would mean the listener.
     */
    SettingActivity m_settingActivity;
    TextView m_resultTitleTextView;
    TextView m_resultContentView;
    public String m_deletingbuttonText;
    // Set by the dialog's Yes; a storage grant alone deletes nothing.
    boolean m_deleteConfirmed = false;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * value works as long as both sides use the same one.
     */
    final static public int WRITE_STORAGE_PERMISSION = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();

        m_autoconnect = findViewById(R.id.checkbox_autoconnect);
        m_autobackup = findViewById(R.id.checkbox_autobackup);

        Context context = getApplicationContext();

        // Any stored value other than NO_PERMIT_SETTING shows auto-connect as on, while
        // auto-backup below is shown on only for exactly PERMIT_SETTING.
        if(GlobalSettingManagement.getAutoConnect(context) != GlobalSettingManagement.NO_PERMIT_SETTING) {
            m_autoconnect.setChecked(true);
        }

        if(GlobalSettingManagement.getAutoTransfer(context) == GlobalSettingManagement.PERMIT_SETTING) {
            m_autobackup.setChecked(true);
        }

        // A CheckBox toggles before its click listener runs, so isChecked already holds the new
        // state and each click saves the matching setting value.
        m_autoconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                if(m_autoconnect.isChecked()) {
                    GlobalSettingManagement.setAutoConnect(context, GlobalSettingManagement.PERMIT_SETTING);
                }else{
                    GlobalSettingManagement.setAutoConnect(context, GlobalSettingManagement.NO_PERMIT_SETTING);
                }
            }
        });

        m_autobackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                if(m_autobackup.isChecked()) {
                    GlobalSettingManagement.setAutoTransfer(context, GlobalSettingManagement.PERMIT_SETTING);
                }else{
                    GlobalSettingManagement.setAutoTransfer(context, GlobalSettingManagement.NO_PERMIT_SETTING);
                }
            }
        });

        m_settingActivity = this;

        m_resultTitleTextView = findViewById(R.id.setting_title_textview);
        m_resultContentView = findViewById(R.id.setting_content_textview);

        m_deleteButton = findViewById(R.id.setting_delete_backup_button);
        // Read once here and reused by startDeleteBackup whenever the button switches into its
        // deleting state.
        m_deletingbuttonText = getString(R.string.deleting_backup_button_text);

        if(m_deleteButton != null) {
            m_deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The permission request runs alongside the dialog; it does not wait for
                        // it. A grant starts the delete only once the dialog's Yes confirmed it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Asks only when the permission is missing; when it is already held no
                            // result callback comes, and the dialog's Yes alone starts the delete.
                            if (ContextCompat.checkSelfPermission(m_settingActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(m_settingActivity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        WRITE_STORAGE_PERMISSION);
                            }
                        }

                        String contentText = getResources().
                                getString(R.string.delete_backup_dialog_content_text);

                        AlertDialog.Builder builder;
                        // Theme_Material_Dialog_Alert exists only from Lollipop. Below that, 0
                        // selects the default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(m_settingActivity, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(m_settingActivity, 0);
                        }
                        // Yes records the confirmation and starts the delete at once; No does
                        // nothing and leaves the button enabled.
                        builder.setMessage(contentText)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        m_deleteConfirmed = true;
                                        startDeleteBackup();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }catch (Exception e){
                        // If creating or showing the dialog throws, the delete starts without any
                        // confirmation.
                        startDeleteBackup();
                    }
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        // Back opens MainActivity instead of calling super, so the default back handling does not
        // run.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    public void startDeleteBackup(){
        // A second call, from Yes and then from a permission grant, starts no second delete while
        // BackupIntentService reports running; the button stays disabled until a result event
        // re-enables it.
        if(!BackupIntentService.isRunning()) {
            m_deleteButton.setEnabled(false);
            m_deleteButton.setText(m_deletingbuttonText);
            BackupIntentService.startActionDeleteBackup(getApplicationContext());
        }

    }

    @Override
    public void onStart(){
        super.onStart();

        String contentText = getResources().
                getString(R.string.delete_backup_button_text);

        // While a delete runs, the button keeps its disabled "deleting" state.
        if(m_deleteButton != null && !BackupIntentService.isRunning()) {
            m_deleteButton.setText(contentText);
            m_deleteButton.setEnabled(true);
        }
        // Registering after the button reset lets a sticky result delivered at registration apply
        // on top of it; onStop unregisters, so events reach this activity only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageBackupEvent(MessageBackupEvent event) {
        // Only delete results are handled and other backup messages are ignored. The count is the
        // text after the first "-", so "DeletedFiles-12" gives "12" and the success text with 12
        // appended. With no "-", indexOf returns -1 and substring(0) takes the whole message.
        if(event.message.contains("DeletedFiles") || event.message.contains("SDCARD")){
            int index = event.message.indexOf("-");
            String numString = event.message.substring(index+ 1);

            Resources resources = getResources();
            String sdcardContentText = resources.getString(R.string.delete_backup_result_content_sd_text);
            String contentText = resources.getString(R.string.delete_backup_button_text);
            if(m_deleteButton != null) {
                m_deleteButton.setText(contentText);
                m_deleteButton.setEnabled(true);
            }

            String title  = resources.getString(R.string.delete_backup_result_title_text);
            String content;

            // Exactly "0" means nothing was deleted and "0Error" a file error; any other text is
            // shown as the deleted count.
            if(numString.equals("0")) {
                content = resources.getString(R.string.delete_backup_result_content_none_text);
            }else if(numString.equals("0Error")){
                content = resources.getString(R.string.activity_transfer_result_file_error_text);
            }else{
                content = resources.getString(R.string.delete_backup_result_content_success_text);
                content += numString;
            }

            // An SDCARD message gets the SD card note appended after whichever content was chosen.
            if(event.message.contains("SDCARD")){
                content += " " + sdcardContentText;
            }

            if(m_resultTitleTextView != null) {
                m_resultTitleTextView.setText(title);
                m_resultContentView.setText(content);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // A grant without a prior Yes starts nothing; a denial or an empty result
                    // shows a toast instead.
                    if (m_deleteConfirmed)
                        startDeleteBackup();
                } else {
                    String toastText = getString(R.string.toast_write_storage_permission_text);
                    Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }
}
