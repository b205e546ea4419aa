/*
 * Runs the automatic backup and releases the wakeful intent that triggered it. doAutoBackupEnabled
 * decides whether to run: the lite package stands aside when the full package is installed, and
 * otherwise the user preference decides. performBackup stores the intent and starts a
 * FileBackupTask only when the database holds events. The task calls onBackupCompleted, which
 * completes the stored wakeful intent.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.AlertWakefulReceiver;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ApplicationUtils;

public class Autobackup implements FileBackupTask.BackupCompletionListener
{
	private Context m_context;
	private Intent m_wakefulIntent;

	public Autobackup(Context context)
	{
		m_context = context;
	}

	/**
	 * The lite package with the full package installed gives false. Every other case returns the
	 * autobackup preference.
	 */
	public boolean doAutoBackupEnabled()
	{
		boolean enabled = true;

	    /* on the lite version the auto backup is disabled if the full version is installed,
	     * otherwise the preference decides
	     */
		if(m_context.getApplicationInfo().packageName.equalsIgnoreCase("com.torrino.eworldtech.whendidilite")
				&& isFullVersionInstalled())
		{
			enabled = false;
		}
		else
		{
			Preferences prefs = ApplicationUtils.getPreferences(m_context);
			enabled = prefs.isAutobackupEnabled();
		}
		return enabled;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the next
	 * line means it is installed.
	 */
	public boolean isFullVersionInstalled()
	{
		PackageManager pm = m_context.getPackageManager();
		boolean app_installed;
		try
		{
		    pm.getPackageInfo("com.torrino.eworldtech.whendidi", PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		    app_installed = false;
		}
		
		return app_installed;
	}
	
	public void performBackup(Intent wakefulIntent)
	{
		// Stored before the task starts so that onBackupCompleted can release it later.
		m_wakefulIntent = wakefulIntent;

		WhenDidIApplication application = ApplicationUtils.getApplication(m_context);
		WhenDidIDatabaseAdapter dbAdapter =application.getDBAdapter();

		/*
		 * Check if event data exists. If empty db, skip the backup
		 */
		EventsStorageUtils eventStorageUtils = new EventsStorageUtils(dbAdapter);

		// With zero events no task is created, so onBackupCompleted is not called from this path.
		if(eventStorageUtils.getEventCount() > 0)
		{
			FileBackupTask backupTask = new FileBackupTask(dbAdapter, m_context, this, false);
			backupTask.execute();
		}
	}

	@Override
	public void onBackupCompleted()
	{
		// performBackup may have been given a null intent, so only a real one is completed.
		if(m_wakefulIntent != null)
		{
			AlertWakefulReceiver.completeWakefulIntent(m_wakefulIntent);
		}
	}
}
