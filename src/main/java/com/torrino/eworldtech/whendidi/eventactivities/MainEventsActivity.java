/*
 * Shows the events of the selected topic in a list fed by a CursorLoader over the content
 * provider, optionally narrowed by a search filter. A topic selection sets m_selectedTopic and
 * m_topicMeasurement. resetEventsList then restarts the loader, installs an adapter whose row
 * layout depends on topic type and the days-between setting, and refreshes the bottom search bar.
 * The filter can come from a favourite's JSON extra, from saved state or from the search dialog
 * callback. m_resetSearchFilter lets such a filter survive the first topic selection. A long click
 * opens a contextual bar for edit or delete, and a confirmed delete removes the event and
 * refreshes the loaders and the widget.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.shamanland.fab.ShowHideOnScroll;
import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.DaysLeft;
import com.torrino.eworldtech.whendidi.commonactivities.TopicNavigationActivity;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.exception.MissingPermissionException;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.storage.WhenDidIContentProvider;
import com.torrino.eworldtech.whendidi.utils.ApplicationUtils;
import com.torrino.eworldtech.whendidi.utils.ColoredRowsCursorAdapter;
import com.torrino.eworldtech.whendidi.utils.DateFormatType;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.PermissionsUtils;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;
import com.torrino.eworldtech.whendidi.view.ListViewScrollWithBottomBarListener;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity to hold a list of events belonging to a topic.
 *
 * You can switch topic by using the navigation draw bar.
 */
public class MainEventsActivity extends TopicNavigationActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener, MaterialAlertFragment.AlertFragmentOkListener, EventsSearchDialogFragment.EventsSearchDialogListener {
    /**
     * DELETE and MODIFY are item ids in the contextual bar's menu. LOADER_EVENTS is the loader id
     * shared by resetEventsList, updateLoaders and onDestroyActionMode, and it is distinct from
     * loader 0, which the delete paths also notify.
     */
    protected static final int DELETE = 2;
    protected static final int LOADER_EVENTS = 1;
    protected static final int MODIFY = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onRestoreInstanceState;
     * SEARCH_KEY holds the filter as a JSON string.
     */
    private static final String SELECTED_EVENT_ID_KEY = "selectEventId";
    protected static final String TOPIC_LIST_POSITION = "topicPos";
    private static final String SEARCH_ENABLED_KEY = "searchEnabled";
    public static final String SEARCH_KEY = "search";

    protected DateFormat m_dateFormat;
	protected DateFormat m_timeFormat;
	protected NumberFormat m_currencyFormat;
	protected EventsAdapter m_eventsAdapter;
    protected Event m_selectedEvent;
    /**
     * Position of the long-clicked row, which EventsAdapter.getView paints with the highlight
     * colour; -1 means no row is highlighted, and it is set back to -1 when the contextual bar
     * closes.
     */
    protected int m_selectedItemPos = -1;
    /**
     * Fetched in onItemSelected for the chosen topic, then used to convert quantities for display,
     * to describe the search and as the unit for quantity bounds.
     */
    protected Measurement m_topicMeasurement;
    protected EventsFilter m_searchFilter = new EventsFilter();
    /**
     * Decides whether m_searchFilter applies to the loader query, the bottom bar and favourites;
     * the filter object keeps its values while this is false.
     */
    boolean m_searchEnabled = false;
    private ListViewScrollWithBottomBarListener m_listViewScrollListener;
    /**
     * While false, the next onItemSelected keeps m_searchEnabled instead of clearing it and sets
     * this back to true, so a favourite or restored filter survives exactly one topic selection.
     */
    private boolean m_resetSearchFilter = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        createActivityContents(savedInstanceState);
	}

    /**
     * Adds the search item with id 3001, which onOptionsItemSelected matches to open the search
     * dialog.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(0, 3001, 1, "Search").setIcon(R.drawable.ic_action_search), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The last topic id has to be settled from saved state and then the intent before
     * m_selectedTopic is fetched from storage below. If neither supplies one, m_selectedTopic is
     * left as it was.
     */
    protected void createActivityContents(Bundle savedInstanceState) {
        if (savedInstanceState != null)  {
            m_lastNavigationListPos = savedInstanceState.getInt(TOPIC_LIST_POSITION);
            WhenDidIApplication.setLastTopicId(savedInstanceState);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default for a missing extra, so only a non-negative topic id from the
            // intent overrides the saved one.
            long topicId = intent.getLongExtra("topicid", -1);
            if (topicId >= 0) {
                WhenDidIApplication.setLastTopicId(topicId);
            }

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A favourite's filter arrives here in the JSON form that the FAVOURITE menu
                // branch writes. When it parses, search starts enabled and m_resetSearchFilter is
                // cleared so the first topic selection does not wipe it; a failed parse leaves the
                // default empty filter disabled.
                String jsonStr = extras.getString("fav-text-param");
                if (jsonStr != null) {
                    EventsFilter parsedFilter = JSONHelper.parseEventsFilter(jsonStr, getMeasurementStorageUtils());
                    if (parsedFilter != null) {
                        m_searchFilter = parsedFilter;
                        // Search bounds are stored in seconds, which the JSON does not record.
                        m_searchFilter.setDurationInSeconds(true);
                        m_searchEnabled = true;
                        m_resetSearchFilter = false;
                    }
                }
            }
        }

        if (WhenDidIApplication.isLastTopicIdSet()) {
            long lastTopicId = WhenDidIApplication.getLastTopicId();
            m_selectedTopic = getTopicsStorageUtils().fetchTopicById(lastTopicId);
        }
        setContentView(R.layout.eventmain);
        ListView lv = (ListView) findViewById(R.id.eventslist);
        lv.setDividerHeight(1);
        lv.setTextFilterEnabled(true);
        // Single choice mode plus the long-click listener lets one event at a time be picked for
        // the contextual bar.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemLongClickListener(this);

        // Only on ICS and later does the scroll listener move the action bar, topic overlay and
        // bottom bar; on older versions m_listViewScrollListener stays null, and showHideBottomBar
        // checks for that before toggling the bar.
        if (ApplicationUtils.isICSAndroid()) {
            View topicsView = findViewById(R.id.overlay_layout);
            View bottomView = findViewById(R.id.bottom_bar);
            m_listViewScrollListener = new ListViewScrollWithBottomBarListener(getSupportActionBar(), lv, topicsView, bottomView);
            lv.setOnScrollListener(m_listViewScrollListener);
        }
        // The floating button does the same as options item 100, starting AddEventActivity for the
        // selected topic, and does nothing while no topic is selected.
        if (getPreferences().dofloatingButtons()) {
            View fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_selectedTopic != null) {
                        Intent intent = new Intent(MainEventsActivity.this, AddEventActivity.class);
                        intent.putExtra("topicid", m_selectedTopic.getId());
                        // Request code 0 is not checked; onActivityResult refreshes the loaders
                        // for any result.
                        startActivityForResult(intent, 0);
                    }
                }
            });
            // This snippet hides the fab button when the user scrolls the events list...
            lv.setOnTouchListener(new ShowHideOnScroll(fab));
        } else {
            findViewById(R.id.fab).setVisibility(View.GONE);
        }

        // Date format follows the events-list preference and is rebuilt in onResume, so a changed
        // preference is picked up on return; the time format follows the system setting.
        DateFormatType eventsListDateFormat = this.getPreferences().getEventsListDateFormat();
        m_dateFormat = DateUtils.createDateFormat(eventsListDateFormat, this);
        m_timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        m_currencyFormat = NumberFormat.getCurrencyInstance();
        createNavigationList();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Any result from the add or modify activities, including a cancel, marks the events loader as
     * changed so the list re-queries.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateLoaders();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The filter is saved only while search is enabled, so on restore a missing SEARCH_KEY leaves
     * the search state untouched; the selected event is kept by id and fetched again on restore.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
        if (m_searchEnabled && m_searchFilter != null) {
            String json = JSONHelper.toJSONString(m_searchFilter);
            outState.putString(SEARCH_KEY, json);
            outState.putBoolean(SEARCH_ENABLED_KEY, m_searchEnabled);
        }
        if (m_selectedEvent != null)   {
            outState.putLong(SELECTED_EVENT_ID_KEY, m_selectedEvent.getId());
        }
		super.onSaveInstanceState(outState);
	}

	/**
	 * The adapter is null until the first resetEventsList, so the refresh is skipped before then;
	 * otherwise the date format is rebuilt from preferences and rows are redrawn with it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        ActivityCompat.invalidateOptionsMenu(this);
        DisplayUtils.cacheActionBarSize(this);
		if (m_eventsAdapter != null)	{
            DateFormatType eventsListDateFormat = this.getPreferences().getEventsListDateFormat();
            m_dateFormat = DateUtils.createDateFormat(eventsListDateFormat, this);
			m_eventsAdapter.notifyDataSetChanged();
		}
	}


    /**
     * Restores topic, selected event and filter from the bundle. The filter is re-enabled only if
     * it contains the restored topic, so a filter for another topic is not applied. When it is
     * re-enabled, m_resetSearchFilter is cleared so the next onItemSelected keeps it.
     */
    @Override
	protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
		if (state != null)	{
			m_lastNavigationListPos = state.getInt(TOPIC_LIST_POSITION);
            long topicId = state.getLong("topicid");
            m_selectedTopic = getTopicsStorageUtils().fetchTopicById(topicId);
            WhenDidIApplication.setLastTopicId(state);
            // -1 is the default when no event was selected at save time, and only a non-negative
            // id is fetched.
            long selectedEventId = state.getLong(SELECTED_EVENT_ID_KEY, -1);
            if (selectedEventId >= 0) {
                m_selectedEvent = getEventsStorageUtils().fetchById(selectedEventId);
            }
            String jsonSearchFilter = state.getString(SEARCH_KEY);
            if (jsonSearchFilter != null) {
                m_searchFilter = JSONHelper.parseEventsFilter(jsonSearchFilter, getMeasurementStorageUtils());
                // Duration bounds are treated as seconds, the same as in the intent and dialog
                // paths.
                m_searchFilter.setDurationInSeconds(true);
                if (m_searchFilter.contains(m_selectedTopic)) {
                    m_searchEnabled = state.getBoolean(SEARCH_ENABLED_KEY, false);
                    if (m_searchEnabled) {
                        m_resetSearchFilter = false;
                    }
                } else {
                    m_searchEnabled = false;
                }
            }
		}
	}

    /**
     * onContentChanged makes the events loader load its cursor again; if the loader has not been
     * created yet nothing happens here, and the superclass still refreshes its own loaders.
     */
    @Override
    public void updateLoaders()	{
        LoaderManager loaderManager = getSupportLoaderManager();
        if (loaderManager != null) {
            Loader<Object> loader = loaderManager.getLoader(LOADER_EVENTS);
            if (loader != null) {
                loader.onContentChanged();
            }
        }
        super.updateLoaders();
    }

    /**
     * Joins the list date format and the system time format with one space; used in the delete
     * toasts, the confirmation message and the contextual bar's subtitle.
     */
    private String formatDateTime(Event event)  {
        Date date = new Date(event.getTimeMs());
        String dateAndTime = m_dateFormat.format(date) + " " + m_timeFormat.format(date);
        return dateAndTime;
    }

    /**
     * Must run after m_selectedTopic and m_searchFilter are set, because onCreateLoader reads
     * both. The new adapter starts with a null cursor and gets rows when onLoadFinished swaps one
     * in. Without a topic it only logs a warning and leaves the old list in place.
     */
    protected void resetEventsList() {
        if (m_selectedTopic == null) {
            Logger.logWarning("MainEventsActivity.resetEventsList() m_selectedTopic == null");
        } else {
            EventsLoaderListener listener = new EventsLoaderListener(getApplicationContext());
            // restartLoader discards any running query and creates a new one, so a changed topic
            // or filter takes effect instead of reusing the old cursor.
            getSupportLoaderManager().restartLoader(LOADER_EVENTS, null, listener);

            Preferences preferences = new Preferences(this);
            boolean showDaysBetween = preferences.showDaysBetween();
            Configuration configuration = getResources().getConfiguration();
            // Landscape always shows the days-between column, whatever the preference says.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showDaysBetween = true;
            }
            // The layout depends on two things: whether the days-between column is shown, and the
            // topic type. For example a PRICE topic with days shown gets events_row_time_price.
            // Any type other than QUANTITY, PRICE or PRICE_AND_QUANTITY keeps the time-only layout
            // of its branch.
            int rowLayout = R.layout.events_row_timeonly;
            if (showDaysBetween) {
                if (m_selectedTopic.getTopicType() == TopicType.QUANTITY) {
                    rowLayout = R.layout.events_row_time_quantity;
                } else if (m_selectedTopic.getTopicType() == TopicType.PRICE) {
                    rowLayout = R.layout.events_row_time_price;
                } else if (m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
                    rowLayout = R.layout.events_row_time_price_quantity;
                }
            } else {
                rowLayout = R.layout.events_row_timeonly_no_days;
                if (m_selectedTopic.getTopicType() == TopicType.QUANTITY) {
                    rowLayout = R.layout.events_row_time_quantity_no_days;
                } else if (m_selectedTopic.getTopicType() == TopicType.PRICE) {
                    rowLayout = R.layout.events_row_time_price_no_days;
                } else if (m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
                    rowLayout = R.layout.events_row_time_price_quantity_no_days;
                }
            }

            // Only the time column goes through the base adapter's column mapping; getView fills
            // date, time, quantity, price, note and the gap text itself.
            String[] eventsFrom = new String[]{"time"};
            int[] eventsTo = new int[]{R.id.eventrow_time};

            // The first row is padded down so it starts below the overlaid bars; see
            // getFirstRowPaddingSize.
            int firstRowPaddingSize = getFirstRowPaddingSize();

            m_eventsAdapter = new EventsAdapter(this, rowLayout, null, eventsFrom, eventsTo, firstRowPaddingSize, showDaysBetween);
            ListView lv = (ListView) findViewById(R.id.eventslist);
            lv.setAdapter(m_eventsAdapter);
            this.registerEventContentObserver(m_selectedTopic.getId());
            showHideBottomBar();
        }
    }

    /**
     * One action bar height, doubled when the layout has a topic selector view; for example a 56px
     * bar gives 56px of padding, or 112px with the selector present.
     */
    protected int getFirstRowPaddingSize() {
        int paddingSize = DisplayUtils.getActionbarSize(this);
        if (this.findViewById(R.id.topicselector) != null) {
            paddingSize = DisplayUtils.getActionbarSize(this) * 2;
        }
        return paddingSize;
    }

    /**
     * Hook that returns the activity class the Edit action launches with the event id.
     */
    protected Class getModifyEventActivityClass() {
        return ModifyEventActivity.class;
    }

    /**
     * All enable flags are cleared and the raw dialog values are stored first, so a disabled
     * search still keeps them for the next time the dialog opens. When enabled, the topic filter
     * is limited to the current topic, and the other filters are turned on one by one. A bound of
     * zero or less means no bound: minPrice 0 and maxPrice 10 leave min at 0, max at 10 and the
     * price filter on. resetEventsList re-runs the query either way.
     */
    @Override
    public void onEventsSearchDialogCompleted(boolean enabled, String note, double minQuantity, double maxQuantity, double minPrice, double maxPrice) {
        m_searchFilter.setEnableNoteFilter(false);
        m_searchFilter.setEnablePriceFilter(false);
        m_searchFilter.setEnableQuantityFilter(false);
        m_searchFilter.setEnableTopicsFilter(false);
        m_searchFilter.setNote(note);
        m_searchFilter.setMinQuantity(minQuantity);
        m_searchFilter.setMaxQuantity(maxQuantity);
        m_searchFilter.setMinPrice(minPrice);
        m_searchFilter.setMaxPrice(maxPrice);
        m_searchFilter.setUseMeasurementFromTopics(false);
        m_searchFilter.setDurationInSeconds(true);
        m_searchEnabled = enabled;
        if (enabled) {
            m_searchFilter.setEnableTopicsFilter(true);
            List<Long> topicIdList = new ArrayList();
            topicIdList.add(Long.valueOf(m_selectedTopic.getId()));
            m_searchFilter.setSelectedTopicIdList(topicIdList);
            if (note != null && note.length() > 0) {
                m_searchFilter.setEnableNoteFilter(true);
                m_searchFilter.setNote(note);
            }
            // Bounds are zeroed before copying, so a negative dialog value ends up as 0 rather
            // than as a bound.
            m_searchFilter.setMinQuantity(0d);
            m_searchFilter.setMaxQuantity(0d);
            if (minQuantity > 0) {
                m_searchFilter.setMinQuantity(minQuantity);
                m_searchFilter.setEnableQuantityFilter(true);
            }
            if (maxQuantity > 0) {
                m_searchFilter.setMaxQuantity(maxQuantity);
                m_searchFilter.setEnableQuantityFilter(true);
            }

            m_searchFilter.setMinPrice(0d);
            m_searchFilter.setMaxPrice(0d);
            if (minPrice > 0) {
                m_searchFilter.setMinPrice(minPrice);
                m_searchFilter.setEnablePriceFilter(true);
            }
            if (maxPrice > 0) {
                m_searchFilter.setMaxPrice(maxPrice);
                m_searchFilter.setEnablePriceFilter(true);
            }
            // Quantity bounds are in the topic's measurement, so it is attached only when a
            // quantity bound is active.
            if (m_searchFilter.isQuantityFilterEnabled()) {
                m_searchFilter.setMeasurement(m_topicMeasurement);
            }
        }
        resetEventsList();
    }

    /**
     * With search active, the bar is shown and its text gives a description of the search with the
     * number of matches. That count runs the same SQL the loader uses as its selection, as a
     * separate query. Without a scroll listener only the text is set.
     */
    public void showHideBottomBar() {
        if (m_searchEnabled && m_searchFilter != null) {
            if (m_listViewScrollListener != null) {
                m_listViewScrollListener.setBottomBarState(true);
            }
            FilteredEventsBuilder searchBuilder = new FilteredEventsBuilder(getDBAdapter());
            String sql = searchBuilder.buildSQL(m_searchFilter);
            int count = getEventsStorageUtils().countForSql(sql);
            String description = DisplayUtils.createSearchDescription(m_selectedTopic, m_topicMeasurement, m_searchFilter, count, false);
            TextView searchTextView = (TextView) findViewById(R.id.search_text);
            searchTextView.setText(description);
        } else {
            if (m_listViewScrollListener != null) {
                m_listViewScrollListener.setBottomBarState(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // Item 100 starts AddEventActivity for the selected topic, like the floating button; the
        // result then refreshes the loaders.
        if (item.getItemId() == 100) {
            if (m_selectedTopic != null) {
                Intent intent = new Intent(this, AddEventActivity.class);
                intent.putExtra("topicid", m_selectedTopic.getId());
                startActivityForResult(intent, 0);
            }
        } else if (item.getItemId() == 3001) {
            // Search
            onSearchClicked();
            retVal = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == ActivityConstants.FAVOURITE) {
            FavouriteBuilder favouriteBuilder = FavouriteBuilder.create(FavouriteType.LIST_EVENT_TOPIC).setTopic(m_selectedTopic);
            String description = "List events for " + m_selectedTopic.getName();
            if (m_searchEnabled && m_searchFilter != null) {
                // Add search filter
                description = DisplayUtils.createSearchDescription(m_selectedTopic, m_topicMeasurement, m_searchFilter, -1, true);
                String filterParams = JSONHelper.toJSONString(m_searchFilter);
                favouriteBuilder.setTextParam(filterParams);
            }
            favouriteBuilder.setDescription(description);
            Favourite favourite = favouriteBuilder.build();
            FavouritesStorageUtils favouritesStorageUtils = getFavouritesStorageUtils();
            favouritesStorageUtils.addFavourite(favourite);
            DisplayUtils.ToastFavourite(getApplicationContext(), favourite);
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * The dialog gets the current enabled flag, topic and filter; its answer comes back through
     * onEventsSearchDialogCompleted.
     */
    private void onSearchClicked() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        EventsSearchDialogFragment.newInstance(m_searchEnabled, m_selectedTopic, m_searchFilter).show(ft, "dialog");
    }

    /**
     * Loader callbacks for LOADER_EVENTS that read the selected topic and filter from the
     * enclosing activity each time a loader is created, and feed results into whatever
     * m_eventsAdapter currently is.
     */
    public class EventsLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
        private final Context m_context;

        EventsLoaderListener(Context context) {
            m_context = context;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            // With no topic the URI ends in /-1.
            long topicId = -1;
            if (m_selectedTopic != null) {
                topicId = m_selectedTopic.getId();
            }
            String[] projection = EventsStorageUtils.ALL_COLUMNS;
            Uri uri = Uri.parse(WhenDidIContentProvider.TOPIC_EVENTS_CONTENT_URI + "/" + topicId);
            // The selection is null when search is off or the builder returns empty SQL. No
            // selection arguments are passed, so the SQL carries its own values, and the null sort
            // order leaves ordering to the provider.
            String selection = getLoaderEventsSelection();

            CursorLoader cursorLoader = new CursorLoader(m_context, uri, projection, selection, null, null);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // m_eventsAdapter is replaced right after restartLoader in resetEventsList, so results
            // land in the adapter built for the same query.
            m_eventsAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            m_eventsAdapter.swapCursor(null);
        }
    }

	/**
	 * The id passed in is the cursor row id, used to fetch the event; the position drives the row
	 * highlight. Returning false does not consume the long click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        m_selectedEvent = getEventsStorageUtils().fetchById(id);
		startSupportActionMode(new ContextualBar());
        m_selectedItemPos = position;
		return false;
	}

	/**
	 * Deletes without a confirmation dialog, in the same sequence as onAlertFragmentOkClicked. The
	 * list is reset, the toast is shown, the selection is cleared, loader 0 is notified and the
	 * topic's widget is updated.
	 */
	protected void deleteEvent() {
		if (m_selectedEvent != null) {
            EventsStorageUtils eventsStorageUtils = getEventsStorageUtils();
			eventsStorageUtils.delete(m_selectedEvent, m_selectedTopic);
			resetEventsList();
            // formatDateTime reads the event, so the message is built before m_selectedEvent is
            // set to null.
            String deletionMessage = String.format(getString(R.string.deleted_event_dated), formatDateTime(m_selectedEvent));
            Toast.makeText(this, deletionMessage, Toast.LENGTH_SHORT).show();
            m_selectedEvent = null;
			Loader<Object> topicsLoader = getSupportLoaderManager().getLoader(0);
			if (topicsLoader != null) {
				topicsLoader.onContentChanged();
			}

			// Uses m_selectedTopic rather than the cleared event, so the widget update still has a
			// topic id.
			MainWidgetProvider.broadCastUpdate(this, m_selectedTopic.getId());
		}
	}

    /**
     * OK from the delete confirmation opened by the contextual bar; acts only for
     * CallerCode.MAIN_EVENTS and while an event is still selected.
     */
    @Override
    public void onAlertFragmentOkClicked(CallerCode callerCode) {
        if (m_selectedEvent != null) {
            if (callerCode == CallerCode.MAIN_EVENTS) {
                EventsStorageUtils eventsStorageUtils = getEventsStorageUtils();
                eventsStorageUtils.delete(m_selectedEvent, m_selectedTopic);
                resetEventsList();
                String deletionMessage = String.format(getString(R.string.deleted_event_dated), formatDateTime(m_selectedEvent));
                Toast.makeText(this, deletionMessage, Toast.LENGTH_SHORT).show();
                m_selectedEvent = null;
                Loader<Object> topicsLoader = getSupportLoaderManager().getLoader(0);
                if (topicsLoader != null) {
                    topicsLoader.onContentChanged();
                }

                MainWidgetProvider.broadCastUpdate(this, m_selectedTopic.getId());
            }
        }
    }

    /**
     * The WHERE clause from the active filter, or null for all rows of the topic; the loader and
     * the share builder both use it, so sharing matches what the list shows.
     */
    protected String getLoaderEventsSelection() {
        String selection = null;
        if (m_searchFilter != null && m_searchEnabled) {
            FilteredEventsBuilder searchBuilder = new FilteredEventsBuilder(getDBAdapter());
            selection = searchBuilder.buildSQL(m_searchFilter);
            if (selection == null || selection.length() <= 0) {
                selection = null;
            }
        }
        return selection;
    }

    /**
     * The topic and measurement are set before resetEventsList, because the loader and adapter
     * read both. Each selection turns search off, except the one right after a favourite or
     * restored filter, which consumes the m_resetSearchFilter flag instead.
     */
    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        m_selectedTopic = getTopicsStorageUtils().fetchTopicById(id);
		m_lastNavigationListPos = position;
        m_topicMeasurement = this.getMeasurementStorageUtils().fetchByTopic(m_selectedTopic);
        if (m_resetSearchFilter) {
            m_searchEnabled = false;
        } else {
            m_resetSearchFilter = true;
        }
		resetEventsList();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Title passed to the share intent for the current topic.
	 */
	protected String createShareTitle() {
		String title = "Events list for " + m_selectedTopic.getName();
		return title;
	}

	/**
	 * Shares the events matching the current selection; if storage permission is missing,
	 * ShareBuilder throws and the permission is requested instead of sharing.
	 */
	@Override
	protected void onShareSelected() {
		EventsShareBuilder shareBuilder = new EventsShareBuilder(this, m_selectedTopic, m_topicMeasurement, getEventsStorageUtils(), getLoaderEventsSelection());
		String title = createShareTitle();
		try {
			ShareBuilder.callShareIntent(this, shareBuilder, title, m_selectedTopic);
		} catch (MissingPermissionException e) {
			PermissionsUtils.requestExternalStoragePermission(this);
		}
	}

	/**
	 * Contextual bar for the long-clicked event, titled with its date and time and offering Edit
	 * and Delete. It reads m_selectedEvent, so it relies on onItemLongClick having fetched the
	 * event first.
	 */
	protected final class ContextualBar implements ActionMode.Callback {
        @Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			actionMode.setTitle("Manage");
            String dateTime = formatDateTime(m_selectedEvent);
			actionMode.setSubtitle(dateTime);
			MenuItem editItem = menu.add(0, MODIFY, 0, "Edit").setIcon(R.drawable.ic_menu_edit);
			MenuItemCompat.setShowAsAction(editItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            MenuItem deleteItem = menu.add(0, DELETE, 0, "Delete").setIcon(R.drawable.ic_menu_delete);
			MenuItemCompat.setShowAsAction(deleteItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		/**
		 * The menu built in onCreateActionMode never changes, so nothing is updated here.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		/**
		 * Edit starts the modify activity with the event id, and its result refreshes the loaders.
		 * Delete shows a confirmation whose OK arrives in onAlertFragmentOkClicked. The bar closes
		 * after either one, but m_selectedEvent stays set for that callback.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            Class modifyEventClass = getModifyEventActivityClass();
			if (menuItem.getItemId() == MODIFY) {
                Intent intent = new Intent(MainEventsActivity.this, modifyEventClass);
                intent.putExtra("eventid", m_selectedEvent.getId());
                startActivityForResult(intent, 0);
			} else if (menuItem.getItemId() == DELETE) {
                if (m_selectedEvent == null) {
                    return true;
                }
                String dateTime = formatDateTime(m_selectedEvent);
                String message = String.format(getString(R.string.delete_event_date_confirm), dateTime, m_selectedTopic.getName());
                MaterialAlertFragment warningFragment = new MaterialAlertFragment.Builder(MainEventsActivity.this)
                        .setTitle("Delete Event?")
                        .setMessage(message)
                        .setPositiveText("DELETE")
                        .setNegativeText("CANCEL")
                        .setCallerCode(CallerCode.MAIN_EVENTS)
                        .create();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                warningFragment.show(ft, "warning");
			}
			actionMode.finish();
			return true;
		}

		/**
		 * Clears the highlight position and reloads the events loader so rows are redrawn without
		 * the highlight.
		 */
		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			m_selectedItemPos = -1;
			getSupportLoaderManager().getLoader(LOADER_EVENTS).onContentChanged();
		}
	}

	/**
	 * Fills each row from its cursor row: date, time, quantity or price by topic type, note, and
	 * optionally the gap to the event in the following row.
	 */
	protected class EventsAdapter extends ColoredRowsCursorAdapter {
        private View m_previousRow;
        private long m_previousEventMs= -1;
        private final boolean m_showDaysBetween;
        private final int m_firstRowPaddingSize;

        public EventsAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int firstRowPaddingSize, boolean showDaysBetween) {
			super(context, layout, cursor, from, to);
            m_showDaysBetween = showDaysBetween;
            m_firstRowPaddingSize = firstRowPaddingSize;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the row at m_selectedItemPos gets the highlight colour.
            View row = super.getView(position, convertView, parent);
            if (m_selectedItemPos == position) {
                int color = getResources().getColor(R.color.row_highlight);
                row.setBackgroundColor(color);
            }

            // Recycled views may come from row 0, so every other row has its padding reset to
            // zero.
            if (position == 0) {
                row.setPadding(0, m_firstRowPaddingSize, 0, 0);
            } else {
                row.setPadding(0, 0, 0, 0);
            }

            Cursor cursor = getCursor();
            // The cursor is positioned explicitly because the event is read here, and it is moved
            // again to position + 1 for the gap, so this event must be read first.
            cursor.moveToPosition(position);
            Event event = getEventsStorageUtils().createEventFromCursor(cursor);
            Date eventDate = new Date(event.getTimeMs());
            String date = m_dateFormat.format(eventDate);
            String time = m_timeFormat.format(eventDate);

            setTextView(row, R.id.eventrow_date, date);
            setTextView(row, R.id.eventrow_time, time);
            // Quantity is shown only for QUANTITY or PRICE_AND_QUANTITY topics, converted through
            // the topic measurement; price only for PRICE or PRICE_AND_QUANTITY, in the default
            // locale's currency format.
            if (m_selectedTopic.getTopicType() == TopicType.QUANTITY || m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
                String quantity = MeasurementConverter.forDisplay(m_topicMeasurement, event.getQuantity());
                setTextView(row, R.id.eventrow_quantity, quantity);
            }
            if (m_selectedTopic.getTopicType() == TopicType.PRICE || m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
                double priceValue = event.getPrice();
                String formattedPrice = m_currencyFormat.format(priceValue);
                setTextView(row, R.id.eventrow_price, "" + formattedPrice);
            }


            String note = event.getNote();
            View noteView = row.findViewById(R.id.eventrow_note);
            // A null or empty note hides the view, and the explicit VISIBLE restores it on
            // recycled rows that hid it before.
            if (note == null || note.length() <= 0) {
                noteView.setVisibility(View.GONE);
            } else {
                noteView.setVisibility(View.VISIBLE);
                setTextView(row, R.id.eventrow_note, note);
            }
            // The gap is measured to the event in the following cursor row. moveToPosition returns
            // false past the end, so the last row shows "-".
            if (m_showDaysBetween) {
                if (cursor.moveToPosition(position + 1)) {
                    Event previousEvent = EventsStorageUtils.createEventFromCursor(cursor);
                    if (previousEvent != null) {
                        updateTimeBetweenText(row, event.getTimeMs(), previousEvent.getTimeMs());
                    } else {
                        setTextView(row, R.id.eventrow_time_between, "n");
                    }
                } else {
                    setTextView(row, R.id.eventrow_time_between, "-");
                }
                m_previousEventMs = event.getTimeMs();
                m_previousRow = row;
            }
            return row;
        }

        /**
         * The gap is shown as days when it is a day or more, e.g. 3 days gives "3d". Under one day
         * it is zero-padded hours and minutes: 2h 5m gives "02:05" and 0h 7m gives "00:07".
         * Whatever was built is replaced by "-" when elapsed.isOverdue() returns false.
         */
        private void updateTimeBetweenText(View parentView, long currentTimeMs, long previousTimeMs) {
            DaysLeft elapsed = DateUtils.daysElapsed(currentTimeMs, previousTimeMs);
            String text = "";
            if (elapsed.getDays() < 1) {
                int minutes = elapsed.getMinutes();
                int hours = elapsed.getHours();
                if (hours < 1) {
                    text += "00";
                    if (minutes < 10) {
                        text = text += ":0" + minutes;
                    } else {
                        text = text += ":" + minutes;
                    }
                } else {
                    if (hours < 10) {
                        text = "0" + hours;
                    } else {
                        text = "" + hours;
                    }
                    if (minutes < 10) {
                        text = text += ":0" + minutes;
                    } else {
                        text = text += ":" + minutes;
                    }
                }
            } else {
                text += elapsed.getDays() + "d";
            }
            if (!elapsed.isOverdue()) {
                text = "-";
            }
            DisplayUtils.setTextValue(parentView, R.id.eventrow_time_between, text);
        }

        /**
         * The text is set only when the row layout has that view, so layouts without quantity,
         * price or days columns skip those fields.
         */
        protected void setTextView(View view, int id, String text) {
			TextView label = (TextView) view.findViewById(id);
			if (label != null) label.setText(text);
		}
	}
}
