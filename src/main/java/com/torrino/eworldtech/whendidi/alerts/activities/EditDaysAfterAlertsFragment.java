/*
 * Edits a "days after event" recurrence. onCreateView inflates the layout and, when the arguments
 * carry a "rinfo" JSON string, parses it into a RecurringInfo and pre-fills the days-after field
 * with its value. The host calls buildRecurringInfo with the main end time. It returns a
 * DAYS_AFTER_EVENT RecurringInfo built from the field, or null after showing a toast when the
 * field is empty.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;

public class EditDaysAfterAlertsFragment extends InputAlertBaseFragment {
    private RecurringInfo m_recurringInfo;

    public EditDaysAfterAlertsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.alerts_adddaysafterfragment, null);
        Bundle arguments = getArguments();
        // Missing arguments, a missing "rinfo" key or a parse that returns null all leave the
        // field as the layout defines it.
        if (arguments != null && arguments.containsKey("rinfo")) {
            // Setup the days after value
            String jsonString = arguments.getString("rinfo");
            m_recurringInfo = JSONHelper.parseRecurringInfo(jsonString);
            if (m_recurringInfo != null) {
                EditText daysAfterView = (EditText) view.findViewById(R.id.daysafter);
                // Concatenating with "" turns the number into text, for example 3 becomes "3".
                daysAfterView.setText("" + m_recurringInfo.getTimeAfterEvent());
            }
        }
        return view;
    }

    @Override
    public RecurringInfo buildRecurringInfo(AlertEndTime alertEndTime) {
        RecurringInfo info = new RecurringInfo();
        info.setRecurringType(RecurringType.DAYS_AFTER_EVENT);
        info.setAlertEndTime(alertEndTime);

        // This reads through getView(), so it is valid only after onCreateView has run.
        EditText daysAfterView = (EditText) getView().findViewById(R.id.daysafter);
        String daysAfterStr = daysAfterView.getText().toString();
        if (daysAfterStr.length() == 0) {
            Toast.makeText(getActivity(), R.string.no_days_entered, Toast.LENGTH_SHORT).show();
            // Returning null tells the caller that the input is incomplete. The end time passed in
            // is dropped with it.
            info = null;
        }
        else {
            // Text "7" gives 7. Integer.parseInt throws NumberFormatException for text that is not
            // a decimal int, and this method does not catch it.
            int daysAfter = Integer.parseInt(daysAfterStr);
            info.setTimeAfterEvent(daysAfter);
        }
        return info;
    }
}
