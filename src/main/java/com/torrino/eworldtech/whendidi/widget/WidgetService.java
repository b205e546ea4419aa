/*
 * Runs widget actions on the IntentService worker thread. The intent's action string must parse to
 * an integer equal to QUICK_ADD_EVENT, and the user preference must allow quick adds, before
 * addEvent records an event for the topic id in the extras. addEvent stops once getEventCount
 * reports 31 or more. Otherwise it stamps a new event with the current time, copies price and
 * quantity from the topic's last event where the topic type uses them, stores it and asks
 * MainWidgetProvider to refresh. Toasts are posted through m_handler to reach the main thread.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.StorageException;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.util.Date;

public class WidgetService extends IntentService {
	public final static int QUICK_ADD_EVENT = 100;
	
	/**
	 * Created when the service object is constructed on the main thread, so posted Runnables run
	 * there rather than on the worker thread.
	 */
	protected Handler m_handler = new Handler();
	
	public WidgetService() {
		super("Whendidi Widget Service");
	}

	public WidgetService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String actionType = intent.getAction();
		int widgetActionType = -1;
		
		try {
			// The action must be a decimal number. Text such as "abc", or a null action, is logged
			// and ends handling.
			widgetActionType = Integer.parseInt(actionType);
		} catch ( NumberFormatException nfe ) {
			Logger.logError("Unable to read action type from ["+actionType+"]", nfe);
			return;
		}

		if ( widgetActionType != QUICK_ADD_EVENT ) {
			return;
		}

		Preferences prefs = new Preferences(getApplicationContext());
		if ( prefs.allowQuickAdds() ) {
			Bundle extras = intent.getExtras();
			// getLong gives 0 when "topicid" is missing from the extras.
			long topicId = extras.getLong("topicid");
			addEvent(topicId);
		}
	}

	protected void addEvent(final long topicId) {
		
		WhenDidIApplication application = (WhenDidIApplication)getApplication();
		WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();

		EventsStorageUtils eventsStorageUtils = new EventsStorageUtils(dbAdapter);
		int count = eventsStorageUtils.getEventCount();
		// Nothing is added once the count is 31 or more. For example, 30 events allow one more
		// add, while 31 block it and show a toast.
		if ( count >= 31 ) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					String msg= "Exceeded the number of events for lite version.";
					Toast toast = Toast.makeText(WidgetService.this, msg, Toast.LENGTH_SHORT);
					toast.show();
				}
			});
			
			return;
		}

		dbAdapter = ((WhenDidIApplication)getApplication()).getDBAdapter();
		EventsStorageUtils eventsStorage = new EventsStorageUtils(dbAdapter);
		TopicsStorageUtils topicStorageUtils = new TopicsStorageUtils(dbAdapter);
		Topic topic = topicStorageUtils.fetchTopicById(topicId);
		if ( topic == null ) {
			Logger.logWarning("WidgetService.addEvent() cannot fetch topic with topic id=["+topicId+"]");
		} else {
			Event event = new Event();
			event.setTopicId(topicId);
			event.setTimeMs(new Date().getTime());
			
			// The previous event for the topic supplies defaults, so a quick add repeats its price
			// and quantity. With no earlier event, each used value defaults to 0.0.
			Event lastTopicEvent = eventsStorage.lastTopicEvent(topicId);
			TopicType topicType = topic.getTopicType();
			
			// PRICE_AND_QUANTITY passes both checks and gets both values. Other types get neither
			// value set here.
			if ( topicType == TopicType.PRICE || topicType == TopicType.PRICE_AND_QUANTITY) {
				if ( lastTopicEvent != null ) {
					double price = lastTopicEvent.getPrice();
					event.setPrice(price);
				} else {
					event.setPrice(0.0);
				}
			}
			
			if ( topicType == TopicType.QUANTITY || topicType == TopicType.PRICE_AND_QUANTITY) {
				if ( lastTopicEvent != null ) {
					double quantity = lastTopicEvent.getQuantity();
					event.setQuantity(quantity);
				} else {
					event.setQuantity(0.0);
				}
			}
			
			try {
				eventsStorage.addEvent(event, topic);
				
				// The toast and widget refresh happen only after the store succeeds. A
				// StorageException skips both and is only logged.
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(WidgetService.this, R.string.successfully_added_event, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				
				MainWidgetProvider.broadCastUpdate(getApplicationContext(), topicId);
			} catch (StorageException se) {
				Logger.logError("WidgetService.addEvent() Cannot create event", se);
			}
		}
	}
}
