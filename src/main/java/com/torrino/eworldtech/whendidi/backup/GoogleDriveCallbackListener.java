package com.torrino.eworldtech.whendidi.backup;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/**
 * 
 * Callback for google drive actions
 * 
 */

public interface GoogleDriveCallbackListener extends
		FileBackupTask.BackupCompletionListener, FileRestoreTask.RestoreCompletionListener {

	/**
	 * Called when the backup info has been read
	 * 
	 * @param info
	 */
	public void onBackupInfoCompleted(BackupInfo info);

	/**
	 * Called when a GooglePlayServicesAvailabilityIOException occurs
	 * 
	 * @param e
	 */
	public void onGooglePlayServicesAvailabilityIOException(
			GooglePlayServicesAvailabilityIOException e);

	/**
	 * Called when a UserRecoverableAuthIOException occurs
	 * 
	 * @param e
	 */
	public void onUserRecoverableAuthIOException(
			UserRecoverableAuthIOException e);
}
