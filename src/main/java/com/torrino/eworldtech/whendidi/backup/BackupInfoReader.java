/*
 * Reads summary details of a backup (format version, save date, event and topic counts) from a
 * JSON-like text backup, line by line, without parsing the whole document. readInfoLocal opens the
 * local backup file that FileUtils locates and passes its stream to readInfoStream, which
 * subclasses reuse for other sources such as a downloaded stream. The context is used only to
 * locate that file.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;

import com.torrino.eworldtech.whendidi.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class BackupInfoReader {

	private final Context m_context;

	public BackupInfoReader(Context context) {
		m_context = context;
	}

	/**
	 * Returns null when there is no file handle, the file does not exist, or opening or reading
	 * fails; errors are logged, not thrown. The stream is closed here in every case.
	 */
	public BackupInfo readInfoLocal() {
		BackupInfo backupInfo = null;
		FileInputStream inputStream = null;
		try {
			File file = FileUtils.createFileHandle(m_context);
			if (file != null && file.exists()) {
				inputStream = new FileInputStream(file);
				backupInfo = readInfoStream(inputStream);
			}
		} catch (FileNotFoundException fnfe) {
			Logger.logError("Could not open file", fnfe);
		} catch (IOException ioe) {
			Logger.logError("Cannot read file", ioe);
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
	 * Scans lines for four known keys and stops once four matches have been counted, so a repeated
	 * key also counts toward that limit. It returns a new BackupInfo unless reading throws, and
	 * closing its readers also closes the caller's stream.
	 */
	protected BackupInfo readInfoStream(InputStream inputStream) throws IOException {
		BackupInfo backupInfo = null;
		InputStreamReader inputStreaReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = null;
		backupInfo = new BackupInfo();
		try {
			bufferedReader = new BufferedReader(inputStreaReader);
			int numberFound = 0;
			int MAX_FOUND = 4;
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.length() < 1) {
					continue;
				}
				// The version key is matched anywhere in the line, while the other keys must start
				// the line. A version of 2 or lower ends the scan at once, so the date and counts
				// stay unset.
				if (line.contains("\"version\":")) {
					numberFound++;
					int version = FileUtils.getVersion(line);
					backupInfo.setVersion(version);
					if (version <= 2) {
						// no point continuing as the information we need
						// will not be available
						break;
					}
				}
				if (line.startsWith("\"saveddatelong\":")) {
					numberFound++;
					long saveddate = FileUtils.parseLongValue(line);
					// A value of zero or less leaves the creation date unset.
					if (saveddate > 0) {
						Date date = new Date(saveddate);
						backupInfo.setCreationDate(date);
					}
				}
				if (line.startsWith("\"eventcount\":")) {
					numberFound++;
					int eventCount = FileUtils.parseIntValue(line);
					backupInfo.setEventCount(eventCount);
				}
				if (line.startsWith("\"topiccount\":")) {
					numberFound++;
					int eventCount = FileUtils.parseIntValue(line);
					backupInfo.setTopicCount(eventCount);
				}
				if (numberFound >= MAX_FOUND) {
					break;
				}

			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ioe) {}
			}
			if (inputStreaReader != null) {
				try {
					inputStreaReader.close();
				} catch (IOException ioe) {}
			}
		}
		return backupInfo;
	}
}
