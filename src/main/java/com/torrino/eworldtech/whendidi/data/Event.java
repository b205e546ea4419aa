/*
 * Holds one recorded event: when it happened in epoch milliseconds, which topic it belongs to, a
 * quantity, a price and an optional note. It also defines when two events are equal and gives a
 * readable text dump.
 */
package com.torrino.eworldtech.whendidi.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Event {

	// Private data
	private long m_id;
	private long m_timeMs;
	private double m_price; // 1.23
	private long m_topicId;
	private double m_quantity; // 4, 11.2
    private String m_note;

	// Getters/Setters
	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}

	public long getTimeMs() {
		return m_timeMs;
	}

	public void setTimeMs(long timeMs) {
		m_timeMs = timeMs;
	}

	public double getPrice() {
		return m_price;
	}

	public void setPrice(double price) {
		m_price = price;
	}

	public long getTopicId() {
		return m_topicId;
	}

	public void setTopicId(long topicId) {
		m_topicId = topicId;
	}

	public double getQuantity() {
		return m_quantity;
	}

	// Methods

    @Override
    public boolean equals(Object other) {
        // Two events are equal when topic id and timestamp match; id, price, quantity and note are
        // ignored, so two rows with different ids can compare equal.
        boolean ret = false;
        if (other instanceof Event) {
            Event e2 = (Event) other;
            if (m_topicId == e2.m_topicId && m_timeMs == e2.m_timeMs) {
                ret = true;
            }
        }
        return ret;
    }

	public void setQuantity(double quantity) {
		m_quantity = quantity;
	}

	@Override
	public String toString() {
        String formattedTime = "";
        // A time of zero or less leaves the formatted part empty; otherwise the time is shown in
        // the default locale's date-time style.
        if (m_timeMs > 0) {
            DateFormat format = SimpleDateFormat.getDateTimeInstance();
            Date dt = new Date();
            dt.setTime(m_timeMs);
            formattedTime = format.format(dt);
        }
		return "Event [m_id=" + m_id + ", m_timeMs=" + m_timeMs + "(" + formattedTime + "), m_quantity="
				+ getQuantity() + ", m_price=" + m_price + ", m_topicId="
				+ m_topicId + ", m_note=" + m_note + "]";
	}

    public String getNote() {
        return m_note;
    }

    public void setNote(String note) {
        // A null note is ignored and the previous value stays; any other note is stored without
        // surrounding whitespace.
        if (note != null) {
            m_note = note.trim();
        }
    }
}
