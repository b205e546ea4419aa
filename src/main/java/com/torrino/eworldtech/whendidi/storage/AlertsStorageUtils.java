/*
 * Stores alerts and their predefined end times in the SQLite tables "alerts" and
 * "predefinedendtimes" through the shared database adapter. Most writes run inside a transaction
 * that is marked successful only after the insert, update or delete returns, and endTransaction in
 * finally then commits or rolls back. Alerts are read through one joined query, and
 * createAlertFromCursor depends on its column order. Each row's JSON data column is parsed back
 * into recurring info and a notification. End times in that recurring info are then completed from
 * a lazily built id-to-end-time map, so reading alerts can itself query the end-times table.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.AlertNotification;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertsStorageUtils {
    private WhenDidIDatabaseAdapter m_dbAdapter;
    /**
     * Cache of every predefined end time keyed by row id; null until fetchAllPredefinedEndTimesMap
     * first runs.
     */
    private Map<Long, PredefinedEndTime> m_predefinedEndTimeMap;

    /**
     * Order matters: createPredefinedEndTimeFromCursor reads id, title and end time at positions
     * 0, 1 and 2.
     */
    public static String[] PREDEFINED_END_TIMES_ALL_COLUMNS = {"_id", "title", "endtime"};

    public AlertsStorageUtils(WhenDidIDatabaseAdapter dbAdapter) {
        m_dbAdapter = dbAdapter;
    }

    public long addAlert(TopicAlert alert) {
        // SQLiteDatabase.insert returns -1 when the row can't be written, and that value is then
        // both set on the alert and returned.
        long id = -1;

        try {
            m_dbAdapter.getDatabase().beginTransaction();

            ContentValues alertValues = createContentValueFromAlert(alert);

            id = m_dbAdapter.getDatabase().insert(
                    "alerts", null, alertValues);
            // The new row id is written back so the caller's object can later be updated or
            // deleted by id.
            alert.setId(id);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        }
        finally {
            m_dbAdapter.getDatabase().endTransaction();
        }

        return id;
    }

    public void resyncAlert(TopicAlert alert) {

        try {
            m_dbAdapter.getDatabase().beginTransaction();

            ContentValues alertValues = createContentValueFromAlert(alert);

            // Unlike addAlert, the alert's own id is supplied, so the row is inserted under that
            // id rather than a newly assigned one.
            alertValues.put("_id", alert.getId());
            m_dbAdapter.getDatabase().insert(
                    "alerts", null, alertValues);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        }
        finally {
            m_dbAdapter.getDatabase().endTransaction();
        }
    }

    public long addPredefinedEndTime(PredefinedEndTime predefinedEndTime) {
        long id = -1;

        try {
            m_dbAdapter.getDatabase().beginTransaction();

            ContentValues endTimeValues = new ContentValues();
            endTimeValues.put("title", predefinedEndTime.getTitle());
            endTimeValues.put("endtime", predefinedEndTime.getEndTimeHHMM());

            id = m_dbAdapter.getDatabase().insert(
                    "predefinedendtimes", null, endTimeValues);

            predefinedEndTime.setId(id);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        }
        finally {
            m_dbAdapter.getDatabase().endTransaction();
        }

        return id;
    }

    public void resyncPredefinedEndTime(PredefinedEndTime predefinedEndTime) {
        try {
            m_dbAdapter.getDatabase().beginTransaction();

            ContentValues endTimeValues = new ContentValues();

            endTimeValues.put("_id", predefinedEndTime.getId());
            endTimeValues.put("title", predefinedEndTime.getTitle());
            endTimeValues.put("endtime", predefinedEndTime.getEndTimeHHMM());


            // As in resyncAlert the existing id is inserted explicitly; the returned row id, which
            // is -1 if the insert fails, then replaces the object's id.
            long id = m_dbAdapter.getDatabase().insert(
                    "predefinedendtimes", null, endTimeValues);

            predefinedEndTime.setId(id);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        }
        finally {
            m_dbAdapter.getDatabase().endTransaction();
        }

    }


    public void updateAlert(TopicAlert alert) {
        try {
            m_dbAdapter.getDatabase().beginTransaction();

            ContentValues alertValues = createContentValueFromAlert(alert);

            // The where clause is built from the numeric id, so only that row changes; _id itself
            // is never among the values.
            m_dbAdapter.getDatabase().update(
                    "alerts", alertValues,
                    "_id=" + alert.getId(), null);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        }
        finally {
            m_dbAdapter.getDatabase().endTransaction();
        }
    }

    /**
     * Leaves _id out, so the same values serve inserts that let the database choose the id as well
     * as updates keyed by id. Recurring info and notification share the single data column as one
     * JSON string, which createAlertFromCursor splits again with JSONHelper.parseRecurringInfo and
     * parseAlertNotification.
     */
    protected ContentValues createContentValueFromAlert(TopicAlert alert) {
        ContentValues alertValues = new ContentValues();

        alertValues.put("topicid", alert.getTopicId());
        alertValues.put("title", alert.getTitle());
        alertValues.put("desc", alert.getDescription());

        // now convert recurring info and notification to JSON
        String jsonData = JSONHelper.toJSONString(alert.getRecurringInfo(), alert.getNotification());
        alertValues.put("data", jsonData);


        return alertValues;
    }

    /**
     * Unlike the other write methods here this runs without its own transaction; the id in the
     * where clause selects the single row to change.
     */
    public void updatePredefinedEndTime(PredefinedEndTime endtime) {
        ContentValues endTimeValues = new ContentValues();
        endTimeValues.put("endtime", endtime.getEndTimeHHMM());
        endTimeValues.put("title", endtime.getTitle());

        m_dbAdapter.getDatabase().update(
                "predefinedendtimes", endTimeValues,
                "_id= "
                        + endtime.getId(), null);
    }

    public void delete(TopicAlert alert) {
        try {
            m_dbAdapter.getDatabase().beginTransaction();

            String selection = "_id="
                    + alert.getId();

            m_dbAdapter.getDatabase().delete(
                    "alerts", selection, null);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        } finally {
            m_dbAdapter.getDatabase().endTransaction();
        }

    }

    public void deletePredefinedEndTime(PredefinedEndTime predefinedEndTime) {
        try {
            m_dbAdapter.getDatabase().beginTransaction();

            String selection = "_id="
                    + predefinedEndTime.getId();

            m_dbAdapter.getDatabase()
                    .delete("predefinedendtimes", selection, null);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        } finally {
            m_dbAdapter.getDatabase().endTransaction();
        }
    }

    /**
     * Removes every alert of the topic in one statement, e.g. topicId 4 gives the where clause
     * topicid=4.
     */
    public void deleteAlertsByTopicId(long topicId) {
        try {
            m_dbAdapter.getDatabase().beginTransaction();

            String topicsSelection = "topicid" + "=" + topicId;

            m_dbAdapter.getDatabase().delete(
                    "alerts", topicsSelection, null);

            m_dbAdapter.getDatabase().setTransactionSuccessful();
        } finally {
            m_dbAdapter.getDatabase().endTransaction();
        }
    }

    public TopicAlert fetchAlertById(long id) {
        TopicAlert alert = null;

        Cursor cursor = queryAlerts(id, -1);

        // On an empty cursor moveToFirst leaves it after the last row, so no match yields null.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            alert = createAlertFromCursor(cursor);
        }
        cursor.close();

        return alert;
    }

    /**
     * Reads every alert joined with its topic and keeps only those for which hasAnyNotifications
     * is true.
     */
    public List<TopicAlert> fetchAllNotificationEnabledAlertsList() {
        List<TopicAlert> alerts = new ArrayList<TopicAlert>();

        Cursor cursor = queryAlerts(-1, -1);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {

                TopicAlert alert = createAlertFromCursor(cursor);

                if (alert.hasAnyNotifications()) {
                    alerts.add(alert);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        return alerts;
    }


    public List<TopicAlert> fetchAllAlertsList() {
        List<TopicAlert> alerts = new ArrayList<TopicAlert>();

        // When the database is closed no query is made and an empty list is returned.
        if (m_dbAdapter.getDatabase().isOpen()) {

            Cursor cursor = fetchCursorAllAlerts();

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    TopicAlert alert = createAlertFromCursor(cursor);
                    alerts.add(alert);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return alerts;
    }


    /**
     * Returns null when no end time has this id.
     */
    public PredefinedEndTime fetchPredefinedEndTimeById(long id) {
        PredefinedEndTime endTime = null;
        String selection = "_id=" + id;
        Cursor cursor = queryPredefinedEndTimes(selection, PREDEFINED_END_TIMES_ALL_COLUMNS);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            endTime = createPredefinedEndTimeFromCursor(cursor);
        }
        cursor.close();

        return endTime;
    }


    public List<PredefinedEndTime> fetchAllPredefinedEndTimesList() {
        List<PredefinedEndTime> endTimes = new ArrayList<PredefinedEndTime>();

        Cursor cursor = fetchCursorAllPredefinedEndTimes();

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                PredefinedEndTime endtime = createPredefinedEndTimeFromCursor(cursor);
                endTimes.add(endtime);
            } while (cursor.moveToNext());

        }

        cursor.close();

        return endTimes;
    }


    /**
     * Builds the cache once from all end-time rows; later calls return the same map without
     * touching the database, and none of the write methods here change it, so rows written
     * afterwards through this instance do not appear in it.
     */
    public Map<Long, PredefinedEndTime> fetchAllPredefinedEndTimesMap() {
        if (m_predefinedEndTimeMap != null) {
            return m_predefinedEndTimeMap;
        }

        m_predefinedEndTimeMap = new HashMap<Long, PredefinedEndTime>();
        Cursor cursor = fetchCursorAllPredefinedEndTimes();

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                PredefinedEndTime endtime = createPredefinedEndTimeFromCursor(cursor);
                m_predefinedEndTimeMap.put(endtime.getId(), endtime);
            } while (cursor.moveToNext());

        }

        cursor.close();
        return m_predefinedEndTimeMap;
    }


    /**
     * Same query as fetchAllAlertsListByTopicId, but alerts without any notifications are dropped.
     */
    public List<TopicAlert> fetchAllEnabledAlertsListByTopicId(long topicId) {
        List<TopicAlert> alerts = new ArrayList<TopicAlert>();
        Cursor cursor = queryAlerts(-1, topicId);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            do {

                TopicAlert alert = createAlertFromCursor(cursor);

                if (alert.hasAnyNotifications()) {
                    alerts.add(alert);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        return alerts;
    }


    public List<TopicAlert> fetchAllAlertsListByTopicId(long topicId) {
        List<TopicAlert> alerts = new ArrayList<TopicAlert>();
        Cursor cursor = queryAlerts(-1, topicId);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            do {

                TopicAlert alert = createAlertFromCursor(cursor);

                alerts.add(alert);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return alerts;
    }


    public Cursor fetchCursorAllPredefinedEndTimes() {
        // A null selection returns every row; queryPredefinedEndTimes sorts them by end time.
        String orderBySortString = null;
        return queryPredefinedEndTimes(orderBySortString, PREDEFINED_END_TIMES_ALL_COLUMNS);
    }

    public Cursor fetchCursorAllAlerts() {
        return queryAlerts(-1, -1);
    }



    // A negative id leaves the corresponding filter out
    private String createBaseQuerySql(long alertId, long topicId) {

        // The select order (alert id, title, description, topic id, JSON data, topic name) must
        // match the positional reads in createAlertFromCursor.
        final String columns = "A." + "_id" + "," +
                "A.title" + "," +
                "A.desc" + "," +
                "topicid" + "," +
                "data" + "," +
                "name"
        ;

        // The join keeps only alerts whose topicid matches an existing topic row and adds that
        // topic's name; e.g. alertId 5 and topicId -1 append only " AND A._id=5".
        String query = "select " + columns + " from " + "alerts" + " as A" + " JOIN topics as T " +
                " where A.topicid=T._id";

        if(alertId >= 0)
            query += " AND A._id=" + alertId ;

        if(topicId >= 0)
            query += " AND topicid=" + topicId ;

        return query;
    }

    private Cursor queryAlerts(long alertId, long topicId) {

        String query = createBaseQuerySql(alertId, topicId);

        // No selection arguments are passed because the only values in the SQL are the two numeric
        // ids.
        return m_dbAdapter.getDatabase().rawQuery(query, null);
    }

    public Cursor queryPredefinedEndTimes(String selection, String... columns) {

        // Rows are always ordered by endtime ascending; selection is raw SQL, and passing
        // PREDEFINED_END_TIMES_ALL_COLUMNS gives the column order
        // createPredefinedEndTimeFromCursor expects.
        String orderBySortString = "endtime";

        return m_dbAdapter.getDatabase().query(
                "predefinedendtimes", columns,
                selection, null, null, null, orderBySortString);
    }


    public TopicAlert createAlertFromCursor(Cursor cursor) {

        // Columns are read by position, relying on the select order in createBaseQuerySql.
        int columnIndex = 0;
        long id = cursor.getLong(columnIndex++);
        String title = cursor.getString(columnIndex++);
        String description = cursor.getString(columnIndex++);
        long topicIdLong = cursor.getLong(columnIndex++);
        String jsonData = cursor.getString(columnIndex++);
        String topicName = cursor.getString(columnIndex++);

        // now parse JSON
        RecurringInfo recurringInfo = JSONHelper.parseRecurringInfo(jsonData);

        // Fills each end time's HHMM from its predefined end time before the alert is built; this
        // may load the end-time cache, running a second query while this cursor is still open.
        setEndTimeValues(recurringInfo);

        AlertNotification notification = JSONHelper.parseAlertNotification(jsonData);

        TopicAlert topicAlert = new TopicAlert();
        topicAlert.setId(id);
        topicAlert.setTitle(title);
        topicAlert.setDescription( description );
        topicAlert.setTopicId(topicIdLong);
        topicAlert.setRecurringInfo(recurringInfo);
        topicAlert.setNotification(notification);
        topicAlert.setTopicName(topicName);

        return topicAlert;

    }

    private void setEndTimeValues(RecurringInfo recurringInfo) {
        RecurringType recurringType = recurringInfo.getRecurringType();

        // DAYS_AFTER_EVENT resolves only its first end time; DAILY resolves every end time in its
        // list, WEEKLY every entry of the per-day map and MONTHLY every entry of the monthly map.
        // Other types are left as parsed.
        if(recurringType == RecurringType.DAYS_AFTER_EVENT) {
            AlertEndTime et = recurringInfo.firstAlertEndTime();
            setPredefinedValues(et);
        }
        else if ((recurringType == RecurringType.DAILY) || (recurringType == RecurringType.DAYS_AFTER_EVENT)) {
            List<AlertEndTime> endTimeList = recurringInfo.getAlertEndTimeList();

            for (AlertEndTime at : endTimeList) {
                setPredefinedValues(at);
            }
        }

        else if(recurringType == RecurringType.WEEKLY) {
            Map<DayOfWeek, AlertEndTime> endTimeMap = recurringInfo.getWeeklyDaysEndTimes();

            for (AlertEndTime at : endTimeMap.values()) {
                setPredefinedValues(at);
            }
        }
        else if(recurringType == RecurringType.MONTHLY) {
            Map<Integer, AlertEndTime> endTimeMap = recurringInfo.getMonthlyEndTimes();

            for (AlertEndTime at : endTimeMap.values()) {
                setPredefinedValues(at);
            }
        }

    }


    private void setPredefinedValues(AlertEndTime alertEndTime) {
        Map<Long, PredefinedEndTime>  predefinedEndTimeMap  = fetchAllPredefinedEndTimesMap();

        long predefinedEndTimeId = alertEndTime.getPredefinedEndTimeId();
        // An id with no matching predefined end time leaves the alert end time unchanged.
        PredefinedEndTime predefinedEndTime = predefinedEndTimeMap.get(predefinedEndTimeId);

        if (predefinedEndTime != null) {
            int predefinedEndTimeEndTimeHHMM = predefinedEndTime.getEndTimeHHMM();
            alertEndTime.setPredefinedEndTimeHHMM(predefinedEndTimeEndTimeHHMM);
        }
    }

    /**
     * Works on any cursor whose first three columns are id, title and integer end time, in the
     * order of PREDEFINED_END_TIMES_ALL_COLUMNS.
     */
    public static PredefinedEndTime createPredefinedEndTimeFromCursor(Cursor cursor) {
        int columnIndex = 0;
        long id = cursor.getLong(columnIndex++);
        String title = cursor.getString(columnIndex++);
        int endTime = cursor.getInt(columnIndex++);

        PredefinedEndTime predefinedEndTime = new PredefinedEndTime();
        predefinedEndTime.setId(id);
        predefinedEndTime.setTitle(title);
        predefinedEndTime.setEndTimeHHMM(endTime);

        return predefinedEndTime;
    }

}
