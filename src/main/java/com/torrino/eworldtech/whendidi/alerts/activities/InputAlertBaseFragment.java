/*
 * Base type for the recurrence-input child fragments; each subclass combines its own on-screen
 * selection with a shared end time to build a RecurringInfo.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.support.v4.app.Fragment;

import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;

public abstract class InputAlertBaseFragment extends Fragment {

	public abstract RecurringInfo buildRecurringInfo(AlertEndTime alertEndTime);
}
