/*
 * Feeds a topic summary to the ShareBuilder export. The constructor builds a SummaryBuilder for
 * the topic, and writeData writes its HTML form or its plain form to the given writer, depending
 * on useHTML.
 */
package com.torrino.eworldtech.whendidi.summaryactivities;

import android.content.Context;

import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;

import java.io.IOException;
import java.io.Writer;

public class SummaryShareBuilder extends ShareBuilder
{
    SummaryBuilder m_summaryBuilder;


    public SummaryShareBuilder(Context context, WhenDidIDatabaseAdapter dbAdapter, Topic topic)
    {
        super(context);
        m_summaryBuilder = new SummaryBuilder(context, dbAdapter, topic);
    }



    @Override
    protected void writeData(Writer writer, boolean useHTML)
    {
        String summary;

        if (useHTML)
        {
            summary = m_summaryBuilder.createSummary();
        }
        else
        {
            summary = m_summaryBuilder.createPlainSummary();
        }

        try
        {
            // A write failure is logged and not rethrown, so the caller carries on with whatever
            // was written.
            writer.write(summary);
        }
        catch (IOException exception)
        {
            Logger.logError("Failed to write summary share data", exception);
        }
    }
}
