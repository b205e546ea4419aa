/*
 * Base for activities that follow one selected topic and may show a topic spinner. The onCreate
 * overload takes the topic id from saved state or from the launching intent, records it as
 * WhenDidIApplication's last topic, loads that Topic, sets the layout, and wires a spinner, if the
 * layout has one, to a CursorLoader over the topics URI. When the loader delivers rows, the
 * spinner moves to the row whose id matches the last topic. A content observer on one topic's
 * events URI makes any change there reload the topics cursor. onPause saves the selected topic id;
 * onResume falls back to the first topic, or shows a toast and finishes when there are none.
 */
package com.torrino.eworldtech.whendidi.commonactivities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIContentProvider;

public abstract class TopicNavigationActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {

	protected static final int LOADER_TOPICS = 0;
	protected static final int ADD = 100;


	protected static final String TOPIC_LIST_POSITION = "topicPos";

	protected SimpleCursorAdapter	m_navigationAdapter;
	protected EventsContentObserver	m_eventsObserver;
	protected Spinner				m_topicSpinner;
	protected Topic					m_selectedTopic;
	protected int					m_lastNavigationListPos = 0;

	/**
	 * Any existing observer is removed first, so at most one is registered. Descendant
	 * notifications are on, so changes under the URI, for example TOPIC_EVENTS_CONTENT_URI +
	 * "/42/...", also trigger it.
	 */
	protected void registerEventContentObserver(long topicId) {

		if (m_eventsObserver != null) {
			unregisterEventContentObserver();
		}

		ContentResolver cr = getContentResolver();
		m_eventsObserver = new EventsContentObserver(new Handler());

		Uri uri = Uri.parse(WhenDidIContentProvider.TOPIC_EVENTS_CONTENT_URI + "/" + topicId);

		cr.registerContentObserver(uri, true, m_eventsObserver);
	}

	protected void unregisterEventContentObserver() {

		ContentResolver cr = getContentResolver();
		if (m_eventsObserver != null)
			cr.unregisterContentObserver(m_eventsObserver);
		// Cleared so that a later call, such as the one in onDestroy, skips unregistering.
		m_eventsObserver = null;
	}

	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the intent. The -1 default marks a missing id, and only
		// ids of 0 or more are recorded.
		if (savedInstanceState != null) {
			m_lastNavigationListPos = savedInstanceState.getInt(TOPIC_LIST_POSITION);
			long topicId = savedInstanceState.getLong("topicid", -1);
			if (topicId >= 0) {
				WhenDidIApplication.setLastTopicId(savedInstanceState);
			}
		}
		else {
			Intent intent = getIntent();
			if (intent != null) {
				long topicId = intent.getLongExtra("topicid", -1);
				if (topicId >= 0) {
					WhenDidIApplication.setLastTopicId(topicId);
				}
			}
		}

		// The selected topic stays null when no last topic id is set; onResume fills it in later.
		if (WhenDidIApplication.isLastTopicIdSet())
			m_selectedTopic = getTopicsStorageUtils().fetchTopicById(WhenDidIApplication.getLastTopicId());

		setContentView(layoutId);

		createNavigationList();

		if (!isWidgetLaunched()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	protected void createNavigationList() {
		m_topicSpinner = (Spinner) findViewById(R.id.topicselector);

		if (m_topicSpinner != null) {

			// Create a cursor adapter for the spinner; the cursor is supplied
			// later by the topics loader.
			setupTopicsLoader();
			// The columns bind in order: "name" to topics_row_name and "count" to
			// topics_row_eventcount. The adapter starts with a null cursor, and flags 0 turn off
			// automatic requery because the loader supplies the data.
			String[] from = new String[] { "name",
					"count" };
			m_navigationAdapter = new SimpleCursorAdapter(this,
					R.layout.events_topics_dropdown_row, null, from, new int[] {
							R.id.topics_row_name, R.id.topics_row_eventcount }, 0);

			// Specify the view to use when the drop down list appears
			m_navigationAdapter.setDropDownViewResource(R.layout.events_topics_dropdown_row);

			// Apply the adapter to the spinner
			m_topicSpinner.setAdapter(m_navigationAdapter);
			m_topicSpinner.setOnItemSelectedListener(this);
		}
	}

	protected void setupTopicsLoader() {
		Context context = getApplicationContext();
		TopicsLoaderListener callbacks = new TopicsLoaderListener(context);
		// initLoader reuses an existing loader with this id instead of starting a new query.
		getSupportLoaderManager().initLoader(LOADER_TOPICS, null, callbacks);
	}

	@Override
	protected void onDestroy() {
		unregisterEventContentObserver();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// save the last topic selected
		if (m_selectedTopic != null) {
			WhenDidIApplication.setLastTopicId(m_selectedTopic.getId());
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		supportInvalidateOptionsMenu();
		// Fallback order is the current topic, then the last stored topic id, then the first
		// topic. If all three fail, the activity shows a toast and finishes.
		if (m_selectedTopic == null) {
			if (WhenDidIApplication.isLastTopicIdSet()) {
				m_selectedTopic = getTopicsStorageUtils()
						.fetchTopicById(WhenDidIApplication.getLastTopicId());
			}
			if (m_selectedTopic == null) {
				Topic firstTopic = getTopicsStorageUtils().getFirstTopic();
				if (firstTopic != null)
					m_selectedTopic = getTopicsStorageUtils().fetchTopicById(firstTopic.getId());
			}
		}
		if (m_selectedTopic == null) {
			Toast.makeText(getApplicationContext(), "No topics defined",
					Toast.LENGTH_LONG).show();
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(TOPIC_LIST_POSITION, m_lastNavigationListPos);
		outState.putLong("topicid", m_selectedTopic.getId());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.manage_events_bar, menu);
		// The favourite action is always added. The ADD action appears only when the
		// dofloatingButtons preference is off.
		MenuItem item = menu.add(0, ActivityConstants.FAVOURITE, 0, "Fav")
				.setIcon(R.drawable.ic_action_star_10);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		if (!getPreferences().dofloatingButtons()) {
			item = menu.add(0, ADD, 0, "Add")
					.setIcon(R.drawable.ic_add);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void updateLoaders() {
		LoaderManager lm = getSupportLoaderManager();
		if (lm != null) {
			Loader<Object> loader = lm.getLoader(LOADER_TOPICS);
			if (loader != null) {
				// Forces the topics query to run again. Nothing happens if no topics loader
				// exists, for example when the layout has no spinner.
				loader.onContentChanged(); // will force refresh
			}
		}

	}

	protected class EventsContentObserver extends ContentObserver {

		public EventsContentObserver(Handler h) {
			super(h);
		}

		@Override
		public void onChange(boolean selfChange) {

			// An event change under the watched topic reloads the topics list, so the spinner's
			// event counts refresh.
			updateLoaders();

		}
	}

	public class TopicsLoaderListener implements
			android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

		private Context	m_context	= null;

		protected TopicsLoaderListener(Context context) {
			m_context = context;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Create a new CursorLoader with the following query parameters.

			String[] projection = TopicsStorageUtils.ALL_COLUMNS;
			String selection = null;
			String[] selectionArgs = null;
			// No selection and a null sort order, so every topic is returned in the provider's
			// default order.
			CursorLoader cl = new CursorLoader(m_context,
					WhenDidIContentProvider.CONTENT_TOPICS_URI, projection,
					selection, selectionArgs, null);
			return cl;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			// Swap the new cursor in.  (The framework will take care of closing the
			// old cursor once we return.)
			m_navigationAdapter.swapCursor(data);

			// now move the cursor to the last pos selected or default to top of list
			if (WhenDidIApplication.isLastTopicIdSet()) {
				// getPositionById returns 0 when the id is not found, so a missing topic selects
				// the first row.
				m_lastNavigationListPos = getPositionById(data,
						WhenDidIApplication.getLastTopicId());
			}
			// A null cursor or an out-of-range position resets the position to 0 without touching
			// the spinner. For example, with 3 rows and the last topic at index 2, the spinner
			// selects row 2.
			if (data == null || !data.moveToPosition(m_lastNavigationListPos)) {
				m_lastNavigationListPos = 0;
			}
			else {
				if (m_topicSpinner != null)
					m_topicSpinner.setSelection(m_lastNavigationListPos);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// This is called when the last Cursor provided to onLoadFinished()
			// above is about to be closed.  We need to make sure we are no
			// longer using it.
			m_navigationAdapter.swapCursor(null);
		}

	}

	/**
	 * Scans rows in order, comparing the second argument with column 0 (the topic id), and returns
	 * the first matching index. It returns 0 for a null cursor or no match. It leaves the cursor
	 * on the matching or last row, which is why the caller calls moveToPosition again.
	 */
	protected int getPositionById(Cursor cursor, long lastNavigationListPos) {
		int pos = 0;
		if (cursor != null) {
			for (int index = 0; index < cursor.getCount(); ++index) {
				cursor.moveToPosition(index);
				// the topic id is the first column
				long currentId = cursor.getLong(0);
				if (currentId == lastNavigationListPos) {
					pos = index;
					break;
				}
			}
		}
		return pos;
	}

}
