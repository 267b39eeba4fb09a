/*
 * Builds activities with Robolectric and reads what they show. It covers the launch screen's timed
 * hand-off to MainActivity, the fragment MainActivity picks for each connect state, the settings
 * checkboxes and their stored values, and TransferResultActivity's texts for every backup state.
 * shownFragment is also called from PairingTest and ServicesTest to tell which screen the main
 * activity shows.
 */
package com.dallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Launch, the main screen's states and menu, settings and the transfer result screen.
 */
public class ScreensTest extends AppTest {
    /**
     * Returns whatever fragment currently sits in the main container. Tests check its class to
     * tell the connect screen from the backup screen.
     */
    static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    /** The texts a screen shows, in layout order. */
    static String shownTexts(View view) {
        // Walks the view tree depth first, so texts appear in child order. Buttons count as well,
        // since they are TextViews.
        if (view instanceof ViewGroup) {
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
            return texts.toString();
        }
        // isShown is false if this view or any ancestor is not visible, so hidden texts add
        // nothing. Two visible texts A and B give "[A] [B] ".
        return view instanceof TextView && view.isShown() ? "[" + ((TextView) view).getText() + "] " : "";
    }

    /** The README's start: the launcher activity of the manifest, then the main screen. */
    @Test
    public void launchOpensTheMainScreen() throws Exception {
        nextService(AutoDetectPCIntentService.class);
        // The launcher intent from the package manager names the manifest's launcher activity,
        // which is loaded by class name and built with that intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity notice = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertTrue(notice instanceof NotifyBackupActivity);
        System.out.println("Launch screen shows: " + shownTexts(notice.getWindow().getDecorView()));
        // Nothing starts at once. After three seconds of main-looper time, the notice screen
        // starts MainActivity and finishes itself.
        assertEquals(null, shadowOf(notice).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(notice).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(notice.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shownFragment(main) instanceof ConnectPCFragment);
        System.out.println("Main screen shows: " + shownTexts(main.getWindow().getDecorView()));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Back on the main screen sends the user home through a CATEGORY_HOME intent instead of
        // finishing the activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void connectStatesPickTheFragmentAndToast() {
        // Each state is paired with the toast it must raise. States 2 and 0 both give the
        // no-internet-on-PC text, 3 gives the phone one and 4 the not-same-network one, and all of
        // them keep the connect fragment.
        int[] states = {2, 3, 4, 0};
        int[] texts = {R.string.no_internet_pc_text, R.string.no_internet_phone_text, R.string.not_same_network_text,
                R.string.no_internet_pc_text};
        for (int i = 0; i < states.length; i++) {
            Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_CONNECT_STATE, states[i]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            assertTrue(shownFragment(main) instanceof ConnectPCFragment);
            assertEquals(app.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
        // State 1 shows the backup fragment instead. So does no state at all, once the app's
        // notification state is set to connected.
        Intent connected = new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_CONNECT_STATE, 1);
        assertTrue(shownFragment(Robolectric.buildActivity(MainActivity.class, connected).setup().get()) instanceof BackupDataFragment);
        app.setNotificationState(DallaBexApp.CONNECTED_NOTIFICATION);
        assertTrue(shownFragment(Robolectric.buildActivity(MainActivity.class).setup().get()) instanceof BackupDataFragment);
    }

    @Test
    public void settingsPersistAndReadBack() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox autoConnect = settings.findViewById(R.id.checkbox_autoconnect);
        CheckBox autoBackup = settings.findViewById(R.id.checkbox_autobackup);
        // By default auto-connect is on and auto backup is off. Each click writes its new value at
        // once, before the screen is reopened.
        assertTrue(autoConnect.isChecked());
        assertFalse(autoBackup.isChecked());

        autoConnect.performClick();
        autoBackup.performClick();
        assertEquals(GlobalSettingManagement.NO_PERMIT_SETTING, GlobalSettingManagement.getAutoConnect(app));
        assertEquals(GlobalSettingManagement.PERMIT_SETTING, GlobalSettingManagement.getAutoTransfer(app));

        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CheckBox) reopened.findViewById(R.id.checkbox_autoconnect)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkbox_autobackup)).isChecked());

        // The toolbar's home item leads to MainActivity.
        shadowOf(reopened).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transferResultShowsEachBackupState() {
        // Each backup progress state maps to a title and a text. States 1, 6 and 7 get the success
        // title and the rest the failure title. States 1 and 6 put the EXTRA_PARAM count "3"
        // before the success text, 7 reports that no files were backed up, and 0 and 4 both show
        // the disconnect text.
        int[] states = {-1, 0, 1, 2, 3, 4, 5, 6, 7};
        int[] titles = {R.string.activity_transfer_result_failed_title_text, R.string.activity_transfer_result_failed_title_text,
                R.string.activity_transfer_result_success_title_text, R.string.activity_transfer_result_failed_title_text,
                R.string.activity_transfer_result_failed_title_text, R.string.activity_transfer_result_failed_title_text,
                R.string.activity_transfer_result_failed_title_text, R.string.activity_transfer_result_success_title_text,
                R.string.activity_transfer_result_success_title_text};
        String success = "3 " + app.getString(R.string.activity_transfer_result_success_content_text);
        String[] contents = {app.getString(R.string.activity_transfer_result_unknown_error_text),
                app.getString(R.string.activity_transfer_result_disconnect_text), success,
                app.getString(R.string.activity_transfer_result_network_error_text),
                app.getString(R.string.activity_transfer_result_file_error_text),
                app.getString(R.string.activity_transfer_result_disconnect_text),
                app.getString(R.string.activity_transfer_result_pc_space_text), success,
                app.getString(R.string.activity_transfer_result_no_files_backed)};
        for (int i = 0; i < states.length; i++) {
            // The progress state is set through a static method before the activity is built, and
            // the activity reads it while setting up.
            BackupIntentService.setBackupProgressState(states[i]);
            Intent intent = new Intent(app, TransferResultActivity.class).putExtra(TransferResultActivity.EXTRA_PARAM, "3");
            TransferResultActivity result = Robolectric.buildActivity(TransferResultActivity.class, intent).setup().get();
            assertEquals(app.getString(titles[i]), ((TextView) result.findViewById(R.id.transfer_result_title_textview)).getText().toString());
            assertEquals(contents[i], ((TextView) result.findViewById(R.id.transfer_result_content_textview)).getText().toString());
        }
    }
}
