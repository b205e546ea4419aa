/*
 * Shows every stored topic alert as a list row with the time left until its next firing. The list
 * is rebuilt on resume, when any started activity returns, after a delete, and by a once-a-minute
 * tick while the fragment is resumed. refreshList loads all alerts, asks TopicAlertTimeCalculator
 * for each one's next alert time and hands the results, wrapped as DisplayAlertInfo, to
 * AlertsAdapter, which formats each row's title, description, countdown, date and recurring type.
 * Adding goes through a topic-picker dialog and then AddAlertActivity. A long press stores the
 * alert in m_alert and opens a contextual action bar whose Edit starts ModifyAlertActivity and
 * whose Delete shows a warning dialog that calls back into onAlertFragmentOkClicked.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shamanland.fab.ShowHideOnScroll;
import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.alerts.DaysLeft;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.alerts.TopicAlertTimeCalculator;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlertsFragment extends ListFragment 
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MaterialAlertFragment.AlertFragmentOkListener, SelectAlertTopicsDialogFragment.SelectAlertTopicsDialogListener {

    /**
     * Menu item id of the toolbar Add action, also used as the request code for the activities
     * started here; onActivityResult ignores request codes and always refreshes.
     */
    private static final int ADD = 100;


    /**
     * Bundle key for the long-pressed alert's id, so the alert can be reloaded from storage after
     * recreation.
     */
    private static final String ALERT_KEY = "alert";
    /**
     * Non-null while the contextual action bar is open; onItemLongClick refuses to start a second
     * one, and onDestroyActionMode clears it.
     */
    private ActionMode m_actionMode;
    /**
     * Created in onResume and nulled in onPause; tick checks it, so a message handled after pause
     * does nothing.
     */
    private Handler m_handler;

    /**
     * Position of the long-pressed row, or -1 when none; getView uses it to pick that row's
     * background.
     */
    private int m_selectedItemPos = -1;
    /**
     * Alert chosen by the last long press, used by the action bar's Edit and Delete and by the
     * delete confirmation; set back to null after a delete.
     */
    private TopicAlert m_alert = null; 

    /**
     * The only message "what" value the handler uses; onPause and tick remove pending ticks by
     * this value.
     */
    int TICK_MESSAGE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.alerts_listview, null);

        // A missing key yields the -1 default, so an alert is reloaded only when an id was saved
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            long id = savedInstanceState.getLong(ALERT_KEY, -1);
            if (id >= 0) {
                m_alert = this.getAlertsStorageUtils().fetchAlertById(id);
            }
        }

        return view;
    }

    @Override 
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so alerts changed on other screens show up when returning here.
        refreshList();

        // The handler binds to the looper of the thread running onResume, so tick and refreshList
        // run on the UI thread.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                tick(msg);
            }
        };

        // first refresh at the start of the next minute, then once a minute
        long delayMS = DateUtils.calcMillisecondToMinute();
        m_handler.sendEmptyMessageDelayed(TICK_MESSAGE, delayMS);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_handler != null) {
            // Dropping the pending tick stops refreshes while paused; nulling the handler also
            // turns a tick already being handled into a no-op.
            m_handler.removeMessages(TICK_MESSAGE);
        }
        m_handler = null;
    }

    /**
     * Removes any other queued tick before rescheduling, so at most one is pending; after the
     * first minute-aligned delay, later ticks come every 60 * 1000 = 60000 ms.
     */
    private void tick(Message msg) {
        if (m_handler != null) {
            m_handler.removeMessages(TICK_MESSAGE);
            refreshList();
            m_handler.sendEmptyMessageDelayed(TICK_MESSAGE, 60 * 1000);
        }
    }

    @Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        super.onCreateOptionsMenu(menu, inflater);  

        WhenDidIApplication app = 
            (WhenDidIApplication)getActivity().getApplication();

        // The Add menu item appears only when floating buttons are off; onActivityCreated shows
        // the floating button in the other case, so exactly one add control is visible.
        boolean isFab = app.getPreferences().dofloatingButtons();
        if (isFab == false) {
            MenuItem item = menu.add(Menu.NONE, AlertsFragment.ADD,
                Menu.NONE, "Add");
            item.setIcon(R.drawable.ic_add);
            MenuItemCompat.setShowAsAction(item, 
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }


    }  

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ListView listView = getListView();

        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        WhenDidIApplication app = 
            (WhenDidIApplication)getActivity().getApplication();

        boolean isFab = app.getPreferences().dofloatingButtons();
        // With floating buttons on, the button starts the add flow, and the list's touch events go
        // to ShowHideOnScroll with that button; otherwise the button is removed from layout.
        if (isFab == true) {
            View fab = getView().findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {             
                @Override
                public void onClick(View v) {
                    onAddAlert();
                }
            });

            listView.setOnTouchListener(new ShowHideOnScroll(fab));
        } else {
            getView().findViewById(R.id.fab).setVisibility(View.GONE);
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a new AlertsStorageUtils over the application's shared database adapter on every
     * call; it goes through getActivity, so the fragment must be attached.
     */
    protected AlertsStorageUtils getAlertsStorageUtils() {

        WhenDidIApplication application = 
            (WhenDidIApplication)getActivity().getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();

        AlertsStorageUtils result = new AlertsStorageUtils(dbAdapter);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; onCreateView reloads the full alert from storage with it.
        if (m_alert != null) {
            outState.putLong(ALERT_KEY, m_alert.getId());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request and result code, cancellation included, leads to a full reload of the
        // list.
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The ADD item exists only when floating buttons are off; all other items go to the
        // superclass.
        if (item.getItemId() == AlertsFragment.ADD) {
            onAddAlert();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Opens the topic picker; choosing a topic calls back onSelectAlertTopicsDialogCompleted,
     * which starts AddAlertActivity for it.
     */
    private void onAddAlert() {
        SelectAlertTopicsDialogFragment fragment = 
               SelectAlertTopicsDialogFragment.newInstance(this);
        
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fragment.show(fm, "someTag");
    }

    /**
     * Renders DisplayAlertInfo rows into the alerts_row layout, reusing recycled row views; the
     * countdown and date are computed against the current time whenever a row is drawn.
     */
    private class AlertsAdapter extends ArrayAdapter<DisplayAlertInfo> {

        private LayoutInflater m_inflater;

        public AlertsAdapter(Context context, List<DisplayAlertInfo> list) {
            super(context, R.layout.alerts_row, list);
            m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayAlertInfo info = getItem(position);

            TopicAlert alert = info.topicAlert;
            RecurringInfo recurringInfo = alert.getRecurringInfo();

            final View view;

            if (convertView == null) {
                view = (View)m_inflater.inflate(R.layout.alerts_row, parent, false);
            } else {
                view = convertView;
            }

            // A null title falls back to the topic name, and a null description to a generated one
            // from AlertUtils.
            String displayText = alert.getTitle();
            if (displayText == null) {
                displayText = alert.getTopicName();
            }
            setText(view, R.id.title, displayText);

            displayText = alert.getDescription();
            if (displayText == null) {
                displayText = AlertUtils.createDescription(alert);
            }
            setText(view, R.id.description, displayText);

            // A negative next time means the calculator produced none; the row then reads "No
            // Events" with an empty date.
            if (info.nextAlertTimeMs >= 0) {
                Calendar now = Calendar.getInstance();
                DaysLeft daysLeft = DateUtils.daysLeft(now, info.nextAlertTimeMs);
                displayText = formatDaysLeftDisplay(daysLeft);
                setText(view, R.id.days_left, displayText);
                setTimeTexts(view, info.nextAlertTimeMs, daysLeft);
            } else {
                displayText = "No Events";
                setText(view, R.id.days_left, displayText);
                displayText = "";
                setText(view, R.id.date, displayText);
            }

            displayText = "" + formatType(recurringInfo.getRecurringType());
            setText(view, R.id.type, displayText);

            // The long-pressed row takes row_background whatever its parity; a selected row at
            // position 3, for example, would otherwise get the alternate colour.
            if (m_selectedItemPos == position) {
                int color = getResources().getColor(R.color.row_background);
                view.setBackgroundColor(color);
            } else {
                if (position % 2 == 0) {
                    int color = getResources().getColor(R.color.row_background);
                    view.setBackgroundColor(color);
                } else {
                    // Other rows use an alternate background
                    int color = getResources().getColor(R.color.row_alt_background);
                    view.setBackgroundColor(color);
                }
            }

            return view;
        }

        /**
         * Maps the recurring type to its row label; any value not listed leaves the empty string.
         */
        private String formatType(RecurringType type) {
            String s = "";
            switch (type) {
            case DAILY:
                s = "DAILY";
                break;
            case DAYS_AFTER_EVENT:
                s = "AFTER EVENT";
                break;
            case MONTHLY:
                s = "MONTHLY";
                break;
            case WEEKLY:
                s = "WEEKLY";
                break;
            }

            return s;
        }

        /**
         * When overdue, the date field becomes an " overdue " badge, with white text on an orange
         * background over the whole string. Otherwise it reads "today", "tomorrow" or the
         * formatted date, followed by a space and the formatted time.
         */
        private void setTimeTexts(View parent, long alertTimeMs, DaysLeft daysLeft) {
            if (daysLeft.isOverdue() == true) {
                String myString = " overdue ";

                // Both spans cover the whole string; SPAN_EXCLUSIVE_EXCLUSIVE keeps them from
                // growing if text is inserted at their edges.
                Spannable spanna=new SpannableString(myString);
                spanna.setSpan(new BackgroundColorSpan(0xFFDA5F00), 0, myString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanna.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, spanna.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView tv = (TextView) parent.findViewById(R.id.date);
                tv.setText(spanna);
            } else {
                String displayText;

                Calendar now = Calendar.getInstance();
                Calendar when = Calendar.getInstance();
                when.setTimeInMillis(alertTimeMs);

                if (DateUtils.isSameDay(now, when) == true) {
                    displayText = "today";
                } else if (DateUtils.isTommorrow(now, when) == true) {
                    displayText = "tomorrow";
                } else {
                    displayText = ConversionUtils.formatDate(alertTimeMs);
                }
                displayText += (" " + 
                        ConversionUtils.formatTime(alertTimeMs));

                setText(parent, R.id.date, displayText);
            }
        }

        /**
         * Under one day with hours left it gives e.g. "3h 15m"; with zero hours it gives "40m", or
         * "< 1m" when minutes are also zero. Exactly one day gives "tomorrow", or "yesterday" when
         * overdue. More days give e.g. "5 days". Overdue results other than the one-day case get "
         * ago", as in "5 days ago".
         */
        private String formatDaysLeftDisplay(DaysLeft daysLeft) {
            String displayText = "";

            int days = daysLeft.getActualDays();
            if (days < 1) {
                if (daysLeft.getHours() > 0) {
                    displayText += daysLeft.getHours();
                    displayText += "h ";
                    displayText += daysLeft.getMinutes();
                    displayText += "m";
                } else {
                    if (daysLeft.getMinutes() == 0) {
                        displayText += "< 1m";
                    } else {
                        displayText += daysLeft.getMinutes();
                        displayText += "m";
                    }
                }
            } else {
                if (days == 1) {
                    if (daysLeft.isOverdue() == true) {
                        displayText = "yesterday";
                    } else {
                        displayText = "tomorrow";
                    }

                    // Returning early keeps " ago" off "yesterday".
                    return displayText;
                } else {
                    displayText += days;
                    displayText += " days";
                }
            }

            if (daysLeft.isOverdue() == true) {
                displayText += " ago";
            }

            return displayText;
        }

        /**
         * Assumes the view with this id inside parent is a TextView.
         */
        private void setText(View parent, int id, String text) {

            TextView tv = (TextView)parent.findViewById(id);
            tv.setText(text);
        }
        /**
         * Uses GONE rather than INVISIBLE, so a hidden field also gives up its space in the row.
         */
        private void setVisible(View parent, int id, boolean isVisible) {

            TextView tv = (TextView)parent.findViewById(id);
            if (isVisible) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

    };

    /**
     * While an action bar is open it returns false, leaving the long press unconsumed. Otherwise
     * it stores the alert and position, opens the contextual bar, and returns true so the long
     * press counts as handled.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean result = false;

        if (m_actionMode != null) {
            result = false;
        } else {
            
            DisplayAlertInfo info = 
                 ((AlertsAdapter)getListAdapter()).getItem(position);
            m_alert = info.topicAlert;
            MainActivity mainActivity = (MainActivity)getActivity();
            // The cast requires the host activity to be MainActivity.
            m_actionMode =  mainActivity.startSupportActionMode(new AlertsContextBar());
     
            parent.setSelected(true);
            m_selectedItemPos = position;


            result = true;
        }

        return result;
    }


    /**
     * The click action preference decides: add an event to the alert's topic or list that topic's
     * events; any other setting does nothing. Both pass the topic id under "topicid" with request
     * code ADD, so the list refreshes on return.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        AlertsAdapter adapter = (AlertsAdapter)m_adapter;
        DisplayAlertInfo info = adapter.getItem(position);
        long topicId = info.topicAlert.getTopicId();
        
        Preferences prefs = StorageHelper.getPreferences(getActivity());
        if (prefs.getAlertsClickAction() == Preferences.AlertClickAction.add_event) {
            Intent intent = new Intent(getActivity(), AddEventActivity.class);
            intent.putExtra("topicid", topicId);
            startActivityForResult(intent, ADD);            
        } else if (prefs.getAlertsClickAction() == Preferences.AlertClickAction.list_events) {
            Intent intent = new Intent(getActivity(), MainEventsActivity.class);
            intent.putExtra("topicid", topicId);
            startActivityForResult(intent, ADD);            
        }
    }


    /**
     * Contextual bar for the long-pressed alert in m_alert; closing it clears the selection but
     * keeps m_alert for the delete confirmation.
     */
    private final class AlertsContextBar implements ActionMode.Callback {

        /**
         * Action ids, distinct from ADD; MODIFY is also the request code for ModifyAlertActivity.
         */
        private final static int MODIFY = 300;
        private final static int DELETE = 200;

        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {

            mode.setTitle("Manage");
            String subtitle = "Alert for ";
            // onItemLongClick sets m_alert before starting the action mode, so it is set when this
            // runs.
            subtitle += m_alert.getTopicName();

            mode.setSubtitle(subtitle);

            MenuItem modifyItem =
                menu.add(Menu.NONE, MODIFY, Menu.NONE, "Edit").setIcon(
                        R.drawable.ic_menu_edit);
            MenuItemCompat.setShowAsAction(modifyItem,
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            MenuItem deleteItem =
                menu.add(Menu.NONE, DELETE, Menu.NONE, "Delete").setIcon(
                        R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(deleteItem,
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);


            return true;
        }

        /**
         * Returning false tells the framework the menu built in onCreateActionMode was not
         * changed.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Both actions act only when m_alert is set, and close the bar afterwards. Unknown ids are
         * logged. It always returns true, so every click counts as handled.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == MODIFY) {

                if (m_alert != null) {
                    Intent intent =
                        new Intent(getActivity(), ModifyAlertActivity.class);
                    intent.putExtra("alertId", m_alert.getId());
                    startActivityForResult(intent, MODIFY);

                    mode.finish();
                }

            } else if (item.getItemId() == DELETE) {
                if (m_alert != null) {
                    String text = String.format("The alert for "
                            + m_alert.getTopicName() 
                            + " will be removed");

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    MaterialAlertFragment fragment 
                              = DisplayUtils
                                .createWarningFragment(getActivity(), "Delete Alert?",
                            text, R.string.delete, CallerCode.ALERTS_DELETE);
                    // Targeting this fragment routes the dialog's OK to onAlertFragmentOkClicked
                    // with CallerCode.ALERTS_DELETE.
                    fragment.setTargetFragment(AlertsFragment.this, 0);
                    fragment.show(ft, "warning");


                    // close the action bar.
                    mode.finish();
                }
            } else {
                Logger.logWarning("MainTopicsActivity.TopicsContextBar.onActionItemClicked() unknown item=" + item.getItemId());
            }

            return true;
        }

        /**
         * Clearing both fields lets the next long press open a new bar and removes the row
         * highlight. m_alert stays set because the delete dialog still needs it.
         */
        public void onDestroyActionMode(ActionMode mode) {
            m_actionMode = null;
            m_selectedItemPos = -1;

            MainActivity mainActivity = (MainActivity)getActivity();
        }

    };


    /**
     * Cancels every scheduled alert for the topic, deletes this alert, then schedules the topic's
     * alerts again from the remaining records and events, so other alerts on the same topic stay
     * scheduled. Other caller codes are ignored.
     */
    @Override
    public void onAlertFragmentOkClicked(CallerCode code) {
        if (code == CallerCode.ALERTS_DELETE) {

            WhenDidIApplication application = 
                (WhenDidIApplication)getActivity().getApplication();
            WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();

            EventsStorageUtils eventsStorage =  new EventsStorageUtils(dbAdapter);

            AlertUtils.cancelAllTopicAlerts(getActivity(), m_alert.getTopicId(),
                    getAlertsStorageUtils());

            AlertsStorageUtils alertStorage = getAlertsStorageUtils();
            alertStorage.delete(m_alert);
            AlertUtils.scheduleTopicAlerts(getActivity(), m_alert.getTopicId(),
                    getAlertsStorageUtils(), eventsStorage);

            m_alert = null;
            refreshList();
        }
    }

    /**
     * Each alert's next time is computed against a fresh Calendar for the current moment. Going
     * through getActivity requires an attached fragment.
     */
    protected void refreshList() {
        WhenDidIApplication application = 
            (WhenDidIApplication)getActivity().getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();

        AlertsStorageUtils alertsStorageUtils =  new AlertsStorageUtils(dbAdapter);
        EventsStorageUtils eventStorageUtils =  new EventsStorageUtils(dbAdapter);

        List<TopicAlert>  topicAlerts = alertsStorageUtils.fetchAllAlertsList();
        TopicAlertTimeCalculator creator = new TopicAlertTimeCalculator(getActivity(),
                alertsStorageUtils, eventStorageUtils);

        List<DisplayAlertInfo> list = new ArrayList<DisplayAlertInfo>();
        for (TopicAlert t : topicAlerts) {
            DisplayAlertInfo info = new DisplayAlertInfo(t);
            // A negative result is stored as is; getView shows it as "No Events".
            long nextAlert = creator.nextAlertTime(t, Calendar.getInstance());
            info.nextAlertTimeMs = nextAlert;
            list.add(info);
        }

        // The adapter is built once and then refilled, so the list keeps its scroll position.
        if (m_adapter == null) {
            m_adapter = new AlertsAdapter(getActivity(), list);
            setListAdapter(m_adapter);
        } else {
            m_adapter.clear();
            m_adapter.addAll(list);
        }
    }

    /**
     * Starts AddAlertActivity for the picked topic with request code ADD, so the list refreshes
     * when it returns.
     */
    @Override
    public void onSelectAlertTopicsDialogCompleted(long selectedTopicId) {
        Intent intent = new Intent(getActivity(), AddAlertActivity.class);
        intent.putExtra("topicid", selectedTopicId);
        startActivityForResult(intent, ADD);
    }

    /**
     * Created by the first refreshList and refilled after that; onItemClick reads rows from it
     * directly.
     */
    private AlertsAdapter m_adapter;

    /**
     * Pairs an alert with its next alert time in milliseconds, computed when the list was last
     * refreshed; getView reads both.
     */
    private class DisplayAlertInfo {

         TopicAlert topicAlert;
         private long nextAlertTimeMs;

        public DisplayAlertInfo(TopicAlert topicAlert) {
            this.topicAlert = topicAlert;
        }
    }
}
