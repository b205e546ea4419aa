/*
 * Hosts the alert editor: a recurrence-type spinner, an end-time spinner, and a child fragment for
 * the recurrence details. onActivityCreated gets any existing alert from the activity, which must
 * implement AlertProvider, and uses it to preset both spinners. Selecting a type replaces the
 * child fragment with a matching InputAlertBaseFragment, which receives the existing RecurringInfo
 * as JSON. buildRecurringInfo combines the end time from this fragment's spinners and time picker
 * with the current child's selection. The end-time bar is shown only for the daily type.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.util.List;
import java.util.Map;

public class MainEditAlertFragment extends Fragment {

	/**
	 * Changed by onRecurringTypeSelected and read by createFragmentInstance; it is null until an
	 * alert is loaded or a type is selected.
	 */
	private RecurringType m_selectedRecurringType;
	/**
	 * Set only from an existing alert; when it is non-null, each child fragment created receives
	 * it as the "rinfo" argument.
	 */
	private RecurringInfo m_recurringInfo;
	/**
	 * User end time stored as HHMM, so the default 1200 means 12:00 and 1745 means 17:45.
	 */
	protected int m_userEndTime = 1200;
	/**
	 * True while the end-time spinner shows the user-entered time row; it decides whether
	 * buildAlertEndTime marks the time as predefined.
	 */
	protected boolean m_userEndTimeSelected = false;
	/**
	 * The child fragment currently shown; buildRecurringInfo delegates to it, so it must be set by
	 * a type selection before saving.
	 */
	private InputAlertBaseFragment m_alertsFragment;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = (View) inflater.inflate(R.layout.alerts_mainfragment, container, false);

        return view;
    }
	
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // Retrieve the alert if ModifyAlertActivity
	    TopicAlert alert = ((AlertProvider)getActivity()).getAlert();
	    // These defaults (daily spinner position, no end time, no button bar) are kept when there
	    // is no existing alert.
	    int recurringTypeSpinnerPos = 0;
	    AlertEndTime currentAlertEndTime = null;
	    boolean showEndTimesButtonBar = false;
	    
	    if (alert!= null) {
	    	
	    	m_recurringInfo = alert.getRecurringInfo();
	    	m_selectedRecurringType = m_recurringInfo.getRecurringType();
	    	
	    	switch (m_selectedRecurringType) {
	    	
		    	case DAILY: {   // Daily
		    		recurringTypeSpinnerPos = 0;
		    		currentAlertEndTime = m_recurringInfo.firstAlertEndTime();
		    		showEndTimesButtonBar = true;
		    		break;
		    	}
		    	case WEEKLY: { // Weekly
		    		recurringTypeSpinnerPos = 1;
		    		// The loop leaves the last end time in the map's iteration order; only one
		    		// value is needed to preset the end-time controls.
		    		Map<DayOfWeek, AlertEndTime> weeklyMap = m_recurringInfo.getWeeklyDaysEndTimes();
		    		for (AlertEndTime anEndTime : weeklyMap.values()) {
		    			currentAlertEndTime = anEndTime;
		    		}
		    		break;
		    	}
		    	case MONTHLY: { // Monthly
		    		recurringTypeSpinnerPos = 2;
		    		Map<Integer, AlertEndTime> monthlyMap = m_recurringInfo.getMonthlyEndTimes();
		    		for (AlertEndTime anEndTime : monthlyMap.values()) {
		    			currentAlertEndTime = anEndTime;
		    		}
		    		break;
		    	}
		    	case DAYS_AFTER_EVENT: { // Days after Event
		    		recurringTypeSpinnerPos = 3;
		    		currentAlertEndTime = m_recurringInfo.firstAlertEndTime();
		    		break;
		    		
		    	}
	    	}
	    	// For example, a stored end time of 1830 makes the time picker open at 18:30 instead
	    	// of the 1200 default.
	    	if (currentAlertEndTime != null) {
	    		m_userEndTime = currentAlertEndTime.getUserEndTimeHHMM();
	    	}
	    }
	    AddAlertActivity.showHideEndTimesButtonLayout(getActivity(), showEndTimesButtonBar);

	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.recurringTypes, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    Spinner spinner = (Spinner) getView().findViewById(R.id.alertType);
	    spinner.setAdapter(adapter);
	    // The listener is registered before setSelection so that the chosen position is delivered
	    // to onRecurringTypeSelected, which builds the matching child fragment.
	    spinner.setOnItemSelectedListener(
	    		new AdapterView.OnItemSelectedListener() {
	    	    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    	    	    onRecurringTypeSelected(position);
	    	    	}

	    	    	public void onNothingSelected(AdapterView<?> parent) {
	    	    	    // Another interface callback
	    	    	}
	    	    });
	    spinner.setSelection(recurringTypeSpinnerPos);
	    
	    List<PredefinedEndTime> endTimesList = getEndTimesList();
	    
	    PredefinedEndTimesAdapter endTimesAdapter = 
	    		new PredefinedEndTimesAdapter(getActivity(), endTimesList);
		endTimesAdapter.setDropDownViewResource(R.layout.endtimes_row);
		Spinner endTimeSpinner = (Spinner) getView().findViewById(R.id.endTimeSpinner);
		endTimeSpinner.setAdapter(endTimesAdapter);
		
		AlertUtils.setEndTimeSpinnerPosition(endTimeSpinner, currentAlertEndTime);
		// Matches the end-time flag to the preset spinner row, so an existing alert with a user
		// time keeps usePredefined false even if the user never touches the spinner.
		m_userEndTimeSelected = endTimeSpinner.getSelectedItemId() == PredefinedEndTimesAdapter.USER_END_TIME_EDIT;
	    endTimeSpinner.setOnItemSelectedListener(
	    	new AdapterView.OnItemSelectedListener() {
	    		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
	    			// The user-entered time row has id -100
	    			if (id == -100L) {
	    				m_userEndTimeSelected = true;
	    				// Choosing the user-time row opens the time picker at once.
	    				editUserTime();
	    			} else {
	    				m_userEndTimeSelected = false;
	    			}
	    		}

	    		public void onNothingSelected(AdapterView<?> adapterView) {
	    		    // Do nothing.
	    		}
	    	});
	    
	  }

    /**
     * Creates a new AlertsStorageUtils through getAlertsStorageUtils and loads every predefined
     * end time to fill the end-time spinner.
     */
    List<PredefinedEndTime> getEndTimesList() {

    	AlertsStorageUtils storageUtils = getAlertsStorageUtils();
	    List<PredefinedEndTime> endTimeList = storageUtils.fetchAllPredefinedEndTimesList();
	    return endTimeList;
	}
    
    // Called by onItemSelected event of add Recurring Type spinner
    private void onRecurringTypeSelected(int position) {

    	boolean showAddEndTimesLayout = false;
    	// Positions 0 to 3 follow the same order as the switch in onActivityCreated; any other
    	// position keeps the previous type and still rebuilds the child fragment.
    	if (position == 0) {
    		m_selectedRecurringType = RecurringType.DAILY;
    		showAddEndTimesLayout = true;
    		
    	} else if (position == 1) {
    		m_selectedRecurringType = RecurringType.WEEKLY;
    		
    	} else if (position == 2) {
    		m_selectedRecurringType = RecurringType.MONTHLY;
    		
    	} else if (position == 3) {
    		m_selectedRecurringType = RecurringType.DAYS_AFTER_EVENT;
    	}

    	AddAlertActivity.showHideEndTimesButtonLayout(getActivity(), showAddEndTimesLayout);

    	// The replace discards the previous child and its unsaved selections; the new child is
    	// built again from m_recurringInfo.
    	m_alertsFragment = createFragmentInstance();
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    	ft.replace(R.id.alertFragment, m_alertsFragment);
    	ft.commit();
    }

    protected boolean showEndTimesButtonBar() {
    	
    	boolean show = false;
    	// The same rule onRecurringTypeSelected applies: only DAILY shows the bar.
    	if (m_selectedRecurringType == RecurringType.DAILY) {
    		show = true;
    	}
    	return show;
    }
    
	/**
	 * The user HHMM is always copied, whichever mode is chosen. A selected row with id zero or
	 * higher also stores its id and HHMM; a negative id, such as the user-time row, stores id -1
	 * and no predefined HHMM. If nothing is selected, neither predefined field is set.
	 */
	AlertEndTime buildAlertEndTime() {
		
		AlertEndTime alertEndTime = new AlertEndTime();
		if (m_userEndTimeSelected) {
			alertEndTime.setUsePredefined(false);
		} else {
			alertEndTime.setUsePredefined(true);
		}
		alertEndTime.setUserEndTimeHHMM(m_userEndTime);
		
		Spinner endTimeSpinnerView = (Spinner) getView().findViewById(R.id.endTimeSpinner);
		PredefinedEndTime selectedEndTime = (PredefinedEndTime) endTimeSpinnerView.getSelectedItem();
		
		if (selectedEndTime != null) {
			
			long selectedEndTimeId = selectedEndTime.getId();
			int endTimeHHMM = selectedEndTime.getEndTimeHHMM();
			if (selectedEndTimeId >= 0) {
				alertEndTime.setPredefinedEndTimeId(selectedEndTimeId);
				alertEndTime.setPredefinedEndTimeHHMM(endTimeHHMM);
			
			} else {
				// User Time
				alertEndTime.setPredefinedEndTimeId(-1L);
			}	
		}
		return alertEndTime;
	}

	/**
	 * Returns a new child fragment for the current type with an arguments Bundle that is always
	 * set, holding "rinfo" only when an existing RecurringInfo is present. It returns null when
	 * the type matches no case.
	 */
	protected InputAlertBaseFragment createFragmentInstance() {
		
		InputAlertBaseFragment alertsFragment = null;
		
        switch (m_selectedRecurringType) {
                case DAILY:
                	alertsFragment = new EditDailyAlertsFragment();
                        break;

                case WEEKLY:
                	alertsFragment = new EditWeeklyAlertsFragment();
                        break;

                case MONTHLY:
                	alertsFragment = new EditMonthlyAlertsFragment();
                        break;

                case DAYS_AFTER_EVENT:
                	alertsFragment = new EditDaysAfterAlertsFragment();
                        break;
        }
		
        if (alertsFragment == null) {
            Logger.logError("AddAlertActivity.newInstance() unknown recurring type [" + m_selectedRecurringType + "]");
            alertsFragment = null;
        	
        } else {
        	Bundle args = new Bundle();
        	if (m_recurringInfo != null) {
        		String jsonInfo = JSONHelper.toJSONString(m_recurringInfo);
        		args.putString("rinfo", jsonInfo);
        	}
        	alertsFragment.setArguments(args);
        }
        return alertsFragment;
    }
	
	public void editUserTime() {
		
		// Splits HHMM into hour and minute for the picker; for example 1745 gives hour 17 and
		// minute 45.
		int hour = m_userEndTime / 100;
		int minute = m_userEndTime % 100;
		
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				// Recombines the picked time as HHMM; for example 9:05 becomes 905.
				m_userEndTime = (selectedHour * 100) + selectedMinute;
				setUserEndTime();
			}
		};
		
		// The false argument asks for a 12-hour picker; the stored value is still a 24-hour HHMM.
		TimePickerDialog tpDialog = new TimePickerDialog(getActivity(), timeSetListener, hour, minute, false);
		tpDialog.show();
	}
	
	private void setUserEndTime() {
		
		Spinner endTimeSpinner = (Spinner) getView().findViewById(R.id.endTimeSpinner);
		PredefinedEndTimesAdapter endTimesAdapter = (PredefinedEndTimesAdapter) endTimeSpinner.getAdapter();
		// Pushes the new time into the adapter and refreshes it so the user-time row shows the
		// chosen value.
		endTimesAdapter.setUserEndTimeHHMM(m_userEndTime);
		endTimesAdapter.notifyDataSetChanged();
	}

	/**
	 * Needs m_alertsFragment to exist, which means a type selection must have happened first.
	 */
	RecurringInfo buildRecurringInfo() {
		
		AlertEndTime alertEndTime = buildAlertEndTime();
		return m_alertsFragment.buildRecurringInfo(alertEndTime);
	}

	/**
	 * Each call creates a new AlertsStorageUtils around the application's shared database adapter.
	 */
	private AlertsStorageUtils getAlertsStorageUtils() {
		WhenDidIApplication app = (WhenDidIApplication) getActivity().getApplication();
		WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();
		AlertsStorageUtils utils = new AlertsStorageUtils(dbAdapter);
		return utils;
	}
}
