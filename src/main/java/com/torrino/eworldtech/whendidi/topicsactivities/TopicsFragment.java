/*
 * Shows the stored topics in a list, each row giving the name, description, event count, an
 * archived badge and how long since (or until) the topic's most recent event. populateList reads
 * the saved sort order and hands it to resetList. resetList queries TopicsStorageUtils with an
 * optional LIKE filter from the search dialog, sorts either in SQL or in memory with
 * DaysAgoComparator, installs a TopicsListAdapter and writes the chosen order back to app data.
 * Reloads come from lifecycle callbacks, returning activities, the search and sort dialogs and a
 * content observer on topic events, while a handler tick re-renders the rows every five seconds so
 * elapsed times stay current. A long press stores the chosen topic in m_selectedTopic and opens a
 * contextual action bar, and deletion goes through a confirmation dialog whose OK callback reads
 * that same field.
 */
package com.torrino.eworldtech.whendidi.topicsactivities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.shamanland.fab.ShowHideOnScroll;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.alerts.DaysLeft;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.data.AppData;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.AppDataStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIContentProvider;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.ElapsedPeriod;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;
import com.torrino.eworldtech.whendidi.utils.StringUtils;
import com.torrino.eworldtech.whendidi.view.ListViewScrollListener;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;
import com.torrino.eworldtech.whendidi.widget.FavouriteWidgetProvider;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for the confirmation dialog, for row long presses and for the search
 * dialog, so each of them calls straight back into this fragment.
 */
public class TopicsFragment extends ListFragment implements MaterialAlertFragment.AlertFragmentOkListener,
        AdapterView.OnItemLongClickListener, TopicsSearchDialogFragment.TopicsSearchDialogListener {

    /**
     * Key under which the sort order is persisted in app data; populateList reads it as an int and
     * resetList writes the order's database value back under it.
     */
    private static final String TOPICS_ORDER_KEY = "TopicsSortOrder";

    /**
     * Kept in a field so the observer can be unregistered and replaced rather than stacked on
     * every onResume.
     */
    private EventsContentObserver m_eventsObserver;
    /**
     * Position of the long-pressed row, or -1 when no action mode is active; onDestroyActionMode
     * resets it.
     */
    private int m_selectedItemPos = -1;
    /**
     * Topic picked by long press. It must outlive the action mode, because the delete
     * confirmation's OK callback reads it after mode.finish(), and it is cleared only once
     * deletion completes.
     */
    private Topic m_selectedTopic;
    /**
     * Ids for the options menu items; they are compared in onOptionsItemSelected, so each must be
     * distinct.
     */
    private static final int ADD_MENU_ITEM = 1;
    private static final int SORT_MENU_ITEM = 100;
    private static final int SEARCH_MENU_ITEM = 3001;

    /**
     * Order of the list currently shown; resetList compares against it to skip reloads, and null
     * means nothing has been loaded yet.
     */
    TopicsSortOrder m_sortOrder = null;

    /**
     * Drives the periodic refresh; messages sent to it reach tick through the handler's weak
     * reference to this fragment.
     */
    private final TickHandler m_handler = new TickHandler(this);

    /**
     * What-code of the refresh message, used for sending, removing and re-posting it.
     */
    int TICK_MESSAGE = 200;

    /**
     * Interval between refreshes, so a row's minute count can lag the clock by up to five seconds.
     */
    int TICK_DELAY_MS = 5000; // 5 sec

    /**
     * Search state as returned by TopicsSearchDialogFragment; it is passed back into the dialog so
     * the dialog reopens with the current values.
     */
    protected boolean m_searchEnabled;
    protected String m_searchPattern = "";

    /**
     * Fills the compact "years - months" or "months - days" view for periods longer than a day.
     * With at least one year it shows years and months and bolds the span covering index 0 only,
     * e.g. "2 - 5" with the 2 in bold; otherwise it shows months and days as plain text, e.g. "3 -
     * 14". The label ends in "to go" for future periods and in "ago" otherwise.
     */
    public void updateMonthsDaysAgoText(View view, ElapsedPeriod elapsedPeriod) {

        String agoText = "ago";
        if (elapsedPeriod.isInFuture()) {
            agoText = "to go";
        }

        String text_label;

        if (elapsedPeriod.getYears() >= 1) {
            String text = String.format(Locale.getDefault(), "%d - %d", elapsedPeriod.getYears(), elapsedPeriod.getMonths());
            SpannableString spannableString = new SpannableString(text);

            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, 0);
            text_label = "yrs - mths " + agoText;
            setSpannanbleTextView(view, R.id.days_ago_small, spannableString);
        } else {
            String text = String.format(Locale.getDefault(), "%d - %d", elapsedPeriod.getMonths(), elapsedPeriod.getDays());
            text_label = "mths - days " + agoText;
            setTextView(view, R.id.days_ago_small, text);
        }

        setTextView(view, R.id.days_ago_label, text_label);
    }

    /**
     * Chooses between the months/days layout and the plain counter. Months/days is used only when
     * the preference is on and the period is not day-only; otherwise days_ago is shown instead of
     * days_ago_small and filled from DaysLeft with whole days when there is at least one, else
     * hours and minutes, else minutes. Visibility is set on every call because rows are recycled
     * and may still show the other layout.
     */
    public void updateDaysAgoText(View view, Event event, boolean useMonthsAndDays) {
        if (useMonthsAndDays) {
            ElapsedPeriod elapsedPeriod = DateUtils.calcYearsMonthsDaysDiff(event.getTimeMs());
            if (!elapsedPeriod.isDayOnly()) {
                DisplayUtils.setVisibility(view, R.id.days_ago, false);
                DisplayUtils.setVisibility(view, R.id.days_ago_small, true);
                updateMonthsDaysAgoText(view, elapsedPeriod);
                return;
            }
        }
        DisplayUtils.setVisibility(view, R.id.days_ago, true);
        DisplayUtils.setVisibility(view, R.id.days_ago_small, false);

        long eventTime = event.getTimeMs();
        long currentTime = System.currentTimeMillis();

        // Time between now and the event; isOverdue tells whether the event lies in the past,
        // which picks "ago" over "to go".
        DaysLeft daysLeft = DateUtils.daysElapsed(currentTime, eventTime);

        if (daysLeft.getDays() < 1) {

            int mins = daysLeft.getMinutes();
            if (daysLeft.getHours() < 1) {
                setTextView(view, R.id.days_ago, "" + mins);

                if (daysLeft.isOverdue()) {
                    setTextView(view, R.id.days_ago_label, "mins ago");
                } else {
                    setTextView(view, R.id.days_ago_label, "mins to go");
                }

            } else {

                // Minutes are zero-padded to two digits, e.g. 3 hours 7 minutes gives "3:07" and 3
                // hours 45 minutes gives "3:45".
                String text = daysLeft.getHours() + "";
                if (mins < 10) {
                    text += ":0" + mins;
                } else {
                    text += ":" + mins;
                }

                setTextView(view, R.id.days_ago, text);
                if (daysLeft.isOverdue()) {
                    setTextView(view, R.id.days_ago_label, "hh:mm ago");
                } else {
                    setTextView(view, R.id.days_ago_label, "hh:mm to go");
                }
            }
        } else {
            setTextView(view, R.id.days_ago, "" + daysLeft.getDays());
            if (daysLeft.isOverdue()) {
                setTextView(view, R.id.days_ago_label, "days ago");
            } else {
                setTextView(view, R.id.days_ago_label, "days to go");
            }
        }
    }

    /**
     * Sets the text only when the row layout contains the view, so a layout lacking the id is
     * skipped without error.
     */
    @SuppressWarnings("SameParameterValue")
    protected void setTextView(View convertView, int viewId, String text) {
        TextView textView = (TextView) convertView.findViewById(viewId);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Same null-tolerant lookup, but passes BufferType.SPANNABLE so the string's spans are kept.
     */
    @SuppressWarnings("SameParameterValue")
    protected void setSpannanbleTextView(View convertView, int viewId, SpannableString text) {
        TextView textView = (TextView) convertView.findViewById(viewId);
        if (textView != null) {
            textView.setText(text, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Drops any existing observer before registering a new one, so repeated onResume calls leave a
     * single observer. The true argument also delivers changes on URIs below
     * TOPIC_EVENTS_CONTENT_URI, and callbacks are posted to the Handler created here on the
     * calling thread.
     */
    private void registerEventContentObserver() {
        if (m_eventsObserver != null) {
            unregisterEventContentObserver();
        }

        ContentResolver cr = getActivity().getContentResolver();
        m_eventsObserver = new EventsContentObserver(new Handler());
        cr.registerContentObserver(WhenDidIContentProvider.TOPIC_EVENTS_CONTENT_URI, true,
                m_eventsObserver);
    }

    /**
     * Does nothing when no observer is held, and nulls the field so later calls also do nothing.
     */
    private void unregisterEventContentObserver() {
        ContentResolver cr = getActivity().getContentResolver();
        if (m_eventsObserver != null) {
            cr.unregisterContentObserver(m_eventsObserver);
            m_eventsObserver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Sort and Search appear in the bar only when there is room; Add is always shown.
        MenuItem item =
                menu.add(Menu.NONE, SORT_MENU_ITEM, Menu.NONE, "Sort").setIcon(
                        R.drawable.ic_action_sort_1);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(Menu.NONE, ADD_MENU_ITEM, Menu.NONE, "Add").setIcon(R.drawable.ic_add);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(Menu.NONE, SEARCH_MENU_ITEM, Menu.NONE, "Search").setIcon(R.drawable.ic_action_search);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from fragmentLayoutId so subclasses can supply their own; it must
        // contain android.R.id.list and R.id.fab, which setListViewListeners looks up.
        View view = inflater.inflate(fragmentLayoutId(), container, false);

        setListViewListeners(view);
        return view;
    }

    /**
     * Sets the list to single choice with long-press handling, and wires the floating add button
     * only when the preference enables it. The button starts AddTopicActivity with request code 0,
     * as the Add menu item does, so onActivityResult reloads the list afterwards. ShowHideOnScroll
     * takes the list's touch events to hide and show the button while scrolling; with the
     * preference off the button is set to GONE.
     */
    @SuppressWarnings("ConstantConditions")
    protected void setListViewListeners(View view) {
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDividerHeight(1); // 1px
        listView.setTextFilterEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemLongClickListener(this);

        final Preferences preferences = StorageHelper.getPreferences(getActivity());
        if (preferences.dofloatingButtons()) {

            View fab = view.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddTopicActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
            ShowHideOnScroll listener = new ShowHideOnScroll(fab);
            listView.setOnTouchListener(listener);
        } else {
            view.findViewById(R.id.fab).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The list is first filled here, once the activity exists, because populating needs
        // getActivity() for storage and preferences.
        super.onActivityCreated(savedInstanceState);
        populateList(true);

        // Added after the adapter is in place; the listener is given the host activity's support
        // action bar along with the list.
        setListViewScrollListener();
    }

    /**
     * Casts the host to ActionBarActivity, so the fragment must be hosted by one.
     */
    protected void setListViewScrollListener() {
        ListView lv = getListView();
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        ListViewScrollListener scrollListener = new ListViewScrollListener(actionBar, lv);
        lv.setOnScrollListener(scrollListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reloads the list, whatever its request or result code, because the add,
        // edit and view activities may all have changed topics.
        populateList(true);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observer and tick both start here; the tick stops in onPause, and the observer stays
        // until onDestroy.
        registerEventContentObserver();

        // Starts the refresh cycle; tick re-posts itself, so this one message keeps the cycle
        // going until onPause removes it.
        m_handler.sendEmptyMessageDelayed(TICK_MESSAGE, TICK_DELAY_MS);

        // Forced reload on each return to the foreground.
        populateList(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventContentObserver();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_handler != null) {
            // Removing the pending message ends the tick chain while the fragment is paused.
            m_handler.removeMessages(TICK_MESSAGE);
        }
    }

    /**
     * Translates the saved order into an SQL ORDER BY clause for the count and name orders. The
     * two days orders yield null because days are sorted in memory, and the name orders compare
     * case-insensitively through COLLATE NOCASE.
     */
    @Nullable
    protected String getTopicsSortOrder() {

        AppDataStorageUtils appDataStorageUtils =
                StorageHelper.getAppDataStorageUtils(getActivity());

        String value = appDataStorageUtils.getValue(TOPICS_ORDER_KEY);
        TopicsSortOrder sortOrder = TopicsSortOrder.valueOf(value);
        String orderSql = null;
        if (sortOrder != null) {
            switch (sortOrder) {
                case DAYS_ASCENDING:
                case DAYS_DESCENDINGS:
                    break;

                case EVENTS_ASCENDING:
                    orderSql = "count ASC";
                    break;

                case EVENTS_DESCENDING:
                    orderSql = "count DESC";
                    break;

                case NAME_ASCENDING:
                    orderSql = "name COLLATE NOCASE ASC";
                    break;

                case NAME_DESCENDING:
                    orderSql = "name COLLATE NOCASE DESC";
                    break;

                default:
                    break;
            }
        }
        return orderSql;
    }

    /**
     * The row's item is either a Topic or a MainScreenTopicsFragment.TopicInfo wrapping one,
     * depending on the adapter installed. m_selectedTopic must be set before
     * startSupportActionMode, because TopicsContextBar.onCreateActionMode reads its name for the
     * subtitle. Returning true consumes the long click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListView lv = getListView();
        Object item = lv.getAdapter().getItem(position);

        m_selectedTopic = item instanceof Topic ? (Topic) item : ((MainScreenTopicsFragment.TopicInfo) item).topic;

        ((ActionBarActivity) getActivity())
                .startSupportActionMode(new TopicsContextBar());
        m_selectedItemPos = position;
        return true;
    }

    /**
     * Acts only for TOPIC_DELETE with a topic still selected. Favourites are fetched and alerts
     * cancelled before the topic row is deleted, since both are looked up by the topic's id. After
     * deletion the list is reloaded, the main widget and each favourite's widget are told to
     * update, a toast names the topic, and a remembered last topic id equal to it is cleared.
     */
    @Override
    public void onAlertFragmentOkClicked(CallerCode callerCode) {
        if ((m_selectedTopic == null) || (callerCode != CallerCode.TOPIC_DELETE)) {
            return;
        }

        TopicsStorageUtils topicsStorage = StorageHelper.getTopicsStorageUtils(getActivity());
        FavouritesStorageUtils favouritesStorageUtils =
                StorageHelper.getFavouritesStorageUtils(getActivity());
        List<Favourite> fts =
                favouritesStorageUtils.fetchAllFavouritesByTopic(m_selectedTopic.getId());

        AlertsStorageUtils alertsStorageUtils = StorageHelper.getAlertsStorageUtils(getActivity());
        AlertUtils.cancelAllTopicAlerts(getActivity(), m_selectedTopic.getId(), alertsStorageUtils);

        // The in-memory Topic keeps its id and name after the stored row is deleted, and the
        // widget updates and toast below rely on that.
        topicsStorage.delete(m_selectedTopic);
        populateList(true);

        MainWidgetProvider.broadCastUpdate(getActivity(), m_selectedTopic.getId());

        for (Favourite ft : fts) {
            FavouriteWidgetProvider.broadCastUpdate(getActivity(), ft.getId());
        }

        String s = String.format(getString(R.string.deleted_topic), m_selectedTopic.getName());
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();

        if (m_selectedTopic.getId() == WhenDidIApplication.getLastTopicId()) {
            WhenDidIApplication.clearLastTopicId();
        }

        // Cleared last, so a repeated OK callback returns early at the guard above.
        m_selectedTopic = null;
    }

    /**
     * Add and Sort are handled here and return true. Search opens its dialog and then, like any
     * other id, falls through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == ADD_MENU_ITEM) {
            Intent intent = new Intent(getActivity(), AddTopicActivity.class);
            startActivityForResult(intent, 0);

        } else if (item.getItemId() == SORT_MENU_ITEM) {

            showSortSelectionDialog();

        } else {
            if (item.getItemId() == SEARCH_MENU_ITEM) {
                onSearchClicked();
            }
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void onSearchClicked() {
        // The dialog receives this fragment as listener along with the current search state, and
        // reports back through onTopicsSearchDialogCompleted.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        TopicsSearchDialogFragment newFragment =
                TopicsSearchDialogFragment.newInstance(this, m_searchEnabled, m_searchPattern);

        newFragment.show(ft, "dialog");
    }

    @Override
    public void onTopicsSearchDialogCompleted(boolean searchEnabled, String searchPattern) {
        // A null or empty pattern turns search off even if the dialog had it enabled, so no filter
        // is built from an empty pattern.
        m_searchEnabled = searchEnabled;
        m_searchPattern = searchPattern;

        if (m_searchPattern == null || m_searchPattern.length() == 0) {
            m_searchEnabled = false;
        }

        // Forced so that a changed pattern takes effect even when the sort order is unchanged.
        populateList(true);
    }

    private void showSortSelectionDialog() {
        // Shows the display texts from TopicsSortOrder.getOrderedList(). The click handler fetches
        // the list again and indexes it with which, so both calls must return the orders in the
        // same sequence.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sort Order");
        List<TopicsSortOrder> topicSortOrders = TopicsSortOrder.getOrderedList();
        String[] types = new String[topicSortOrders.size()];
        for (int i = 0; i < topicSortOrders.size(); i++) {
            TopicsSortOrder sortOrder = topicSortOrders.get(i);
            types[i] = sortOrder.getDisplayText();
        }

        builder.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                List<TopicsSortOrder> topicSortOrders = TopicsSortOrder.getOrderedList();
                TopicsSortOrder topicSortOrder = topicSortOrders.get(which);
                // Not forced, so picking the order already shown while search is off skips the
                // reload.
                resetList(topicSortOrder, false);

            }
        });
        builder.show();
    }

    private void populateList(boolean forceReload) {
        // The saved order is read as an int. A negative value falls back to name ascending; any
        // other value goes through fromValue, which maps back the number resetList stored with
        // getDbValue.
        AppDataStorageUtils appDataStorageUtils =
                StorageHelper.getAppDataStorageUtils(getActivity());
        int savedSortOrder = appDataStorageUtils.getIntValue(TOPICS_ORDER_KEY);
        TopicsSortOrder sortOrder = TopicsSortOrder.NAME_ASCENDING;

        if (savedSortOrder >= 0) {
            sortOrder = TopicsSortOrder.fromValue(savedSortOrder);
        }
        resetList(sortOrder, forceReload);
    }

    /**
     * Overridable flag passed to TopicsStorageUtils.setFetchArchived; here archived topics are
     * included.
     */
    protected boolean fetchArchived() {
        return true;
    }

    /**
     * Rebuilds the adapter unless the call is unforced, asks for the order already shown and
     * search is off; an active search always reloads. Days orders fetch topics filtered only by
     * the search clause and sort them in memory with DaysAgoComparator, while the other orders
     * push both the filter and the ORDER BY into the query. Finally the order is saved: added when
     * no entry exists yet, updated otherwise.
     */
    protected void resetList(TopicsSortOrder topicSortOrder, boolean forceReload) {

        if (!forceReload && topicSortOrder == m_sortOrder && !m_searchEnabled) {
            return;
        }

        String selectionSql = createSearchSql();

        // Recorded before the branch below, which tests and switches on the field.
        m_sortOrder = topicSortOrder;
        List<Topic> topicsList = new ArrayList<Topic>();
        TopicsStorageUtils topicsStorageUtils = StorageHelper.getTopicsStorageUtils(getActivity());

        // Set before every fetch so the storage setting matches this fragment's fetchArchived.
        topicsStorageUtils.setFetchArchived(fetchArchived());

        if (m_sortOrder == TopicsSortOrder.DAYS_ASCENDING
                || m_sortOrder == TopicsSortOrder.DAYS_DESCENDINGS) {
            topicsList = topicsStorageUtils.fetchAllTopicsListBySelection(selectionSql);

            EventsStorageUtils eventsStorageUtils =
                    StorageHelper.getEventsStorageUtils(getActivity());
            Comparator<Topic> comparator = new DaysAgoComparator(eventsStorageUtils, m_sortOrder);
            Collections.sort(topicsList, comparator);
        } else {
            String orderSql = null;
            // Same mapping as getTopicsSortOrder; any order not listed leaves orderSql null.
            switch (m_sortOrder) {
                case EVENTS_ASCENDING:
                    orderSql = "count ASC";
                    break;

                case EVENTS_DESCENDING:
                    orderSql = "count DESC";
                    break;

                case NAME_ASCENDING:
                    orderSql = "name COLLATE NOCASE ASC";
                    break;

                case NAME_DESCENDING:
                    orderSql = "name COLLATE NOCASE DESC";
                    break;
                default:
                    break;
            }
            topicsList = topicsStorageUtils.fetchAllTopicsList(selectionSql, orderSql);
        }

        setListAdapter(topicsList);

        AppDataStorageUtils appDataStorageUtils =
                StorageHelper.getAppDataStorageUtils(getActivity());

        // fetchData is used only to tell whether the key exists, which decides between add and
        // updateData.
        AppData topicsSortOrderOrder = appDataStorageUtils.fetchData(TOPICS_ORDER_KEY);
        if (topicsSortOrderOrder == null) {
            appDataStorageUtils.add(TOPICS_ORDER_KEY, m_sortOrder.getDbValue());
        } else {
            appDataStorageUtils.updateData(TOPICS_ORDER_KEY, m_sortOrder.getDbValue());
        }
    }

    /**
     * Returns null when search is off, which means no filter; otherwise it builds a clause
     * matching the pattern anywhere in the name or description.
     */
    private String createSearchSql() {
        String selectionSql = null;
        if (m_searchEnabled) {
            // quotes are doubled so the pattern stays inside the SQL string literal
            String pattern = m_searchPattern.replace("'", "''");
            // The % wildcards on both sides give a substring match, e.g. pattern ab becomes name
            // like '%ab%' OR description like '%ab%'.
            selectionSql = "name like '%" + pattern + "%'";
            selectionSql += " OR description like '%" + pattern + "%'";
        }
        return selectionSql;
    }

    protected void setListAdapter(List<Topic> topicList) {
        // The months/days preference is read once per adapter, so a changed preference shows after
        // the next reload.
        WhenDidIApplication application = (WhenDidIApplication) getActivity().getApplication();
        final boolean useMonthsDaysAgoForCategories = application.getPreferences().useMonthsDaysAgoForCategories();

        ListView lv = getListView();
        TopicsListAdapter adapter =
                new TopicsListAdapter(getActivity(), R.layout.topicslist_row, topicList,
                        useMonthsDaysAgoForCategories);
        lv.setAdapter(adapter);
    }

    protected int fragmentLayoutId() {
        return R.layout.topic_fragment;
    }

    /**
     * Holds the fragment only through a WeakReference, so queued delayed messages do not keep it
     * reachable; once it has been collected, messages are dropped.
     */
    private static class TickHandler extends Handler {
        private final WeakReference<TopicsFragment> m_activity;

        public TickHandler(TopicsFragment activity) {
            m_activity = new WeakReference<TopicsFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TopicsFragment activity = m_activity.get();
            if (activity != null) {
                activity.tick(msg);
            }
        }
    }

    /**
     * Re-renders the visible rows so their elapsed times advance, then schedules the next tick.
     */
    private void tick(Message msg) {
        if (m_handler == null) {
            return;
        }

        // Clears any other pending tick first, so exactly one stays queued after the re-post
        // below.
        m_handler.removeMessages(TICK_MESSAGE);

        ListView lv = getListView();
        ListAdapter la = lv.getAdapter();
        // The refresh is skipped when some other adapter type is installed.
        if (la instanceof TopicsListAdapter) {
            TopicsListAdapter tla = (TopicsListAdapter) lv.getAdapter();
            if (tla != null) {
                // notifyDataSetChanged makes getView run again for the visible rows, recomputing
                // their times against the current clock without refetching the topic list.
                tla.notifyDataSetChanged();
            }
        }

        m_handler.sendEmptyMessageDelayed(TICK_MESSAGE, TICK_DELAY_MS);
    }

    /**
     * Renders Topic rows from the given layout; the action bar height is read once at construction
     * and used as top padding on the first row.
     */
    protected class TopicsListAdapter extends ArrayAdapter<Topic> {
        protected int m_textViewResourceId;
        protected int m_actionbarSize;

        protected LayoutInflater m_inflater;
        private final boolean m_useMonthsDaysAgoForCategories;

        public TopicsListAdapter(Context context, int textViewResourceId, List<Topic> topicList, boolean useMonthsDaysAgoForCategories) {
            super(context, textViewResourceId, topicList);
            m_textViewResourceId = textViewResourceId;
            m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_useMonthsDaysAgoForCategories = useMonthsDaysAgoForCategories;
            m_actionbarSize = getPaddingSize();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given, so every field below is set on each call and
            // nothing from a previous topic remains.
            View row = convertView;

            if (row == null) {
                row = m_inflater.inflate(m_textViewResourceId, parent, false);
            }

            // Other rows get zero padding because a recycled first row would otherwise keep its
            // top padding.
            if (position == 0) {
                row.setPadding(0, m_actionbarSize, 0, 0);
            } else {
                row.setPadding(0, 0, 0, 0);
            }

            int rowBackgroundColour;
            // Alternates backgrounds by position parity: even positions (0, 2, ...) use
            // row_background and odd ones use row_alt_background.
            if (position % 2 == 0) {
                rowBackgroundColour = R.color.row_background;
                row.setBackgroundResource(rowBackgroundColour);
            } else {
                rowBackgroundColour = R.color.row_alt_background;
                row.setBackgroundResource(rowBackgroundColour);
            }

            Topic topic = getItem(position);
            setTextView(row, R.id.topics_row_name, topic.getName());

            setTextView(row, R.id.topics_row_description, topic.getDescription());

            setTextView(row, R.id.topics_row_eventcount, "" + topic.getEventCount());

            EventsStorageUtils eventsStorageUtils =
                    StorageHelper.getEventsStorageUtils(getActivity());
            // One storage lookup per rendered row fetches the topic's latest event; a topic
            // without one shows "-" and an empty label in the plain layout.
            Event event = eventsStorageUtils.lastTopicEvent(topic.getId());
            if (event != null) {
                updateDaysAgoText(row, event, m_useMonthsDaysAgoForCategories);
            } else {
                DisplayUtils.setVisibility(row, R.id.days_ago, true);
                DisplayUtils.setVisibility(row, R.id.days_ago_small, false);
                setTextView(row, R.id.days_ago, "-");
                setTextView(row, R.id.days_ago_label, "");
            }

            TextView archivedTextView = (TextView) row.findViewById(R.id.topics_row_archived);

            if (topic.isArchived()) {
                archivedTextView.setVisibility(View.VISIBLE);
                // The spaces around the word pad the background span, which covers the whole
                // string together with white text.
                String archiveText = " ARCHIVED ";
                Spannable wordtoSpan = new SpannableString(archiveText);
                wordtoSpan.setSpan(new BackgroundColorSpan(0xffda5f00), 0, archiveText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, archiveText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                archivedTextView.setText(wordtoSpan);
            } else {
                archivedTextView.setVisibility(View.GONE);
            }

            return row;
        }
    }

    /**
     * Reloads the list whenever topic event data changes; the getView check skips the reload while
     * the fragment has no view, since setListAdapter needs the list.
     */
    class EventsContentObserver extends ContentObserver {

        public EventsContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (getView() != null) {
                populateList(true);
            }
        }
    }

    /**
     * Contextual bar for the long-pressed topic, relying on m_selectedTopic being set beforehand.
     * View opens the topic's events and leaves the bar open; Edit and Delete close it, Delete only
     * after showing a confirmation whose OK reaches onAlertFragmentOkClicked.
     */
    private final class TopicsContextBar implements ActionMode.Callback {

        /**
         * Item ids local to the contextual menu.
         */
        private static final int DELETE = 2;
        private static final int MODIFY = 3;
        private static final int VIEW = 4;

        // Called when the ContextBar is created (select long press)
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.setTitle("Manage");
            mode.setSubtitle(m_selectedTopic.getName());

            MenuItem item = menu.add(Menu.NONE, MODIFY, Menu.NONE, "Edit").setIcon(R.drawable.ic_menu_edit);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(Menu.NONE, DELETE, Menu.NONE, "Delete")
                    .setIcon(R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(Menu.NONE, VIEW, Menu.NONE, "View")
                    .setIcon(R.drawable.ic_menu_view);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        // Called each time the action mode is shown.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == VIEW) {
                Intent intent = new Intent(getActivity(), MainEventsActivity.class);
                // Both activities receive the topic id under the extra "topicid", and request code
                // 0 makes onActivityResult reload the list on return.
                intent.putExtra("topicid", m_selectedTopic.getId());
                startActivityForResult(intent, 0);

            } else if (item.getItemId() == MODIFY) {
                Intent intent = new Intent(getActivity(), ModifyTopicActivity.class);
                intent.putExtra("topicid", m_selectedTopic.getId());
                startActivityForResult(intent, 0);
                mode.finish();

            } else if (item.getItemId() == DELETE) {
                // The base message names the topic. When events or favourites will also go, one
                // line per kind is appended and the base switches to delete_topic_confirm_after;
                // e.g. a topic with 4 events and no favourites gets one extra line built from
                // events_also_deleted with 4.
                if (m_selectedTopic != null) {
                    String message =
                            String.format(getString(R.string.delete_topic_confirm),
                                    m_selectedTopic.getName());
                    String extraMessage = "";
                    if (m_selectedTopic.getEventCount() > 0) {
                        extraMessage +=
                                ("\n" + String.format(getString(R.string.events_also_deleted),
                                        m_selectedTopic.getEventCount()));
                    }

                    FavouritesStorageUtils favouritesStorageUtils =
                            StorageHelper.getFavouritesStorageUtils(getActivity());
                    int numFavourites =
                            favouritesStorageUtils.getCountForTopic(m_selectedTopic.getId());
                    if (numFavourites > 0) {
                        extraMessage +=
                                ("\n" + String.format(getString(R.string.favourites_also_deleted),
                                        numFavourites));
                    }

                    if (StringUtils.isNotBlank(extraMessage)) {
                        message =
                                String.format(getString(R.string.delete_topic_confirm_after),
                                        m_selectedTopic.getName());
                        message += extraMessage;
                    }

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    final FragmentTransaction ft = fm.beginTransaction();
                    MaterialAlertFragment warningDialog =
                            DisplayUtils.createWarningFragment(getActivity(), "Delete Category?", message,
                                    R.string.delete, CallerCode.TOPIC_DELETE);

                    // Setting this fragment as target lets the dialog deliver OK to
                    // onAlertFragmentOkClicked with CallerCode.TOPIC_DELETE.
                    warningDialog.setTargetFragment(TopicsFragment.this, 0);
                    warningDialog.show(ft, "warning");
                    // Closing the bar leaves m_selectedTopic set, which the pending confirmation
                    // still needs.
                    mode.finish();
                }
            } else {
                Logger.logWarning("MainTopicsActivity.TopicsContextBar.onActionItemClicked() unknown item="
                        + item.getItemId());
            }
            return true;
        }

        // Called when the action mode is closed.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the position is reset; the selected topic stays for a pending delete.
            m_selectedItemPos = -1;
        }
    }

    /**
     * Action bar height from DisplayUtils, read with the application context and used as the first
     * row's top padding.
     */
    protected int getPaddingSize() {
        Context context = getActivity().getApplicationContext();
        return DisplayUtils.getActionbarSize(context);
    }

    /**
     * Orders topics by the seconds since their latest event, recomputed on every comparison with
     * two event lookups. A topic without events counts as 0, the same as an event happening now,
     * and a future event gives a negative value that places it before past ones when ascending.
     */
    public final class DaysAgoComparator implements Comparator<Topic> {
        private EventsStorageUtils m_eventsStorageUtils;
        private TopicsSortOrder m_topicSortOrder;

        public DaysAgoComparator(EventsStorageUtils eventsStorageUtils, TopicsSortOrder sortOrder) {
            m_eventsStorageUtils = eventsStorageUtils;
            m_topicSortOrder = sortOrder;
        }

        @Override
        public int compare(Topic lhs, Topic rhs) {
            int lhsDaysAgo = 0;
            int rhsDaysAgo = 0;
            // Times are compared in whole seconds: both sides are divided by 1000 before
            // subtracting.
            long nowSecs = System.currentTimeMillis() / 1000;
            Event leftEvent = m_eventsStorageUtils.lastTopicEvent(lhs.getId());
            if (leftEvent != null) {
                long eventSecs = leftEvent.getTimeMs() / 1000;
                lhsDaysAgo = (int) (nowSecs - eventSecs);
            }

            Event rightEvent = m_eventsStorageUtils.lastTopicEvent(rhs.getId());
            if (rightEvent != null) {
                long eventSecs = rightEvent.getTimeMs() / 1000;
                rhsDaysAgo = (int) (nowSecs - eventSecs);
            }

            // Ascending puts the most recent first; e.g. left 400 s ago and right 100 s ago give
            // 400 - 100 = 300, so right sorts first. Descending reverses the sign.
            return m_topicSortOrder == TopicsSortOrder.DAYS_ASCENDING ? lhsDaysAgo - rhsDaysAgo : rhsDaysAgo - lhsDaysAgo;
        }
    }
}
