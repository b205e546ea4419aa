/*
 * Writes a topic's events as table rows for sharing, as HTML or as CSV-style text depending on the
 * flag given to writeData. writeEvents opens a cursor over either all of the topic's events or the
 * rows matched by the selection string. It writes an optional header row, then one row per event
 * up to getMaxEvents(). writeEventRow builds columns in the same order and under the same
 * conditions as the header: date, time, quantity if the type has one, price if it has one, and
 * notes when useNotes() is true. The header flag, row assembly and CSV date quoting come from
 * ShareBuilder.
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
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsShareBuilder extends ShareBuilder {
    private Topic m_topic = null;
    private Measurement m_measurement = null;
    private EventsStorageUtils m_eventsStorageUtils = null;
    /**
     * When null, the topic's events are fetched by id. Otherwise this string alone picks the rows
     * and the topic id is not used for the query.
     */
    private final String m_selection;

    public EventsShareBuilder(Context context, Topic topic, Measurement measurement, EventsStorageUtils eventsUtils, String selection)
    {
        super(context);
        m_topic = topic;
        m_measurement = measurement;
        m_eventsStorageUtils = eventsUtils;
        m_selection = selection;
    }

    /**
     * Both branches make the same call with the flag's value.
     */
    @Override
    protected void writeData(Writer writer, boolean useHtml)
    {
        if (useHtml)
        {
            writeEvents(m_topic, m_measurement, m_eventsStorageUtils, writer, true);
        }
        else
        {
            writeEvents(m_topic, m_measurement, m_eventsStorageUtils, writer, false);
        }
    }

    /**
     * An IOException from the writer is logged and stops output, leaving any rows already written
     * in place. The finally block closes the cursor whether or not writing fails.
     */
    private void writeEvents(Topic topic, Measurement measurement, EventsStorageUtils eventsUtils, Writer writer, boolean useHtml)
    {
        Cursor cursor = null;

        try
        {
            if (m_selection == null)
            {
                cursor = eventsUtils.fetchCursorAllTopicEvents(topic.getId());
            }
            else
            {
                cursor = eventsUtils.fetchCursorBySelection(m_selection);
            }
            // Together with the isAfterLast check, an empty result writes nothing at all, not even
            // the header.
            cursor.moveToFirst();

            if (!cursor.isAfterLast())
            {
                if (m_useHeader)
                {
                    List<String> colsList = new ArrayList<>();
                    colsList.add("Date");
                    colsList.add("Time");
                    // Header conditions and order must match writeEventRow exactly, or CSV columns
                    // shift under the wrong titles.
                    if (topic.getTopicType() == TopicType.QUANTITY || topic
                            .getTopicType() == TopicType.PRICE_AND_QUANTITY)
                    {
                        colsList.add(measurement.getName());
                    }
                    if (topic.getTopicType() == TopicType.PRICE || topic
                            .getTopicType() == TopicType.PRICE_AND_QUANTITY)
                    {
                        NumberFormat format = ConversionUtils.getCurrencyFormat();
                        // Uses the symbol of the currency format's currency, so the header names
                        // the unit that HTML price cells display.
                        String symbol = format.getCurrency().getSymbol();
                        String header = "Price (" + symbol + ")";
                        colsList.add(header);
                    }
                    if (useNotes())
                    {
                        colsList.add("Notes");
                    }

                    String row = createRow(useHtml, colsList);
                    writer.write(row);
                }

                int maxEvents = getMaxEvents();
                int curEvents = 0;
                // A do-while is used because moveToFirst already positioned the first row. The
                // limit is checked after each write: with maxEvents 3 and 5 rows, rows 1 to 3 are
                // written and the loop ends with curEvents 3. A maxEvents of 0 still writes one
                // row.
                do
                {
                    Event event = EventsStorageUtils.createEventFromCursor(cursor);
                    writeEventRow(topic, measurement, event, writer, useHtml);
                    curEvents++;
                }
                while (cursor.moveToNext() && curEvents < maxEvents);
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

    private void writeEventRow(Topic topic, Measurement measurement, Event event, Writer writer, boolean useHtml)
            throws IOException
    {
        List<String> colsList = new ArrayList<>();
        // The event time is in epoch milliseconds, and both the date and time columns come from
        // this one Date.
        Date date = new Date(event.getTimeMs());
        String dateStr = ConversionUtils.formatDate(date);
        // Quoting applies only to CSV output, and only when the base class reports that formatted
        // dates contain commas.
        if (!useHtml && doDatesContainCommas())
        {
            // dates containing commas need CSV formatting
            dateStr = formatDateForCSV(dateStr);
        }
        String timeStr = ConversionUtils.formatTime(date);
        colsList.add(dateStr);
        colsList.add(timeStr);

        if (topic.getTopicType() == TopicType.QUANTITY || topic
                .getTopicType() == TopicType.PRICE_AND_QUANTITY)
        {
            // column for quantity
            String quant;
            // HTML uses the display form of the quantity, and CSV uses the form produced by
            // forCSV.
            if (useHtml)
            {
                quant = MeasurementConverter.forDisplay(measurement, event.getQuantity());
            }
            else
            {
                quant = MeasurementConverter.forCSV(measurement, event.getQuantity());
            }
            colsList.add(quant);
        }

        if (topic.getTopicType() == TopicType.PRICE || topic
                .getTopicType() == TopicType.PRICE_AND_QUANTITY)
        {
            // column for price
            String formatted;
            // HTML prices include the currency symbol. CSV prices leave it out because the header
            // row carries it.
            if (useHtml)
            {
                formatted = ConversionUtils.formatPrice(event.getPrice());
            }
            else
            {
                formatted = ConversionUtils.formatPriceNoSymbol(event.getPrice());
            }
            colsList.add(formatted);
        }

        if (useNotes())
        {
            // one optional column for note
            String note = event.getNote();
            // A null or empty note becomes an empty cell, so every row keeps the same column count
            // as the header.
            if (note == null || note.length() <= 0)
            {
                note = "";
            }

            colsList.add(note);
        }

        String row = createRow(useHtml, colsList);
        writer.write(row);
    }

}
