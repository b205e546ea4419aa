package com.torrino.eworldtech.whendidi.errors;

import static com.torrino.eworldtech.whendidi.errors.BaseCodeId.DROPBOX_BASE;
import static com.torrino.eworldtech.whendidi.errors.BaseCodeId.EVENTS_BASE;
import static com.torrino.eworldtech.whendidi.errors.BaseCodeId.FAVOURITES_BASE;
import static com.torrino.eworldtech.whendidi.errors.BaseCodeId.MEASUREMENTS_BASE;

/**
 * Error code to use when logging messages to report errors.
 */
public enum ErrorCode {

	ADD_EVENT_TOPIC_NULL(EVENTS_BASE + 1),
	ADD_EVENT_TOPIC_NOT_STORED(EVENTS_BASE + 2),
	ADD_EVENT_TOPIC_NO_ID(EVENTS_BASE + 3),
	WIDGET_TOPIC_NO_ID(EVENTS_BASE + 4),
	WIDGET_TOPIC_DOES_NOT_EXIST(EVENTS_BASE + 5),
	/** if a measurement has no id, there is a problem */
	NO_MEASUREMENT_ID(MEASUREMENTS_BASE + 1),
	/** Failed to authenticate user when using storage 
	 * TODO: use FTC#AUTHENTICATION_ERROR */
	DROPBOX_AUTHENTICATION_ERROR(DROPBOX_BASE + 1),
	/** Failed to determine the type of restore */
	DROPBOX_DETERMINE_RESTORE(DROPBOX_BASE + 2),
	/** Tried to add a new favurite with a null topic */
	ADD_FAVOURITE_TOPIC_NULL(FAVOURITES_BASE + 1),
	/** Failed to store the new favourite */
	ADD_FAVOURITE_TOPIC_NOT_STORED(FAVOURITES_BASE + 2),
	/** The new favourite has no id */
	ADD_FAVOURITE_TOPIC_NO_ID(FAVOURITES_BASE + 3),
	/** Failed to parse the JSON stored in a recurring event  */
	READ_RECURRING_JSON_ERROR(FAVOURITES_BASE + 1);
	
	/**
	 * Numeric code, computed as base plus offset; for example EVENTS_BASE + 2 gives 102.
	 */
	private final int m_id;

	private ErrorCode(int id)
	{
		m_id = id;
	}

	/**
	 * Returns the number alone, without the enum name.
	 */
	public int getId() {
		return m_id;
	}

	@Override
	public String toString() {
		// Logs carry both the name and the number, for example ADD_EVENT_TOPIC_NOT_STORED#102, so
		// an entry can be matched to its code either way.
		String str = name() + "#" +m_id;
		return str;
	}
}
