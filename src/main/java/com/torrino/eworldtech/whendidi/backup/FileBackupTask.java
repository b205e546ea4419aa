/*
 * Exports the stored measurements, predefined end times, topics, events, favourites, alerts and
 * app data rows into one JSON backup file on an AsyncTask background thread, while an optional
 * horizontal progress dialog on the UI thread shows the percentage done. doInBackground gets the
 * file handle, wraps it in a buffered writer and hands it to writeAllData. writeAllData first
 * counts the rows so that each written item can publish a percentage. It then builds the JSON by
 * writing header fields and array brackets as raw text and serializing each record through its own
 * JSONObject. Cancellation from the dialog's stop button is polled inside every writing loop.
 * onPostExecute turns the resulting BackupErrorType into a toast message and then notifies the
 * optional completion listener.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertNotification;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.data.AppData;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.AppDataStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String parameters passed to execute are ignored, progress values are whole percentages from
 * 0 to 100, and the result is a BackupErrorType that onPostExecute maps to a message.
 */
public class FileBackupTask extends AsyncTask<String, Integer, BackupErrorType> {
    protected final WhenDidIDatabaseAdapter m_dbAdapter;
    protected final Context m_context;
    protected final BackupCompletionListener m_backupCompletionListener;
    /**
     * Null when the task was built with showProgress false; every use is guarded by m_showProgress
     * rather than by a null check.
     */
    protected ProgressDialog m_progressDialog;
    private boolean m_showProgress;

    public FileBackupTask(WhenDidIDatabaseAdapter dbAdapter, Context context, BackupCompletionListener backupListener) {
        this(dbAdapter, context, backupListener, true);
    }

    /**
     * The dialog is built here in the constructor so it exists before onPreExecute shows it; with
     * showProgress false no dialog is created and the task runs with no feedback except the
     * cancellation toast.
     */
    public FileBackupTask(WhenDidIDatabaseAdapter dbAdapter, Context context,
                          BackupCompletionListener backupListener, boolean showProgress) {
        m_dbAdapter = dbAdapter;
        m_context = context;
        m_backupCompletionListener = backupListener;
        m_showProgress = showProgress;
        if (m_showProgress) {
            m_progressDialog = new ProgressDialog(context);
            m_progressDialog.setMessage(context.getString(R.string.backing_up_data));
            m_progressDialog.setIndeterminate(false);
            // A maximum of 100 matches the percentages published by writeAllData, so setProgress
            // can receive them unchanged.
            m_progressDialog.setMax(100);
            m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The back key and outside taps cannot dismiss the dialog, so the stop button is the
            // only way for the user to end the backup early.
            m_progressDialog.setCancelable(false);
            m_progressDialog.setTitle(context.getString(R.string.saving));
            m_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stop_backup), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) sets the cancelled flag and interrupts the worker thread; the
                    // writing loops notice it through isCancelled and return CANCELLED, and
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    FileBackupTask.this.cancel(true);
                }
            });
        }
    }

    @Override
    protected BackupErrorType doInBackground(String... strings) {
        BackupErrorType result = BackupErrorType.NO_ERROR;
        File saveFile;
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            // A failure to obtain the target file is reported as NO_STORAGE before any writer is
            // opened, so nothing needs closing on this path.
            saveFile = FileUtils.createFileHandle(m_context);
        } catch (IOException e) {
            Logger.logError("Cannot create file handle", e);
            return BackupErrorType.NO_STORAGE;
        }
        try {
            fileWriter = new FileWriter(saveFile);
            // An 8192-character buffer batches the many small writes of brackets, commas and
            // per-record JSON into fewer file writes.
            writer = new BufferedWriter(fileWriter, 8192);
            // writeAllData itself returns NO_ERROR or CANCELLED; its I/O errors become
            // FAILED_DATA_SAVE and its serialization errors become JSON_DATA_SAVE in the catch
            // blocks below.
            result = writeAllData(m_dbAdapter, writer);
        } catch (IOException e) {
            Logger.logError("Failed writing data", e);
            result = BackupErrorType.FAILED_DATA_SAVE;
        } catch (JSONException e) {
            Logger.logError("Failed writing data", e);
            result = BackupErrorType.JSON_DATA_SAVE;
        } finally {
            // Closing the BufferedWriter flushes any buffered text into fileWriter before closing
            // it. This also runs after a cancellation, which leaves the file holding only the part
            // written so far.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // fileWriter is closed separately so the file is released even when the BufferedWriter
            // was never created; close failures here are only printed and do not change the
            // result.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Writes one JSON object in a fixed order: header fields, measurements, predefined end times,
     * then topics with their events, favourites and alerts, and finally app data. The parameter
     * shadows the field of the same name. Each section except app data ends with "],". App data is
     * always written, even when empty, so it must stay last for the object to close without a
     * trailing comma. On cancellation the method returns CANCELLED at once without closing the
     * JSON.
     */
    protected BackupErrorType writeAllData(WhenDidIDatabaseAdapter m_dbAdapter, BufferedWriter writer) throws IOException, JSONException {
        BackupErrorType result = BackupErrorType.NO_ERROR;
        MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(m_dbAdapter);
        TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(m_dbAdapter, true);
        EventsStorageUtils eventStorageUtils = new EventsStorageUtils(m_dbAdapter);
        FavouritesStorageUtils favouritesStorageUtils = new FavouritesStorageUtils(m_dbAdapter);
        AppDataStorageUtils appDataStorageUtils = new AppDataStorageUtils(m_dbAdapter);
        AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(m_dbAdapter);
        List<Measurement> measurementsList = measurementStorageUtils.fetchAllMeasurementsList();
        List<Topic> topicsList = topicsStorageUtils.fetchAllTopicsList();
        List<Favourite> favouritesList = favouritesStorageUtils.fetchAllFavouritesList();
        List<PredefinedEndTime> predefinedEndTimesList = alertsStorageUtils.fetchAllPredefinedEndTimesList();
        List<TopicAlert> alertsList = alertsStorageUtils.fetchAllAlertsList();
        int totalEvents = eventStorageUtils.getEventCount();
        int topicsSize = topicsList.size();
        int measurementSize = measurementsList.size();
        int favouritesSize = favouritesList.size();
        int endTimesSize = predefinedEndTimesList.size();
        int alertsSize = alertsList.size();
        // App data is only counted here. This cursor is closed at once, and a fresh one is opened
        // when the rows are actually written.
        Cursor appDataCountCursor = appDataStorageUtils.cursorAllData();
        int appDataSize = 0;
        try {
            appDataSize = appDataCountCursor.getCount();
        } finally {
            appDataCountCursor.close();
        }
        // totalSize is the number of progress steps, and each written record adds one to total.
        // Example: 2 measurements, 3 topics and 5 events with nothing else give totalSize 10, so
        // after the first measurement the dialog shows 1 * 100 / 10 = 10 percent.
        int totalSize = measurementSize + topicsSize + totalEvents + favouritesSize + endTimesSize + alertsSize + appDataSize;
        // Subclasses may reserve extra steps on top of the record count; the base class adds none.
        totalSize += getExtraProgress(totalSize);
        int total = 0;
        // Start by writing the version of the file used.
        writer.write("{" + FileConstants.VERSION + FileConstants.BACKUP_VERSION + ",");
        writer.newLine();
        Date savedDate = new Date();
        // The save time is written twice, as epoch milliseconds and as formatted text. Header
        // values are concatenated as raw text, so the text value needs the explicit quotes.
        writer.write(FileConstants.SAVED_DATE_LONG + savedDate.getTime() + ",");
        writer.newLine();
        writer.write(FileConstants.SAVED_DATE + "\"" + ConversionUtils.formatDate(savedDate) + "\"" + ",");
        writer.newLine();
        writer.write(FileConstants.EVENT_COUNT + totalEvents + ",");
        writer.newLine();
        writer.write(FileConstants.TOPIC_COUNT + topicsSize + ",");
        writer.newLine();
        // Write out all measurements.
        if (measurementSize > 0) {
            writer.write(FileConstants.MEASUREMENTS_START + "[");
            writer.newLine();
            for (int i = 0; i < measurementSize; ++i) {
                // Check for cancellation request.
                if (isCancelled()) {
                    result = BackupErrorType.CANCELLED;
                    return result;
                }
                ++total;
                publishProgress(total * 100 / totalSize);
                Measurement measurement = measurementsList.get(i);
                writeMeasurement(writer, measurement);
                // A comma follows every record but the last, which keeps the array valid JSON.
                if (i < measurementSize - 1) {
                    writer.write(",");
                }
                writer.newLine();
            }
            // Every array before app data closes with a trailing comma because another member
            // always follows it.
            writer.write(FileConstants.END_TAG + "," + "\n");
        }
        if (endTimesSize > 0) {
            // Write out all predefined end times.
            writer.write(FileConstants.PREDEFINED_END_TIMES_START + "[");
            writer.newLine();
            for (int i = 0; i < endTimesSize; ++i) {
                PredefinedEndTime endTime = predefinedEndTimesList.get(i);
                writeEndTime(writer, endTime);
                // Check for potential cancellation.
                if (isCancelled()) {
                    result = BackupErrorType.CANCELLED;
                    return result;
                }
                ++total;
                publishProgress(total * 100 / totalSize);
                if (i < endTimesSize - 1) {
                    writer.write(",");
                }
                writer.newLine();
            }
            writer.write(FileConstants.END_TAG + "," + "\n");
        }
        // Events, favourites and alerts are nested under this check, so with no topics none of
        // those three arrays is written, even when favourites or alerts exist.
        if (topicsSize > 0) { // First export topics only if there are any.
            // Now write out all topics.
            writer.write(FileConstants.TOPICS_START + "[");
            writer.newLine();
            int j = 0;
            for (j = 0; j < topicsSize; ++j) {
                // Check for potential cancellation.
                if (isCancelled()) {
                    result = BackupErrorType.CANCELLED;
                    return result;
                }
                ++total;
                publishProgress(total * 100 / totalSize);
                Topic topic = topicsList.get(j);
                writeTopic(writer, topic);
                if (j < topicsSize - 1) {
                    writer.write(",");
                }
                writer.newLine();
            }
            writer.write(FileConstants.END_TAG + "," + "\n");
            // Write out all the events.
            writer.write(FileConstants.EVENTS_START + "[");
            writer.newLine();
            boolean eventWritten = false;
            for (j = 0; j < topicsSize; ++j) {
                Topic topic = topicsList.get(j);
                // Events are read topic by topic, with one cursor opened and closed for each topic
                // id in topicsList.
                Cursor cursor = eventStorageUtils.fetchCursorAllTopicEvents(topic.getId());
                try {
                    // moveToFirst followed by isAfterLast skips an empty cursor before the
                    // do-while reads its first row.
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        do {
                            // Create the event.
                            Event event = EventsStorageUtils.createEventFromCursor(cursor);
                            // A comma is written before every event except the first one, so the
                            // merged events array stays valid JSON across the many cursors.
                            if (eventWritten) {
                                writer.write(",");
                                writer.newLine();
                            }
                            writeEvent(writer, event);
                            eventWritten = true;
                            // Check for potential cancellation.
                            if (isCancelled()) {
                                result = BackupErrorType.CANCELLED;
                                return result;
                            }
                            ++total;
                            publishProgress(total * 100 / totalSize);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Close the cursor no matter what!
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // With no events, the array is written as "[" and "]," on consecutive lines; otherwise
            // the last event still needs its line ending.
            if (eventWritten) {
                writer.newLine();
            }
            writer.write(FileConstants.END_TAG + "," + "\n");
            // Write out favourites if there are any.
            if (favouritesSize > 0) {
                writer.write(FileConstants.FAVOURITES_START + "[");
                writer.newLine();
                for (j = 0; j < favouritesList.size(); ++j) {
                    Favourite favourite = favouritesList.get(j);
                    writeFavourite(writer, favourite);
                    if (isCancelled()) {
                        result = BackupErrorType.CANCELLED;
                        return result;
                    }
                    ++total;
                    publishProgress(total * 100 / totalSize);
                    if (j != favouritesSize - 1) {
                        writer.write(",");
                    }
                    writer.newLine();
                }
                writer.write(FileConstants.END_TAG + "," + "\n");
            }
            // Write out alerts if there are any.
            if (alertsSize > 0) {
                writer.write(FileConstants.ALERTS_START + "[");
                writer.newLine();
                for (j = 0; j < alertsSize; ++j) {
                    TopicAlert alert = alertsList.get(j);
                    writeAlert(writer, alert);
                    if (isCancelled()) {
                        result = BackupErrorType.CANCELLED;
                        return result;
                    }
                    ++total;
                    publishProgress(total * 100 / totalSize);
                    if (j != alertsSize - 1) {
                        writer.write(",");
                    }
                    writer.newLine();
                }
                writer.write(FileConstants.END_TAG + "," + "\n");
            }
        }
        // App data is written unconditionally and last. Its closing "]" carries no comma, which is
        // what makes the trailing commas of the earlier sections valid.
        writer.write(FileConstants.APP_DATA_START + "[");
        writer.newLine();
        Cursor appDataCursor = appDataStorageUtils.cursorAllData();
        try {
            appDataCursor.moveToFirst();
            if (!appDataCursor.isAfterLast()) {
                do {
                    AppData appData = AppDataStorageUtils.createAppDataFromCursor(appDataCursor);
                    writeAppData(writer, appData);
                    if (isCancelled()) {
                        result = BackupErrorType.CANCELLED;
                        return result;
                    }
                    ++total;
                    publishProgress(total * 100 / totalSize);
                    // Uses the cursor's own position rather than a precounted size, since the
                    // earlier count came from a separate cursor that is already closed.
                    if (!appDataCursor.isLast()) {
                        writer.write(",");
                    }
                    writer.newLine();
                } while (appDataCursor.moveToNext());
            }
        } finally {
            if (appDataCursor != null) {
                appDataCursor.close();
            }
        }
        writer.write(FileConstants.END_TAG + "\n");
        writer.write("}" + "\n");
        writer.flush();
        return result;
    }

    /**
     * Hook for subclasses: the returned number of steps is added to totalSize before any progress
     * is published, so a larger value lowers every percentage written here. Example: 10 records
     * plus 10 extra steps make the last record show 50 percent.
     */
    protected int getExtraProgress(int totalSize) {
        return 0;
    }

    /**
     * JSONHelper serializes the alert's recurring info and notification together into one string,
     * which is stored under the data key. In the file this field is therefore an escaped JSON
     * string value, not a nested object.
     */
    protected void writeAlert(BufferedWriter writer, TopicAlert alert) throws JSONException, IOException {
        JSONObject alertObj = new JSONObject();
        alertObj.put(FileConstants.ALERT_ID, alert.getId());
        alertObj.put(FileConstants.ALERT_TOPIC_ID, alert.getTopicId());
        alertObj.put(FileConstants.ALERT_TITLE, alert.getTitle());
        alertObj.put(FileConstants.ALERT_DESCRIPTION, alert.getDescription());
        RecurringInfo recurringInfo = alert.getRecurringInfo();
        AlertNotification notification = alert.getNotification();
        String dataObj = JSONHelper.toJSONString(recurringInfo, notification);
        alertObj.put(FileConstants.ALERT_DATA, dataObj);
        writer.write(alertObj.toString());
    }

    protected void writeEndTime(BufferedWriter writer, PredefinedEndTime endTime) throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FileConstants.PREDEFINED_END_TIME_ID, endTime.getId());
        obj.put(FileConstants.PREDEFINED_END_TIME_TITLE, endTime.getTitle());
        obj.put(FileConstants.PREDEFINED_END_TIME, endTime.getEndTimeHHMM());
        writer.write(obj.toString());
    }

    protected void writeEvent(BufferedWriter writer, Event event) throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FileConstants.EVENT_ID, event.getId());
        obj.put(FileConstants.EVENT_PRICE, event.getPrice());
        obj.put(FileConstants.EVENT_QUANTITY, event.getQuantity());
        obj.put(FileConstants.EVENT_TIME, event.getTimeMs());
        obj.put(FileConstants.EVENT_TOPIC_ID, event.getTopicId());
        obj.put(FileConstants.EVENT_NOTE, event.getNote());
        writer.write(obj.toString());
    }

    protected void writeFavourite(BufferedWriter writer,
                                   Favourite favourite) throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FileConstants.FAVOURITE_ID, favourite.getId());
        // The type is stored as its getDbValue value rather than as a Java name; topics and
        // measurements use the same pattern for their types.
        obj.put(FileConstants.FAVOURITE_TYPE, favourite.getFavouriteType().getDbValue());
        obj.put(FileConstants.FAVOURITE_DESCRIPTION, favourite.getDescription());
        obj.put(FileConstants.FAVOURITE_TOPIC_ID, favourite.getTopicId());
        obj.put(FileConstants.FAVOURITE_GROUP_ID, favourite.getGroupId());
        obj.put(FileConstants.FAVOURITE_PARAM1, favourite.getParam1());
        obj.put(FileConstants.FAVOURITE_PARAM2, favourite.getParam2());
        obj.put(FileConstants.FAVOURITE_PARAM3, favourite.getParam3());
        obj.put(FileConstants.FAVOURITE_PARAM4, favourite.getParam4());
        obj.put(FileConstants.FAVOURITE_TEXT_PARAM, favourite.getTextParam());
        writer.write(obj.toString());
    }

    protected void writeAppData(BufferedWriter writer,
                                   AppData appData) throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FileConstants.APPDATA_NAME, appData.getName());
        obj.put(FileConstants.APPDATA_VALUE, appData.getValue());
        writer.write(obj.toString());
    }

    protected void writeTopic(BufferedWriter writer,
                                   Topic topic) throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FileConstants.TOPIC_ID, topic.getId());
        obj.put(FileConstants.TOPIC_NAME, topic.getName());
        obj.put(FileConstants.TOPIC_DESCRIPTION, topic.getDescription());
        obj.put(FileConstants.TOPIC_MEASUREMENT_ID, topic.getMeasurementId());
        obj.put(FileConstants.TOPIC_OPERATION_TYPE, topic.getOperationType().getDbValue());
        obj.put(FileConstants.TOPIC_TYPE, topic.getTopicType().getDbValue());
        obj.put(FileConstants.TOPIC_ARCHIVE, topic.isArchived());
        writer.write(obj.toString());
    }

    protected void writeMeasurement(BufferedWriter writer, Measurement measurement)
            throws JSONException, IOException {
        JSONObject obj = new JSONObject();
        obj.put(FileConstants.MEASUREMENT_ID, measurement.getId());
        obj.put(FileConstants.MEASUREMENT_NAME, measurement.getName());
        obj.put(FileConstants.MEASUREMENT_SYMBOL, measurement.getSymbolText());
        obj.put(FileConstants.MEASUREMENT_TYPE, measurement.getMeasurementType().getDbValue());
        obj.put(FileConstants.MEASUREMENT_FORMAT, measurement.getMeasurementFormat().getDbValue());
        writer.write(obj.toString());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (m_showProgress) {
            // Shown on the UI thread just before doInBackground starts.
            m_progressDialog.show();
        }
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (m_showProgress) {
            // progress[0] is the single percentage passed to each publishProgress call.
            m_progressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once cancel has been called, so this toast is the only
        // feedback for a cancelled backup and appears even when the progress dialog is off; the
        // completion listener is not notified on this path.
        Toast.makeText(m_context, R.string.backup_cancelled, Toast.LENGTH_LONG).show();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(BackupErrorType result) {
        super.onPostExecute(result);
        String message;
        // Maps each result to a user-facing string; any value not listed falls to the default
        // case, which inserts the enum name into the invalid_result format.
        switch (result) {
            case NO_ERROR:
                message = m_context.getString(R.string.all_data_saved_successfully);
                break;
            case JSON_DATA_SAVE:
                message = m_context.getString(R.string.save_failure);
                break;
            case NO_STORAGE:
                message = m_context.getString(R.string.storage_unavailable);
                break;
            case CANCELLED:
                message = m_context.getString(R.string.backup_cancelled);
                break;
            case FAILED_DATA_SAVE:
                message = m_context.getString(R.string.cannot_save_data_to_file);
                break;
            default:
                message = String.format(m_context.getString(R.string.invalid_result), result.toString());
                break;
        }
        // The message is shown only when progress is on, so a task without a dialog gives no
        // message; the listener is told only that the backup finished, not what its result was.
        if (m_showProgress) {
            showError(message);
            m_progressDialog.dismiss();
        }
        // Called for every result that reaches onPostExecute, success or error, after the dialog
        // has been dismissed.
        if (m_backupCompletionListener != null) {
            m_backupCompletionListener.onBackupCompleted();
        }
    }

    public void showError(String errorMessage) {
        Toast.makeText(m_context, errorMessage, Toast.LENGTH_LONG).show();
    }

    public BackupCompletionListener getBackupCompletionListener() {
        return m_backupCompletionListener;
    }

    public interface BackupCompletionListener {
        void onBackupCompleted();
    }
}
