/*
 * Writes the events matched by an SQL selection as a shared table, either as HTML or as plain
 * rows, with each row built by createRow. Topics and measurements are loaded into id-keyed maps
 * once, and then one cursor is read twice. The first pass scans up to getMaxEvents() events and
 * records in a RowIndicator whether any of them carry a quantity or a price, and which
 * measurements appear. That record shapes the optional header. The cursor is then rewound, and
 * every event whose topic is known gets a row, with its columns decided by the same RowIndicator
 * so that rows line up with the header.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.content.Context;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// builds up share contents for a list of events filtered by a sql statement
public class FilteredEventsShareBuilder extends ShareBuilder
{
    private EventsStorageUtils m_eventsStorageUtils;
    private TopicsStorageUtils m_topicsStorageUtils;
    private MeasurementStorageUtils m_measurementStorageUtils;
    /**
     * Selection string handed unchanged to fetchCursorBySelection; it decides which events are
     * shared.
     */
    private String m_sql;

    /**
     * Flags set while scanning and then passed to every writeEventRow call, so header and rows
     * agree on their optional columns. singleMeasurement is set only while a plain-text header is
     * being built; without a header it stays false.
     */
    private class RowIndicator
    {
        boolean hasQuantity = false;
        boolean hasPrice = false;
        boolean singleMeasurement = false;
    }

    /**
     * Only stores collaborators; no query runs until writeData is called.
     */
    public FilteredEventsShareBuilder(
            Context context, EventsStorageUtils eventsStorageUtils, TopicsStorageUtils topicsStorageUtils,
            MeasurementStorageUtils measurementStorageUtils, String sql)
    {
        super(context);
        m_eventsStorageUtils = eventsStorageUtils;
        m_topicsStorageUtils = topicsStorageUtils;
        m_measurementStorageUtils = measurementStorageUtils;
        m_sql = sql;
    }

    @Override
    protected void writeData(Writer writer, boolean useHtml)
    {
        if (useHtml)
        {
            writeEvents(writer, true);
        }
        else
        {
            writeEvents(writer, false);
        }
    }

    /**
     * The cursor is opened inside the try so the finally block closes it on every exit, including
     * the early return for an empty result.
     */
    private void writeEvents(Writer writer, boolean useHtml)
    {
        Cursor cursor = null;
        // The maps turn each event's topic id and each topic's measurement id into objects without
        // a query per row.
        Map<Long,Topic> topicsMap = m_topicsStorageUtils.fetchAllTopicsMap();
        Map<Long,Measurement> measurementMap = m_measurementStorageUtils.fetchAllMeasurementsMap();

        try
        {
            cursor = m_eventsStorageUtils.fetchCursorBySelection(m_sql);
            // On an empty result moveToFirst leaves the cursor after the last row, so the
            // isAfterLast check below skips the scan.
            cursor.moveToFirst();

            // The same cap limits both the scan and the write pass.
            int maxEvents = getMaxEvents();

            // scan events to decide which header columns are needed
            int eventsCount = 0;
            RowIndicator rowIndicator = new RowIndicator();
            // Distinct measurements of all scanned events with known topics, price-only topics
            // included; its size chooses the plain-text quantity header.
            Set<Measurement> allEventMeasurements = new HashSet<Measurement>();

            if (cursor.isAfterLast() == false)
            {
                while (true)
                {
                    // Like the write pass, an event whose topic id is missing from the map is
                    // skipped here.
                    Event event = EventsStorageUtils.createEventFromCursor(cursor);
                    Topic topic = topicsMap.get(event.getTopicId());
                    if (topic != null)
                    {
                    Measurement measurement = measurementMap.get(topic.getMeasurementId());
                    allEventMeasurements.add(measurement);

                    // PRICE_AND_QUANTITY sets both flags.
                    if (topic.getTopicType() == TopicType.PRICE || topic.getTopicType() == TopicType.PRICE_AND_QUANTITY)
                    {
                        rowIndicator.hasPrice = true;
                    }
                    if (topic.getTopicType() == TopicType.QUANTITY || topic.getTopicType() == TopicType.PRICE_AND_QUANTITY)
                    {
                        rowIndicator.hasQuantity = true;
                    }
                    }

                    // Once both flags are set and several measurements are seen, no later event
                    // can change the header, so scanning stops early; eventsCount is left short,
                    // which is fine because it is reset before writing.
                    if (rowIndicator.hasQuantity && rowIndicator.hasPrice && allEventMeasurements.size() > 1)
                    {
                        break;
                    }

                    // The scan stops on whichever comes first: the cursor runs out or maxEvents
                    // rows are counted. With maxEvents 3 and five events, the third event brings
                    // eventsCount to 3, moveToNext succeeds, and the 3 >= 3 test breaks.
                    eventsCount++;
                    if (cursor.moveToNext() == false)
                    {
                        break;
                    }

                    if (eventsCount >= maxEvents)
                    {
                        break;
                    }
                }
            }

            // m_useHeader comes from ShareBuilder; with it off, no header row is written and
            // singleMeasurement stays false.
            if (m_useHeader)
            {
                List<String> colsList = new ArrayList<String>();
                colsList.add("Category");
                colsList.add("Date");
                colsList.add("Time");

                // try and have a common measurement field if possible
                if (rowIndicator.hasQuantity)
                {
                    // HTML always labels the column "Quantity". Plain text uses the measurement's
                    // own name when exactly one measurement was seen; for example, if every event
                    // uses a measurement named "km", the column is "km" and rows hold values from
                    // forCSV without units.
                    if (useHtml)
                    {
                        colsList.add("Quantity");
                    }
                    else
                    {
                        if (allEventMeasurements.size() > 1)
                        {
                            colsList.add("Quantity");
                        }
                        else if (allEventMeasurements.size() == 1)
                        {
                            String measurementName = allEventMeasurements.iterator().next().getName();
                            colsList.add(measurementName);
                            rowIndicator.singleMeasurement = true;
                        }
                    }
                }
                if (rowIndicator.hasPrice)
                {
                    // The header carries the currency symbol once, because rows use
                    // formatPriceNoSymbol.
                    NumberFormat format = ConversionUtils.getCurrencyFormat();
                    Currency currency = format.getCurrency();
                    String symbol = currency.getSymbol();
                    colsList.add("Price (" + symbol + ")");
                }
                if (useNotes())
                {
                    colsList.add("Notes");
                }
                String header = createRow(useHtml, colsList);
                writer.write(header);
            }

            // write contents
            eventsCount = 0;
            // Rewind for the write pass; an empty result returns here after any header has been
            // written.
            cursor.moveToFirst();
            if (cursor.getCount() == 0)
                return;
            while (true)
            {
                // The counter rises before the topic check, so events with unknown topics still
                // use up the maxEvents allowance. With maxEvents 2, exactly two cursor rows are
                // examined.
                eventsCount++;
                Event event = EventsStorageUtils.createEventFromCursor(cursor);
                Topic topic = topicsMap.get(event.getTopicId());
                if (topic != null)
                {
                    Measurement measurement = measurementMap.get(topic.getMeasurementId());
                    writeEventRow(topic, measurement, event, writer, useHtml, rowIndicator);
                }

                if (cursor.moveToNext() == false)
                    break;

                if (eventsCount >= maxEvents)
                    break;
            }
        }
        catch (IOException e)
        {
            Logger.logError("Failed writing share file event data", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Builds cells in header order: topic name, date, time, optional quantity, optional price,
     * optional notes. An empty string fills a cell whose topic lacks that value, so the column
     * count stays fixed.
     */
    private void writeEventRow(
            Topic topic, Measurement measurement, Event event, Writer writer, boolean useHtml, RowIndicator rowIndicator)
        throws IOException
    {
        List<String> colsList = new ArrayList<String>();
        colsList.add(topic.getName());

        Date eventDate = new Date(event.getTimeMs());
        String date = ConversionUtils.formatDate(eventDate);
        // Plain-text dates pass through formatDateForCSV when doDatesContainCommas reports that
        // formatted dates contain commas.
        if (useHtml == false && doDatesContainCommas())
        {
            date = formatDateForCSV(date);
        }
        String time = ConversionUtils.formatTime(eventDate);
        colsList.add(date);
        colsList.add(time);

        final String EMPTY_STRING = "";
        String quantity = EMPTY_STRING;
        if ((topic.getTopicType() == TopicType.QUANTITY) || (topic.getTopicType() == TopicType.PRICE_AND_QUANTITY))
        {
            // With a single-measurement header the unit is already in the column title, so forCSV
            // is used; otherwise forDisplay is used.
            if (rowIndicator.singleMeasurement)
            {
                quantity = MeasurementConverter.forCSV(measurement, event.getQuantity());
            }
            else
            {
                quantity = MeasurementConverter.forDisplay(measurement, event.getQuantity());
            }
        }
        // The column exists if any scanned event had a quantity, so price-only topics get an empty
        // cell here.
        if (rowIndicator.hasQuantity)
        {
            colsList.add(quantity);
        }
        String price = EMPTY_STRING;
        if ((topic.getTopicType() == TopicType.PRICE) || (topic.getTopicType() == TopicType.PRICE_AND_QUANTITY))
        {
            price = ConversionUtils.formatPriceNoSymbol(event.getPrice());
        }
        if (rowIndicator.hasPrice)
        {
            colsList.add(price);
        }

        if (useNotes())
        {
            String note = event.getNote();
            // A null or empty note becomes an empty cell, keeping the Notes column aligned.
            if ((note != null) && (note.length() > 0))
            {
                colsList.add(note);
            }
            else
            {
                colsList.add(EMPTY_STRING);
            }
        }

        String row = createRow(useHtml, colsList);
        writer.write(row);
    }
}
