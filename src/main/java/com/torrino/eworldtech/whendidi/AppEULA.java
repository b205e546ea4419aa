/*
 * Shows the licence dialog once per build. Acceptance is stored in the default shared preferences
 * under a key made of the prefix and the version code, so a new version code asks again. Accepting
 * stores the flag. Declining finishes the owning activity, and the dialog cannot be cancelled with
 * back or an outside tap.
 */
package com.torrino.eworldtech.whendidi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The end-user licence dialog: shown until accepted once for this version; declining closes the
 * activity.
 */
public class AppEULA
{
    private static final String EULA_PREFIX = "eula_";
    private final Activity m_activity;

    public AppEULA(Activity activity)
    {
        m_activity = activity;
    }

    public void show()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
        // Example: version code 12 gives the key "eula_12"; a flag stored under an earlier code
        // does not count for this build.
        final String eulaKey = EULA_PREFIX + BuildConfig.VERSION_CODE;

        if (!prefs.getBoolean(eulaKey, false))
        {
            new AlertDialog.Builder(m_activity)
                    .setTitle(R.string.eula_title)
                    .setMessage(R.string.eula_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // apply() writes in the background, and the flag is read again only by
                            // a later show().
                            prefs.edit().putBoolean(eulaKey, true).apply();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            m_activity.finish();
                        }
                    })
                    .show();
        }
    }
}
