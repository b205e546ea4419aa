/*
 * Exercises the Dropbox and Google Drive backup screens under Robolectric, where no network is
 * reachable. Each test connects through the service's own sign-in route and checks the connect
 * button and logged-in panel. For Dropbox that route is the SDK's auth activity and its redirect,
 * and for Drive the account permission and the account chooser. The test then presses Backup and
 * Restore through BackupJobTest.press and expects the app's failure messages. The log read by
 * events() must be the same before and after, and a second tap on the auth button disconnects.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import org.robolectric.shadows.ShadowActivity;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.dropbox.core.android.AuthActivity;
import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupJobTest
{
    private MainActivity m_main;
    private WhenDidIDatabaseAdapter m_db;

    @Before
    public void install() throws Exception
    {
        m_db = freshInstall();
        m_main = startApp().get();
        // Two Petrol events, one and two days back, with quantities 31 and 32; with the two sample
        // events the screens count four.
        for (int i = 1; i <= 2; i++)
        {
            addEvent(topic("Petrol"), 30 + i, 0, System.currentTimeMillis() - i * 86400000L, null);
        }
    }

    /**
     * The Dropbox SDK keeps the finished sign-in in a static that would outlive this test.
     */
    @After
    public void forgetDropboxSignIn()
    {
        AuthActivity.result = null;
    }

    /**
     * Records each event as "topic:quantity@time" in fetch order, enough to show that a failed
     * restore changed nothing.
     */
    private List<String> events()
    {
        List<String> events = new ArrayList<>();
        for (Topic topic : new TopicsStorageUtils(m_db).fetchAllTopicsList())
        {
            for (Event event : new EventsStorageUtils(m_db).fetchAllEventsByTopic(topic.getId()))
            {
                events.add(topic.getName() + ":" + event.getQuantity() + "@" + event.getTimeMs());
            }
        }
        return events;
    }

    /**
     * Returns the auth button's label, followed by " +panel" when the logged-in panel is visible,
     * e.g. the disconnect label plus " +panel" once Drive is connected.
     */
    private static String connectState(Activity screen)
    {
        View panel = screen.findViewById(R.id.logged_in_display);
        return ((Button) screen.findViewById(R.id.auth_button)).getText() + (panel.getVisibility() == View.VISIBLE ? " +panel" : "");
    }

    @Test
    public void dropboxConnectsThroughItsSignInAndUnreachableServersEndInTheAppsMessage()
    {
        List<String> before = events();
        optionsMenu(m_main).performIdentifierAction(R.id.dropbox, 0);
        ActivityController<DropboxActivity> controller = Robolectric.buildActivity(DropboxActivity.class,
                shadowOf(m_main).getNextStartedActivity()).setup();
        DropboxActivity dropbox = controller.get();
        assertEquals(dropbox.getString(R.string.connect_dropbox), connectState(dropbox));

        dropbox.findViewById(R.id.auth_button).performClick();
        Intent signIn = shadowOf(dropbox).getNextStartedActivity();
        // The connect button hands off to the Dropbox SDK's AuthActivity.
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // Dropbox's sign-in page opens in the browser and, once the user has signed in, sends the
        // browser back to the app's db-<key> scheme with the token.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        waitFor(() -> shadowOf(auth.get()).peekNextStartedActivity() != null);
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        assertEquals("www.dropbox.com", page.getHost());
        // The redirect carries the state parameter copied from the page URL, under a scheme built
        // from DropboxActivity.APP_KEY.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + DropboxActivity.APP_KEY
                + "://1/connect?oauth_token=oauth2:&oauth_token_secret=offline-token&uid=42&state="
                + page.getQueryParameter("state"))));
        // AuthActivity closes itself once it has taken the redirect.
        assertTrue(auth.get().isFinishing());

        // Pausing and resuming lets the screen pick up the finished sign-in; its backup counter
        // reads "checking.." until its lookup ends.
        controller.pause().resume();
        waitFor(() -> !"checking..".equals(BackupJobTest.shown(dropbox, R.id.backup_event_count)));
        assertEquals(dropbox.getString(R.string.disconnect_dropbox), connectState(dropbox));
        // Four events: the two sample ones plus the two added in install().
        assertEquals("4", BackupJobTest.shown(dropbox, R.id.event_count));

        // Both failures must come back within 30 seconds, not after network timeouts.
        long start = System.currentTimeMillis();
        assertEquals(dropbox.getString(R.string.problem_saving_to_dropbox), BackupJobTest.press(dropbox, R.string.backup, false));
        assertEquals(dropbox.getString(R.string.problem_restoring_from_dropbox), BackupJobTest.press(dropbox, R.string.restore, true));
        assertTrue("no network here, so the calls fail at once", System.currentTimeMillis() - start < 30000);
        assertEquals(before, events());

        // A second tap signs out and brings back the connect label with the panel hidden.
        dropbox.findViewById(R.id.auth_button).performClick();
        assertEquals(dropbox.getString(R.string.connect_dropbox), connectState(dropbox));
    }

    @Test
    public void googleDriveConnectsThroughTheAccountChooserAndStopsAtTheSignInRefusal()
    {
        List<String> before = events();
        // Registers the com.google account that the chooser result below names.
        shadowOf(AccountManager.get(m_main)).addAccount(new Account("someone@example.com", "com.google"));
        drawerItem(m_main, R.string.drawer_backup_google).performClick();
        GoogleDriveActivity drive = Robolectric.buildActivity(GoogleDriveActivity.class,
                shadowOf(m_main).getNextStartedActivity()).setup().get();
        assertEquals(drive.getString(R.string.connect_drive), connectState(drive));

        drive.findViewById(R.id.auth_button).performClick();
        // The auth button first asks for GET_ACCOUNTS; the one-element zero array reports it as
        // granted.
        ShadowActivity.PermissionsRequest request = shadowOf(drive).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        shadowOf(drive.getApplication()).grantPermissions(request.requestedPermissions);
        drive.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);

        // After the grant the screen starts the system account chooser for a result, which the
        // test answers with the registered account.
        ShadowActivity.IntentForResult chooser = shadowOf(drive).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(drive).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
        assertEquals(drive.getString(R.string.disconnect_drive) + " +panel", connectState(drive));
        // Once connected, the screen fills the backup counter with "--".
        waitFor(() -> "--".equals(BackupJobTest.shown(drive, R.id.backup_event_count)));

        // Both calls fail here, Backup with cannot_save_data_to_file and Restore with
        // problem_restoring_from_google.
        assertEquals(drive.getString(R.string.cannot_save_data_to_file), BackupJobTest.press(drive, R.string.backup, false));
        assertEquals(drive.getString(R.string.problem_restoring_from_google), BackupJobTest.press(drive, R.string.restore, true));
        assertEquals(before, events());

        drive.findViewById(R.id.auth_button).performClick();
        assertEquals(drive.getString(R.string.connect_drive), connectState(drive));
    }
}
