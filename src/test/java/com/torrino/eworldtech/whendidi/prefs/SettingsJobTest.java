/*
 * Checks the app's settings screen and how other screens follow its values, under Robolectric.
 * Tests open the settings from the main menu, tap a preference's row in the list, or pick an entry
 * from a list preference's dialog, then read the value back through Preferences. The second test
 * also opens the Measurements screen, the add-unit screen and a category's events list before and
 * after changing settings. Each test starts from a fresh install made in install().
 */
package com.torrino.eworldtech.whendidi.prefs;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.measurementactivities.AddMeasurementActivity;
import com.torrino.eworldtech.whendidi.measurementactivities.MainMeasurementsActivity;
import com.torrino.eworldtech.whendidi.utils.DateFormatType;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest
{
    private MainActivity m_main;
    /**
     * Read after the fresh install and the app's start, so every value the tests read back comes
     * from this install.
     */
    private Preferences m_prefs;

    @Before
    public void install() throws Exception
    {
        freshInstall();
        m_main = startApp().get();
        m_prefs = Preferences.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the settings item of the main menu and builds the screen from the intent it started.
     */
    private WhenDidIPreferencesActivity openSettings()
    {
        optionsMenu(m_main).performIdentifierAction(R.id.settings, 0);
        Intent intent = shadowOf(m_main).getNextStartedActivity();
        return Robolectric.buildActivity(WhenDidIPreferencesActivity.class, intent).setup().get();
    }

    /**
     * The preference is matched to its row in the list adapter by identity, and that row is
     * clicked like a user tap.
     */
    public static Preference tap(WhenDidIPreferencesActivity settings, String key)
    {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (list.getAdapter().getItem(i) == preference)
            {
                shadowOf(list).performItemClick(i);
                idleMainLooper();
                return preference;
            }
        }
        // Reached when no row of the list holds the preference.
        throw new AssertionError("Setting not on screen: " + key);
    }

    /**
     * Taps the list preference, clicks the entry at index in the dialog that opens, and checks
     * that the dialog closes after the pick.
     */
    private static ListPreference choose(WhenDidIPreferencesActivity settings, String key, int index)
    {
        ListPreference preference = (ListPreference) tap(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(index);
        idleMainLooper();
        assertFalse(dialog.isShowing());
        return preference;
    }

    /**
     * The list's summary shows its value when the screen opens and after another entry is picked.
     */
    private static <T> void pick(WhenDidIPreferencesActivity settings, String key, int index, Supplier<T> setting, T expected)
    {
        ListPreference preference = (ListPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
        // Before the change, the summary must already show the current entry.
        assertEquals(key, preference.getEntry(), preference.getSummary());
        choose(settings, key, index);
        assertEquals(key, expected, setting.get());
        assertEquals(key, preference.getEntries()[index], preference.getSummary());
    }

    @Test
    public void everySettingIsChangedOnTheSettingsScreenAndReadBack()
    {
        WhenDidIPreferencesActivity settings = openSettings();
        assertEquals(settings.getString(R.string.settings), settings.getTitle().toString());

        // A linked map, so the switches are tapped in the order they are listed.
        Map<String, Supplier<Boolean>> switches = new LinkedHashMap<>();
        switches.put("floatingbuttons", m_prefs::dofloatingButtons);
        switches.put("backbuttoncheck", m_prefs::doBackButtonCheck);
        switches.put("prefillvalues", m_prefs::doPrefillValues);
        switches.put("prefillnote", m_prefs::doPrefillNote);
        switches.put("prefilltime", m_prefs::doPrefillTime);
        switches.put("editdateonadd", m_prefs::doEditDateOnAdd);
        switches.put("monthsdaysago", m_prefs::useMonthsDaysAgoForCategories);
        switches.put("showdaysbetween", m_prefs::showDaysBetween);
        switches.put("shareheaders", m_prefs::doCreateHeaders);
        switches.put("sharenotes", m_prefs::doShareNotes);
        switches.put("shareattachment", m_prefs::doAttachment);
        switches.put("chartanimation", m_prefs::doChartAnimation);
        switches.put("widgetquickadd", m_prefs::allowQuickAdds);
        switches.put("widgetshoweventslist", m_prefs::widgetShowEventsList);
        switches.put("autobackup", m_prefs::isAutobackupEnabled);
        for (Map.Entry<String, Supplier<Boolean>> entry : switches.entrySet())
        {
            // The value is read before the tap, so each check holds whatever the default was: one
            // tap must flip both the checkbox and the stored value.
            boolean before = entry.getValue().get();
            CheckBoxPreference box = (CheckBoxPreference) tap(settings, entry.getKey());
            assertEquals(entry.getKey(), !before, box.isChecked());
            assertEquals(entry.getKey(), !before, entry.getValue().get());
        }

        pick(settings, "shareeventsnumber", 1, m_prefs::getShareEventsAmount, "10");
        pick(settings, "alertsclicklaunch", 1, m_prefs::getAlertsClickAction, Preferences.AlertClickAction.list_events);
        pick(settings, "durationconversion", 1, m_prefs::getDurationConversion, Preferences.DurationType.minutes);
        pick(settings, "durationshortconversion", 2, m_prefs::getDurationShortConversion, Preferences.DurationType.seconds);
        pick(settings, "elaspedtimeconversion", 2, m_prefs::getElapsedTimeConversion, Preferences.DurationType.seconds);
        // Index 2 of the chart range list is expected to be read back as -6.
        pick(settings, "chartdaterange", 2, m_prefs::getChartDateRangeMonths, -6);
        // Entry 2 of the date format list is expected to be the long system format, and that entry
        // shows today's date in that format.
        ListPreference dateFormat = choose(settings, "eventslistdateformat", 2);
        assertEquals(DateFormatType.SYSTEM_LONG, m_prefs.getEventsListDateFormat());
        String today = DateUtils.createDateFormat(DateFormatType.SYSTEM_LONG, settings).format(new Date());
        assertEquals(today, dateFormat.getSummary());
        assertEquals(today, dateFormat.getEntries()[2]);
    }

    /**
     * Opens the Measurements screen from the drawer, so it reads the settings as they are at that
     * moment.
     */
    private MainMeasurementsActivity openMeasurements()
    {
        drawerItem(m_main, R.string.drawer_measurements).performClick();
        return Robolectric.buildActivity(MainMeasurementsActivity.class, shadowOf(m_main).getNextStartedActivity()).setup().get();
    }

    /**
     * Types a name and presses back; it returns true when the screen finishes, and false when
     * something, such as a dialog, holds it open.
     */
    private static boolean leaveAfterTyping(Intent addIntent)
    {
        AddMeasurementActivity add = Robolectric.buildActivity(AddMeasurementActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.measurementname)).setText("furlongs");
        add.onBackPressed();
        return add.isFinishing();
    }

    /**
     * The dates in a category's events list, opened as its row on the Categories tab does.
     */
    private List<String> eventDates(long topicId)
    {
        // The category id goes in the "topicid" extra, the way the Categories tab opens a
        // category's list.
        Intent intent = new Intent(m_main, MainEventsActivity.class).putExtra("topicid", topicId);
        MainEventsActivity events = Robolectric.buildActivity(MainEventsActivity.class, intent).setup().get();
        final ListView list = (ListView) events.findViewById(R.id.eventslist);
        // The list fills after the screen is built, so the test waits for rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Each row is built fresh, with no view to reuse, just to read its date text.
            View row = list.getAdapter().getView(i, null, list);
            dates.add(((TextView) row.findViewById(R.id.eventrow_date)).getText().toString());
        }
        return dates;
    }

    @Test
    public void theScreensFollowTheSettings() throws Exception
    {
        Topic petrol = topic("Petrol");
        // A fixed date, so the expected date text can be formatted from the same value.
        Date filled = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 0).getTime();
        addEvent(petrol, 40, 0, filled.getTime(), null);
        // The events list is expected to hold two rows, the added event among them, with dates in
        // the default medium format.
        assertEquals(2, eventDates(petrol.getId()).size());
        assertTrue(eventDates(petrol.getId()).contains(DateUtils.createDateFormat(DateFormatType.SYSTEM_MEDIUM, m_main).format(filled)));

        MainMeasurementsActivity measurements = openMeasurements();
        View fab = measurements.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Intent addIntent = shadowOf(measurements).getNextStartedActivity();
        // With default settings the floating button shows, and pressing back after typing opens a
        // dialog instead of leaving.
        assertFalse(leaveAfterTyping(addIntent));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        WhenDidIPreferencesActivity settings = openSettings();
        // Flips floating buttons and the back-button check, and picks the long date format.
        tap(settings, "floatingbuttons");
        tap(settings, "backbuttoncheck");
        choose(settings, "eventslistdateformat", 2);

        // A new Measurements screen reads the new value and hides the button.
        assertEquals(View.GONE, openMeasurements().findViewById(R.id.fab).getVisibility());
        // Dialogs are counted first, so the check below shows that no new dialog was shown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The same add intent is used again; with the back-button check flipped, the typed name no
        // longer holds the screen open.
        assertTrue(leaveAfterTyping(addIntent));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // A newly built events list shows the event date in the long format.
        assertTrue(eventDates(petrol.getId()).contains(DateUtils.createDateFormat(DateFormatType.SYSTEM_LONG, m_main).format(filled)));
    }
}
