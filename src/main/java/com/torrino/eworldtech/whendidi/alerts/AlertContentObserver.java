/*
 * Keeps a topic's alarms in step with its events. Each add, delete or update callback for a topic
 * ends in scheduleTopicAlerts. That method builds storage helpers over the application's shared
 * database adapter and hands off to AlertUtils.scheduleTopicAlerts to reschedule that topic's
 * alarms.
 */
package com.torrino.eworldtech.whendidi.alerts;

import android.content.Context;

import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsChangeObserver;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

public class AlertContentObserver implements EventsChangeObserver {
	private Context m_context;

	public AlertContentObserver(final Context context)
	{
		m_context = context;
	}
	
	@Override
	public String getId() {
		// The fully qualified class name serves as the observer id, so every instance reports the
		// same id.
		return this.getClass().getName();
	}

	@Override
	public void onAddEvent(long topicId)
	{
		scheduleTopicAlerts(topicId);
	}
	
	@Override
	public void onDeleteEvent(long topicId)
	{
		scheduleTopicAlerts(topicId);
	}
	
	@Override
	public void onUpdateEvent(long topicId)
	{
		scheduleTopicAlerts(topicId);
	}

    private void scheduleTopicAlerts(long topicId) {
        // The application context must be a WhenDidIApplication, or this cast throws; fresh
        // storage helpers are built on every callback.
        WhenDidIApplication application = (WhenDidIApplication)m_context.getApplicationContext();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(dbAdapter);
        EventsStorageUtils eventsStorageUtils = new EventsStorageUtils(dbAdapter);
        AlertUtils.scheduleTopicAlerts(m_context, topicId, alertsStorageUtils, eventsStorageUtils);
    }
}
