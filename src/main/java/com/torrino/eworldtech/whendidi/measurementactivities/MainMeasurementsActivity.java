/*
 * Lists every stored measurement through a CursorLoader on the app's content provider and lets the
 * user add, edit or delete them. The loader with id 0 feeds the MeasurementsAdapter;
 * onActivityResult, a completed delete and the end of the contextual bar each call
 * onContentChanged on it to reload. A long click loads a measurement into m_selectedMeasurement
 * and, unless it is reserved, opens ContextualBar, whose Edit starts ModifyMeasurementActivity and
 * whose Delete either lists the topics still using it or asks for confirmation. A confirmed delete
 * comes back through onAlertFragmentOkClicked, which reads the same m_selectedMeasurement.
 */
package com.torrino.eworldtech.whendidi.measurementactivities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.shamanland.fab.ShowHideOnScroll;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIContentProvider;
import com.torrino.eworldtech.whendidi.utils.ColoredRowsCursorAdapter;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.view.ListViewScrollListener;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;

import java.util.List;

public class MainMeasurementsActivity extends BaseActivity implements
        AdapterView.OnItemLongClickListener,
        MaterialAlertFragment.AlertFragmentOkListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The Add menu item, shown when the floating add button is off.
     */
    private int ADD_MENU_ITEM_ID = 101;

    /**
     * List position highlighted by the adapter while the contextual bar is open; -1 means none,
     * and onDestroyActionMode resets it to -1.
     */
    private int m_selectedItemPos = -1;
    private MeasurementsAdapter m_listAdapter;
    /**
     * Record picked by the last long click. It is not cleared when the contextual bar closes,
     * because the delete confirmation arrives afterwards through onAlertFragmentOkClicked; only a
     * completed delete sets it to null.
     */
    private Measurement m_selectedMeasurement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measurementsmain);

        ListView lv2 = (ListView) findViewById(R.id.measurementslist);
        lv2.setDividerHeight(1);
        lv2.setTextFilterEnabled(true);
        lv2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv2.setOnItemLongClickListener(this);

        // With floating buttons on, the fab opens the add screen and is attached to the list's
        // touches through ShowHideOnScroll; otherwise the fab is hidden and onCreateOptionsMenu
        // adds an Add item instead.
        if (getPreferences().dofloatingButtons()) {
            View fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddMeasurement();
                }
            });
            lv2.setOnTouchListener(new ShowHideOnScroll(fab));
        } else {
            findViewById(R.id.fab).setVisibility(View.GONE);
        }

        ListViewScrollListener lvlistener = new ListViewScrollListener(getSupportActionBar(), lv2);
        lv2.setOnScrollListener(lvlistener);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        createList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the add or edit screen forces the list loader to reload, whatever the
        // result code, since those screens write to storage themselves.
        getSupportLoaderManager().getLoader(0).onContentChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createList() {

        // The adapter starts with a null cursor and gets its data when onLoadFinished swaps in the
        // loaded one; the name and symbol columns map to the row's two text views.
        getSupportLoaderManager().initLoader(0, null, this);

        String[] from = new String[]{"name", "symbol"};
        ListView lv2 = (ListView) findViewById(R.id.measurementslist);
        m_listAdapter = new MeasurementsAdapter(this,
                R.layout.measurements_listrow, null, from,
                new int[]{R.id.measurements_row_name,
                        R.id.measurements_row_symbol});
        lv2.setAdapter(m_listAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getPreferences().dofloatingButtons()) {
            MenuItem item = menu.add(Menu.NONE, ADD_MENU_ITEM_ID, Menu.NONE, "Add").setIcon(R.drawable.ic_add);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == ADD_MENU_ITEM_ID) {
            onAddMeasurement();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void onAddMeasurement() {
        Intent intent = new Intent(this, AddMeasurementActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onAlertFragmentOkClicked(CallerCode callerCode) {
        // OK on the in-use warning needs no action; only the delete confirmation deletes. The null
        // check covers an OK arriving when no measurement is selected.
        if (callerCode == CallerCode.MAIN_MEASUREMENT_WARNING) {
        } else if (callerCode == CallerCode.MAIN_MEASUREMENT_DELETE) {
            if (m_selectedMeasurement != null) {
                MeasurementStorageUtils measurementStorageUtils = getMeasurementStorageUtils();
                measurementStorageUtils.delete(m_selectedMeasurement.getId());

                // Display success message.
                String msg = String.format(
                        getString(R.string.deleted_measurement),
                        m_selectedMeasurement.getName());
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                m_selectedMeasurement = null;
                // Reloads the list so the deleted row disappears.
                getSupportLoaderManager().getLoader(0).onContentChanged();
            }
        }
    }

    /**
     * Long click on an item in the measurements list
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        MeasurementStorageUtils measurementStorageUtils = getMeasurementStorageUtils();
        // The id is the list row id from the cursor, used to read the full record. Reserved
        // measurements get a toast and no contextual bar; the long click is consumed either way by
        // returning true.
        m_selectedMeasurement = measurementStorageUtils.fetchById(id);
        if (m_selectedMeasurement.getMeasurementType().isReserved()) {
            Toast.makeText(this, R.string.measurement_reserved, Toast.LENGTH_LONG).show();
        } else {
            this.startSupportActionMode(new ContextualBar());
            m_selectedItemPos = position;
        }
        return true;
    }

    private final class ContextualBar implements ActionMode.Callback {

        /**
         * Menu item ids for the bar; onActionItemClicked matches on these.
         */
        private static final int MODIFY = 3;
        private static final int DELETE = 2;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Manage");
            // The subtitle shows the measurement picked by the long click, which is set before the
            // bar is started.
            mode.setSubtitle(m_selectedMeasurement.getName());
            int order = Menu.NONE;
            MenuItem item;

            item = menu.add(Menu.NONE, MODIFY, order, "Edit");
            item.setIcon(R.drawable.ic_menu_edit);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            item = menu.add(Menu.NONE, DELETE, order, "Delete");
            item.setIcon(R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu built in onCreateActionMode needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == MODIFY) {
                Intent intent = new Intent(MainMeasurementsActivity.this, ModifyMeasurementActivity.class);
                // The extra key must be spelled exactly as ModifyMeasurementActivity reads it.
                intent.putExtra("mesurementid", m_selectedMeasurement.getId());
                startActivityForResult(intent, 0);
            } else if (item.getItemId() == DELETE) {
                if (m_selectedMeasurement == null) {
                    return true;
                }
                // A measurement still used by topics cannot be deleted. The warning lists at most
                // 10 topic names, one per line, so with 14 topics only the first 10 appear; its OK
                // returns MAIN_MEASUREMENT_WARNING, which does nothing.
                TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(getDBAdapter(), true);
                List<Topic> topics = topicsStorageUtils.fetchTopicsforMeasurement(m_selectedMeasurement.getId());
                if (topics.size() > 0) {
                    String msg;
                    msg = String.format(
                            getString(R.string.cannot_delete_this_measurement),
                            m_selectedMeasurement.getName());

                    for (int i = 0; i < topics.size() && i < 10; i++) {
                        msg += "\n" + topics.get(i).getName();
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    DisplayUtils.createMessageFragment(MainMeasurementsActivity.this,
                            null,
                            msg, CallerCode.MAIN_MEASUREMENT_WARNING).show(ft, "warning");
                } else {
                    String msg;
                    msg = String.format(
                            getString(R.string.delete_the_measurement_confirm),
                            m_selectedMeasurement.getName());
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // No topic uses it, so a confirmation is shown; its OK returns
                    // MAIN_MEASUREMENT_DELETE and the delete happens in onAlertFragmentOkClicked.
                    DisplayUtils.createWarningFragment(MainMeasurementsActivity.this,
                            "Delete Measurement?",
                            msg, R.string.delete,
                            CallerCode.MAIN_MEASUREMENT_DELETE).show(ft, "warning");
                }
            } else {
                Logger.logError("MainMeasurementsActivity.ContextualBar.onActionItemClicked() unknown item id = " + item.getItemId());
            }
            // The bar closes after every item, before any dialog is answered, which is why
            // m_selectedMeasurement has to outlive it.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            m_selectedItemPos = -1;
            // Clears the highlight and reloads so getView redraws the rows without row_highlight.
            getSupportLoaderManager().getLoader(0).onContentChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle bundle) {
        String[] projection = MeasurementStorageUtils.ALL_COLUMNS;
        // Queries all measurement rows with every column in ALL_COLUMNS, with no selection and no
        // sort order given.
        CursorLoader cursorLoader = new CursorLoader(this, WhenDidIContentProvider.MEASUREMENTS_CONTENT_URI,
                projection, null,
                null, null);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the newly loaded cursor to the adapter so the list shows the current rows.
        m_listAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when the loader is reset.
        m_listAdapter.swapCursor(null);
    }

    /**
     * Cursor adapter that shows reserved measurements in bold, alternates row colours, highlights
     * the selected row and pads the first row down by the action bar height.
     */
    public class MeasurementsAdapter extends ColoredRowsCursorAdapter {

        private LayoutInflater m_inflater;
        private final int m_firstRowPaddingSize;
        private final MeasurementStorageUtils m_measurementStorageUtils;

        public MeasurementsAdapter(Context context, int layout, Cursor c,
                                   String[] from, int[] to) {
            super(context, layout, c, from, to);

            m_inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_firstRowPaddingSize = DisplayUtils.getActionbarSize(context);
            m_measurementStorageUtils = getMeasurementStorageUtils();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Row text comes from the superclass; this only restyles a possibly recycled view, so
            // each property set here is set on every branch.
            boolean isReserved = isReserved(position);
            TextView tv = (TextView) v
                    .findViewById(R.id.measurements_row_name);
            if (tv != null) {
                tv.setTypeface(Typeface.create(tv.getTypeface(), isReserved ? Typeface.BOLD : Typeface.NORMAL));
            }
            // Even positions use row_background and odd ones row_alt_background, so rows 0, 2 and
            // 4 share one colour; the selected row's highlight then replaces either.
            if (position % 2 == 0) {
                v.setBackgroundResource(R.color.row_background);
            } else {
                v.setBackgroundResource(R.color.row_alt_background);
            }

            if (m_selectedItemPos == position) {
                v.setBackgroundResource(R.color.row_highlight);
            }

            // Only row 0 gets top padding the size of the action bar; other rows reset it to zero
            // because a recycled view may have been row 0.
            if (position == 0) {
                v.setPadding(0, m_firstRowPaddingSize, 0, 0);
            } else {
                v.setPadding(0, 0, 0, 0);
            }
            return v;
        }

        /**
         * Moves the adapter's cursor to the row and reads its type column as an int, mapped by
         * MeasurementType.fromValue. An unmapped value (null type) or any exception, such as from
         * a null cursor, yields false, so the row is drawn normal.
         */
        private boolean isReserved(int position) {
            MeasurementType measurementType = null;
            try {
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                int typeIdx = cursor.getColumnIndex("type");
                int tInt = cursor.getInt(typeIdx);
                measurementType = MeasurementType.fromValue(tInt);
                if (measurementType != null) {
                    return measurementType.isReserved();
                }

            } catch (Exception e) {
                Logger.logError(
                        "MeasurementsAdapter.isReserved() Failed to get measurement type",
                        e);
            }
            return false;
        }
    }
}
