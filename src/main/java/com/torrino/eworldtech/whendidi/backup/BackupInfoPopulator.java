/*
 * Writes backup details into the text views of an existing layout: the local event count, the
 * backup's event count and the backup date. It holds only the layout view and looks each text view
 * up by id on every call. A negative count or a null date is shown as "--". noNetwork and
 * inProgress put placeholder text into the backup fields while data is not available.
 */
package com.torrino.eworldtech.whendidi.backup;

import android.view.View;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.Date;

public class BackupInfoPopulator
{
    private final View m_infoLayoutView;

    /**
     * The local count is written immediately, so constructing the populator already updates that
     * view.
     */
    public BackupInfoPopulator(View infoLayoutView, int currentEventCount)
    {
        m_infoLayoutView = infoLayoutView;
        setCurrentEventCount(currentEventCount);
    }

    public void setCurrentEventCount(int eventCount)
    {
        TextView textView = m_infoLayoutView.findViewById(R.id.event_count);
        // Negative values act as "unknown" and show "--", while 0 is shown as "0".
        if (eventCount >= 0)
        {
            textView.setText(""+eventCount);
        }
        else
        {
            textView.setText("--");
        }
    }

    public void noNetwork()
    {
        TextView eventCountView = m_infoLayoutView.findViewById(R.id.backup_event_count);
        TextView dateView = m_infoLayoutView.findViewById(R.id.date);

        eventCountView.setText("No network");
        dateView.setText("No network");
    }

    public void inProgress()
    {
        //inform the user the check is in progress
        TextView eventCountView = m_infoLayoutView.findViewById(R.id.backup_event_count);
        TextView dateView = m_infoLayoutView.findViewById(R.id.date);

        eventCountView.setText("checking..");
        dateView.setText("checking..");
    }

    /**
     * Uses the -1 and null sentinels so that both backup fields show "--".
     */
    public void clear()
    {
        setBackupEventCount(-1);
        setCreationDate(null);
    }

    public void populate(BackupInfo info)
    {
        // Versions below 3, including the default 0 of a BackupInfo that was never filled in, show
        // "unknown" in both backup fields.
        if(info.getVersion() >= 3)
        {
            //set the event count
            setBackupEventCount(info.getEventCount());

            //set the date
            setCreationDate(info.getCreationDate());
        }
        else
        {
            //unsupported version or could not parse version
            //fill in blank values for all fields
            TextView eventCountView = m_infoLayoutView.findViewById(R.id.backup_event_count);
            TextView dateView = m_infoLayoutView.findViewById(R.id.date);

            eventCountView.setText("unknown");
            dateView.setText("unknown");
        }
    }

    private void setCreationDate(Date creationDate)
    {
        TextView textView = m_infoLayoutView.findViewById(R.id.date);
        if (creationDate != null)
        {
            String formatedDate = ConversionUtils.formatDate(creationDate);
            textView.setText(formatedDate);
        }
        else
        {
            textView.setText("--");
        }
    }

    private void setBackupEventCount(int eventCount)
    {
        TextView textView = m_infoLayoutView.findViewById(R.id.backup_event_count);
        if(eventCount >= 0)
        {
            textView.setText(""+eventCount);
        }
        else
        {
            textView.setText("--");
        }
    }
}
