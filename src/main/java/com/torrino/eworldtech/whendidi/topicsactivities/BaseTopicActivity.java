package com.torrino.eworldtech.whendidi.topicsactivities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIContentProvider;

/**
 * Base activity for topic screens with a measurement spinner loaded from the content provider.
 */
public abstract class BaseTopicActivity extends BaseActivity 
							implements LoaderManager.LoaderCallbacks<Cursor> {

	//Cursor adapter for measurements.
	private SimpleCursorAdapter m_measurementAdapter;
	
	//The measurement spinner
	private Spinner m_measurementSpinner;

	//The selected measurement id
	private long m_measurementId;
	
	//Current measurement selection filter
	private String m_measurementSelection;
	
	//Create measurement spinner
	protected void createMeasurementSpinner(String measurementSelection) {

		// Must be set before initLoader, because onCreateLoader reads this filter; null loads
		// every measurement.
		m_measurementSelection = measurementSelection;
		
		// Prepare the loader for measurements - either re-connect with an
		// existing one, or start a new one.      
		getSupportLoaderManager().initLoader(0, null, this);
		
		// Get the measurements spinner.
		setMeasurementSpinner((Spinner) findViewById(R.id.measurementspinner));

		// Create an adapter for the measurements.
		setMeasurementAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, 
				// the Cursor columns to use
				new String[] { "name", "symbol" },
				// the views in the XML to use for each column
				new int[] {android.R.id.text1, R.id.measurements_row_symbol }, 0));
		
		// Apply the adapter to the spinners.
		getMeasurementSpinner().setAdapter(getMeasurementAdapter());

		// Specify the layout to use when the list of measurements appears
		getMeasurementAdapter().setDropDownViewResource(R.layout.measurements_spinnerrow);
	}

	/*
	 * Measurements Loader Callbacks
	 * ******************************************* 
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loader, Bundle bundle) {

		// Cursor columns I'm interested in.
		String[] whichColumns = MeasurementStorageUtils.ALL_COLUMNS;
		
		//Filter columns, if provided.
		String filter = m_measurementSelection;
		
		//Create a cursor loader
		CursorLoader cursorLoader = new CursorLoader(this, WhenDidIContentProvider.MEASUREMENTS_CONTENT_URI, whichColumns,
				filter, null, null);
		// The selection has no arguments, so any values must be written into the filter string
		// itself.
		return cursorLoader;
	}

	//Init measurements from loaded data.
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		//Swap the new cursor in first, so the selection below is kept by the new rows
		getMeasurementAdapter().swapCursor(data);

		//Set the current measurement, if we have it
		if (getMeasurementId() >= 0 && data.moveToFirst()) {
			// The id is read from column 0, so ALL_COLUMNS must list the id first; a negative
			// stored id skips the preselection.
			do {
				int posn = data.getPosition();
				long id = data.getLong(0);
				if (id == m_measurementId) {
					// The loop keeps going after a match, so with duplicate ids the last matching
					// row stays selected.
					getMeasurementSpinner().setSelection(posn);
				}
			} while (data.moveToNext());
		}
	}

	/**
	 * The data was reset, so reset the displayed data. 
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
		// Remove the no-longer-valid cursor from the list view.
		getMeasurementAdapter().swapCursor(null);
	}

	protected SimpleCursorAdapter getMeasurementAdapter() {
		return m_measurementAdapter;
	}

	protected void setMeasurementAdapter(SimpleCursorAdapter measurementAdapter) {
		this.m_measurementAdapter = measurementAdapter;
	}

	public Spinner getMeasurementSpinner() {
		return m_measurementSpinner;
	}

	public void setMeasurementSpinner(Spinner measurementSpinner) {
		this.m_measurementSpinner = measurementSpinner;
	}

	public long getMeasurementId() {
		return m_measurementId;
	}

	public void setMeasurementId(long measurementId) {
		this.m_measurementId = measurementId;
	}
}
