/*
 * Exports one of a topic's stat lists (daily, weekly or monthly) as rows for sharing, in either
 * HTML or CSV form. The constructor builds a StatsBuilder, which gathers all three lists from the
 * database straight away, and keeps the topic measurement for formatting. writeData overrides the
 * inherited ShareBuilder hook. It picks the list for the chosen type, writes an optional header
 * row, then writes one row per Stat through buildStatRow, with every row assembled by the
 * inherited createRow.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.content.Context;

import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A class that converts the supplied StatsBuilder into a format that can be exported.
 */
public class StatsShareBuilder extends  ShareBuilder {

    /**
     * Built in the constructor, so the stats reflect the database at that moment rather than when
     * writeData runs.
     */
    StatsBuilder m_statsBuilder = null;
    private StatsFragment.StatsType m_statsType = null;
    private Measurement m_topicMeasurement;


    public StatsShareBuilder(final Context context, final WhenDidIDatabaseAdapter dbAdapter,
                             final Topic topic, final StatsFragment.StatsType statsType) {
        super(context);
        m_statsType = statsType;
        m_statsBuilder = new StatsBuilder(context, dbAdapter, topic);
        // Cached both for formatting values and for the quantity header's unit name.
        m_topicMeasurement = m_statsBuilder.getTopicMeasurement();
    }

    @Override
    protected void writeData(final Writer writer, final boolean useHtml) {

        //get the list for the stats type
        List<Stat> statsList = null;
        // Only a null or unlisted type leaves statsList null; an empty list still goes on to write
        // the header.
        if (m_statsType == StatsFragment.StatsType.DAILY) {
            statsList = m_statsBuilder.getDailyStatsList();
        } else if (m_statsType == StatsFragment.StatsType.WEEKLY) {
            statsList = m_statsBuilder.getWeeklyStatsList();
        } else if (m_statsType == StatsFragment.StatsType.MONTHLY) {
            statsList = m_statsBuilder.getMonthlyStatsList();
        }
        if (statsList == null) {
            return; //Did not get any stats to display.
        }

        try {
            //add header if required
            if (useHeader()) {
                List<String> headerList = new ArrayList<String>();
                headerList.add("Date");
                headerList.add("Events Count");
                if (m_statsBuilder.hasQuantity()) {
                    String name = m_topicMeasurement.getName();
                    headerList.add(String.format("Total(%s)", name));
                    headerList.add(String.format("Average(%s)", name));
                }
                if (m_statsBuilder.hasPrice()) {
                    // The symbol comes from the shared currency format, so the header names the
                    // unit the HTML price cells show.
                    String symbol = ConversionUtils.getCurrencyFormat().getCurrency().getSymbol();
                    headerList.add(String.format("Total Price(%s)",symbol));
                    headerList.add(String.format("Average Price(%s)", symbol));
                }
                String row = createRow(useHtml, headerList);
                writer.write(row);
            }

            //Build each StatRow
            for (Stat stat: statsList) {
                // Rows are written in list order, which is the cursor order StatsBuilder used.
                String row = buildStatRow(stat, useHtml);
                writer.write(row);
            }

        } catch (IOException ioe) {
            // An IOException stops the export at the failing row; rows already written stay in the
            // writer, and the error is only logged.
            Logger.logError("Failed writing share file stats data", ioe);
        }
    }

    /**
     * Columns are appended in the header's order: date, count, then the quantity pair, then the
     * price pair.
     */
    private String buildStatRow(final Stat stat, final boolean useHtml) {
        List<String> columnsList = new ArrayList<String>();

        //Show the date formatted to suite the stat.
        //e.g. daily = day month year, weekly = week of the year, monthly = month and year
        Date eventDate = new Date(stat.getStatDateMs());
        // Stays empty for an unlisted type, which gives a blank date cell.
        String fullDate = "";
        if (m_statsType == StatsFragment.StatsType.DAILY) {
            fullDate = ConversionUtils.toFullDate(eventDate);
        } else if (m_statsType == StatsFragment.StatsType.WEEKLY) {
            fullDate = ConversionUtils.toWeekInYear(eventDate);
        } else if (m_statsType == StatsFragment.StatsType.MONTHLY) {
            fullDate = ConversionUtils.toMonthYear(eventDate);
        }
        columnsList.add(fullDate);

        //count
        columnsList.add(""+stat.getCount());

        //Show quantity and quantity average if we collect quantities for this topic
        if (stat.hasQuantity()) {
            if (useHtml) {
                // HTML uses the display conversion and CSV below uses forCSV, so the two exports
                // can format the same quantity differently.
                String quantityTotal = MeasurementConverter.forDisplay(m_topicMeasurement,
                                                                    stat.getQuantityTotal(), false);
                columnsList.add(""+quantityTotal);

                String quantityAverage =  MeasurementConverter.forDisplay(m_topicMeasurement,
                                                stat.calculateQuantityAverage(), false);
                columnsList.add(""+quantityAverage);
            } else {
                String quantityTotal =
                        MeasurementConverter.forCSV(m_topicMeasurement, stat.getQuantityTotal());
                columnsList.add(""+quantityTotal);

                String quantityAverage =  MeasurementConverter.forCSV(m_topicMeasurement,
                                                                stat.calculateQuantityAverage());
                columnsList.add(""+quantityAverage);
            }
        }

        //Show price totals if we collect price for this topic
        if (stat.hasPrice()) {
            if (useHtml) {
                // HTML cells keep the currency symbol through formatPrice, matching the on-screen
                // rows.
                String priceTotal = ConversionUtils.formatPrice(stat.getPriceTotal());
                columnsList.add(""+priceTotal);

                String priceAverage = ConversionUtils.formatPrice(stat.calculatePriceAverage());
                columnsList.add(""+priceAverage);
            } else {
                //CSV, so include prices without currency symbol.
                String priceTotal = ConversionUtils.formatPriceNoSymbol(stat.getPriceTotal());
                columnsList.add("" + priceTotal);

                String priceAverage = ConversionUtils.formatPriceNoSymbol(stat.calculatePriceAverage());
                columnsList.add("" + priceAverage);
            }
        }

        // The inherited createRow turns the column list into one HTML or CSV row, depending on
        // useHtml.
        String row = createRow(useHtml, columnsList);
        return row;
    }
}
