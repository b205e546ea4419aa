/*
 * Shows a title-less dialog where the user picks a measurement from a spinner, enters a minimum
 * and maximum quantity, and sets a toggle that turns the filter on. newInstance packs the starting
 * state into the fragment's arguments. onCreateView reads those arguments back, fills the fields,
 * builds the spinner list from the database and preselects the given measurement id. Tapping
 * either quantity field switches the toggle on, and the final values go to the hosting activity
 * from onPause through the listener interface.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.MeasurementType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectQuantityDialogFragment extends DialogFragment {

	/**
	 * Callback the hosting activity implements to receive the dialog's state: toggle, chosen
	 * measurement and both bounds.
	 */
	public interface SelectQuantityDialogListener {
		public void onSelectQuantityDialogCompleted(boolean enabled,
                                                    Measurement measurement, double minQuantity, double maxQuantity);
	}

	/**
	 * Spinner adapter in which the closed spinner and its drop-down rows share one row layout and
	 * one label, both built by getRowView.
	 */
	protected class MeasurementsAdapter extends ArrayAdapter<Measurement> {
		// Inflater to assist with inflating layouts
		private LayoutInflater m_inflater;

		public MeasurementsAdapter(Context context, List<Measurement> objects) {
			super(context, R.layout.select_quantity_measurements_dialog_row, objects);

			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getRowView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getRowView(position, convertView, parent);
		}

		/**
		 * Reuses convertView when one is given, so a row is inflated only when none can be
		 * recycled. The label is the name, with the symbol in parentheses when the symbol is
		 * non-empty; for example, name "Weight" and symbol "kg" give "Weight (kg)".
		 */
		private View getRowView(int position, View convertView, ViewGroup parent) {
			Measurement measurement = getItem(position);

			if (convertView == null) {
				convertView = m_inflater.inflate(
						R.layout.select_quantity_measurements_dialog_row, null);
			}

			String measurementLabel = measurement.getName();
			String symbolText = measurement.getSymbolText();

			if (symbolText != null && symbolText.length() > 0) {
				measurementLabel = measurementLabel + " (" + symbolText + ")";
			}

			setTextView(convertView, R.id.measurementname, measurementLabel);

			return convertView;
		}

		protected void setTextView(View view, int resourceId, String label) {
			TextView labelView = (TextView) view.findViewById(resourceId);
			labelView.setText(label);

		}

	}
	/**
	 * Argument keys written by newInstance and read by onCreateView; if only one side is renamed,
	 * the reader silently falls back to its defaults.
	 */
	private static final String ENABLED_KEY = "enabled";
	private static final String MAXIMUM_QUANTITY_KEY = "maxQuantity";
	private static final String MINIMUM_QUANTITY_KEY = "minQuantity";

	private static final String MEASUREMENT_ID_KEY = "measurementid";

	/**
	 * Factory that puts the starting state into arguments rather than fields, so the framework can
	 * recreate the fragment with the same values.
	 */
	static SelectQuantityDialogFragment newInstance(final boolean enabled,
			final long measurementId, final double minQuantity,
			final double maxQuantity) {

		SelectQuantityDialogFragment fragment = new SelectQuantityDialogFragment();
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		Bundle args = new Bundle();

		args.putBoolean(ENABLED_KEY, enabled);
		args.putLong(MEASUREMENT_ID_KEY, measurementId);
		args.putDouble(MINIMUM_QUANTITY_KEY, minQuantity);
		args.putDouble(MAXIMUM_QUANTITY_KEY, maxQuantity);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_quantity_fragment,
				container, false);

		// Defaults used when no bundle is available: toggle off, and -1, which means there is no
		// measurement to preselect.
		boolean enabled = false;
		long measurementId = -1L;
		Bundle bundle = getArguments();

		// Arguments take priority; savedInstanceState is read only when no arguments were set.
		if (bundle == null) {
			bundle = savedInstanceState;
		}

		if (bundle != null) {
			ToggleButton enableToggleButton = (ToggleButton) view
					.findViewById(R.id.enableQuantitySelection);

			enabled = bundle.getBoolean(ENABLED_KEY, false);

			enableToggleButton.setChecked(enabled);

			measurementId = bundle.getLong(MEASUREMENT_ID_KEY, -1L);
		}

		double minQuantity = bundle.getDouble(MINIMUM_QUANTITY_KEY, 0.0d);

		TextView minQuantityTextView = (TextView) view
				.findViewById(R.id.minQuantityText);

		// The text written here is what onPause later parses back with
		// ConversionUtils.localParseDouble.
		String quantityString = MeasurementConverter
				.toLimitedDecimalForInput(minQuantity);

		minQuantityTextView.setText(quantityString);
		// Tapping a bound field turns the filter toggle on, so starting to edit a range implies
		// the filter is wanted.
		minQuantityTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enableFilterOnButton();
			}
		});

		double maxQuantity = bundle.getDouble(MAXIMUM_QUANTITY_KEY, 0.0d);
		TextView maxQuantityTextView = (TextView) view
				.findViewById(R.id.maxQuantityText);

		quantityString = MeasurementConverter
				.toLimitedDecimalForInput(maxQuantity);
		maxQuantityTextView.setText(quantityString);
		maxQuantityTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enableFilterOnButton();
			}
		});

		List<Measurement> measurementsList = getMeasurementsList();

		Spinner measurementSpinner = (Spinner) view
				.findViewById(R.id.measurementspinner);

		MeasurementsAdapter measurementsAdapter = new MeasurementsAdapter(
				getActivity(), measurementsList);

		measurementsAdapter
				.setDropDownViewResource(R.layout.select_quantity_measurements_dialog_row);

		measurementSpinner.setAdapter(measurementsAdapter);

		// Only a non-negative id triggers the lookup. An id that is missing from the filtered list
		// leaves the spinner on its default first item.
		if (measurementId >= 0) {
			setSpinnerPosition(measurementsList, measurementSpinner,
					measurementId);
		}

		return view;
	}

	/**
	 * Linear search by id in which the first match wins; if nothing matches, the current selection
	 * is left unchanged.
	 */
	private void setSpinnerPosition(List<Measurement> measurementsList,
			Spinner measurementSpinner, long measurementId) {
		int position = -1;

		for (int i = 0; i < measurementsList.size(); i++) {
			Measurement measurement = measurementsList.get(i);

			if (measurement.getId() == measurementId) {
				position = i;
				break;
			}
		}

		if (position >= 0) {
			measurementSpinner.setSelection(position);
		}

	}

	/**
	 * Builds the spinner choices: every duration measurement whose format is HH, MM or SS, whether
	 * or not a topic uses it, plus every non-duration measurement that at least one topic
	 * references. For example, topics that reference ids 3 and 5 admit non-duration measurements 3
	 * and 5 but not 7.
	 */
	private List<Measurement> getMeasurementsList() {

		WhenDidIApplication whenDidIApplication = (WhenDidIApplication) getActivity()
				.getApplication();

		WhenDidIDatabaseAdapter dbAdapter = whenDidIApplication.getDBAdapter();

		TopicsStorageUtils topcisStorage = new TopicsStorageUtils(dbAdapter);

		List<Topic> allTopicsList = topcisStorage.fetchAllTopicsList();

		Set<Long> usedMeasurementsIdsSet = new HashSet<Long>();

		for (Topic topic : allTopicsList) {
			long measurementId = topic.getMeasurementId();

			// A negative id on a topic is treated as "no measurement" and is not collected.
			if (measurementId >= 0L) {
				usedMeasurementsIdsSet.add(measurementId);
			}
		}

		MeasurementStorageUtils measurementStorage = new MeasurementStorageUtils(
				dbAdapter);

		List<Measurement> fullList = measurementStorage
				.fetchAllMeasurementsList();

		List<Measurement> list = new ArrayList<Measurement>();

		for (Measurement measurement : fullList) {
			MeasurementType measurementType = measurement.getMeasurementType();

			if (measurementType.isDuration()) {
				MeasurementFormatType measurementFormat = measurement
						.getMeasurementFormat();

				if ((measurementFormat == MeasurementFormatType.DURATION_HH)
						|| (measurementFormat == MeasurementFormatType.DURATION_MM)
						|| (measurementFormat == MeasurementFormatType.DURATION_SS)) {
					list.add(measurement);
				}
			} else {
				long id = measurement.getId();
				if (usedMeasurementsIdsSet.contains(id)) {
					list.add(measurement);
				}
			}
		}

		return list;
	}

	/**
	 * Only ever switches the toggle on, never off; the user must turn it off by hand. The
	 * fragment's view must already exist.
	 */
	protected void enableFilterOnButton() {
		ToggleButton enableToggleButton = (ToggleButton) getView()
				.findViewById(R.id.enableQuantitySelection);

		boolean checked = enableToggleButton.isChecked();

		if (!checked) {
			enableToggleButton.setChecked(true);
		}

	}

	/**
	 * Reports the current state on every pause, not only when the dialog is dismissed. The text is
	 * parsed with localParseDouble, so it follows the device locale. If the list is empty, the
	 * selected position is -1 and nothing is reported. super.onPause() is called last, after
	 * the view has been read.
	 */
	@Override
	public void onPause() {
		// The whole view is read here before super.onPause runs.
		TextView minQuantityTextView = (TextView) (getView()
				.findViewById(R.id.minQuantityText));

		CharSequence text = minQuantityTextView.getText();

		double minQuantity = ConversionUtils.localParseDouble(text.toString());

		TextView maxQuantityTextView = (TextView) (getView()
				.findViewById(R.id.maxQuantityText));

		double maxQuantity = ConversionUtils.localParseDouble(maxQuantityTextView.getText().toString());

		ToggleButton enableToggleButton = (ToggleButton) getView()
				.findViewById(R.id.enableQuantitySelection);

		boolean enabled = enableToggleButton.isChecked();

		Spinner spinner = (Spinner) getView().findViewById(
				R.id.measurementspinner);

		int selectedItemPosition = spinner.getSelectedItemPosition();

		// The cast holds because onCreateView installs a MeasurementsAdapter on this spinner.
		MeasurementsAdapter measurementsAdapter = ((MeasurementsAdapter) spinner.getAdapter());
		
		Measurement measurement = null;
		if (selectedItemPosition >= 0) {
			measurement = measurementsAdapter
					.getItem(selectedItemPosition);
		}

		FragmentActivity activity = getActivity();
		// Nothing is reported if the activity does not implement the listener, or if no
		// measurement is selected.
		if (measurement != null && activity instanceof SelectQuantityDialogListener) {
			((SelectQuantityDialogListener) activity).onSelectQuantityDialogCompleted(enabled, measurement, minQuantity, maxQuantity);
		}

		super.onPause();
	}

}
