/*
 * Holds one home-screen widget's settings: a chosen topic id and name, four display flags and a
 * transparency flag. It converts them to and from string pairs for the WidgetSaveModel base class.
 * getPrefsToSave flattens the fields into a key-to-text map, setValueForPref parses one key and
 * text back into a field, and getPrefname gives the shared preference name under which every
 * widget of this kind is grouped. retrieveModel builds an instance for a widget id and keeps it
 * only if the base retrieve reports a stored record.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SimpleWidgetModel extends WidgetSaveModel {
	/**
	 * Preference name given to the base class both for saving and for clearAllPreferences, so all
	 * instances share one store and are told apart by widget id.
	 */
	private static String PROVIDER_NAME = "com.torrino.eworldtech.whendidi.widget.SimpleWidgetModel"; 

	/**
	 * Keys are matched by exact string equality, so renaming one means records already saved under
	 * the old key are no longer matched.
	 */
	private static String TOPIC_ID_KEY = "topicid"; 
	private static String TOPIC_NAME_KEY = "topicname"; 
    private static String STATS_TODAY_KEY = "statstoday";
    private static String STATS_WEEKLY_KEY = "statsweekly";
    private static String STATS_MONTHLY_KEY = "statsmonthly";
    private static String DAYS_SINCE_KEY = "dayssince";
    private static String MAKE_TRANSPARENT_KEY = "istransparent";
    
    
	/**
	 * Defaults that stay in place until a setter or a stored record replaces them.
	 */
	private long m_topicId=0;
	private String m_topicName = "Invalid";
    private boolean m_showStatsToday=false;
    private boolean m_showStatsThisWeek=false;
    private boolean m_showStatsThisMonth=false;
    private boolean m_displayDaysSince = false;
    private boolean m_isTransparent = false;
    
	public SimpleWidgetModel(int widgetId) {
		super(widgetId);
	}
	
	@Override
	public String getPrefname() {
		return(PROVIDER_NAME);
	}
	
	@Override
	public Map<String, String> getPrefsToSave() {
		Map<String, String> preferencesToSave = new HashMap<String, String>();

		// Values become text by string concatenation, the form setValueForPref parses back. For
		// example, a topic id of 42 becomes "42" and a true flag becomes "true".
		preferencesToSave.put(TOPIC_ID_KEY, ""+getTopicId());
		preferencesToSave.put(TOPIC_NAME_KEY, getTopicName());
		preferencesToSave.put(STATS_TODAY_KEY, ""+showStatsToday());
		preferencesToSave.put(STATS_WEEKLY_KEY, ""+showStatsThisWeek());
		preferencesToSave.put(STATS_MONTHLY_KEY, ""+showStatsThisMonth());
		preferencesToSave.put(DAYS_SINCE_KEY, ""+displayDaysSince());
		preferencesToSave.put(MAKE_TRANSPARENT_KEY, ""+isTransparent());
		
		return(preferencesToSave);
	}

    public static void clearAllPreferences(Context ctx) {
    	WidgetSaveModel.clearAllPreferences(ctx, PROVIDER_NAME);
    }
    
    /**
     * Returns null, not a model filled with defaults, when nothing is stored for the widget id, so
     * callers must check for null.
     */
    public static SimpleWidgetModel retrieveModel(Context ctx, int widgetId) {
    	SimpleWidgetModel model = new SimpleWidgetModel(widgetId);
    	
    	boolean modelFound = model.retrieve(ctx);
    	if ( ! modelFound ) {
    		model = null;
    	}
    	
    	return model;
    }

	@Override
	public void setValueForPref(String key, String value) {
		// Incoming keys are compared with fieldNameToKey applied to each name rather than with the
		// bare name. A key that matches none of them is ignored and leaves every field unchanged.
		if ( key.equals(fieldNameToKey(TOPIC_ID_KEY))) {
			// Parsed as an int and widened to long. Text that is not a number in int range throws
			// NumberFormatException.
			m_topicId = Integer.parseInt(value);
		} else if ( key.equals(fieldNameToKey(TOPIC_NAME_KEY))) {
			m_topicName = value;
		} else if ( key.equals(fieldNameToKey(STATS_TODAY_KEY))) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
			// including null, gives false.
			m_showStatsToday = Boolean.parseBoolean(value);
		} else if ( key.equals(fieldNameToKey(STATS_WEEKLY_KEY))) {
			m_showStatsThisWeek = Boolean.parseBoolean(value);
		} else if ( key.equals(fieldNameToKey(STATS_MONTHLY_KEY))) {
			m_showStatsThisMonth = Boolean.parseBoolean(value);
		} else if ( key.equals(fieldNameToKey(DAYS_SINCE_KEY))) {
			m_displayDaysSince = Boolean.parseBoolean(value);
		} else if ( key.equals(fieldNameToKey(MAKE_TRANSPARENT_KEY))) {
			m_isTransparent = Boolean.parseBoolean(value);
		}
	}
	
	public void setTopicId(long topicId) {
		this.m_topicId = topicId;
	}

	public long getTopicId() {
		return(this.m_topicId);
	}

	public void setTopicName(String name) {
		m_topicName = name;
	}
	
	public String getTopicName() {
		return(m_topicName);
	}
	
	public boolean displayDaysSince() {
		return(m_displayDaysSince);
	}
	
	public void enableDisplayDaysSince(boolean display) {
		m_displayDaysSince = display;
	}

	public boolean showStatsToday() {
		return(this.m_showStatsToday);
	}
	public void setShowStatsToday(boolean showOrHide) {
		this.m_showStatsToday = showOrHide;
	}
	
	public boolean showStatsThisWeek() {
		return(this.m_showStatsThisWeek);
	}
	public void setShowStatsThisWeek(boolean showOrHide) {
		this.m_showStatsThisWeek = showOrHide;
	}
	
	public boolean showStatsThisMonth() {
		return(this.m_showStatsThisMonth);
	}
	public void setShowStatsThisMonth(boolean showOrHide) {
		this.m_showStatsThisMonth = showOrHide;
	}

	public boolean isTransparent() {
		return(m_isTransparent);
	}
	
	public void setTransparent(boolean isTransparent) {
		m_isTransparent = isTransparent;
	}
}
