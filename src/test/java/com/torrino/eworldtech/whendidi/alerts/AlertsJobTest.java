package com.torrino.eworldtech.whendidi.alerts;

import android.app.Notification;
import android.speech.tts.TextToSpeech;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.activities.AddAlertActivity;
import com.torrino.eworldtech.whendidi.alerts.activities.AlertsFragment;
import com.torrino.eworldtech.whendidi.alerts.activities.ModifyAlertActivity;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.prefs.SetPredefinedEndTimesActivity;
import com.torrino.eworldtech.whendidi.prefs.WhenDidIPreferencesActivity;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.widget.AddWidgetEventActivity;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;
import com.torrino.eworldtech.whendidi.widget.SimpleWidgetModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The alerts jobs from the app's start: the Alerts tab, adding, editing and deleting alerts, the
 * alarms they set, an alarm firing, the midnight jobs and the predefined end times; then the
 * next-time rules those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsJobTest
{
    /**
     * Every shadow the tests read (started activities and services, broadcasts, alarms,
     * notifications) is taken from this one application object.
     */
    private final WhenDidIApplication m_app = (WhenDidIApplication) RuntimeEnvironment.getApplication();
    /**
     * Recreated in install() before every test, on the database that freshInstall returns.
     */
    private AlertsStorageUtils m_alerts;
    private EventsStorageUtils m_events;
    /**
     * Set only by startOnAlertsTab; tests that call next() or the storage alone leave this and
     * m_main null.
     */
    private ActivityController<MainActivity> m_mainController;
    private MainActivity m_main;

    @Before
    public void install() throws Exception
    {
        m_alerts = new AlertsStorageUtils(freshInstall());
        m_events = new EventsStorageUtils(db());
    }

    /**
     * Sets only the topic, title and recurring info, so the notification options are whatever a
     * new TopicAlert holds. Callers then use getId() on the returned object for fetches and alarm
     * URIs, so they rely on the id that addAlert gives it.
     */
    private TopicAlert store(String topicName, String title, RecurringInfo info)
    {
        TopicAlert alert = new TopicAlert();
        alert.setTopicId(topic(topicName).getId());
        alert.setTitle(title);
        alert.setRecurringInfo(info);
        m_alerts.addAlert(alert);
        return alert;
    }

    /**
     * userHHMM is hours times 100 plus minutes, e.g. 1200 for noon; the -1 id means no predefined
     * end time, so this value is used as it stands.
     */
    private TopicAlert storeDaysAfter(String topicName, int days, int userHHMM)
    {
        RecurringInfo info = new RecurringInfo();
        info.setRecurringType(RecurringType.DAYS_AFTER_EVENT);
        info.setTimeAfterEvent(days);
        info.setAlertEndTime(new AlertEndTime(-1, userHHMM));
        return store(topicName, null, info);
    }

    /**
     * AlertEndTime(id, HHMM) with a positive id takes its time from that predefined end time
     * rather than the HHMM passed, as the daily next-time test shows.
     */
    private TopicAlert storeDaily(String topicName, String title, AlertEndTime... endTimes)
    {
        RecurringInfo info = new RecurringInfo();
        info.setRecurringType(RecurringType.DAILY);
        info.setAlertEndTimesList(Arrays.asList(endTimes));
        return store(topicName, title, info);
    }

    /**
     * Also sets m_main, which the FAB, menu and started-activity helpers need. The returned
     * ListView keeps its adapter, so tests read its count again after a resume or a delete.
     */
    private ListView startOnAlertsTab()
    {
        m_mainController = startApp();
        m_main = m_mainController.get();
        tab(m_main, "Alerts");
        return (ListView) fragment(m_main, AlertsFragment.class).getView().findViewById(android.R.id.list);
    }

    private String rowText(ListView list, int position, int id)
    {
        // Asks the adapter for a fresh row view instead of reading an on-screen child, so it works
        // whether or not the row has been laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * getComponent() is null for an implicit intent and would throw here. The screen is built from
     * the same intent, so its extras, such as topicid or alertId, reach it.
     */
    private static <T extends Activity> T follow(Class<T> type, Intent intent)
    {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private AddAlertActivity openAddAlert(String topicName)
    {
        m_main.findViewById(R.id.fab).performClick();
        return chooseTopic(topicName);
    }

    /**
     * The topic dialog is shown through posted work, so the looper is idled before reading the
     * latest dialog. Every row whose name matches is clicked; with no match nothing is clicked, no
     * activity is started, and follow fails on the null intent.
     */
    private AddAlertActivity chooseTopic(String topicName)
    {
        idleMainLooper();
        ListView topics = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.topics_list);
        for (int i = 0; i < topics.getCount(); i++)
        {
            if (((Topic) topics.getItemAtPosition(i)).getName().equals(topicName))
            {
                shadowOf(topics).performItemClick(i);
            }
        }
        return follow(AddAlertActivity.class, shadowOf(m_main).getNextStartedActivity());
    }

    private void select(Spinner spinner, int position)
    {
        // setSelection only posts the item-selected callback; idling delivers it, so the screen
        // reacts, for example by changing its end-time rows, before the next step.
        spinner.setSelection(position);
        idleMainLooper();
    }

    /**
     * Positions as these tests use them: type 0 daily, 1 weekly, 2 monthly, 3 days after; end time
     * 0 saves as 900, 1 as 1200 and 3 as 2200, while the last entry is Set time....
     */
    private AddAlertActivity occurs(AddAlertActivity add, int typePosition, int endTimePosition)
    {
        select((Spinner) add.findViewById(R.id.alertType), typePosition);
        select((Spinner) add.findViewById(R.id.endTimeSpinner), endTimePosition);
        return add;
    }

    private void check(Activity activity, int id, boolean checked)
    {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
    }

    /**
     * Every save here clicks this same menu item, on the add alert, modify alert and add event
     * screens alike. Idling lets the write, any toast and the finish complete before the caller
     * asserts.
     */
    private void confirm(Activity activity)
    {
        shadowOf(activity).clickMenuItem(1101);
        idleMainLooper();
    }

    /**
     * Returns the first stored alert for the topic, or null when there is none; the tests here
     * store at most one alert per topic.
     */
    private TopicAlert alertOf(String topicName)
    {
        List<TopicAlert> list = m_alerts.fetchAllAlertsListByTopicId(topic(topicName).getId());
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Lists the daily end times as HHMM ints in stored order, e.g. [900, 1800, 2130].
     */
    private List<Integer> endTimes(TopicAlert alert)
    {
        List<Integer> times = new ArrayList<Integer>();
        for (AlertEndTime endTime : alert.getRecurringInfo().getAlertEndTimeList())
        {
            times.add(endTime.getEndTime());
        }
        return times;
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * String.valueOf turns a missing data URI into "null", which never matches. A null result is
     * how the delete and fire tests show that an alarm was cancelled or used up.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String data)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
        {
            if (data.equals(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData())))
            {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Calls the long-click listener directly to open the row's action bar. itemId chooses the
     * action: 300 leads to the modify screen and 200 to the delete warning in these tests.
     */
    private void longPressAndChoose(ListView list, int position, int itemId)
    {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idleMainLooper();
        actionItem(m_main.getWindow().getDecorView(), itemId).performClick();
        idleMainLooper();
    }

    /**
     * handleIntent runs onHandleIntent on the test thread, so alarms, notifications and speech are
     * in place when this returns. The class check fails at once if the queued intent targets
     * another component.
     */
    private ScheduledService runService(Intent intent)
    {
        assertEquals(ScheduledService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildIntentService(ScheduledService.class, intent).create().handleIntent().get();
    }

    private void editEndTimeDialog(String title, int hour, int minute)
    {
        // The end-time dialog appears through posted work, so the looper is idled before it is
        // read.
        idleMainLooper();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.endtime_title)).setText(title);
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.endtime_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // The positive button saves the entry; idling lets the list refresh before the caller
        // counts it.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private static Calendar at(int year, int month, int day, int hour, int minute)
    {
        // clear() drops the current seconds and milliseconds, so the instant is exact to the
        // minute and compares equal to the calculator's result. Months are zero-based, hence
        // Calendar.MARCH.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal;
    }

    private static void addEventAt(String topicName, Calendar when) throws Exception
    {
        // The event's time is the epoch milliseconds of the given Calendar, in the same default
        // time zone that at() used.
        addEvent(topic(topicName), 0, 0, when.getTimeInMillis(), null);
    }

    private long next(TopicAlert alert, Calendar now)
    {
        // A new storage on the application's own database adapter re-reads the alert by id. The
        // calculation therefore sees what is stored, including later changes to predefined end
        // times, and not the in-memory object.
        AlertsStorageUtils storage = new AlertsStorageUtils(m_app.getDBAdapter());
        return new TopicAlertTimeCalculator(m_app, storage, m_events).nextAlertTime(storage.fetchAlertById(alert.getId()), now);
    }

    @Test
    public void alertsTabListsTimeLeftAndOpensTheClickSettingScreen() throws Exception
    {
        // The last event 5 days ago with a 1-day rule makes Cross Trainer overdue by 4 days (5 -
        // 1). Today's Haircut event with a 3-day rule leaves 3 days.
        addEventsDaysAgo("Cross Trainer", 5);
        addEventsDaysAgo("Haircut", 0);
        storeDaysAfter("Cross Trainer", 1, 1200);
        storeDaysAfter("Haircut", 3, 1200);

        ListView list = startOnAlertsTab();

        assertEquals(2, list.getCount());
        assertEquals("Cross Trainer", rowText(list, 0, R.id.title));
        assertTrue(rowText(list, 0, R.id.description).startsWith("1 days after last event at 12:00"));
        assertEquals("4 days ago", rowText(list, 0, R.id.days_left));
        assertEquals(" overdue ", rowText(list, 0, R.id.date));
        assertEquals("AFTER EVENT", rowText(list, 0, R.id.type));
        assertEquals("3 days", rowText(list, 1, R.id.days_left));
        // The time text follows the device's 12- or 24-hour setting, so both forms are accepted.
        assertTrue(rowText(list, 1, R.id.date).endsWith("12:00 PM") || rowText(list, 1, R.id.date).endsWith("12:00"));

        // With the default click setting, a row opens the add-event screen for that row's topic.
        shadowOf(list).performItemClick(1);
        Intent add = shadowOf(m_main).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(topic("Haircut").getId(), add.getLongExtra("topicid", -1));

        // commit() writes at once, so the next click already sees list_events and opens the
        // topic's event list instead.
        PreferenceManager.getDefaultSharedPreferences(m_app).edit()
                .putString("alertsclicklaunch", "list_events").commit();
        shadowOf(list).performItemClick(0);
        Intent events = shadowOf(m_main).getNextStartedActivity();
        assertEquals(MainEventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(topic("Cross Trainer").getId(), events.getLongExtra("topicid", -1));
    }

    @Test
    public void addAlertOfEachKind() throws Exception
    {
        ListView list = startOnAlertsTab();

        // A daily alert whose first end time is the first predefined entry, 900.
        AddAlertActivity daily = occurs(openAddAlert("Petrol"), 0, 0);
        // Each press appends a spinner row to daily_root. Choosing the last entry, Set time...,
        // asks for a custom time, which is answered with 21:30.
        daily.findViewById(R.id.add_end_time).performClick();
        idleMainLooper();
        ViewGroup dailyRoot = (ViewGroup) daily.findViewById(R.id.daily_root);
        Spinner second = (Spinner) dailyRoot.getChildAt(0);
        select(second, second.getCount() - 1);
        pickTime(21, 30);
        daily.findViewById(R.id.add_end_time).performClick();
        idleMainLooper();
        // The second row takes entry 2, 1800. It is saved ahead of 2130 even though it was added
        // later, so the stored list is in time order.
        select((Spinner) dailyRoot.getChildAt(1), 2);
        type(daily, R.id.title, "Fill up");
        type(daily, R.id.description_edit, "Before the weekend");
        check(daily, R.id.switch_use_notifications_sound, true);
        check(daily, R.id.switch_use_ringtone, true);
        daily.findViewById(R.id.ringtone_select).performClick();
        Intent picker = shadowOf(daily).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers the picked tone with ShadowMediaPlayer (1000 ms long, no preparation delay),
        // because Robolectric's MediaPlayer has no data for an unregistered source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Returns the pick the way the system ringtone picker would, through the screen's
        // activity-result handling.
        shadowOf(daily).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        check(daily, R.id.switch_use_vibration, false);
        check(daily, R.id.switch_use_speech, true);
        type(daily, R.id.speech_text, "Petrol time");
        confirm(daily);
        assertTrue(daily.isFinishing());

        TopicAlert saved = alertOf("Petrol");
        assertEquals(RecurringType.DAILY, saved.getRecurringInfo().getRecurringType());
        assertEquals(Arrays.asList(900, 1800, 2130), endTimes(saved));
        assertEquals("Fill up", saved.getTitle());
        assertEquals("Before the weekend", saved.getDescription());
        AlertNotification notification = saved.getNotification();
        assertTrue(notification.useSound() && notification.useRingtone() && notification.doSpeech());
        assertFalse(notification.useVibration());
        assertEquals(tone, notification.getRingtoneUri());
        assertEquals("Petrol time", notification.getSpeechText());

        // With floating buttons off, adding goes through options menu item 100 instead of the FAB.
        // invalidateOptionsMenu rebuilds the menu so that item is there.
        setting("floatingbuttons", false);
        m_main.invalidateOptionsMenu();
        idleMainLooper();
        actionItem(m_main.getWindow().getDecorView(), 100).performClick();
        AddAlertActivity weekly = occurs(chooseTopic("Haircut"), 1, 1);
        check(weekly, R.id.mon, true);
        check(weekly, R.id.fri, true);
        confirm(weekly);
        saved = alertOf("Haircut");
        assertEquals(RecurringType.WEEKLY, saved.getRecurringInfo().getRecurringType());
        // The days come back as Monday then Friday, the order the stored map gives.
        assertEquals(Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.FRIDAY),
                new ArrayList<DayOfWeek>(saved.getRecurringInfo().getWeeklyDaysEndTimesMap().keySet()));
        assertEquals(1200, saved.getCommonAlertTime().getEndTime());

        AddAlertActivity monthly = occurs(openAddAlert("Cycle"), 2, 3);
        check(monthly, R.id.date1, true);
        check(monthly, R.id.date15, true);
        confirm(monthly);
        saved = alertOf("Cycle");
        assertEquals(Arrays.asList(1, 15), new ArrayList<Integer>(saved.getRecurringInfo().getMonthlyDates()));
        assertEquals(2200, saved.getCommonAlertTime().getEndTime());

        AddAlertActivity daysAfter = occurs(openAddAlert("Work Lunch"), 3, 0);
        // With no day count, confirming shows the no_days_entered toast, keeps the screen open and
        // stores nothing; the same screen then saves once 5 is typed.
        confirm(daysAfter);
        assertEquals(m_app.getString(R.string.no_days_entered), ShadowToast.getTextOfLatestToast());
        assertFalse(daysAfter.isFinishing());
        assertNull(alertOf("Work Lunch"));
        type(daysAfter, R.id.daysafter, "5");
        confirm(daysAfter);
        saved = alertOf("Work Lunch");
        assertEquals(5, saved.getRecurringInfo().getTimeAfterEvent());
        assertEquals(900, saved.getCommonAlertTime().getEndTime());
        Calendar due = Calendar.getInstance();
        // The alarm falls at the 900 end time and lies more than four days ahead for the 5-day
        // rule.
        due.setTimeInMillis(alarmFor("didialert://" + saved.getId()).triggerAtTime);
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        assertTrue(due.getTimeInMillis() > System.currentTimeMillis() + 4 * 24 * 3600 * 1000L);
        // Pausing and resuming the main screen reloads the list, which now shows all four alerts.
        m_mainController.pause().resume();
        idleMainLooper();
        assertEquals(4, list.getCount());
        // After the four adds, the topic chooser offers a single topic.
        m_main.findViewById(R.id.fab).performClick();
        idleMainLooper();
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.topics_list)).getCount());
    }

    @Test
    public void editAlertFromLongPress() throws Exception
    {
        // Two daily end times, 10:00 and 21:30, each with the -1 id, so their HHMM values are used
        // as given.
        TopicAlert fuel = storeDaily("Petrol", "Fuel", new AlertEndTime(-1, 1000), new AlertEndTime(-1, 2130));
        TopicAlert haircut = storeDaysAfter("Haircut", 3, 1200);
        ListView list = startOnAlertsTab();

        longPressAndChoose(list, 0, 300);
        Intent intent = shadowOf(m_main).getNextStartedActivity();
        assertEquals(fuel.getId(), intent.getLongExtra("alertId", -1));
        ModifyAlertActivity modify = follow(ModifyAlertActivity.class, intent);
        assertEquals("Fuel", ((TextView) modify.findViewById(R.id.title)).getText().toString());
        ViewGroup dailyRoot = (ViewGroup) modify.findViewById(R.id.daily_root);
        // The first stored time is shown by the main end-time spinner, so only the second gets a
        // row in daily_root.
        assertEquals(1, dailyRoot.getChildCount());
        type(modify, R.id.title, "Fuel up");
        modify.findViewById(R.id.add_end_time).performClick();
        idleMainLooper();
        // The new row takes entry 0, 900, which is saved ahead of the existing times.
        select((Spinner) dailyRoot.getChildAt(1), 0);
        confirm(modify);

        assertTrue(modify.isFinishing());
        TopicAlert saved = m_alerts.fetchAlertById(fuel.getId());
        assertEquals("Fuel up", saved.getTitle());
        assertEquals(Arrays.asList(900, 1000, 2130), endTimes(saved));

        longPressAndChoose(list, 1, 300);
        modify = follow(ModifyAlertActivity.class, shadowOf(m_main).getNextStartedActivity());
        assertEquals("3", ((TextView) modify.findViewById(R.id.daysafter)).getText().toString());
        // An empty day count blocks the save and the screen stays open; the alert keeps 3 until 4
        // is typed and confirmed.
        type(modify, R.id.daysafter, "");
        confirm(modify);
        assertFalse(modify.isFinishing());
        type(modify, R.id.daysafter, "4");
        confirm(modify);
        assertEquals(4, m_alerts.fetchAlertById(haircut.getId()).getRecurringInfo().getTimeAfterEvent());
        // The edits update alerts in place, so there are still exactly two.
        assertEquals(2, m_alerts.fetchAllAlertsList().size());
    }

    @Test
    public void deleteAlertAfterConfirming() throws Exception
    {
        addEventsDaysAgo("Haircut", 0);
        storeDaysAfter("Cross Trainer", 2, 1200);
        TopicAlert haircut = storeDaysAfter("Haircut", 3, 1200);
        ListView list = startOnAlertsTab();
        // The service queued at app start is run first, so the Haircut alarm exists before the
        // delete.
        runService(shadowOf(m_app).getNextStartedService());
        assertNotNull(alarmFor("didialert://" + haircut.getId()));

        // 200 only shows the warning dialog; nothing is removed until its OK button is pressed.
        longPressAndChoose(list, 1, 200);
        DialogFragment warning =
                (DialogFragment) m_main.getSupportFragmentManager().findFragmentByTag("warning");
        warning.getView().findViewById(R.id.ok).performClick();
        idleMainLooper();

        assertNull(m_alerts.fetchAlertById(haircut.getId()));
        // Deleting removes the stored alert, its scheduled alarm and its row together.
        assertNull(alarmFor("didialert://" + haircut.getId()));
        assertEquals(1, list.getCount());
        assertEquals("Cross Trainer", rowText(list, 0, R.id.title));
    }

    @Test
    public void appStartAndAddingAnEventSetTheAlarms() throws Exception
    {
        TopicAlert haircut = storeDaysAfter("Haircut", 2, 1200);
        TopicAlert petrol = storeDaysAfter("Petrol", 4, 1200);
        ListView list = startOnAlertsTab();
        Intent refresh = shadowOf(m_app).getNextStartedService();
        assertEquals(ScheduledService.REFRESH_ALARMS_DIRECT, refresh.getIntExtra("alarm-type", 0));
        runService(refresh);
        // Only Petrol gets an alarm from this refresh; Haircut gets one later, after an event is
        // saved for it.
        assertNull(alarmFor("didialert://" + haircut.getId()));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarmFor("didialert://" + petrol.getId()).triggerAtTime);
        assertEquals(12, due.get(Calendar.HOUR_OF_DAY));
        // The midnight-jobs alarm is set 10000 ms (10 seconds) past the time that
        // DateUtils.getMidnightTimeMs returns.
        assertEquals(DateUtils.getMidnightTimeMs() + 10000, alarmFor("didijobs://midnight").triggerAtTime);

        // Saving an event from the row's add-event screen sets Haircut's alarm two days from today
        // at 12:00, matching its 2-day rule at 1200.
        shadowOf(list).performItemClick(0);
        AddEventActivity add = follow(AddEventActivity.class, shadowOf(m_main).getNextStartedActivity());
        confirm(add);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 2);
        due.setTimeInMillis(alarmFor("didialert://" + haircut.getId()).triggerAtTime);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, due.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void firingAlarmNotifiesSpeaksAndTapAddsEvent() throws Exception
    {
        addEventsDaysAgo("Haircut", 0);
        addEventsDaysAgo("Cross Trainer", 0);
        TopicAlert haircut = storeDaysAfter("Haircut", 2, 1200);
        // store() leaves the notification options at their defaults, so they are changed on the
        // object and written back with updateAlert.
        haircut.getNotification().setDoSpeech(true);
        m_alerts.updateAlert(haircut);
        TopicAlert gym = storeDaysAfter("Cross Trainer", 1, 1200);
        gym.getNotification().setDoNotification(false);
        gym.getNotification().setDoSpeech(true);
        gym.getNotification().setSpeechText("Gym time");
        m_alerts.updateAlert(gym);
        startOnAlertsTab();
        runService(shadowOf(m_app).getNextStartedService());
        NotificationManager notifications = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Running the alarm's own saved intent does what the alarm would do: the service posts a
        // notification whose id is the alert id and starts speech.
        runService(shadowOf(alarmFor("didialert://" + haircut.getId()).operation).getSavedIntent());
        Notification posted = shadowOf(notifications).getNotification((int) haircut.getId());
        assertEquals("Haircut", shadowOf(posted).getContentTitle().toString());
        assertTrue(shadowOf(posted).getContentText().toString().startsWith("2 days after last event at 12:00"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech waits for TextToSpeech to report a successful init, so the listener is called by
        // hand. With no speech text set, the topic name followed by Due is spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Haircut Due", shadowOf(tts).getLastSpokenText());

        runService(shadowOf(alarmFor("didialert://" + gym.getId()).operation).getSavedIntent());
        // Gym has notifications off, so the count stays at one while its own speech text is
        // spoken. No second onInit is needed, because the engine that was already started is used
        // again.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Gym time", shadowOf(tts).getLastSpokenText());

        int before = m_events.getEventCount(haircut.getTopicId());
        // Tapping the notification opens the widget's add-event screen for the alert's topic;
        // confirming there adds exactly one event.
        AddEventActivity add = follow(AddWidgetEventActivity.class, shadowOf(posted.contentIntent).getSavedIntent());
        confirm(add);
        assertEquals(before + 1, m_events.getEventCount(haircut.getTopicId()));
    }

    @Test
    public void anAlertAddedAfterTheScreenTurnsIsStored() throws Exception
    {
        startOnAlertsTab();
        // recreate() destroys and rebuilds the screen as a rotation would; the rebuilt instance
        // must still save the alert for the topic in its intent.
        ActivityController<AddAlertActivity> add = Robolectric.buildActivity(AddAlertActivity.class,
                openAddAlert("Petrol").getIntent()).setup().recreate();
        confirm(occurs(add.get(), 0, 0));
        assertNotNull(alertOf("Petrol"));
    }

    @Test
    public void addingASpeechOnlyAlertSetsItsAlarm() throws Exception
    {
        addEventsDaysAgo("Haircut", 0);
        startOnAlertsTab();
        AddAlertActivity add = occurs(openAddAlert("Haircut"), 3, 0);
        type(add, R.id.daysafter, "2");
        // Notifications are off and speech is on: speech alone must still get the alert an alarm.
        check(add, R.id.switch_use_notifications, false);
        check(add, R.id.switch_use_speech, true);
        confirm(add);
        assertNotNull(alarmFor("didialert://" + alertOf("Haircut").getId()));
    }

    @Test
    public void handledDailyAlarmSetsTheAlertsNextEndTime() throws Exception
    {
        TopicAlert petrol = storeDaily("Petrol", null, new AlertEndTime(-1, 900), new AlertEndTime(-1, 1800));
        startOnAlertsTab();
        runService(shadowOf(m_app).getNextStartedService());
        // Firing uses up the alarm, and nothing is scheduled again until the service run that the
        // firing queued is handled.
        alarms().fireAlarm(alarmFor("didialert://" + petrol.getId()));
        idleMainLooper();
        assertNull(alarmFor("didialert://" + petrol.getId()));

        runService(shadowOf(m_app).getNextStartedService());
        // The expected time is worked out again with the current time, and both values are
        // compared to the minute, because the two calculations run at slightly different instants.
        assertEquals(next(petrol, Calendar.getInstance()) / 60000, alarmFor("didialert://" + petrol.getId()).triggerAtTime / 60000);
    }

    @Test
    public void midnightJobSetsMidnightAgainRefreshesAlarmsAndUpdatesWidgets() throws Exception
    {
        addEventsDaysAgo("Haircut", 0);
        SimpleWidgetModel widget = new SimpleWidgetModel(7);
        widget.setTopicId(topic("Haircut").getId());
        widget.save(m_app);
        // Binds widget id 7 to the provider, so the midnight job has a bound widget with a saved
        // model to update.
        shadowOf(AppWidgetManager.getInstance(m_app)).bindAppWidgetId(7, new ComponentName(m_app, MainWidgetProvider.class));
        startOnAlertsTab();
        // The alert is stored after app start, so only the refresh done by the midnight job can
        // set its alarm.
        TopicAlert haircut = storeDaysAfter("Haircut", 2, 1200);

        alarms().fireAlarm(alarmFor("didijobs://midnight"));
        idleMainLooper();
        assertNull(alarmFor("didijobs://midnight"));
        // Broadcasts from start-up are cleared, so index 0 below is the widget update sent by the
        // midnight job.
        shadowOf(m_app).clearBroadcastIntents();
        Intent job = null;
        // Several services may have been started by now; the last one with MIDNIGHT_JOBS_ALARM is
        // kept.
        for (Intent started : shadowOf(m_app).getAllStartedServices())
        {
            job = started.getIntExtra("alarm-type", 0) == ScheduledService.MIDNIGHT_JOBS_ALARM ? started : job;
        }
        runService(job);

        assertNotNull(alarmFor("didijobs://midnight"));
        assertNotNull(alarmFor("didialert://" + haircut.getId()));
        Intent update = shadowOf(m_app).getBroadcastIntents().get(0);
        assertEquals("ACTION_WIDGET_UPDATE_FROM_ACTIVITY", update.getAction());
        assertEquals(7, update.getIntExtra("widgetId", 0));
    }

    @Test
    public void predefinedEndTimesAddChangeDeleteFromSettings() throws Exception
    {
        startOnAlertsTab();
        shadowOf(m_main).clickMenuItem(R.id.settings);
        WhenDidIPreferencesActivity settings = follow(WhenDidIPreferencesActivity.class, shadowOf(m_main).getNextStartedActivity());
        idleMainLooper();
        PreferenceFragment prefs =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference edit = prefs.findPreference("editendtimes");
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        SetPredefinedEndTimesActivity endTimes =
                follow(SetPredefinedEndTimesActivity.class, shadowOf(settings).getNextStartedActivity());
        ListView list = (ListView) endTimes.findViewById(R.id.endtimes_list);
        // A fresh install offers four predefined end times; the add, edit and delete below bring
        // the count back to four.
        assertEquals(4, list.getCount());

        shadowOf(endTimes).clickMenuItem(100);
        editEndTimeDialog("Dinner", 19, 45);
        assertEquals(5, list.getCount());
        // The new 19:45 entry lands at position 3, before the last of the original entries.
        assertEquals("Dinner", ((PredefinedEndTime) list.getItemAtPosition(3)).getTitle());
        // Adding an end time queues a REFRESH_ALARMS_DIRECT run as the latest started service, so
        // alarms that use predefined times are set again.
        assertEquals(ScheduledService.REFRESH_ALARMS_DIRECT, shadowOf(m_app).getAllStartedServices()
                .get(shadowOf(m_app).getAllStartedServices().size() - 1).getIntExtra("alarm-type", 0));

        shadowOf(list).performItemClick(3);
        editEndTimeDialog("Late dinner", 20, 15);
        // Clicking the row reopens the same dialog for editing; 20:15 is stored as 2015.
        assertEquals(2015, ((PredefinedEndTime) list.getItemAtPosition(3)).getEndTimeHHMM());

        // Position 4 holds the last original entry; long-pressing it shows the warning, and OK
        // deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4);
        idleMainLooper();
        DialogFragment warning =
                (DialogFragment) endTimes.getSupportFragmentManager().findFragmentByTag("warning");
        warning.getView().findViewById(R.id.ok).performClick();
        idleMainLooper();
        assertEquals(4, list.getCount());

        AddAlertActivity add = openAddAlert("Petrol");
        Spinner offered = (Spinner) add.findViewById(R.id.endTimeSpinner);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < offered.getCount(); i++)
        {
            titles.add(((PredefinedEndTime) offered.getItemAtPosition(i)).getTitle());
        }
        // The add-alert end-time spinner reads the same stored entries, so it shows the renamed
        // entry and ends with Set time....
        assertEquals(Arrays.asList("Early Morning", "Lunch Time", "Evening", "Late dinner", "Set time..."), titles);
    }

    @Test
    public void dailyNextTimeMatchesTodaysEventsToTheEndTimesAndFollowsPredefinedChanges() throws Exception
    {
        // Ids 1 and 3 refer to predefined end times whose own times replace the 1200 given here;
        // the asserts below show that they resolve to 9:00 and 18:00, while -1 keeps 21:30.
        TopicAlert alert = storeDaily("Cycle", null, new AlertEndTime(1, 1200), new AlertEndTime(3, 1200), new AlertEndTime(-1, 2130));
        Calendar now = at(2030, Calendar.MARCH, 4, 10, 0);
        // At 10:00 with no events, the 9:00 end time has already passed, so 18:00 is next.
        assertEquals(at(2030, Calendar.MARCH, 4, 18, 0).getTimeInMillis(), next(alert, now));
        addEventAt("Cycle", at(2030, Calendar.MARCH, 4, 19, 0));
        // The 19:00 event is matched to the 18:00 end time, so 21:30 is next.
        assertEquals(at(2030, Calendar.MARCH, 4, 21, 30).getTimeInMillis(), next(alert, now));
        addEventAt("Cycle", at(2030, Calendar.MARCH, 4, 8, 0));
        addEventAt("Cycle", at(2030, Calendar.MARCH, 4, 22, 0));
        // The 8:00 and 22:00 events use up the two other end times, so the next alert is 9:00 on
        // the following day.
        assertEquals(at(2030, Calendar.MARCH, 5, 9, 0).getTimeInMillis(), next(alert, now));

        PredefinedEndTime early = m_alerts.fetchPredefinedEndTimeById(1);
        early.setEndTimeHHMM(730);
        m_alerts.updatePredefinedEndTime(early);
        // Moving predefined end time 1 to 7:30 moves that next-day alert to 7:30, because the
        // alert refers to the end time by id and not by a copied time.
        assertEquals(at(2030, Calendar.MARCH, 5, 7, 30).getTimeInMillis(), next(alert, now));
    }

    @Test
    public void weeklyAndMonthlySchedulesAreDescribed() throws Exception
    {
        RecurringInfo weeklyInfo = new RecurringInfo();
        weeklyInfo.setRecurringType(RecurringType.WEEKLY);
        // The TreeSet sorts the days, so the description lists Monday before Friday although
        // Friday is given first.
        weeklyInfo.setWeeklyDays(new TreeSet<DayOfWeek>(Arrays.asList(DayOfWeek.FRIDAY, DayOfWeek.MONDAY)), new AlertEndTime(2, 0));
        TopicAlert weekly = store("Haircut", null, weeklyInfo);
        RecurringInfo monthlyInfo = new RecurringInfo();
        monthlyInfo.setRecurringType(RecurringType.MONTHLY);
        monthlyInfo.setMonthlyDates(Arrays.asList(1, 15), new AlertEndTime(4, 0));
        TopicAlert monthly = store("Cycle", null, monthlyInfo);

        // Only the start of each description is checked; the time after "at " comes from the
        // predefined end time and how it is formatted.
        assertTrue(AlertUtils.createDescription(m_alerts.fetchAlertById(weekly.getId())).startsWith("Every week on Monday, Friday at "));
        assertTrue(AlertUtils.createDescription(m_alerts.fetchAlertById(monthly.getId())).startsWith("Every month on the dates 1, 15 at "));
    }
}
