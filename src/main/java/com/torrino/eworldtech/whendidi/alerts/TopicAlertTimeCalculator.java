/*
 * Works out when a topic's next reminder should fire, and the start of the day of its previous
 * one, from the alert's recurrence settings and the topic's recorded events. nextAlertTime looks
 * up the topic's latest event and passes its time to calculateNextAlertTime, which picks a daily,
 * weekly, monthly or days-after-event routine by recurrence type. Times of day are HHMM integers,
 * so 1830 means 18:30: to24hr turns a timestamp into one, and setTime writes one into a Calendar
 * with seconds set to zero. The date routines work on a copy of the passed-in Calendar and get
 * candidate dates from DateUtils.
 */
package com.torrino.eworldtech.whendidi.alerts;

import android.content.Context;

import com.torrino.eworldtech.whendidi.constants.DayOfWeek;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopicAlertTimeCalculator
{
	private Context          m_context;
	private AlertsStorageUtils m_alertStorage;
	private EventsStorageUtils m_eventStorageUtils;

	/**
	 * Predefined end times keyed by their id, with HHMM values, loaded once by init during
	 * construction; a duplicate id keeps the last entry read.
	 */
	private Map<Long, Integer> m_endtimesMap = new HashMap<Long, Integer>();

	/**
	 * Not callable from outside, so every instance is built through the public constructor and has
	 * its storage references and map set.
	 */
	private TopicAlertTimeCalculator()
	{
	}

	public TopicAlertTimeCalculator( Context context, AlertsStorageUtils alertStorageUtils, EventsStorageUtils eventStorageUtils )
	{
		m_context = context;
		m_alertStorage = alertStorageUtils;
		m_eventStorageUtils = eventStorageUtils;

		// Must come after the assignments above, because init reads through m_alertStorage.
		init();
	}

	private void init()
	{
		List<PredefinedEndTime> endTimesList = m_alertStorage.fetchAllPredefinedEndTimesList();
		for (PredefinedEndTime predefinedEndTime : endTimesList) {
			m_endtimesMap.put( predefinedEndTime.getId(), predefinedEndTime.getEndTimeHHMM() );
        }
	}

	/**
	 * @param currentAlert
	 * @param nowCal
	 * @return next alert time in ms
	 * 		   -1 if recurringType isn't defined or no alert could be scheduled
	 *         0 if the recurring type is unsupported
	 */
	  public long nextAlertTime( TopicAlert currentAlert, Calendar nowCal )
	  {
		  long topicId = currentAlert.getTopicId();
		  // Gives 0 when the topic has no event, which the weekly, monthly and days-after-event
		  // routines read as "no event yet".
		  long lastEventDateMs = retrieveLastEventDateMs( topicId );
		  
		  // The default branch there returns 0 for any other type, and a null type returns -1.
		  return calculateNextAlertTime( currentAlert, lastEventDateMs, nowCal );
	  }
	  
	  /**
	   * Calculating the previous alert start-date
	   * 
	   * @param alert
	   * @param now
	   * @return start of day of the previous alert date in ms
	   */
	  public long previousAlertStartOfDayDate( TopicAlert alert, Calendar now )
	  {
		 RecurringInfo recurringInfo = alert.getRecurringInfo();
		 RecurringType recurringType = recurringInfo.getRecurringType();
		  
		 long previousAlertDate = 0;
		 
		 Calendar nowCal = DateUtils.copy( now );
		 switch( recurringType )
		{
		
			case DAILY:
				// Daily: the previous occurrence is yesterday, truncated to its start.
				nowCal.add( Calendar.DAY_OF_MONTH, -1 );
				previousAlertDate = DateUtils.toStartOfDay( nowCal.getTimeInMillis() );
				break;
				
			case WEEKLY:
				Set<DayOfWeek> weeklyDays = recurringInfo.getWeeklyDaysEndTimesMap().keySet();
				previousAlertDate = DateUtils.calcPreviousDateFromDowSet( nowCal, weeklyDays );
				break;
				
			case MONTHLY:
				Set<Integer> monthlyDates = recurringInfo.getMonthlyDates();
				previousAlertDate = DateUtils.calcPreviousDateFromDatesSet( nowCal, monthlyDates );
				break;
				
			case DAYS_AFTER_EVENT:
				// Negated so the add below moves back; with 3 days on the 10th the result is the
				// start of the 7th.
				int daysBefore = recurringInfo.getTimeAfterEvent() * (-1);
				nowCal.add( Calendar.DAY_OF_MONTH, daysBefore );
				previousAlertDate = DateUtils.toStartOfDay( nowCal.getTimeInMillis() );
				break;
				
			default:
				// Any other type falls back to the start of today.
				previousAlertDate = DateUtils.toStartOfDay( nowCal.getTimeInMillis() );			  
				
		}
		 
		return previousAlertDate;
	  }
	  
	  private long retrieveLastEventDateMs( long topicId )
	  {
		  Event event = m_eventStorageUtils.lastTopicEvent( topicId );
		  // 0 stands for "no event" in the calculations below.
		  return event==null?0:event.getTimeMs();
	  }
	  
	  @SuppressWarnings("unused")
	  private List<Event> retrieveEventsToday( long topicId, Calendar nowCal )
	  {
		  List<Event> eventList = m_eventStorageUtils.fetchTopicEventsForDay( topicId, nowCal );
		  
		  return eventList;
	  }
	  
	  private long calculateNextAlertTime( TopicAlert alert, long eventDate, Calendar now )
	  {
		  RecurringInfo recurringInfo = alert.getRecurringInfo();
		  
		  RecurringType recurringType = recurringInfo.getRecurringType();
		  if( recurringType == null )
		  {
			  Logger.logError("TopicAlertTimeCalculator.calculateNextAlertTime() recurringType == null" );
			  return -1;
		  }
		  
		  long nextAlertTime = 0;
		  
		  Calendar nowCal = DateUtils.copy( now );
		  
		  switch( recurringType )
		{
			case DAILY:
				// Daily alerts depend on how many events were logged today, not on the last event
				// date.
				List<Event> eventsTodayList = m_eventStorageUtils.fetchTopicEventsForDay( alert.getTopicId(), nowCal );
				nextAlertTime = nextDailyOccurrence( recurringInfo, eventsTodayList, nowCal );
				break;

			case WEEKLY:
				nextAlertTime = nextWeeklyOccurrence( recurringInfo, eventDate, nowCal );
				break;
				
			case MONTHLY:
				nextAlertTime = nextMonthlyOccurrence( recurringInfo, eventDate, nowCal );
				break;
				
			case DAYS_AFTER_EVENT:
				nextAlertTime = nextDaysAfterEventOccurrence( recurringInfo, eventDate );
				break;
				
			default:
				break;
		}
		  
		  return nextAlertTime;
	  }
	  
	  /**
	   * 
	   * @param recurringInfo
	   * @param fromDate - last event date
	   * @return alert time in ms, -1 if there is no event
	   */
	  private long nextDaysAfterEventOccurrence( 
			  RecurringInfo recurringInfo, long fromDate )
	  {
		  // With no recorded event there is nothing to count from.
		  if( fromDate == 0 ) return -1;
		  
		  int daysAfter = recurringInfo.getTimeAfterEvent();
		  
		  Calendar toCal = Calendar.getInstance();
		  toCal.setTimeInMillis( fromDate );
		  
		  toCal.add(  Calendar.DAY_OF_MONTH, daysAfter );
		  
		  // Uses only the first end time; e.g. an event on the 5th at 14:20, 2 days after and end
		  // time 0930 give the 7th at 09:30:00.
		  final long actualEndTime = recurringInfo.firstAlertEndTime().getEndTime();

		  // Split of HHMM: 930 becomes hour 9, minute 30.
		  int nextHours = (int) (actualEndTime / 100);
		  int nextMinutes = (int) (actualEndTime % 100);

		  toCal.set( Calendar.HOUR_OF_DAY, nextHours );
		  toCal.set( Calendar.MINUTE, nextMinutes );
		  toCal.set( Calendar.SECOND, 0 );
		  
		  return toCal.getTimeInMillis();
	  }

	  private long nextMonthlyOccurrence( RecurringInfo recurringInfo, long fromDateMs, Calendar now )
	  {
		  // An empty or missing date set means nothing can be scheduled.
		  if( recurringInfo.getMonthlyDates()==null || recurringInfo.getMonthlyDates().size() == 0 )
			  return -1;
		  
		  Map<Integer, AlertEndTime> monthlyEndTimesMap = recurringInfo.getMonthlyEndTimes();
		  Calendar nextCal = DateUtils.copy( now );
		  nextCal.setTimeInMillis( now.getTimeInMillis() );
		  
		  final Set<Integer> datesSet = monthlyEndTimesMap.keySet();
		  // Without an event the alert simply goes to the next configured date.
		  if( fromDateMs <= 0 )
		  {
			  // No event has been recorded in that topic;
			  long nextMs = DateUtils.calcNextDateFromDatesSet( now, datesSet );
			  nextCal.setTimeInMillis( nextMs );
			  
			  // A day with no end-time entry gets 0, so the alert falls at midnight.
			  int actualEndTime = getEndTimeFromDatesMap(nextCal, monthlyEndTimesMap);
			  setTime(nextCal, actualEndTime);
			  return nextCal.getTimeInMillis();
		  }

		  long fromDayMs = DateUtils.toStartOfDay( fromDateMs );
		  
		  long nextMs = DateUtils.calcNextDateFromDatesSet( nextCal, datesSet );
		  long previousMs = DateUtils.calcPreviousDateFromDatesSet( nextCal, datesSet );
		  
		  // If the last event came before the most recent configured date, that occurrence was
		  // missed and the alert is placed on it, even though it is in the past; e.g. dates {1,
		  // 15}, now the 20th, last event the 10th gives the 15th. An event on or after that date
		  // sends it to the next configured date.
		  if( fromDayMs < previousMs )
		  {
			  nextCal.setTimeInMillis( previousMs );
		  }
		  else
			  nextCal.setTimeInMillis( nextMs );
			  

		  int actualEndTime = getEndTimeFromDatesMap(nextCal, monthlyEndTimesMap);
		  setTime( nextCal, actualEndTime );
		  
		  return nextCal.getTimeInMillis();
	  }
	  
	  private int getEndTimeFromDatesMap( Calendar cal, Map<Integer, AlertEndTime> monthlyDatesMap )
	  {
		  int date = cal.get( Calendar.DAY_OF_MONTH );
		  AlertEndTime alertEndTime = monthlyDatesMap.get( date );
	  
		  // 0 when the day of the month has no entry, which setTime turns into 00:00.
		  return alertEndTime == null ? 0 : alertEndTime.getEndTime();
	  }
	  
	  private int getEndTimeFromDaysMap( Calendar cal, Map<DayOfWeek, AlertEndTime> weekAlertEndTimeMap )
	  {
		DayOfWeek dow = DayOfWeek.fromCalendarDow( cal );
		AlertEndTime alertEndTime = weekAlertEndTimeMap.get( dow );
		
		// Same rule for weekdays: no entry gives 0, that is midnight.
		return alertEndTime == null ? 0 : alertEndTime.getEndTime();
	  }

	  /**
	   * 
	   * @param recurringInfo
	   * @param fromDateMs - last event date, if 0 - no event
	   * @return alert time in ms, -1 if no weekly days are configured
	   */
	  private long nextWeeklyOccurrence( RecurringInfo recurringInfo, long fromDateMs, Calendar now )
	  {
		  Map<DayOfWeek, AlertEndTime> weekAlertEndTimeMap = recurringInfo.getWeeklyDaysEndTimes();
		  if( weekAlertEndTimeMap == null || weekAlertEndTimeMap.size() == 0 )
			  return -1;
		  
		  final Set<DayOfWeek> weeklyDays = weekAlertEndTimeMap.keySet();
		  Calendar nextCal = DateUtils.copy( now );
		  
		  if( fromDateMs <= 0 )
		  {
			  // No event has been recorded in that topic;
			  long nextMs = DateUtils.calcNextDateFromDowSet( now, weeklyDays );
			  nextCal.setTimeInMillis( nextMs );
			  
			  int actualEndTime = getEndTimeFromDaysMap(nextCal, weekAlertEndTimeMap);
			  setTime(nextCal, actualEndTime);
			  return nextCal.getTimeInMillis();
		  }

		  long fromDayMs = DateUtils.toStartOfDay( fromDateMs );
		  
		  long nextMs = DateUtils.calcNextDateFromDowSet( now, weeklyDays );
		  long previousMs = DateUtils.calcPreviousDateFromDowSet( now, weeklyDays );
		  
		  // As in the monthly case, an event older than the latest scheduled weekday means that
		  // weekday was missed and is reused.
		  if( fromDayMs < previousMs )
		  {
			  nextCal.setTimeInMillis( previousMs );		  
			  int actualEndTime = getEndTimeFromDaysMap(nextCal, weekAlertEndTimeMap);
			  setTime(nextCal, actualEndTime);
			  		  
			  return nextCal.getTimeInMillis();
		  }
		  else
		  {
			  // event has been recorded today - moving to "next day"
			  if( DateUtils.isSameDay( fromDateMs, nextCal ) )
			  {
				  nextCal.add( Calendar.DAY_OF_MONTH, 1 );
				  // Searching from tomorrow keeps today out of the result once today's event is
				  // in.
				  nextMs = DateUtils.calcNextDateFromDowSet( nextCal, weeklyDays );
			  }
			  
			  nextCal.setTimeInMillis( nextMs );
  			  int actualEndTime = getEndTimeFromDaysMap(nextCal, weekAlertEndTimeMap);
			  setTime(nextCal, actualEndTime);
			  
			  return nextCal.getTimeInMillis();
		  }
		  
	  }
	

	  private long nextDailyOccurrence( RecurringInfo recurringInfo, List<Event> eventsTodayList, Calendar nowCal )
	  {
		  Calendar nextCal = DateUtils.copy( nowCal );
		  
		  List<AlertEndTime> alertEndTimeList = recurringInfo.getAlertEndTimeList();
		  
		  // Empty list: nothing done today yet, so aim at the first end time that is still ahead.
		  if( eventsTodayList.size() == 0 )
		  {
			  // We didn't sign any event today - compare with alert end times.

			  int nowTime24hr = to24hr(nowCal.getTimeInMillis());
			  for (AlertEndTime alertEndTime : alertEndTimeList) {
				  int endTime = alertEndTime.getEndTime();
				  // With end times 0900, 1300 and 2000 and now 14:10, 1410 passes 0900 and 1300
				  // and stops at 2000 today.
				  if( nowTime24hr < endTime )
				  {
					  setTime(nextCal, endTime);
					  return nextCal.getTimeInMillis();  
				  }
	          }
			  
			  // no more alerts - get the last alert endtime
			  AlertEndTime lastEndTime = alertEndTimeList.get( alertEndTimeList.size()-1 );
			  setTime( nextCal, lastEndTime.getEndTime() );
			  
			  return nextCal.getTimeInMillis();
		  }
		  
		  // Fewer events than end times: some slots are still open today.
		  if( eventsTodayList.size() < alertEndTimeList.size() )
		  {
			  for( Event event : eventsTodayList )
			  {
				  long eventTimeMs = event.getTimeMs();
				  int eventTime24hr = to24hr( eventTimeMs );
				  for( AlertEndTime alertEndTime : alertEndTimeList )
				  {
					  int endTime = alertEndTime.getEndTime();
					  // The first event's time decides unless it is at or after every end time;
					  // e.g. one event at 08:30 with end times 0900 and 1300 gives 09:00 today.
					  if( eventTime24hr < endTime )
					  {
						  setTime(nextCal, endTime);
						  return nextCal.getTimeInMillis();  
					  }					  
				  }
			  }
			  
			  // All alerts ends were taken - no more alerts today
			  
			  return -1;            
		  }
		  else
		  {
			  // all alerts were taken today - schedule an alert for "tomorrow"
			  nextCal.add( Calendar.DAY_OF_MONTH, 1 );
			  // At least as many events as end times: today is done, so tomorrow's first end time
			  // is used.
			  int firstEndTime = recurringInfo.firstAlertEndTime().getEndTime();
			  setTime(nextCal, firstEndTime);
			  
			  return nextCal.getTimeInMillis();
		  }
	  }
	  
	  
	  /**
	   * 
	   * @param timeMs
	   * @return 24hr time format from given time
	   */
	  private int to24hr( long timeMs )
	  {
		  Calendar cal = Calendar.getInstance( );
		  cal.setTimeInMillis( timeMs );
		  
		  int hours = cal.get( Calendar.HOUR_OF_DAY );
		  int minutes = cal.get( Calendar.MINUTE );
		  
		  // 14:05 becomes 1405.
		  int time24h = hours*100 + minutes;
		  return time24h;
	  }
	  
	  /**
	   * 
	   * @param cal
	   * @param timeOfDay - any time during 24 hrs day
	   */
	  private void setTime( Calendar cal, int timeOfDay )
	  {
		  // Only hour, minute and second change; the date stays, so callers move the day first.
		  int nextHours = timeOfDay / 100;
		  int nextMinutes = timeOfDay % 100;
		  
		  cal.set( Calendar.HOUR_OF_DAY, nextHours );
		  cal.set( Calendar.MINUTE, nextMinutes );
		  cal.set( Calendar.SECOND, 0 );
	  }
}
