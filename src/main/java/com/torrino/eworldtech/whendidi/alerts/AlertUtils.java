/*
 * Coordinates alarm scheduling across topics and builds alert text for the UI. Scheduling cancels
 * the stored alerts of the affected topics first. Each qualifying alert then gets its next time
 * from TopicAlertTimeCalculator and goes to AlertSchedular.scheduleAlert, which skips past times.
 * The remaining helpers describe an alert's recurrence as a sentence, position an end-time
 * spinner, and fetch predefined end times through storage helpers built on the application's
 * database adapter.
 */
package com.torrino.eworldtech.whendidi.alerts;

import android.content.Context;
import android.widget.Spinner;

import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.activities.PredefinedEndTimesAdapter;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertUtils {
	
	public static void scheduleTopicAlerts(final Context context,
			final long topicId,
			final AlertsStorageUtils alertsStorageUtils,
			final EventsStorageUtils eventsStorageUtils) {
		// Only enabled alerts are rescheduled, and when the topic has none the method does nothing
		// at all.
		List<TopicAlert> topicEnabledAlertsList = alertsStorageUtils.fetchAllEnabledAlertsListByTopicId(topicId);
		if (topicEnabledAlertsList.size() != 0) {
			//
			// cancel any pending alarms for this topic.
			//
			cancelAllTopicAlerts(context, topicId, alertsStorageUtils);
			//
			// Now that the topic times have changed, generate the alerts with new time.
			//
			TopicAlertTimeCalculator calc = new TopicAlertTimeCalculator(
					context,
					alertsStorageUtils,  
					eventsStorageUtils); 
			// The current time is read again for each alert, and each alert's next time is
			// computed independently.
			for (TopicAlert alert : topicEnabledAlertsList) {
				long nextAlertTime = calc.nextAlertTime(alert, Calendar.getInstance());	
				AlertSchedular.scheduleAlert(context, alert, nextAlertTime);
			}
		}
	}
	
	public static void cancelAllTopicAlerts(final Context context,
			final long topicId,
			final AlertsStorageUtils alertsStorageUtils) {
		// Cancels every stored alert of the topic, whether enabled or not.
		List<TopicAlert> topicAlertsList = alertsStorageUtils.fetchAllAlertsListByTopicId(topicId);
		for(TopicAlert topicAlert : topicAlertsList) {
			AlertSchedular.cancelAlert(context, topicAlert);
		}
	}
        
	public static void scheduleAllAlerts(final Context context,
			final AlertsStorageUtils alertsStorageUtils,
            final EventsStorageUtils eventsStorageUtils) {
        // The topics to cancel come from all stored alerts, so a topic whose alerts are all
        // disabled is cleared too.
        List<TopicAlert> alertsList = alertsStorageUtils.fetchAllAlertsList();
        if (alertsList.size() != 0) {
            //
            // first cancel any pending alarms for all the topic alerts
            //
            Map<Long, List<TopicAlert>> map = alertsListToMap(alertsList);
            for (Long topicId : map.keySet()) {
                cancelAllTopicAlerts(context, topicId, alertsStorageUtils);
            }
            //
            // schedule the alerts that have notifications enabled.
            //
            List<TopicAlert> topicEnabledAlertsList = alertsStorageUtils
                    .fetchAllNotificationEnabledAlertsList();
            // Scheduling uses a separate query, for alerts with notifications enabled, and
            // regroups those alerts by topic.
            if (topicEnabledAlertsList.size() != 0) {
                map = alertsListToMap(topicEnabledAlertsList);
                for (Map.Entry<Long, List<TopicAlert>> entry : map.entrySet()) {
                    List<TopicAlert> topicAlertsList = entry.getValue();
                    //
                    // Now that the topic times have changed, generate the
                    // alerts with new time.
                    //
                    for (TopicAlert alert : topicAlertsList) {
                        // A fresh calculator is built and the current time is read again for every
                        // alert.
                        TopicAlertTimeCalculator calc = new TopicAlertTimeCalculator(
                                context, alertsStorageUtils,
                                eventsStorageUtils);
                        long nextAlertTimems = calc.nextAlertTime(alert,
                                Calendar.getInstance());
                        AlertSchedular.scheduleAlert(context, alert,
                                nextAlertTimems);
                    }
                }
            }
        }
	}
	
	/**
	 * Groups alerts by topic id and keeps list order within each topic; the HashMap gives no fixed
	 * order across topics. For alerts with topic ids 5, 7, 5, the map holds 5 with two alerts and
	 * 7 with one.
	 */
	private static Map<Long,List<TopicAlert>> alertsListToMap(List<TopicAlert> alertsList) {
		Map<Long,List<TopicAlert>> map = new HashMap<Long,List<TopicAlert>>();
		for(TopicAlert alert : alertsList) {
			List<TopicAlert> list = map.get(alert.getTopicId());
			if(list == null) {
				list = new ArrayList<TopicAlert>();
				map.put(alert.getTopicId(), list);
			}
			list.add(alert);
		}
		return map;
	}
		
	/**
	 * Builds the text from the common alert time and the recurrence type. With no common time, or
	 * with a type other than the four handled, it returns an empty string.
	 */
	public static String createDescription(final TopicAlert alert) {
		String description = "";
		RecurringInfo recurringInfo = alert.getRecurringInfo();
		String endTimes = "";
		
		AlertEndTime commonAlertTime = alert.getCommonAlertTime();
		if(commonAlertTime != null) {
		    // endTimes starts as the common time, which every branch prints except a daily one
		    // with several times.
		    endTimes += ConversionUtils.formatTimeHHMM(commonAlertTime.getEndTime()); 
            if(recurringInfo.getRecurringType() == RecurringType.DAILY) {
    			description += "Every day at ";
    			List<AlertEndTime> alertEndTimeList = recurringInfo.getAlertEndTimeList();
    			int totalAlerts = alertEndTimeList.size();
    			// A daily alert with end times 900, 1200 and 1800 gives "Every day at " followed
    			// by the three formatted times joined by ", ". A fifth or later time is not
    			// listed.
    			if(totalAlerts > 1) {
    			    // at most four times are listed
    			    if( totalAlerts > 4 ) 
    			        totalAlerts = 4;
    			    for(int i = 0; i < totalAlerts; i++) {
    				    AlertEndTime alertEndTime = alertEndTimeList.get(i);
    					endTimes = ConversionUtils.formatTimeHHMM(alertEndTime.getEndTime());
    					description += endTimes;
    					if(i < totalAlerts - 1) {
    						description += ", ";
    					}
    				}
    			} else {
    				description += endTimes;
    			}
    		} else if(recurringInfo.getRecurringType() == RecurringType.DAYS_AFTER_EVENT) {
    			// For a time after event of 3, this reads "3 days after last event at " followed
    			// by the common time.
    			description += recurringInfo.getTimeAfterEvent() + " days after last event at " + endTimes;
    		} else if(recurringInfo.getRecurringType() == RecurringType.WEEKLY) {
    			description = "Every week on ";
    			Map<DayOfWeek,List<AlertEndTime>> weeklyDaysEndTimesMap = recurringInfo.getWeeklyDaysEndTimesMap();
    			for(DayOfWeek day : weeklyDaysEndTimesMap.keySet()) {
    				description += DisplayUtils.capitalize(day.toString()) + ", ";
    			}
    			// Drops the trailing ", " left by the loop; the days appear in the map's iteration
    			// order.
    			description = description.substring(0, description.length()-2);
    			description += " at " + endTimes;
    		} else if(recurringInfo.getRecurringType() == RecurringType.MONTHLY) {
                description = "Every month on the dates ";
                for(int date : recurringInfo.getMonthlyDates()) {
                    description += date + ", ";
                }
                // Trims the ", " after the last date, so dates 1 and 15 give "Every month on the
                // dates 1, 15 at " followed by the time.
                description = description.substring(0, description.length()-2);
                description += " at " + endTimes;
            }
		}
		return description;
	}
	
	/**
	 * Does nothing if either argument is null, and the spinner's adapter must be a
	 * PredefinedEndTimesAdapter.
	 */
	public static void setEndTimeSpinnerPosition(Spinner endTimeSpinner, AlertEndTime alertEndTime) {
	    if((endTimeSpinner != null) && (alertEndTime != null)) {
	        PredefinedEndTimesAdapter endTimesAdapter = (PredefinedEndTimesAdapter)endTimeSpinner.getAdapter();
	        if(alertEndTime.usePredefined()) {
	            long currentId = alertEndTime.getPredefinedEndTimeId();
	            int pos = endTimesAdapter.getPositionForId(currentId);
	            // A negative position means the predefined id isn't in the adapter, so the code
	            // falls through to the user-time entry.
	            if(pos >= 0) {
	                endTimeSpinner.setSelection(pos, false);
	                return;
	            }
	        }
            // the last spinner entry holds the user defined time
            endTimesAdapter.setUserEndTimeHHMM(alertEndTime.getUserEndTimeHHMM());
	        int pos = endTimeSpinner.getCount() - 1;
	        endTimeSpinner.setSelection(pos, false);
	    }
	}
	
    public static List<PredefinedEndTime> getPredefinedEndTimesList(Context context) {
        AlertsStorageUtils storageUtils = getAlertsStorageUtils(context);
        List<PredefinedEndTime> predefinedEndTimeList = storageUtils.fetchAllPredefinedEndTimesList();
        return predefinedEndTimeList;
    }
    
    /**
     * Makes a new AlertsStorageUtils on every call over the application's shared database adapter,
     * and the application context must be a WhenDidIApplication.
     */
    public static AlertsStorageUtils getAlertsStorageUtils(Context context) {
        WhenDidIApplication app = (WhenDidIApplication)context.getApplicationContext();
        WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();
        AlertsStorageUtils utils = new AlertsStorageUtils(dbAdapter);
        return utils;
    }
}
