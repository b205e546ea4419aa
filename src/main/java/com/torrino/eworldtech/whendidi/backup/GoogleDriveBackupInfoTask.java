/*
 * Reads information about the Drive backup off the main thread and reports it to a
 * GoogleDriveCallbackListener. The constructor builds a Drive client from the given credential.
 * doInBackground reads the info and stores any exception, and onPostExecute, on the UI thread,
 * sends a recognised error to its own callback before always delivering the (possibly null) info.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

public class GoogleDriveBackupInfoTask extends AsyncTask<Void, Void, Boolean> {
	private final Drive m_driveService;
	private final Context m_context;
	private final GoogleDriveCallbackListener m_listener;

	/**
	 * Written in doInBackground and read in onPostExecute; the task framework runs these one after
	 * the other, so no locking is used.
	 */
	private Exception m_lastError = null;

    private BackupInfo m_backupInfo;

    /**
     * Builds the Drive client here, so each task instance is bound to the credential and account
     * it was given.
     */
    public GoogleDriveBackupInfoTask(Context context, GoogleAccountCredential credential, GoogleDriveCallbackListener listener) {
    	m_context = context;
    	m_listener = listener;
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        m_driveService =
                new Drive.Builder(
                        transport, jsonFactory, credential)
                        .setApplicationName("WhenDidI")
                        .build();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
    	// Returns TRUE only when info was found. Every exception is caught and stored rather than
    	// thrown, so failures reach the listener instead of ending the task.
    	Boolean success = Boolean.FALSE;

    	try {
    		GoogleDriveInfoReader infoReader = new GoogleDriveInfoReader(m_context);
    		m_backupInfo = infoReader.readInfoFromDrive(m_driveService);
    		if ( m_backupInfo != null ) {
    			success = Boolean.TRUE;
    		}
    	} catch ( Exception e ) {
    		m_lastError = e;
    		success = Boolean.FALSE;
    	}
    	
    	return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
    	super.onPostExecute(success);
    	if ( m_listener != null ) {
        	// Only the auth and Play Services errors get special callbacks; any other exception is
        	// dropped, and the listener just sees null info.
        	if ( m_lastError != null ) {
        		if ( m_lastError instanceof UserRecoverableAuthIOException ) {
        			m_listener.onUserRecoverableAuthIOException((UserRecoverableAuthIOException)m_lastError);
        		} else if ( m_lastError instanceof GooglePlayServicesAvailabilityIOException ) {
        			m_listener.onGooglePlayServicesAvailabilityIOException((GooglePlayServicesAvailabilityIOException)m_lastError);
        		}
        	}
    		// This is called even after an error callback, with null info in that case, so the
    		// activity clears its panel.
    		m_listener.onBackupInfoCompleted(m_backupInfo);
    	}
    }
}
