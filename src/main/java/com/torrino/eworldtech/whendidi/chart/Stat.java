/*
 * Accumulates, over a series of events, a running count, totals, and the largest and smallest
 * values with the time of the event that set each one. Each of these is kept separately for
 * quantity and for price, but only for the dimensions enabled at construction. Callers feed events
 * through collectEventStats, which converts each quantity with ChartUtils.convertDurationQuantity
 * for the measurement, or through collectEventStatsRaw, which adds the raw quantity. They then
 * read totals and averages rounded by ConversionUtils.round2. Range tracking always compares the
 * raw event values, even on the converting path.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.content.Context;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

public class Stat {

	protected double m_quantityTotal = 0;
	protected double m_priceTotal = 0;
	protected int m_count = 0;
	/**
	 * Largest trackers start at 0, so when every value is negative they keep value 0 and date 0.
	 * Smallest trackers start at Double.MAX_VALUE, so the first event always sets them.
	 */
	private LargestValue m_largestPrice = new LargestValue();
	private SmallestValue m_smallestPrice = new SmallestValue();
	private LargestValue m_largestQuantity = new LargestValue();
	private SmallestValue m_smallestQuantity = new SmallestValue();
	protected final boolean m_hasQuantity;
	protected final boolean m_hasPrice;
	protected final Context m_context;
	private Measurement m_measurement;
	/**
	 * Stays 0 unless the five-argument constructor is used.
	 */
	private long m_statDateMs;

	public Stat(Context context, Measurement measurement, boolean hasQuantity, boolean hasPrice ) {
		m_context = context;
		m_measurement = measurement;
		m_hasQuantity = hasQuantity;
		m_hasPrice = hasPrice;
	}

	public Stat(Context context, Measurement measurement, boolean hasQuantity, boolean hasPrice, long statTimeMs) {
		this(context, measurement, hasQuantity, hasPrice );
		this.m_statDateMs = statTimeMs;
	}

	public long getStatDateMs() {
		return m_statDateMs;
	}

	public void collectEventStats(Event event) {

		collectRanges(event);
		if (hasQuantity()) {
			// Only the total uses the converted quantity. collectRanges above has already recorded
			// the unconverted value.
			double quantity = ChartUtils.convertDurationQuantity(event.getQuantity(), m_measurement, m_context);
			m_quantityTotal += quantity;
		}
		if (hasPrice()) {
			m_priceTotal += event.getPrice();
		}
		++m_count;
	}

	public void collectEventStatsRaw(Event event) {
		collectRanges(event);
		if (hasQuantity()) {
			m_quantityTotal += event.getQuantity();
		}
		if (hasPrice()) {
			m_priceTotal += event.getPrice();
		}
		++m_count;
	}

	/**
	 * The comparisons are strict, so on a tie the earlier-fed event keeps its date. For quantities
	 * 5, 8 and 8, the largest date is the first 8's time.
	 */
	private void collectRanges(Event event) {
		if (hasQuantity()) {
			double quantity = event.getQuantity();
			if (quantity > m_largestQuantity.value) {
				m_largestQuantity.value = quantity;
				m_largestQuantity.date = event.getTimeMs();
			}
			if (quantity < m_smallestQuantity.value) {
				m_smallestQuantity.value = quantity;
				m_smallestQuantity.date = event.getTimeMs();
			}
		}
		if (hasPrice()) {
			double price = event.getPrice();
			if (price > m_largestPrice.value) {
				m_largestPrice.value = price;
				m_largestPrice.date = event.getTimeMs();
			}
			if (price < m_smallestPrice.value) {
				m_smallestPrice.value = price;
				m_smallestPrice.date = event.getTimeMs();
			}
		}
	}

	public static class LargestValue {
		public double value;
		public long date;
	}

	public static class SmallestValue {
		public double value = Double.MAX_VALUE;
		public long date;
	}

	public double calculateQuantityAverage() {
		// A zero total returns 0 without dividing, which also covers a count of 0. For example, a
		// total of 10 over 3 events returns round2(3.333...).
		if (m_quantityTotal != 0) {
			return ConversionUtils.round2(m_quantityTotal / m_count);
		}
		else {
			return 0;
		}
	}

	public double calculatePriceAverage() {
		if (m_priceTotal != 0) {
			return ConversionUtils.round2(m_priceTotal / m_count);
		}
		else {
			return 0;
		}
	}

	public int getCount() {
		return m_count;
	}

	public double getQuantityTotal() {
		return ConversionUtils.round2(m_quantityTotal);
	}

	public double getPriceTotal() {
		return ConversionUtils.round2(m_priceTotal);
	}

	public boolean hasQuantity() {
		return m_hasQuantity;
	}

	public boolean hasPrice() {
		return m_hasPrice;
	}

	@Override
	public String toString() {
		return "Stat [m_quantityTotal=" + m_quantityTotal + ", m_priceTotal=" + m_priceTotal + ", m_count=" + m_count
				+ ", m_hasQuantity=" + m_hasQuantity + ", m_hasPrice=" + m_hasPrice + ", m_context=" + m_context
				+ ", m_measurement=" + m_measurement + ", m_eventDateMs=" + m_statDateMs + ", m_eventDate=" + ConversionUtils.toFullDate(m_statDateMs) + "]";
	}

	/**
	 * These getters return the live tracker objects, so later collect calls change what a caller
	 * already holds.
	 */
	public LargestValue getLargestPrice() {
		return m_largestPrice;
	}

	public SmallestValue getSmallestPrice() {
		return m_smallestPrice;
	}

	public LargestValue getLargestQuantity() {
		return m_largestQuantity;
	}

	public SmallestValue getSmallestQuantity() {
		return m_smallestQuantity;
	}

}
