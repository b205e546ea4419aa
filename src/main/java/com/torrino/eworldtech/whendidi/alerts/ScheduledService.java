/*
 * Runs alarm work on the IntentService worker thread, choosing the job from the intent's
 * "alarm-type" extra. A midnight job re-arms itself for the next night, rebuilds all alert alarms,
 * refreshes the widgets and may run a backup. A topic alarm loads the alert named by the intent
 * action, shows a notification and/or speaks, then reschedules that topic's alerts. Database
 * access goes through one lazily created DatabaseAccessor shared by these handlers, while the
 * static helpers build the notification tap intent and arm the midnight alarm for callers outside
 * the service.
 */
package com.torrino.eworldtech.whendidi.alerts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.backup.Autobackup;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.DatabaseAccessor;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.SpeechProcessor;
import com.torrino.eworldtech.whendidi.widget.AddWidgetEventActivity;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

// An {@link IntentService} subclass for handling asynchronous task requests in
// a service on a separate handler thread.
public class ScheduledService extends IntentService {
    /**
     * These are values of the "alarm-type" extra that onHandleIntent dispatches on, and any other
     * value, including the default 0, is ignored.
     */
    public static final int TOPIC_ALARM = 100;
    public static final int REFRESH_ALARMS = 200;
    public static final int AUTOBACKUP_ALARM = 300;
    public static final int MIDNIGHT_JOBS_ALARM = 1000;
    public static final int REFRESH_ALARMS_DIRECT = 205;
    
    private WhenDidIDatabaseAdapter m_dbAdapter;
    /**
     * Created on first use by getDBAdapter and reused for the life of the service instance.
     */
    DatabaseAccessor m_dbAccessor = null;

    public ScheduledService() {
        super("WhenDidi Alarm");
    }
    /**
     * Synchronized so two threads cannot both see null and build separate accessors.
     */
    public synchronized WhenDidIDatabaseAdapter getDBAdapter() {
        if (m_dbAccessor == null) {
            m_dbAccessor= new DatabaseAccessor(this);
        }
        WhenDidIDatabaseAdapter result = this.m_dbAccessor.getDBAdapter();
        return result;           
    }

  
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return ;
        }
        int alarmType = intent.getIntExtra("alarm-type", 0);
        // Only the midnight and topic paths call completeWakefulIntent, while both refresh values
        // just rebuild the alarms and return.
        if (alarmType == MIDNIGHT_JOBS_ALARM) {
            handleMidnightJobs(intent);
            AlertWakefulReceiver.completeWakefulIntent(intent);
        } else if (alarmType == TOPIC_ALARM) {
            handleTopicAlarm(intent);
            AlertWakefulReceiver.completeWakefulIntent(intent);
        } else if (alarmType == REFRESH_ALARMS || alarmType == REFRESH_ALARMS_DIRECT) {
            refreshAlarms();
        }
    }

    private void handleMidnightJobs(Intent intent) {
        // Arms the next midnight alarm first, so tomorrow's run is set even if a later step
        // throws.
        scheduleMidnight(this);
        refreshAlarms();
        resetWidgets();
    	handleAutobackup(intent);
    }

    private void resetWidgets() {
    	MainWidgetProvider.broadCastUpdateAll(getApplicationContext());
	}
	/**
	 * Runs a backup only when autobackup is enabled, passing the same intent along.
	 */
	private void handleAutobackup(Intent intent) {
		Autobackup autobackup = new Autobackup(this);
		if (autobackup.doAutoBackupEnabled()) {
			autobackup.performBackup(intent);
		}
	}
	private void refreshAlarms() {
        WhenDidIDatabaseAdapter dbAdapter = getDBAdapter();
        EventsStorageUtils eventsStorageUtils = new EventsStorageUtils(dbAdapter);
        AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(dbAdapter);
        try {
            // Any exception is logged and swallowed, so a scheduling failure does not propagate
            // out of onHandleIntent.
            AlertUtils.scheduleAllAlerts(this, alertsStorageUtils, eventsStorageUtils);
        } catch (Exception e) {
            Logger.logError("ScheduledService.refreshAlarms() Unable to refresh alarms",e);
        }
    }
    private void handleTopicAlarm(Intent intent) {
        String action = intent.getAction();
        // The intent action carries the alert id as a decimal string, and a null or non-numeric
        // action makes parseLong throw NumberFormatException.
        long alertId = Long.parseLong(action);
        long timems = intent.getLongExtra("alarm-time", 0L);
        WhenDidIDatabaseAdapter dbAdapter = getDBAdapter();
        AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(dbAdapter);
        
        TopicAlert topicAlert = alertsStorageUtils.fetchAlertById(alertId);
        // When the alert is missing, nothing is shown, spoken or rescheduled.
        if (topicAlert == null) {
            Logger.logError("ScheduledService.handleTopicAlarm() Cannot find alert for alert id = " + alertId);
            return ;
        }
        AlertNotification notification = topicAlert.getNotification();
        if (notification.doNotification()) {
            raiseNotification(topicAlert, timems);
        }
        if (notification.doSpeech()) {
            // The default phrase is the topic name followed by "Due", so a topic named "Water
            // plants" gives "Water plants Due". A non-empty custom speech text replaces it.
            String speak_phrase = String.format("%s Due", topicAlert.getTopicName());
            String speechText = notification.getSpeechText();
            if (speechText != null && speechText.length() > 0) {
                speak_phrase = speechText;
            }
            SpeechProcessor.INSTANCE.speak(getApplicationContext(),1, speak_phrase);
        }
        // Recomputes the alarms for this alert's topic after the alert has fired.
        AlertUtils.scheduleTopicAlerts(this, topicAlert.getTopicId(), alertsStorageUtils, new EventsStorageUtils(dbAdapter));
    }
    private void raiseNotification(TopicAlert topicAlert, long timems) {
        AlertNotification notification = topicAlert.getNotification();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Lights are always on, and vibration and sound are added on top as flags.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (notification.useVibration()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (notification.useSound()) {
            Uri customAlarm = notification.getRingtoneUri();
            // A custom ringtone is used only when ringtones are enabled and a URI exists.
            // Otherwise the default sound flag is added instead.
            if (notification.useRingtone() && customAlarm != null) {
                builder.setSound(customAlarm);
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
        }
        
        long topicId = topicAlert.getTopicId();
        PendingIntent contentIntent = createAddPendingIntent(this, topicId);

        builder.setAutoCancel(true).setDefaults(defaults).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);
        String title = topicAlert.getTitle();
        if (title == null) { 
            title = topicAlert.getTopicName(); 
        }
        String desc = topicAlert.getDescription();
        if (desc == null) {
            desc = AlertUtils.createDescription(topicAlert);
        }
        builder.setContentText(desc).setContentTitle(title).setSmallIcon(R.drawable.ic_action_alarm).setTicker(title + " todo");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the alert id cast to int, so a later firing of the same alert
        // replaces the earlier notification instead of stacking.
        nm.notify((int)topicAlert.getId(), builder.build());        
    }
    public static PendingIntent createAddPendingIntent(Context context,long topicId) {
        Intent intent = new Intent(context.getApplicationContext(), AddWidgetEventActivity.class);
        intent.putExtra("topicid", topicId);
        
        // NEW_TASK is required to start an activity from a non-activity context, and
        // EXCLUDE_FROM_RECENTS keeps the launched activity out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        // The request code is the topic id cast to int, so each topic gets a distinct
        // PendingIntent, and FLAG_ONE_SHOT lets that PendingIntent be used only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context,(int) topicId,intent,PendingIntent.FLAG_ONE_SHOT);
        return contentIntent;
    }

    public static void scheduleMidnight(Context context) {
        Intent intent = new Intent(context, AlertWakefulReceiver.class);
        //NOTE: We need to set a different uri for the data, because when you set same uri and 
                // the action also same, then pendingIntent will be same, and cancel doesn't work.
        intent.putExtra("alarm-type",MIDNIGHT_JOBS_ALARM);
        intent.setData(Uri.parse("didijobs://midnight"));
            
        // Request code 0 and the fixed data URI give the same PendingIntent on every call. This
        // lets cancel remove the alarm armed earlier, so only one midnight alarm stays pending.
        PendingIntent pintent = PendingIntent.getBroadcast(context,0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            
        alarmManager.cancel(pintent); 
        
        long midnightms = DateUtils.getMidnightTimeMs();
        midnightms += (10*1000);  // 10 seconds after midnight
            
        // RTC_WAKEUP fires at wall-clock time and wakes the device. For example, a midnight value
        // of 86,400,000 ms arms the alarm at 86,410,000 ms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, midnightms, pintent);
    
    }
}
