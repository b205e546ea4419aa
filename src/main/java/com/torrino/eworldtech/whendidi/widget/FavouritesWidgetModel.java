/*
 * Holds one favourite widget's settings, the favourite id, title and transparency flag, and
 * converts them to and from string key-value pairs for the WidgetSaveModel base class, which
 * stores them per widget id under a single preference name.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FavouritesWidgetModel extends WidgetSaveModel
{
    /**
     * Preference name shared by every favourite widget; clearAllPreferences wipes all of them by
     * this name.
     */
    private static String PROVIDER_NAME = "com.torrino.eworldtech.whendidi.widget.FavouritesWidgetModel";

    private static String FAVOURITE_ID_KEY = "favid";
    private static String TITLE_KEY = "favtitle";
    private static String MAKE_TRANSPARENT_KEY = "istransparent";

    /**
     * These defaults remain when a value is missing from the saved preferences.
     */
    private long m_favouriteId = 0;
    private String m_title = "Invalid";
    private boolean m_isTransparent = false;

    public FavouritesWidgetModel(int appWidgetId)
    {
        super(appWidgetId);
    }

    @Override
    public String getPrefname()
    {
        return PROVIDER_NAME;
    }

    @Override
    public Map<String, String> getPrefsToSave()
    {
        Map<String, String> prefsMap = new HashMap<String, String>();
        // Every value is saved as text and parsed back in setValueForPref: id 7 becomes "7", and
        // transparency true becomes "true".
        prefsMap.put(FAVOURITE_ID_KEY, "" + getFavouriteId());
        prefsMap.put(TITLE_KEY, getTitle());
        prefsMap.put(MAKE_TRANSPARENT_KEY, "" + isTransparent());

        return prefsMap;
    }

    @Override
    public void setValueForPref(String key, String value)
    {
        // Keys are compared against fieldNameToKey of each raw key rather than the raw key itself;
        // unrecognised keys are ignored, and a non-numeric id makes Long.parseLong throw.
        if(key.equals(fieldNameToKey(FAVOURITE_ID_KEY)))
        {
            m_favouriteId = Long.parseLong(value);
        }
        else if(key.equals(fieldNameToKey(TITLE_KEY)))
        {
            m_title = value;
        }
        else if(key.equals(fieldNameToKey(MAKE_TRANSPARENT_KEY)))
        {
            m_isTransparent = Boolean.parseBoolean(value);
        }
    }

    public static void clearAllPreferences(Context ctx)
    {
        WidgetSaveModel.clearAllPreferences(ctx, PROVIDER_NAME);
    }

    public static FavouritesWidgetModel retrieveModel(Context ctx, int widgetId)
    {
        // Returns null, not a model with defaults, when retrieve reports that nothing was loaded.
        FavouritesWidgetModel model = new FavouritesWidgetModel(widgetId);
        boolean retrieved = model.retrieve(ctx);
        if(!retrieved)
        {
            model = null;
        }
        return model;
    }

    public long getFavouriteId()
    {
        return m_favouriteId;
    }

    public void setFavouriteId(long favouriteId)
    {
        this.m_favouriteId = favouriteId;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        this.m_title= title;
    }

    public boolean isTransparent()
    {
        return m_isTransparent;
    }

    public void setTransparent(boolean isTransparent)
    {
        this.m_isTransparent = isTransparent;
    }

    @Override
    public String toString()
    {
        return "FavouritesWidgetModel [m_favouriteId=" + m_favouriteId
                + ", m_title=" + m_title + "]";
    }
}
