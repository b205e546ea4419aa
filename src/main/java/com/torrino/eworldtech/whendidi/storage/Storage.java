package com.torrino.eworldtech.whendidi.storage;

/**
 * Table and column names shared by the storage code. Changing a value renames a column in new
 * databases only, so existing databases need a matching upgrade step.
 */
public class Storage
{
    /** Events table name */
    public static final String EVENTS_TABLE = "events";
    /** Event table unique id field name */
    public static final String EVENT_ID = "_id";
    /** Event table time field name */
    public static final String EVENT_TIME = "time";
	/** Event table quantity field name if the event is used as a measurement */
	public static final String EVENT_QUANTITY = "quantity";
	/** Event table price field name if the event is related to a product */
	public static final String EVENT_PRICE = "price";
	/** Event table topic id (related topic) field name*/
	public static final String EVENT_TOPIC_ID = "eventtopicid";
	/** Event table note field name */
	public static final String EVENT_NOTE = "custom";

	
    /** Topics table name */
    public static final String TOPICS_TABLE = "topics";
    /** Topic table unique id */
    public static final String TOPIC_ID = "_id";
    /** Topic table name */
    public static final String TOPIC_NAME = "name";
    /** Topic table description */
    public static final String TOPIC_DESCRIPTION = "description";
    /** Topic table event count field name */
    public static final String TOPIC_EVENT_COUNT = "count";
    /** Measurement id - not set for standard topics */
    public static final String TOPIC_MEASUREMENT_ID = "measurementid";
    /** Topic type */
    public static final String TOPIC_TYPE = "topictype";
    /** Topic operation type */
    public static final String TOPIC_OPERATION_TYPE = "operationtype";
    /** Additional configuration data */
    public static final String TOPIC_CONFIG = "config";
    /** Topic archive type */
    public static final String TOPIC_ARCHIVED = "archived";
	
    /** Measurement table name */
    public static final String MEASUREMENT_TABLE = "measurement";
    /** Measurement table - unique id */
    public static final String MEASUREMENT_ID = "_id";
    /** Measurement table - measurement name */
    public static final String MEASUREMENT_NAME = "name";
    /** Measurement table - short text for the measurement */
    public static final String MEASUREMENT_SYMBOL = "symbol";
    /** Measurement table - measurement format type */
    public static final String MEASUREMENT_FORMAT = "format";
    /** Measurement table - measurement type */
    public static final String MEASUREMENT_TYPE = "type";
    /** Measurement table - measurement specific data */
    public static final String MEASUREMENT_CUSTOM = "custom";
	
    /** Favourites table name */
    public static final String FAVOURITES_TABLE = "favourites";
    /** Favorites table - unique id */
    public static final String FAVOURITE_ID = "_id";
    /** Favorites table - description  of the favourite */
    public static final String FAVOURITE_DESCRIPTION = "description";
    /** Favourites table - id of the topic the favorite relates to*/
    public static final String FAVOURITE_TOPIC_ID = "topicid";
    /** Favorites table - group id used to group like favorites */
    public static final String FAVOURITE_GROUP_ID = "groupid";
    /** Favorites table - parameter 1 - use for whatever */
    public static final String FAVOURITE_PARAM1 = "param1";
    /** Favorites table - parameter 2 - use for whatever */
    public static final String FAVOURITE_PARAM2 = "param2";
    /** Favorites table - parameter 3 - use for whatever */
    public static final String FAVOURITE_PARAM3 = "param3";
    /** Favorites table - parameter 4 - use for whatever */
    public static final String FAVOURITE_PARAM4 = "param4";
    /** Favorites table - text parameter - use for whatever */
    public static final String FAVOURITE_TEXT_PARAM = "textparam";
	/** Favourites table type, used to identify favourite */
	public static final String FAVOURITE_TYPE = "type";
	/** Favourites table custom data */
	public static final String FAVOURITE_CUSTOM = "custom";
	
	
	/** Appdata data table */
	public static final String APPDATA_TABLE = "appdata";
	/** Appdata data table data name column */
	public static final String APPDATA_NAME = "name";
	/** Appdata data table data value column */
	public static final String APPDATA_VALUE = "value";

	// APPDATA_TABLE/APPDATA_NAME storage specific app data constants
    public static final String APPDATA_FAVOURITES_POS_NAME = "favpos";
	
    // Alerts table
	/** Alert table */
	public static final String ALERTS_TABLE = "alerts";
	/** Alert table - unique id */
	public static final String ALERT_ID = "_id";
	/** Alert table - title */
	public static final String ALERT_TITLE = "title";
    /** Alert table description */
    public static final String ALERT_DESCRIPTION = "desc";
	/** Alert table topic id */
	public static final String ALERT_TOPIC_ID = "topicid";
	/** Alert table alert data */
	public static final String ALERT_DATA = "data";
	/** Alert table custom data */
	public static final String ALERT_CUSTOM = "custom";
	
	// Alerts data - not columns of the alerts table
	/** Alert configuration */
	public static final String ALERT_CONFIGURATION = "config";
	/** Alert activation indicator */
	public static final String ALERT_ENABLED = "enabled";
	
    // Predefined end times
    public static final String PREDEFINED_END_TIMES_TABLE = "predefinedendtimes";
    /**
     * The name _id lets these tables back Android cursor adapters, which need that column.
     */
    public static final String PREDEFINED_END_TIME_ID = "_id";
    public static final String PREDEFINED_END_TIME_TITLE = "title";
	/** End time in HHMM form */
	public static final String PREDEFINED_END_TIME = "endtime";
	
	
	/** Favourites table - position */
    public static final String APPDATA_FAVOURITES_POS = "favpos";	
	
	// Database constants
	public static final String DATABASE_NAME = "whendidi.db";
	/**
	 * Raise this together with a new case in SQLOpenHelper.onUpgrade, or existing databases will
	 * not get the change.
	 */
	public static final int DATABASE_VERSION = 4;
}
