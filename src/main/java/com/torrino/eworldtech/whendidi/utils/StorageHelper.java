/*
 * Gives screens storage helpers built on the database adapter that the application provides. Each
 * helper getter casts the activity's Application to WhenDidIApplication, fetches its adapter and
 * wraps it in a new storage-utils object, so every call returns a fresh helper. Preferences are
 * returned from the application rather than built anew.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.support.v4.app.FragmentActivity;

import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.AppDataStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

public class StorageHelper {
    /**
     * The cast throws ClassCastException if the app's Application class is not
     * WhenDidIApplication; every getter here shares this rule.
     */
    public static AlertsStorageUtils getAlertsStorageUtils(FragmentActivity context) {
        WhenDidIApplication application = (WhenDidIApplication) context.getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        AlertsStorageUtils storageUtils = new AlertsStorageUtils( dbAdapter );
        return storageUtils;
    }

    public static FavouritesStorageUtils getFavouritesStorageUtils(FragmentActivity context) {
        WhenDidIApplication application = (WhenDidIApplication) context.getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        FavouritesStorageUtils storageUtils = new FavouritesStorageUtils( dbAdapter );
        return storageUtils;
    }

    public static EventsStorageUtils getEventsStorageUtils(FragmentActivity context) {
        WhenDidIApplication application = (WhenDidIApplication) context.getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        EventsStorageUtils storageUtils = new EventsStorageUtils( dbAdapter );
        return storageUtils;
    }

    public static MeasurementStorageUtils getMeasurementStorageUtils(FragmentActivity context) {
        WhenDidIApplication application = (WhenDidIApplication) context.getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        MeasurementStorageUtils storageUtils = new MeasurementStorageUtils( dbAdapter );
        return storageUtils;
    }

    public static TopicsStorageUtils getTopicsStorageUtils(FragmentActivity context) {
        WhenDidIApplication application = (WhenDidIApplication) context.getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils( dbAdapter );
        return topicsStorageUtils;
    }

    /**
     * Same as getTopicsStorageUtils, but with fetchArchived set so archived topics are included.
     */
    public static TopicsStorageUtils getAllTopicsStorageUtils(FragmentActivity context) {
        TopicsStorageUtils topicsStorageUtils = getTopicsStorageUtils( context );
        topicsStorageUtils.setFetchArchived( true );
        return topicsStorageUtils;
    }

    /**
     * Returns the Preferences object held by the application instead of constructing a new one.
     */
    public static Preferences getPreferences(FragmentActivity context) {
        WhenDidIApplication application = (WhenDidIApplication) context.getApplication();
        return application.getPreferences();
    }

    public static AppDataStorageUtils getAppDataStorageUtils(FragmentActivity context) {
        WhenDidIApplication application = (WhenDidIApplication) context.getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        AppDataStorageUtils utils = new AppDataStorageUtils( dbAdapter );
        return utils;
    }
}
