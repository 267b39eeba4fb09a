/*
 * Hosts the main screen and chooses between the connect fragment and the backup fragment in one
 * container. onCreate picks the fragment from the result code that ConnectingPCActivity passes, or
 * from the app's notification state, and shows a failure message for error codes. While started,
 * the activity receives sticky MessageEvent posts from EventBus and swaps fragments on connect or
 * disconnect. m_fragmentShow records which fragment is showing so the same one is not replaced by
 * itself, and permission results start the QR scan or a backup.
 */
package com.dallabex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    public static final int FRAGMENT_CONNECT = 1;
    public static final int FRAGMENT_BACKUP = 2;
    public static final String INTENT_CONNECT_STATE = "connectState";
    public static final int ZBAR_CAMERA_PERMISSION = 11;
    public static final int CONTACT_PERMISSION = 12;
    public static final int WRITE_STORAGE_PERMISSION = 13;

    /**
     * FRAGMENT_CONNECT or FRAGMENT_BACKUP; set in onCreate and on each swap, and read by the event
     * handler and the storage permission result.
     */
    private int m_fragmentShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // -1 means no result was passed, as with an intent that lacks the INTENT_CONNECT_STATE
        // extra.
        int connectState = -1;
        Intent intent = getIntent();
        if (null != intent) {
            connectState = intent.getIntExtra(MainActivity.INTENT_CONNECT_STATE, -1);
        }
        DallaBexApp myApp = (DallaBexApp) getApplication();
        // When the app reports TRANSFER_NOTIFICATION, ShowTransferringActivity is opened on top of
        // this screen.
        if (myApp.getNotificationState() == DallaBexApp.TRANSFER_NOTIFICATION) {
            Intent intentTransferring = new Intent(this, ShowTransferringActivity.class);
            startActivity(intentTransferring);
        }
        // Without an explicit result, a CONNECTED_NOTIFICATION state is treated like a successful
        // connect (code 1).
        if (-1 == connectState && myApp.getNotificationState() == DallaBexApp.CONNECTED_NOTIFICATION) {
            connectState = 1;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_main_container);
        // A fragment already in the container, as after recreation, is replaced rather than added
        // again, so two fragments do not stack.
        if (fragment == null) {
            if (1 == connectState) {
                fragment = new BackupDataFragment();
                m_fragmentShow = FRAGMENT_BACKUP;
            } else {
                fragment = new ConnectPCFragment();
                m_fragmentShow = FRAGMENT_CONNECT;
            }
            fm.beginTransaction().add(R.id.fragment_main_container, fragment).commit();
        } else {
            if (1 == connectState) {
                fragment = new BackupDataFragment();
                m_fragmentShow = FRAGMENT_BACKUP;
            } else {
                fragment = new ConnectPCFragment();
                m_fragmentShow = FRAGMENT_CONNECT;
            }
            fm.beginTransaction().replace(R.id.fragment_main_container, fragment).commit();
        }
        // Codes 2, 3 and 4 map to their own messages; any other failure code, such as 0 from an
        // exception, uses the no-internet-on-PC message.
        if (connectState != 1 && connectState != -1) {
            String failureTip;
            switch (connectState) {
                case 2:
                    failureTip = getString(R.string.no_internet_pc_text);
                    break;
                case 3:
                    failureTip = getString(R.string.no_internet_phone_text);
                    break;
                case 4:
                    failureTip = getString(R.string.not_same_network_text);
                    break;
                default:
                    failureTip = getString(R.string.no_internet_pc_text);
                    break;
            }
            Toast.makeText(this, failureTip, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the time the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread; being sticky, the last posted MessageEvent is delivered right at
     * registration, which can swap the fragment onCreate just chose.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MessageEvent event) {
        // Any message other than messageConnected counts as disconnected and shows the connect
        // fragment.
        if (event.message.equals(MessageEvent.messageConnected)) {
            if (m_fragmentShow != FRAGMENT_BACKUP) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = new BackupDataFragment();
                fm.beginTransaction().replace(R.id.fragment_main_container, fragment).commit();
                m_fragmentShow = FRAGMENT_BACKUP;
            }
        } else {
            if (m_fragmentShow != FRAGMENT_CONNECT) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = new ConnectPCFragment();
                fm.beginTransaction().replace(R.id.fragment_main_container, fragment).commit();
                m_fragmentShow = FRAGMENT_CONNECT;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty grantResults, as when the request is cancelled, is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ScanQRCodeActivity.class);
                    startActivity(intent);
                } else {
                    String cameraTip = getString(R.string.toast_grant_camera_permission_text);
                    Toast.makeText(this, cameraTip, Toast.LENGTH_SHORT).show();
                }
                break;

            case CONTACT_PERMISSION:
                break;
            case WRITE_STORAGE_PERMISSION:
                // A storage grant starts a backup only while the backup fragment is showing;
                // otherwise the result is ignored.
                if (m_fragmentShow == FRAGMENT_BACKUP) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        BackupDataFragment.startBackup(this);
                    } else {
                        String storageTip = getString(R.string.toast_write_storage_permission_text);
                        Toast.makeText(this, storageTip, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
