/*
 * Sort options for the topic list, each pairing a display label with an integer stored in the
 * database. getOrderedList gives the order used for display. fromValue and fromDisplayText map
 * stored or shown values back to a constant, falling back to NAME_ASCENDING when nothing matches.
 */
package com.torrino.eworldtech.whendidi.topicsactivities;

import java.util.ArrayList;
import java.util.List;

public enum TopicsSortOrder {

	NAME_ASCENDING("Name Asending", 0), NAME_DESCENDING("Name Desending", 1), DAYS_ASCENDING(
			"Days Ago Asending", 2), DAYS_DESCENDINGS("Days Ago Desending", 3), EVENTS_ASCENDING(
					"Events Count Asending", 4), EVENTS_DESCENDING(
							"Events Count Desending", 5);

	private String m_displayText;
	private int m_dbValue;

	private TopicsSortOrder(String displayText, int dbValue) {
		this.m_displayText = displayText;
		this.m_dbValue = dbValue;
	}

	public String getDisplayText() {
		return m_displayText;
	}

	public int getDbValue() {
		return m_dbValue;
	}
	
	/**
	 * A new list is built on each call, in declaration order, so callers may change it freely.
	 */
	public static List<TopicsSortOrder> getOrderedList() {
		List<TopicsSortOrder> list = new ArrayList<TopicsSortOrder>();
		list.add(NAME_ASCENDING);
		list.add(NAME_DESCENDING);
		list.add(DAYS_ASCENDING);
		list.add(DAYS_DESCENDINGS);
		list.add(EVENTS_ASCENDING);
		list.add(EVENTS_DESCENDING);
		return list;
	}
	
	/**
	 * Linear search over values(): 3 gives DAYS_DESCENDINGS, and an unknown value such as 9 gives
	 * NAME_ASCENDING.
	 */
	public static TopicsSortOrder fromValue(int value) {
		for (TopicsSortOrder tso : values()) {
			if (tso.getDbValue() == value) {
				return tso;
			}
		}
		
		//Default
		return NAME_ASCENDING;
	}
	
	/**
	 * Matching ignores case, so "name desending" gives NAME_DESCENDING; a null value matches
	 * nothing and gives NAME_ASCENDING.
	 */
	public static TopicsSortOrder fromDisplayText(String value) {
		for (TopicsSortOrder tso : values()) {
			if (tso.getDisplayText().equalsIgnoreCase(value)) {
				return tso;
			}
		}
		
		//Default
		return NAME_ASCENDING;
	}

}
