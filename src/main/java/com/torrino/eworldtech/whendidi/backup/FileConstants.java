/*
 * Holds the names and keys that define the backup file: its local and remote file names, folder
 * and MIME type, the format version, and the JSON keys. Constants written in quotes and ending
 * with a colon are raw prefixes that FileBackupTask writes straight into the text, followed by a
 * value or an opening bracket. Plain keys are passed to JSONObject.put for each record's fields.
 * Keys reused across record types, such as id, do not clash because each record is its own object.
 */
package com.torrino.eworldtech.whendidi.backup;

public class FileConstants {
    // Data file definitions.
    public static final String WHENDIDIBK_DIR = "whendidi";
    public static final String WHENDIDI_LOCAL_FILE_NAME = "whendidibk.json";
    /**
     * The remote copy uses the same file name as the local one, so changing the local name renames
     * both.
     */
    public static final String WHENDIDI_REMOTE_FILE_NAME = WHENDIDI_LOCAL_FILE_NAME;
    public static final String WHENDIDI_REMOTE_FOLDER = "WhenDidI";
    public static final String WHENDIDI_REMOTE_MIME_TYPE = "text/plain";
    public static final String WHENDIDI_DOWNLOAD_FILE_NAME = "whendididown.json";
    public static final String WHENDIDI_UPLOAD_FILE_NAME = "whendidiup.json";
    /**
     * Written as the value of the version field at the top of each backup, producing "version":4
     * followed by a comma.
     */
    public static final int BACKUP_VERSION = 4;
    /**
     * The escaped quotes and trailing colon let the writer concatenate key and value directly, as
     * in "version":4.
     */
    public static final String VERSION = "\"version\":";
    /**
     * The bare form of the version key, without quotes or colon.
     */
    public static final String VERSION_KEY = "version";
    public static final String LONG_DATE_KEY = "longdate";
    public static final String DATE_KEY = "date";
    public static final String EVENTS_KEY = "events";
    public static final String TOPICS_KEY = "topics";
    public static final String TOPIC_COUNT = "\"topiccount\":";
    public static final String SAVED_DATE = "\"saveddate\":";
    public static final String SAVED_DATE_LONG = "\"saveddatelong\":";
    public static final String APP_DATA_START = "\"appdata\":";
    public static final String APPDATA_NAME = "name";
    public static final String APPDATA_VALUE = "value";
    public static final String MEASUREMENTS_START = "\"measurements\":";
    public static final String PREDEFINED_END_TIMES_START = "\"pendtimes\":";
    public static final String TOPICS_START = "\"topics\":";
    public static final String EVENTS_START = "\"events\":";
    public static final String ALERTS_START = "\"alerts\":";
    public static final String FAVOURITES_START = "\"favourites\":";
    /**
     * Closes every array section; FileBackupTask appends a comma after it for each section except
     * the last one, app data.
     */
    public static final String END_TAG = "]";
    public static final String MEASUREMENT_ID = "id";
    public static final String MEASUREMENT_NAME = "name";
    public static final String MEASUREMENT_SYMBOL = "symbol";
    public static final String MEASUREMENT_TYPE = "type";
    public static final String MEASUREMENT_FORMAT = "format";
    public static final String PREDEFINED_END_TIME_ID = "id";
    public static final String PREDEFINED_END_TIME_TITLE = "title";
    public static final String PREDEFINED_END_TIME = "endtime";
    public static final String TOPIC_ID = "id";
    public static final String TOPIC_NAME = "name";
    public static final String TOPIC_DESCRIPTION = "desc";
    public static final String TOPIC_MEASUREMENT_ID = "msureid";
    public static final String TOPIC_TYPE = "type";
    public static final String TOPIC_OPERATION_TYPE = "optype";
    public static final String TOPIC_ARCHIVE = "archived";
    public static final String EVENT_ID = "id";
    public static final String EVENT_PRICE = "cost";
    public static final String EVENT_QUANTITY = "qant";
    public static final String EVENT_TIME = "time";
    public static final String EVENT_TOPIC_ID = "topicid";
    public static final String EVENT_COUNT = "\"eventcount\":";
    public static final String EVENT_NOTE = "note";
    public static final String FAVOURITE_ID = "id";
    public static final String FAVOURITE_TYPE = "type";
    public static final String FAVOURITE_CUSTOM = "custom";
    public static final String FAVOURITE_TOPIC_ID = "topicid";
    public static final String FAVOURITE_GROUP_ID = "groupid";
    public static final String FAVOURITE_DESCRIPTION = "desc";
    public static final String FAVOURITE_PARAM1 = "param1";
    public static final String FAVOURITE_PARAM2 = "param2";
    public static final String FAVOURITE_PARAM3 = "param3";
    public static final String FAVOURITE_PARAM4 = "param4";
    public static final String FAVOURITE_TEXT_PARAM = "textparam";
    public static final String ALERT_ID = "id";
    public static final String ALERT_TOPIC_ID = "topicid";
    public static final String ALERT_TITLE = "title";
    public static final String ALERT_DESCRIPTION = "desc";
    public static final String ALERT_DATA = "data";
}
