/*
 * Restores the local database from the backup file on Google Drive as a background task. It
 * downloads the file to a local JSON file and validates it. Only if validation passes does it wipe
 * the database and run the inherited restore. Progress up to MAX_DOWNLOAD_PROGRESS_VALUE is
 * treated as the download stage. Any exception is recorded in m_lastError, so onPostExecute can
 * pass Play Services and authorisation failures to the GoogleDriveCallbackListener and show
 * messages for the other Drive outcomes.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.io.FileOutputStream;

/**
 * Google drive restore task
 * 
 */

public class GoogleDriveRestoreTask extends FileRestoreTask {

	/**
	 * The downloading percentage for the pre progress stage
	 */
	private static final int MAX_DOWNLOAD_PROGRESS_VALUE = 50;

	/**
	 * Exception that's thrown out while we're dealing with google stuff
	 */
	private Exception m_lastError = null;

	/**
	 * Google drive service
	 */
	private final Drive m_driveService;

	public GoogleDriveRestoreTask(WhenDidIDatabaseAdapter dbAdapter,
			Context context, GoogleDriveCallbackListener restoreListener,
			GoogleAccountCredential credential) {
		super(dbAdapter, context, restoreListener);
		m_progressDialog.setMessage(context.getString(R.string.downloading));
		m_progressDialog.setTitle("Restoring");

		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		m_driveService = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName("WhenDidI").build();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.torrino.eworldtech.whendidi.backup.FileRestoreTask#getPreProgressMaxValue()
	 */
	@Override
	protected int getPreProgressMaxValue() {
		// Tells FileRestoreTask that the first 50 progress points belong to the download stage.
		return MAX_DOWNLOAD_PROGRESS_VALUE;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	public void onProgressUpdate(final Integer... progress) {
		// m_totalProgress is inherited; while it is below 50, the dialog keeps showing the
		// downloading text.
		if (m_totalProgress < MAX_DOWNLOAD_PROGRESS_VALUE) {
			m_progressDialog.setMessage((m_context
					.getString(R.string.downloading)));
		}
		super.onProgressUpdate(progress);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected BackupErrorType doInBackground(String... params) {
		try {
			File whenDidIFile = GoogleDriveActivity.findWhenDidIFile(m_driveService);
			if (whenDidIFile != null) {

				// Update the users
				publishProgress(10);
				// The download goes to the local file whendididown.json, which validate() and
				// restore() then read through m_file.
				m_file = FileUtils.createLocalFileHandle(m_context,
						"whendididown.json");

				FileOutputStream os = new FileOutputStream(m_file);
				// Streams the content of the found file into the local output stream.
				m_driveService.files().get(whenDidIFile.getId())
						.executeMediaAndDownloadTo(os);
				publishProgress(20);

				// validate() runs with the flag set to true. The flag is cleared only after
				// validation passes.
				m_validationCancelled = true;
				BackupErrorType result = validate();
				if (result == BackupErrorType.NO_ERROR) {
					// Reset cancelled flag so we can procede with the restore
					m_validationCancelled = false;
					// Clean database
					m_dbAdapter.cleanDatabase();
					publishProgress(30);
					result = restore();

					if (result == BackupErrorType.NO_ERROR) {
						// TODO - could we just pass back here without setting
						// the
						// default NO_ERROR?
					} else {
						return result;
					}
				} else {
					return result;
				}
			} else {
				// When no backup file exists on Drive, onPostExecute maps this result to its own
				// "no file" message.
				return BackupErrorType.DROPBOX_RESTORE_NO_FILE;
			}
		} catch (Exception e) {
			Logger.logError(
					"GoogleDriveRestoreTask.doInBackground() "
							, e);
			m_lastError = e;
			return BackupErrorType.DROPBOX_ERROR;
		}
		// This line is reached only when both validate() and restore() return NO_ERROR.
		return BackupErrorType.NO_ERROR;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	protected void onPostExecute(BackupErrorType result) {
		// On Google errors, pass back the error to the activity
		if (m_restoreCompletionListener != null && m_lastError != null) {
			// Play Services and authorisation errors go to the listener, and the dialog is closed
			// without any message being shown.
			if (m_lastError instanceof GooglePlayServicesAvailabilityIOException) {
				((GoogleDriveCallbackListener) m_restoreCompletionListener)
						.onGooglePlayServicesAvailabilityIOException((GooglePlayServicesAvailabilityIOException) m_lastError);
				m_progressDialog.dismiss();
				return;
			} else if (m_lastError instanceof UserRecoverableAuthIOException) {
				((GoogleDriveCallbackListener) m_restoreCompletionListener)
						.onUserRecoverableAuthIOException((UserRecoverableAuthIOException) m_lastError);
				m_progressDialog.dismiss();
				return;
			}
		}

		String errorMessage = null;
		switch (result) {
		case DROPBOX_ERROR:
			errorMessage = m_context
					.getString(R.string.problem_restoring_from_google);
			break;

		case DROPBOX_RESTORE_NO_FILE:
			errorMessage = m_context.getString(R.string.restoring_no_file_on_google);
			break;

		default:
			break;
		}

		// Call super but if everything was handled by us, just exit
		if (errorMessage == null) {
			// Results this class has no message for, NO_ERROR included, are handled by
			// FileRestoreTask.
			super.onPostExecute(result);
		} else {
			showError(errorMessage);
			m_progressDialog.dismiss();
			if (m_restoreCompletionListener != null) {
				m_restoreCompletionListener.onRestoreCompleted();
			}
		}
	}
}
