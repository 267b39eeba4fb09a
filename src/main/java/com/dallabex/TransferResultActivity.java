/*
 * Screen shown after a backup transfer ends: it maps BackupIntentService's progress state to a
 * title and message, and offers the same backup delete as the settings screen. The backed-up file
 * count arrives as the EXTRA_PARAM intent extra and is kept across recreation through
 * onSaveInstanceState under the same key. It is shown only for the success states. On creation it
 * also posts or refreshes the connected notification unless the app's notification state is
 * NONE_NOTIFICATION. A delete started from the dialog reports back through a sticky
 * MessageBackupEvent, received between onStart and onStop, which restores the button and replaces
 * the result text.
 */
package com.dallabex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransferResultActivity extends ReturnToolbarBaseActivity {
    /**
     * Serves both as the intent extra key and as the saved-state key for the file count.
     */
    public static String EXTRA_PARAM      = "com.dallabex.TransferResultActivity";
    public Button m_deleteButton;
    TransferResultActivity m_transferResultActivity;
    TextView m_resultTitleTextView;
    TextView m_resultContentView;
    /**
     * File count as text, shown in front of the success message; null until read in onCreate.
     */
    private String m_backedFilesNum;
    public String m_deletingbuttonText;

    @Override
    public void onBackPressed() {
        // Back opens MainActivity rather than calling super, so the default back handling does not
        // run.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_result);
        setupToolbar();

        m_backedFilesNum = null;
        // Saved state takes priority over the launching intent, so a recreated activity keeps the
        // count it showed; when neither holds it, the value stays null.
        if(savedInstanceState != null) {
            m_backedFilesNum = savedInstanceState.getString(EXTRA_PARAM);
        }

        if(m_backedFilesNum == null) {
            Intent intent = getIntent();
            m_backedFilesNum = intent.getStringExtra(EXTRA_PARAM);
        }

        Resources resources = getResources();

        DallaBexApp myApp = (DallaBexApp)this.getApplication();
        // Any state but NONE_NOTIFICATION posts the connected notification and sets
        // CONNECTED_NOTIFICATION; NONE_NOTIFICATION posts nothing.
        if(myApp.getNotificationState() != DallaBexApp.NONE_NOTIFICATION) {
            // A fixed id makes each post replace the same notification rather than add another.
            final int NOTIFICATION_MESSAGE_ID = 1;
            Intent intent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity; flags of 0 request no update or cancel
            // behaviour.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            Notification n  = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(resources.getString(R.string.notification_connected_title_text))
                    .setContentText(resources.getString(R.string.notification_connected_content_text))
                    .setContentIntent(resultPendingIntent)
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(NOTIFICATION_MESSAGE_ID, n);
            myApp.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);
        }

        String titleText = "";
        String contentText = "";
        // A state without a case here leaves the title and content empty. BACKUP_DISCONNECT is set
        // by WaitPCDisconnectIntentService when the PC reports it disconnected.
        switch (BackupIntentService.getBackupProgressState()){
            case BackupIntentService.BACKUP_UNKNOWN_ERROR:
                titleText = resources.getString(R.string.activity_transfer_result_failed_title_text);
                contentText = resources.getString(R.string.activity_transfer_result_unknown_error_text);
                break;
            case BackupIntentService.BACKUP_CANCEL:
            // A cancel is reported with the same disconnect message.
            case BackupIntentService.BACKUP_DISCONNECT:
                titleText = resources.getString(R.string.activity_transfer_result_failed_title_text);
                contentText = resources.getString(R.string.activity_transfer_result_disconnect_text);
                break;
            case BackupIntentService.BACKUP_NORMAL:
            case BackupIntentService.BACKUP_COMPLETE:
                titleText = resources.getString(R.string.activity_transfer_result_success_title_text);
                // A missing count becomes empty text, so the content starts with a bare space;
                // with count "7" it reads "7 " followed by the success text.
                if(m_backedFilesNum == null)m_backedFilesNum = "";
                contentText = m_backedFilesNum + " " + resources.getString(R.string.activity_transfer_result_success_content_text);
                break;
            case BackupIntentService.BACKUP_NETWORK_FAIL:
                titleText = resources.getString(R.string.activity_transfer_result_failed_title_text);
                contentText = resources.getString(R.string.activity_transfer_result_network_error_text);
                break;
            case BackupIntentService.BACKUP_FILE_ERROR:
                titleText = resources.getString(R.string.activity_transfer_result_failed_title_text);
                contentText = resources.getString(R.string.activity_transfer_result_file_error_text);
                break;
            case BackupIntentService.BACKUP_PC_SPACE_SMALL:
                titleText = resources.getString(R.string.activity_transfer_result_failed_title_text);
                contentText = resources.getString(R.string.activity_transfer_result_pc_space_text);
                break;
            case BackupIntentService.BACKUP_NO_FILES:
                titleText = resources.getString(R.string.activity_transfer_result_success_title_text);
                contentText = resources.getString(R.string.activity_transfer_result_no_files_backed);
                break;
        }

        // Both text views are used here without a null check, so once onCreate completes
        // onMessageBackupEvent can set them unchecked as well.
        m_resultTitleTextView = findViewById(R.id.transfer_result_title_textview);
        m_resultTitleTextView.setText(titleText);

        m_resultContentView = findViewById(R.id.transfer_result_content_textview);
        m_resultContentView.setText(contentText);

        // Lets the anonymous listeners pass the activity as the dialog's Context.
        m_transferResultActivity = this;
        m_deleteButton = findViewById(R.id.transfer_result_delete_backup_button);
        m_deletingbuttonText = resources.getString(R.string.deleting_backup_button_text);
        if(m_deleteButton != null) {
            m_deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String contentText = getResources().
                                getString(R.string.delete_backup_dialog_content_text);

                        AlertDialog.Builder builder;
                        // The Material alert theme exists only from Lollipop; 0 selects the
                        // default dialog theme on older releases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(m_transferResultActivity, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(m_transferResultActivity, 0);
                        }
                        builder.setMessage(contentText)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts nothing while BackupIntentService reports
                                        // running; otherwise shows the disabled deleting state
                                        // until a result event re-enables the button.
                                        if (!BackupIntentService.isRunning()) {
                                            m_deleteButton.setEnabled(false);
                                            m_deleteButton.setText(m_deletingbuttonText);
                                            BackupIntentService.startActionDeleteBackup(getApplicationContext());
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }catch (Exception e){
                        // If building or showing the dialog throws, the delete starts without
                        // confirmation, under the same running check.
                        if (!BackupIntentService.isRunning()) {
                            m_deleteButton.setEnabled(false);
                            m_deleteButton.setText(m_deletingbuttonText);
                            BackupIntentService.startActionDeleteBackup(getApplicationContext());
                        }
                    }
                }
            });
        }
    }

    private int getNotificationIcon() {
        // Lollipop and later get the white icon, older releases the regular one.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_white : R.drawable.notification_icon;
    }

    protected void onSaveInstanceState(Bundle outState) {

        // Stores the count under EXTRA_PARAM so onCreate reads it back before falling back to the
        // intent.
        outState.putString(EXTRA_PARAM, m_backedFilesNum);

        super.onSaveInstanceState(outState);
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
        // Registering after the button reset lets a sticky delete result delivered here apply on
        // top of it; onStop unregisters, so events arrive only while started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageBackupEvent(MessageBackupEvent event) {
        // Same parsing as the settings screen: the text after the first "-" is the count, so
        // "DeletedFiles-3" shows the success text with 3 appended. "0" means none were deleted,
        // "0Error" means a file error, and SDCARD adds the SD card note.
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

            if(numString.equals("0")) {
                content = resources.getString(R.string.delete_backup_result_content_none_text);
            }else if(numString.equals("0Error")){
                content = resources.getString(R.string.activity_transfer_result_file_error_text);
            }else{
                content = resources.getString(R.string.delete_backup_result_content_success_text);
                content += numString;
            }

            if(event.message.contains("SDCARD")){
                content += " " + sdcardContentText;
            }

            // These replace the transfer result set in onCreate with the delete result.
            m_resultTitleTextView.setText(title);
            m_resultContentView.setText(content);
        }
    }
}
