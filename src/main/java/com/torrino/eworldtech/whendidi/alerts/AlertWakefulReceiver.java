/*
 * Relays an alarm broadcast to ScheduledService while holding a wake lock. It also offers a
 * wrapper to release that lock which never throws.
 */
package com.torrino.eworldtech.whendidi.alerts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.torrino.eworldtech.whendidi.utils.Logger;

public class AlertWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ScheduledService.class);
        // Only the alarm-type and alarm-time extras and the action are copied, and a missing extra
        // becomes 0.
        int type = intent.getIntExtra("alarm-type", 0);
        service.putExtra("alarm-type", type);
        long timems = intent.getLongExtra("alarm-time", 0);
        service.putExtra("alarm-time", timems);
        service.setAction(intent.getAction());
        startWakefulService(context, service);
    }
    
    /**
     * Returns false when the underlying call reports failure or throws; an exception is logged,
     * not rethrown.
     */
    public static boolean completeWakefulIntent(Intent service) {
        boolean success = true;
        try {
            success = WakefulBroadcastReceiver.completeWakefulIntent(service);
        } catch(Exception e) {
            Logger.logError("AlertWakefulReceiver.completeWakefulIntent() failed", e);
            success = false;
        }
        return success;
    }
}
