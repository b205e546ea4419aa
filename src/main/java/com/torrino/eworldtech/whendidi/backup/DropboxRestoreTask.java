/*
 * Downloads the backup file from a fixed Dropbox path into a local file, then validates it and
 * restores it into the database. The download fills the first 50 progress units, and validation
 * and restore continue from there toward m_maxProgress, which the parent class defines. The
 * existing database is cleaned only after validation has passed. onPostExecute handles the Dropbox
 * error types itself and passes other results to the parent class.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.ProgressOutputStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxRestoreTask extends FileRestoreTask {

    /**
     * Share of the progress range used by the download. After the download it also becomes the
     * starting point for validation progress.
     */
    private static final int MAX_DOWNLOAD_PROGRESS_VALUE = 50;
    private DbxClientV2 m_dbxClientV2;

    public DropboxRestoreTask(WhenDidIDatabaseAdapter dbAdapter, Context context, RestoreCompletionListener restoreCompletionListener, DbxClientV2 dbxClientV2) {
        super(dbAdapter, context, restoreCompletionListener);
        m_dbxClientV2 = dbxClientV2;
    }

    /**
     * A missing downloader or input stream returns DROPBOX_RESTORE_NO_FILE. Any IOException in the
     * try, including one during the download, returns NO_STORAGE, and Dropbox client errors return
     * DROPBOX_ERROR.
     */
    @Override
    protected BackupErrorType doInBackground(String... strings) {
        try {
            DbxDownloader<FileMetadata> dbxDownloader = m_dbxClientV2.files().download("/whendidibk.json");
            if(dbxDownloader == null) {
                return BackupErrorType.DROPBOX_RESTORE_NO_FILE;
            }
            InputStream inputStream = dbxDownloader.getInputStream();

            if(inputStream == null) {
                return BackupErrorType.DROPBOX_RESTORE_NO_FILE;
            }
            m_file = FileUtils.createDropboxFileHandle(m_context);

            // Cancellation is checked after the handle is created but before anything is written
            // to the local file.
            if(isCancelled()) {
                return BackupErrorType.CANCEL_VALIDATION;
            }

            FileOutputStream fileOutputStream = new FileOutputStream(m_file);
            // The size comes from the download metadata and is the denominator for every progress
            // callback.
            long totalSize = dbxDownloader.getResult().getSize();
            dbxDownloader.download(new ProgressOutputStream(totalSize, fileOutputStream, new ProgressOutputStream.StreamProgressListener() {
                @Override
                public void progress(long downloadProgress, long totalSize) {
                    //Will draw progress in 2 sections first download then validation
                    int inc = (int)((long)MAX_DOWNLOAD_PROGRESS_VALUE *downloadProgress / totalSize);
                    int totalProgress = m_totalProgress + inc;
                    // When the download finishes, m_totalProgress is set to 50 so that later
                    // progress starts from the end of the download section. The published value is
                    // then scaled to a percentage of m_maxProgress.
                    if(downloadProgress == totalSize) {
                        m_totalProgress = MAX_DOWNLOAD_PROGRESS_VALUE;
                        publishProgress((MAX_DOWNLOAD_PROGRESS_VALUE * 100)/m_maxProgress);
                    } else {
                        publishProgress((totalProgress * 100)/m_maxProgress);
                    }
                }
            }));
        } catch(IOException ioe) {
            Logger.logError("Cannot create file handle", ioe);
            return BackupErrorType.NO_STORAGE;
        } catch(DbxException dbxe) {
            Logger.logError("Cannot download from dropbox", dbxe);
            return BackupErrorType.DROPBOX_ERROR;
        }
        // The flag is set before validation and is cleared only if validation returns NO_ERROR, so
        // it stays true whenever validation fails.
        m_validationCancelled = true;
        BackupErrorType error = validate();
        if(error == BackupErrorType.NO_ERROR) {
            m_validationCancelled = false;
            // Runs only after a successful validation, so a file that fails validation never
            // triggers cleanDatabase.
            m_dbAdapter.cleanDatabase();
            error = restore();
            if(error == BackupErrorType.NO_ERROR) {
                error = BackupErrorType.NO_ERROR;
            }
        }
        return error;
    }

    /**
     * Uses the same four-way mapping as the backup task, but DROPBOX_ERROR shows the
     * restore-specific message. DROPBOX_RESTORE_NO_FILE is not in this switch, so it goes to
     * super.onPostExecute.
     */
    @Override
    protected void onPostExecute(final BackupErrorType error) {
        final String displayMessage;
        switch (error) {
            case DROPBOX_UNLINK:
                displayMessage = m_context.getString(R.string.dropbox_authentication_failure);
                break;
            case DROPBOX_FILE_TO_BIG:
                displayMessage = m_context.getString(R.string.file_is_too_big_for_dropbox);
                break;
            case DROPBOX_CANCELLED:
                displayMessage = m_context.getString(R.string.dropbox_server_cancelled_file_upload);
                break;
            case DROPBOX_ERROR:
                displayMessage = m_context.getString(R.string.problem_restoring_from_dropbox);
                break;
            default:
                displayMessage = null;
        }

        if(displayMessage != null) {
            showError(displayMessage);
            m_progressDialog.dismiss();
            if(m_restoreCompletionListener != null) {
                m_restoreCompletionListener.onRestoreCompleted();
            }
        } else {
            super.onPostExecute(error);
        }
    }
}
