/*
 * Hosts the home screen: a five-page ViewPager of fragments with a sliding tab strip, an options
 * menu that opens the settings, backup and privacy screens, and click handlers that start the
 * topic, event, chart, statistics and summary activities. onCreate attaches SectionsPagerAdapter
 * to the pager and the tab strip, then selects the page named by the launching intent. onNewIntent
 * repeats that selection for each later intent. Per-topic handlers read a topic id from the
 * clicked view's tag and pass it on as the "topicid" extra. When a transfer finishes, the adapter
 * is told its data changed, which rebuilds every page.
 */
package com.torrino.eworldtech.whendidi;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ScrollingTabContainerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torrino.eworldtech.whendidi.alerts.activities.AlertsFragment;
import com.torrino.eworldtech.whendidi.backup.BackupActivity;
import com.torrino.eworldtech.whendidi.backup.DropboxActivity;
import com.torrino.eworldtech.whendidi.backup.GoogleDriveActivity;
import com.torrino.eworldtech.whendidi.chart.MainChartActivity;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.eventactivities.FilteredEventsActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainScreenEventsFragment;
import com.torrino.eworldtech.whendidi.favourites.FavouritesFragment;
import com.torrino.eworldtech.whendidi.measurementactivities.MainMeasurementsActivity;
import com.torrino.eworldtech.whendidi.prefs.WhenDidIPreferencesActivity;
import com.torrino.eworldtech.whendidi.statsactivities.MainStatsActivity;
import com.torrino.eworldtech.whendidi.summaryactivities.MainSummaryActivity;
import com.torrino.eworldtech.whendidi.topicsactivities.MainScreenTopicsFragment;
import com.torrino.eworldtech.whendidi.topicsactivities.MainTopicsActivity;
import com.torrino.eworldtech.whendidi.topicsactivities.TopicsFragment;
import com.torrino.eworldtech.whendidi.transfer.TransferPromptDialog;
import com.torrino.eworldtech.whendidi.transfer.TransferRestoreTask;
import com.torrino.eworldtech.whendidi.utils.AppShortCutCreator;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.view.SlidingTabLayout;

public class MainActivity extends BaseActivity implements ActionBar.TabListener, TransferPromptDialog.TransferListener, TransferRestoreTask.TransferCompletionListener
{
    /**
     * The declaration order of these constants is not the pager order. Positions are mapped only
     * by SectionsPagerAdapter.getPageForPosition, so ordinal() must never be used as a pager
     * index.
     */
    public enum HomeTabPage
    {
        FAVOURITES_PAGE,
        ALERTS_PAGE,
        TOPICS_PAGE,
        EVENTS_PAGE,
        MORE_ACTVITIES_PAGE
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);

        // The transfer entry is inflated with the rest of the menu but hidden here. While it stays
        // hidden, the transfer branch in onOptionsItemSelected is not reached from this menu.
        MenuItem transferOption = menu.findItem(R.id.transfer);
        transferOption.setVisible(false);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        setContentView(R.layout.main_activity);

        // Create the adapter that will return a fragment for each of the primary sections
        // of the app.
        m_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // The adapter is set before the tab strip is attached and before showHomeTab calls
        // setCurrentItem, because both work against the pager's pages.
        m_viewPager = (ViewPager) findViewById(R.id.pager);
        m_viewPager.setAdapter(m_sectionsPagerAdapter);

        m_slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        m_slidingTabLayout.setViewPager(m_viewPager);

        int color = getResources().getColor(R.color.accentColor);
        m_slidingTabLayout.setSelectedIndicatorColors(color);
        // This runs only on a fresh start. After recreation the pager restores its own page, and
        // applying the intent's tab again would override the page the user had moved to.
        if (savedInstance == null)
        {
            showHomeTab(getIntent());
        }

        DisplayUtils.cacheActionBarSize(this);
        new AppEULA(this).show();

        // Update ShortCuts
        AppShortCutCreator.updateShortCuts(this);
    }

    /**
     * Builds a new fragment for each of the five home pages. It keeps a reference to the most
     * recently built fragment of each kind for the getters below, and the pager replaces these
     * references whenever it asks for a page again.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Fixed left-to-right order: 0 Quick Links (favourites), 1 Categories (topics), 2 Recent
         * (events), 3 Alerts, 4 More. Any other position yields null, which getItem turns into a
         * null fragment and getPageTitle into "Undefined".
         */
        private HomeTabPage getPageForPosition(int position)
        {
            if (position == 0)
            {
                return HomeTabPage.FAVOURITES_PAGE;
            }
            else if (position == 1)
            {
                return HomeTabPage.TOPICS_PAGE;
            }
            else if (position == 2)
            {
                return HomeTabPage.EVENTS_PAGE;
            }
            else if (position == 3)
            {
                return HomeTabPage.ALERTS_PAGE;
            }
            else if (position == 4)
            {
                return HomeTabPage.MORE_ACTVITIES_PAGE;
            }
            return null;
        }

        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            HomeTabPage page = getPageForPosition(position);

            Fragment fragment;
            if (page == HomeTabPage.FAVOURITES_PAGE)
            {
                // Each call replaces the cached reference. The getters therefore return the latest
                // instance, or null before that page has first been built.
                m_favouritesFragment = new FavouritesFragment();
                fragment = m_favouritesFragment;
            }
            else if (page == HomeTabPage.MORE_ACTVITIES_PAGE)
            {
                m_moreActivityFragment = new MoreActivityFragment();
                fragment = m_moreActivityFragment;
            }
            else if (page == HomeTabPage.EVENTS_PAGE)
            {
                m_eventsFragment = new MainScreenEventsFragment();
                fragment = m_eventsFragment;
            }
            else if (page == HomeTabPage.ALERTS_PAGE)
            {
                m_alertsFragment = new AlertsFragment();
                fragment = m_alertsFragment;
            }
            else if (page == HomeTabPage.TOPICS_PAGE)
            {
                m_topicsFragment = new MainScreenTopicsFragment();
                fragment = m_topicsFragment;
            }
            else
            {
                fragment = null;
            }
            return fragment;
        }

        /**
         * Returning POSITION_NONE for every object makes notifyDataSetChanged drop all current
         * pages and call getItem again. This is how onTransferCompleted refreshes the tabs with
         * new fragments.
         */
        @Override
        public int getItemPosition(Object object)
        {
            // Make sure we re-instantiate the object
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            // This count must match the positions handled in getPageForPosition. A larger count
            // would produce null pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            HomeTabPage page = getPageForPosition(position);

            String title;

            if (page == HomeTabPage.FAVOURITES_PAGE)
            {
                title = "Quick Links";
            }
            else if (page == HomeTabPage.MORE_ACTVITIES_PAGE)
            {
                title = "More";
            }
            else if (page == HomeTabPage.ALERTS_PAGE)
            {
                title = "Alerts";
            }
            else if (page == HomeTabPage.EVENTS_PAGE)
            {
                title = "Recent";
            }
            else if (page == HomeTabPage.TOPICS_PAGE)
            {
                title = "Categories";
            }
            else
            {
                title = "Undefined";
            }

            return title;
        }

        private FavouritesFragment m_favouritesFragment;
        private AlertsFragment m_alertsFragment;
        private MainScreenTopicsFragment m_topicsFragment;
        private MainScreenEventsFragment m_eventsFragment;
        private MoreActivityFragment m_moreActivityFragment;

        public FavouritesFragment getFavouritesFragment()
        {
            return m_favouritesFragment;
        }

        /**
         * Returns the Categories page through its TopicsFragment supertype. It is null until
         * position 1 has been built.
         */
        public TopicsFragment getTopicsFragment()
        {
            return m_topicsFragment;
        }

        public AlertsFragment getAlertsFragment()
        {
            return m_alertsFragment;
        }

        public MoreActivityFragment getMoreActivityFragment()
        {
            return m_moreActivityFragment;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        showHomeTab(intent);
    }

    /**
     * Shows the tab named by extra HOME_TAB, if any, at its pager position.
     */
    private void showHomeTab(Intent intent)
    {
        // A missing extra gives null, and the loop condition then skips the search entirely.
        // Example: ALERTS_PAGE has ordinal 1 but is found at position 3, so the pager opens the
        // fourth page. Each position maps to a distinct page, so at most one position matches.
        HomeTabPage page = (HomeTabPage) intent.getSerializableExtra(ActivityConstants.HOME_TAB);
        for (int i = 0; page != null && i < m_sectionsPagerAdapter.getCount(); i++)
        {
            if (m_sectionsPagerAdapter.getPageForPosition(i) == page)
            {
                m_viewPager.setCurrentItem(i);
            }
        }
    }

    protected void onResume()
    {
        super.onResume();

        checkLitePresence();
    }

    public void checkLitePresence()
    {
    }

    @Override
    public void performTransfer()
    {
        // This activity implements TransferCompletionListener, so the finished task can report
        // back through onTransferCompleted below.
        TransferRestoreTask backupTask = new TransferRestoreTask(getDBAdapter(), this, this, true);
        backupTask.execute();
    }

    @Override
    public void onTransferCompleted()
    {
        // Notify tab views to update in case summary is displayed
        if (m_sectionsPagerAdapter != null)
        {
            // Together with getItemPosition returning POSITION_NONE, this recreates every page, so
            // each page reloads its content after the transfer.
            m_sectionsPagerAdapter.notifyDataSetChanged();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.settings)
        {
            Intent i = new Intent(this, WhenDidIPreferencesActivity.class);
            // Request code 10 returns through onActivityResult, which here only forwards to the
            // base class.
            startActivityForResult(i, 10);
        }
        else if (item.getItemId() == R.id.backupsd)
        {
            Intent intent = new Intent(this, BackupActivity.class);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.dropbox)
        {
            Intent intent = new Intent(this, DropboxActivity.class);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.googledrive)
        {
            Intent intent = new Intent(this, GoogleDriveActivity.class);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.transfer)
        {
            TransferPromptDialog dialogFragment = new TransferPromptDialog();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            dialogFragment.show(ft, "dialog");
        }
        else if (item.getItemId() == R.id.privacy)
        {
            new AppPrivacy(this).show();
        }
        // Items handled above still fall through to the base implementation, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    public void onTopics(View view)
    {
        Intent intent = new Intent(this, MainTopicsActivity.class);
        startActivity(intent);
    }

    public void onCharts(View view)
    {
        Intent intent = new Intent(this, MainChartActivity.class);
        startActivity(intent);
    }

    public void onMeasurements(View view)
    {
        Intent intent = new Intent(this, MainMeasurementsActivity.class);
        startActivity(intent);
    }

    public void onEvents(View view)
    {
        Intent intent = new Intent(this, FilteredEventsActivity.class);
        startActivity(intent);
    }

    public void onStatistics(View view)
    {
        Intent intent = new Intent(this, MainStatsActivity.class);
        startActivity(intent);
    }

    public void onSummary(View view)
    {
        Intent intent = new Intent(this, MainSummaryActivity.class);
        startActivity(intent);
    }

    public void showEventsForTopic(View view)
    {
        // A view without a tag gives -1. The screen then opens without a "topicid" extra. The
        // three handlers below follow the same rule.
        long topicId = getTopicIdFromView(view);

        Intent intent = new Intent(this, MainEventsActivity.class);
        if (topicId >= 0)
        {
            intent.putExtra("topicid", topicId);
        }

        startActivity(intent);
    }

    public void showStatisticsForTopic(View view)
    {
        long topicId = getTopicIdFromView(view);

        Intent intent = new Intent(this, MainStatsActivity.class);
        if (topicId >= 0)
        {
            intent.putExtra("topicid", topicId);
        }

        startActivity(intent);
    }

    public void showSummaryForTopic(View view)
    {
        long topicId = getTopicIdFromView(view);

        Intent intent = new Intent(this, MainSummaryActivity.class);
        if (topicId >= 0)
        {
            intent.putExtra("topicid", topicId);
        }

        startActivity(intent);
    }

    public void showChartsForTopic(View view)
    {
        long topicId = getTopicIdFromView(view);

        Intent intent = new Intent(this, MainChartActivity.class);
        if (topicId >= 0)
        {
            intent.putExtra("topicid", topicId);
        }

        startActivity(intent);
    }

    public void addEventForTopic(View view)
    {
        long topicId = getTopicIdFromView(view);

        // Unlike the show handlers, this one opens no screen at all when there is no topic id.
        if (topicId >= 0)
        {
            Intent intent = new Intent(this, AddEventActivity.class);
            intent.putExtra("topicid", topicId);
            startActivity(intent);
        }
    }

    public long getTopicIdFromView(View view)
    {
        // The tag must be null or a Long; any other type makes the cast throw ClassCastException.
        // Example: a tag of 42L returns 42, and no tag returns -1.
        Long id = (Long) view.getTag();

        return id != null ? id : -1;
    }

    private ScrollingTabContainerView m_tabsView;
    private SlidingTabLayout m_slidingTabLayout;

    /**
     * Keeps the pager in step with an action-bar tab by using the tab's position as the page
     * index.
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        m_viewPager.setCurrentItem(tab.getPosition());

        // Update base bar to use custom background
        if (tab.getPosition() == 1)
        {
            ActionBar mActionBar = getSupportActionBar();

            Drawable colorBg = new ColorDrawable(0xFF00DDED);
            mActionBar.setBackgroundDrawable(colorBg);

            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    /**
     * Both fields are assigned in onCreate, before any handler in this class uses them.
     */
    SectionsPagerAdapter m_sectionsPagerAdapter;
    ViewPager m_viewPager;
}
