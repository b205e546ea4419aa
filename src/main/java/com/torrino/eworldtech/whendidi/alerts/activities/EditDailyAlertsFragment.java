package com.torrino.eworldtech.whendidi.alerts.activities;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment to allow user to edit the RecurringInfo UI info for DAILY It holds
 * the main end time and any extra end times that the user enters
 */
public class EditDailyAlertsFragment extends InputAlertBaseFragment {
    private RecurringInfo m_recurringInfo;

    // Running sequence for the tags of added end time spinners. Keeps track
    // of the most recent generated tag so that new tags are always
    // higher than the previous.
    private int                   m_endTimesTagNumber           = 100;

    /**
     * Private class used to hold information on each end recurring time spinner
     */
    private class SpinnerEndTimeInfo {
        boolean  userEndTimeSelected = false;
        /**
         * Time in HHMM form, e.g. 1200 is noon and 1423 is 2:23 pm; it is also the starting time
         * of the picker.
         */
        int      endTime             = 1200;
        /**
         * Stays -1 until the spinner reports a selection.
         */
        int      selectedItem        = -1;
        // tag number of the spinner view associated
        // with this spinner info
        int      tagNumber;
        AlertEndTime           alertEndTime;
        // end times adapter for this spinner
        PredefinedEndTimesAdapter endTimesAdapter;
    }

    // Spinner info for each additional end time, keyed by the tag number
    // of the associated spinner view.
    private Map<Integer, SpinnerEndTimeInfo> m_additionalEndTimesMap       = new HashMap<Integer, SpinnerEndTimeInfo>();

    public EditDailyAlertsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.alerts_adddailyfragment, null);

        Bundle arguments = getArguments();
        // Index 0 of the end time list is the main end time, which the host edits; only indexes
        // from 1 on become added spinners here.
        if (arguments != null && arguments.containsKey("rinfo")) {
            // Setup any additional endtimes
            String jsonString = arguments.getString("rinfo");
            m_recurringInfo = JSONHelper.parseRecurringInfo(jsonString);
            if (m_recurringInfo != null) {
                List<AlertEndTime> alertEndTimeList = m_recurringInfo.getAlertEndTimeList();
                int totalEndTimes = alertEndTimeList.size();
                // If the list is greater than 1 we have an additional end time
                if (totalEndTimes > 1) {
                    // Skip over the first element of the list which is the
                    // main end time
                    for (int i = 1; i < totalEndTimes; i++) {
                        AlertEndTime endTime = alertEndTimeList.get(i);
                        addEndTime(view, endTime);
                    }
                }
            }
        }
        // These buttons are looked up in the activity, so they must exist there when onCreateView
        // runs.
        Button addEndTimeButton = (Button) getActivity().findViewById(R.id.add_end_time);
        addEndTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addEndTime();
            };
        });

        Button removeEndTimeButton = (Button) getActivity().findViewById(R.id.remove_end_time);
        removeEndTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeEndTime();
            };
        });

        return view;
    }

    /**
     * Remove the current end time spinner and associated text view It will
     * always try to remove the highest varied end time pair.
     */
    private void removeEndTime() {
        // Only the highest tag is removed. With no added end times, nothing is found, but the
        // counter still drops below 100, so a later add reuses low tags.
        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.daily_root);

        View viewWithTag = layout.findViewWithTag(m_endTimesTagNumber);
        layout.removeView(viewWithTag);
        m_additionalEndTimesMap.remove(m_endTimesTagNumber);
        m_endTimesTagNumber--;
    }

    /**
     * Add an end time to the view Called from the click handler for the add end
     * time button.
     */
    private void addEndTime() {
        addEndTime(null, null);
    }

    /**
     * Add an end time Adds an end time from a view (if passed) or directly from
     * the activity view (called from onCreateView)
     * 
     * @param activityViewIn
     * @param endTime
     */
    private void addEndTime(View activityViewIn, AlertEndTime endTime) {
        SpinnerEndTimeInfo spinnerInfo = new SpinnerEndTimeInfo();

        // the existing end times could be in a nested fragment or in the main
        // fragment
        // so see if passed view is null or not.
        LinearLayout layout;
        // During onCreateView the new layout is not yet attached, so daily_root must be found in
        // the passed view instead of the activity.
        if (activityViewIn == null) {
            layout = (LinearLayout) getActivity().findViewById(R.id.daily_root);
        }
        else {
            layout = (LinearLayout) activityViewIn.findViewById(R.id.daily_root);
        }

        // tag number always increments to make sure all are unique.
        View view = getActivity().getLayoutInflater().inflate(R.layout.alerts_endtime, null);
        // The tag is both the view's identity for findViewWithTag and the key into
        // m_additionalEndTimesMap, so both must stay in step.
        m_endTimesTagNumber++;
        view.setTag(m_endTimesTagNumber);
        spinnerInfo.tagNumber = m_endTimesTagNumber;

        layout.addView(view);
        List<PredefinedEndTime> endTimesList = AlertUtils.getPredefinedEndTimesList(getActivity());

        // Use our custom adapter for the pre-defined end times.
        PredefinedEndTimesAdapter endTimesAdapter = new PredefinedEndTimesAdapter(getActivity(), endTimesList);
        endTimesAdapter.setDropDownViewResource(R.layout.endtimes_row);
        // The alerts_endtime layout's root must itself be a Spinner, or this cast fails.
        Spinner endTimeSpinner = (Spinner) view;
        endTimeSpinner.setAdapter(endTimesAdapter);
        spinnerInfo.endTimesAdapter = endTimesAdapter;

        // A restored end time positions the spinner before the listener is set, so that restore
        // step does not open the time dialog.
        if (endTime != null) {
            AlertUtils.setEndTimeSpinnerPosition(endTimeSpinner, endTime);
            spinnerInfo.endTime = endTime.getUserEndTimeHHMM();
            spinnerInfo.userEndTimeSelected = endTimeSpinner.getSelectedItemId() == PredefinedEndTimesAdapter.USER_END_TIME_EDIT;
        }
        m_additionalEndTimesMap.put(m_endTimesTagNumber, spinnerInfo);

        // Add an item select listener to the spinner in case
        // the select time is the user entered time.
        endTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
                // Save the currently selected position.
                // This is needed to know what the last selected time was
                // when prompting the user to enter a new time.
                Integer endTimesTagNumber = (Integer) adapter.getTag();
                if (endTimesTagNumber != null) {
                    SpinnerEndTimeInfo spinnerInfo = m_additionalEndTimesMap.get(endTimesTagNumber);
                    spinnerInfo.selectedItem = pos;

                    // -100 means user time selected like 10:23 am
                    if (id == -100) {
                        spinnerInfo.userEndTimeSelected = true;
                        editUserTime(spinnerInfo);
                    }
                    else {
                        // User not selecting time - disable user time feature.
                        spinnerInfo.userEndTimeSelected = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // nothing
            }
        });
    }

    /**
     * Edit the user time by prompting the user to enter a custom end time. This
     * happens when the user selects the user time item from the spinner.
     * Uses a TimePickerDialog to prompt user
     */
    public void editUserTime(final SpinnerEndTimeInfo spinnerInfo) {
        final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // HHMM packing, e.g. 14:05 becomes 1405; editUserTime unpacks it with /100 and
                // %100.
                spinnerInfo.endTime = (hourOfDay * 100) + minute;
                setUserEndTime(spinnerInfo);
            }
        };

        int hour = spinnerInfo.endTime / 100;
        int minute = spinnerInfo.endTime % 100;
        // The final false shows a 12-hour picker.
        TimePickerDialog tpDialog = new TimePickerDialog(getActivity(), timeSetListener, hour, minute, false);
        tpDialog.show();
    }

    /**
     * Once user enters time update the UI and internal structures Called
     * automatically when user presses the OK button on the time dialog box
     * created in editUserTime
     * 
     * @param spinnerInfo
     */
    private void setUserEndTime(final SpinnerEndTimeInfo spinnerInfo) {
        PredefinedEndTimesAdapter endTimesAdapter = spinnerInfo.endTimesAdapter;
        endTimesAdapter.setUserEndTimeHHMM(spinnerInfo.endTime);
        endTimesAdapter.notifyDataSetChanged();
    }

    /**
     * Build the alert end time info from the UI
     * 
     * @return
     */
    AlertEndTime buildAlertEndTime(SpinnerEndTimeInfo spinnerInfo) {
        AlertEndTime alertEndTime = new AlertEndTime();

        // The user time is always stored; usePredefined decides which value applies.
        if (spinnerInfo.userEndTimeSelected) {
            alertEndTime.setUsePredefined(false);
        }
        else {
            alertEndTime.setUsePredefined(true);
        }
        alertEndTime.setUserEndTimeHHMM(spinnerInfo.endTime);

        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.daily_root);
        Spinner endTimeSpinnerView = (Spinner) layout.findViewWithTag(spinnerInfo.tagNumber);

        PredefinedEndTime selectedEndTime = (PredefinedEndTime) endTimeSpinnerView.getSelectedItem();
        if (selectedEndTime != null) {
            long selectedEndTimeId = selectedEndTime.getId();
            int endTimeHHMM = selectedEndTime.getEndTimeHHMM();
            // A negative item id (the user time row) is stored as a predefined id of -1.
            if (selectedEndTimeId >= 0) {
                alertEndTime.setPredefinedEndTimeId(selectedEndTimeId);
                alertEndTime.setPredefinedEndTimeHHMM(endTimeHHMM);
            }
            else {
                alertEndTime.setPredefinedEndTimeId(-1);
            }
        }
        return alertEndTime;
    }

    @Override
    public RecurringInfo buildRecurringInfo(AlertEndTime mainEndTime) {
        RecurringInfo info = new RecurringInfo();

        // Daily type
        info.setRecurringType(RecurringType.DAILY);

        // Make a list of all the end times and add the main end time
        List<AlertEndTime> list = new ArrayList<AlertEndTime>();
        list.add(mainEndTime);

        // Get each additional end time from the layout
        for (SpinnerEndTimeInfo spinnerEndTimeInfo : m_additionalEndTimesMap.values()) {
            AlertEndTime alertEndTime = buildAlertEndTime(spinnerEndTimeInfo);
            list.add(alertEndTime);
        }

        // Sort the list into ascending order
        Collections.sort(list);
        info.setAlertEndTimesList(list);
        return info;
    }
}
