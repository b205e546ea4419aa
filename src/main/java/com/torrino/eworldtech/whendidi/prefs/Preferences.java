/*
 * Reads each setting afresh from the default SharedPreferences through typed getters, each with a
 * fixed key and a default used when the key is unset. Nothing is cached, so a change written
 * elsewhere shows on the next call. Enum settings are stored as their constant names and turned
 * back with valueOf.
 */
package com.torrino.eworldtech.whendidi.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrino.eworldtech.whendidi.utils.DateFormatType;

/**
 * The user's settings, read from the default SharedPreferences on every call. The keys and
 * defaults match res/xml/preferences.xml.
 */
public class Preferences {

	/**
	 * Constant names are the stored strings, so renaming a constant stops saved values from being
	 * read.
	 */
	public enum AlertClickAction {
		add_event, list_events
	}

	public enum DurationType {
		hours, minutes, seconds
	}

	/**
	 * Only used to look up the default SharedPreferences on each read.
	 */
	private final Context m_context;

	public Preferences(Context context) {
		m_context = context;
	}

	/**
	 * Same as the constructor; each call makes a new instance.
	 */
	public static Preferences getPreferences(Context context) {
		return new Preferences(context);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_context);
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		return prefs().getBoolean(key, defaultValue);
	}

	private String getString(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public boolean dofloatingButtons() {
		return getBoolean("floatingbuttons", true);
	}

	public boolean useMonthsDaysAgoForCategories() {
		return getBoolean("monthsdaysago", false);
	}

	public boolean doPrefillValues() {
		return getBoolean("prefillvalues", false);
	}

	public boolean doPrefillNote() {
		return getBoolean("prefillnote", false);
	}

	public boolean doPrefillTime() {
		return getBoolean("prefilltime", false);
	}

	public boolean doEditDateOnAdd() {
		return getBoolean("editdateonadd", true);
	}

	public boolean showDaysBetween() {
		return getBoolean("showdaysbetween", false);
	}

	public boolean doBackButtonCheck() {
		return getBoolean("backbuttoncheck", true);
	}

	public boolean doCreateHeaders() {
		return getBoolean("shareheaders", true);
	}

	public boolean doShareNotes() {
		return getBoolean("sharenotes", true);
	}

	public boolean doAttachment() {
		return getBoolean("shareattachment", false);
	}

	public boolean doChartAnimation() {
		return getBoolean("chartanimation", true);
	}

	public boolean allowQuickAdds() {
		return getBoolean("widgetquickadd", true);
	}

	public boolean widgetShowEventsList() {
		return getBoolean("widgetshoweventslist", false);
	}

	public boolean isAutobackupEnabled() {
		return getBoolean("autobackup", false);
	}

	/**
	 * "all", "10", "50" or "100".
	 */
	public String getShareEventsAmount() {
		// Returned as the stored text; a caller needing a count must parse it and handle "all"
		// itself.
		return getString("shareeventsnumber", "all");
	}

	public AlertClickAction getAlertsClickAction() {
		// valueOf needs an exact match with a constant name; any other stored text throws
		// IllegalArgumentException.
		return AlertClickAction.valueOf(getString("alertsclicklaunch", AlertClickAction.add_event.name()));
	}

	public DurationType getDurationConversion() {
		return DurationType.valueOf(getString("durationconversion", DurationType.hours.name()));
	}

	public DurationType getDurationShortConversion() {
		return DurationType.valueOf(getString("durationshortconversion", DurationType.minutes.name()));
	}

	public DurationType getElapsedTimeConversion() {
		return DurationType.valueOf(getString("elaspedtimeconversion", DurationType.hours.name()));
	}

	/**
	 * 0 for all events, otherwise a negative number of months before the last event's month.
	 */
	public int getChartDateRangeMonths() {
		// The setting is stored as a string; for example "-3" gives -3, and text that is not an
		// integer throws NumberFormatException.
		return Integer.parseInt(getString("chartdaterange", "0"));
	}

	public DateFormatType getEventsListDateFormat() {
		// Falls back to SYSTEM_MEDIUM only when the key is unset.
		return DateFormatType.valueOf(getString("eventslistdateformat", DateFormatType.SYSTEM_MEDIUM.name()));
	}
}
