/*
 * Runs local backup and restore end to end under Robolectric, from the main screen's menu or
 * drawer through BackupActivity, its storage permission prompt and its Backup and Restore buttons.
 * Each test starts from a fresh install and adds data with makeData. It then checks the toast the
 * app shows, the file at m_file, the screen's counters, the database as read back by notes() and,
 * for the alert, the scheduled alarms. The static helpers allowStorage, press, button and shown
 * are shared with CloudBackupJobTest. The last test fires the app's midnight alarm and runs
 * ScheduledService by hand, showing that a silent backup is written only once the autobackup
 * setting is on.
 */
package com.torrino.eworldtech.whendidi.backup;

import java.util.Date;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import com.torrino.eworldtech.whendidi.alerts.ScheduledService;
import com.torrino.eworldtech.whendidi.prefs.WhenDidIPreferencesActivity;
import com.torrino.eworldtech.whendidi.prefs.SettingsJobTest;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupJobTest
{
    private MainActivity m_main;
    private WhenDidIDatabaseAdapter m_db;
    private File m_file;

    @Before
    public void install() throws Exception
    {
        m_db = freshInstall();
        // The backup screen needs mounted external storage; m_file is where the tests expect the
        // backup, in a whendidi folder on that storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        m_file = new File(new File(Environment.getExternalStorageDirectory(), "whendidi"), "whendidibk.json");
        m_main = startApp().get();
    }

    /**
     * Three more events beside the two sample ones, and a daily alert on Petrol.
     */
    private TopicAlert makeData() throws Exception
    {
        // One day in milliseconds, 86,400,000. The events are dated 9, 20 and 30 days back, which
        // with the two sample events gives the five the tests count.
        long day = 24L * 60 * 60 * 1000;
        addEvent(topic("Petrol"), 41.5, 0, System.currentTimeMillis() - 9 * day, "full tank");
        addEvent(topic("Petrol"), 38, 0, System.currentTimeMillis() - 20 * day, null);
        addEvent(topic("Haircut"), 0, 0, System.currentTimeMillis() - 30 * day, "short");
        TopicAlert alert = new TopicAlert();
        alert.setTopicId(topic("Petrol").getId());
        alert.setTitle("Fill up");
        RecurringInfo daily = new RecurringInfo();
        daily.setRecurringType(RecurringType.DAILY);
        daily.setAlertEndTime(new AlertEndTime(-1, 2359));
        alert.setRecurringInfo(daily);
        // alarmFor later matches alarms on this alert's id, read after this call.
        new AlertsStorageUtils(m_db).addAlert(alert);
        return alert;
    }

    private BackupActivity openBackup()
    {
        // The shadow records the started activity instead of launching it, so the test takes its
        // intent and builds BackupActivity itself.
        optionsMenu(m_main).performIdentifierAction(R.id.backupsd, 0);
        Intent intent = shadowOf(m_main).getNextStartedActivity();
        return Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
    }

    /**
     * The user accepts the storage prompt that the screen raised.
     */
    static void allowStorage(BackupActivity backup)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(backup).getLastRequestedPermission();
        // The screen must have asked for WRITE_EXTERNAL_STORAGE by now. Granting in the shadow and
        // then calling onRequestPermissionsResult with an all-zero array reports every permission
        // as PERMISSION_GRANTED, which is 0.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(backup.getApplication()).grantPermissions(request.requestedPermissions);
        backup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    /**
     * Presses the screen's button with this label, confirms the warning if asked, and returns the
     * message the app shows once its progress dialog is gone.
     */
    static String press(Activity screen, int labelId, boolean confirm)
    {
        // Counted before the click so the wait below looks for a new toast rather than one left
        // from an earlier step.
        int toasts = ShadowToast.shownToastCount();
        button(screen.getWindow().getDecorView(), screen.getString(labelId)).performClick();
        if (confirm)
        {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the confirmation so the chosen operation starts before the
            // progress dialog is looked up.
            ShadowLooper.idleMainLooper();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // A ProgressDialog here shows the operation began; the wait ends once a new toast has
        // appeared and that dialog is no longer showing.
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> ShadowToast.shownToastCount() > toasts && !progress.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    static View button(View view, String label)
    {
        // contentEquals compares the label with the Button's CharSequence text without first
        // turning it into a String.
        return find(view, found -> found instanceof Button && label.contentEquals(((Button) found).getText()));
    }

    static String shown(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Flattens every event into "topic:note", a null note becoming "null", and sorts the list so
     * comparisons do not depend on fetch order.
     */
    private List<String> notes()
    {
        List<String> notes = new ArrayList<>();
        for (Topic topic : new TopicsStorageUtils(m_db).fetchAllTopicsList())
        {
            for (Event event : new EventsStorageUtils(m_db).fetchAllEventsByTopic(topic.getId()))
            {
                notes.add(topic.getName() + ":" + event.getNote());
            }
        }
        Collections.sort(notes);
        return notes;
    }

    private boolean alarmFor(TopicAlert alert)
    {
        AlarmManager alarms = (AlarmManager) m_main.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
        {
            if (("didialert://" + alert.getId()).equals(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData())))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backupWritesTheFileAndRestoreBringsItBack() throws Exception
    {
        TopicAlert alert = makeData();
        List<String> saved = notes();
        BackupActivity backup = openBackup();
        allowStorage(backup);
        // Five events are in the log, and "--" shows that no backup file exists yet.
        assertEquals("5", shown(backup, R.id.event_count));
        assertEquals("--", shown(backup, R.id.backup_event_count));
        assertEquals("--", shown(backup, R.id.date));

        assertEquals(backup.getString(R.string.all_data_saved_successfully), press(backup, R.string.backup, false));
        assertTrue(m_file.length() > 0);
        // After the backup the counter and date come from the new file, the date formatted from
        // the file's modification time.
        assertEquals("5", shown(backup, R.id.backup_event_count));
        assertEquals(ConversionUtils.formatDate(new Date(m_file.lastModified())), shown(backup, R.id.date));

        // Changes made after the backup: one more Haircut event and the Cycle topic deleted. The
        // alert has no alarm scheduled at this point.
        addEvent(topic("Haircut"), 0, 0, System.currentTimeMillis(), "after the backup");
        new TopicsStorageUtils(m_db).delete(topic("Cycle"));
        assertFalse(alarmFor(alert));

        // Restore needs the warning confirmed. Afterwards the notes, the five topics and the count
        // match the backup, and the alert has its alarm again.
        assertEquals(backup.getString(R.string.restore_successful), press(backup, R.string.restore, true));
        assertEquals(saved, notes());
        assertEquals(5, new TopicsStorageUtils(m_db).fetchAllTopicsList().size());
        assertEquals("5", shown(backup, R.id.event_count));
        assertTrue(alarmFor(alert));
    }

    private BackupActivity openBackupFromTheDrawer()
    {
        drawerItem(m_main, R.string.drawer_backup_local).performClick();
        Intent intent = shadowOf(m_main).getNextStartedActivity();
        return Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws IOException
    {
        try (FileWriter writer = new FileWriter(file))
        {
            writer.write(text);
        }
    }

    @Test
    public void aMissingBrokenOrNewerFileLeavesTheDataAsItWasAndAnOlderOneIsRestored() throws Exception
    {
        makeData();
        BackupActivity backup = openBackupFromTheDrawer();
        allowStorage(backup);
        assertEquals(backup.getString(R.string.all_data_saved_successfully), press(backup, R.string.backup, false));
        String good = read(m_file);
        addEvent(topic("Cycle"), 12, 0, System.currentTimeMillis(), "after the backup");
        List<String> current = notes();

        // Each failed restore below must leave the log exactly as current, including the Cycle
        // event added after the backup.
        assertTrue(m_file.delete());
        assertEquals(backup.getString(R.string.no_backup_file_found), press(backup, R.string.restore, true));
        assertEquals(current, notes());

        // Cuts the file 40 characters past the start of the "events" key, so the JSON is
        // incomplete.
        write(m_file, good.substring(0, good.indexOf("\"events\":") + 40));
        assertEquals(backup.getString(R.string.invalid_result, "JSON_VALIDATION"), press(backup, R.string.restore, true));
        assertEquals(current, notes());

        // Renaming the "data" key keeps the file valid JSON but fails validation.
        write(m_file, good.replace("\"data\":\"", "\"dat\":\""));
        assertEquals(backup.getString(R.string.invalid_result, "JSON_VALIDATION"), press(backup, R.string.restore, true));
        assertEquals(current, notes());

        // A version above the backup's own 4 is refused.
        write(m_file, good.replaceFirst("\"version\":4,", "\"version\":5,"));
        assertEquals(backup.getString(R.string.invalid_backup_file_version), press(backup, R.string.restore, true));
        assertEquals(current, notes());

        // Version 2 without the archived fields is accepted. The screen is opened again so it
        // reads the changed file, and it shows "unknown" for this format's count and date.
        write(m_file, good.replaceFirst("\"version\":4,", "\"version\":2,").replace(",\"archived\":false", ""));
        backup = openBackupFromTheDrawer();
        assertEquals("unknown", shown(backup, R.id.backup_event_count));
        assertEquals("unknown", shown(backup, R.id.date));
        assertEquals(backup.getString(R.string.restore_successful), press(backup, R.string.restore, true));
        // The restore replaced the log: the event added after the backup is gone and five notes
        // remain.
        assertFalse(notes().contains("Cycle:after the backup"));
        assertEquals(5, notes().size());
    }

    @Test
    public void backupRefusesAnEmptyLogAndAsksBeforeShrinkingALargerBackup() throws Exception
    {
        makeData();
        BackupActivity backup = openBackup();
        allowStorage(backup);
        assertEquals(backup.getString(R.string.all_data_saved_successfully), press(backup, R.string.backup, false));
        String five = read(m_file);

        EventsStorageUtils events = new EventsStorageUtils(m_db);
        Topic petrol = topic("Petrol");
        // Removing one Petrol event leaves four, fewer than the five in the file, so pressing
        // Backup raises a warning first.
        events.delete(events.fetchAllEventsByTopic(petrol.getId()).get(0), petrol);
        // press() is not used here because declining the warning ends the flow without any
        // progress dialog.
        button(backup.getWindow().getDecorView(), backup.getString(R.string.backup)).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("Current backup contains more events"));
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining leaves the five-event file and its counter untouched.
        assertEquals(five, read(m_file));
        assertEquals("5", shown(backup, R.id.backup_event_count));

        // Empties the log completely.
        for (Topic topic : new TopicsStorageUtils(m_db).fetchAllTopicsList())
        {
            for (Event event : events.fetchAllEventsByTopic(topic.getId()))
            {
                events.delete(event, topic);
            }
        }
        // With no events the app refuses with a toast and opens no dialog, and the file still
        // holds the earlier backup.
        int dialogs = ShadowDialog.getShownDialogs().size();
        button(backup.getWindow().getDecorView(), backup.getString(R.string.backup)).performClick();
        assertEquals("There are no events to backup", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(five, read(m_file));
    }

    /**
     * The midnight alarm that the app set at its start goes off: its broadcast starts the
     * scheduled service, which then handles the intent.
     */
    private void runMidnightJob()
    {
        AlarmManager alarms = (AlarmManager) m_main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm midnight = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
        {
            if ("didijobs://midnight".equals(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData())))
            {
                midnight = alarm;
            }
        }
        shadowOf(alarms).fireAlarm(midnight);
        // Running the main looper delivers the alarm's broadcast, which starts the service.
        ShadowLooper.idleMainLooper();
        Intent service;
        // Other services may have been started as well, so started intents are taken off in order
        // until one carries MIDNIGHT_JOBS_ALARM under "alarm-type".
        do
        {
            service = shadowOf(m_main.getApplication()).getNextStartedService();
        }
        while (service.getIntExtra("alarm-type", 0) != ScheduledService.MIDNIGHT_JOBS_ALARM);
        // The service is built and handleIntent is called directly, so the job runs on the test
        // thread.
        Robolectric.buildIntentService(ScheduledService.class, service).create().handleIntent();
    }

    @Test
    public void theMidnightJobWritesASilentBackupOnlyWithTheSettingOn() throws Exception
    {
        makeData();
        // With the setting as a fresh install leaves it, the job writes no file.
        runMidnightJob();
        ShadowLooper.idleMainLooper();
        assertFalse(m_file.exists());

        optionsMenu(m_main).performIdentifierAction(R.id.settings, 0);
        Intent intent = shadowOf(m_main).getNextStartedActivity();
        // Turns on the autobackup preference through the settings screen's own row.
        SettingsJobTest.tap(Robolectric.buildActivity(WhenDidIPreferencesActivity.class, intent).setup().get(), "autobackup");
        // These counts, taken before the second run, prove the backup shows no toast or dialog.
        int toasts = ShadowToast.shownToastCount();
        int dialogs = ShadowDialog.getShownDialogs().size();
        runMidnightJob();
        // Waits until the file exists and is non-empty. An eventcount of 5 and a trailing "}" show
        // a complete write of the five events.
        waitFor(() -> m_file.exists() && m_file.length() > 0);
        assertTrue(read(m_file).contains("\"eventcount\":5,"));
        assertTrue(read(m_file).trim().endsWith("}"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
