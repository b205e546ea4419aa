/*
 * Launches the add-event screen from a widget: with no launching intent it logs an error and
 * closes before the base onResume runs, and it reports itself as widget-launched to
 * AddEventActivity.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.content.Intent;

import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.utils.Logger;

public class AddWidgetEventActivity extends AddEventActivity
{
    @Override
    protected void onResume()
    {
        final Intent intent = getIntent();
        if(intent == null)
        {
            Logger.logError("AddWidgetEventActivity.updateFromIntent() no intent found");
            finish();
        }
        else
        {
            super.onResume();
        }
    }

    @Override
    protected boolean isWidgetLaunched()
    {
        return true;
    }
}
