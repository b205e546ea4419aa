/*
 * Shows a form for a new measurement's name and symbol and, on Confirm, saves it through the
 * measurement storage and closes. Text watchers on both fields are created in onCreate and handed
 * to the base class on Back or Up, so those paths go through its back-press check, while Cancel
 * simply finishes.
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
import com.torrino.eworldtech.whendidi.utils.TextChangeWatcher;

/**
 * Add a measurement to the database
 */
public class AddMeasurementActivity extends BaseActivity {

    /**
     * Watchers attached in onCreate to the name and symbol fields; onBackPressed passes them to
     * the base class, so they are set before Back can be pressed.
     */
    private TextChangeWatcher m_nameTextChangeWatcher, m_symbolTextChangeWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addmeasurement);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tv = (TextView) findViewById(R.id.measurementname);
        m_nameTextChangeWatcher = new TextChangeWatcher(tv);
        tv.addTextChangedListener(m_nameTextChangeWatcher);

        tv = (TextView) findViewById(R.id.measurementsymbol);
        m_symbolTextChangeWatcher = new TextChangeWatcher(tv);
        tv.addTextChangedListener(m_symbolTextChangeWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int order = Menu.NONE;
        MenuItem item;

        order = Menu.NONE;
        // The Confirm item uses the R.id.newmeasurementconfirm id, which onOptionsItemSelected
        // matches to call onAdd.
        item = menu.add(Menu.NONE, R.id.newmeasurementconfirm, order, "Confirm");
        item.setIcon(R.drawable.ic_action_tick);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    public void onCancel(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.checkBackButtonPress(this, m_nameTextChangeWatcher, m_symbolTextChangeWatcher);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.newmeasurementconfirm) {
            onAdd();
            result = true;
        } else {
            // Up in the action bar is routed through onBackPressed so it takes the same watcher
            // check as the Back key; any other item returns false.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                result = true;
            }
        }
        return result;
    }

    public void onAdd() {
        Measurement measurement = new Measurement();

        TextView tv = (TextView) findViewById(R.id.measurementname);
        String content = tv.getText().toString();
        // Only a zero-length name is refused, with a toast, and the screen stays open; a name made
        // of spaces has length above zero and is accepted. The symbol may be empty.
        if (content.length() == 0) {
            Toast.makeText(this, R.string.measurement_name_is_empty,
                    Toast.LENGTH_SHORT).show();
        } else {
            measurement.setName(tv.getText().toString());
            tv = (TextView) findViewById(R.id.measurementsymbol);
            measurement.setSymbolText(tv.getText().toString());
            // Saved before finishing; the list screen that started this one reloads its loader in
            // onActivityResult when this screen closes.
            getMeasurementStorageUtils().addMeasurement(measurement);
            // Display success message.
            String msg = String.format(
                    getString(R.string.successfully_added_measurement),
                    measurement.getName());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
