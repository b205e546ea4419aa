/*
 * Copies all data from the lite app's content provider into the local database on a background
 * thread, showing a horizontal progress dialog when asked. doInBackground acquires one provider
 * client, wipes the local database, then runs the restore sections in a fixed order, each querying
 * one provider path and writing rows through a storage helper. The sections share m_progress,
 * which each pushes up to its own end value, and m_sectionFailed, which any section sets on error
 * without stopping the later ones. onPostExecute turns the result into a toast, closes the dialog
 * and calls the completion listener.
 */
package com.torrino.eworldtech.whendidi.transfer;

import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertNotification;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.backup.BackupErrorType;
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
import com.torrino.eworldtech.whendidi.storage.StorageException;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.util.List;

public class TransferRestoreTask extends AsyncTask<String, Integer, BackupErrorType>
{
	/**
	 * Same authority as ProviderClientManager.AUTHORITY_LITE; the section URIs are built from it
	 * directly, so they reach the provider through the client acquired for getCategoriesURI.
	 */
	public final static String AUTHORITY_LITE = "com.torrino.eworldtech.whendidilite.contentprovider";
	private ProviderClientManager m_contentProvider;
	/**
	 * Running progress from 0 to 100, kept as a double so fractional per-row increments add up
	 * instead of being lost to the int cast each publishProgress makes.
	 */
	private double m_progress;
	/**
	 * Written in doInBackground before each section and read in onProgressUpdate on the UI thread,
	 * so each update shows the label of the section being run.
	 */
	private String m_progressMessage = "Transferring";

	protected final Context m_context;
	/**
	 * Only created when showProgress is true; it stays null otherwise, which is why onPostExecute
	 * checks it before dismissing.
	 */
	protected ProgressDialog m_progressDialog;
	protected final TransferCompletionListener m_transferCompletionListener;
	protected WhenDidIDatabaseAdapter m_dbAdapter;
	private boolean m_showProgress;
	/**
	 * Set by any section that catches an error; doInBackground turns it into the returned result
	 * after all sections have run.
	 */
	private boolean m_sectionFailed = false;

	public TransferRestoreTask(WhenDidIDatabaseAdapter dbAdapter, Context context,
			TransferCompletionListener transferCompletionListener, boolean showProgress)
	{
		m_dbAdapter = dbAdapter;
		m_context = context;
		m_transferCompletionListener = transferCompletionListener;
		m_showProgress = showProgress;
		m_contentProvider = new ProviderClientManager(context);

		if (m_showProgress)
		{
			m_progressDialog = new ProgressDialog(context);
			m_progressDialog.setMessage(context.getString(R.string.transfer_data));
			m_progressDialog.setIndeterminate(false);
			m_progressDialog.setMax(100);
			m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The back key cannot close the dialog, so the negative button is the only way to stop
			// the task from it.
			m_progressDialog.setCancelable(false);
			m_progressDialog.setTitle(context.getString(R.string.transfer_data));
			m_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stop_backup), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// After cancel, AsyncTask delivers to onCancelled rather than onPostExecute,
					// so the toast there replaces the result message.
					TransferRestoreTask.this.cancel(true);
				}
			});
		}
	}

	/**
	 * Reads every topic into a list and resyncs each one, spreading progress evenly from its
	 * current value to endProgress. Starting at 10 with 4 topics and endProgress 30, each step
	 * adds (30 - 10) / 4 = 5, publishing 15, 20, 25 and 30. With no topics the double division by
	 * zero gives an infinite increment, but the loop never runs, so m_progress is unchanged.
	 */
	private void restoreCategories(ContentProviderClient client, int endProgress)
	{
		TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(m_dbAdapter, true);

		Cursor cursor = null;
		try
		{
			String[] projection = null;

			Uri topicsURI = Uri.parse("content://" + AUTHORITY_LITE + "/topics");
			// A RemoteException is logged and the section skipped; the task then reports a failure.
			cursor = client.query(topicsURI, projection, null, null, null);

			List<Topic> topics = TopicsStorageUtils.cursorToList(cursor);
			double increments = (endProgress - m_progress) / topics.size();
			for (Topic topic : topics)
			{
				topicsStorageUtils.resyncTopic(topic);
				m_progress += increments;
				publishProgress((int)m_progress);
			}
		}
		catch (RemoteException e)
		{
			Logger.logError("WhenDidIConnector:cannot list", e);
			m_sectionFailed = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Same pattern as restoreCategories for the measurements path; as the first section it starts
	 * from 0, so 5 measurements with endProgress 10 add 2 each. Only RemoteException is caught
	 * here.
	 */
	private void restoreMeasurements(ContentProviderClient client, int endProgress)
	{
		MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(m_dbAdapter);

		Cursor cursor = null;

		try
		{
			String[] projection = null;

			Uri topicsURI = Uri.parse("content://" + AUTHORITY_LITE + "/measurements");
			cursor = client.query(topicsURI, projection, null, null, null);

			List<Measurement> measurements = MeasurementStorageUtils.cursorToList(cursor);
			double increments = (endProgress - m_progress) / measurements.size();
			for (Measurement measurement : measurements)
			{
				measurementStorageUtils.resyncMeasurement(measurement);
				m_progress += increments;
				publishProgress((int)m_progress);
			}
		}
		catch (RemoteException e)
		{
			Logger.logError("WhenDidIConnector:cannot list", e);
			m_sectionFailed = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Walks the events cursor row by row instead of building a list, creating each Event from the
	 * current row and resyncing it. A StorageException from building or resyncing an event ends
	 * the section and marks it failed; events already resynced stay in the database.
	 */
	private void restoreEvents(ContentProviderClient client, int endProgress)
	{
		EventsStorageUtils eventsStorageUtils = new EventsStorageUtils(m_dbAdapter);

		Cursor cursor = null;

		try
		{
			Uri topicsURI = Uri.parse("content://" + AUTHORITY_LITE + "/events");
			cursor = client.query(topicsURI, null, null, null, null);

			// getCount is an int but the numerator is a double, so an empty cursor gives an
			// infinite increment rather than an exception; moveToFirst then fails, isAfterLast is
			// true and the loop is skipped.
			double increments = (endProgress - m_progress) / cursor.getCount();
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				Event event = EventsStorageUtils.createEventFromCursor(cursor);
				eventsStorageUtils.resyncEvent(event);
				m_progress += increments;
				publishProgress((int)m_progress);
				cursor.moveToNext();
			}
		}
		catch (RemoteException e)
		{
			Logger.logError("WhenDidIConnector:cannot list", e);
			m_sectionFailed = true;
		}
		catch (StorageException e)
		{
			Logger.logError("WhenDidIConnector:cannot resync event", e);
			m_sectionFailed = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Same list-and-resync pattern for favourites, but any RuntimeException is also caught and
	 * counted as a section failure, so one bad row stops the remaining favourites without stopping
	 * later sections.
	 */
	private void restoreFavourites(ContentProviderClient client, int endProgress)
	{
		FavouritesStorageUtils favouritesStorageUtils = new FavouritesStorageUtils(m_dbAdapter);

		Cursor cursor = null;

		try
		{
			String[] projection = null;

			Uri favouritesURI = Uri.parse("content://" + AUTHORITY_LITE + "/favourites");
			cursor = client.query(favouritesURI, projection, null, null, null);

			List<Favourite> favourites = FavouritesStorageUtils.cursorToList(cursor);
			double increments = (endProgress - m_progress) / favourites.size();
			for (Favourite favourite : favourites)
			{
				favouritesStorageUtils.resyncFavourite(favourite);
				m_progress += increments;
				publishProgress((int)m_progress);
			}
		}
		catch (RemoteException e)
		{
			Logger.logError("WhenDidIConnector:problem reading favourites", e);
			m_sectionFailed = true;
		}
		catch (RuntimeException e)
		{
			Logger.logError("WhenDidIConnector:problem reading favourites", e);
			m_sectionFailed = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Adds each app-data row with add rather than a resync; runtime errors end the section and
	 * mark it failed, as in restoreFavourites.
	 */
	private void restoreAppData(ContentProviderClient client, int endProgress)
	{
		AppDataStorageUtils appDataStorageUtils = new AppDataStorageUtils(m_dbAdapter);

		Cursor cursor = null;

		try
		{
			Uri appDataURI = Uri.parse("content://" + AUTHORITY_LITE + "/appdata");
			cursor = client.query(appDataURI, null, null, null, null);

			double increments = (endProgress - m_progress) / cursor.getCount();
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				AppData appData = AppDataStorageUtils.createAppDataFromCursor(cursor);
				appDataStorageUtils.add(appData);
				m_progress += increments;
				publishProgress((int)m_progress);
				cursor.moveToNext();
			}
		}
		catch (RemoteException e)
		{
			Logger.logError("WhenDidIConnector:problem reading appdata", e);
			m_sectionFailed = true;
		}
		catch (RuntimeException e)
		{
			Logger.logError("WhenDidIConnector:problem reading appdata", e);
			m_sectionFailed = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Reads the end-times path row by row and adds each PredefinedEndTime; doInBackground empties
	 * the predefinedendtimes table just before this call.
	 */
	private void restorePredefinedEndTimes(ContentProviderClient client, int endProgress)
	{
		AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(m_dbAdapter);

		Cursor cursor = null;

		try
		{
			Uri appDataURI = Uri.parse("content://" + AUTHORITY_LITE + "/endtimes");
			cursor = client.query(appDataURI, null, null, null, null);

			double increments = (endProgress - m_progress) / cursor.getCount();
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				PredefinedEndTime predefinedEndTime = AlertsStorageUtils.createPredefinedEndTimeFromCursor(cursor);
				alertsStorageUtils.addPredefinedEndTime(predefinedEndTime);
				m_progress += increments;
				publishProgress((int)m_progress);
				cursor.moveToNext();
			}
		}
		catch (RemoteException e)
		{
			Logger.logError("WhenDidIConnector:problem reading endtimes", e);
			m_sectionFailed = true;
		}
		catch (RuntimeException e)
		{
			Logger.logError("WhenDidIConnector:problem reading endtimes", e);
			m_sectionFailed = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Adds each alert built by AlertsStorageUtils.createAlertFromCursor; its endProgress of 100
	 * brings the bar to the dialog maximum when rows exist.
	 */
	private void restoreAlerts(ContentProviderClient client, int endProgress)
	{
		AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(m_dbAdapter);

		Cursor cursor = null;

		try
		{
			Uri appDataURI = Uri.parse("content://" + AUTHORITY_LITE + "/alerts");
			cursor = client.query(appDataURI, null, null, null, null);

			double increments = (endProgress - m_progress) / cursor.getCount();
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				TopicAlert topicAlert = alertsStorageUtils.createAlertFromCursor(cursor);
				alertsStorageUtils.addAlert(topicAlert);
				m_progress += increments;
				publishProgress((int)m_progress);
				cursor.moveToNext();
			}
		}
		catch (RemoteException e)
		{
			Logger.logError("WhenDidIConnector:problem reading alerts", e);
			m_sectionFailed = true;
		}
		catch (RuntimeException e)
		{
			Logger.logError("WhenDidIConnector:problem reading alerts", e);
			m_sectionFailed = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Builds a TopicAlert from the current row by reading columns strictly by position: id, title,
	 * description, topic id, a JSON string and topic name, in that order. The same JSON string is
	 * parsed twice, once for the recurring info and once for the notification.
	 */
	private TopicAlert createAlertFromCursor(Cursor cursor)
	{
		int numColumn = 0;
		long id = cursor.getLong(numColumn++);
		String title = cursor.getString(numColumn++);
		String description = cursor.getString(numColumn++);
		long topicId = cursor.getLong(numColumn++);
		String jsonSerial = cursor.getString(numColumn++);
		String topicName = cursor.getString(numColumn++);
		RecurringInfo recurringInfo = JSONHelper.parseRecurringInfo(jsonSerial);
		AlertNotification alertNotification = JSONHelper.parseAlertNotification(jsonSerial);
		TopicAlert topicAlert = new TopicAlert();
		topicAlert.setId(id);
		topicAlert.setTitle(title);
		topicAlert.setDescription(description);
		topicAlert.setTopicId(topicId);
		topicAlert.setRecurringInfo(recurringInfo);
		topicAlert.setNotification(alertNotification);
		topicAlert.setTopicName(topicName);
		return topicAlert;
	}

	/**
	 * Ignores its params. If no client can be acquired it returns before touching the local
	 * database, so existing data stays. Otherwise it wipes the database and runs the sections with
	 * end values 10, 30, 60, 70, 80, 90 and 100; since each section divides only the gap left from
	 * m_progress, a failed section's unused share is absorbed by the next one.
	 */
	@Override
	protected BackupErrorType doInBackground(String... params)
	{
		Uri topicsURI = m_contentProvider.getCategoriesURI();
		ContentProviderClient category_client = m_context.getContentResolver().acquireContentProviderClient(topicsURI);
		if (category_client == null)
		{
			return BackupErrorType.FAILED_DATA_LOAD;
		}

		//before we begin, clean out the database
		m_dbAdapter.cleanDatabase();

		m_progressMessage = "Transferring measurements";
		restoreMeasurements(category_client, 10);

		m_progressMessage = "Transferring categories";
		restoreCategories(category_client, 30);

		m_progressMessage = "Transferring events";
		restoreEvents(category_client, 60);

		m_progressMessage = "Transferring favourites";
		restoreFavourites(category_client, 70);

		m_progressMessage = "Transferring app data";
		restoreAppData(category_client, 80);

		// Empties the end-times table right before that section, so afterward it holds only rows
		// added from the provider.
		m_dbAdapter.deleteTable("predefinedendtimes");

		m_progressMessage = "Transferring end times";
		restorePredefinedEndTimes(category_client, 90);

		m_progressMessage = "Transferring alerts";
		restoreAlerts(category_client, 100);

		if (category_client != null)
		{
			category_client.release();
		}

		// Forces the bar to 100 even when sections were empty or failed and never reached their
		// end values.
		publishProgress(100);


		// FAILED_DATA_LOAD when the lite provider is unavailable or a section failed.
		return m_sectionFailed ? BackupErrorType.FAILED_DATA_LOAD : BackupErrorType.NO_ERROR;
	}

	/**
	 * Runs on the UI thread before doInBackground, so the dialog is showing before the first
	 * progress update.
	 */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (m_showProgress) m_progressDialog.show();
	}

	/**
	 * Progress and message are applied together, so a section's label appears only with its first
	 * row update; an empty section's label is never shown.
	 */
	@Override
	public void onProgressUpdate(Integer... progress)
	{
		super.onProgressUpdate(progress);
		if (m_showProgress)
		{
			m_progressDialog.setProgress(progress[0]);
			m_progressDialog.setMessage(m_progressMessage);
		}
	}

	/**
	 * Warns that data is partially updated because sections already written stay in the local
	 * database after cancelling.
	 */
	@Override
	protected void onCancelled()
	{
		Toast.makeText(m_context, R.string.restore_cancelled_data_partially_updated, Toast.LENGTH_LONG).show();
		super.onCancelled();
	}

	/**
	 * Every result, NO_ERROR included, is shown as a long toast through showError; doInBackground
	 * itself only yields NO_ERROR or FAILED_DATA_LOAD.
	 */
	@Override
	protected void onPostExecute(BackupErrorType result)
	{
		super.onPostExecute(result);
		String message;
		switch (result)
		{
			case NO_ERROR:
				message = m_context.getString(R.string.restore_successful);
				break;
			case NO_STORAGE:
				message = m_context.getString(R.string.storage_unavailable);
				break;
			case INVALID_VERSION:
				message = m_context.getString(R.string.invalid_backup_file_version);
				break;
			case CANCEL_VALIDATION:
				message = m_context.getString(R.string.validation_cancelled_no_data_change);
				break;
			case CANCELLED:
				message = m_context.getString(R.string.restore_cancelled_data_partially_updated);
				break;
			case JSON_DATA_LOAD:
				message = m_context.getString(R.string.restore_failure);
				break;
			case FAILED_DATA_LOAD:
				message = m_context.getString(R.string.cannot_load_data_from_file);
				break;
			case FILE_DOES_NOT_EXIST:
				message = m_context.getString(R.string.no_backup_file_found);
				break;
			default:
				// Any other enum constant falls back to a formatted message containing the
				// constant's name.
				message = String.format(m_context.getString(R.string.invalid_result), result.toString());
				break;
		}
		showError(message);
		if (m_progressDialog != null)
		{
			m_progressDialog.dismiss();
		}
		if (m_transferCompletionListener != null)
		{
			m_transferCompletionListener.onTransferCompleted();
		}
	}

	public void showError(String errorMessage)
	{
		Toast.makeText(m_context, errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Notified from onPostExecute after the dialog is dismissed; it is not called when the task is
	 * cancelled.
	 */
	public interface TransferCompletionListener
	{
		void onTransferCompleted();
	}
}
