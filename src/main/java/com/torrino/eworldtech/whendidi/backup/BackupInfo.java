/*
 * Plain data holder describing one backup: its creation date, event and topic counts, format
 * version, and the outcome of a Dropbox request. A new instance defaults to the current time, zero
 * counts and NO_REQUEST_SENT. createError builds an instance that carries only a failed request
 * result.
 */
package com.torrino.eworldtech.whendidi.backup;

import java.util.Date;

public class BackupInfo
{
    /**
     * Outcome of a Dropbox request for backup info. NO_REQUEST_SENT is the default for info that
     * no request produced.
     */
    public enum DropboxRequestResult
    {
        NO_REQUEST_SENT,
        SUCCESS,
        FAILED_NO_NETWORK,
        NO_BACKUP_FILE,
        BAD_REQUEST_ERROR,
        FAILED_DROPBOX_ERROR,
    }

    private Date m_creationDate = new Date();
    private int m_eventCount = 0;
    private int m_topicCount = 0;
    /**
     * Callers trust the counts and date only at version 3 or above, so an instance left at the
     * default of 0 is shown as "unknown".
     */
    private int m_version = 0;
    private DropboxRequestResult m_dropboxRequestResult = DropboxRequestResult.NO_REQUEST_SENT;

    /**
     * All other fields stay at their defaults, so a caller must check the request result before
     * relying on counts or the date.
     */
    public static BackupInfo createError(DropboxRequestResult requestResult)
    {
        BackupInfo info = new BackupInfo();
        info.setDropboxRequestResult(requestResult);
        return info;
    }

    @Override
    public String toString()
    {
        return "BackupInfo{" +
                "m_dropboxRequestResult=" + m_dropboxRequestResult +
                ", m_creationDate=" + m_creationDate +
                ", m_eventCount=" + m_eventCount +
                ", m_topicCount=" + m_topicCount +
                ", m_version=" + m_version +
                '}';
    }

    public Date getCreationDate()
    {
        return m_creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        m_creationDate = creationDate;
    }

    public int getEventCount()
    {
        return m_eventCount;
    }

    public void setEventCount(int eventCount)
    {
        m_eventCount = eventCount;
    }

    public int getTopicCount()
    {
        return m_topicCount;
    }

    public void setTopicCount(int topicCount)
    {
        m_topicCount = topicCount;
    }

    public int getVersion()
    {
        return m_version;
    }

    public void setVersion(int version)
    {
        m_version = version;
    }

    public DropboxRequestResult getDropboxRequestResult()
    {
        return m_dropboxRequestResult;
    }

    public void setDropboxRequestResult(DropboxRequestResult dropboxRequestResult)
    {
        m_dropboxRequestResult = dropboxRequestResult;
    }
}
