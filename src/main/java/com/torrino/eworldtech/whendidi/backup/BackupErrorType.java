package com.torrino.eworldtech.whendidi.backup;

/**
 * Outcome codes for backup and restore tasks; NO_ERROR means success.
 */
public enum BackupErrorType
{
    NO_ERROR,
	NO_STORAGE,				 			// backup has failed if we cant find an external storage
	CANNOT_CREATE_FILE,					// backup failed if we failed to create backup folder or file
	FILE_DOES_NOT_EXIST,				// restore file does not exist
	INVALID_VERSION,					// backup version is not supported
	IO_ERROR,							// a read or write error occurred
	CANCEL_VALIDATION,					// user cancelled while validating file
	CANCELLED,							// user cancelled while creating backup
	FAILED_DATA_CLEAN,                  // error occurred during data clean phase
	JSON_VALIDATION,					// failed to validate json data
	FAILED_DATA_LOAD,            		// failed to load json for backup
	JSON_DATA_LOAD,               	    // a JSONException occurred during loading of JSON into main db tables
	FAILED_DATA_SAVE,            	    // failed to save data
	JSON_DATA_SAVE,						// a JSONException occurred during building backup JSON
    /**
     * The DROPBOX values apply only to the Dropbox backup path.
     */
    DROPBOX_ERROR,                   // backup failed if dropbox error
    DROPBOX_UNLINK,
    DROPBOX_FILE_TO_BIG,
    DROPBOX_CANCELLED,
    DROPBOX_RESTORE_NO_FILE
}
