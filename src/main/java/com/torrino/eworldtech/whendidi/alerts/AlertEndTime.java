/*
 * Holds one alert end time, which is either a predefined entry (an id plus an HHMM value) or a
 * user-entered HHMM time. m_usePredefined chooses which of the two getEndTime and compareTo read.
 */
package com.torrino.eworldtech.whendidi.alerts;

public class AlertEndTime implements Comparable<AlertEndTime> {
    private long m_alertId;
    /**
     * -1 means no predefined entry has been chosen.
     */
    private long m_predefinedEndTimeId = -1L;
    /**
     * Stays 0 until setPredefinedEndTimeHHMM is called, since neither constructor fills it.
     */
    private int m_predefinedEndTimeHHMM;
    private int m_userEndTimeHHMM = -1;  // User defined time in hours and minutes (unset == -1)
    private boolean m_usePredefined = true;
    
    public AlertEndTime() {
    }
    
    /**
     * A non-negative id selects the predefined time, and any negative id, such as -1, switches to
     * the user time. The predefined HHMM value still has to be set separately.
     */
    public AlertEndTime(final long predefinedEndTimeId, int userEndTime) {
        m_predefinedEndTimeId = predefinedEndTimeId;
        m_userEndTimeHHMM = userEndTime;
        if(m_predefinedEndTimeId >= 0L) {
            m_usePredefined = true;
        } else {
            m_usePredefined = false;
        }
    }

	public long getAlertId() {
		return m_alertId;
	}

	public void setAlertId(long alertId) {
		m_alertId = alertId;
	}
	
	public int getEndTime() {
		return m_usePredefined ? m_predefinedEndTimeHHMM : m_userEndTimeHHMM;
	}

	public boolean usePredefined() {
		return m_usePredefined;
	}

	public void setUsePredefined(boolean usePredefined) {
		m_usePredefined = usePredefined;
	}

	public long getPredefinedEndTimeId() {
		return m_predefinedEndTimeId;
	}

	public void setPredefinedEndTimeId(long predefinedEndTimeId) {
		m_predefinedEndTimeId = predefinedEndTimeId;
	}

	public long getPredefinedEndTimeHHMM() {
		return m_predefinedEndTimeHHMM;
	}

	public void setPredefinedEndTimeHHMM(int predefinedEndTimeHHMM) {
		m_predefinedEndTimeHHMM = predefinedEndTimeHHMM;
	}
	
	public int getUserEndTimeHHMM() {
		return m_userEndTimeHHMM;
	}

	public void setUserEndTimeHHMM(int userEndTimeHHMM) {
		m_userEndTimeHHMM = userEndTimeHHMM;
	}

	@Override
	public String toString() {
		return "AlertEndTime [m_alertId=" + m_alertId
				+ ", m_predefinedEndTimeId=" + m_predefinedEndTimeId
				+ ", m_predefinedEndTimeHHMM=" + m_predefinedEndTimeHHMM
				+ ", m_userEndTimeHHMM=" + m_userEndTimeHHMM
				+ ", m_usePredefined=" + m_usePredefined + "]";
	}

	@Override
	public int compareTo(AlertEndTime another) {
        // Orders by the effective time alone, compared numerically: comparing 900 with 1330
        // returns -430, so the first sorts earlier.
        final int lhsEndTime = m_usePredefined ? m_predefinedEndTimeHHMM : m_userEndTimeHHMM;
        final int rhsEndTime = another.m_usePredefined ? another.m_predefinedEndTimeHHMM : another.m_userEndTimeHHMM;
        return lhsEndTime - rhsEndTime;
	}
}
