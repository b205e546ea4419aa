/*
 * String keys, action names, column lists and integer codes shared across activities. The keys
 * name intent extras, such as HOME_TAB (read by BaseActivity to pick a home tab) and WIDGET_ID
 * (whose mere presence marks a widget launch). The two InputType masks combine Android input flags
 * for text fields.
 */
package com.torrino.eworldtech.whendidi;

import android.text.InputType;

public class ActivityConstants
{
	/**
	 * Each value below is an extra key; activities must use the same constant on both the putExtra
	 * and the read side, or the lookup finds nothing.
	 */
	public static final String ALERT_ID = "alertId";

	/**
	 * Action strings that tell apart a widget refresh asked for by an activity and one asked for
	 * by the widget itself.
	 */
	public static final String ACTION_WIDGET_UPDATE_FROM_ACTIVITY = "ACTION_WIDGET_UPDATE_FROM_ACTIVITY";
	public static final String ACTION_FAV_WIDGET_UPDATE_FROM_ACTIVITY = "ACTION_FAV_WIDGET_UPDATE_FROM_ACTIVITY";
	public static final String ACTION_WIDGET_UPDATE_FROM_WIDGET = "ACTION_WIDGET_UPDATE_FROM_WIDGET";
	
	public static final String MENU_OPTION_KEY = "menuoption";
	public static final String CHART_DATA_TYPE = "chartdatatype";
	public static final String CHART_DATE_TYPE = "chartdatetype";
	public static final String CHART_OVERLAY_DATA_TYPE = "overlaydatatype";
	public static final String STATS_TYPE = "statstype";
	public static final String TOPIC_ID = "topicid";
	public static final String TOPIC_TYPE = "topictype";
	public static final String EVENT_ID = "eventid";
	public static final String GROUP_ID = "groupid";
	public static final String HOME_TAB = "maintab";	
	public static final String ALERT_NOTIFICATION_KEY = "anotification";
	public static final String MEASUREMENT_ID = "mesurementid";
	public static final String TOPIC_NAME = "topicname";
	public static final String TOPIC_ID_ARRAY = "topicidarray";
	public static final String TAB_POSITION = "tab-position";
	public static final String ALARM_TYPE = "alarm-type";
	public static final String ALARM_TIME = "alarm-time";
	public static final String RECURRING_TYPE_KEY = "rtype";
	public static final String RECURRING_INFO_KEY = "rinfo";
	public static final String FAVOURITE_TYPE = "fav-type";
	public static final String FAVOURITE_TEXT_PARAM = "fav-text-param";
	public static final String FAVOURITE_PARAM1 = "fav-param-1";
	public static final String FAVOURITE_PARAM2 = "fav-param-2";
	public static final String FAVOURITE_PARAM3 = "fav-param-3";
	public static final String FAVOURITE_PARAM4 = "fav-param-4";
	public static final String FAVOURITE_ID = "favouriteId";
	public static final String WIDGET_ID = "widgetId";
	
	/**
	 * Column projections naming the row id and name columns, used for measurement and topic views.
	 */
	public static final String[] MEASUREMENT_VIEW_COLUMNS = { "_id", "name" };

	public static final String[] TOPIC_VIEW_COLUMNS = { "_id", "name" };

	public static String WIDGET_SERVICE_TYPE = "widget-service-type";
	
	/**
	 * Plain integer codes with distinct values, so one can be told from another when they are
	 * compared.
	 */
	public static final int SHARE = 2001;
	public static final int FAVOURITE = 1001;
	public static final int SEARCH = 3001;
	/**
	 * Bitwise OR of InputType flags: the datetime class plus its time variation, which asks for a
	 * time-entry keyboard.
	 */
	public static final int TIME = InputType.TYPE_CLASS_DATETIME
			| InputType.TYPE_DATETIME_VARIATION_TIME;
	/**
	 * Number class with the decimal flag set, so a fraction part such as 2.5 can be typed.
	 */
	public static final int NUMBER_DECIMAL = InputType.TYPE_NUMBER_FLAG_DECIMAL
			| InputType.TYPE_CLASS_NUMBER;
	public static final int CONFIRM = 1101;

}
