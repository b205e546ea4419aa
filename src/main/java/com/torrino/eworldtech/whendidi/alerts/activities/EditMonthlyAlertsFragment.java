/*
 * Shows 31 day-of-month toggle buttons and converts between their checked state and a monthly
 * RecurringInfo. On creation it parses the JSON RecurringInfo passed under the "rinfo" argument
 * and checks the buttons for every day it contains. Later, buildRecurringInfo reads the buttons
 * back into a list of day numbers. Both directions use the static id list, where position i stands
 * for day i+1.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class EditMonthlyAlertsFragment extends InputAlertBaseFragment {

	/**
	 * Toggle ids in day order, so position i is the button for day i+1 (index 0 is date1, index 30
	 * is date31). setMonthlyDatesList and getMonthlyDatesList both rely on this order, so
	 * reordering it would shift every stored day.
	 */
	private static final List<Integer> s_resDateList;
	
	static {
		s_resDateList = new ArrayList<Integer>();
		s_resDateList.add(R.id.date1);
		s_resDateList.add(R.id.date2);
		s_resDateList.add(R.id.date3);
		s_resDateList.add(R.id.date4);
		s_resDateList.add(R.id.date5);
		s_resDateList.add(R.id.date6);
		s_resDateList.add(R.id.date7);
		s_resDateList.add(R.id.date8);
		s_resDateList.add(R.id.date9);
		s_resDateList.add(R.id.date10);
		s_resDateList.add(R.id.date11);
		s_resDateList.add(R.id.date12);
		s_resDateList.add(R.id.date13);
		s_resDateList.add(R.id.date14);
		s_resDateList.add(R.id.date15);
		s_resDateList.add(R.id.date16);
		s_resDateList.add(R.id.date17);
		s_resDateList.add(R.id.date18);
		s_resDateList.add(R.id.date19);
		s_resDateList.add(R.id.date20);
		s_resDateList.add(R.id.date21);
		s_resDateList.add(R.id.date22);
		s_resDateList.add(R.id.date23);
		s_resDateList.add(R.id.date24);
		s_resDateList.add(R.id.date25);
		s_resDateList.add(R.id.date26);
		s_resDateList.add(R.id.date27);
		s_resDateList.add(R.id.date28);
		s_resDateList.add(R.id.date29);
		s_resDateList.add(R.id.date30);
		s_resDateList.add(R.id.date31);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = (View) inflater.inflate(R.layout.alerts_addmonthlyfragment, null);
        
        Bundle arguments = getArguments();
        // "rinfo" is only present when the parent fragment had a RecurringInfo to pass on, so a
        // new alert starts with every button unchecked.
        if (arguments != null && arguments.containsKey("rinfo")) {
        	
        	String jsonString = arguments.getString("rinfo");
        	// A null parse result skips the pre-checking and leaves every button unchecked.
        	RecurringInfo recurringInfo = JSONHelper.parseRecurringInfo(jsonString);
        	if (recurringInfo != null) {
        		Map<Integer, List<AlertEndTime>> map = recurringInfo.getMonthlyEndTimesMap();
        		setMonthlyDatesList(view, map);
        	}
        }
        return view;
    }

	@Override
	public RecurringInfo buildRecurringInfo(AlertEndTime alertEndTime) {
		RecurringInfo recurringInfo = new RecurringInfo();
		recurringInfo.setRecurringType(RecurringType.MONTHLY);
		// The list holds day numbers in ascending order, and the single end time built by the
		// parent is passed with it.
		List<Integer> list = getMonthlyDatesList();
		recurringInfo.setMonthlyDates(list, alertEndTime);
		return recurringInfo;
	}
	
	/**
	 * Each map key is a day number that is turned into a list index by subtracting one; for
	 * example key 15 becomes index 14, which is R.id.date15. A key outside 1..31 makes
	 * s_resDateList.get throw IndexOutOfBoundsException. Only the keys are used; the end-time
	 * lists in the map values are ignored here.
	 */
	private void setMonthlyDatesList(View parentView, Map<Integer, List<AlertEndTime>> map) {
		
		Set<Integer> days = map.keySet();
		for (Integer day : days) {
			int index = day.intValue() - 1;
			int resId = s_resDateList.get(index);
			ToggleButton btn = (ToggleButton)parentView.findViewById(resId);
			btn.setChecked(true);
		}
	}

	/**
	 * Reads the fragment's current view, so it only works after onCreateView has returned a view.
	 * It walks the ids in order and adds i+1 for each checked button; with date3 and date20
	 * checked the result is [3, 20]. It returns an empty list when nothing is checked.
	 */
	private List<Integer> getMonthlyDatesList() {
		
		List<Integer> list = new ArrayList<Integer>();
		for (int i=0; i < s_resDateList.size(); i++) {
			int resId = s_resDateList.get(i);
			ToggleButton btn = (ToggleButton)getView().findViewById(resId);
			if (btn.isChecked()) {
				int date = i + 1;
				list.add(date);
			}
		}
		return list;
	}
}
