/*
 * Edits the name and symbol of one stored measurement, whose row id arrives in the intent extra
 * "mesurementid". onCreate loads the record and finishes early if the extras or the record are
 * missing; the fields are filled and text watchers attached once, from onResume on first start or
 * from onRestoreInstanceState after re-creation. Confirm writes both fields back through storage,
 * while Back and Up go through the base class's check with the two watchers.
 */
package com.torrino.eworldtech.whendidi.measurementactivities;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.errors.ErrorCode;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.TextChangeWatcher;

public class ModifyMeasurementActivity extends BaseActivity {

    private TextChangeWatcher m_nameTextChangeWatcher, m_symbolTextChangeWatcher;
    /**
     * The record being edited; set in onCreate or reloaded in onRestoreInstanceState, and changed
     * in place by onModify before it is written.
     */
    private Measurement m_measurement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the measurement id from the extras
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Logger.logError(
                    ErrorCode.NO_MEASUREMENT_ID,
                    "No measurement id supplied in Bundle extra is null, for ModifyMeasurementActivity");
            finish();
        } else {
            // Bundle.getLong returns 0 when the key is absent, so extras without the id reach
            // fetchById with 0, and a null result takes the finish branch below.
            long id = extras.getLong("mesurementid");
            m_measurement = getMeasurementStorageUtils().fetchById(id);
            if (m_measurement == null) {
                // Failed to retrieve measurement from database
                DisplayUtils.ToastError(this,
                        ErrorCode.NO_MEASUREMENT_ID,
                        getString(R.string.cannot_display_screen));
                Logger.logError(
                        ErrorCode.NO_MEASUREMENT_ID,
                        "No measurement id supplied in Bundle for ModifyMeasurementActivity");
                finish();
            } else {
                // The layout is inflated only on success, so the early-finish branches never build
                // the screen.
                setContentView(R.layout.modifymeasurement);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int order = Menu.NONE;
        MenuItem item;

        order = Menu.NONE;
        item = menu.add(Menu.NONE, R.id.newmeasurementconfirm, order, "Confirm");
        item.setIcon(R.drawable.ic_action_tick);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fills the fields from the stored record only the first time, so text shown before is
        // kept.
        if (m_nameTextChangeWatcher == null) {
            populateViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key the list screen uses, so onRestoreInstanceState can reload the
        // record after the activity is re-created.
        outState.putLong("mesurementid", m_measurement.getId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onRestoreInstanceState runs before onResume, so populateViews here creates the watchers
        // and onResume then skips its own fill.
        long mid = savedInstanceState.getLong("mesurementid");
        // Reloads the stored record and fills the fields before the saved view state puts back
        // edits not yet saved.
        m_measurement = getMeasurementStorageUtils().fetchById(mid);
        populateViews();

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.newmeasurementconfirm) {
            onModify();
            result = true;
        } else {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                result = true;
            }
        }
        return result;
    }

    /**
     * Populate the controls on the screen
     */
    private void populateViews() {
        // With no record nothing is filled and the watchers stay null, so onResume tries again on
        // each resume.
        if (m_measurement != null) {
            setTextView(R.id.measurementname, m_measurement.getName());
            setTextView(R.id.measurementsymbol, m_measurement.getSymbolText());

            // Set the text watchers.
            TextView tv = (TextView) findViewById(R.id.measurementname);
            // New watchers are created after the text is set, so filling the fields is not counted
            // as a user edit. The fields are filled once per screen instance.
            m_nameTextChangeWatcher = new TextChangeWatcher(tv);
            tv.addTextChangedListener(m_nameTextChangeWatcher);

            tv = (TextView) findViewById(R.id.measurementsymbol);
            m_symbolTextChangeWatcher = new TextChangeWatcher(tv);
            tv.addTextChangedListener(m_symbolTextChangeWatcher);

        }
    }

    @Override
    public void onBackPressed() {
        super.checkBackButtonPress(this, m_nameTextChangeWatcher, m_symbolTextChangeWatcher);
    }

    public void onCancel(View view) {
        finish();
    }

    public void onModify() {
        // The previous name is kept so the success toast names the measurement as it was before
        // the edit; renaming km to kilometre reports km.
        String oldname = m_measurement.getName();
        // Both fields are copied as typed, with no length check, then written with
        // modifyMeasurement.
        String name = getTextViewContent(R.id.measurementname);
        m_measurement.setName(name);
        String symbolText = getTextViewContent(R.id.measurementsymbol);
        m_measurement.setSymbolText(symbolText);
        getMeasurementStorageUtils().modifyMeasurement(m_measurement);

        // Display success message.
        String msg = String.format(getString(R.string.successfully_updated_measurement), oldname);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        finish();
    }
}
