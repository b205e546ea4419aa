/*
 * Sets up process-wide state when the app starts: a database accessor, preferences,
 * locale-dependent number and date formats, analytics crash reporting, alert scheduling, and an
 * observer registered for storage changes. Other code reaches these through the getters on this
 * instance. The class also keeps the last selected topic id in a static field. That id is restored
 * from the private "states" preferences at startup and written back only when saveLastTopic is
 * called.
 */
package com.torrino.eworldtech.whendidi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.torrino.eworldtech.whendidi.alerts.AlertContentObserver;
import com.torrino.eworldtech.whendidi.alerts.AlertSchedular;
import com.torrino.eworldtech.whendidi.alerts.ScheduledService;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.DatabaseAccessor;
import com.torrino.eworldtech.whendidi.storage.StorageObservers;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.FullExceptionParser;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class WhenDidIApplication extends MultiDexApplication
{
    public static final int MAX_LITE_EVENTS = 31;
    private static final String PREFERENCE_STATES_NAME = "states";
    private static long s_lastTopicId = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();

        m_dbAccessor = new DatabaseAccessor(this);

        m_preferences = new Preferences(this);

        // Load default app locales
        ConversionUtils.initLocales(this);

        // Load custom locales
        loadLocales();

        // The topic id is restored here, before anything else in the app can read getLastTopicId.
        loadLastTopicId();

        // Init analytics
        EasyTracker.getInstance(this);
        // The return value of EasyTracker.getInstance is unused; the call is made for its setup.
        // If the default uncaught-exception handler is an ExceptionReporter, its parser is
        // replaced with FullExceptionParser; any other handler is left as it is.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (uncaughtExceptionHandler instanceof ExceptionReporter)
        {
            ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
            exceptionReporter.setExceptionParser(new FullExceptionParser());
        }

        // Update the alarm manager with any upcoming alarms
        updateScheduledIntents();
        registerAlertContentObserver();
    }

    private void registerAlertContentObserver()
    {
        m_alertContentObserver = new AlertContentObserver(this);
        StorageObservers.INSTANCE.registerObserver(m_alertContentObserver);
    }

    private AlertContentObserver m_alertContentObserver;

    public WhenDidIDatabaseAdapter getDBAdapter()
    {
        // Recreates the accessor if the package-visible field has been cleared, so the accessor
        // used below is never null.
        if (m_dbAccessor == null)
        {
            m_dbAccessor = new DatabaseAccessor(this);
        }
        return m_dbAccessor.getDBAdapter();
    }

    private void loadLocales()
    {
        m_decimalFormat = DecimalFormat.getInstance();
        m_mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        m_timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        m_currencyFormat = NumberFormat.getCurrencyInstance();
    }

    public DateFormat getMediumDateFormat()
    {
        return m_mediumDateFormat;
    }

    public Preferences getPreferences()
    {
        return m_preferences;
    }

    public NumberFormat getDecimalFormat()
    {
        return m_decimalFormat;
    }

    public DateFormat getTimeFormat()
    {
        return m_timeFormat;
    }

    public NumberFormat getCurrencyFormat()
    {
        return m_currencyFormat;
    }

    /*
     * Start service to update alarm manager with next scheduled items
     */
    private void updateScheduledIntents()
    {
        // Starting the refresh service and scheduling the midnight run share one try block. If the
        // first step throws, the second is skipped, and the error is only logged so startup
        // continues.
        try
        {
            Intent startServiceIntent = AlertSchedular.createRefreshAlarmsNowIntent(this);
            startService(startServiceIntent);
            // Also schedule midnight update
            ScheduledService.scheduleMidnight(this);
        }
        catch (Exception e)
        {
            Logger.logError("updateScheduledIntents: Failed to start service", e);
        }
    }

    DatabaseAccessor m_dbAccessor = null;
    /**
     * The first call to checkLitePresence sets this flag to false.
     */
    private boolean m_checkLitePresence = true;

    private DateFormat m_mediumDateFormat;
    private NumberFormat m_decimalFormat;
    private DateFormat m_timeFormat;
    private NumberFormat m_currencyFormat;
    private Preferences m_preferences = null;

    public static boolean isLastTopicIdSet()
    {
        // -1 marks that no topic is set; any id of 0 or more counts as set.
        return s_lastTopicId >= 0;
    }

    public static void setLastTopicId(long id)
    {
        s_lastTopicId = id;
    }

    public static void setLastTopicId(Bundle bundle)
    {
        // A bundle without "topicid" resets the field to -1, the same as clearLastTopicId.
        s_lastTopicId = bundle.getLong("topicid", -1);
    }

    public static long getLastTopicId()
    {
        return s_lastTopicId;
    }

    private void loadLastTopicId()
    {
        SharedPreferences savedStates = getSharedPreferences(PREFERENCE_STATES_NAME, MODE_PRIVATE);

        if (savedStates != null)
        {
            s_lastTopicId = savedStates.getLong("topicid", -1);
        }
    }

    public void saveLastTopic()
    {
        SharedPreferences savedStates = getSharedPreferences(PREFERENCE_STATES_NAME, MODE_PRIVATE);

        if (savedStates != null)
        {
            SharedPreferences.Editor stateEditor = savedStates.edit();
            stateEditor.putLong("topicid", s_lastTopicId);
            // commit writes synchronously, so the value is stored by the time this method returns.
            stateEditor.commit();
        }
    }

    public static boolean shouldAskPermission()
    {
        // Returns true from API 23 upward, where dangerous permissions are granted at runtime.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static void clearLastTopicId()
    {
        s_lastTopicId = -1;
    }

    public boolean checkLitePresence()
    {
        // Returns true only on the first call for this application instance; every later call
        // returns false.
        boolean result = false;

        if (m_checkLitePresence)
        {
            m_checkLitePresence = false;
            result = true;
        }

        return result;
    }
}
