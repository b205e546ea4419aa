package com.torrino.eworldtech.whendidi.widget;

import com.torrino.eworldtech.whendidi.eventactivities.ModifyEventActivity;

/**
 * Modify-event screen opened from the widget's events list; reports isWidgetLaunched() as true so
 * the base activity can tell it apart.
 */
public class ModifyWidgetEventActivity extends ModifyEventActivity
{
    /**
     * Its only difference from the base screen; everything else is inherited.
     */
    @Override
    protected boolean isWidgetLaunched()
    {
        return true;
    }
}
