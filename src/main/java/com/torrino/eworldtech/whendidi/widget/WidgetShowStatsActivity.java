/*
 * Shows the stats screen opened from a widget. onCreate reads the widget id and topic id from the
 * intent and records the topic as the last topic, and isWidgetLaunched tells the parent it is in
 * widget mode. Add actions pass the widget id on to the add-event screens, and the activity
 * finishes as soon as the user leaves it.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.statsactivities.MainStatsActivity;

public class WidgetShowStatsActivity extends MainStatsActivity {
	private int m_widgetId=-1;
	private long m_widgetTopicId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if ( intent != null ) {
			m_widgetId = intent.getIntExtra("widgetId", -1);
			m_widgetTopicId = intent.getLongExtra("topicid", -1);

			WhenDidIApplication.setLastTopicId(m_widgetTopicId);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Always true, so the parent can tell this screen was opened from a widget.
	 */
	@Override
	protected boolean isWidgetLaunched() {
		return(true);
	}
	
	@Override
	public void onAddEvent() {
		// Does nothing until a topic is selected. Once one is, it opens AddEventActivity with the
		// topic id and widget id.
		if ( m_selectedTopic != null ) {
			Intent i = new Intent(this, AddEventActivity.class);
			i.putExtra("topicid", m_selectedTopic.getId());
			i.putExtra("widgetId", m_widgetId);
			startActivityForResult(i, 0);			
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
		if ( m_selectedTopic == null && m_widgetTopicId >= 0 ) {
			m_widgetTopicId = -1;	// First time we have a selected topic, don't want to rewire to the last selected topic.
		}
		
		super.onItemSelected(arg0, arg1, pos, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		
		// Item id 100 opens AddWidgetEventActivity with the selected topic and widget id. rc stays
		// true, so every item is reported as handled.
		if ( item.getItemId() == 100 ) {
			Intent i = new Intent(this, AddWidgetEventActivity.class);
			i.putExtra("topicid", m_selectedTopic.getId());
			i.putExtra("widgetId", m_widgetId);
			startActivityForResult(i, 0);
		} else if ( item.getItemId() == android.R.id.home ) {
			finish();
		}
		
		return(rc);
	}

	@Override
	protected  void onUserLeaveHint() {
		super.onUserLeaveHint();
		finish();
	}
}
