/*
 * Builds file handles for the backup file on external storage or in app-private storage, and pulls
 * single values out of one-line "key": value text such as the lines of a JSON backup. The parse
 * helpers return -1 or null instead of throwing, so callers must check for those values.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;
import android.os.Environment;

import com.torrino.eworldtech.whendidi.utils.Logger;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Throws IOException when external storage isn't mounted or the whendidi folder can't be
	 * created; otherwise returns a handle to whendidibk.json in that folder, which may not exist
	 * yet.
	 */
	public static File createFileHandle(Context context) throws IOException {
		String state = Environment.getExternalStorageState();
		if ( !state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) ) {
			throw new IOException("No_external_storage_found");
		}
		File sdDir = new File(Environment.getExternalStorageDirectory(), "whendidi");
		if ( !sdDir.exists() ) {
			if ( !sdDir.mkdir() ) {
				throw new IOException("Failed to create directory [" + sdDir.getAbsolutePath() + "]");
			}
		}
		File file = new File(sdDir, "whendidibk.json");
		
		return file;
	}
	
	/**
	 * Uses the same file name as the external backup, but places it under the app's private files
	 * directory; the file itself isn't created here.
	 */
	public static File createDropboxFileHandle(Context context) throws IOException {
		File dataDirectory = context.getFilesDir();
		File file = new File(dataDirectory, "whendidibk.json");
		return file;
	}
	
	public static File createLocalFileHandle(Context context, String filename) throws IOException {
		File dataDirectory = context.getFilesDir();
		File file = new File(dataDirectory, filename);
		return file;
	}
	
	public static long parseLongValue(String line) {
		// A result of -1 means the value was missing or couldn't be parsed, so a real stored -1
		// can't be told apart from a failure.
		long lValue = -1;
		String strValue = parseStringValue(line);
		if ( strValue != null ) {
			try {
				lValue = Long.parseLong(strValue);
			} catch ( NumberFormatException e ) {
				Logger.logError("Failed to read long value from [" + line + "]", e);
			}
		}
		return lValue;
	}
	
	public static int parseIntValue(String line) {
		// As in parseLongValue, -1 covers both a missing value and a parse failure.
		int iValue = -1;
		String strValue = parseStringValue(line);
		if ( strValue != null ) {
			try {
				iValue = Integer.parseInt(strValue);
			} catch ( NumberFormatException e ) {
				Logger.logError("Failed to read int value from [" + line + "]", e);
			}
		}
		return iValue;
	}
	
	/**
	 * Example: `  "count": "12",` loses its trailing comma, splits to ` "12"`, is trimmed and has
	 * its quotes dropped, giving 12. Only the text between the first and second colon is kept, and
	 * a line with no colon gives null.
	 */
	public static String parseStringValue(String line) {
		String value = null;
		if ( line != null && line.length() >= 1 ) {
			String parseString = line;
			if ( parseString.endsWith(",") ) {
				parseString = parseString.substring(0, parseString.length() - 1);
			}
			String bits[] = parseString.split(":");
			if ( bits.length > 1 ) {
				value = bits[1].trim();
				if ( value.startsWith("\"") ) {
					value = value.substring(1);
				}
				if ( value.endsWith("\"") ) {
					value = value.substring(0, value.length() - 1);
				}
			}
		}
		return value;
	}
	
	/**
	 * Reads the text between "version": and the first comma of the whole line, so
	 * `{"version":3,"x":1}` gives 3. It returns -1 when either marker is missing, when the comma
	 * comes before the key, or when that text isn't an integer.
	 */
	public static int getVersion(String line) {
		int vIndex = line.indexOf("\"version\":");
		int cIndex = line.indexOf(",");
		if ( vIndex >= 0 && cIndex > vIndex ) {
			int versionStartIndex = vIndex + "\"version\":".length();
			String verSubstring = line.substring(versionStartIndex, cIndex);
			try {
				int version = Integer.parseInt(verSubstring);
				return version;
			} catch ( NumberFormatException e ) {
				Logger.logError("Invalid version string found in line [" + line + "]");
			}
		}
		return -1;
	}
}
