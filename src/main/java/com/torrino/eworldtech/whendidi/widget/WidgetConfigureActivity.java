/*
 * Lets the user configure a newly placed widget. It loads all topics into a spinner through a
 * CursorLoader, reads check boxes and a last-event display choice, and on confirm stores them as a
 * SimpleWidgetModel and draws the widget once. The activity result starts as cancelled, so leaving
 * early reports failure to the widget host. onDestroy deletes the widget id unless onSave has
 * cleared m_cancel. onCreate must run before onSave, since it wires the spinners and starts the
 * loader that fills the topic list.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.Spinner;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIContentProvider;

public class WidgetConfigureActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Widget id read from the launching intent's extras, or INVALID_APPWIDGET_ID when the extra is
	 * absent.
	 */
	private int m_appWidgetId;
	private SimpleCursorAdapter m_topicsAdapter;

	private Spinner m_topicsSpinner;
	private Spinner m_lastEventDisplaySpinner;
    /**
     * Stays true until onSave runs; onDestroy reads it to decide whether to release the widget id.
     */
    private boolean m_cancel = true;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// Confirm action shown in the action bar. onOptionsItemSelected matches its
		// ActivityConstants.CONFIRM id to call onSave.
		item = menu.add(Menu.NONE, ActivityConstants.CONFIRM, Menu.NONE, "Confirm").setIcon(R.drawable.ic_action_tick);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If they gave us an intent without the widget id, just bail.

		Intent cancelResultValue = new Intent();
		// A cancelled result is set first, so any exit before a successful save, including the
		// finish below, reports cancellation to the host.
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
		setResult(RESULT_CANCELED, cancelResultValue);

        setContentView(R.layout.widget_configure);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			m_appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// A missing id ends the activity. finish only schedules the end, so the rest of onCreate
		// still runs.
		if (m_appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// Starts loader 0 with this activity as its callbacks. onLoadFinished later swaps the
		// topics cursor into m_topicsAdapter, which starts with no cursor.
		getSupportLoaderManager().initLoader(0, null, this);

		// Each row's "name" column is shown in the spinner. The row's _id becomes the selected
		// item id that onSave uses as the topic id.
		m_topicsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
				new String[] { "name" }, new int[] {android.R.id.text1}, 0);
		m_topicsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		m_topicsSpinner = (Spinner) findViewById(R.id.topicselection);
		m_topicsSpinner.setAdapter(m_topicsAdapter);
		m_topicsSpinner.setOnItemSelectedListener(this);
		
		// Set the up the lastEventDisplaySpinner
		
		m_lastEventDisplaySpinner = (Spinner)findViewById(R.id.spinner_display_event_display);
		
		// Choices come from the widgetlasteventdisplay array. onSave treats position 1 as the
		// days-since display and any other position as off.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,  
				R.array.widgetlasteventdisplay, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		m_lastEventDisplaySpinner.setAdapter(adapter);
		m_lastEventDisplaySpinner.setOnItemSelectedListener(this);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
        // Any exit without a save, including back and Up, releases the widget id so that no
        // half-configured widget stays allocated. A rotation recreates the screen and keeps it.
        if ( m_cancel && !isChangingConfigurations() ) {
			AppWidgetHost host = new AppWidgetHost(this, 1);
			host.deleteAppWidgetId(m_appWidgetId);
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

		// Confirm saves, Up (android.R.id.home) cancels, and any other item returns false so it is
		// left to other handlers.
		if (item.getItemId() == ActivityConstants.CONFIRM) { // Confirm is in the ABS
		    onSave();
		} else if (item.getItemId() == android.R.id.home) {
            onCancel();
		} else {
            retval = false;
        }

        return(retval);
	}

    /**
     * Sets a cancelled result and finishes. m_cancel stays true, so onDestroy then releases the
     * widget id.
     */
    public void onCancel() {
        Intent cancelResultValue = new Intent();
        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
        setResult(RESULT_CANCELED, cancelResultValue);
        finish();
    }

    /**
     * Writes settings and updates the widget only when the selected spinner row maps to an
     * existing topic. Otherwise it sets no result and does not finish, so the screen stays open.
     */
    public void onSave() {

        // Save off our widget settings.
        m_cancel = false;
        Context appCtx = getApplicationContext();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appCtx);

        // It is the responsibility of the configuration activity to update the app widget

        TopicsStorageUtils topicsStorage = getTopicsStorageUtils();

        // The selected item id is the topic row's _id from the cursor adapter.
        long topicId = m_topicsSpinner.getSelectedItemId();
        Topic topic = topicsStorage.fetchTopicById(topicId);
        if(topic != null) {
            String topicName = topic.getName();

            CheckBox todayCheckView = (CheckBox) findViewById(R.id.stats_today);
            boolean showStatsToday = todayCheckView.isChecked();

            CheckBox weekCheckView = (CheckBox) findViewById(R.id.stats_week);
            boolean showStatsThisWeek = weekCheckView.isChecked();

            CheckBox monthCheckView = (CheckBox)findViewById(R.id.stats_month);
            boolean showStatsThisMonth = monthCheckView.isChecked();

            CheckBox isTransparentView = (CheckBox)findViewById(R.id.make_transparent);
            boolean isTransparent = isTransparentView.isChecked();

            int lastEventDisplayPosition = m_lastEventDisplaySpinner.getSelectedItemPosition();
            boolean displayDaysSince = false;

            // Only position 1 turns on the days-since display. For example, position 0 leaves
            // displayDaysSince false.
            if ( lastEventDisplayPosition == 1 ) {
                displayDaysSince = true;
            }

            SimpleWidgetModel model = new SimpleWidgetModel(m_appWidgetId);
            model.setTopicId(topicId);
            model.setTopicName(topicName);
            model.setShowStatsToday(showStatsToday);
            model.setShowStatsThisWeek(showStatsThisWeek);
            model.setShowStatsThisMonth(showStatsThisMonth);
            model.enableDisplayDaysSince(displayDaysSince);
            model.setTransparent(isTransparent);

            // Stored under the widget id, so a later SimpleWidgetModel.retrieveModel for the same
            // id can rebuild these settings.
            model.save(appCtx);

            // The configuring activity gives the widget its first content itself. It builds the
            // simplewidget_4_1 layout, fills it through MainWidgetProvider's text and intent
            // helpers, and pushes it for this widget id only.
            RemoteViews remoteViews = new RemoteViews(appCtx.getPackageName(), R.layout.simplewidget_4_1);
            MainWidgetProvider.updateWidgetText(remoteViews, appCtx, model, getDBAdapter());
            MainWidgetProvider.setWidgetIntents(remoteViews, appCtx, model, m_appWidgetId);
            appWidgetManager.updateAppWidget(m_appWidgetId, remoteViews);

            // RESULT_OK with the widget id tells the host to keep the widget.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
            setResult(RESULT_OK, resultValue);

            finish();
        }
	}

	/**
	 * Selections are read only when saving, so the selection listeners do nothing.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Queries all topics with the TOPIC_VIEW_COLUMNS projection, no filter and no explicit sort
	 * order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = ActivityConstants.TOPIC_VIEW_COLUMNS;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		CursorLoader cursorLoader = new CursorLoader(this, WhenDidIContentProvider.CONTENT_TOPICS_URI,
				projection, selection, selectionArgs, sortOrder);

		return (cursorLoader);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		m_topicsAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		m_topicsAdapter.swapCursor(null);
	}
}
