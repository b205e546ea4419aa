/*
 * Writes every record from the database adapter into a local backup file, then uploads that file
 * to a fixed Dropbox path and reports the result. doInBackground first creates the file handle and
 * fills it through the inherited writeAllData. It uploads only if that write succeeded. Progress
 * is reported in two parts: up to 75 while writing and the remaining 25 during the upload.
 * onPostExecute handles the Dropbox-specific error types itself and passes every other result to
 * the parent class.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.ProgressInputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;

public class DropboxBackupTask extends  FileBackupTask  {

    /**
     * Dropbox client passed in by the caller and used only for the upload; this class never
     * replaces or checks it.
     */
    private DbxClientV2 m_dbxClientV2;

    public DropboxBackupTask(WhenDidIDatabaseAdapter dbAdapter, Context context, BackupCompletionListener backupListener, DbxClientV2 dbxClientV2) {
        super(dbAdapter, context, backupListener);
        m_dbxClientV2 = dbxClientV2;
    }

    /**
     * Returns NO_STORAGE if the file handle can't be created, FAILED_DATA_SAVE or JSON_DATA_SAVE
     * if writing throws, and otherwise the result of writeAllData or of the upload.
     */
    @Override
    protected BackupErrorType doInBackground(String... strings) {
        File file;
        try {
            file = FileUtils.createDropboxFileHandle(m_context);
        } catch (IOException ioe) {
            Logger.logError("Cannot create file handle", ioe);
            // Returning here is safe because no writer has been opened yet, so the finally block
            // has nothing to close.
            return BackupErrorType.NO_STORAGE;
        }
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        BackupErrorType error = BackupErrorType.NO_ERROR;
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter, 8192);
            error = writeAllData(m_dbAdapter, bufferedWriter);
            Logger.logDebug("DropboxBackupTask.doInBackground() written local file");
            // The upload is skipped when writeAllData reports an error, so a partly written file
            // is never sent to Dropbox.
            if(error == BackupErrorType.NO_ERROR) {
                error = uploadToDropbox(file);
            }
        } catch(IOException ioex) {
            Logger.logError("Failed writing data", ioex);
            return BackupErrorType.FAILED_DATA_SAVE;
        } catch(JSONException jsonException) {
            Logger.logError("Failed writing data", jsonException);
            return BackupErrorType.JSON_DATA_SAVE;
        } finally {
            // Each close has its own try, so a failure closing one writer does not skip the other.
            if(bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch(IOException ioex) {
                    Logger.logError("Problem closing writer", ioex);
                }
            }
            if(fileWriter != null) {
                try {
                    fileWriter.close();
                } catch(IOException ioex) {
                    Logger.logError("Problem closing file writer", ioex);
                }
            }
        }
        return error;
    }

    private BackupErrorType uploadToDropbox(File file) {
        Logger.logDebug("DropboxBackupTask.uploadToDropbox():file = [" + file.getAbsolutePath() + "]");
        BackupErrorType error = BackupErrorType.NO_ERROR;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            // Jumps to 75 before the upload starts, which also switches the dialog text in
            // onProgressUpdate.
            publishProgress(75);
            // With a fixed remote path and OVERWRITE mode, each backup replaces the previous one
            // instead of adding a new file.
            UploadBuilder builder = m_dbxClientV2.files().uploadBuilder("/whendidibk.json").withMode(WriteMode.OVERWRITE);
            builder.uploadAndFinish(new ProgressInputStream(inputStream, file.length(), new ProgressInputStream.StreamProgressListener() {
                @Override
                public void progress(long uploadProgress, long totalSize) {
                    // Maps upload progress onto the last 25 points. For example, 512 of 2048 bytes
                    // gives 25 * 0.25 = 6.25, truncated to 6, so 81 is published. A zero-length
                    // file gives 0/0 = NaN, which casts to 0.
                    long upload = (long)(25 * ((double)uploadProgress /(double)totalSize));
                    int totalProgress = (int)(75L + upload);
                    publishProgress(totalProgress);
                }
            }));
        } catch (FileNotFoundException fnfe) {
            Logger.logError("backup file [] does not exist", fnfe);
            error = BackupErrorType.DROPBOX_ERROR;
        } catch (DbxException dbe) {
            Logger.logError("Dropbox backup error", dbe);
            error = BackupErrorType.DROPBOX_ERROR;
        } catch(IOException ioex) {
            Logger.logError("Dropbox backup error", ioex);
            error = BackupErrorType.DROPBOX_ERROR;
        }
        return error;
    }

    /**
     * Integer division by three, so a total of 10 gives 3 and anything below 3 gives 0.
     */
    @Override
    protected int getExtraProgress(int totalSize) {
        return totalSize/3;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // From 75 on, the dialog text changes to the Dropbox transfer message. 75 is the value
        // published just before the upload starts.
        if(values[0] >= 75) {
            m_progressDialog.setMessage(m_context.getString(R.string.transfering_to_dropbox));
        }
    }

    /**
     * For the four Dropbox error types, this shows the matching message, dismisses the dialog and
     * notifies the listener directly instead of calling the parent. Any other result, including
     * NO_ERROR, goes to super.onPostExecute.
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
                displayMessage = m_context.getString(R.string.problem_saving_to_dropbox);
                break;
            default:
                displayMessage = null;
        }

        if(displayMessage != null) {
            showError(displayMessage);
            m_progressDialog.dismiss();
            if(m_backupCompletionListener != null) {
                m_backupCompletionListener.onBackupCompleted();
            }
        } else {
            super.onPostExecute(error);
        }
    }
}
