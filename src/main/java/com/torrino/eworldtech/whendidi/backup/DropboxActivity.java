/*
 * Screen for linking a Dropbox account and managing the remote backup. Authentication is a round
 * trip: authenticate starts the OAuth flow, and when the activity resumes, getAccessToken stores
 * the returned token in private preferences. onResume then builds a DbxClientV2 from that token
 * and starts a DropboxBackupInfoTask, whose callback decides whether the user counts as logged in
 * and which state applies. updateLoggedInWidgets turns m_loggedIn and m_loggedInState into the
 * visible layout, button text and reload action. Backup and restore run as tasks that call back
 * here, so the displayed info is refreshed, and after a restore the scheduled alerts are too.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.backup.BackupInfo.DropboxRequestResult;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

public class DropboxActivity extends BaseActivity implements
        FileBackupTask.BackupCompletionListener, DropboxBackupInfoTask.BackupInfoRetrievedListener, FileRestoreTask.RestoreCompletionListener {


    /**
     * NOT_SET is the starting value, and the others mirror the last info-fetch result. Only
     * NO_NETWORK changes the widgets. The value is not reset on logout, where a false m_loggedIn
     * makes it irrelevant.
     */
    enum LoggedInState {NOT_SET, FULL_ACCESS, NO_NETWORK, NO_BACKUP_FILE}

    private static final int RELOAD_MENU_ITEM = 1;

    private static final String ACCOUNT_V2_PREFS_NAME = "prefsdbv2";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    protected static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";


    /**
     * Set true in onResume when a token exists, then confirmed or cleared by
     * onBackupInfoCompleted. It drives the reload item and the connect button.
     */
    private boolean m_loggedIn;
    private LinearLayout m_loggedInLayout;
    private LoggedInState m_loggedInState = LoggedInState.NOT_SET;

    private Menu m_actionBarMenu;
    private DbxClientV2 m_dbxClientV2;
    private static final String AUTH_REQUESTED_KEY = "AUTH_REQUESTED";
    /**
     * Set when OAuth is started so that the next getAccessToken call collects the token. It is
     * kept in the saved state so it survives the activity being recreated while the user is away
     * authenticating.
     */
    private boolean m_authRequested;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug("DropboxActivity.onCreate() ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        m_loggedInLayout = (LinearLayout) findViewById(R.id.logged_in_display);
        m_loggedIn=false;
        if (savedInstanceState != null) {
            m_authRequested = savedInstanceState.getBoolean(AUTH_REQUESTED_KEY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        m_actionBarMenu = menu;
        // The reload item starts hidden while not logged in. updateLoggedInWidgets invalidates the
        // menu, which makes this run again with the current m_loggedIn.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, RELOAD_MENU_ITEM, Menu.NONE, "Reload").setIcon(R.drawable.ic_action_reload).setVisible(m_loggedIn),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Toggles the link: logs out if linked, otherwise starts OAuth, whose result is only picked up
     * by the next onResume.
     */
    public void onSubmit(View v) {
        if (m_loggedIn) {
            logOut();
            updateLoggedInWidgets();
        } else {
            authenticate();
        }
    }

    public void onBackup(View v) {
        DropboxBackupTask backupTask = new DropboxBackupTask(
                getDBAdapter(), this, this, m_dbxClientV2);
        backupTask.execute();
    }

    /**
     * Restore overwrites all local data, so the task starts only when the warning dialog invokes
     * the listener.
     */
    public void onRestore(View v) {
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DropboxRestoreTask dropboxRestoreTask = new DropboxRestoreTask(
                        getDBAdapter(), DropboxActivity.this, DropboxActivity.this, m_dbxClientV2);
                dropboxRestoreTask.execute();
            }
        };
        Dialog d = DisplayUtils.createWarningDialog(this,
                getString(R.string.all_data_will_be_overwritten) + getString(R.string.are_you_sure),
                onClickListener);
        d.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == RELOAD_MENU_ITEM) {
            fetchBackupInfo();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AUTH_REQUESTED_KEY, m_authRequested);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.logDebug("DropboxActivity.onResume() entering..");
        // Runs on every resume, which is also how the token from a finished OAuth flow is picked
        // up.
        String accessToken = getAccessToken();
        Logger.logDebug("DropboxActivity.onResume() accessToken present = " + (accessToken != null));


        int eventCount = getEventsStorageUtils().getEventCount();
        View infoView = findViewById(R.id.backup_info_layout);
        // Shows the current local event count before any remote info arrives.
        BackupInfoPopulator backupInfoPopulator = new BackupInfoPopulator(infoView, eventCount);
        backupInfoPopulator.setCurrentEventCount(eventCount);
        if (accessToken != null) {
            Logger.logDebug("DropboxActivity.onResume() creating DBX client");
            DbxRequestConfig requestConfig = new DbxRequestConfig("WhenDidI");
            // The user is treated as logged in as soon as a token exists; the fetch started below
            // can reverse that in onBackupInfoCompleted.
            m_loggedIn=true;
            updateLoggedInWidgets();

            // A new client is built on each resume from the stored token, and the backup, restore
            // and info tasks all use it.
            m_dbxClientV2 = new DbxClientV2(requestConfig, accessToken);
            fetchBackupInfo();


        } else {
            m_loggedIn = false;
            updateLoggedInWidgets();
        }
    }

    /**
     * Clearing the preferences deletes the stored token, so a later onResume will not log back in.
     */
    private void logOut() {
        clearAccessKeys();
        int eventCount = getEventsStorageUtils().getEventCount();
        View infoView = findViewById(R.id.backup_info_layout);
        BackupInfoPopulator backupInfoPopulator = new BackupInfoPopulator(infoView, eventCount);
        backupInfoPopulator.clear();
        m_loggedIn=false;
        updateLoggedInWidgets();
    }

    private void updateLoggedInWidgets() {
        // Each flag starts true and is switched off case by case. For example, when logged in with
        // NO_NETWORK, the backup layout is hidden but the disconnect button and reload action
        // stay, so the user can retry. When logged out, all three are turned off.
        boolean showLoggedInWidgets = true;
        boolean connectButton = true;
        boolean actionBarReloadButton = true;

        Button authbutton = (Button) findViewById(R.id.auth_button);
        if (m_loggedIn) {
            // we want to hide the layout if we know for certain there is no network currently
            // available
            if (m_loggedInState == LoggedInState.NO_NETWORK) {
                showLoggedInWidgets = false;
            }
        } else {
            showLoggedInWidgets = false;
            connectButton = false;
            actionBarReloadButton = false;
        }
        if (showLoggedInWidgets) {
            m_loggedInLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the layout's space reserved.
            m_loggedInLayout.setVisibility(View.INVISIBLE);
        }

        if (connectButton) {
            authbutton.setText(R.string.disconnect_dropbox);
            Drawable dimg = getResources().getDrawable(R.drawable.dropbox);
            authbutton.setCompoundDrawablesWithIntrinsicBounds(dimg, null, null, null);
        } else {
            authbutton.setText(R.string.connect_dropbox);
            Drawable dimg = getResources().getDrawable(R.drawable.dropboxgrey);
            authbutton.setCompoundDrawablesWithIntrinsicBounds(dimg, null, null, null);
        }
        // The menu may not have been created yet when this runs from onResume.
        if (m_actionBarMenu != null) {
            if (actionBarReloadButton) {
                m_actionBarMenu.findItem(RELOAD_MENU_ITEM).setVisible(true);
            } else {
                m_actionBarMenu.findItem(RELOAD_MENU_ITEM).setVisible(false);
            }
        }
        // Rebuilds the menu so onCreateOptionsMenu runs again with the updated m_loggedIn.
        supportInvalidateOptionsMenu();
    }

    private void clearAccessKeys() {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_V2_PREFS_NAME, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.clear();
        // commit writes synchronously, so the token is gone before logOut redraws the widgets.
        edit.commit();
    }

    private void authenticate() {
        Logger.logDebug("DropboxActivity.authenticate() calling startOAuth2Authentication()");
        m_authRequested = true;
        Auth.startOAuth2Authentication(this, APP_KEY);
    }


    public String getAccessToken() {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_V2_PREFS_NAME, Context.MODE_PRIVATE);
        String accessToken = prefs.getString(ACCESS_KEY_NAME, null);
        Logger.logDebug("DropboxActivity.getAccessToken() From prefs, got accessToken present = " + (accessToken != null));
        // The flow's result is collected only when no token is stored and OAuth was started here.
        // The flag is cleared first, so a cancelled flow yields null once, and later resumes do
        // not ask again until the user reconnects.
        if (accessToken == null && m_authRequested) {
            Logger.logDebug("DropboxActivity.getAccessToken() generating new access token");
            m_authRequested = false;

            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                // apply saves in the background; the token is returned directly, so this call does
                // not wait for the write.
                prefs.edit().putString(ACCESS_KEY_NAME, accessToken).apply();
                Logger.logDebug("DropboxActivity.getAccessToken() stored access token");
            }
        }
        return accessToken;
    }

    protected void fetchBackupInfo() {
        View infoView = findViewById(R.id.backup_info_layout);
        int eventCount = getEventsStorageUtils().getEventCount();
        BackupInfoPopulator backupInfoPopulator = new BackupInfoPopulator(infoView, eventCount);
        backupInfoPopulator.clear();
        DropboxBackupInfoTask dropboxBackupInfoTask = new DropboxBackupInfoTask(getApplicationContext(), m_dbxClientV2, this);
        dropboxBackupInfoTask.execute();
        // inProgress runs after execute, but the task delivers its result on this main thread, so
        // the result cannot arrive before the progress display and be hidden by it.
        backupInfoPopulator.inProgress();
    }

    @Override
    public void onBackupCompleted() {
        // Re-reads the remote summary so the date and counts of the new backup are shown.
        fetchBackupInfo();

    }

    @Override
    public void onBackupInfoCompleted(BackupInfo backupInfo) {
        // Maps the request result onto login state. For example, SUCCESS gives FULL_ACCESS and
        // fills in the info, and FAILED_NO_NETWORK keeps the user logged in with the layout
        // hidden. NO_REQUEST_SENT, BAD_REQUEST_ERROR or FAILED_DROPBOX_ERROR mark the user logged
        // out but leave the stored token in place, so the next onResume tries again.
        View infoView = findViewById(R.id.backup_info_layout);
        int eventCount = getEventsStorageUtils().getEventCount();
        BackupInfoPopulator backupInfoPopulator = new BackupInfoPopulator(infoView, eventCount);
        if (backupInfo != null) {
            // a valid backupInfo object was returned so we have full or partial
            // access to dropbox
            m_loggedIn = true;
            DropboxRequestResult result = backupInfo.getDropboxRequestResult();
            if (result == DropboxRequestResult.SUCCESS) {
                m_loggedInState = LoggedInState.FULL_ACCESS;
                backupInfoPopulator.populate(backupInfo);

            } else if (result == DropboxRequestResult.FAILED_NO_NETWORK) {
                m_loggedInState = LoggedInState.NO_NETWORK;
                backupInfoPopulator.noNetwork();

            } else if (result == DropboxRequestResult.NO_BACKUP_FILE) {
                m_loggedInState = LoggedInState.NO_BACKUP_FILE;
                backupInfoPopulator.clear();
            } else {
                // must be something other than a network error so
                // reset the display and state
                backupInfoPopulator.clear();
                m_loggedIn = false;
            }
        } else {
            // reset widgets etc
            backupInfoPopulator.clear();
            m_loggedIn = false;
        }
        updateLoggedInWidgets();

    }

    @Override
    public void onRestoreCompleted() {
        int eventCount = getEventsStorageUtils().getEventCount();
        View infoView = findViewById(R.id.backup_info_layout);
        BackupInfoPopulator backupInfoPopulator = new BackupInfoPopulator(infoView, eventCount);
        backupInfoPopulator.setCurrentEventCount(eventCount);
        // Restored data replaces the events, so all alerts are scheduled again from the new data.
        AlertUtils.scheduleAllAlerts(getApplicationContext(), getAlertsStorageUtils(), getEventsStorageUtils());
    }

}
