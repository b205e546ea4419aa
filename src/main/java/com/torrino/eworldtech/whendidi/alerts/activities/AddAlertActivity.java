/*
 * Builds a new alert for one topic from three tabbed editing pages and saves it when the confirm
 * action is chosen. The topic id comes from saved state or the launching intent, and the topic
 * feeds the pager adapter, which hands each page fragment the topic id and name and keeps
 * references to the three fragments. Action bar tabs and the pager keep each other's position in
 * step. On confirm, onAdd copies recurrence, notification, title and description from the
 * fragments into a new TopicAlert, stores it, reschedules the topic's alerts when it has
 * notifications, and closes the screen.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertNotification;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

public class AddAlertActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, ActionBar.TabListener, AlertProvider {

    SectionsPagerAdapter m_sectionsPagerAdapter;
    ViewPager m_viewPager;

    protected Topic m_topic;
    protected TopicAlert m_alert;


    /**
     * Set by the pager adapter whenever it creates or restores a page, so each stays null until
     * its page has been instantiated.
     */
    MainEditAlertFragment m_mainFragment = null;
    EditAlertInfoFragment m_infoFragment = null;
    EditAlertNotificationFragment m_notificationFragment = null;


    /**
     * Animates the end-times button bar in or out. Showing acts only when the bar is not
     * INVISIBLE, so a GONE bar slides in but an INVISIBLE one is left alone. Hiding skips a bar
     * that is already GONE, so repeated hides do not replay the animation. A layout without the
     * bar is ignored in both cases.
     */
    public static void showHideEndTimesButtonLayout(final Activity activity, final boolean show) {
        View layoutView = activity.findViewById(R.id.endtimes_layout);
        if (show) {
            if (layoutView != null && layoutView.getVisibility() != View.INVISIBLE) {
                layoutView.setVisibility(View.VISIBLE);
                final Animation showBarBottomAnim = AnimationUtils.loadAnimation(layoutView.getContext(), R.anim.bottom_bar_show_vertical);
                layoutView.startAnimation(showBarBottomAnim);
            }
        }
        else {
            if (layoutView != null && layoutView.getVisibility() != View.GONE) {
                final Animation hideBarBottomAnim = AnimationUtils.loadAnimation(layoutView.getContext(), R.anim.bottom_bar_hide_vertical);
                layoutView.startAnimation(hideBarBottomAnim);
                layoutView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        createContents(savedInstanceState);

        findViewById(R.id.endtimes_layout);
    }

    /**
     * The topic is looked up before the pager is built, since every page the adapter creates reads
     * its id and name. Saved state takes priority over the intent so a recreated screen keeps its
     * topic; with no intent extra the id is -1.
     */
    protected void createContents(Bundle savedInstanceState) {
        // Get the topic id
        long topicId = -1;
        if (savedInstanceState != null) {
            topicId = savedInstanceState.getLong("topicid");
        }
        else {
            Intent intent = getIntent();
            topicId = intent.getLongExtra("topicid", -1);
        }

        m_topic = getTopicsStorageUtils().fetchTopicById(topicId);
        if (m_topic == null) {
            Logger.logError("AddAlertActivity.createContents() Topic for id [" + topicId + "] not found");
            finish();
        }

        // The layout must be in place before createPager looks up the pager view.
        setContentView(R.layout.alerts_modifyactivity);

        createPager();
    }

    protected void createPager() {
        m_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        final ActionBar actionBar = getSupportActionBar();
        // Specify that we will be displaying tabs in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        m_viewPager = (ViewPager) findViewById(R.id.pager);
        m_viewPager.setAdapter(m_sectionsPagerAdapter);
        // With three pages, a limit of 3 keeps every page's fragment alive from the start, so
        // setAlertFromActivityFields can read all three even if the user never opens some tabs.
        m_viewPager.setOffscreenPageLimit(3);
        // Keeps the selected tab in step with swipes; onTabSelected does the reverse for tab taps.
        m_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different sections, select the corresponding
                // tab. We can also use ActionBar.Tab#select() to do this if we have
                // a reference to the Tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < m_sectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(m_sectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Optional starting page, defaulting to the first; for example an extra of 2 opens the
            // Notification tab.
            long selectTab = intent.getLongExtra("fav-param-1", (long) 0);
            m_viewPager.setCurrentItem((int) selectTab);
        }
    }

    @Override
    protected void onResume() {
        final TextView view = (TextView) findViewById(R.id.topic_name);
        if (m_topic != null) {
            view.setText("Alert for " + m_topic.getName());
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by createContents when the screen is recreated.
        outState.putLong("topicid", m_topic.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, ActivityConstants.CONFIRM, Menu.NONE, "Confirm").setIcon(R.drawable.ic_action_tick);
        // Keeps the confirm action visible in the action bar instead of the overflow menu.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /* Sets the alert from the activity fields */

    protected void setAlertFromActivityFields(TopicAlert alert) {
        // Each part comes from the fragment that owns it, so all three fragment references must
        // already be set by the adapter.
        RecurringInfo recurringInfo = m_mainFragment.buildRecurringInfo();
        alert.setRecurringInfo(recurringInfo);

        AlertNotification notification = m_notificationFragment.buildAlertNotification();
        alert.setNotification(notification);

        String data = m_infoFragment.getTitle();
        alert.setTitle(data);
        data = m_infoFragment.getDescription();
        alert.setDescription(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        if (itemId == ActivityConstants.CONFIRM) {
            onAdd();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void onAdd() {
        if (m_topic == null) {
            Logger.logError("Alert Add no selected topic!");
            finish();
        }
        else {
            TopicAlert alert = new TopicAlert();
            setAlertFromActivityFields(alert);
            // With no recurrence info nothing is saved and the screen stays open for further
            // editing.
            if (alert.getRecurringInfo() == null) {
                return;
            }

            // Uses the current topic, which onItemSelected may have changed since the screen
            // opened.
            alert.setTopicId(m_topic.getId());
            AlertsStorageUtils alertsStorageUtils = getAlertsStorageUtils();
            alertsStorageUtils.addAlert(alert);

            // Reschedule the alerts
            if (alert.hasAnyNotifications()) {
                // Runs after addAlert, so the new alert is already stored when the topic's alerts
                // are scheduled.
                AlertUtils.scheduleTopicAlerts(getApplicationContext(), m_topic.getId(), alertsStorageUtils, getEventsStorageUtils());
            }

            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the topic selector changes the topic, and its row id is used directly as the topic
        // id.
        if (parent.getId() == R.id.topicselector) {
            m_topic = getTopicsStorageUtils().fetchTopicById(id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        int position = tab.getPosition();
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        m_viewPager.setCurrentItem(position);

        // Page 0 is Occurs. Any other page hides the end-times bar, while Occurs shows it only
        // when the main fragment reports that the end-time choice needs it; if that fragment does
        // not exist yet, the bar is left unchanged.
        if (position != 0) {
            showHideEndTimesButtonLayout(this, false);
        }
        else {
            // Show the end times button bar depending on the end time selection
            if (m_mainFragment != null) {
                boolean show = m_mainFragment.showEndTimesButtonBar();
                showHideEndTimesButtonLayout(this, show);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public TopicAlert getAlert() {
        // Returns the m_alert field; onAdd builds its own TopicAlert and does not store it here.
        return m_alert;
    }


    // Pager adapter holding the alert editing fragments
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when a page has no fragment yet. Each new fragment gets the topic id and
         * name as arguments and replaces the activity's reference for its slot. Position 0 is
         * Occurs, 1 is Description, and any other position is Notification.
         */
        @Override
        public Fragment getItem(int i) {
            Bundle args = new Bundle();
            args.putLong("topicid", m_topic.getId());
            String topicName = m_topic.getName();
            args.putString("topicname", topicName);

            final Fragment fragment;
            if (i == 0 ) {
                m_mainFragment = new MainEditAlertFragment();
                m_mainFragment.setArguments(args);
                fragment = m_mainFragment;
            }
            else if (i == 1) {
                m_infoFragment = new EditAlertInfoFragment();
                m_infoFragment.setArguments(args);
                fragment = m_infoFragment;
            }
            else {
                m_notificationFragment = new EditAlertNotificationFragment();
                m_notificationFragment.setArguments(args);
                fragment = m_notificationFragment;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the adapter returns fragments rebuilt by the fragment manager
            // without calling getItem, so the references are captured again here to point at the
            // live instances.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof MainEditAlertFragment) {
                m_mainFragment = (MainEditAlertFragment) fragment;
            }
            else if (fragment instanceof EditAlertInfoFragment) {
                m_infoFragment = (EditAlertInfoFragment) fragment;
            }
            else if (fragment instanceof EditAlertNotificationFragment) {
                m_notificationFragment = (EditAlertNotificationFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the three cases in getItem and getPageTitle.
            return 3;           // Number of pages
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            // Titles follow the same position order as getItem, so each tab label matches its
            // page.
            if (position == 0) {
                title = "Occurs";
            }
            else if (position == 1) {
                title = "Description";
            }
            else {
                title = "Notification";
            }

            return title;
        }
    }
}
