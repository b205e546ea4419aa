/*
 * Settings screen fragment that loads a preference XML named by its "resource" argument, gives a
 * first value to list preferences that have none stored, and keeps each list's summary showing the
 * current choice. onCreate looks the list preferences up by key and keeps them in fields. It also
 * fills the events date-format list from DateUtils. onResume writes every summary and then
 * registers the fragment as a SharedPreferences listener. onPause unregisters it, so
 * onSharedPreferenceChanged refreshes one summary per changed key only while the screen is in the
 * foreground.
 */
package com.torrino.eworldtech.whendidi.prefs;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.torrino.eworldtech.whendidi.utils.DateFormatType;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

@TargetApi(11)
public class WhenDidIPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences
		int res = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
		addPreferencesFromResource(res);
		// findPreference returns null when the loaded XML lacks the key, so each list preference
		// is null-checked before use; different resources can hold different subsets of these
		// lists.
		m_eventAmountListPref = (ListPreference) getPreferenceManager().findPreference("shareeventsnumber");
		if (m_eventAmountListPref != null) {
			// A list with no stored value gets its first entry, so getEntry in onResume has a
			// choice to show as the summary.
			if (m_eventAmountListPref.getValue() == null) {
				m_eventAmountListPref.setValueIndex(0);
			}
		}
		m_alertClickActionListPref = (ListPreference) getPreferenceManager().findPreference("alertsclicklaunch");
		if (m_alertClickActionListPref != null) {
			if (m_alertClickActionListPref.getValue() == null) {
				m_alertClickActionListPref.setValueIndex(0);
			}
		}
		
		m_durationListPref = (ListPreference) getPreferenceManager().findPreference("durationconversion");
		m_durationShortListPref = (ListPreference) getPreferenceManager().findPreference("durationshortconversion");
		m_elapsedTimeListPref = (ListPreference) getPreferenceManager().findPreference("elaspedtimeconversion");
		m_chartDateRangeListPref = (ListPreference) getPreferenceManager().findPreference("chartdaterange");

		//-- Event Date Lists
		m_eventsDateFormatListPref = (ListPreference) getPreferenceManager().findPreference("eventslistdateformat");
		if (m_eventsDateFormatListPref != null) {
			// Each map entry becomes one list row: the string is the text the user sees, and the
			// key's toString is the stored value. onResume and onSharedPreferenceChanged parse
			// that value back with DateFormatType.valueOf, so the round trip relies on toString
			// giving the constant name.
			final Map<DateFormatType, String> allDateStringMap = DateUtils.createAllDateStrings(getActivity());
			// With an empty map the list keeps whatever entries the XML gave it, and no first
			// value is set.
			if (!allDateStringMap.isEmpty()) {
				final int size = allDateStringMap.size();
				CharSequence[] names = new CharSequence[size];
				CharSequence[] values = new CharSequence[size];
				
				int count = 0;
				for (Map.Entry<DateFormatType, String> entry : allDateStringMap.entrySet()) {
					names[count] = entry.getValue();
					values[count] = entry.getKey().toString();
					count++;
				}
				m_eventsDateFormatListPref.setEntries(names);
				m_eventsDateFormatListPref.setEntryValues(values);
				if (m_eventsDateFormatListPref.getValue() == null) {
					m_eventsDateFormatListPref.setValueIndex(0);
				}
			}
		}

		// Edit End Time list
		Preference button = (Preference) getPreferenceManager().findPreference("editendtimes");
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				// The intent is built once, when the listener is created during onCreate, and the
				// same intent is reused on every click.
				Intent intent = new Intent(getActivity(), SetPredefinedEndTimesActivity.class);
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(intent);
					// Returning true marks the click as handled.
					return true;
				}
			});
		}
	}

	/**
	 * Summaries are rebuilt on every resume because the listener is not registered while paused,
	 * so any change made in that time would otherwise not be shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Sets the summary views to current selections
		if (m_eventAmountListPref != null) {
			m_eventAmountListPref.setSummary(m_eventAmountListPref.getEntry());
		}
		if (m_durationListPref != null) {
			m_durationListPref.setSummary(m_durationListPref.getEntry());
		}
		if (m_durationShortListPref != null) {
			m_durationShortListPref.setSummary(m_durationShortListPref.getEntry());
		}
		if (m_elapsedTimeListPref != null) {
			m_elapsedTimeListPref.setSummary(m_elapsedTimeListPref.getEntry());
		}
		if (m_alertClickActionListPref != null) {
			m_alertClickActionListPref.setSummary(m_alertClickActionListPref.getEntry());
		}
		if (m_chartDateRangeListPref != null) {
			m_chartDateRangeListPref.setSummary(m_chartDateRangeListPref.getEntry());
		}
		if (m_eventsDateFormatListPref != null) {
			// For the date format the summary is today's date printed in the chosen format, a
			// preview rather than the entry's name.
			final String value = m_eventsDateFormatListPref.getValue();
			final DateFormatType dateFormatType = DateFormatType.valueOf(value);
			final DateFormat dateFormat = DateUtils.createDateFormat(dateFormatType, getActivity());
			m_eventsDateFormatListPref.setSummary(dateFormat.format(new Date()));
		}
		
		// Setup a listener to update the summary when the selections change
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Keys must match the strings used in onCreate character for character, including
		// "elaspedtimeconversion"; a key that matches none of them is ignored.
		if (key.equals("shareeventsnumber")) {
			m_eventAmountListPref.setSummary(m_eventAmountListPref.getEntry());
		} else if (key.equals("durationconversion")) {
			m_durationListPref.setSummary(m_durationListPref.getEntry());
		} else if (key.equals("durationshortconversion")) {
			m_durationShortListPref.setSummary(m_durationShortListPref.getEntry());
		} else if (key.equals("elaspedtimeconversion")) {
			m_elapsedTimeListPref.setSummary(m_elapsedTimeListPref.getEntry());
		} else if (key.equals("alertsclicklaunch")) {
			m_alertClickActionListPref.setSummary(m_alertClickActionListPref.getEntry());
		} else if (key.equals("chartdaterange")) {
			if (m_chartDateRangeListPref != null) {
				m_chartDateRangeListPref.setSummary(m_chartDateRangeListPref.getEntry());
			}
		} else if (key.equals("eventslistdateformat")) {
			if (m_eventsDateFormatListPref != null) {
				final String value = m_eventsDateFormatListPref.getValue();
				DateFormatType dateFormatType = DateFormatType.valueOf(value);
				final DateFormat dateFormat = DateUtils.createDateFormat(dateFormatType, getActivity());
				m_eventsDateFormatListPref.setSummary(dateFormat.format(new Date()));
			}
		}
	}
	
	/**
	 * These fields are set in onCreate and stay null for any key missing from the loaded XML.
	 */
	private ListPreference m_eventAmountListPref;
	private ListPreference m_durationListPref;
	private ListPreference m_durationShortListPref;
	private ListPreference m_elapsedTimeListPref;
	private ListPreference m_chartDateRangeListPref;
	private ListPreference m_alertClickActionListPref;
	private ListPreference m_eventsDateFormatListPref;
}
