/*
 * Turns a TopicAlert and a time into an AlarmManager alarm that starts ScheduledService, and
 * cancels that alarm again. Each alert's intent carries the alert id in both its data URI and its
 * action, so alarms for different alerts don't replace one another. The class also builds refresh
 * intents, which share one fixed URI.
 */
package com.torrino.eworldtech.whendidi.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

public class AlertSchedular {
    
	public AlertSchedular() {
	}
	
	public static void scheduleAlert(Context context, 
							   TopicAlert alert,
							   long timems) {
	    // A time already in the past is dropped and no alarm is set.
	    if(! DateUtils.isInThePast(timems)) {
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = createAlarmIntent(context, alert, timems);
            // With FLAG_UPDATE_CURRENT, an existing PendingIntent for the same alert is reused
            // with the new extras, and set() then replaces its earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            ConversionUtils.formatDate(timems);
            ConversionUtils.formatTime(timems);
            
            mgr.set(AlarmManager.RTC_WAKEUP, timems, pendingIntent);
	    }
	}
	
	public static Intent createRefreshAlarmsIntent(Context context) {
        Intent intent = new Intent(context, ScheduledService.class);
        intent.putExtra("alarm-type", 200);
        intent.setData(Uri.parse("didirefresh://alarmrefresh"));
        intent.setAction(String.valueOf(200));
        return intent;
	}
	
    /**
     * Differs from createRefreshAlarmsIntent only in the alarm-type extra, and PendingIntent
     * matching ignores extras.
     */
    public static Intent createRefreshAlarmsNowIntent(Context context) {
        Intent intent = new Intent(context, ScheduledService.class);
        intent.putExtra("alarm-type", 205);
        intent.setData(Uri.parse("didirefresh://alarmrefresh"));
        intent.setAction(String.valueOf(200));
        return intent;
    }
    
	private static Intent createAlarmIntent(Context context, 
					 TopicAlert alert,
					 long timems) {
		Intent intent = new Intent(context, ScheduledService.class);
		intent.putExtra("alarm-type", 100);
		// A time of zero or less, such as the -1 from cancelAlert, adds no alarm-time extra.
		if(timems > 0) {
		    intent.putExtra("alarm-time", timems);
		}
		intent.setData(Uri.parse("didialert://" + alert.getId()));
        intent.setAction(String.valueOf(alert.getId()));
		return intent;
	}
	
	public static void cancelAlert(Context context, TopicAlert alert) {
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Extras play no part in PendingIntent matching, so this -1 intent still matches the one
		// used to schedule the alert.
		Intent alarmIntent = createAlarmIntent(context, alert, -1);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
		mgr.cancel(pendingIntent);
	}
}
