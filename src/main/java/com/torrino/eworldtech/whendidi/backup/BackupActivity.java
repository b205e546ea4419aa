/*
 * Screen for backing up event data to local storage and restoring it. Storage permission is
 * checked on every resume and before each action, and requested through EasyPermissions. A denial
 * is remembered so that onResume stops asking again. With permission granted,
 * populateBackupInfoLayout reads the existing backup's info into m_backupInfo, which onBackup uses
 * to warn before overwriting a larger backup. Backup and restore run as tasks that report back
 * through the completion callbacks, which refresh the info layout or reschedule alerts.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class BackupActivity extends BaseActivity implements
        FileBackupTask.BackupCompletionListener,
        FileRestoreTask.RestoreCompletionListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        EasyPermissions.PermissionCallbacks
{
    /**
     * Request code shared by all three permission requests in this screen.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 201;
    private BackupInfo m_backupInfo;
    /**
     * Set on denial and cleared on grant. It stops onResume from prompting again every time the
     * screen returns to the foreground, including right after the permission dialog closes.
     */
    private boolean m_permissionAttemptFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backupstorage);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * With zero local events, only a toast is shown. If the existing backup is version 3 or later
	 * and holds more events than the database, the user must confirm; for example, 40 local events
	 * against a backup of 55 asks first, while 60 local events backs up at once.
	 */
	public void onBackup(View view)
	{
        //check if empty DB
        String text;
        int local_eventcount = getEventsStorageUtils().getEventCount();
        if(local_eventcount == 0)
        {
            text = "There are no events to backup";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        else
        {
            // m_backupInfo stays null until populateBackupInfoLayout has run with permission.
            // Counts from versions below 3 are not trusted, matching BackupInfoPopulator, which
            // shows "unknown" for them.
            if(m_backupInfo != null && m_backupInfo.getVersion() >= 3 && local_eventcount < m_backupInfo.getEventCount())
            {
                //confirm the backup
                Dialog ad = DisplayUtils.createYesNoWarningDialog(this, "Current backup contains more" +
                                " events. Are you sure you want to continue?", "Yes", "No",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //perform the backup
                                performBackup();
                            }
                        }, null);
                ad.show();
            }
            else
            {
                performBackup();
            }
        }
	}

    protected void performBackup()
    {
        // Without permission, this only makes the request. A later grant refreshes the info layout
        // but does not start the backup, so the user must tap again.
        if(!hasPermission())
        {

            EasyPermissions.requestPermissions(this, "This app needs permission to save to local storage.",
                    REQUEST_EXTERNAL_STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        else
        {
            FileBackupTask backupTask = new FileBackupTask(getDBAdapter(), this, this);
            backupTask.execute();
        }
    }

    public void onRestore(View view)
    {
        if(!hasPermission())
        {
            EasyPermissions.requestPermissions(this, "This app needs permission to access local storage.",
                    REQUEST_EXTERNAL_STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        else
        {
            //display a warning
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The restore starts only after the user accepts the overwrite warning.
                    FileRestoreTask restoreTask = new FileRestoreTask(getDBAdapter(), BackupActivity.this, BackupActivity.this);
                    restoreTask.execute();
                }
            };
            Dialog dialog = DisplayUtils.createWarningDialog(this, getString(R.string.all_data_will_be_overwritten) + getString(R.string.are_you_sure), onClickListener);
            dialog.show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(hasPermission())
        {
            populateBackupInfoLayout();
        }
        else
        {
            if(!m_permissionAttemptFailed)
            {
                EasyPermissions.requestPermissions(this, "This app needs permission to save to local storage.",
                        REQUEST_EXTERNAL_STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

            }
        }
    }

    /**
     * Where shouldAskPermission is false, permission is assumed. Otherwise only
     * WRITE_EXTERNAL_STORAGE is checked, even though both storage permissions are requested.
     */
    private boolean hasPermission()
    {
        boolean permission = true;

        if(WhenDidIApplication.shouldAskPermission())
        {
            //Check if permissions have been granted (on Android versions where these are needed)
            int ret = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permission = ret == PackageManager.PERMISSION_GRANTED;
        }

        return permission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        m_permissionAttemptFailed = false;

        //populate the backup info layout
        populateBackupInfoLayout();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        m_permissionAttemptFailed = true;
    }

	protected void populateBackupInfoLayout()
	{
		//gather some info for the local date which will be needed
		int currentEventCount = getEventsStorageUtils().getEventCount();

		//read backup info from local storage
        BackupInfoReader infoReader = new BackupInfoReader(getApplicationContext());
        // A null result means no readable backup info, and the backup fields are then cleared to
        // "--".
        m_backupInfo = infoReader.readInfoLocal();

		View infoLayout = findViewById(R.id.backup_info_layout);
		BackupInfoPopulator populator = new BackupInfoPopulator(infoLayout, currentEventCount);

		//populate the backup info layout
		if(m_backupInfo != null)
		{
			populator.populate(m_backupInfo);
		}
		else
		{
			populator.clear();
		}
	}

	@Override
	public void onBackupCompleted()
	{
		populateBackupInfoLayout();
	}

	/**
	 * Only the local event count is refreshed here, and the backup fields keep their previous
	 * values. Alerts are rescheduled from the restored data.
	 */
	@Override
	public void onRestoreCompleted()
	{
		int currentEventCount = getEventsStorageUtils().getEventCount();
		View infoLayout = findViewById(R.id.backup_info_layout);
		BackupInfoPopulator populator = new BackupInfoPopulator(infoLayout, currentEventCount);
		populator.setCurrentEventCount(currentEventCount);
		
		//schedule the alerts
        AlertUtils.scheduleAllAlerts(getApplicationContext(), getAlertsStorageUtils(), getEventsStorageUtils());
	}
}
