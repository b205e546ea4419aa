/*
 * Drives the home-screen widgets that each show one topic's latest event, optional quantity and
 * price totals, and three tap targets. The framework callbacks onUpdate, onAppWidgetOptionsChanged
 * and onReceive all follow the same sequence. Each loads the widget's stored SimpleWidgetModel by
 * id and opens the database adapter. It then picks a layout with getRemoteViews, fills it with
 * updateWidgetText (which calls setStatsText), attaches clicks with setWidgetIntents, and pushes
 * the result to AppWidgetManager. Other code refreshes widgets through broadCastUpdate or
 * broadCastUpdateAll, which send a custom action back to this provider so onReceive redraws each
 * matching widget; onDeleted and onDisabled remove stored models.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.Config;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.DatabaseAccessor;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.AppShortCutCreator;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.StatsUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no instance fields, so every callback rebuilds its state from the stored per-widget models
 * and the database.
 */
public class MainWidgetProvider extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// One adapter is obtained before the loop and shared by every widget id the framework
		// passes in.
		DatabaseAccessor dba = new DatabaseAccessor(context);
		WhenDidIDatabaseAdapter dbAdapter = dba.getDBAdapter();

		//For every widget associated with this provider, update the text in the widget
		//from the underlying data
		for (int appWidgetId : appWidgetIds){
			
			// The model carries the per-widget settings read later: topic id, transparency,
			// days-since versus date display, and which stats periods to show. A null result means
			// nothing was saved for this id, so the widget is left untouched and only an error is
			// logged.
			SimpleWidgetModel model = SimpleWidgetModel.retrieveModel(context, appWidgetId);
			
			if(model != null){

				appWidgetManager.getAppWidgetInfo(appWidgetId);
				
				// The layout must be chosen before text and intents are applied, because both
				// write into this same RemoteViews object, which then replaces the widget's
				// previous content as a whole.
				RemoteViews views = getRemoteViews(context, appWidgetManager, appWidgetId);
				updateWidgetText(views, context, model, dbAdapter);
				
				setWidgetIntents(views, context, model, appWidgetId);

				// Tell the AppWidgetManager to perform an update on the current app widget
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
			else{
				Logger.logError("MainWidgetProvider.onUpdate() No prefs found for widget id=["+appWidgetId+"]");
				
			}

			
             }    
	}
	
	/**
	 * This method sets all the intents for the widget
	 * Used by onUpdate, onAppWidgetOptionsChanged and onReceive
	 */
	static void setWidgetIntents(RemoteViews views, Context context, SimpleWidgetModel model, int appWidgetId) {
		// Each of the three view ids gets its own PendingIntent carrying the widget id and the
		// model's topic id, so every tap target knows which topic it acts on; the press area opens
		// AddWidgetEventActivity.
		PendingIntent pendingIntent = createAddPendingIntent(context, appWidgetId, model.getTopicId());
		views.setOnClickPendingIntent(R.id.press, pendingIntent);
		
		//Press on the topic name quick adds an event through the widget service
		PendingIntent quickAddPendingIntent = createQuickAddPendingIntent(context, appWidgetId, model.getTopicId());
		views.setOnClickPendingIntent(R.id.widget_topic, quickAddPendingIntent);
		
		//Press on text field
		//Opens an activity showing the events or the stats for the topic
		PendingIntent showEventPendingIntent = createShowEventsPendingIntent(context, appWidgetId, model.getTopicId());
		views.setOnClickPendingIntent(R.id.showevent, showEventPendingIntent);

	}
	
	/**
	 * Gets the correct layout, based on version and the widget's minimum width
	 */
	private RemoteViews getRemoteViews(Context context, AppWidgetManager widgetManager, int appWidgetId){

		RemoteViews views;
		
		// getAppWidgetOptions and OPTION_APPWIDGET_MIN_WIDTH exist only from API 16, so older
		// devices always get the 4x1 layout.
		if (android.os.Build.VERSION.SDK_INT >= 16) {

			Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);
			int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			Logger.logDebug("MainWidgetProvider.getRemoteViews() OPTIONS minWidth = "+minWidth);
			// The reported width is rounded to the nearest 10 before the comparison, so a width
			// just under 320 still selects the wide layout. Example: 316 gives 31.6, rounded to
			// 32, times 10 is 320, so the 5x1 layout is used; 314 gives 310 and the 4x1 layout.
			long nearestMinWidth = Math.round(minWidth / 10.0) * 10;
			Logger.logDebug("MainWidgetProvider.getRemoteViews() nearestMinWidth = "+nearestMinWidth);
			
			if(nearestMinWidth >= 320){
				views = new RemoteViews(context.getPackageName(), R.layout.simplewidget_5_1);
			}
			else{
				views = new RemoteViews(context.getPackageName(), R.layout.simplewidget_4_1);
			}
			
		}
		else{
			views = new RemoteViews(context.getPackageName(), R.layout.simplewidget_4_1);
		}
		
		return views;
	}
		
	@TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions){
		
		// Runs when the host resizes the widget; because the layout in getRemoteViews depends on
		// the new width, the whole widget is rebuilt here. With no stored model the method does
		// nothing.
		SimpleWidgetModel model = SimpleWidgetModel.retrieveModel(context, appWidgetId);
		
		if(model != null){
			DatabaseAccessor dba = new DatabaseAccessor(context);
			WhenDidIDatabaseAdapter dbAdapter = dba.getDBAdapter();
			RemoteViews views = getRemoteViews(context, appWidgetManager, appWidgetId);
			updateWidgetText(views, context, model, dbAdapter);
			setWidgetIntents(views, context, model, appWidgetId);
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
			
			super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		}
	}
	
	private static int getCellsForSize(int size) {
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }

	/**
	 * Starts AddWidgetEventActivity for the widget's topic
	 */
	public static PendingIntent createAddPendingIntent(Context context, int appWidgetId, long topicId){
		
		// An explicit intent on the application context; FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps
		// the add screen out of the recent-apps list.
		Intent addIntent = new Intent(context.getApplicationContext(), AddWidgetEventActivity.class);
		addIntent.putExtra("widgetId", appWidgetId);
		addIntent.putExtra("topicid", topicId);
		addIntent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		//need to make intents unique, otherwise extras from other one
		//always get used...
		Uri uri = Uri.withAppendedPath(Uri.parse("wigid://widget/id/"), String.valueOf(appWidgetId));
		addIntent.setData(uri);
        
		// The request code is the widget id, and flags 0 mean any matching PendingIntent is reused
		// as it is rather than having its extras updated.
		return PendingIntent.getActivity(context, appWidgetId, addIntent, 0);
	}
	
	/**
	 * Starts the widget service to quick add an event to the widget's topic
	 */
	public static PendingIntent createQuickAddPendingIntent(Context context, int appWidgetId, long topicId){
		
		Intent createEventIntent = new Intent(context.getApplicationContext(), Config.WIDGET_SERVICE_CLASS);
		createEventIntent.putExtra("widgetId", appWidgetId);
		createEventIntent.putExtra("topicid", topicId);
		// The same value is sent both as the service-type extra and as the action string, so the
		// receiving service can read it either way.
		createEventIntent.putExtra(ActivityConstants.WIDGET_SERVICE_TYPE, 100);
		
		//need to make intents unique, otherwise extras from other one
		//always get used...
		Uri uri = Uri.withAppendedPath(Uri.parse("wigid://widgetaq/id/"), String.valueOf(appWidgetId));
		// The "widgetaq" host differs from the add and show-events hosts, so the three intents of
		// one widget never match each other.
		createEventIntent.setData(uri);
		createEventIntent.setAction(String.valueOf(100));
		
		// The request code is 0 for every widget here, so only the per-widget data URI keeps these
		// PendingIntents distinct.
		return PendingIntent.getService(context, 0, createEventIntent, 0);
	}

	
	/**
	 * Builds the tap target for the last-event text area. The preference is read when the widget
	 * is drawn, so a change takes effect only at that widget's next refresh.
	 */
	public static PendingIntent createShowEventsPendingIntent(Context context, int appWidgetId, long topicId){
		Intent intent;
		
		//Preference decides whether to show the events list or the stats for the topic
		
		Preferences prefs = new Preferences(context.getApplicationContext());
		
		if(prefs.widgetShowEventsList()){
			intent = new Intent(context.getApplicationContext(), WidgetManageEventsActivity.class);
		}
		else{
			intent = new Intent(context.getApplicationContext(), WidgetShowStatsActivity.class);
		}
		
		intent.putExtra("widgetId", appWidgetId);
		intent.putExtra("topicid", topicId);

		intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		//need to make intents unique, otherwise extras from other one
		//always get used...
		Uri uri = Uri.withAppendedPath(Uri.parse("wigid://widgetse/id/"), String.valueOf(appWidgetId));
		// The "widgetse" host keeps this intent distinct from the add intent of the same widget,
		// which also targets an activity with the same request code.
		intent.setData(uri);
		return PendingIntent.getActivity(context, appWidgetId, intent, 0);
	}

    @Override
    public void onDisabled(Context context) {
          super.onDisabled(context);
          // onDisabled runs when the last widget of this provider is removed, so every stored
          // model is dropped in one call.
          SimpleWidgetModel.clearAllPreferences(context); 
    }
    
    /*
     * Removes the stored preferences of each deleted widget
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
          super.onDeleted(context, appWidgetIds);
          for (int appWidgetId : appWidgetIds) {

        	  // Only ids with a stored model have preferences to remove; ids without one are
        	  // skipped.
        	  SimpleWidgetModel model = SimpleWidgetModel.retrieveModel(context, appWidgetId);
        	  
        	  if(model != null){
        		  model.removePrefsForModel(context);
        	  }
        	  
          }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        
        // Standard widget broadcasts are handled by super; this method adds handling for the two
        // custom actions, of which "ACTION_WIDGET_UPDATE_FROM_ACTIVITY" is the one sent by
        // broadCastUpdate and broadCastUpdateAll.
        String action = intent.getAction();
        
        //Update the widget when an event has been added from a widget or activity
        if(action.equals("ACTION_WIDGET_UPDATE_FROM_WIDGET") || action.equals("ACTION_WIDGET_UPDATE_FROM_ACTIVITY") ){
        	
        	if(action.equals(Intent.ACTION_SCREEN_ON)){
        		broadCastUpdateAll(context);
        		return;
        	}
        	
    		// Broadcasts from broadCastUpdate carry no data URI, so the id comes from the
    		// "widgetId" extra; 0 means no id was found.
    		int widgetId = getWidgetId(intent);
    		
    		if(widgetId == 0){
    			Logger.logWarning("MainWidgetProvider.onReceive() invalid widget id = ["+widgetId+"], returning");
    			return;
    		}
    		
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		// A missing model only logs a warning, and the widget keeps whatever it last
    		// displayed.
    		SimpleWidgetModel model = SimpleWidgetModel.retrieveModel(context, widgetId);

    		if(model == null){
    			Logger.logWarning("MainWidgetProvider.onReceive() No model found for widgetId="+widgetId);
    		}
    		else{
	    		// Uses the same build sequence as onUpdate: layout, text, intents, then
	    		// updateAppWidget.
	    		DatabaseAccessor dba = new DatabaseAccessor(context.getApplicationContext());
	    		WhenDidIDatabaseAdapter dbAdapter = dba.getDBAdapter();

	    		RemoteViews views = getRemoteViews(context, appWidgetManager, widgetId);
	    		updateWidgetText(views, context, model, dbAdapter);
				setWidgetIntents(views, context, model, widgetId);
	    		// Tell the AppWidgetManager to perform an update on the current app widget
	    		appWidgetManager.updateAppWidget(widgetId, views);
    		}
		}
    	
    }
    

	public static int getWidgetId(Intent intent) {
		int widgetId = 0;
    	//The widget id is the last segment of the data set on each PendingIntent
		Uri data = intent.getData();
		
		if(data != null){
			String id = data.getLastPathSegment();
			widgetId = Integer.parseInt(id);
		}

    	if(widgetId == 0){
    		widgetId = intent.getIntExtra("widgetId", 0);
    	}
		return widgetId;
	}

	/**
	 * Writes every text field for one topic into the given views and returns the same object. A
	 * missing topic shows "Topic Deleted" and "No Events". A topic with no events shows its name
	 * and "No Events". Otherwise quantity or price, stats lines and the time of the last event are
	 * filled in.
	 */
	public static RemoteViews updateWidgetText(RemoteViews views, Context context, SimpleWidgetModel model, WhenDidIDatabaseAdapter dbAdapter ) {

		EventsStorageUtils eventsStorage = new EventsStorageUtils(dbAdapter);
		TopicsStorageUtils topicsStorage = new TopicsStorageUtils(dbAdapter);
		
		// The background is changed only when transparency is on; otherwise the layout's own
		// background stays.
		if(model.isTransparent()){
			views.setInt(R.id.widget_layout, "setBackgroundResource", android.R.color.transparent);
		}
		
		long topicId = model.getTopicId();
		Topic aTopic = topicsStorage.fetchTopicById(topicId);
		
		if(aTopic == null){
			views.setTextViewText(R.id.lastupdate_date, "No Events");
			views.setTextViewText(R.id.widget_topic, "Topic Deleted");
		}
		else{
			
			String topicString = aTopic.getName();
			
			// Example: a 25-character name becomes its first 20 characters plus "...", 23
			// characters in all; names of 20 characters or fewer are shown whole.
			if(topicString.length() > 20){
				topicString = topicString.substring(0, 20)+"...";
			}
			
			views.setTextViewText(R.id.widget_topic, topicString);
			
			Event lastEvent = eventsStorage.lastTopicEvent(topicId);
			
			if(lastEvent == null){
				views.setTextViewText(R.id.lastupdate_date, "No Events");
				
			}
			else{

				// The measurement stays null for PRICE-only topics. setStatsText formats
				// quantities only for QUANTITY and PRICE_AND_QUANTITY topics, the same types that
				// load the measurement here.
				Measurement measurement = null;
				
				//see if we need to calc the string
				String quantityOrPrice = "";
				
				if(aTopic.getTopicType() == TopicType.QUANTITY || aTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY){
					MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(dbAdapter);

					measurement = measurementStorageUtils.fetchById(aTopic.getMeasurementId());
	
					// The last event's raw quantity is converted for display through the topic's
					// measurement unit.
					quantityOrPrice = MeasurementConverter.forDisplay(measurement, lastEvent.getQuantity());
				}
				
				if(aTopic.getTopicType() == TopicType.PRICE || aTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY){
					/*
					 * NumberFormat.getCurrencyInstance() gets currency
					 * instance for the current default locale.
					 */
					NumberFormat nf = NumberFormat.getCurrencyInstance();

					// For PRICE_AND_QUANTITY topics the price follows the quantity after one
					// space; for PRICE topics the string is the price alone.
					if(quantityOrPrice.length() > 0){
						quantityOrPrice = quantityOrPrice + " ";
					}

					quantityOrPrice = quantityOrPrice + nf.format(lastEvent.getPrice());
				}
				
				// The combined text is parsed as HTML, so any markup it contains is rendered as
				// styling rather than shown as text.
				Spanned formattedString = Html.fromHtml(quantityOrPrice);
				views.setTextViewText(R.id.lastupdate_quantity_price, formattedString );
				
				//Now set stats strings in here as well if we have stats
				setStatsText(aTopic, model, measurement, dbAdapter, views);
				
				// Days-since mode writes the count over two lines. Any result below 1 shows "0",
				// including a negative one from an event timed later than now.
				if(model.displayDaysSince()){
					long now = System.currentTimeMillis();
					long then = lastEvent.getTimeMs();
					int daysSince = DateUtils.daysElapsed(now,  then).getActualDays();
					
					if(daysSince < 1){
						views.setTextViewText(R.id.lastupdate_date, "0\ndays ago");
					}
					else{
						views.setTextViewText(R.id.lastupdate_date, daysSince+"\ndays ago");
					}

				}
				else{

					// Otherwise the event time is shown as a medium date above a time, using
					// formats held by the application object; the cast requires the application
					// context to be a WhenDidIApplication.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(lastEvent.getTimeMs());
					
					WhenDidIApplication whendidiApp = (WhenDidIApplication) context.getApplicationContext();
					DateFormat dFormat = whendidiApp.getMediumDateFormat();
					DateFormat tFormat = whendidiApp.getTimeFormat();

					String dateString = dFormat.format(cal.getTime())+
							"\n"+ 
							tFormat.format(cal.getTime());

					views.setTextViewText(R.id.lastupdate_date, dateString);
				}

			}
		}

		return views;
	}
	
	/**
	 * Builds the 4x1 layout and fills it with the topic's latest data
	 */
	public static RemoteViews updateWidgetText(Context context, SimpleWidgetModel model, WhenDidIDatabaseAdapter dbAdapter) {
		// Runs the same steps as the four-argument overload but always builds a fresh 4x1 layout,
		// so the width-based choice in getRemoteViews does not apply to callers of this form.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simplewidget_4_1);
		
		EventsStorageUtils eventsStorage = new EventsStorageUtils(dbAdapter);
		TopicsStorageUtils topicsStorage = new TopicsStorageUtils(dbAdapter);
		
		if(model.isTransparent()){
			views.setInt(R.id.widget_layout, "setBackgroundResource", android.R.color.transparent);
		}
		
		long topicId = model.getTopicId();
		Topic aTopic = topicsStorage.fetchTopicById(topicId);
		
		if(aTopic == null){
			views.setTextViewText(R.id.lastupdate_date, "No Events");
			views.setTextViewText(R.id.widget_topic, "Topic Deleted");
		}
		else{
			
			String topicString = aTopic.getName();
			
			if(topicString.length() > 20){
				topicString = topicString.substring(0, 20)+"...";
			}
			
			views.setTextViewText(R.id.widget_topic, topicString);
			
			Event lastEvent = eventsStorage.lastTopicEvent(topicId);
			
			if(lastEvent == null){
				views.setTextViewText(R.id.lastupdate_date, "No Events");
				
			}
			else{

				Measurement measurement = null;
				
				//see if we need to calc the string
				String quantityOrPrice = "";
				
				if(aTopic.getTopicType() == TopicType.QUANTITY || aTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY){
					MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(dbAdapter);

					measurement = measurementStorageUtils.fetchById(aTopic.getMeasurementId());
	
					quantityOrPrice = MeasurementConverter.forDisplay(measurement, lastEvent.getQuantity());
				}
				
				if(aTopic.getTopicType() == TopicType.PRICE || aTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY){
					/*
					 * NumberFormat.getCurrencyInstance() gets currency
					 * instance for the current default locale.
					 */
					NumberFormat nf = NumberFormat.getCurrencyInstance();

					if(quantityOrPrice.length() > 0){
						quantityOrPrice = quantityOrPrice + " ";
					}

					quantityOrPrice = quantityOrPrice + nf.format(lastEvent.getPrice());
				}
				
				Spanned formattedString = Html.fromHtml(quantityOrPrice);
				views.setTextViewText(R.id.lastupdate_quantity_price, formattedString );
				
				//Now set stats strings in here as well if we have stats
				setStatsText(aTopic, model, measurement, dbAdapter, views);
				
				if(model.displayDaysSince()){
					long now = System.currentTimeMillis();
					long then = lastEvent.getTimeMs();
					int daysSince = DateUtils.daysElapsed(now,  then).getActualDays();
					
					if(daysSince < 1){
						views.setTextViewText(R.id.lastupdate_date, "0\ndays ago");
					}
					else{
						views.setTextViewText(R.id.lastupdate_date, daysSince+"\ndays ago");
					}

				}
				else{

					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(lastEvent.getTimeMs());
					
					WhenDidIApplication whendidiApp = (WhenDidIApplication) context.getApplicationContext();
					DateFormat dFormat = whendidiApp.getMediumDateFormat();
					DateFormat tFormat = whendidiApp.getTimeFormat();

					String dateString = dFormat.format(cal.getTime())+
							"\n"+ 
							tFormat.format(cal.getTime());

					views.setTextViewText(R.id.lastupdate_date, dateString);
				}

			}
		}

		return views;
	}
	
	/**
	 * Fills the quantity and price stats lines for the selected periods,
	 * using short labels when more than one period is shown
	 */
	private static void setStatsText(Topic topic, SimpleWidgetModel model, Measurement measurement, WhenDidIDatabaseAdapter dbAdapter, RemoteViews views){

		String statsQuantity = "";
		String statsPrice = "";
		
		StatsUtils statsUtils = new StatsUtils(dbAdapter);
		boolean hasQuantities = false;
		boolean hasPrices = false;
		
		if(topic.getTopicType() == TopicType.QUANTITY || topic.getTopicType() == TopicType.PRICE_AND_QUANTITY){
			hasQuantities = true;
		}
		
		if(topic.getTopicType() == TopicType.PRICE || topic.getTopicType() == TopicType.PRICE_AND_QUANTITY){
			hasPrices = true;
		}
		
		// The count sets the label style. With one period, full labels such as "Today: " are used;
		// with two or three, short ones ("D:", "W:", "M:") are used so the totals fit. Example:
		// today and month selected gives 2, and the quantity line becomes "D:<today> M:<month>".
		int numPeriodsToShow = 0;
		
		if(model.showStatsToday()){
			numPeriodsToShow++;
		}
		
		if(model.showStatsThisWeek()){
			numPeriodsToShow++;
		}
		
		if(model.showStatsThisMonth()){
			numPeriodsToShow++;
		}
		
		if(model.showStatsToday()){
			
			List<Event> eventListToday;
			Calendar cal = Calendar.getInstance();
			// Each period fetches its own event list for the current time, and that one list feeds
			// both the quantity and the price total.
			eventListToday = statsUtils.getEventsForDay(topic.getId(), cal);
			
			if(hasQuantities){

				long statsQuantityLong = statsUtils.calculateQuantityTotal(eventListToday );
				// The summed quantity is converted through the same measurement as the main
				// quantity text.
				String currentMonthStatsQuantity = MeasurementConverter.forDisplay(measurement, statsQuantityLong );

				if(numPeriodsToShow < 2){
					statsQuantity = statsQuantity + "Today: "+currentMonthStatsQuantity;
				}
				else{
					statsQuantity = statsQuantity + "D:"+currentMonthStatsQuantity;
				}
			}
			
			if(hasPrices){

				double statsPriceDouble = statsUtils.calculatePriceTotal(eventListToday);
				// Currency formatting uses the default locale each time it is called.
				String currentMonthStatsPrice = NumberFormat.getCurrencyInstance().format(statsPriceDouble);
				
				if(numPeriodsToShow < 2){
					statsPrice = statsPrice + "Today: "+currentMonthStatsPrice;
				}
				else{
					statsPrice = statsPrice + " D:"+currentMonthStatsPrice;
				}
				
			}
		}
		
		if(model.showStatsThisWeek()){

			List<Event> eventListThisWeek;
			Calendar cal = Calendar.getInstance();
			eventListThisWeek = statsUtils.getEventsForWeek(topic.getId(), cal);
			
			if(hasQuantities){

				long statsQuantityLong = statsUtils.calculateQuantityTotal(eventListThisWeek);
				String currentMonthStatsQuantity = MeasurementConverter.forDisplay(measurement, statsQuantityLong );

				if(numPeriodsToShow < 2){
					statsQuantity = statsQuantity + "Week: "+currentMonthStatsQuantity;
				}
				else{
					statsQuantity = statsQuantity + " W:"+currentMonthStatsQuantity;
				}
			}
			
			if(hasPrices){

				double statsPriceDouble = statsUtils.calculatePriceTotal(eventListThisWeek);
				String currentMonthStatsPrice = NumberFormat.getCurrencyInstance().format(statsPriceDouble);
				
				if(numPeriodsToShow < 2){
					statsPrice = statsPrice + "Week: "+currentMonthStatsPrice;
				}
				else{
					statsPrice = statsPrice + " W:"+currentMonthStatsPrice;
				}
				
			}
		}
		
		if(model.showStatsThisMonth()){

			List<Event> eventListThisMonth;
			Calendar cal = Calendar.getInstance();
			eventListThisMonth = statsUtils.getEventsForMonth(topic.getId(), cal);
			
			if(hasQuantities){

				long statsQuantityLong = statsUtils.calculateQuantityTotal(eventListThisMonth);
				String currentMonthStatsQuantity = MeasurementConverter.forDisplay(measurement, statsQuantityLong );

				if(numPeriodsToShow < 2){
					statsQuantity = statsQuantity + "Month: "+currentMonthStatsQuantity;
				}
				else{
					statsQuantity = statsQuantity + " M:"+currentMonthStatsQuantity;
				}
			}
			
			if(hasPrices){

				double statsPriceDouble = statsUtils.calculatePriceTotal(eventListThisMonth);
				String currentMonthStatsPrice = NumberFormat.getCurrencyInstance().format(statsPriceDouble);
				
				if(numPeriodsToShow < 2){
					statsPrice = statsPrice + "Month: "+currentMonthStatsPrice;
				}
				else{
					statsPrice = statsPrice + " M:"+currentMonthStatsPrice;
				}
				
			}
		}
		
		// A line is shown only when the topic has that kind of value and at least one period
		// produced text. Otherwise the view is set to GONE, which also hides a line left over from
		// a topic type with different values.
		if(hasQuantities && statsQuantity.length() > 0){
			views.setViewVisibility(R.id.stats_quantity, View.VISIBLE);
			views.setTextViewText(R.id.stats_quantity, statsQuantity);
		}
		else{
			views.setViewVisibility(R.id.stats_quantity, View.GONE);
		}
		
		if(hasPrices && statsPrice.length() > 0){
			views.setViewVisibility(R.id.stats_price, View.VISIBLE);
			views.setTextViewText(R.id.stats_price, statsPrice);
		}
		else{
			views.setViewVisibility(R.id.stats_price, View.GONE);
		}
		
	}

	/**
	 * Sends an update broadcast to every widget showing the given topic
	 * @param topicID
	 */
	public static void broadCastUpdate(Context hostContext, long topicID){

		// All widget ids of this provider are checked; only those whose stored model points at
		// topicID get a broadcast, and ids without a model are skipped.
		ComponentName thisWidget = new ComponentName(hostContext, MainWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(hostContext);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int appWidgetId : allWidgetIds) {
			SimpleWidgetModel curModel = SimpleWidgetModel.retrieveModel(hostContext, appWidgetId);

			if(curModel != null){				
				if(curModel.getTopicId() == topicID){

					// An explicit intent to this provider with the custom action, so onReceive
					// handles it. The id goes in an extra because no data URI is set.
					Intent widgetUpdateIntent = new Intent(hostContext.getApplicationContext(), MainWidgetProvider.class);
					widgetUpdateIntent.setAction("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
					widgetUpdateIntent.putExtra("widgetId", appWidgetId);
					widgetUpdateIntent.putExtra("topicid", topicID);

					hostContext.getApplicationContext().sendBroadcast(widgetUpdateIntent);
				}
			}
		}
		
		//Update our shortcuts as well
		AppShortCutCreator.updateShortCuts(hostContext);
	}
	
	/**
	 * Sends an update broadcast to every widget that has a topic
	 * @param hostContext
	 */
	public static void broadCastUpdateAll(Context hostContext){
		
		ComponentName thisWidget = new ComponentName(hostContext, MainWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(hostContext);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int appWidgetId : allWidgetIds) {
			SimpleWidgetModel curModel = SimpleWidgetModel.retrieveModel(hostContext, appWidgetId);

			if(curModel != null){				
				
				// Every id whose model has a non-negative topic id gets a broadcast, so each such
				// widget is redrawn by onReceive.
				if(curModel.getTopicId() >= 0){
					
					Intent widgetUpdateIntent = new Intent(hostContext.getApplicationContext(), MainWidgetProvider.class);
					widgetUpdateIntent.setAction("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
					widgetUpdateIntent.putExtra("widgetId", appWidgetId);
					widgetUpdateIntent.putExtra("topicid", curModel.getTopicId());

					hostContext.getApplicationContext().sendBroadcast(widgetUpdateIntent);
				}
			}
		}
		
	}
	
}
