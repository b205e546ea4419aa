/*
 * Shows seven weekday toggle buttons and converts between their checked state and a weekly
 * RecurringInfo. Two static maps translate between toggle ids and DayOfWeek values in both
 * directions. onCreateView parses the "rinfo" argument and checks the buttons for the days it
 * contains. buildRecurringInfo reads the checked buttons back into a sorted set of days and
 * attaches the shared end time.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EditWeeklyAlertsFragment extends InputAlertBaseFragment {

	/**
	 * Toggle id to DayOfWeek; its key set also serves as the list of buttons to scan when reading
	 * the selection.
	 */
	private static final Map<Integer, DayOfWeek> s_dayResToDOWMap;
	/**
	 * The inverse of the map above, used to find the button for each day that is already stored;
	 * the two maps must be kept in step.
	 */
	private static final Map<DayOfWeek, Integer> s_dowToDayResMap;
	
	static {
		
		s_dayResToDOWMap = new HashMap<Integer, DayOfWeek>();
		s_dayResToDOWMap.put(R.id.mon, DayOfWeek.MONDAY);
		s_dayResToDOWMap.put(R.id.tue, DayOfWeek.TUESDAY);
		s_dayResToDOWMap.put(R.id.wed, DayOfWeek.WEDNESDAY);
		s_dayResToDOWMap.put(R.id.thu, DayOfWeek.THURSDAY);
		s_dayResToDOWMap.put(R.id.fri, DayOfWeek.FRIDAY);
		s_dayResToDOWMap.put(R.id.sat, DayOfWeek.SATURDAY);
		s_dayResToDOWMap.put(R.id.sun, DayOfWeek.SUNDAY);
		
		s_dowToDayResMap = new HashMap<DayOfWeek, Integer>();
		s_dowToDayResMap.put(DayOfWeek.MONDAY, R.id.mon);
		s_dowToDayResMap.put(DayOfWeek.TUESDAY, R.id.tue);
		s_dowToDayResMap.put(DayOfWeek.WEDNESDAY, R.id.wed);
		s_dowToDayResMap.put(DayOfWeek.THURSDAY, R.id.thu);
		s_dowToDayResMap.put(DayOfWeek.FRIDAY, R.id.fri);
		s_dowToDayResMap.put(DayOfWeek.SATURDAY, R.id.sat);
		s_dowToDayResMap.put(DayOfWeek.SUNDAY, R.id.sun);
	}
	
	
	/**
	 * Holds the RecurringInfo parsed from the arguments, or null when no "rinfo" was passed or
	 * parsing failed.
	 */
	private RecurringInfo m_recurringInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = (View) inflater.inflate(R.layout.alerts_addweeklyfragment, null);
        
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("rinfo")) {
        	
        	String jsonString = arguments.getString("rinfo");
        	m_recurringInfo = JSONHelper.parseRecurringInfo(jsonString);
        	if (m_recurringInfo != null) {
        		// Only the day keys of this map are used, to pre-check buttons.
        		Map<DayOfWeek, List<AlertEndTime>> map = m_recurringInfo.getWeeklyDaysEndTimesMap();
        		setWeeklyDaysList(view, map);
        	}
        }
        return view;
    }

	@Override
	public RecurringInfo buildRecurringInfo(AlertEndTime alertEndTime) {
		
		RecurringInfo recurringInfo = new RecurringInfo();
		recurringInfo.setRecurringType(RecurringType.WEEKLY);
		Set<DayOfWeek> list = getWeeklyDaysList();
		// The set is ordered, and the one end time passed in applies to the days selected.
		recurringInfo.setWeeklyDays(list, alertEndTime);
		return recurringInfo;
	}
	
	/**
	 * Looks up the button for each stored day and checks it. A day that has no entry in
	 * s_dowToDayResMap would give a null id, which fails when it is unboxed for findViewById.
	 */
	private void setWeeklyDaysList(View parentView, Map<DayOfWeek, List<AlertEndTime>> map) {
		
		Set<DayOfWeek> days = map.keySet();
		for (DayOfWeek day : days) {
			Integer resId = s_dowToDayResMap.get(day);
			ToggleButton btn = (ToggleButton)parentView.findViewById(resId);
			btn.setChecked(true);
		}
	}

	/**
	 * HashMap key order is unspecified, so the checked days are collected into a TreeSet to get a
	 * stable order based on DayOfWeek's natural ordering. It needs the fragment's view to exist
	 * and returns an empty set when no button is checked.
	 */
	private Set<DayOfWeek> getWeeklyDaysList() {
		
		Set<DayOfWeek>listOfTimes = new TreeSet<DayOfWeek>();
		Set<Integer> resList = s_dayResToDOWMap.keySet();
		
		for (Integer resId : resList) {
			
			ToggleButton btn = (ToggleButton)getView().findViewById(resId);
			if (btn.isChecked()) {
				DayOfWeek dow = s_dayResToDOWMap.get(resId);
				listOfTimes.add(dow);
			}
		}
		return listOfTimes;
	}
}
