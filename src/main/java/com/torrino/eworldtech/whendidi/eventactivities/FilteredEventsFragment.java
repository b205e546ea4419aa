/*
 * Shows a list of events chosen by an SQL selection string, with a bottom bar of filter buttons
 * whose icons show which filters are on. The selection and filter flags come from the fragment
 * arguments, saved state or updateList, and are read by EventsLoaderListener whenever the
 * LOADER_EVENTS loader is restarted. The loader's cursor feeds EventsAdapter, which builds each
 * row from cached topics and measurements. A long press opens a ContextualBar for edit or delete,
 * and delete finishes in onAlertFragmentOkClicked after the user confirms. A content observer on
 * the topic events URI restarts the loader when data changes, and scrolling hides or shows the
 * action bar and bottom bar.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.shamanland.fab.ShowHideOnScroll;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIContentProvider;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ColoredRowsCursorAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DateFormatType;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the alert OK listener so a confirmed delete returns to onAlertFragmentOkClicked, and
 * the long-click listener so a long press starts the contextual bar.
 */
public class FilteredEventsFragment extends ListFragment implements
		MaterialAlertFragment.AlertFragmentOkListener, AdapterView.OnItemLongClickListener {
	/**
	 * A single loader id is used by createEventsList, updateList, the content observer and
	 * onDestroyActionMode, so each of them restarts or signals the same events query.
	 */
	protected static final int LOADER_EVENTS = 1;
	/**
	 * The same ids are used as menu item ids in onCreateActionMode and matched in
	 * onActionItemClicked.
	 */
	protected static final int DELETE = 2;
	protected static final int MODIFY = 3;
	/**
	 * These keys are shared by the arguments bundle and the saved instance state, so both are read
	 * the same way in onCreateView.
	 */
	public static final String SQL_KEY = "sql";
	public static final String TOPICS_ENABLED_KEY = "topicsEnabled";
	public static final String DATES_ENABLED_KEY = "datesEnabled";
	public static final String QUANTITY_ENABLED_KEY = "quantityEnabled";
	public static final String PRICE_ENABLED_KEY = "priceEnabled";

	private EventsContentObserver m_eventsObserver;
	protected EventsAdapter m_eventsAdapter;
	/**
	 * Passed unchanged as the CursorLoader selection through getLoaderEventsSelection, with no
	 * selection arguments.
	 */
	protected String m_filterSQL;

	protected boolean m_enableTopicsFilter = false;
	private boolean m_enableNoteFilter;
	protected boolean m_enableQuantityFilter;
	protected boolean m_enableDatesFilter = false;
	protected boolean m_enablePriceFilter;
	/**
	 * Set by onItemLongClick and read by the contextual bar and the delete confirmation; cleared
	 * after a delete.
	 */
	protected Event m_selectedEvent;
	/**
	 * The row at this position is drawn highlighted; -1 means no row is selected.
	 */
	protected int m_selectedItemPos = -1;
	private EventsStorageUtils m_eventsStorageUtils;
	private TopicsStorageUtils m_topicsStorageUtils;
	private Animation m_hideBarAnim;
	private Animation m_showBarAnim;
	private View m_bottomBarView;
	private DateFormat m_dateFormat;

	/**
	 * Any existing observer is removed first, so repeated onResume calls never leave two observers
	 * registered.
	 */
	private void registerEventContentObserver() {
		if (m_eventsObserver != null) unregisterEventContentObserver();
		final ContentResolver contentResolver = getActivity()
				.getContentResolver();
		m_eventsObserver = new EventsContentObserver(new Handler());
		// Passing true also reports changes to URIs below the topic events URI.
		contentResolver.registerContentObserver(
				WhenDidIContentProvider.TOPIC_EVENTS_CONTENT_URI, true,
				m_eventsObserver);
	}

	private void unregisterEventContentObserver() {
		final ContentResolver contentResolver = getActivity()
				.getContentResolver();
		if (m_eventsObserver != null) {
			contentResolver.unregisterContentObserver(m_eventsObserver);
			m_eventsObserver = null;
		}
	}

	// The space at the top of the list - space to leave visible for contextual
	// bar to scroll out of view and to allow the user to set filters before
	// scrolling.
	protected int getPaddingSize(Context context) {
		// The top gap equals the action bar height, so the first row starts below the bar.
		final int actionbarSize = DisplayUtils.getActionbarSize(context);
		return actionbarSize;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Saved state is read first and the arguments second, so arguments carrying an SQL string
		// win. For example, saved SQL "A" and argument SQL "B" end with m_filterSQL equal to "B".
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SQL_KEY)) {
				m_filterSQL = savedInstanceState.getString(SQL_KEY);
				m_enableTopicsFilter = savedInstanceState
						.getBoolean(TOPICS_ENABLED_KEY);
				m_enableDatesFilter = savedInstanceState
						.getBoolean(DATES_ENABLED_KEY);
				m_enableQuantityFilter = savedInstanceState
						.getBoolean(QUANTITY_ENABLED_KEY);
				m_enablePriceFilter = savedInstanceState
						.getBoolean(PRICE_ENABLED_KEY);
			}
		}

		final Bundle args = getArguments();
		// The flags are taken from the arguments only when an SQL string is present; otherwise the
		// values restored above stay.
		if (args != null) {
			final String sql2 = args.getString(SQL_KEY);
			if (sql2 != null) {
				m_filterSQL = sql2;
				m_enableTopicsFilter = args.getBoolean(TOPICS_ENABLED_KEY);
				m_enableDatesFilter = args.getBoolean(DATES_ENABLED_KEY);
				m_enableQuantityFilter = args.getBoolean(QUANTITY_ENABLED_KEY);
				m_enablePriceFilter = args.getBoolean(PRICE_ENABLED_KEY);
			}
		}

		// Gets a useful format for showing the date.
		Preferences prefs = new Preferences(getActivity());
		// Also recomputed in onResume, so a changed date preference is picked up when the user
		// comes back.
		final DateFormatType eventsListDateFormat = prefs
				.getEventsListDateFormat();
		m_dateFormat = DateUtils.createDateFormat(eventsListDateFormat,
				getActivity());

		View view = inflater.inflate(R.layout.filtered_events_fragment, null);

		// Starts the loader and sets a list adapter with no cursor before the view is returned;
		// rows appear once the loader finishes.
		createEventsList();

		// The bottom bar and both animations are kept in fields for the scroll listener to use.
		m_bottomBarView = view.findViewById(R.id.bottom_bar);
		m_showBarAnim = AnimationUtils.loadAnimation(
				m_bottomBarView.getContext(), R.anim.bottom_bar_show);
		m_hideBarAnim = AnimationUtils.loadAnimation(
				m_bottomBarView.getContext(), R.anim.bottom_bar_hide);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The list view exists only after onCreateView, so the listeners are installed here,
		// before the super call.
		final ListView listView = getListView();
		listView.setOnItemLongClickListener(this);
		setScrollListener(listView);
		setFabListener(listView);

		super.onActivityCreated(savedInstanceState);
	}

	protected void setFabListener(final ListView listView) {
		final WhenDidIApplication app = (WhenDidIApplication) getActivity()
				.getApplication();
		// The floating button and its show/hide-on-scroll touch listener are used only when the
		// floating-buttons preference is on; otherwise the button is hidden.
		if (app.getPreferences().dofloatingButtons()) {
			View fab = getView().findViewById(R.id.fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddEvent();
				}
			});
			listView.setOnTouchListener(new ShowHideOnScroll(fab));
		} else {
			getView().findViewById(R.id.fab).setVisibility(View.GONE);
		}
	}

	/**
	 * Passes the ids of every stored topic, not only filtered ones, under the "topicidarray"
	 * extra.
	 */
	public void onAddEvent() {
		final List<Topic> selectedTopicList = m_topicsStorageUtils
				.fetchAllTopicsList();
		final long[] idArray = new long[selectedTopicList.size()];
		for (int i = 0; i < selectedTopicList.size(); i++) {
			idArray[i] = selectedTopicList.get(i).getId();
		}
		final Intent intent = new Intent(getActivity(),
				AddFilteredEventActivity.class);
		intent.putExtra("topicidarray", idArray);
		startActivityForResult(intent, 0);
	}

	protected void setScrollListener(ListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Starts at 0, the first position seen before any scroll.
			private int mLastFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// ignore
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				final ListView listView = getListView();
				final ActionBar supportActionBar = ((ActionBarActivity) getActivity())
						.getSupportActionBar();
				if (supportActionBar != null) {
					// Only scrolls of this fragment's list view change the bars.
					if (view.getId() == listView.getId()) {
						final int currentFirstVisibleItem = listView
								.getFirstVisiblePosition();
						// Compares first visible positions: moving from 3 to 5 hides the bars, 5
						// to 3 shows them, and an equal value does nothing.
						if (currentFirstVisibleItem > mLastFirstVisibleItem) {
							supportActionBar.hide();
							if ((m_hideBarAnim != null) && (m_bottomBarView != null)) {
								// The visibility check stops the animation replaying on each
								// scroll callback while the bar is already hidden.
								if (m_bottomBarView.getVisibility() != View.INVISIBLE) {
									m_bottomBarView.startAnimation(m_hideBarAnim);
									m_bottomBarView.setVisibility(View.INVISIBLE);
								}
							}
						} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
							supportActionBar.show();
							if ((m_showBarAnim != null) && (m_bottomBarView != null)) {
								if (m_bottomBarView.getVisibility() != View.VISIBLE) {
									// When showing, the bar is made visible before the animation
									// starts so the animation can be seen.
									m_bottomBarView.setVisibility(View.VISIBLE);
									m_bottomBarView.startAnimation(m_showBarAnim);
								}
							}
						}
						mLastFirstVisibleItem = currentFirstVisibleItem;
					}
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a FilteredEventsActivity host is told about this fragment; other hosts get no
		// callback.
		if (activity instanceof FilteredEventsActivity) {
			FilteredEventsActivity mainActivity = (FilteredEventsActivity) activity;
			mainActivity.onFilteredFragmentAttached(this);
		}
	}

	public FilteredEventsFragment() {
		super();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the same keys that onCreateView reads back.
		outState.putString(SQL_KEY, m_filterSQL);
		outState.putBoolean(TOPICS_ENABLED_KEY, m_enableTopicsFilter);
		outState.putBoolean(DATES_ENABLED_KEY, m_enableDatesFilter);
		outState.putBoolean(QUANTITY_ENABLED_KEY, m_enableQuantityFilter);
		outState.putBoolean(PRICE_ENABLED_KEY, m_enablePriceFilter);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		final WhenDidIApplication app = (WhenDidIApplication) getActivity()
				.getApplication();
		final WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();
		// The storage helpers used by onAddEvent, onItemLongClick and onAlertFragmentOkClicked are
		// created here, so those methods rely on onResume having run.
		m_eventsStorageUtils = new EventsStorageUtils(dbAdapter);
		m_topicsStorageUtils = new TopicsStorageUtils(dbAdapter);

		// Gets a useful format for showing the date.
		final DateFormatType eventsListDateFormat = app.getPreferences()
				.getEventsListDateFormat();
		m_dateFormat = DateUtils.createDateFormat(eventsListDateFormat,
				getActivity());
		updateFilterButtonImages();
		// Registered on each resume and removed only in onDestroy, so the observer also fires
		// while the fragment is paused.
		registerEventContentObserver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterEventContentObserver();
	}

	/**
	 * Reacts to changes under the topic events URI by re-running the events query.
	 */
	class EventsContentObserver extends ContentObserver {
		public EventsContentObserver(Handler h) {
			super(h);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Skips the restart when the fragment has no view.
			if (getView() != null) {
				final EventsLoaderListener loaderListener = new EventsLoaderListener(
						getActivity().getApplicationContext());
				// Restarting makes onCreateLoader run again, so the query uses the current
				// selection.
				getActivity().getSupportLoaderManager().restartLoader(
						LOADER_EVENTS, null, loaderListener);
			}
		}
	}

	/**
	 * Subclasses can override this to supply a different selection.
	 */
	protected String getLoaderEventsSelection() {
		return m_filterSQL;
	}

	/**
	 * Builds the events CursorLoader and hands each finished cursor to m_eventsAdapter.
	 */
	public class EventsLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
		private final Context context;

		EventsLoaderListener(Context context) {
			this.context = context;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Every event column is loaded because getView rebuilds a full Event from each row.
			final String[] projection = EventsStorageUtils.ALL_COLUMNS;
			final String selection = getLoaderEventsSelection();
			final CursorLoader cursorLoader = new CursorLoader(context,
					WhenDidIContentProvider.EVENTS_CONTENT_URI, projection,
					selection, null, null);
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// swapCursor hands back the old cursor without closing it; the loader manages the
			// cursors it delivers.
			m_eventsAdapter.swapCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// A null cursor leaves the adapter with no rows.
			m_eventsAdapter.swapCursor(null);
		}
	}

	/**
	 * Each call creates new storage helpers and a new adapter, so the topic and measurement caches
	 * start empty. Also called after a delete.
	 */
	protected void createEventsList() {
		final WhenDidIApplication app = (WhenDidIApplication) getActivity()
				.getApplication();
		final WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();

		final TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(
				dbAdapter);
		final EventsStorageUtils eventsStorageUtils = new EventsStorageUtils(
				dbAdapter);
		final MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(
				dbAdapter);

		final EventsLoaderListener loaderListener = new EventsLoaderListener(
				getActivity().getApplicationContext());
		getActivity().getSupportLoaderManager().restartLoader(LOADER_EVENTS,
				null, loaderListener);

		final int rowLayout = R.layout.filtered_event_row;
		// Only the time column is bound by the base adapter; getView writes the final texts
		// itself.
		final String[] from = new String[] { "time", };
		final int[] to = new int[] { R.id.eventrow_time, };
		// Created with a null cursor; onLoadFinished supplies the real one.
		m_eventsAdapter = new EventsAdapter(getActivity(), rowLayout, null,
				from, to, eventsStorageUtils, topicsStorageUtils,
				measurementStorageUtils);
		this.setListAdapter(m_eventsAdapter);

	}

	protected class EventsAdapter extends ColoredRowsCursorAdapter {

		/**
		 * Caches last for the adapter's lifetime, so a topic is read from storage once per
		 * adapter.
		 */
		Map<Long, Topic> m_topicsMap = new HashMap<Long, Topic>();
		Map<Long, Measurement> m_measurementMap = new HashMap<Long, Measurement>();
		private final EventsStorageUtils m_eventsStorageUtils;
		private final TopicsStorageUtils m_topicsStorageUtils;
		private final MeasurementStorageUtils m_measurementStorageUtils;
		/**
		 * Computed once through the overridable getPaddingSize and applied to the first row.
		 */
		private final int m_actionbarSize;

		public EventsAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, EventsStorageUtils eventsStorageUtils,
				TopicsStorageUtils topicsStorageUtils,
				MeasurementStorageUtils measurementStorageUtils) {
			super(context, layout, c, from, to);
			m_eventsStorageUtils = eventsStorageUtils;
			m_topicsStorageUtils = topicsStorageUtils;
			m_measurementStorageUtils = measurementStorageUtils;
			m_actionbarSize = FilteredEventsFragment.this
					.getPaddingSize(context);
		}

		// Overridden to do custom rows

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final View row = super.getView(position, convertView, parent);
			// The highlight is set only on the row at m_selectedItemPos.
			if (m_selectedItemPos == position) {
				row.setBackgroundResource(R.color.row_highlight);
			}

			// Put some extra padding at the top of the list so it is possible to
			// show the context bar not on the first screen
			if (position == 0) {
				row.setPadding(0, m_actionbarSize, 0, 0);
			} else {
				row.setPadding(0, 0, 0, 0);
			}

			// The cursor is moved to this row so the Event is built from the right record.
			final Cursor cursor = getCursor();
			cursor.moveToPosition(position);

			final Event event = EventsStorageUtils.createEventFromCursor(cursor);
			final Date eventDate = new Date(event.getTimeMs());

			ConversionUtils.formatDate(eventDate);
			// The date uses the format from the events-list preference; the time uses
			// ConversionUtils.
			final String date = m_dateFormat.format(eventDate);
			final String time = ConversionUtils.formatTime(eventDate);

			setTextView(row, R.id.eventrow_date, date);
			setTextView(row, R.id.eventrow_time, time);

			// Both lookups go through the caches below instead of querying for each row.
			final Topic topic = getTopic(event.getTopicId());
			final Measurement topicMeasurement = getMeasurement(topic
					.getMeasurementId());
			setTextView(row, R.id.topic, topic.getName());

			String strQuantity = null;
			// A quantity is shown only for QUANTITY and PRICE_AND_QUANTITY topics; for other types
			// strQuantity stays null.
			if ((topic.getTopicType() == TopicType.QUANTITY)
					|| (topic.getTopicType() == TopicType.PRICE_AND_QUANTITY)) {
				final double quantity = event.getQuantity();
				strQuantity = MeasurementConverter.forDisplay(topicMeasurement,
						quantity);
			}

			// Show price for either PRICE or PRICE_AND_QUANTITY.
			String strPrice = null;
			if ((topic.getTopicType() == TopicType.PRICE)
					|| (topic.getTopicType() == TopicType.PRICE_AND_QUANTITY)) {
				final double price = event.getPrice();
				strPrice = ConversionUtils.formatPrice(price);
			}

			// There are 4 cases
			// 1- Event has price only. Put price in the value1 column.
			// 2- Event has quantity only. Put quantity in value1 column.
			// 3- Event has both. In this case, put price in value1 and quantity in
			// value2.
			// 4- Event has neither. Don't fill either column in which case they
			// should not be visible.
			String strVal1 = "";
			String strVal2 = "";
			// Example: a PRICE_AND_QUANTITY event gives price in the first column and quantity in
			// the second; a QUANTITY event puts quantity first and leaves the second column empty.
			if ((strQuantity == null) && (strPrice != null)) {
				strVal1 = strPrice;
			} else if ((strQuantity != null) && (strPrice == null)) {
				strVal1 = strQuantity;
			} else if ((strQuantity != null) && (strPrice != null)) {
				strVal1 = strPrice;
				strVal2 = strQuantity;
			}

			setTextView(row, R.id.eventrow_value, strVal1);
			setTextView(row, R.id.eventrow_value2, strVal2);

			final String note = event.getNote();
			final View noteLayout = row.findViewById(R.id.eventrow_note);
			// A null or empty note hides the note view; a non-empty note shows it and sets its
			// text.
			if ((note != null) && (note.length() > 0)) {
				noteLayout.setVisibility(View.VISIBLE);
				setTextView(row, R.id.eventrow_note, note);
			} else {
				noteLayout.setVisibility(View.GONE);
			}

			return row;
		}

		private Topic getTopic(long topicId) {
			// A stored null counts as a miss, so a topic that is not found is fetched again each
			// time.
			Topic topic = m_topicsMap.get(topicId);
			if (topic == null) {
				topic = m_topicsStorageUtils.fetchTopicById(topicId);
				m_topicsMap.put(topicId, topic);
			}
			return topic;
		}

		private Measurement getMeasurement(long measurementId) {
			// Same caching as getTopic; a measurement that is not found is fetched again on each
			// call.
			Measurement measurement = m_measurementMap.get(measurementId);
			if (measurement == null) {
				measurement = m_measurementStorageUtils
						.fetchById(measurementId);
				m_measurementMap.put(measurementId, measurement);
			}
			return measurement;
		}

		/**
		 * Assumes the id exists in the row layout and is a TextView.
		 */
		protected void setTextView(View row, int textviewId, String text) {
			TextView eventTime = (TextView) row.findViewById(textviewId);
			eventTime.setText(text);
		}

	}

	// Cursor version - makes it easy to keep the display up to date
	public void updateList(String sql, EventsFilter eventsFilter) {
		m_enableTopicsFilter = eventsFilter.isTopicsFilterEnabled();
		m_enableQuantityFilter = eventsFilter.isQuantityFilterEnabled();
		m_enableDatesFilter = eventsFilter.isDatesFilterEnabled();
		m_enablePriceFilter = eventsFilter.isPriceFilterEnabled();
		m_enableNoteFilter = eventsFilter.isNoteFilterEnabled();
		m_filterSQL = sql;
		final EventsLoaderListener loaderListener = new EventsLoaderListener(
				getActivity().getApplicationContext());
		getActivity().getSupportLoaderManager().restartLoader(LOADER_EVENTS,
				null, loaderListener);

		updateFilterButtonImages();
	}

	/**
	 * Sets each filter button to its enabled or disabled icon from the matching flag.
	 */
	private void updateFilterButtonImages() {

		// Could simplify this by making the buttons a list.
		if (DisplayUtils.hasView(getView(), R.id.bottom_bar)) {
			ImageButton topicsIcon = (ImageButton) getView().findViewById(
					R.id.topicsButton);
			if (m_enableTopicsFilter) {
				topicsIcon.setImageResource(R.drawable.ic_action_topics_enabled);
			} else {
				topicsIcon
						.setImageResource(R.drawable.ic_action_topics_disabled);
			}

			ImageButton dateIcon = (ImageButton) getView().findViewById(
					R.id.dateButton);
			if (m_enableDatesFilter) {
				dateIcon.setImageResource(R.drawable.ic_action_date_enabled);
			} else {
				dateIcon.setImageResource(R.drawable.ic_action_date_disabled);
			}

			ImageButton quantityIcon = (ImageButton) getView().findViewById(
					R.id.quantityButton);
			if (m_enableQuantityFilter) {
				quantityIcon
						.setImageResource(R.drawable.ic_action_quantity_enabled);
			} else {
				quantityIcon
						.setImageResource(R.drawable.ic_action_quantity_disabled);
			}

			ImageButton priceIcon = (ImageButton) getView().findViewById(
					R.id.priceButton);
			if (m_enablePriceFilter) {
				priceIcon.setImageResource(R.drawable.ic_action_price_enabled);
			} else {
				priceIcon
						.setImageResource(R.drawable.ic_action_price_disabled);
			}

			ImageButton noteIcon = (ImageButton) getView().findViewById(
					R.id.noteButton);
			if (m_enableNoteFilter) {
				noteIcon.setImageResource(R.drawable.ic_action_note_enabled);
			} else {
				noteIcon.setImageResource(R.drawable.ic_action_note_disabled);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The id is the adapter's row id; the full event is read again from storage, and if none
		// is found nothing happens.
		m_selectedEvent = m_eventsStorageUtils.fetchById(id);
		if (m_selectedEvent != null) {
			final Topic topic = m_topicsStorageUtils
					.fetchTopicById(m_selectedEvent.getTopicId());
			ActionBarActivity mainActivity = (ActionBarActivity) getActivity();
			mainActivity.startSupportActionMode(new ContextualBar(topic
					.getName()));

			// The position is stored so getView highlights that row when it is next drawn.
			m_selectedItemPos = position;
		}

		// Returning false reports the long press as not consumed to the list view.
		return false;
	}

	/**
	 * Contextual action bar for the long-pressed event, titled with its topic name and offering
	 * edit and delete.
	 */
	protected final class ContextualBar implements ActionMode.Callback {
		private String m_topicName;

		public ContextualBar(String topicName) {
			super();
			m_topicName = topicName;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(m_topicName);
			// The subtitle is the event's date and time from formatDateTime.
			final String dateString = formatDateTime(m_selectedEvent);
			mode.setSubtitle(dateString);
			final MenuItem editItem = menu.add(Menu.NONE, MODIFY, Menu.NONE,
					"Edit").setIcon(R.drawable.ic_menu_edit);
			MenuItemCompat.setShowAsAction(editItem, MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			final MenuItem deleteItem = menu.add(Menu.NONE, DELETE, Menu.NONE,
					"Delete").setIcon(R.drawable.ic_menu_delete);
			MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean returnVal = false;
			final FragmentActivity activity = getActivity();
			// With no activity nothing is done, and false is returned without finishing the mode.
			if (activity != null) {
				if (item.getItemId() == MODIFY) {
					final Intent editEventIntent = new Intent(activity,
							ModifyEventActivity.class);
					// Opens the edit screen for the selected event by its id.
					editEventIntent.putExtra("eventid", m_selectedEvent.getId());
					startActivityForResult(editEventIntent, 0);
				} else if (item.getItemId() == DELETE) {
					if (m_selectedEvent == null) return true;
					final String dateString = formatDateTime(m_selectedEvent);
					final WhenDidIApplication app = (WhenDidIApplication) activity
							.getApplication();
					final WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();
					final TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(
							dbAdapter);
					final Topic topic = topicsStorageUtils
							.fetchTopicById(m_selectedEvent.getTopicId());
					// The confirmation text is formatted with the date and time first, then the
					// topic name.
					final String dialogTitle = String.format(
							getString(R.string.delete_event_date_confirm),
							dateString, topic.getName());
					final FragmentTransaction ft = activity
							.getSupportFragmentManager().beginTransaction();
					final MaterialAlertFragment warningFragment = DisplayUtils
							.createWarningFragment(activity, "Delete Event?",
									dialogTitle, R.string.delete,
									CallerCode.FILTERED_EVENTS);

					// The alert is created with CallerCode.FILTERED_EVENTS, which
					// onAlertFragmentOkClicked checks before deleting.
					warningFragment.setTargetFragment(FilteredEventsFragment.this, 0);
					warningFragment.show(ft, "warning");
				}
				// The mode is finished for any item, which runs onDestroyActionMode;
				// m_selectedEvent stays set so the confirmation can still use it.
				mode.finish();
				returnVal = true;
			}
			return returnVal;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			m_selectedItemPos = -1;
			// List is not redrawn if the adapter doesn't have new data, so the
			// highlight won't be cleared. Signalling a content change forces a
			// redraw.
			getActivity().getSupportLoaderManager().getLoader(LOADER_EVENTS)
					.onContentChanged();

		}
	}

	/**
	 * Joins the formatted date and time with one space, giving "date time".
	 */
	private String formatDateTime(Event event) {
		final Date eventDate;
		eventDate = new Date(event.getTimeMs());
		final String strEventDate = ConversionUtils.formatDate(eventDate);
		final String strEventTime = ConversionUtils.formatTime(eventDate);
		final String strDate = strEventDate + " " + strEventTime;
		return strDate;
	}

	@Override
	public void onAlertFragmentOkClicked(CallerCode callerCode) {
		// Does nothing if no event is selected or the call comes from another caller code.
		if (m_selectedEvent != null) {
			if (callerCode == CallerCode.FILTERED_EVENTS) {
				final Topic selectedTopic = m_topicsStorageUtils
						.fetchTopicById(m_selectedEvent.getTopicId());
				m_eventsStorageUtils.delete(m_selectedEvent, selectedTopic);

				// Rebuilds the adapter and restarts the loader so the deleted row is gone from the
				// list.
				createEventsList();

				// Put up a message with info about what was deleted.
				final String date = formatDateTime(m_selectedEvent);
				final String message = String.format(
						getString(R.string.deleted_filtered_event),
						selectedTopic.getName(), date);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				// Clearing the selection makes a second OK for the same dialog do nothing.
				m_selectedEvent = null;
				// Tells the widget to update for the topic the deleted event belonged to.
				MainWidgetProvider.broadCastUpdate(getActivity(),
						selectedTopic.getId());
			}
		}
	}
}
