/*
 * Fetches backup summary details from Dropbox. It checks that the fixed backup path exists,
 * downloads it, and parses the stream with the inherited line scanner. Each outcome, including
 * each failure, is folded into a BackupInfo whose DropboxRequestResult tells the caller what
 * happened. Callers therefore read the result code rather than catching exceptions.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.torrino.eworldtech.whendidi.backup.BackupInfo.DropboxRequestResult;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

public class DropBoxInfoReader extends BackupInfoReader {

    public DropBoxInfoReader(Context context) {
        super(context);
    }

    /**
     * Every branch and catch assigns a BackupInfo, so one is returned unless an unchecked
     * exception escapes.
     */
    public BackupInfo readInfoDropbox(DbxClientV2 dbxClient) {
        InputStream inputStream = null;
        BackupInfo backupInfo = null;
        try {
            if (dbxClient == null) {
                backupInfo = BackupInfo.createError(DropboxRequestResult.NO_REQUEST_SENT);
            } else {
                DbxUserFilesRequests files = dbxClient.files();
                // Checking metadata first lets a missing file be reported as NO_BACKUP_FILE rather
                // than as a download error.
                if (!backupExists(files)) {
                    backupInfo = BackupInfo.createError(DropboxRequestResult.NO_BACKUP_FILE);
                } else {
                    DbxDownloader<FileMetadata> result = files.download("/whendidibk.json");
                    if (result != null) {
                        inputStream = result.getInputStream();
                        // readInfoStream closes the download stream through its readers. SUCCESS
                        // is set only after parsing finishes, so an IOException while parsing ends
                        // up as FAILED_NO_NETWORK in the catch below.
                        backupInfo = super.readInfoStream(inputStream);
                        result.close();
                        backupInfo.setDropboxRequestResult(DropboxRequestResult.SUCCESS);
                    } else {
                        // A null downloader is reported the same way as a missing file.
                        backupInfo = BackupInfo.createError(DropboxRequestResult.NO_BACKUP_FILE);
                    }
                }
            }
        } catch (BadRequestException e) {
            // BadRequestException and NetworkIOException are Dropbox exception subtypes, so they
            // are caught before the general DbxException handler, which would otherwise take them.
            Logger.logError( "DropBoxInfoReader.readInfoDropbox() Bad request error", e);
            backupInfo = BackupInfo.createError(DropboxRequestResult.BAD_REQUEST_ERROR);
        } catch (NetworkIOException e) {
            // no network
            e.printStackTrace();
            Logger.logError("DropBoxInfoReader.readInfoDropbox() network error", e);
            backupInfo = BackupInfo.createError(DropboxRequestResult.FAILED_NO_NETWORK);
        } catch (IOException e) {
            // An IOException here comes from reading the downloaded stream, and it is reported
            // with the same FAILED_NO_NETWORK code as a network failure.
            Logger.logError("DropBoxInfoReader.readInfoDropbox() IO error", e);
            e.printStackTrace();
            backupInfo = BackupInfo.createError(DropboxRequestResult.FAILED_NO_NETWORK);
        } catch (DbxException e) {
            e.printStackTrace();
            Logger.logError("DropBoxInfoReader.readInfoDropbox() problem reading file info", e);
            backupInfo = BackupInfo.createError(DropboxRequestResult.FAILED_DROPBOX_ERROR);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return backupInfo;
    }

    /**
     * Only a not-found path is treated as no backup file here; other errors, including auth or
     * network failures, are left for the download to report.
     */
    private boolean backupExists(DbxUserFilesRequests files) {
        boolean backupExists = false;
        try {
            files.getMetadata("/whendidibk.json");
            backupExists = true;
        } catch (GetMetadataErrorException e) {
            e.printStackTrace();
            // For example, a path error of kind not-found gives false. A path error of another
            // kind, or a non-path error, gives true.
            backupExists = !(e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound());
        } catch (DbxException e) {
            e.printStackTrace();
            // Counting these as present sends readInfoDropbox on to the download, whose own
            // exception, if any, sets the result code.
            backupExists = true;
        }
        return backupExists;
    }



}
