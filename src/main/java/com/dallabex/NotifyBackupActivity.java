/*
 * Shows the backup notice layout, then after a three-second delay starts MainActivity and calls
 * finish(), so the notice does not stay on the back stack.
 */
package com.dallabex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows a backup notice, then opens the main screen after three seconds.
 */
public class NotifyBackupActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_notify_backup);

        // The Handler is created on the main thread, so the delayed Runnable runs on the UI
        // thread, where starting an activity and finishing are done.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainActivityIntent = new Intent(NotifyBackupActivity.this, MainActivity.class);
                startActivity(mainActivityIntent);
                finish();
            }
        }, 3000);
    }
}
