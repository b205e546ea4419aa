/*
 * Manages the predefined end times stored through getAlertsStorageUtils: the list is rebuilt from
 * storage, and one dialog, editEndTime, serves both adding and editing. Times are kept as an HHMM
 * integer, split into hour and minute for the picker and joined back on OK. Every add, edit or
 * delete goes through onEndTimesChanged, which reloads the list and asks the alert scheduler to
 * refresh so alerts follow the new times. Deletion takes two steps: the long-pressed item is held
 * in a field until the warning's OK.
 */
package com.torrino.eworldtech.whendidi.prefs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertSchedular;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;

/**
 * Lists the predefined end times: the menu adds one, a click edits one and a long press deletes
 * one. Alerts are rescheduled after every change.
 */
public class SetPredefinedEndTimesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, MaterialAlertFragment.AlertFragmentOkListener {

	/**
	 * Menu item id for the add action, matched in onOptionsItemSelected.
	 */
	private static final int ADD = 100;
	/**
	 * The end time awaiting delete confirmation; set on long press, cleared once deleted.
	 */
	private PredefinedEndTime m_endTime;
	private ListView m_listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.predefined_endtimes);
		setTitle(R.string.end_times);

		m_listView = (ListView) findViewById(R.id.endtimes_list);
		m_listView.setOnItemClickListener(this);
		m_listView.setOnItemLongClickListener(this);
		refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, ADD, Menu.NONE, R.string.add).setIcon(R.drawable.ic_add);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ADD) {
			editEndTime(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void refreshList() {
		// text1 is the adapter's field id; getView then overwrites it with the title and fills
		// text2 with the formatted time.
		m_listView.setAdapter(new ArrayAdapter<PredefinedEndTime>(this, android.R.layout.simple_list_item_2,
				android.R.id.text1, getAlertsStorageUtils().fetchAllPredefinedEndTimesList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				PredefinedEndTime endTime = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(endTime.getTitle());
				((TextView) view.findViewById(android.R.id.text2))
						.setText(ConversionUtils.format24hToLocalTime(endTime.getEndTimeHHMM()));
				return view;
			}
		});
	}

	private void onEndTimesChanged() {
		refreshList();
		// Starts the AlertSchedular refresh after the list reload, so scheduled alarms match the
		// stored times.
		startService(AlertSchedular.createRefreshAlarmsNowIntent(this));
	}

	/**
	 * Opens the title and time dialog; a null end time adds a new one.
	 */
	private void editEndTime(final PredefinedEndTime endTime) {
		View view = getLayoutInflater().inflate(R.layout.predefined_endtime_edit, null);
		final EditText titleView = (EditText) view.findViewById(R.id.endtime_title);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.endtime_picker);
		// Follows the device's 12 or 24 hour setting for display; the HHMM value read and written
		// is 24-hour.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		if (endTime != null) {
			titleView.setText(endTime.getTitle());
			// HHMM split: 1430 gives hour 1430 / 100 = 14 and minute 1430 % 100 = 30. For a new
			// end time the title stays empty and the picker keeps its initial time.
			timePicker.setCurrentHour(endTime.getEndTimeHHMM() / 100);
			timePicker.setCurrentMinute(endTime.getEndTimeHHMM() % 100);
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.end_times)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An edit changes the passed object in place before it is saved; an add
						// starts from a new object.
						PredefinedEndTime editedEndTime = endTime != null ? endTime : new PredefinedEndTime();
						editedEndTime.setTitle(titleView.getText().toString());
						// Joins back to HHMM: hour 9 and minute 5 give 9 * 100 + 5 = 905.
						editedEndTime.setEndTimeHHMM(timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute());
						if (endTime != null) {
							getAlertsStorageUtils().updatePredefinedEndTime(editedEndTime);
						} else {
							getAlertsStorageUtils().addPredefinedEndTime(editedEndTime);
						}
						onEndTimesChanged();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		editEndTime((PredefinedEndTime) parent.getItemAtPosition(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		m_endTime = (PredefinedEndTime) parent.getItemAtPosition(position);
		String message = getString(R.string.end_time_delete_message, m_endTime.getTitle());
		DisplayUtils.createWarningFragment(this, getString(R.string.end_time_delete_title), message,
				R.string.delete, CallerCode.EDIT_END_TIMES).show(getSupportFragmentManager(), "warning");
		// Returning true keeps the long press from also firing onItemClick.
		return true;
	}

	@Override
	public void onAlertFragmentOkClicked(CallerCode callerCode) {
		// Only the warning raised with EDIT_END_TIMES deletes, and only while an end time is held.
		if (callerCode == CallerCode.EDIT_END_TIMES && m_endTime != null) {
			getAlertsStorageUtils().deletePredefinedEndTime(m_endTime);
			m_endTime = null;
			onEndTimesChanged();
		}
	}
}
