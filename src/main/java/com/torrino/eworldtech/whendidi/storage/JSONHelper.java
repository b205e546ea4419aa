/*
 * Converts between org.json text and the app's alert, filter and event objects, in both
 * directions. Each public parse method takes a string, builds a JSONObject and hands it to a to*
 * reader that looks up keys from the constants below. Each toJSONString writer emits those same
 * keys, so stored strings read back into equivalent objects. Recurring info and notification
 * settings can share one object under separate keys, and each parse method reads only its own key.
 * The string-based entry points log failures and return null, a default object or a partly filled
 * list instead of throwing.
 */
package com.torrino.eworldtech.whendidi.storage;

import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.AlertNotification;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.errors.ErrorCode;
import com.torrino.eworldtech.whendidi.eventactivities.FilteredDateType;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no state. A key renamed on the writing side must be renamed in the
 * matching reader, or previously stored strings stop parsing.
 */
public class JSONHelper {
	
	/**
	 * These four keys label the per-event values that eventValuesToJSONString writes and that
	 * callers read back from the object parseEventValues returns.
	 */
	public static final String QUANTITY = "quantity";
	public static final String PRICE = "price";
	public static final String NOTE = "note";
	public static final String TIME = "time";
	
	/**
	 * Also used inside each end-time entry, next to END_ID, for the user-chosen time.
	 */
	public static final String USER_TIME = "userTime";
	
	/**
	 * Key of the end-time array. It appears directly in the recurring object for daily and
	 * days-after-event schedules, and inside each weekly day and monthly date entry.
	 */
	public static final String END_TIMES_LIST = "endtimes";
	public static final String END_ID = "endId";
	
	
	private static final String RECURRING_TYPE = "rtype";
	private static final String RECURRING_INFO = "rinfo";
	private static final String NOTIFICATION = "notification";
	
	private static final String USE_VIBRATION = "vibration";
	private static final String USE_RINGTONE = "ringtone";
	private static final String USE_SOUND = "sound";
	private static final String RINGTONE_URI = "uri";
	private static final String NOTIFICATION_POPUP_ALARM_ENABLED = "alarm";
	private static final String NOTIFICATION_ENABLED = "enabled";
	private static final String SPEECH_TEXT = "spktxt";
	private static final String USE_SPEECH = "speech";
	
	private static final String DAYS = "days";
	private static final String DOW = "dow";
	private static final String DATES = "dates";
	private static final String DATE = "date";
	private static final String TIME_AFTER = "timeafter";
	
	private static final String TOPICS_ENABLE = "topicsEnable";
	private static final String TOPICS_ID_LIST = "topicsIdList";
	
	
	private static final String DATE_TYPE = "dateType";
	private static final String DATE_START = "dateStart";
	private static final String DATE_END = "dateEnd";
	private static final String DATE_ENABLE = "dateEnable";
	
	private static final String PRICE_ENABLE = "priceEnable";
	private static final String PRICE_MINIMUM = "priceMin";
	private static final String PRICE_MAXIMUM = "priceMax";
	
	private static final String QUANTITY_MEASUREMENT = "quantityMeasurement";
	private static final String QUANTITY_ENABLE = "quantityEnable";
	private static final String QUANTITY_MINIMUM = "quantityMin";
	private static final String QUANTITY_MAXIMUM = "quantityMax";
	
	private static final String NOTE_ENABLE = "noteEnable";
	/**
	 * Has the same text as NOTE, but this key sits in filter objects, while NOTE sits in
	 * event-value objects.
	 */
	private static final String NOTE_VALUE = "note";
	

	
	/**
	 * Never returns null. Empty input, malformed JSON and a null result from toEventsFilter all
	 * fall back to a freshly constructed EventsFilter, so callers always get a usable filter.
	 */
	public static EventsFilter parseEventsFilter(String jsonStr, MeasurementStorageUtils measurementStorageUtils) {
		EventsFilter eventsFilter = null;
		if(jsonStr == null || jsonStr.length() == 0) {
			return new EventsFilter();
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			eventsFilter = toEventsFilter(jsonObj, measurementStorageUtils);
			if(eventsFilter == null) {
				eventsFilter = new EventsFilter();
			}
		} catch(JSONException je) {
			Logger.logError("Failed to parse JSON formatted string [" +
					jsonStr + "] ", je);
			eventsFilter = new EventsFilter();
		}
		
		return eventsFilter;
	}
	
	
	/**
	 * Returns null when the input is empty, or when the top-level "notification" object is absent
	 * or malformed. org.json's getJSONObject throws for a missing key, and the broad catch
	 * swallows that along with StorageException.
	 */
	public static AlertNotification parseAlertNotification(String jsonStr) {
		AlertNotification alertNotification = null;
		if(jsonStr == null || jsonStr.length() == 0) {
			return alertNotification;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			alertNotification = toAlertNotification(jsonObj);
		} catch(Exception e) {
			Logger.logError("Failed to parse JSON formatted string [" +
					jsonStr + "] ", e);
		}
		return alertNotification;
	}
	

	
	/**
	 * Returns the raw object so callers can pull quantity, price, note or time themselves. Keys
	 * that eventValuesToJSONString skipped for negative or null values are simply absent.
	 */
	public static JSONObject parseEventValues(String jsonStr) {
		JSONObject obj = null;
		if(jsonStr == null || jsonStr.length() == 0) {
			return obj;
		}
		try {
			obj = new JSONObject(jsonStr);
		} catch(Exception e) {
			Logger.logError("Failed to parse JSON formatted string [" +
					jsonStr + "] ", e);
		}
		return obj;
	}
	
	
	/**
	 * Reads only the "rinfo" key, so it accepts output from toJSONString(RecurringInfo) and from
	 * the combined recurring-plus-notification writer. Failures yield null.
	 */
	public static RecurringInfo parseRecurringInfo(String jsonStr) {
		RecurringInfo recurringInfo = null;
		if(jsonStr == null || jsonStr.length() == 0) {
			return recurringInfo;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			recurringInfo = toRecurringInfo(jsonObj);
		} catch (Exception e) {
			Logger.logError("Failed to parse JSON formatted string [" +
					jsonStr + "] ", e);
		}
		return recurringInfo;
	}
	
	
	/**
	 * The four enable flags for topics, dates, quantity and price are read with getBoolean and are
	 * required. If any is missing or not boolean, the exception aborts the whole parse and null is
	 * returned, discarding fields already set. The remaining keys are optional and fall back to
	 * defaults.
	 */
	public static EventsFilter toEventsFilter(JSONObject jsonObj, MeasurementStorageUtils measurementStorageUtils) {
		EventsFilter eventsFilter = new EventsFilter();
		
		try {
			boolean enableTopicsFilter = jsonObj.getBoolean(TOPICS_ENABLE);
			eventsFilter.setEnableTopicsFilter(enableTopicsFilter);
			if(jsonObj.has(TOPICS_ID_LIST)) {
				JSONArray topcsIdListJSONArray = jsonObj.getJSONArray(TOPICS_ID_LIST);
				List<Long> topicsIdList = new ArrayList<Long>();
				for(int i = 0; i < topcsIdListJSONArray.length(); i++) {
					long topicId = topcsIdListJSONArray.getLong(i);
					topicsIdList.add(topicId);
				}
				eventsFilter.setSelectedTopicIdList(topicsIdList);
			}
			
			
			boolean enableDatesFilter = jsonObj.getBoolean(DATE_ENABLE);
			eventsFilter.setEnableDatesFilter(enableDatesFilter);
			// Both bounds default to the time of parsing when absent, so a filter stored without
			// dates reads back as an empty range at "now".
			long currentTime = System.currentTimeMillis();
			long startDateMs = jsonObj.optLong(DATE_START, currentTime);
			long endDateMs = jsonObj.optLong(DATE_END, currentTime);
			
			// An unrecognised stored name makes valueOf throw. That lands in the catch below and
			// discards the entire filter.
			String dateTypeStr = jsonObj.optString(DATE_TYPE, FilteredDateType.TODAY.toString());
			FilteredDateType dateType = FilteredDateType.valueOf(dateTypeStr);
			if(dateType != null) {
				eventsFilter.setDateType(dateType);
			} else {
				eventsFilter.setDateType(FilteredDateType.TODAY);
			}
			eventsFilter.setStartDateMs(startDateMs);
			eventsFilter.setEndDateMs(endDateMs);
			
			boolean enableQuantityFilter = jsonObj.getBoolean(QUANTITY_ENABLE);
			eventsFilter.setEnableQuantityFilter(enableQuantityFilter);
			double minQuantity = jsonObj.optDouble(QUANTITY_MINIMUM, 0.0);
			double maxQuantity = jsonObj.optDouble(QUANTITY_MAXIMUM, 0.0);
			// -1 means no measurement was stored, since the writer omits the key when the filter
			// has none. A non-negative id that fetchById cannot find leaves the measurement unset
			// rather than failing.
			long measurementId = jsonObj.optLong(QUANTITY_MEASUREMENT, -1L);
			
			eventsFilter.setMinQuantity(minQuantity);
			eventsFilter.setMaxQuantity(maxQuantity);
			
			if(measurementId >= 0) {
				Measurement measurement = measurementStorageUtils.fetchById(measurementId);
				if(measurement != null) {
					eventsFilter.setMeasurement(measurement);
				}
			}
			
			
			boolean enablePriceFilter = jsonObj.getBoolean(PRICE_ENABLE);
			eventsFilter.setEnablePriceFilter(enablePriceFilter);
			double minPrice = jsonObj.optDouble(PRICE_MINIMUM, 0.0);
			double maxPrice = jsonObj.optDouble(PRICE_MAXIMUM, 0.0);
			eventsFilter.setMinPrice(minPrice);
			eventsFilter.setMaxPrice(maxPrice);
			
			// Unlike the other four flags, the note flag is optional and defaults to false, so
			// filters stored without note keys still parse.
			boolean enableNoteFilter = jsonObj.optBoolean(NOTE_ENABLE, false);
			eventsFilter.setEnableNoteFilter(enableNoteFilter);
			String note = jsonObj.optString(NOTE_VALUE);
			eventsFilter.setNote(note);
			
			return eventsFilter;
		} catch(Exception je) {
			Logger.logDebug("Filed to parse events filter json object", je);
			return null;
		}
	}
	
	
	/**
	 * Reads only the topic-id array, so it works on a full filter string as well as on
	 * toJSONString(List) output. If an element fails midway, the ids added so far are kept. For
	 * example, [3, "x", 5] returns [3].
	 */
	public static List<Long> parseTopicsIdList(String jsonStr) {
		List<Long> topicsIdList = new ArrayList<Long>();
		if(jsonStr == null || jsonStr.length() == 0) {
			return topicsIdList;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			if(jsonObj.has(TOPICS_ID_LIST)) {
				JSONArray topcsIdListJSONArray = jsonObj.getJSONArray(TOPICS_ID_LIST);
				for(int i = 0; i < topcsIdListJSONArray.length(); i++) {
					long topicId = topcsIdListJSONArray.getLong(i);
					topicsIdList.add(topicId);
				}
			}
		} catch(Exception e) {
			Logger.logError("Failed to parse JSON formatted string [" +
					jsonStr + "] ", e);
		}
		
		return topicsIdList;
	}
	
	/**
	 * Each setting is applied only when its key is present, so absent keys keep
	 * AlertNotification's own defaults. A missing "notification" object or a value of the wrong
	 * type throws JSONException to the caller.
	 */
	public static AlertNotification toAlertNotification(JSONObject jsonObj) throws JSONException, StorageException {
		JSONObject jsonNotObj = jsonObj.getJSONObject(NOTIFICATION);
		if(jsonNotObj == null) {
			throw new StorageException("No alert notification found", ErrorCode.READ_RECURRING_JSON_ERROR);
		}
		AlertNotification notification = new AlertNotification();
		if(jsonNotObj.has(NOTIFICATION_ENABLED)){
			boolean enabled = jsonNotObj.getBoolean(NOTIFICATION_ENABLED);
			notification.setDoNotification(enabled);
		}
		if(jsonNotObj.has(NOTIFICATION_POPUP_ALARM_ENABLED)){
			boolean alarm = jsonNotObj.getBoolean(NOTIFICATION_POPUP_ALARM_ENABLED);
			notification.setDoPopupAlarm(alarm);
		}
			
		if(jsonNotObj.has(USE_SOUND)){
			boolean sound = jsonNotObj.getBoolean(USE_SOUND);
			notification.setUseSound(sound);
		}
		if(jsonNotObj.has(USE_SPEECH)){
			boolean speech = jsonNotObj.getBoolean(USE_SPEECH);
			notification.setDoSpeech(speech);
		}
		if(jsonNotObj.has(SPEECH_TEXT)){
			String speechText = jsonNotObj.getString(SPEECH_TEXT);
			notification.setSpeechText(speechText);
		}
		if(jsonNotObj.has(USE_RINGTONE)){
			boolean ringtone = jsonNotObj.getBoolean(USE_RINGTONE);
			notification.setUseRingtone(ringtone);
		}
		if(jsonNotObj.has(RINGTONE_URI)){
			String ringtoneUri = jsonNotObj.getString(RINGTONE_URI);
			notification.setRingtoneUri(ringtoneUri);
		}
		
		if(jsonNotObj.has(USE_VIBRATION)){
			boolean vibration = jsonNotObj.getBoolean(USE_VIBRATION);
			notification.setUseVibration(vibration);
		}
		
		
		return notification;
	}
	
	/**
	 * Dispatches on the stored type. Daily and days-after-event schedules read one end-time array
	 * directly. Weekly schedules read a "days" array of {dow, endtimes} entries, and monthly
	 * schedules read a "dates" array of {date, endtimes} entries. Any other type sets only the
	 * type. An unknown type name makes valueOf throw.
	 */
	public static RecurringInfo toRecurringInfo(JSONObject jsonObj) throws JSONException, StorageException {
		JSONObject rinfoObj = jsonObj.getJSONObject(RECURRING_INFO);
		if(rinfoObj == null) {
			throw new StorageException("No recurring info found", ErrorCode.READ_RECURRING_JSON_ERROR);
		}
		RecurringInfo recurringInfo = new RecurringInfo();
		String typeStr = rinfoObj.getString(RECURRING_TYPE);
		RecurringType type = RecurringType.valueOf(typeStr);
		if(type == null) {
			throw new StorageException("Invalid recurring type [" + typeStr + "] found", ErrorCode.READ_RECURRING_JSON_ERROR);
		}
		recurringInfo.setRecurringType(type);
		
		if(type == RecurringType.DAILY) {
			JSONArray jsonArr = rinfoObj.getJSONArray(END_TIMES_LIST);
			List<AlertEndTime> alertEndTimeList = parseAlertEndTimes(jsonArr);
			recurringInfo.setAlertEndTimesList(alertEndTimeList);
		}
		
		
		if(type == RecurringType.DAYS_AFTER_EVENT) {
			// For this type, "timeafter" must be present as an int; otherwise getInt throws and
			// the whole parse fails.
			int timeAfterEvent = rinfoObj.getInt(TIME_AFTER);
			recurringInfo.setTimeAfterEvent(timeAfterEvent);
			JSONArray jsonArr = rinfoObj.getJSONArray(END_TIMES_LIST);
			List<AlertEndTime> alertEndTimeList = parseAlertEndTimes(jsonArr);
			recurringInfo.setAlertEndTimesList(alertEndTimeList);
		}
		
		
		if(type == RecurringType.WEEKLY) {
			// The TreeMap keeps days in their natural order regardless of array order. If the same
			// day appears twice, the later entry's end times replace the earlier ones.
			Map<DayOfWeek, List<AlertEndTime>> weeklyTimesMap = new TreeMap<DayOfWeek, List<AlertEndTime>>();
			JSONArray daysArray = rinfoObj.getJSONArray(DAYS);
			for(int idx = 0; idx < daysArray.length(); idx++) {
				JSONObject dayObj = daysArray.getJSONObject(idx);
				String dayOfWeekStr = dayObj.getString(DOW);
				DayOfWeek dow = DayOfWeek.valueOf(dayOfWeekStr);
				if(dow == null) {
					throw new StorageException("Invalid DayOfWeek [" + dow + "] found", ErrorCode.READ_RECURRING_JSON_ERROR);
				}
				JSONArray jsonArr = dayObj.getJSONArray(END_TIMES_LIST);
				List<AlertEndTime> alertEndTimeList = parseAlertEndTimes(jsonArr);
				weeklyTimesMap.put(dow, alertEndTimeList);
			}
			recurringInfo.setWeeklyDaysMap(weeklyTimesMap);
		}
		if(type == RecurringType.MONTHLY)  {
			// Day-of-month keys come out ascending, for example [{date:15},{date:1}] iterates as 1
			// then 15. A repeated date keeps only its last entry.
			Map<Integer, List<AlertEndTime>> monthlyAlertEndTimeMap = new TreeMap<Integer, List<AlertEndTime>>();
			JSONArray datesArray = rinfoObj.getJSONArray(DATES);
			for(int idx = 0; idx < datesArray.length(); idx++) {
				JSONObject dateObj = datesArray.getJSONObject(idx);
				int date = dateObj.getInt(DATE);
				JSONArray jsonArr = dateObj.getJSONArray(END_TIMES_LIST);
				List<AlertEndTime> alertEndTimeList = parseAlertEndTimes(jsonArr);
				monthlyAlertEndTimeMap.put(date, alertEndTimeList);
			}
			recurringInfo.setMonthlyDatesEndTimesMap(monthlyAlertEndTimeMap);
		}
		return recurringInfo;
	}

	
	/**
	 * Each element must carry both endId and userTime, or getLong/getInt throws. The writer stores
	 * -1 as endId when the time is user-entered, and that value is passed through unchanged. An
	 * empty array gives an empty list.
	 */
	private static List<AlertEndTime> parseAlertEndTimes(JSONArray jsonArr) throws JSONException {
		List<AlertEndTime> alertEndTimeList = new ArrayList<AlertEndTime>();
		for(int i = 0; i < jsonArr.length(); i++) {
			JSONObject etObj = jsonArr.getJSONObject(i);
			long endId = etObj.getLong(END_ID);
			int userTime = etObj.getInt(USER_TIME);
			AlertEndTime aet = new AlertEndTime(endId, userTime);
			alertEndTimeList.add(aet);
		}
		return alertEndTimeList;
	}
	
	
	/**
	 * Either argument may be null, in which case its key is omitted; with both null the result is
	 * "{}". Null is returned only if JSON building throws.
	 */
	public static String toJSONString(RecurringInfo recurringInfo, AlertNotification alertNotification) {
		JSONObject jsonObj = null;
		String jsonStr = null;
		try {
			jsonObj = new JSONObject();
			
			if(recurringInfo != null) {
				JSONObject jsonRecurringInfo = toJSON(recurringInfo);
				jsonObj.put(RECURRING_INFO, jsonRecurringInfo);
			}
			if(alertNotification != null) {
				JSONObject jsonNotificationObj = toJSON(alertNotification);
				jsonObj.put(NOTIFICATION, jsonNotificationObj);
			}
			jsonStr = jsonObj.toString();
		} catch(JSONException je) {
			Logger.logError("Failed to convert alert to JSON", je);
		}
		return jsonStr;
	}
	
	/**
	 * The six flags are always written, so they read back exactly. org.json's put with a null
	 * value removes the key, so a null ringtone URI is simply absent and the reader's has() check
	 * skips it. Empty or null speech text is also left out.
	 */
	private static JSONObject toJSON(AlertNotification alertNotification) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(NOTIFICATION_ENABLED, alertNotification.doNotification());
		jsonObj.put(NOTIFICATION_POPUP_ALARM_ENABLED, alertNotification.doPopupAlarm());
		jsonObj.put(USE_SOUND, alertNotification.useSound());
		jsonObj.put(USE_SPEECH, alertNotification.doSpeech());
		jsonObj.put(USE_RINGTONE, alertNotification.useRingtone());
		jsonObj.put(USE_VIBRATION, alertNotification.useVibration());
		jsonObj.put(RINGTONE_URI, alertNotification.getRingtoneUri());
		String speechText = alertNotification.getSpeechText();
		if(speechText != null && speechText.length() > 0) {
			jsonObj.put(SPEECH_TEXT, speechText);
		}
		return jsonObj;
	}
	
	/**
	 * Mirrors the layout toRecurringInfo expects. For example, a weekly schedule with MONDAY
	 * mapped to one user time 930 becomes
	 * {"rtype":"WEEKLY","days":[{"dow":"MONDAY","endtimes":[{"endId":-1,"userTime":930}]}]}.
	 */
	private static JSONObject toJSON(RecurringInfo recurringInfo) throws JSONException {
		JSONObject jsonRecurringInfo = new JSONObject();
		
		RecurringType type = recurringInfo.getRecurringType();
		jsonRecurringInfo.put(RECURRING_TYPE, type.toString());
		List<AlertEndTime> endTimeList = null;
		if(type == RecurringType.DAILY) {
			endTimeList = recurringInfo.getAlertEndTimeList();
			setEndTimeAttributes(endTimeList, jsonRecurringInfo);
		} else if(type == RecurringType.WEEKLY) {
			JSONArray jsonDays = new JSONArray();
			Map<DayOfWeek, List<AlertEndTime>> weeklyDaysEndTimesMap = recurringInfo.getWeeklyDaysEndTimesMap();
			for(Map.Entry<DayOfWeek, List<AlertEndTime>> entry: weeklyDaysEndTimesMap.entrySet()) {
				DayOfWeek dow = entry.getKey();
				endTimeList = entry.getValue();
				JSONObject jsonDow = new JSONObject();
				jsonDow.put(DOW, dow.toString());
				setEndTimeAttributes(endTimeList, jsonDow);
				jsonDays.put(jsonDow);
			}
			jsonRecurringInfo.put(DAYS, jsonDays);
		} else if(type == RecurringType.DAYS_AFTER_EVENT) {
			jsonRecurringInfo.put(TIME_AFTER, recurringInfo.getTimeAfterEvent());
			endTimeList = recurringInfo.getAlertEndTimeList();
			setEndTimeAttributes(endTimeList, jsonRecurringInfo);
		} else if(type == RecurringType.MONTHLY) {
			JSONArray jsonDates = new JSONArray();
			Map<Integer, List<AlertEndTime>> monthlyEndTimesMap = recurringInfo.getMonthlyEndTimesMap();
			for(Map.Entry<Integer, List<AlertEndTime>> entry: monthlyEndTimesMap.entrySet()) {
				Integer date = entry.getKey();
				endTimeList = entry.getValue();
				JSONObject jsonDate = new JSONObject();
				jsonDate.put(DATE, date);
				setEndTimeAttributes(endTimeList, jsonDate);
				jsonDates.put(jsonDate);
			}
			jsonRecurringInfo.put(DATES, jsonDates);
		}
		return jsonRecurringInfo;
	}
	
	/**
	 * Writes the "endtimes" array onto the given object. An empty list still produces an empty
	 * array, which the reader accepts, since getJSONArray only fails when the key is absent.
	 */
	private static void setEndTimeAttributes(List<AlertEndTime> endTimeList, JSONObject jsonObj) throws JSONException {
		JSONArray jsonEndTimesList = new JSONArray();
		for(AlertEndTime e: endTimeList) {
			JSONObject jsonEndTimeObj = new JSONObject();
			setEndTimeAttributes(e, jsonEndTimeObj);
			jsonEndTimesList.put(jsonEndTimeObj);
		}
		jsonObj.put(END_TIMES_LIST, jsonEndTimesList);
	}
	
	/**
	 * A non-predefined end time is stored with endId -1. userTime is written in both cases, so
	 * every entry has the two keys parseAlertEndTimes requires.
	 */
	private static void setEndTimeAttributes(AlertEndTime e, JSONObject jsonObj) throws JSONException {
		if(e.usePredefined()) {
			jsonObj.put(END_ID, e.getPredefinedEndTimeId());
		} else {
			jsonObj.put(END_ID, -1);
		}
		jsonObj.put(USER_TIME, e.getUserEndTimeHHMM());
	}
	
	
	/**
	 * Negative numbers and a null note mean "not provided" and are skipped. If every value is
	 * skipped, null is returned instead of "{}". For example, (-1, 2.5, null, -1) gives
	 * {"price":2.5}.
	 */
	public static String eventValuesToJSONString(double quantity, double price, String note, long userTime) {
		JSONObject jsonObj = null;
		String jsonStr = null;
		try {
			jsonObj = new JSONObject();
			boolean notNull = false;
			if(quantity >= 0) {
				jsonObj.put(QUANTITY, quantity);
				notNull = true;
			}
			if(price >= 0) {
				jsonObj.put(PRICE, price);
				notNull = true;
			}
			if(note != null) {
				jsonObj.put(NOTE, note);
				notNull = true;
			}
			if(userTime >= 0) {
				jsonObj.put(TIME, userTime);
				notNull = true;
			}
			if(notNull) {
				jsonStr = jsonObj.toString();
			}
		} catch(JSONException je) {
			Logger.logError("Failed to convert event details to JSON string", je);
		}
		
		
		return jsonStr;
	}
	
	
	/**
	 * Writes the notification settings at the top level, without the "notification" wrapper that
	 * the combined toJSONString adds.
	 */
	public static String toJSONString(AlertNotification notification) {
		JSONObject jsonObj = null;
		String jsonStr = null;
		try {
			jsonObj = toJSON(notification);
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			Logger.logError("Failed to convert RecurringInfo to JSON string", e);
		}
		return jsonStr;
	}
	
	
	/**
	 * Wraps the schedule under "rinfo", which is the only key parseRecurringInfo and
	 * toRecurringInfo look for.
	 */
	public static String toJSONString(RecurringInfo recurringInfo) {
		JSONObject jsonObj = null;
		String jsonStr = null;
		try {
			JSONObject jsonRecurringInfo = toJSON(recurringInfo);
			jsonObj = new JSONObject();
			jsonObj.put(RECURRING_INFO, jsonRecurringInfo);
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			Logger.logError("Failed to convert RecurringInfo to JSON string", e);
		}
		
		return jsonStr;
	}

	
	/**
	 * Uses the keys toEventsFilter reads. All four required enable flags are always written, so
	 * output from here parses. The measurement id is written only when a measurement is set, and
	 * reads back as -1 otherwise. A null note is dropped by org.json's put and reads back through
	 * optString.
	 */
	public static String toJSONString(EventsFilter eventsFilter) {
		JSONObject jsonObject = new JSONObject();
		String jsonStr = null;
			
			try {
				jsonObject.put(TOPICS_ENABLE, eventsFilter.isTopicsFilterEnabled());
				
				JSONArray topicsIdList = new JSONArray();
				// The topic-id array is always written, even when empty, so the reader replaces
				// the selection on every load.
				for(long topicId: eventsFilter.getSelectedTopicIdList()) {
					topicsIdList.put(topicId);
				}
				
				jsonObject.put(TOPICS_ID_LIST, topicsIdList);
				jsonObject.put(DATE_ENABLE, eventsFilter.isDatesFilterEnabled());
				jsonObject.put(DATE_START, eventsFilter.getStartDateMs());
				jsonObject.put(DATE_END, eventsFilter.getEndDateMs());
				jsonObject.put(DATE_TYPE, eventsFilter.getDateType().toString());
				
				jsonObject.put(QUANTITY_ENABLE, eventsFilter.isQuantityFilterEnabled());
				Measurement measurement = eventsFilter.getMeasurement();
				if(measurement != null) {
					jsonObject.put(QUANTITY_MEASUREMENT, measurement.getId());
				}
				jsonObject.put(QUANTITY_MINIMUM, eventsFilter.getMinQuantity());
				jsonObject.put(QUANTITY_MAXIMUM, eventsFilter.getMaxQuantity());
				
				jsonObject.put(PRICE_ENABLE, eventsFilter.isPriceFilterEnabled());
				jsonObject.put(PRICE_MINIMUM, eventsFilter.getMinPrice());
				jsonObject.put(PRICE_MAXIMUM, eventsFilter.getMaxPrice());
				
				jsonObject.put(NOTE_ENABLE,  eventsFilter.isNoteFilterEnabled());
				jsonObject.put(NOTE_VALUE, eventsFilter.getNote());
				
				jsonStr = jsonObject.toString();
			} catch(JSONException je) {
				Logger.logError("Failed to create JSON for events filter", je);
			}
		
		return jsonStr;
	}
	
	
	/**
	 * Uses the same "topicsIdList" key as the filter, so parseTopicsIdList reads this output. An
	 * empty list gives {"topicsIdList":[]}.
	 */
	public static String toJSONString(List<Long> topicIdList) {
		JSONObject jsonObject = new JSONObject();
		String jsonStr = null;
		
		
			try {
				JSONArray topicsIdList = new JSONArray();
				for(long topicId: topicIdList) {
					topicsIdList.put(topicId);
				}
				jsonObject.put(TOPICS_ID_LIST, topicsIdList);
				jsonStr = jsonObject.toString();
			} catch(JSONException je) {
				Logger.logError("Failed to create JSON for topics list", je);
			}
		
		
		return jsonStr;
	}
	
}
