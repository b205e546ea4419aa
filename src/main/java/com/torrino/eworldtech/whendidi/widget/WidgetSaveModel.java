package com.torrino.eworldtech.whendidi.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps one widget's settings as strings in the SharedPreferences named by getPrefname(), each
 * under fieldNameToKey(field) so that the widgets of one provider share a file.
 */
public abstract class WidgetSaveModel {
	private final int m_widgetId;

	public WidgetSaveModel(int widgetId) {
		m_widgetId = widgetId;
	}

	public abstract String getPrefname();

	public abstract Map<String, String> getPrefsToSave();

	/**
	 * Called by retrieve with each stored key, in its fieldNameToKey form, and its value.
	 */
	public abstract void setValueForPref(String key, String value);

	protected String fieldNameToKey(String fieldName) {
		// Field "color" of widget 7 gives "color_7", so widgets of one provider keep separate keys
		// in one file.
		return fieldName + "_" + m_widgetId;
	}

	private SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences(getPrefname(), Context.MODE_PRIVATE);
	}

	public void save(Context ctx) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		for (Map.Entry<String, String> entry : getPrefsToSave().entrySet()) {
			editor.putString(fieldNameToKey(entry.getKey()), entry.getValue());
		}
		// commit writes before returning; its result is not checked.
		editor.commit();
	}

	/**
	 * Returns false when nothing is stored for this widget id.
	 */
	public boolean retrieve(Context ctx) {
		SharedPreferences prefs = getSharedPreferences(ctx);
		boolean found = false;
		// Only fields named by getPrefsToSave are read, so that map must have its keys before
		// retrieve, even with no values yet.
		for (String field : getPrefsToSave().keySet()) {
			String key = fieldNameToKey(field);
			if (prefs.contains(key)) {
				// The key passed is the suffixed one, so setValueForPref must compare against
				// fieldNameToKey(field), not the bare field name.
				setValueForPref(key, prefs.getString(key, null));
				found = true;
			}
		}
		return found;
	}

	public void removePrefsForModel(Context ctx) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		for (String field : getPrefsToSave().keySet()) {
			// Removes only this widget's keys; other widgets in the file stay.
			editor.remove(fieldNameToKey(field));
		}
		editor.commit();
	}

	public static void clearAllPreferences(Context ctx, String prefName) {
		// Clears the whole file, and with it every widget that shares this name.
		ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
