/*
 * Backs up the local database to Google Drive as a background task. The data is first written as
 * JSON to a local file. The app's Drive folder and backup file are then found or created, and the
 * file's content and app properties are replaced by uploading that local file. Code in this class
 * publishes progress values 10 through 60 and then 100. An IOException raised during the work is
 * kept in m_lastError, so that onPostExecute on the UI thread can pass Play Services and
 * authorisation failures to the GoogleDriveCallbackListener instead of showing a message.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 
 * Google drive backup task
 * 
 */

public class GoogleDriveBackupTask extends FileBackupTask {

	/**
	 * Local file to save to
	 */
	private File m_localFile;

	/**
	 * Google drive service
	 */
	private final Drive m_driveService;
	/**
	 * Exception that's thrown out while we're dealing with google stuff
	 */
	private Exception m_lastError = null;

	/**
	 * Constructor
	 * 
	 * @param dbAdapter
	 * @param context
	 * @param backupListener
	 * @param credential
	 */
	public GoogleDriveBackupTask(WhenDidIDatabaseAdapter dbAdapter,
			Context context,
			GoogleDriveCallbackListener backupListener,
			GoogleAccountCredential credential) {
		super(dbAdapter, context, backupListener);
		m_progressDialog.setMessage(context
				.getString(R.string.creating_backup_file));
		m_progressDialog.setTitle("Saving");

		// Each task builds its own Drive client from the account credential it was given, and
		// every Drive request in this class goes through m_driveService.
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		m_driveService = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName("WhenDidI").build();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected BackupErrorType doInBackground(String... arg0) {
		BackupErrorType result = BackupErrorType.NO_ERROR;
		try {
			// If the local file cannot be created, the task returns NO_STORAGE before any writer
			// is opened, so nothing needs closing.
			m_localFile = FileUtils.createDropboxFileHandle(m_context);
		} catch (IOException e) {
			return BackupErrorType.NO_STORAGE;
		}
		// The writers are declared outside the try so the finally block can close whichever of
		// them were actually opened.
		FileWriter localFileWriter = null;
		BufferedWriter bufferedLocalFileWriter = null;
		try {
			localFileWriter = new FileWriter(m_localFile);
			bufferedLocalFileWriter = new BufferedWriter(localFileWriter,
					8192);
			// writeAllData, inherited from FileBackupTask, writes the database through the
			// buffered writer; its result decides whether any Drive work happens.
			result = writeAllData(m_dbAdapter, bufferedLocalFileWriter);
			publishProgress(10);

			// On any error from the local write, the Drive steps are skipped and that error is
			// returned as it is.
			if (result == BackupErrorType.NO_ERROR) {
				// A missing app folder is created on the spot; if creation throws, the IOException
				// catch below turns it into FAILED_DATA_SAVE.
				com.google.api.services.drive.model.File parentFolder = GoogleDriveActivity
						.getFolderFile(m_driveService);
				if (parentFolder == null) {
					parentFolder = createRemoteFolder();
					if (parentFolder == null) {
						return BackupErrorType.CANNOT_CREATE_FILE;
					}
				}
				publishProgress(20);

				EventsStorageUtils eventStorageUtils = new EventsStorageUtils(
						m_dbAdapter);
				int eventCount = eventStorageUtils.getEventCount();
				publishProgress(30);

				TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(
						m_dbAdapter, true);
				int topicCount = topicsStorageUtils.fetchAllTopicsList().size();
				publishProgress(40);
				// Formats the backup date as a two-digit day, abbreviated month and four-digit
				// year, in the default locale.
				SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
				Date date = new Date();
				String dateString = format.format(date);

				// These app properties are read back by GoogleDriveInfoReader under the same keys
				// ("events", "topics", "longdate" and "version"); "date" is stored but not read
				// there.
				Map<String, String> propertiesMap = new HashMap<String, String>();
				propertiesMap.put("events", eventCount + "");
				propertiesMap.put("topics", topicCount + "");
				propertiesMap.put("date", dateString);
				// Stored as milliseconds since the epoch; the info reader parses it with
				// Long.parseLong and turns it back into a Date.
				propertiesMap.put("longdate", date.getTime() + "");
				propertiesMap.put("version", "4");
				publishProgress(50);
				
				// The update below runs even when the file has just been created, so a new file is
				// uploaded with the same content and properties twice.
				com.google.api.services.drive.model.File whenDidIFile = GoogleDriveActivity.findWhenDidIFile(m_driveService,
						parentFolder);
				if (whenDidIFile == null) {
					whenDidIFile = createRemoteFile(parentFolder,
							propertiesMap);
					if (whenDidIFile == null) {
						return BackupErrorType.CANNOT_CREATE_FILE;
					}
				}
				// A failed update is printed inside updateRemoteFile and returns null, which is
				// reported as FAILED_DATA_SAVE.
				if (updateRemoteFile(whenDidIFile,
						propertiesMap) == null) {
					result = BackupErrorType.FAILED_DATA_SAVE;
				}
			}
		} catch (JSONException e) {
			return BackupErrorType.JSON_DATA_SAVE;
		} catch (IOException e) {
			result = BackupErrorType.FAILED_DATA_SAVE;
			// Keeping the exception lets onPostExecute recognise Play Services and authorisation
			// failures, which are IOException subclasses.
			m_lastError = e;
		} finally {
			if (bufferedLocalFileWriter != null) {
				try {
					bufferedLocalFileWriter.close();
				} catch (IOException e) {
					Logger.logError("Problem closing local writer", e);
				}
			}
			// Closing the BufferedWriter already closes the FileWriter underneath. This separate
			// close covers the case where the FileWriter was opened but the BufferedWriter was
			// never created.
			if (localFileWriter != null) {
				try {
					localFileWriter.close();
				} catch (IOException e) {
					Logger.logError("Problem closing local file writer", e);
				}
			}
		}

		return result;
	}

	/**
	 * Creates whendidibk.json inside the given folder, with its properties, and uploads the local
	 * backup as its content. An IOException is printed and null is returned, which doInBackground
	 * reports as CANNOT_CREATE_FILE.
	 */
	private com.google.api.services.drive.model.File createRemoteFile(com.google.api.services.drive.model.File parentFolder,
			Map<String, String> propertiesMap) {
		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		body.setName("whendidibk.json");
		body.setMimeType("text/plain");
		body.setParents(Arrays.asList(parentFolder.getId()));
		body.setAppProperties(propertiesMap);

		FileContent mediaContent = new FileContent("text/plain", m_localFile);

		com.google.api.services.drive.model.File file = null;
		try {
			file = m_driveService.files().create(body, mediaContent).execute();
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
		}
		return file;
	}

	private com.google.api.services.drive.model.File updateRemoteFile(com.google.api.services.drive.model.File fileInfo,
			Map<String, String> propertiesMap) {
		com.google.api.services.drive.model.File file = null;
		try {
			publishProgress(60);
			// The metadata body carries only the app properties, so the file's name and parents
			// stay as they are while its content and properties are replaced.
			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			body.setAppProperties(propertiesMap);

			FileContent mediaContent = new FileContent("text/plain", m_localFile);
			file = m_driveService.files().update(fileInfo.getId(), body, mediaContent)
					.execute();
			// 100 is published only after a successful upload; on failure the last value published
			// by this class stays at 60.
			publishProgress(100);
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
		}
		return file;
	}

	/**
	 * Unlike the other two Drive helpers, this one lets IOException propagate, so the error lands
	 * in m_lastError through doInBackground.
	 */
	private com.google.api.services.drive.model.File createRemoteFolder() throws IOException {
		com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
		fileMetadata.setName(GoogleDriveActivity.deriveRemoteFolderName());
		fileMetadata.setMimeType("application/vnd.google-apps.folder");

		// setFields("id") limits the response to the new folder's id, which is the only field the
		// caller needs as a parent.
		com.google.api.services.drive.model.File parent = m_driveService.files().create(fileMetadata)
		    .setFields("id")
		    .execute();
		    System.out.println("Folder ID: " + parent.getId());
		return parent;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.torrino.eworldtech.whendidi.backup.FileBackupTask#getExtraProgress(int)
	 */
	@Override
	protected int getExtraProgress(int completedEvents) {
		// Integer division: 30 completed events give 10 and 2 give 0.
		return completedEvents / 3;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// See if we ever get past the database save
		if (values[0] >= 75) {
			m_progressDialog.setMessage(m_context
					.getString(R.string.transfering_to_drive));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	protected void onPostExecute(BackupErrorType result) {
		// On Google errors, pass back the error to the activity
		if (m_backupCompletionListener != null && m_lastError != null) {
			// The constructor accepts only a GoogleDriveCallbackListener, which is what this cast
			// relies on. These two errors go to the listener, and the dialog is closed without any
			// message being shown.
			if (m_lastError instanceof GooglePlayServicesAvailabilityIOException) {
				((GoogleDriveCallbackListener) m_backupCompletionListener)
						.onGooglePlayServicesAvailabilityIOException((GooglePlayServicesAvailabilityIOException) m_lastError);
				m_progressDialog.dismiss();
				return;
			} else if (m_lastError instanceof UserRecoverableAuthIOException) {
				((GoogleDriveCallbackListener) m_backupCompletionListener)
						.onUserRecoverableAuthIOException((UserRecoverableAuthIOException) m_lastError);
				m_progressDialog.dismiss();
				return;
			}

		}
		String errorMessage = null;
		switch (result) {
		// Success is reported here with its own message; results other than NO_ERROR and
		// DROPBOX_ERROR fall through to the superclass handling.
		case NO_ERROR:
			errorMessage = m_context
					.getString(R.string.all_data_saved_successfully);
			break;

		case DROPBOX_ERROR:
			errorMessage = m_context
					.getString(R.string.problem_saving_to_drive);
			break;

		default:
			break;
		}

		// Call super but if everything was handled by us, just exit
		if (errorMessage == null) {
			// A null message means this class has no text for the result, so FileBackupTask
			// decides what to show.
			super.onPostExecute(result);
		} else {
			showError(errorMessage);
			m_progressDialog.dismiss();
			if (m_backupCompletionListener != null) {
				m_backupCompletionListener.onBackupCompleted();
			}
		}
	}

}
