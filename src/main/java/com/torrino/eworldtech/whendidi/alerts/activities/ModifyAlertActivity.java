/*
 * Edits an existing alert by reusing the add-alert screen. The alert id comes from the intent
 * extra "alertId", or from saved state if the intent has none. The activity loads the alert and
 * its topic, closes when either is missing, and otherwise builds the pager. The Confirm menu
 * action copies the field values into the alert, stores it, reschedules all of the topic's alerts
 * and closes the activity.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.alerts.AlertUtils;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

public class ModifyAlertActivity extends AddAlertActivity {

	protected static final int MODIFY = 200;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds only the Confirm action, always shown in the action bar; onOptionsItemSelected
        // sends its id to onModify.
        MenuItemCompat
                .setShowAsAction(menu.add(0, ActivityConstants.CONFIRM, 0, "Confirm").setIcon(R.drawable.ic_action_tick), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
	
	@Override
	protected void createContents(Bundle savedInstanceState) {
		
		// Get parameters from intent.
		
		setContentView(R.layout.alerts_modifyactivity);
		
		// -1 means no id was found; getLongExtra and getLong also return it as their default.
		long alertId = -1;
		
    	Intent intent = getIntent();
        if (intent != null && intent.hasExtra("alertId")) {
        	alertId = intent.getLongExtra("alertId", -1);
        	
        } else if (savedInstanceState.containsKey("alertId")) {
        	alertId = savedInstanceState.getLong("alertId", -1);
        }
        
        // Ids below zero are rejected because getLongExtra and getLong return -1 when the key is
        // absent.
        if (alertId < 0) {
            Logger.logError("ModifyAlertActivity.createActivityContents() Alert Id < 0, closing ModifyAlertActivity");
            finish();
        }
    	m_alert = getAlertsStorageUtils().fetchAlertById(alertId);
    	if (m_alert == null) {
    		Logger.logError("ModifyAlertActivity.createActivityContents() m_alert == null, closing ModifyAlertActivity");
            // The return keeps createPager from running when there is no alert to edit.
            finish();
            return;
    	}
    	
        // Get Topic associated with m_alert
		long topicId = m_alert.getTopicId();
        m_topic = getTopicsStorageUtils().fetchTopicById(topicId);
        if (m_topic == null) {
    		Logger.logError("ModifyAlertActivity.createContents() Topic for id [" + topicId + "] not found");
            finish();
        }
        createPager();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int resId = item.getItemId();
        if (resId == ActivityConstants.CONFIRM) {
                onModify();
        } else {
                // Any action other than Confirm falls through to the AddAlertActivity handling.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    public void onModify() {
    	
        if (m_alert == null) {
    		Logger.logError("ModifyAlertActivity.onModify() m_alert is null");
            finish();
        
        } else {
	    	// Get values from fields and update the Alert object
			// Persist the Alert
			// Reschedule the Topic's alerts
			
			super.setAlertFromActivityFields(m_alert);
			// If the fields produced no RecurringInfo, nothing is saved and the activity stays
			// open so the user can correct the input.
			if (m_alert.getRecurringInfo() == null) {
				return;
			}
	 		AlertsStorageUtils alertsStorageUtils = getAlertsStorageUtils();
	 		alertsStorageUtils.updateAlert(m_alert);
	 		// Rescheduling runs after updateAlert and receives the storage utils, so it works on
	 		// the updated alert.
	 		AlertUtils.scheduleTopicAlerts(getApplicationContext(), m_alert.getTopicId(), alertsStorageUtils, getEventsStorageUtils());
	 		finish();
        }
    }
}
