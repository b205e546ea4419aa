/*
 * Shows the event list opened from a widget, with that widget's topic preselected. onCreate reads
 * the widget id and topic id from the intent and records the topic as the last topic. The custom
 * loader listener then moves the navigation position to that topic when the topics arrive. Adding
 * and editing go to widget-specific activities, the options menu is left empty, and the activity
 * finishes when the user leaves it.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.commonactivities.TopicNavigationActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;

public class WidgetManageEventsActivity extends MainEventsActivity {
	/**
	 * -1 marks a value that did not come in with the intent.
	 */
	private int m_widgetId=-1;
	private long m_widgetTopicId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if ( intent != null ) {
			// Extras "widgetId" and "topicid" default to -1 when absent, and that -1 is also what
			// is passed to setLastTopicId.
			m_widgetId = intent.getIntExtra("widgetId", -1);
			m_widgetTopicId = intent.getLongExtra("topicid", -1);

			WhenDidIApplication.setLastTopicId(m_widgetTopicId);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Returns true without calling the parent, so the menu shows without any items the parent
	 * would add.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Replaces the parent's topics loader so the widget topic can be preselected before the base
	 * listener handles the cursor.
	 */
	@Override
	protected void setupTopicsLoader() {
		TopicNavigationActivity.TopicsLoaderListener topicsLoaderListener =
				new WidgetTopicsLoaderListener(getApplicationContext());
		getSupportLoaderManager().initLoader(0, null, topicsLoaderListener);
	}
	
	public class WidgetTopicsLoaderListener extends TopicNavigationActivity.TopicsLoaderListener {
		protected WidgetTopicsLoaderListener(Context ctx) {
			super(ctx);
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> arg, Cursor cursor) {
			// If we have been launched from the widget, find and pre-select the topic.
			if ( m_widgetTopicId >= 0 ) {
				// The position is set before calling the parent, so the parent's handling of the
				// loaded cursor starts from the widget topic.
				m_lastNavigationListPos = getPositionById(cursor, m_widgetTopicId);
			}
			super.onLoadFinished(arg, cursor);
		}
	}

	@Override
	protected Class getModifyEventActivityClass() {
		return(ModifyWidgetEventActivity.class);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		
		// Item id 100 opens AddWidgetEventActivity for the selected topic. rc stays true, so every
		// item is reported as handled.
		if ( item.getItemId() == 100 ) {
			Intent i = new Intent(this, AddWidgetEventActivity.class);
			i.putExtra("topicid", m_selectedTopic.getId());
			startActivityForResult(i, 0);
		} else if ( item.getItemId() == android.R.id.home ) {
			finish();
		}
		
		return(rc);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		if ( m_selectedTopic == null && m_widgetTopicId >= 0 ) {
			m_widgetTopicId = -1;	// First time we have a selected topic, don't want to rewire to the last selected topic.
		}
		
		super.onItemSelected(arg0, arg1, pos, id);
	}

	@Override
	protected  void onUserLeaveHint() {
		super.onUserLeaveHint();
		finish();
	}
}
