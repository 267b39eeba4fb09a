/*
 * Displays a running backup and moves on to its result. It listens to EventBus only between
 * onStart and onStop. Because the events are sticky, the latest one is delivered on registering
 * even if it was posted while the screen was stopped. The cancel button only changes the shared
 * backup state and does not close this screen; only a "Files-" event does.
 */
package com.dallabex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the backup's progress from BackupIntentService's "Progress-N" events, and its result
 * screen on "Files-N". The cancel button sets the backup state to BACKUP_CANCEL.
 */
public class ShowTransferringActivity extends AppCompatActivity {
    private ProgressBar m_progressBar;
    private TextView m_progressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_transferring);
        m_progressBar = findViewById(R.id.transferring_progressbar);
        m_progressTextView = findViewById(R.id.transferring_progress_textview);
        findViewById(R.id.transferring_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupIntentService.setBackupProgressState(BackupIntentService.BACKUP_CANCEL);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The result event is removed once shown, so the next backup starts without it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageBackupEvent(MessageBackupEvent event) {
        // The number is the text after the first hyphen: "Progress-45" gives "45" and "Files-2"
        // gives "2".
        String numString = event.message.substring(event.message.indexOf("-") + 1);
        if (event.message.startsWith("Progress-")) {
            // The parsed value goes straight to the bar, so "Progress-45" shows 45 on the bar and
            // "45%" as text.
            m_progressBar.setProgress(Integer.parseInt(numString));
            m_progressTextView.setText(numString + "%");
        } else if (event.message.startsWith("Files-")) {
            EventBus.getDefault().removeStickyEvent(event);
            Intent intent = new Intent(this, TransferResultActivity.class);
            // The count travels as the raw string, not parsed here.
            intent.putExtra(TransferResultActivity.EXTRA_PARAM, numString);
            startActivity(intent);
            finish();
        }
    }
}
