/*
 * Reads the backup summary from the app properties of the backup file on Google Drive, the
 * properties that GoogleDriveBackupTask writes. The version, creation time, event count and topic
 * count are each parsed separately, so a malformed value is logged and left unset without
 * affecting the others. Drive IOExceptions are logged and then rethrown to the caller.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Google drive info reader
 * 
 */

public class GoogleDriveInfoReader extends BackupInfoReader {

	public GoogleDriveInfoReader(Context context) {
		super(context);
	}

	/**
	 * Read the backup info from the drive service
	 * 
	 * @param driveService
	 * @return backup info
	 * @throws IOException
	 */
	public BackupInfo readInfoFromDrive(final Drive driveService)
			throws IOException {
		BackupInfo backupInfo = null;
		try {
			File whenDidIFile = null;
			// Uses the single-argument lookup, which needs no parent folder.
			whenDidIFile = GoogleDriveActivity.findWhenDidIFile(driveService);
			if (whenDidIFile != null) {
				Map<String, String> appProperties = whenDidIFile.getAppProperties();
				// A file without app properties yields null, the same result as when no file is
				// found.
				if (appProperties != null) {
					backupInfo = new BackupInfo();
					String version = appProperties
							.get("version");
					if (StringUtils.isNotBlank(version)) {
						try {
							int ver = Integer.parseInt(version);
							backupInfo.setVersion(ver);
						} catch (NumberFormatException e) {
							Logger.logError("GoogleDriveInfoReader:Invalid version string found ["
									+ version + "]");
						}
					}

					String longDate = appProperties.get("longdate");
					if (StringUtils.isNotBlank(longDate)) {
						try {
							long dl = Long.parseLong(longDate);
							// The value holds milliseconds since the epoch, matching the
							// "longdate" property that the backup task writes.
							Date dt = new Date(dl);
							backupInfo.setCreationDate(dt);
						} catch (NumberFormatException e) {
							Logger.logError("GoogleDriveInfoReader:Cannot parse date string ["
									+ longDate + "]");
						}
					}

					String eventString = appProperties.get("events");
					if (StringUtils.isNotBlank(eventString)) {
						try {
							int events = Integer.parseInt(eventString);
							backupInfo.setEventCount(events);
						} catch (NumberFormatException e) {
							Logger.logError("GoogleDriveInfoReader:Invalid event count string found ["
									+ eventString + "]");
						}
					}

					String topicString = appProperties.get("topics");
					if (StringUtils.isNotBlank(topicString)) {
						try {
							int topics = Integer.parseInt(topicString);
							backupInfo.setTopicCount(topics);
						} catch (NumberFormatException e) {
							Logger.logError("GoogleDriveInfoReader:Cannot parse topic string ["
									+ topicString + "]");
						}
					}
				}
			}
		} catch (IOException e) {
			Logger.logError("Cannot read from drive file", e);
			// Rethrown after logging, so the caller can tell a Drive failure apart from the null
			// that means no backup exists.
			throw e;
		}
		return backupInfo;
	}
}
