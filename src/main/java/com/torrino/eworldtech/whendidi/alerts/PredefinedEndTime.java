package com.torrino.eworldtech.whendidi.alerts;

/**
 * One row of the predefinedendtimes table: a titled end time of day in HHMM form, e.g. 1930.
 */
public class PredefinedEndTime {
	/**
	 * -1 until setId is called.
	 */
	private long m_id = -1;
	private String m_title;
	/**
	 * Hours times 100 plus minutes, so 7:30 pm is 1930 and 9:05 am is 905.
	 */
	private int m_endTimeHHMM;

	public PredefinedEndTime() {
	}

	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public int getEndTimeHHMM() {
		return m_endTimeHHMM;
	}

	public void setEndTimeHHMM(int endTimeHHMM) {
		m_endTimeHHMM = endTimeHHMM;
	}
}
