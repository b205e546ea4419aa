/*
 * Lists one topic's events whose time falls after a start time and up to an end time. The window
 * and a StatsFragment.StatsType arrive through intent extras "fav-param-1" to "fav-param-3", or
 * from saved state. The stats type chooses how the window is named: a day, a week number or a
 * month. That name appears in the header, the share title and the favourite description. The
 * options menu can add an event for the topic or store the current window as a favourite, using
 * the same three parameters that the intent reads back.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.statsactivities.StatsFragment;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ApplicationUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.view.ListViewScrollListener;

import java.text.NumberFormat;

// lists events for a particular topic with date range query selections
public class MainEventsRangedActivity extends MainEventsActivity
{
    /**
     * Bundle keys for the window bounds and the stats type's position.
     */
    protected static final String KEY_START_TIME = "starttime";
    protected static final String KEY_END_TIME = "endtime";
    protected static final String KEY_STATS_TYPE_ID = "stattypeid";

    /**
     * Bounds in milliseconds used by getLoaderEventsSelection; the start is exclusive and the end
     * inclusive.
     */
    protected long m_startTimeMs;
    protected long m_endTimeMs;
    private StatsFragment.StatsType m_statsType;

    /**
     * Steps run in order: restore from saved state, override from the intent, resolve the topic,
     * then build views and load the list.
     */
    protected void createActivityContents(Bundle savedInstanceState)
    {
        // check for a new topic in this activity, in case of restore
        if (savedInstanceState != null)
        {
            m_lastNavigationListPos = savedInstanceState.getInt("topicPos");
            WhenDidIApplication.setLastTopicId(savedInstanceState);
            m_startTimeMs = savedInstanceState.getLong(KEY_START_TIME);
            m_endTimeMs = savedInstanceState.getLong(KEY_END_TIME);

            int statsTypeId = savedInstanceState.getInt(KEY_STATS_TYPE_ID);
            m_statsType = StatsFragment.StatsType.getType(statsTypeId);
        }

        // get last selected topic from the intent
        Intent intent = getIntent();
        if (intent !=  null)
        {
            // The -1 default leaves the stored last topic id unchanged when no usable id is
            // passed.
            long topicId = intent.getLongExtra("topicid", -1L);
            if (topicId >= 0)
            {
                WhenDidIApplication.setLastTopicId(topicId);
            }

            // obtain date range params
            m_startTimeMs = intent.getLongExtra("fav-param-1", -1L);
            m_endTimeMs = intent.getLongExtra("fav-param-2", -1L);
            long statsTypeId = intent.getLongExtra("fav-param-3", -1L);
            m_statsType = StatsFragment.StatsType.getType((int)statsTypeId);
        }

        if (WhenDidIApplication.isLastTopicIdSet())
        {
            m_selectedTopic = getTopicsStorageUtils().fetchTopicById(WhenDidIApplication.getLastTopicId());
        }

        // Falls back to the first stored topic. It is fetched again by id to get the full topic
        // record.
        if (m_selectedTopic == null)
        {
            // select first topic
            Topic topic = getTopicsStorageUtils().getFirstTopic();
            if (topic != null)
            {
                m_selectedTopic = getTopicsStorageUtils().fetchTopicById(topic.getId());
            }
        }

        setContentView(R.layout.eventsranged);
        TextView headerView = (TextView) findViewById(R.id.list_header_title);
        String name = "unknown";
        if (m_selectedTopic != null)
        {
            name = m_selectedTopic.getName();
            // The header shows at most 15 characters of the name; a 20-character name keeps its
            // first 15.
            if (name.length() > 15)
            {
                name = name.substring( 0, 15);
            }
        }

        String title = name + " on " + createDescriptionDate();
        headerView.setText(title);

        // setup list to work with ICS
        ListView lv = (ListView)findViewById(R.id.eventslist);
        lv.setDividerHeight(1);
        lv.setTextFilterEnabled(true);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemLongClickListener(this);
        // On ICS and later, a scroll listener is attached that works with the action bar, the list
        // and the header view.
        if (ApplicationUtils.isICSAndroid())
        {
            View layoutView = findViewById(R.id.list_header_title);
            ListViewScrollListener listener =  new ListViewScrollListener(getSupportActionBar(), lv, layoutView);
            lv.setOnScrollListener(listener);
        }

        // Locale date, time and currency formats are set before resetEventsList runs.
        m_dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        m_timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        m_currencyFormat = NumberFormat.getCurrencyInstance();

        resetEventsList();

        // display Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Adds the small header text's dimension plus 12 to the base padding, to make room for the
     * extra title line.
     */
    protected int getFirstRowPaddingSize()
    {
        int size = super.getFirstRowPaddingSize();

        // add for additional text view
        size += DisplayUtils.getThemeAttributeDimensionSize(this, R.dimen.top_bar_small_text) + 12;
        return size;
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putLong(KEY_START_TIME, m_startTimeMs);
        outState.putLong(KEY_END_TIME, m_endTimeMs);
        // The stats type is stored by its position, and createActivityContents turns it back with
        // StatsType.getType.
        outState.putInt(KEY_STATS_TYPE_ID, m_statsType.getPosition());
        outState.putLong("topicid", m_selectedTopic.getId());

        super.onSaveInstanceState(outState);
    }

    /**
     * For topic 5, start 1000 and end 2000 this gives "eventtopicid=5 AND time > 1000 AND time <=
     * 2000". An event exactly at a window's start belongs to the previous window.
     */
    protected String getLoaderEventsSelection()
    {
        long topicId = m_selectedTopic.getId();
        String selection = "eventtopicid" + "=" + topicId +
                " AND "+ "time" + " > " + m_startTimeMs +
                " AND "+ "time" + " <= " + m_endTimeMs;

        return selection;
    }

    protected String createShareTitle()
    {
        String title = "Events list on " + createDescriptionDate() + " for "+ m_selectedTopic.getName();
        return title;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Item 100 opens AddEventActivity for the current topic. FAVOURITE stores params 1 to 3 in
        // the order that createActivityContents reads them, so opening the favourite restores the
        // same window and stats type.
        boolean handled = true;
        if (item.getItemId() == 100)
        {
            Intent intent = new Intent(this, AddEventActivity.class);
            intent.putExtra("topicid", m_selectedTopic.getId());
            startActivityForResult(intent, 0);
        }
        else if (item.getItemId() == ActivityConstants.FAVOURITE)
        {
            String description = "List events on " + createDescriptionDate() + " for "+ m_selectedTopic.getName();
            Favourite favourite = FavouriteBuilder.create(FavouriteType.LIST_EVENTS_DATE_RANGE)
                    .setTopic(m_selectedTopic)
                    .setParam1(m_startTimeMs)
                    .setParam2(m_endTimeMs)
                    .setParam3(m_statsType.getPosition())
                    .setDescription(description)
                    .build();
            FavouritesStorageUtils favouritesStorageUtils = getFavouritesStorageUtils();
            favouritesStorageUtils.addFavourite(favourite);
            DisplayUtils.ToastFavourite(getApplicationContext(), favourite);
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only the start time is described. A stats type other than DAILY, WEEKLY or MONTHLY gives an
     * empty string.
     */
    public String createDescriptionDate()
    {
        String description = "";
        switch (m_statsType)
        {
            case DAILY:
                description += ConversionUtils.formatDate(m_startTimeMs);
                break;
            case WEEKLY:
                description += "week " + ConversionUtils.toWeekInYear(m_startTimeMs);
                break;
            case MONTHLY:
                description += ConversionUtils.toMonthYear(m_startTimeMs);
                break;
        }

        return description;
    }

    @SuppressLint("NewApi")
    protected void onResume()
    {
        // On API 11 and later the menu is invalidated so onPrepareOptionsMenu runs again.
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            invalidateOptionsMenu(); // force onPrepareOptionsMenu to be run.
        }

        super.onResume();

        if (m_selectedTopic == null)
        {
            // select first topic
            Topic topic = getTopicsStorageUtils().getFirstTopic();
            if (topic != null)
            {
                m_selectedTopic = getTopicsStorageUtils().fetchTopicById(topic.getId());
            }
        }

        // With no topics at all, the activity shows a toast and closes; otherwise the topic's
        // measurement is loaded.
        if (m_selectedTopic == null)
        {
            Toast.makeText(getApplicationContext(), "No topics defined", Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            m_topicMeasurement = getMeasurementStorageUtils().fetchByTopic(m_selectedTopic);
        }
    }
}
