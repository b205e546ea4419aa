/*
 * Builds a statistics report for one topic's events, either as one HTML string (or a plain-text
 * copy of it) or as grouped Spanned rows for an expandable list adapter. Both output paths run the
 * same three steps in order. setup loads the storage helper, the topic's measurement and the
 * quantity and price flags. gatherStats walks every event once, building totals, per-event
 * extremes and day, week and month Stat buckets. analyzeCollections then scans those buckets for
 * the busiest and quietest periods. All results live in instance fields that the output code only
 * reads, and nothing clears them, so a second build on the same instance adds to the first one's
 * totals and buckets.
 */
package com.torrino.eworldtech.whendidi.summaryactivities;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;

import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds every intermediate result as a field; totals start at zero and smallest values start at
 * Double.MAX_VALUE so an ordinary first value replaces them.
 */
public class SummaryBuilder {
	private final Context m_context;
	/**
	 * Handed to the storage helpers that setup creates; no query runs before setup.
	 */
	private final WhenDidIDatabaseAdapter m_dbAdapter;
	/**
	 * Its id selects the events to read and its type decides which of the quantity and price lines
	 * are computed and shown.
	 */
	private Topic m_topic;

	// First and last event times
	long m_lastEventDateMs = 0;
	/**
	 * Epoch milliseconds; both stay 0 when the topic has no events, and the outputs show them only
	 * when the event count is positive.
	 */
	long m_firstEventDateMs = 0;

	// Average time between events
	private double m_averageTimeBetweenEvents;

	// Total Events
	private double m_totalEventCount;
	// Total Quantity - if hasQuantity
	private double m_totalQuantity;
	// Total Price - if hasPrice
	private double m_totalPrice;

	// Event with the largest quantity was on <date> being <value>
	// Event with the smallest quantity was on <date> being <value>
	private double m_largestQuantity;
	/**
	 * Time of the event that set m_largestQuantity; the strict comparison in gatherStats keeps the
	 * first event met on a tie, which in the newest-first walk is the newest one.
	 */
	private long m_largestQuantityDate;
	/**
	 * Set together with m_smallestQuantity, under the same tie rule as the largest-quantity date.
	 */
	private long m_smallestQuantityDate;

	// Event with the highest cost was on date, being <value>
	// Event with the lowest cost was on date, being <value>
	private double m_largestPrice;
	/**
	 * Price counterparts of the quantity dates, updated only when the price flag is set.
	 */
	private long m_largestPriceDate;
	private long m_smallestPriceDate;

	// Daily Stats
	Map<Long, Stat> m_dailyStats = new TreeMap<Long, Stat>(
			new ReverseComparator());

	// Weekly Stats
	Map<Long, Stat> m_weeklyStats = new TreeMap<Long, Stat>(
			new ReverseComparator());

	// Monthly Stats
	Map<Long, Stat> m_monthlyStats = new TreeMap<Long, Stat>(
			new ReverseComparator());

	/**
	 * Group positions shared by the group and child maps given to SummaryListAdapter; the empty
	 * case fills only SUMMARY_IDX.
	 */
	private static final int SUMMARY_IDX = 0;
	private static final int DAILY_IDX = 1;
	private static final int WEEKLY_IDX = 2;
	private static final int MONTHLY_IDX = 3;
	// Milliseconds per day, week and month
	private static final long MS_IN_A_DAY = 86400000L;
	/**
	 * Seven times MS_IN_A_DAY.
	 */
	private static final long MS_IN_A_WEEK = 604800000L;
	/**
	 * A month is taken as a fixed 30 days and 8 hours, so month counts ignore calendar month
	 * lengths.
	 */
	private static final long MS_IN_A_MONTH = 2620800000L;

	/**
	 * Raw spans in weeks and months before rounding up; a value below 1 makes the totals serve as
	 * the averages.
	 */
	private double m_noOfWeeks;
	private double m_noOfMonths;

	/**
	 * Per-period averages filled at the end of gatherStats; a field stays 0 when its flag is off
	 * or the topic has no events.
	 */
	public class SummaryData {
		double averageEvents;
		double averageQuantity;
		double averagePrice;
	}

	/**
	 * One holder per period, read by both createSummary and getListAdapter.
	 */
	private SummaryData m_dailySummary = new SummaryData();
	private SummaryData m_weeklySummary = new SummaryData();
	private SummaryData m_monthlySummary = new SummaryData();

	/**
	 * Span from first to last event in days as a fraction; both outputs cast it to int, so 2.9
	 * days prints as 2.
	 */
	private double m_noOfDays;

	// Daily Stats
	private Stat.LargestValue m_largestEventDay = new Stat.LargestValue();
	/**
	 * Busiest day by quantity and by price total; analyzeCollections changes value and date only
	 * when a bucket beats the current value strictly.
	 */
	private Stat.LargestValue m_largestQuantityDay = new Stat.LargestValue();
	private Stat.LargestValue m_largestPriceDay = new Stat.LargestValue();

	/**
	 * Quietest day by count, quantity and price, filled under the same strict rule as the largest
	 * holders.
	 */
	private Stat.SmallestValue m_smallestEventDay = new Stat.SmallestValue();
	private Stat.SmallestValue m_smallestQuantityDay = new Stat.SmallestValue();
	private Stat.SmallestValue m_smallestPriceDay = new Stat.SmallestValue();

	// Weekly Stats
	private Stat.LargestValue m_largestEventWeek = new Stat.LargestValue();
	/**
	 * Weekly holders follow the daily ones, but their dates are formatted as week numbers.
	 */
	private Stat.LargestValue m_largestQuantityWeek = new Stat.LargestValue();
	private Stat.LargestValue m_largestPriceWeek = new Stat.LargestValue();

	private Stat.SmallestValue m_smallestEventWeek = new Stat.SmallestValue();
	private Stat.SmallestValue m_smallestQuantityWeek = new Stat.SmallestValue();
	private Stat.SmallestValue m_smallestPriceWeek = new Stat.SmallestValue();

	// Monthly Stats
	private Stat.LargestValue m_largestEventMonth = new Stat.LargestValue();
	/**
	 * Monthly holders, formatted with toMonthYear in the output.
	 */
	private Stat.LargestValue m_largestQuantityMonth = new Stat.LargestValue();
	private Stat.LargestValue m_largestPriceMonth = new Stat.LargestValue();

	private Stat.SmallestValue m_smallestEventMonth = new Stat.SmallestValue();
	private Stat.SmallestValue m_smallestQuantityMonth = new Stat.SmallestValue();
	private Stat.SmallestValue m_smallestPriceMonth = new Stat.SmallestValue();
	/**
	 * Created in setup; gatherStats dereferences it, so calling gatherStats before setup throws.
	 */
	private EventsStorageUtils m_eventsStorageUtils;
	/**
	 * Unit data for the topic, passed to every Stat bucket and to MeasurementConverter whenever a
	 * quantity is formatted.
	 */
	private Measurement m_measurement;
	/**
	 * Only lowered while the quantity flag is on; without quantities it stays at Double.MAX_VALUE
	 * and is never displayed.
	 */
	private double m_smallestQuantity = Double.MAX_VALUE;
	private double m_smallestPrice = Double.MAX_VALUE;
	/**
	 * Whole days from the last event to the current clock, set near the end of gatherStats.
	 */
	private int m_daysSinceLastEvent = 0;
	private boolean m_hasQuantity;
	private boolean m_hasPrice;

	/**
	 * Orders Long keys descending, so the TreeMaps iterate from the newest period back, e.g. keys
	 * 5, 9, 7 come out as 9, 7, 5.
	 */
	class ReverseComparator implements Comparator<Long> {

		@Override
		public int compare(Long v1, Long v2) {
			// Explicit comparisons instead of subtracting the two longs, so very distant keys
			// cannot overflow the int result.
			if (v1 < v2) {
				return 1;
			} else if (v1 > v2) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Only stores its arguments; the database is first touched in setup.
	 */
	public SummaryBuilder(Context context, WhenDidIDatabaseAdapter dbAdapter,
			Topic topic) {
		m_context = context;
		m_dbAdapter = dbAdapter;
		m_topic = topic;
	}

	/**
	 * Recreates the helpers and reloads the measurement on each call; both flags are reset to
	 * false first so a topic type matching none of the three cases gets count-only statistics.
	 */
	private void setup() {
		m_eventsStorageUtils = new EventsStorageUtils(m_dbAdapter);
		MeasurementStorageUtils measurementUtils = new MeasurementStorageUtils(
				m_dbAdapter);
		m_measurement = measurementUtils.fetchByTopic(m_topic);
		m_hasQuantity = false;
		m_hasPrice = false;

		// PRICE_AND_QUANTITY sets both flags; any other type leaves the quantity and price lines
		// out of every output.
		if (m_topic.getTopicType() == TopicType.QUANTITY) {
			m_hasQuantity = true;
		} else if (m_topic.getTopicType() == TopicType.PRICE) {
			m_hasPrice = true;
		} else if (m_topic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
			m_hasQuantity = true;
			m_hasPrice = true;
		}
	}

	/**
	 * Strips the markup from createSummary: single-letter opening tags such as <b>, <u> and <i>
	 * are removed, <br/> becomes CRLF, then single-letter closing tags go. For example "Total
	 * Events:<b> 4</b><br/>" becomes "Total Events: 4" followed by CRLF.
	 */
	public String createPlainSummary() {
		String str = createSummary();

		// The pattern \w matches exactly one character, so only one-letter tags are removed here
		// and <br/> is left for the next step.
		str = str.replaceAll("<\\w>", "");
		str = str.replaceAll("<br/>", "\r\n");
		str = str.replaceAll("</\\w>", "");

		return str;
	}

	/**
	 * Runs setup, gatherStats and analyzeCollections in that order, then concatenates HTML lines;
	 * quantity and price sections appear only under their flags.
	 */
	public String createSummary() {
		String summary = "";
		setup();
		gatherStats();
		analyzeCollections();
		// gatherStats leaves the count at 0 when the topic has no event, so only the prompt is
		// returned then.
		if (m_totalEventCount <= 0) {
			summary += "<br/><br/>Add an event using the plus button.";
		} else {
			summary += "";
			summary += "Days since last event:<b> " + m_daysSinceLastEvent
					+ "</b><br/>";
			summary += "First Event:<b> "
					+ ConversionUtils.toFullDateTime(m_firstEventDateMs)
					+ "</b><br/>";
			summary += "Last Event:<b> "
					+ ConversionUtils.toFullDateTime(m_lastEventDateMs)
					+ "</b><br/>";
			summary += "Number of days spanned:<b> " + (int) m_noOfDays
					+ "</b><br/>";
			// The average gap is in milliseconds; buildElaspsedText reduces it to one truncated
			// unit.
			String averageTimeStr = buildElaspsedText(m_averageTimeBetweenEvents);
			summary += "Average time between events:<b> " + averageTimeStr
					+ "</b><br/>";
			summary += "Total Events:<b> " + (int) m_totalEventCount
					+ "</b><br/>";

			// The total is formatted with the topic's measurement so it carries its unit.
			if (m_hasQuantity) {
				String quantityStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_totalQuantity);
				summary += "Total Quantity:<b> " + quantityStr + "</b><br/>";
			}

			if (m_hasPrice) {
				summary += "Total Price:<b> "
						+ ConversionUtils.formatPrice(m_totalPrice) + "</b><br/>";
			}

			// Space
			summary += "<br/>";

			if (m_hasQuantity) {
				String largestQuantityStr = MeasurementConverter
						.forDisplayLong(m_measurement, m_largestQuantity);
				String smallestQuantityStr = MeasurementConverter
						.forDisplayLong(m_measurement, m_smallestQuantity);

				summary += "Event with the largest quantity was on <b>"
						+ ConversionUtils.toFullDateTime(m_largestQuantityDate)
						+ "</b>, " + "with an amount of <b>"
						+ largestQuantityStr + "</b><br/>";
				summary += "Event with the smallest quantity was on <b>"
						+ ConversionUtils.toFullDateTime(m_smallestQuantityDate)
						+ "</b>, " + "with an amount of <b>"
						+ smallestQuantityStr + "</b><br/>";
				// Space
				summary += "<br/>";
			}

			if (m_hasPrice) {
				summary += "Event with the highest cost was on<b> "
						+ ConversionUtils.toFullDateTime(m_largestPriceDate)
						+ "</b>, " + "with a price of <b>"
						+ ConversionUtils.formatPrice(m_largestPrice)
						+ "</b><br/>";
				summary += "Event with the lowest cost was on "
						+ ConversionUtils.toFullDateTime(m_smallestPriceDate)
						+ "</b>, " + "with a price of <b>"
						+ ConversionUtils.formatPrice(m_smallestPrice)
						+ "</b><br/>";
				summary += "<br/>";
			}

			summary += "<br/>";

			// Daily Stats
			summary += "<br/><b><u>Daily Stats</u></b><br/>";

			// The average is a double, e.g. 7 events over 3 rounded-up days is 2.333..., so it
			// passes through round2 before display.
			summary += "Events average: <b>"
					+ ConversionUtils.round2(m_dailySummary.averageEvents)
					+ "</b><br/>";
			if (m_hasQuantity) {
				String quantityAverageStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_dailySummary.averageQuantity);
				summary += "Quantity average: <b>" + quantityAverageStr
						+ "</b><br/>";
			}

			if (m_hasPrice) {
				summary += "Price average: <b>"
						+ ConversionUtils
								.formatPrice(m_dailySummary.averagePrice)
						+ "</b><br/>";
			}

			summary += "<br/>";
			// These dates mark day buckets chosen in analyzeCollections and are printed with
			// toFullDate.
			summary += "Day with the largest number of events was on <b>"
					+ ConversionUtils.toFullDate(m_largestEventDay.date)
					+ "</b>, with a count of <b>" + (int) m_largestEventDay.value
					+ "</b><br/>";
			summary += "Day with the smallest number of events was on <b>"
					+ ConversionUtils.toFullDate(m_smallestEventDay.date)
					+ "</b>, with a count of <b>"
					+ (int) m_smallestEventDay.value + "</b><br/>";
			summary += "<br/>";

			if (m_hasQuantity) {
				String largestStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_largestQuantityDay.value);
				String smallestStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_smallestQuantityDay.value);
				summary += "Day with the largest quantity was on <b>"
						+ ConversionUtils.toFullDate(m_largestQuantityDay.date)
						+ "</b>, " + "with an amount of <b>" + largestStr
						+ "</b><br/>";
				summary += "Day with the smallest quantity was on <b>"
						+ ConversionUtils
								.toFullDate(m_smallestQuantityDay.date)
						+ "</b>, " + "with an amount of <b>" + smallestStr
						+ "</b><br/>";
				summary += "<br/>";
			}

			if (m_hasPrice) {
				summary += "Day with the highest cost was on <b>"
						+ ConversionUtils.toFullDate(m_largestPriceDay.date)
						+ "</b>, " + "with an amount of <b>"
						+ ConversionUtils.formatPrice(m_largestPriceDay.value)
						+ "</b><br/>";
				summary += "Day with the lowest cost was on <b>"
						+ ConversionUtils.toFullDate(m_smallestPriceDay.date)
						+ "</b>, " + "with a price of <b>"
						+ ConversionUtils.formatPrice(m_smallestPriceDay.value)
						+ "</b><br/>";
				summary += "<br/>";
			}

			summary += "<br/>";

			// Weekly Stats
			summary += "<br/><b><u>Weekly Stats</u></b><br/>";

			summary += "Events average: <b>"
					+ ConversionUtils.round2(m_weeklySummary.averageEvents)
					+ "</b><br/>";
			if (m_hasQuantity) {
				String quantityAverageStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_weeklySummary.averageQuantity);
				summary += "Quantity average: <b>" + quantityAverageStr
						+ "</b><br/>";
			}

			if (m_hasPrice) {
				summary += "Price average: <b>"
						+ ConversionUtils
								.formatPrice(m_weeklySummary.averagePrice)
						+ "</b><br/>";
			}

			summary += "<br/>";

			// Week buckets are printed as a week number from toWeekInYear rather than a full date.
			summary += "Week with the largest number of events was week <b>"
					+ ConversionUtils.toWeekInYear(m_largestEventWeek.date)
					+ "</b>, with a count of <b>"
					+ (int) m_largestEventWeek.value + "</b><br/>";
			summary += "Week with the smallest number of events was week <b>"
					+ ConversionUtils.toWeekInYear(m_smallestEventWeek.date)
					+ "</b>, " + "with a count of <b>"
					+ (int) m_smallestEventWeek.value + "</b><br/>";
			summary += "<br/>";

			if (m_hasQuantity) {
				String largestStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_largestQuantityWeek.value);
				String smallestStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_smallestQuantityWeek.value);
				summary += "Week with the largest quantity was week <b>"
						+ ConversionUtils
								.toWeekInYear(m_largestQuantityWeek.date)
						+ "</b>, " + "with an amount of <b>" + largestStr
						+ "</b><br/>";
				summary += "Week with the smallest quantity was week <b>"
						+ ConversionUtils
								.toWeekInYear(m_smallestQuantityWeek.date)
						+ "</b>, " + "with an amount of <b>" + smallestStr
						+ "</b><br/>";
				summary += "<br/>";
			}

			if (m_hasPrice) {
				summary += "Week with the highest cost was on week <b>"
						+ ConversionUtils.toWeekInYear(m_largestPriceWeek.date)
						+ "</b>, with an amount of <b>"
						+ ConversionUtils.formatPrice(m_largestPriceWeek.value)
						+ "</b><br/>";
				summary += "Week with the lowest cost was on week <b>"
						+ ConversionUtils
								.toWeekInYear(m_smallestPriceWeek.date)
						+ "</b>, " + "with a price of <b>"
						+ ConversionUtils.formatPrice(m_smallestPriceWeek.value)
						+ "</b><br/>";
				summary += "<br/>";
			}

			summary += "<br/>";

			// Monthly Stats
			summary += "<br/><b><u>Monthly Stats</u></b><br/>";

			summary += "Events average: <b>"
					+ ConversionUtils.round2(m_monthlySummary.averageEvents)
					+ "</b><br/>";
			if (m_hasQuantity) {
				String quantityAverageStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_monthlySummary.averageQuantity);
				summary += "Quantity average: <b>" + quantityAverageStr
						+ "</b><br/>";
			}

			if (m_hasPrice) {
				summary += "Price average: <b>"
						+ ConversionUtils
								.formatPrice(m_monthlySummary.averagePrice)
						+ "</b><br/>";
			}

			summary += "<br/>";
			// Month buckets are printed as month and year from toMonthYear.
			summary += "Month with the largest number of events was on <b>"
					+ ConversionUtils.toMonthYear(m_largestEventMonth.date)
					+ "</b>, with a count of <b>"
					+ (int) m_largestEventMonth.value + "</b><br/>";
			summary += "Month with the smallest number of events was on <b>"
					+ ConversionUtils.toMonthYear(m_smallestEventMonth.date)
					+ "</b>, " + "with a count of <b>"
					+ (int) m_smallestEventMonth.value + "</b><br/>";
			summary += "<br/>";

			if (m_hasQuantity) {
				String largestStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_largestQuantityMonth.value);
				String smallestStr = MeasurementConverter.forDisplayLong(
						m_measurement, m_smallestQuantityMonth.value);
				summary += "Month with the largest quantity was <b>"
						+ ConversionUtils
								.toMonthYear(m_largestQuantityMonth.date)
						+ "</b>, " + "with an amount of <b>" + largestStr
						+ "</b><br/>";
				summary += "Month with the smallest quantity was <b>"
						+ ConversionUtils
								.toMonthYear(m_smallestQuantityMonth.date)
						+ "</b>, " + "with an amount of <b>" + smallestStr
						+ "</b><br/>";
				summary += "<br/>";
			}

			if (m_hasPrice) {
				summary += "Month with the highest cost was on <b>"
						+ ConversionUtils.toMonthYear(m_largestPriceMonth.date)
						+ "</b>, with an amount of <b>"
						+ ConversionUtils.formatPrice(m_largestPriceMonth.value)
						+ "</b><br/>";
				summary += "Month with the lowest cost was on <b>"
						+ ConversionUtils
								.toMonthYear(m_smallestPriceMonth.date)
						+ "</b>, " + "with a price of <b>"
						+ ConversionUtils.formatPrice(m_smallestPriceMonth.value)
						+ "</b><br/>";
				summary += "<br/>";
			}

		}
		return summary;
	}

	/**
	 * Makes one pass over the topic's events: the newest event anchors the last-event time, then
	 * the cursor is walked newest to oldest. Each event adds to its day, week and month bucket and
	 * to the running totals and extremes. Afterwards it derives the average gap, the days since
	 * the last event and the per-period averages. Returns early with every field at its default
	 * when the topic has no events.
	 */
	public void gatherStats() {
		Event event = m_eventsStorageUtils.lastTopicEvent(m_topic.getId());
		// No event means a zero count, which switches both outputs to the empty-topic prompt.
		if (event == null) {
			return;
		}

		m_lastEventDateMs = event.getTimeMs();

		// The cursor is closed in the finally block, including on the early return below.
		Cursor cursor = m_eventsStorageUtils.fetchCursorAllTopicEvents(m_topic
				.getId());
		long totalTimeBetweenEvents = 0;
		try {
			// A freshly returned cursor sits before its first row, so isAfterLast is true only
			// when it has no rows.
			if (cursor.isAfterLast()) {
				return;
			}
			// Events are ordered newest first, so the last row is the first event
			cursor.moveToLast();
			event = m_eventsStorageUtils.createEventFromCursor(cursor);
			m_firstEventDateMs = event.getTimeMs();
			// The row count is the event count used for averages and the empty check.
			m_totalEventCount = cursor.getCount();
			// Seeding with the last event's time makes the first row's gap 0, so the gaps sum to
			// last minus first; events at hours 6, 2 and 0 give gaps 0, 4 and 2, totalling 6
			// hours.
			long previousTimeMs = m_lastEventDateMs;
			cursor.moveToFirst();

			// A do-while is used because moveToFirst has positioned the cursor on a row that must
			// be processed before moveToNext is called.
			do {
				event = m_eventsStorageUtils.createEventFromCursor(cursor);
				long timeMs = event.getTimeMs();
				long timeBetweenEvent = previousTimeMs - timeMs;
				totalTimeBetweenEvents += timeBetweenEvent;
				previousTimeMs = timeMs;

				Calendar tmpCal = Calendar.getInstance();
				tmpCal.setTimeInMillis(timeMs);
				int year = tmpCal.get(Calendar.YEAR);
				if (year > 2000) {
					year -= 2000;
				}

				// Get the DayStat if it exists
				long julianDay = ConversionUtils.toJulianFullDate(timeMs);
				Stat dayStat = m_dailyStats.get(julianDay);
				if (dayStat == null) {
					dayStat = new Stat(m_context, m_measurement, m_hasQuantity,
							m_hasPrice, timeMs);
					m_dailyStats.put(julianDay, dayStat);
				}

				// Every event goes into exactly one day, one week and one month bucket.
				dayStat.collectEventStatsRaw(event);

				// Get the WeeklyStat if it exists
				long julianWeek = ConversionUtils.toJulianWeekYear(timeMs);
				Stat weekStat = m_weeklyStats.get(julianWeek);
				if (weekStat == null) {
					weekStat = new Stat(m_context, m_measurement, m_hasQuantity,
							m_hasPrice, timeMs);
					m_weeklyStats.put(julianWeek, weekStat);
				}

				weekStat.collectEventStatsRaw(event);

				// Get the MonthStat if it exists
				long julianMonth = ConversionUtils.toJulianMonthYear(timeMs);
				Stat monthStat = m_monthlyStats.get(julianMonth);
				if (monthStat == null) {
					monthStat = new Stat(m_context, m_measurement, m_hasQuantity,
							m_hasPrice, timeMs);
					m_monthlyStats.put(julianMonth, monthStat);
				}

				monthStat.collectEventStatsRaw(event);

				// Strict comparisons mean a later tie does not move the date, so the newest event
				// with the extreme value is reported.
				if (m_hasQuantity) {
					double quantity = event.getQuantity();
					m_totalQuantity += quantity;

					if (quantity > m_largestQuantity) {
						m_largestQuantity = quantity;
						m_largestQuantityDate = event.getTimeMs();
					}

					if (quantity < m_smallestQuantity) {
						m_smallestQuantity = quantity;
						m_smallestQuantityDate = event.getTimeMs();
					}
				}

				// Prices follow the same accumulation and tie rules as quantities, independent of
				// them.
				if (m_hasPrice) {
					double price = event.getPrice();
					m_totalPrice += price;

					if (price > m_largestPrice) {
						m_largestPrice = price;
						m_largestPriceDate = event.getTimeMs();
					}

					if (price < m_smallestPrice) {
						m_smallestPrice = price;
						m_smallestPriceDate = event.getTimeMs();
					}

				}

			} while (cursor.moveToNext());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// n events have n-1 gaps; with the 6-hour example above that is 6 / 2 = 3 hours. A single
		// event has no gap, so the average is 0.
		if (m_totalEventCount > 1) {
			m_averageTimeBetweenEvents = totalTimeBetweenEvents
					/ (m_totalEventCount - 1);
		} else {
			m_averageTimeBetweenEvents = 0;
		}

		// Time spanned by the events
		long timeSpentInMs = m_lastEventDateMs - m_firstEventDateMs;

		// Days since the last event was recorded.
		Date now = new Date();
		// Uses the current clock, so this figure grows over time even when no events change.
		long nowMs = now.getTime();

		long lastEventToNowMs = nowMs - m_lastEventDateMs;
		m_daysSinceLastEvent = ConversionUtils
				.millisecondsToDays(lastEventToNowMs);

		// Convert to days
		m_noOfDays = timeSpentInMs / (double) MS_IN_A_DAY;
		// But round up
		double noOfDays = roundUp(m_noOfDays);

		// roundUp turns the fractional span into a whole divisor, e.g. 5.5 days becomes 6 and 7
		// events give 7 / 6 ≈ 1.17 per day. A span up to one day uses the totals directly as the
		// daily averages.
		if (m_noOfDays >= 0) {

			if (m_noOfDays <= 1) {
				m_dailySummary.averageEvents = m_totalEventCount;
				if (m_hasQuantity) {
					m_dailySummary.averageQuantity = m_totalQuantity;
				}

				if (m_hasPrice) {
					m_dailySummary.averagePrice = m_totalPrice;
				}
			} else {
				m_dailySummary.averageEvents = m_totalEventCount / noOfDays;
				if (m_hasQuantity) {
					m_dailySummary.averageQuantity = m_totalQuantity / noOfDays;
				}

				if (m_hasPrice) {
					m_dailySummary.averagePrice = m_totalPrice / noOfDays;
				}
			}

		}
		// Convert to weeks
		m_noOfWeeks = timeSpentInMs / (double) MS_IN_A_WEEK;
		// But round up
		double noOfWeeks = roundUp(m_noOfWeeks);

		// Below one week the totals are used; otherwise e.g. a 10-day span is 1.43 weeks, rounded
		// to 2, so 8 events average 4 per week.
		if (m_noOfWeeks >= 0) {
			if (m_noOfWeeks < 1) {
				m_weeklySummary.averageEvents = m_totalEventCount;
				if (m_hasQuantity) {
					m_weeklySummary.averageQuantity = m_totalQuantity;
				}

				if (m_hasPrice) {
					m_weeklySummary.averagePrice = m_totalPrice;
				}
			} else {
				m_weeklySummary.averageEvents = m_totalEventCount / noOfWeeks;
				if (m_hasQuantity) {
					m_weeklySummary.averageQuantity = m_totalQuantity / noOfWeeks;
				}

				if (m_hasPrice) {
					m_weeklySummary.averagePrice = m_totalPrice / noOfWeeks;
				}
			}
		}

		// Convert to months
		m_noOfMonths = timeSpentInMs / (double) MS_IN_A_MONTH;
		// But round up
		double noOfMonths = roundUp(m_noOfMonths);

		// Same rule for months; a 45-day span is about 1.48 fixed-length months, rounded to 2.
		if (m_noOfMonths >= 0) {
			if (m_noOfMonths < 1) {
				m_monthlySummary.averageEvents = m_totalEventCount;
				if (m_hasQuantity) {
					m_monthlySummary.averageQuantity = m_totalQuantity;
				}

				if (m_hasPrice) {
					m_monthlySummary.averagePrice = m_totalPrice;
				}
			} else {
				m_monthlySummary.averageEvents = m_totalEventCount / noOfMonths;
				if (m_hasQuantity) {
					m_monthlySummary.averageQuantity = m_totalQuantity / noOfMonths;
				}

				if (m_hasPrice) {
					m_monthlySummary.averagePrice = m_totalPrice / noOfMonths;
				}
			}
		}

	}

	/**
	 * Scans the three bucket maps in descending key order and keeps, per period, the buckets with
	 * the largest and smallest count, quantity total and price total. Comparisons are strict, so
	 * on a tie the first bucket met, the most recent period, is kept. Must run after gatherStats
	 * has filled the maps; with empty maps every holder keeps its initial value.
	 */
	public void analyzeCollections() {

		// Daily Stats
		Collection<Stat> dailyStallions = m_dailyStats.values();

		// Example: day counts 2, 5, 5 met in that order, newest first, make the first 5 the
		// largest, i.e. the more recent of the two equal days.
		for (Stat daily : dailyStallions) {
			int count = daily.getCount();
			long dateMs = daily.getStatDateMs();

			if (m_largestEventDay.value < count) {
				m_largestEventDay.value = count;
				m_largestEventDay.date = dateMs;
			}

			if (m_smallestEventDay.value > count) {
				m_smallestEventDay.value = count;
				m_smallestEventDay.date = dateMs;
			}

			// Quantity totals per bucket come from the Stat itself, not from the per-event fields
			// of gatherStats.
			if (m_hasQuantity) {
				double quantity = daily.getQuantityTotal();
				if (m_largestQuantityDay.value < quantity) {
					m_largestQuantityDay.value = quantity;
					m_largestQuantityDay.date = dateMs;
				}

				if (m_smallestQuantityDay.value > quantity) {
					m_smallestQuantityDay.value = quantity;
					m_smallestQuantityDay.date = dateMs;
				}
			}

			if (m_hasPrice) {
				double price = daily.getPriceTotal();
				if (m_largestPriceDay.value < price) {
					m_largestPriceDay.value = price;
					m_largestPriceDay.date = dateMs;
				}

				if (m_smallestPriceDay.value > price) {
					m_smallestPriceDay.value = price;
					m_smallestPriceDay.date = dateMs;
				}
			}

		}

		// Weekly Stats
		for (Map.Entry<Long, Stat> weeklyEntry : m_weeklyStats.entrySet()) {
			// Same rules as the daily loop applied to week buckets; the map key is not used here.
			Stat weekly = weeklyEntry.getValue();
			int count = weekly.getCount();
			long dateMs = weekly.getStatDateMs();

			if (m_largestEventWeek.value < count) {
				m_largestEventWeek.value = count;
				m_largestEventWeek.date = dateMs;
			}

			if (m_smallestEventWeek.value > count) {
				m_smallestEventWeek.value = count;
				m_smallestEventWeek.date = dateMs;
			}

			if (m_hasQuantity) {
				double quantity = weekly.getQuantityTotal();
				if (m_largestQuantityWeek.value < quantity) {
					m_largestQuantityWeek.value = quantity;
					m_largestQuantityWeek.date = dateMs;
				}

				if (m_smallestQuantityWeek.value > quantity) {
					m_smallestQuantityWeek.value = quantity;
					m_smallestQuantityWeek.date = dateMs;
				}
			}

			if (m_hasPrice) {
				double price = weekly.getPriceTotal();
				if (m_largestPriceWeek.value < price) {
					m_largestPriceWeek.value = price;
					m_largestPriceWeek.date = dateMs;
				}

				if (m_smallestPriceWeek.value > price) {
					m_smallestPriceWeek.value = price;
					m_smallestPriceWeek.date = dateMs;
				}
			}
		}

		// Monthly Stats
		for (Map.Entry<Long, Stat> monthlyEntry : m_monthlyStats.entrySet()) {
			// Same rules applied to month buckets.
			Stat monthly = monthlyEntry.getValue();
			int count = monthly.getCount();
			long dateMs = monthly.getStatDateMs();

			if (m_largestEventMonth.value < count) {
				m_largestEventMonth.value = count;
				m_largestEventMonth.date = dateMs;
			}

			if (m_smallestEventMonth.value > count) {
				m_smallestEventMonth.value = count;
				m_smallestEventMonth.date = dateMs;
			}

			if (m_hasQuantity) {
				double quantity = monthly.getQuantityTotal();
				if (m_largestQuantityMonth.value < quantity) {
					m_largestQuantityMonth.value = quantity;
					m_largestQuantityMonth.date = dateMs;
				}

				if (m_smallestQuantityMonth.value > quantity) {
					m_smallestQuantityMonth.value = quantity;
					m_smallestQuantityMonth.date = dateMs;
				}
			}

			if (m_hasPrice) {
				double price = monthly.getPriceTotal();
				if (m_largestPriceMonth.value < price) {
					m_largestPriceMonth.value = price;
					m_largestPriceMonth.date = dateMs;
				}

				if (m_smallestPriceMonth.value > price) {
					m_smallestPriceMonth.value = price;
					m_smallestPriceMonth.date = dateMs;
				}
			}
		}
	}

	/**
	 * For any non-negative input this returns the integer part plus one, e.g. 2.3 gives 3; a
	 * negative fraction such as -0.5 truncates to 0, leaves -0.5 remaining and returns 0.
	 */
	private double roundUp(double val) {
		int tmpInt = (int) val;
		double remaining = val - tmpInt;

		if (remaining >= 0) {
			val = tmpInt + 1;
		} else {
			val = tmpInt;
		}
		return val;
	}

	/**
	 * Picks one unit from the millisecond value using the ConversionUtils thresholds and truncates
	 * it with an int cast, so only a whole number of a single unit is shown.
	 */
	private String buildElaspsedText(double value) {
		String text;
		if (value < ConversionUtils.MS_IN_MINUTE) {
			// Each branch first divides by 1000 to get seconds; e.g. 45500 ms in this branch
			// prints "45 seconds".
			text = (int) (value / 1000.0) + " seconds";
		} else if (value < ConversionUtils.MS_IN_HOUR) {
			text = (int) ConversionUtils.secondsToMinutes(value / 1000.0) + " minutes";
		} else if (value < ConversionUtils.MS_IN_DAY) {
			text = (int) ConversionUtils.secondsToHours(value / 1000.0) + " hours";
		} else {
			text = (int) ConversionUtils.secondsToDays(value / 1000.0) + " days";
		}
		return text;
	}

	/**
	 * Runs the same three build steps as createSummary, then splits the output into four groups:
	 * each group header is a short HTML block and each child is one Spanned per detail line. Group
	 * and child maps share the index constants so the adapter can pair them. With no events only
	 * the summary header is set and the child map stays empty.
	 */
	public SummaryListAdapter getListAdapter(LayoutInflater inflater) {
		Map<Integer, Spanned> groupMap = new HashMap<>();
		Map<Integer, List<Spanned>> childDataMap = new HashMap<>();

		setup();
		gatherStats();
		analyzeCollections();

		if (m_totalEventCount <= 0) {
			// The prompt becomes the only group, with no children under it.
			groupMap.put(SUMMARY_IDX, Html.fromHtml("Add an event using the plus button"));
		} else {
			// Summary
			List<Spanned> summaryData = new ArrayList<>();
			{
				String str = "";
				str += "<i>Summary</i><br/>";
				str += "Days since last event:<b> " + m_daysSinceLastEvent + "</b><br/>";
				str += "Total Events:<b> " + (int) m_totalEventCount + "</b><br/>";
				if (m_hasQuantity) {
					String quantityStr = MeasurementConverter.forDisplayLong(m_measurement, m_totalQuantity);
					str += "Total Quantity:<b> " + quantityStr + "</b><br/>";
				}
				if (m_hasPrice) {
					str += "Total Price:<b> " + ConversionUtils.formatPrice(m_totalPrice) + "</b><br/>";
				}
				// The header holds the headline figures; the rest of the summary goes into child
				// rows below.
				groupMap.put(SUMMARY_IDX, Html.fromHtml(str));

				// Child rows
				addSpanned(summaryData, "Number of days spanned:<b> " 
						+ (int) m_noOfDays + "</b>");
				String averageTimeStr = buildElaspsedText(m_averageTimeBetweenEvents);
				addSpanned(summaryData, "Average time between events:<b> " + averageTimeStr
						+ "</b>");
				
				
				addSpanned(summaryData, "First Event:<b> "
						+ ConversionUtils.toFullDateTime(m_firstEventDateMs) + "</b>");
				addSpanned(summaryData, "Last Event:<b> "
						+ ConversionUtils.toFullDateTime(m_lastEventDateMs) +"</b>");

				if (m_hasQuantity) {
					String largestQuantityStr = MeasurementConverter.forDisplayLong(m_measurement, m_largestQuantity);
					String smallestQuantityStr = MeasurementConverter.forDisplayLong(m_measurement, m_smallestQuantity);

					addSpanned(summaryData, "Event with the largest quantity was on <b>"
									+ ConversionUtils.toFullDateTime(m_largestQuantityDate)
									+ "</b>, " + "with an amount of <b>"
									+ largestQuantityStr + "</b>");
					addSpanned(summaryData, "Event with the smallest quantity was on <b>"
									+ ConversionUtils.toFullDateTime(m_smallestQuantityDate)
									+ "</b>, " + "with an amount of <b>"
									+ smallestQuantityStr + "</b>");
				}
				if (m_hasPrice) {
					addSpanned(summaryData, "Event with the highest cost was on<b> "
									+ ConversionUtils.toFullDateTime(m_largestPriceDate)
									+ "</b>, " + "with a price of <b>"
									+ ConversionUtils.formatPrice(m_largestPrice)
									+ "</b>");
					addSpanned(summaryData, "Event with the lowest cost was on "
									+ ConversionUtils.toFullDateTime(m_smallestPriceDate)
									+ "</b>, " + "with a price of <b>"
									+ ConversionUtils.formatPrice(m_smallestPrice)
									+ "</b>");
				}

				// Stored under the same index as the header so the adapter can match them.
				childDataMap.put(SUMMARY_IDX, summaryData);
			}
			
			
			// Daily Summary
			{
				String str = "<i>Daily Summary</i><br/>";
				str += "Events average: <b>" + ConversionUtils.round2(m_dailySummary.averageEvents) + "</b><br/>";
			
				if (m_hasQuantity) {
					String quantityAverageStr = MeasurementConverter.forDisplayLong(m_measurement, m_dailySummary.averageQuantity);
					str += "Quantity average: <b>" + quantityAverageStr + "</b><br/>";
				}

				if (m_hasPrice) {
					str += "Price average: <b>"
							+ ConversionUtils.formatPrice(m_dailySummary.averagePrice) + "</b><br/>";
				}
				// Daily header holds the averages; the busiest and quietest days become its
				// children.
				groupMap.put(DAILY_IDX, Html.fromHtml(str));

				List<Spanned> dailySummaryData = new ArrayList<>();
				
				addSpanned(dailySummaryData, "Day with the largest number of events was on <b>"
						+ ConversionUtils.toFullDate(m_largestEventDay.date)
						+ "</b>, with a count of <b>" + (int) m_largestEventDay.value
						+ "</b>");
				
				addSpanned(dailySummaryData, "Day with the smallest number of events was on <b>"
									+ ConversionUtils.toFullDate(m_smallestEventDay.date)
									+ "</b>, with a count of <b>"
									+ (int) m_smallestEventDay.value + "</b>");

				if (m_hasQuantity) {
					String largestStr = MeasurementConverter.forDisplayLong(m_measurement, m_largestQuantityDay.value);
					String smallestStr = MeasurementConverter.forDisplayLong(m_measurement, m_smallestQuantityDay.value);
					addSpanned(dailySummaryData, "Day with the largest quantity was on <b>"
									+ ConversionUtils.toFullDate(m_largestQuantityDay.date)
									+ "</b>, " + "with an amount of <b>"
									+ largestStr + "</b>");
					addSpanned(dailySummaryData, "Day with the smallest quantity was on <b>"
									+ ConversionUtils.toFullDate(m_smallestQuantityDay.date)
									+ "</b>, " + "with an amount of <b>"
									+ smallestStr + "</b>");
				}

				if (m_hasPrice) {
					addSpanned(dailySummaryData, "Day with the highest cost was on <b>"
									+ ConversionUtils.toFullDate(m_largestPriceDay.date)
									+ "</b>, " + "with an amount of <b>"
									+ ConversionUtils.formatPrice(m_largestPriceDay.value) + "</b>");
					addSpanned(dailySummaryData, "Day with the lowest cost was on <b>"
							+ ConversionUtils.toFullDate(m_smallestPriceDay.date)
							+ "</b>, " + "with a price of <b>"
							+ ConversionUtils.formatPrice(m_smallestPriceDay.value) + "</b>");
				}
				// Daily child rows, under the same key as their header.
				childDataMap.put(DAILY_IDX, dailySummaryData);
			}
			
			// Weekly Summary
			{
				List<Spanned> weeklySummaryData = new ArrayList<>();
				String str = "<i>Weekly Summary</i><br/>";
				str += "Events average: <b>" + ConversionUtils.round2(m_weeklySummary.averageEvents) + "</b><br/>";
				if (m_hasQuantity) {
					String quantityAverageStr = MeasurementConverter.forDisplayLong(m_measurement,
							m_weeklySummary.averageQuantity);
					str += "Quantity average: <b>" + quantityAverageStr + "</b><br/>";
				}

				if (m_hasPrice) {
					str += "Price average: <b>"
							+ ConversionUtils.formatPrice(m_weeklySummary.averagePrice) + "</b><br/>";
				}
				// Weekly header built the same way as the daily one.
				groupMap.put(WEEKLY_IDX, Html.fromHtml(str));

				
				addSpanned(weeklySummaryData, "Week with the largest number of events was week <b>"
						+ ConversionUtils.toWeekInYear(m_largestEventWeek.date)
						+ "</b>, with a count of <b>"
						+ (int) m_largestEventWeek.value + "</b>");
				
				addSpanned(weeklySummaryData, "Week with the smallest number of events was week <b>"
								+ ConversionUtils.toWeekInYear(m_smallestEventWeek.date)
								+ "</b>, " + "with a count of <b>"
								+ (int) m_smallestEventWeek.value + "</b>");
				
				if (m_hasQuantity) {
					String largestStr = MeasurementConverter.forDisplayLong(m_measurement, m_largestQuantityWeek.value);
					String smallestStr = MeasurementConverter.forDisplayLong(m_measurement, m_smallestQuantityWeek.value);
					addSpanned(weeklySummaryData, "Week with the largest quantity was week <b>"
									+ ConversionUtils.toWeekInYear(m_largestQuantityWeek.date)
									+ "</b>, " + "with an amount of <b>"
									+ largestStr + "</b>");
					addSpanned(weeklySummaryData, "Week with the smallest quantity was week <b>"
									+ ConversionUtils.toWeekInYear(m_smallestQuantityWeek.date)
									+ "</b>, " + "with an amount of <b>"
									+ smallestStr + "</b>");
				}

				if (m_hasPrice) {
					addSpanned(weeklySummaryData, "Week with the highest cost was on week <b>"
							+ ConversionUtils.toWeekInYear(m_largestPriceWeek.date)
							+ "</b>, with an amount of <b>"
							+ ConversionUtils.formatPrice(m_largestPriceWeek.value) + "</b>");
					addSpanned(weeklySummaryData, "Week with the lowest cost was on week <b>"
									+ ConversionUtils.toWeekInYear(m_smallestPriceWeek.date)
									+ "</b>, " + "with a price of <b>"
									+ ConversionUtils.formatPrice(m_smallestPriceWeek.value) + "</b>");
				}
				// Weekly child rows, keyed to match their header.
				childDataMap.put(WEEKLY_IDX, weeklySummaryData);
			}
			
			// Monthly Summary
			{
				List<Spanned> monthlySummaryData = new ArrayList<>();
				
				String str = "<i>Monthly Summary</i><br/>";
				str += "Events average: <b>" + ConversionUtils.round2(m_monthlySummary.averageEvents) + "</b><br/>";
				if (m_hasQuantity) {
					String quantityAverageStr = MeasurementConverter.forDisplayLong(m_measurement,
							m_monthlySummary.averageQuantity);
					str += "Quantity average: <b>" + quantityAverageStr + "</b><br/>";
				}
				if (m_hasPrice) {
					str += "Price average: <b>"
							+ ConversionUtils.formatPrice(m_monthlySummary.averagePrice) + "</b><br/>";
				}
				// Monthly header, again holding only the averages.
				groupMap.put(MONTHLY_IDX, Html.fromHtml(str));
				
				addSpanned(monthlySummaryData, "Month with the largest number of events was on <b>"
						+ ConversionUtils.toMonthYear(m_largestEventMonth.date)
						+ "</b>, " + "with a count of <b>"
						+ (int) m_largestEventMonth.value + "</b>");
				
				addSpanned(monthlySummaryData, "Month with the smallest number of events was on <b>"
								+ ConversionUtils.toMonthYear(m_smallestEventMonth.date)
								+ "</b>, " + "with a count of <b>"
								+ (int) m_smallestEventMonth.value + "</b>");
				
				if (m_hasQuantity) {
					String largestStr = MeasurementConverter.forDisplayLong(m_measurement, m_largestQuantityMonth.value);
					String smallestStr = MeasurementConverter.forDisplayLong(m_measurement, m_smallestQuantityMonth.value);
					addSpanned(monthlySummaryData, "Month with the largest quantity was <b>"
									+ ConversionUtils.toMonthYear(m_largestQuantityMonth.date)
									+ "</b>, " + "with an amount of <b>"
									+ largestStr + "</b>");
					addSpanned(monthlySummaryData, "Month with the smallest quantity was <b>"
									+ ConversionUtils.toMonthYear(m_smallestQuantityMonth.date)
									+ "</b>, " + "with an amount of <b>"
									+ smallestStr + "</b>");
				}

				if (m_hasPrice) {
					addSpanned(monthlySummaryData, "Month with the highest cost was on <b>"
							+ ConversionUtils.toMonthYear(m_largestPriceMonth.date)
							+ "</b>, with an amount of <b>"
							+ ConversionUtils.formatPrice(m_largestPriceMonth.value) + "</b>");
					addSpanned(monthlySummaryData, "Month with the lowest cost was on <b>"
									+ ConversionUtils.toMonthYear(m_smallestPriceMonth.date)
									+ "</b>, " + "with a price of <b>"
									+ ConversionUtils.formatPrice(m_smallestPriceMonth.value) + "</b>");
				}
				// Monthly child rows, keyed to match their header.
				childDataMap.put(MONTHLY_IDX, monthlySummaryData);
			}
			
		}
		// The adapter receives both maps; their keys tie each header to its rows.
		return new SummaryListAdapter(inflater, groupMap, childDataMap);
	}

	/**
	 * Parses one HTML line with Html.fromHtml and appends the result, keeping the order the rows
	 * were added.
	 */
	private void addSpanned(List<Spanned> list, String str) {
		Spanned spanned = Html.fromHtml(str);
		list.add(spanned);
	}

}
