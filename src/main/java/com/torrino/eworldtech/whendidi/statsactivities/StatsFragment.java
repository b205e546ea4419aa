package com.torrino.eworldtech.whendidi.statsactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.shamanland.fab.ShowHideOnScroll;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsRangedActivity;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ApplicationUtils;
import com.torrino.eworldtech.whendidi.view.ListViewScrollListener;

import java.util.Calendar;

/**
 * A ListFragment that presents a list of stats based on time periods.
 */
public class StatsFragment extends ListFragment {

    /**
     * An enumeration of the different stat types available
     */
    public static enum StatsType {
        /**
         * The numbers are passed on as the period type in the ranged events intent, so they must
         * stay stable.
         */
        DAILY(0),
        WEEKLY(1),
        MONTHLY(2);

        final private int m_position;

        private StatsType(final int position) {
            m_position = position;
        }

        public int getPosition() {
            return m_position;
        }

        /**
         * Converts the supplied position back into its corresponding statTye
         * @param position the position of the stat type
         * @return the corresponding stat for the position
         */
        public static StatsType getType(final int position) {
            // Any unknown position falls back to DAILY.
            return position == DAILY.getPosition() ? DAILY :
                    position == WEEKLY.getPosition() ? WEEKLY :
                            position == MONTHLY.getPosition() ? MONTHLY :
                                    DAILY;
        }
    }

    private StatsAdapter m_statsAdapter;
    StatsBuilder m_statsBuilder = null;

    private long m_topicId;
    private StatsType m_statsType = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Long press opens the stat in the activity, so the host activity must be a
                // MainStatsActivity.
                Stat stat = (Stat) m_statsAdapter.getItem(position);
                MainStatsActivity activity = (MainStatsActivity) getActivity();
                activity.displayStat(m_statsType, stat);

                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetails(position);
            }
        });

        WhenDidIApplication applicationContext =
                (WhenDidIApplication) getActivity().getApplication();
        //Set-up add event button
        if (applicationContext.getPreferences().dofloatingButtons()) {
            final View fab = getActivity().findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainStatsActivity activity = (MainStatsActivity) getActivity();
                    activity.onAddEvent();
                }
            });
            listView.setOnTouchListener(new ShowHideOnScroll(fab));
        } else {
            getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
        }

        //For ICS and above, listen for ListView scrolling and hide/show topics list if necessary
        if (ApplicationUtils.isICSAndroid()) {
            //Listen to see if the list was scrolled and react accordingly
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            // The scroll listener needs the action bar and overlay view from the host activity, so
            // both must exist there.
            View topicGrid = getActivity().findViewById(R.id.overlay_layout);

            ListViewScrollListener listener = new ListViewScrollListener(
                    actionBar, listView, topicGrid);
            listView.setOnScrollListener(listener);
        }
    }

    /**
     * The arguments must carry statstype as an enum name; valueOf throws on a missing or unknown
     * name.
     */
    protected void setupList() {

        //Get arguments to work out what we need to display
        Bundle args = getArguments();
        m_topicId = args.getLong("topicid", -1);
        String statsTypeKey = args.getString("statstype");  //DAILY, WEEKLY, MONTHLY
        m_statsType = StatsType.valueOf(statsTypeKey);

        //Get application singleton
        WhenDidIApplication applicationContext =
                (WhenDidIApplication) getActivity().getApplication();

        //Get access to the database adapter
        WhenDidIDatabaseAdapter adapter = applicationContext.getDBAdapter();

        TopicsStorageUtils storageUtils = new TopicsStorageUtils(adapter);
        Topic topic = storageUtils.fetchTopicById(m_topicId);
        // When the topic is not found, no adapter is set and the adapter field keeps any earlier
        // value.
        if (topic != null) {
            m_statsBuilder = new StatsBuilder(applicationContext.getApplicationContext(),
                                                            adapter, topic);

            switch (m_statsType) {
                case DAILY:
                    m_statsAdapter = m_statsBuilder.getDailyAdapter();
                    break;
                case WEEKLY:
                    m_statsAdapter = m_statsBuilder.getWeeklyAdapter();
                    break;
                case MONTHLY:
                    m_statsAdapter = m_statsBuilder.getMonthlyAdapter();
                    break;
                // Unreachable for the three enum values; kept as a fallback to the monthly list.
                default:
                    m_statsAdapter = m_statsBuilder.getMonthlyAdapter();
                    break;
            }
            setListAdapter(m_statsAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Setup list
        setupList();

        if (m_statsAdapter != null) {
            m_statsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Show all events for the supplied stat
     *
     * @param pos the position in list for the stat event
     */
    public void showDetails(int pos) {
        // Builds the time range covered by the tapped stat and opens the events list for it.
        Stat stat = (Stat) m_statsAdapter.getItem(pos);
        long periodDate = stat.getStatDateMs();

        //Extract year, month and day from the stat time, then work out the
        //start and end of the period depending on the type of stats being displayed
        Calendar periodCal = Calendar.getInstance();
        periodCal.setTimeInMillis(periodDate);
        int year = periodCal.get(Calendar.YEAR);
        int month = periodCal.get(Calendar.MONTH);
        int day = periodCal.get(Calendar.DAY_OF_MONTH);

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(periodDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(periodDate);
        switch (m_statsType) {
            case DAILY:
                //setup stat from 00:00 to 23:59
                startCal.set(year, month, day, 0, 0, 0);
                endCal.set(year, month, day, 23, 59, 59);
                break;
            case WEEKLY:
                //First day of week is not always Monday, depends on locality.
                startCal = StatsUtils.toFirstDayOfWeek(periodCal);
                endCal.setTimeInMillis(startCal.getTimeInMillis());
                // For example a week starting Sunday 5 runs to Saturday 11, ending at 23:59:59.
                endCal.add(Calendar.DAY_OF_WEEK, 6);   //add six days to start date to get end date
                year = endCal.get(Calendar.YEAR);
                month = endCal.get(Calendar.MONTH);
                day = endCal.get(Calendar.DAY_OF_MONTH);
                endCal.set(year, month, day, 23, 59, 59); //Set to last second of the day
                break;
            case MONTHLY:
                //Monthly stat
                startCal.set(year, month, 1, 0, 0, 0);  //set start date to first day of month
                // Taken from the start calendar after moving it to the first of the month, so for
                // example February in a leap year gives 29.
                int lastDay = startCal.getActualMaximum(Calendar.DATE); //How many days in this month?
                endCal.set(year, month, lastDay, 23, 59, 59);   //set end date to last day of month
                break;
            default:
                break;
        }

        long milliSecondsStart = startCal.getTimeInMillis();
        // Calendar.set leaves the milliseconds unchanged, so the range end adds 999 to reach the
        // last millisecond of 23:59:59; the start keeps the stat's own milliseconds.
        long milliSecondsEnd = endCal.getTimeInMillis() + 999; //extend end date to the last millisecond

        //Invoke list activity, show only the events for this period
        Intent intent = new Intent(getActivity(), MainEventsRangedActivity.class);
        intent.putExtra("fav-type", FavouriteType.LIST_EVENTS_DATE_RANGE);
        intent.putExtra("topicid", m_topicId);  //events for this topic
        intent.putExtra("fav-param-1", milliSecondsStart); //start date
        intent.putExtra("fav-param-2", milliSecondsEnd); //end date
        // The period type is sent as a long, using the StatsType position.
        intent.putExtra("fav-param-3", (long) m_statsType.getPosition()); //Date Time Period
        getActivity().startActivity(intent);
    }
}
