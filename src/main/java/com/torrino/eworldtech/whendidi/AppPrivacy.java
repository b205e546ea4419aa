/*
 * Shows the privacy text in an alert dialog over the given activity; the OK button has no
 * listener, so it only dismisses the dialog.
 */
package com.torrino.eworldtech.whendidi;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The privacy dialog, shown from the options menu.
 */
public class AppPrivacy
{
    private final Activity m_activity;

    public AppPrivacy(Activity activity)
    {
        m_activity = activity;
    }

    public void show()
    {
        new AlertDialog.Builder(m_activity)
                .setTitle(R.string.privacy)
                .setMessage(R.string.privacy_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
