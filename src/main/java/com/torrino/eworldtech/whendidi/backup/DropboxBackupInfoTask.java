/*
 * Runs the Dropbox summary read on a background thread and hands the BackupInfo to the listener on
 * the main thread. doInBackground stores the result in a field that onPostExecute then reads, so
 * the Boolean result is only logged.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.torrino.eworldtech.whendidi.utils.Logger;

public class DropboxBackupInfoTask extends AsyncTask<Void, Void, Boolean> {

	public interface BackupInfoRetrievedListener {
		void onBackupInfoCompleted(BackupInfo backupInfo);
	}

	private final BackupInfoRetrievedListener m_listener;
	private final Context m_context;
	private final DbxClientV2 m_dbxClientV2;
	private BackupInfo m_backupInfo;

	public DropboxBackupInfoTask(Context context, DbxClientV2 dbxClientV2, BackupInfoRetrievedListener listener) {
		m_context = context;
		m_dbxClientV2 = dbxClientV2;
		m_listener = listener;
	}


	@Override
	protected Boolean doInBackground(Void... params) {

		DropBoxInfoReader infoReader = new DropBoxInfoReader(m_context);
		m_backupInfo = infoReader.readInfoDropbox(m_dbxClientV2);
		Logger.logDebug("DropboxBackupInfoTask.doInBackground() m_backupInfo = " + m_backupInfo);
		return (m_backupInfo == null) ? false : true;
	}


	@Override
	protected void onPostExecute(Boolean result) {
		Logger.logDebug("DropboxBackupInfoTask.onPostExecute():"
				+ "result = [" + result + "]");
		super.onPostExecute(result);
		// With no listener, the result is dropped.
		if (m_listener != null) {
			m_listener.onBackupInfoCompleted(m_backupInfo);
		}
	}

}
