/*
 * Shows the main-screen list of events limited to a date range the user picks from an action-bar
 * dialog. The chosen range is kept as an integer under a fixed key in app data storage. It is read
 * back in onCreate and onResume and turned into an SQL filter by FilteredEventsBuilder. updateList
 * then restarts loader 1 so the list queries again with that filter. onCreateView can replace the
 * filter with one taken from saved state or from fragment arguments.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.storage.AppDataStorageUtils;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;

import java.util.Calendar;
import java.util.List;

/** shows filtered events in the main screen **/
public class MainScreenEventsFragment extends FilteredEventsFragment {
	/**
	 * Storage key for the selected range; the value stored is the range's getDbValue().
	 */
	private static final String MS_DATE_RANGE_TYPE = "MSDateRangeType";
	/**
	 * Item ids that onOptionsItemSelected handles itself; any other id goes to the parent class.
	 */
	private static final int DATE_RANGE_MENU_ITEM = 100;
	private static final int ADD_MENU_ITEM = 1;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem sortItem = menu.add(Menu.NONE, DATE_RANGE_MENU_ITEM,
				Menu.NONE, "Sort").setIcon(R.drawable.ic_action_sort_1);
		MenuItemCompat.setShowAsAction(sortItem,
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The action-bar Add item is only added when the floating-buttons preference is off.
		if (!StorageHelper.getPreferences(getActivity()).dofloatingButtons()) {
			MenuItem addItem = menu.add(Menu.NONE, ADD_MENU_ITEM, Menu.NONE,
					"Add").setIcon(R.drawable.ic_add);

			MenuItemCompat.setShowAsAction(addItem,
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, the fragment's onCreateOptionsMenu is not called and the Sort item never
		// appears.
		setHasOptionsMenu(true);

		FilteredDateType dateType = loadDateRange();
		Calendar calendar = Calendar.getInstance();

		// The current time is passed as both time arguments, together with the stored range type.
		m_filterSQL = FilteredEventsBuilder.createDateRangeSql(
				calendar.getTimeInMillis(), calendar.getTimeInMillis(),
				dateType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		if (item.getItemId() == ADD_MENU_ITEM) {
			onAddEvent();
		} else if (item.getItemId() == DATE_RANGE_MENU_ITEM) {
			showDateRangeSelectionDialog();
		} else {
			// Items this fragment does not own go to the parent so its own menu entries keep
			// working.
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	private void showDateRangeSelectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select date range to be displayed");

		List<FilteredDateType> options = FilteredDateType.getOrderedList();

		// Labels are built in getOrderedList order, so the dialog's clicked index matches a list
		// position.
		final String[] optionsArray = new String[options.size()];
		for (int i = 0; i < options.size(); i++) {
			FilteredDateType item = options.get(i);
			optionsArray[i] = item.getDisplayText();
		}

		builder.setItems(optionsArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which is the index in the options array
				List<FilteredDateType> options = FilteredDateType
						.getOrderedList();
				// This relies on getOrderedList returning the same order as when the labels were
				// built.
				FilteredDateType dateType = options.get(which);
				saveDateRange(dateType);

				// The list is refreshed at once rather than on the next onResume.
				updateList(dateType);
			}
		});

		builder.show();
	}

	private void saveDateRange(FilteredDateType dateType) {
		AppDataStorageUtils storage = StorageHelper
				.getAppDataStorageUtils(getActivity());
		storage.updaterOrAdd(MS_DATE_RANGE_TYPE, dateType.getDbValue());
	}

	private FilteredDateType loadDateRange() {
		FilteredDateType dateType = FilteredDateType.TODAY;

		AppDataStorageUtils storage = StorageHelper
				.getAppDataStorageUtils(getActivity());
		int value = storage.getIntValue(MS_DATE_RANGE_TYPE);

		dateType = FilteredDateType.fromValue(value);

		return dateType;
	}

	@Override
	public void onResume() {
		super.onResume();

		FilteredDateType dateType = loadDateRange();
		// The range is reloaded from storage, and updateList takes a fresh current time, so a list
		// left open is rebuilt against the present moment.
		updateList(dateType);
	}

	public void updateList(FilteredDateType dateType) {
		Calendar calendar = Calendar.getInstance();
		m_filterSQL = FilteredEventsBuilder.createDateRangeSql(
				calendar.getTimeInMillis(), calendar.getTimeInMillis(),
				dateType);

		EventsLoaderListener listener = new EventsLoaderListener(
				getActivity().getApplicationContext());
		// Restarting loader id 1 drops any earlier load under that id and queries again with the
		// new m_filterSQL.
		getActivity().getSupportLoaderManager().restartLoader(1,
				null, listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Saved state is applied only if it holds "sql"; the boolean flags read as false when
		// their keys are absent.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("sql")) {
				m_filterSQL = savedInstanceState.getString("sql");
				m_enableTopicsFilter = savedInstanceState
						.getBoolean("topicsEnabled");
				m_enableDatesFilter = savedInstanceState.getBoolean("datesEnabled");
				m_enableQuantityFilter = savedInstanceState
						.getBoolean("quantityEnabled");
				m_enablePriceFilter = savedInstanceState
						.getBoolean("priceEnabled");
			}
		}

		Bundle arguments = getArguments();
		// Arguments are read after saved state, so an "sql" argument overrides it; with neither,
		// the filter from onCreate stays.
		if (arguments != null) {
			String sql = arguments.getString("sql");
			if (sql != null) {
				m_filterSQL = sql;
				m_enableTopicsFilter = arguments.getBoolean("topicsEnabled");
				m_enableDatesFilter = arguments.getBoolean("datesEnabled");
				m_enableQuantityFilter = arguments.getBoolean("quantityEnabled");
				m_enablePriceFilter = arguments.getBoolean("priceEnabled");
			}
		}

		View fragmentView = inflater.inflate(
				R.layout.mainscreen_filtered_events_fragment, null);

		createEventsList();

		return fragmentView;
	}

	@Override
	protected void setScrollListener(ListView eventsList) {
		// no scroll listener on the main screen
	}

	/**
	 * The main screen lays out the list with zero padding.
	 */
	@Override
	protected int getPaddingSize(Context appContext) {
		// no padding on the main screen
		return 0;
	}
}
