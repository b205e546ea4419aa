/*
 * A plain holder for a remaining-time breakdown into days, hours, minutes and seconds. It also
 * keeps an overdue flag and a separate actual-days count, and does no arithmetic itself.
 */
package com.torrino.eworldtech.whendidi.alerts;

public class DaysLeft {
	/**
	 * The four unit fields are package-private, so classes in this package can set them directly.
	 */
	int m_days;
	int m_hours;
	int m_minutes;
	int m_seconds;
	private boolean m_overdue = false;
	private int m_actualDays;
	
	public DaysLeft() {};

	public int getDays() {
		return m_days;
	}

	public void setDays(int days) {
		m_days = days;
	}

	public int getHours() {
		return m_hours;
	}

	public void setHours(int hours) {
		m_hours = hours;
	}

	public int getMinutes() {
		return m_minutes;
	}

	public void setMinutes(int minutes) {
		m_minutes = minutes;
	}

	public int getSeconds() {
		return m_seconds;
	}

	public void setSeconds(int seconds) {
		m_seconds = seconds;
	}

	public boolean isOverdue() {
		return m_overdue;
	}

	public void setOverdue(boolean overdue) {
		m_overdue = overdue;
	}

	@Override
	public String toString() {
		// m_actualDays is left out of this text.
		return "DaysLeft [m_days=" + m_days + ", m_hours=" + m_hours
				+ ", m_minutes=" + m_minutes + ", m_seconds=" + m_seconds
				+ ", m_overdue=" + m_overdue + "]";
	}
	
	public void setActualDays(int days) {
        m_actualDays = days;
    }

	public int getActualDays() {
        return m_actualDays;
    }

}
