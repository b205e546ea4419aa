/*
 * Screen that connects to Google Drive, starts backup and restore tasks, and shows details of the
 * remote backup. Connecting runs a chain of checks in getResultsFromApi (Play Services, account,
 * network). Each check that fails starts a user flow, and the result comes back through
 * onActivityResult or the permission callback, which re-enter the chain until setLoggedIn(true) is
 * reached. The m_credential and m_loggedIn fields are shared by all handlers, and the background
 * tasks report back through the GoogleDriveCallbackListener methods. The static helpers find the
 * backup folder and file by name through Drive queries.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GoogleDriveActivity extends BaseActivity 
		implements EasyPermissions.PermissionCallbacks, GoogleDriveCallbackListener {

    /**
     * Preference key under which the chosen account is stored, so a later onCreate can rebuild the
     * credential without asking again.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String[] SCOPES = {DriveScopes.DRIVE_FILE};
    /**
     * Id of the reload action; it is visible only while logged in, and setLoggedIn and the error
     * callbacks toggle it through m_actionBarMenu.
     */
    private static final int RELOAD_MENU_ITEM = Menu.FIRST;
    /**
     * Request codes that onActivityResult and EasyPermissions use to route results back to the
     * step of the connect chain that asked for them.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 130;
    private static final int REQUEST_AUTHORIZATION = 131;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 132;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 133;
    
    /**
     * Kept from onCreateOptionsMenu so the reload item can be shown or hidden later; it is null
     * until the menu has been built, so every use checks it.
     */
    private Menu m_actionBarMenu;
    private LinearLayout m_display;
    private boolean m_loggedIn = false;
    
    /**
     * Null means not connected. It is set in onCreate or onSubmit and passed to every Drive task.
     */
    GoogleAccountCredential m_credential;

    /**
     * Queries Drive for folders that are not trashed and carry the fixed remote folder name. The
     * loop keeps the last match, so with duplicate folders the last listed one wins, and the
     * method returns null when none exist. An auth error is rethrown so the caller's task can hand
     * it to the listener.
     */
    public static File getFolderFile(Drive driveService) throws IOException  {
    	String condition = " and trashed=false and mimeType = 'application/vnd.google-apps.folder'";
    	String query = "name = '" + deriveRemoteFolderName() + "'" + condition;
    	File folderFile = null;
    	try {
    		FileList result = driveService.files().list()
    	        .setQ(query)
    	        .execute();
    		for (File file : result.getFiles()) {
    			folderFile = file;
    		}
    	} catch(UserRecoverableAuthIOException e) {
    		throw e;
    	}
    	return folderFile;
    }
    
    public static String deriveRemoteFolderName() {
    	return "WhenDidILite";
    }

    /**
     * Looks for whendidibk.json directly inside the given folder, excluding trashed copies, and
     * asks only for the listed fields. As with the folder, the last match wins and the method
     * returns null if there is none.
     */
    public static File findWhenDidIFile(Drive driveService, File folderFile) throws IOException {
		File whenDidIFile = null;
    	String folderCond = " and '" + folderFile.getId() + "' in parents";

    	String query = "name = 'whendidibk.json'" + " and trashed=false" + folderCond;
		FileList result = driveService.files().list()
			 .setQ(query)
			 .setFields("files(id, name, mimeType, description, trashed, parents, properties, appProperties)")
			 .execute();
		for (File file : result.getFiles()) {
			whenDidIFile = file;
		}
    	return whenDidIFile;
    }
    
    /**
     * Two-step lookup: it finds the folder first and searches for the file only if the folder
     * exists, so a missing folder gives null without a second query.
     */
    public static File findWhenDidIFile(Drive driveService) throws IOException {
    	File folderFile = getFolderFile(driveService);
    	File whenDidIFile = null;
    	if ( folderFile != null ) {
    		whenDidIFile = findWhenDidIFile(driveService, folderFile);
    	}
    	return whenDidIFile;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.googledrive);
        System.out.println("m_display = " + m_display);
        m_display = (LinearLayout)findViewById(R.id.logged_in_display);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A saved account name plus a network connection lets the credential be rebuilt silently
        // and the connect chain resumed. Without either, the screen stays logged out until the
        // user presses the button.
        setLoggedIn(m_credential != null);
    	if ( m_credential == null ) {
    		setLoggedIn(false);
    		if ( isDeviceOnline() ) {
        		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    			String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
    			if ( accountName != null ) {
    				m_credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());
    	    		m_credential.setSelectedAccountName(accountName);
    	    		getResultsFromApi();
        		}
    		}
    	} else {
    		setLoggedIn(true);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	m_actionBarMenu = menu;
    	// The initial visibility comes from m_loggedIn, because setLoggedIn may run before the
    	// menu exists and so can't toggle the item at that point.
    	MenuItem item = menu.add(0, RELOAD_MENU_ITEM, 0, "Reload").setIcon(R.drawable.ic_action_reload).setVisible(m_loggedIn);
    	MenuItemCompat.setShowAsAction(item, 2);
        return true;
    }

    /**
     * Toggles the Google Drive connection: disconnects when logged in,
     * otherwise sets up the credential and tries to connect.
     */
    public void onSubmit(View view) {
    	// Disconnecting only drops the credential and hides the logged-in UI; the saved account
    	// name stays in preferences. Connecting builds a credential when needed and then runs the
    	// check chain.
    	if ( m_loggedIn ) {
    		setLoggedIn(false);
    		m_credential = null;
    	} else {
    		setLoggedIn(false);
    		if ( m_credential == null ) {
          		m_credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
          				.setBackOff(new ExponentialBackOff());
        		getResultsFromApi();
    		} else {
        		getResultsFromApi();
    		}
    	}
    }
    
    /**
     * The activity serves as both the context and the listener, so onBackupCompleted can refresh
     * the info panel when the upload finishes.
     */
    public void onBackup(View view) {
    	GoogleDriveBackupTask backupTask = new GoogleDriveBackupTask(getDBAdapter(), this, this, m_credential);
		backupTask.execute();
    }
    
    public void onRestore(View view){
		// The restore task is created only inside the listener passed to the warning dialog, so
		// nothing is overwritten unless the user confirms.
		DialogInterface.OnClickListener restoreListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GoogleDriveRestoreTask restoreTask = new GoogleDriveRestoreTask(getDBAdapter(), GoogleDriveActivity.this, GoogleDriveActivity.this, m_credential);
				restoreTask.execute();
			}
		};
		String message = getString(R.string.all_data_will_be_overwritten) + getString(R.string.are_you_sure);
		Dialog warning = DisplayUtils.createWarningDialog(this, message, restoreListener);
		warning.show();
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
    	int id = item.getItemId();
    	
    	// Reload fetches the backup info again as if logged in; any other item goes to the base
    	// class.
    	if ( id == RELOAD_MENU_ITEM ) {
    		fetchBackupInfo(true);
    	} else {
    		handled = super.onOptionsItemSelected(item);
    	}
    	
    	return handled;
    }
	
    /**
     * EasyPermissions calls this method again once GET_ACCOUNTS is granted, which resumes the
     * chain after the permission dialog.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            // Use the stored account, or let the user choose one
    		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
			// A stored account skips the picker. Otherwise the picker's answer arrives in
			// onActivityResult under REQUEST_ACCOUNT_PICKER.
			if ( accountName != null ) {
	    		m_credential.setSelectedAccountName(accountName);
	    		getResultsFromApi();
    		} else {
    			startActivityForResult(
    					m_credential.newChooseAccountIntent(),
    					REQUEST_ACCOUNT_PICKER);
       		}
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account, to save to Google Drive.",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }
    
    /**
     * The checks run in a fixed order, and only one user flow starts per call. Each flow calls
     * back into this method when it succeeds, so reaching the last branch means all checks passed.
     * A missing network only shows a toast and does not retry.
     */
    private void getResultsFromApi() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (m_credential != null && m_credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isDeviceOnline()) {
            Toast.makeText(this, "No network connection available.", Toast.LENGTH_LONG).show();
        } else {
        	setLoggedIn(true);
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case REQUEST_GOOGLE_PLAY_SERVICES:
            // A failed Play Services resolution stops the chain; the user has to relaunch.
            if (resultCode != RESULT_OK) {
                Toast.makeText(this,
                        "Please install Google Play Services on your device and relaunch this app.",
                        Toast.LENGTH_LONG).show();
            } else {
            	getResultsFromApi();
            }
            break;
        case REQUEST_ACCOUNT_PICKER:
            if (resultCode == RESULT_OK && data != null &&
                    data.getExtras() != null) {
                // The picked account is saved so onCreate and chooseAccount can reuse it, then set
                // on the credential before the chain runs again.
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    SharedPreferences settings =
                            getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PREF_ACCOUNT_NAME, accountName);
                    editor.apply();
                    m_credential.setSelectedAccountName(accountName);
                    getResultsFromApi();
                }
            }
            break;
        case REQUEST_AUTHORIZATION:
            // After the user grants Drive consent, the chain is rerun, which ends in
            // setLoggedIn(true) and a fresh info fetch.
            if (resultCode == RESULT_OK) {
                getResultsFromApi();
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(
    		int requestCode, 
    		@NonNull String[] permissions, 
    		@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handing the result to EasyPermissions is what triggers the @AfterPermissionGranted
        // method chooseAccount.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * This method is a stub.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * This method is a stub.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * Checks whether the device currently has a network connection.
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only errors the user can resolve get a dialog; other failures leave the screen
        // disconnected with no message.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
        	showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }
    
    private void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    	// The dialog's outcome returns to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
    	Dialog dialog = apiAvailability.getErrorDialog(
                GoogleDriveActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
    	dialog.show();
    }
	
	/**
	 * Switches the button label, icon, content panel and reload item between the two states. Each
	 * call ends with a backup info fetch, which clears the panel when logging out.
	 */
	private void setLoggedIn(boolean loggedIn) {
		Button submitButton = (Button)findViewById(R.id.auth_button);
		m_loggedIn =loggedIn;

		if ( loggedIn ) {
			submitButton.setText(R.string.disconnect_drive);
			Drawable img = getResources().getDrawable(R.drawable.googledrive);
	        submitButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);		
	        m_display.setVisibility(View.VISIBLE);
	        if ( m_actionBarMenu != null ) m_actionBarMenu.findItem(RELOAD_MENU_ITEM).setVisible(true);
		} else {
			submitButton.setText(R.string.connect_drive);
			Drawable img = getResources().getDrawable(R.drawable.googledrivegrey);
	        submitButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);		
	        m_display.setVisibility(View.INVISIBLE);
	        if ( m_actionBarMenu != null ) m_actionBarMenu.findItem(RELOAD_MENU_ITEM).setVisible(false);
		}
		
		// Makes the menu be rebuilt, so onCreateOptionsMenu reads the new m_loggedIn.
		supportInvalidateOptionsMenu();
        fetchBackupInfo(loggedIn);		
	}
	
	/**
	 * The panel is always cleared first. When logged in, the Drive lookup starts and the panel
	 * shows progress until onBackupInfoCompleted fills it in.
	 */
	protected void fetchBackupInfo(boolean loggedIn) {
		View infoLayout = findViewById(R.id.backup_info_layout);
		int currentEventCount = getEventsStorageUtils().getEventCount();
		BackupInfoPopulator populator = new BackupInfoPopulator(infoLayout, currentEventCount);
		populator.clear();
		if ( loggedIn ) {
			GoogleDriveBackupInfoTask task = new GoogleDriveBackupInfoTask(getApplicationContext(), m_credential, this);
			task.execute();
			populator.inProgress();
		}		
	}

	@Override
	public void onBackupInfoCompleted(BackupInfo backupInfo) {
		View infoLayout = findViewById(R.id.backup_info_layout);
		int currentEventCount = getEventsStorageUtils().getEventCount();
		BackupInfoPopulator populator = new BackupInfoPopulator(infoLayout, currentEventCount);
		if ( backupInfo != null ) {
			populator.populate(backupInfo);
		} else {
			populator.clear();
		}
	}
	
	@Override
	public void onUserRecoverableAuthIOException(UserRecoverableAuthIOException lastError) {
		View infoLayout = findViewById(R.id.backup_info_layout);
		int currentEventCount = getEventsStorageUtils().getEventCount();
		BackupInfoPopulator populator = new BackupInfoPopulator(infoLayout, currentEventCount);
		populator.clear();
		
		// Simulate logged out state
		m_display.setVisibility(View.INVISIBLE);
        if ( m_actionBarMenu != null ) m_actionBarMenu.findItem(RELOAD_MENU_ITEM).setVisible(false);

		startActivityForResult(lastError.getIntent(), REQUEST_AUTHORIZATION);
	}
	
	@Override
	public void onGooglePlayServicesAvailabilityIOException(GooglePlayServicesAvailabilityIOException error) {
		View infoLayout = findViewById(R.id.backup_info_layout);
		int currentEventCount = getEventsStorageUtils().getEventCount();
		BackupInfoPopulator populator = new BackupInfoPopulator(infoLayout, currentEventCount);
		populator.clear();
		
		// Simulate logged out state
		m_display.setVisibility(View.INVISIBLE);
        if ( m_actionBarMenu != null ) m_actionBarMenu.findItem(RELOAD_MENU_ITEM).setVisible(false);

		showGooglePlayServicesAvailabilityErrorDialog(error.getConnectionStatusCode());		
	}

	@Override
	public void onBackupCompleted() {
		fetchBackupInfo(true);
	}
	
	@Override
	public void onRestoreCompleted() {
		int currentEventCount = getEventsStorageUtils().getEventCount();
		View infoLayout = findViewById(R.id.backup_info_layout);
		BackupInfoPopulator populator = new BackupInfoPopulator(infoLayout, currentEventCount);
		populator.setCurrentEventCount(currentEventCount);
		AlertUtils.scheduleAllAlerts(getApplicationContext(), getAlertsStorageUtils(), getEventsStorageUtils());
	}
}
