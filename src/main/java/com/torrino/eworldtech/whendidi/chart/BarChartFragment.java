/*
 * Shows one topic's history as a bar chart, with an optional line overlay, inside a CombinedChart.
 * onActivityCreated reads the topic id, the date grouping, the bar data type and an optional
 * overlay type from the fragment arguments, loads the topic into m_topic, and then calls
 * buildBarChart. buildBarChart asks a ChartDataCreator for one series per data type and works out
 * the titles and the initial horizontal zoom. It then styles the axes and legend and hands the
 * series to createBarData and createLineData. Because buildBarChart reads m_topic and getView(),
 * it works only after the view has been inflated and onActivityCreated has loaded the topic.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BarChartFragment extends ChartFragment {

    /**
     * Set once in onActivityCreated from the "topicid" argument; buildBarChart passes it to
     * ChartDataCreator and to the measurement lookup, so it must be loaded before any chart is
     * built.
     */
    private Topic                m_topic;

    /**
     * Android recreates fragments through a public no-argument constructor, so chart settings
     * travel in the arguments Bundle rather than constructor parameters.
     */
    public BarChartFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout becomes the fragment's view, which buildBarChart later searches for
        // R.id.chart through getView().
        View view = inflater.inflate(R.layout.barchart_fragment, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class runs first so any setup it does is in place before the chart is built.
        super.onActivityCreated(savedInstanceState);

        TopicsStorageUtils topicsStorageUtils = StorageHelper.getTopicsStorageUtils(getActivity());

        Bundle args = getArguments();
        // The caller must supply "topicid"; Bundle.getLong returns 0 when the key is absent.
        long topicId = args.getLong("topicid");
        m_topic = topicsStorageUtils.fetchTopicById(topicId);

        // Missing keys fall back to a daily grouping of total counts.
        String dateTypeStr = args.getString("chartdatetype", ChartDateType.DAILY.toString());
        String dataTypeStr = args.getString("chartdatatype", ChartDataType.COUNT_TOTAL.toString());
        // Enum.valueOf throws IllegalArgumentException unless the stored string exactly matches a
        // constant name, so callers must store the enum names.
        ChartDateType chartDateType = ChartDateType.valueOf(dateTypeStr);
        ChartDataType chartDataType = ChartDataType.valueOf(dataTypeStr);

        // Obtain the overlay data type
        ChartDataType overlayDataType = ChartDataType.NONE;
        // The overlay type is read only when the key is present. An absent key leaves it as NONE,
        // which turns the line overlay off further down.
        if ( args.containsKey("overlaydatatype") ) {
            String overlayDataTypeStr = args.getString("overlaydatatype");
            overlayDataType = ChartDataType.valueOf(overlayDataTypeStr);
        }

        // By this point onCreateView has returned, so getView() inside buildBarChart is non-null.
        buildBarChart(chartDateType, chartDataType, overlayDataType);
    }

    //buildBarChart() - Method that builds the bar chart, with an optional line overlay, for the retrieved data
    public void buildBarChart(ChartDateType chartDateType, ChartDataType chartDataType, ChartDataType overlayDataType) {

        MeasurementStorageUtils measurementStorageUtils = StorageHelper.getMeasurementStorageUtils(getActivity());
        Context context = getActivity();

        // calculate() runs before any getData call, and both series below come from this single
        // creator.
        ChartDataCreator dataCreator = new ChartDataCreator(getActivity(), m_topic);
        dataCreator.calculate();

        float xAxisZoom;
        String xAxisLabel;

        // Obtain the bar chart control
        CombinedChart combinedChart = (CombinedChart) getView().findViewById(R.id.chart);
        // When the layout has no R.id.chart, nothing is configured and the method simply returns.
        if ( combinedChart != null ) {

            ChartDataCreator.GraphData barGraphData = dataCreator.getData(chartDateType, chartDataType);
            // Stays null when no overlay is requested, and that null later decides whether a line
            // data set is added.
            ChartDataCreator.GraphData lineGraphData = null;
            if ( overlayDataType != ChartDataType.NONE )
                lineGraphData = dataCreator.getData(chartDateType, overlayDataType);

            // Determine how many values
            // Need to prevent divide by 0
            double[] values = barGraphData.getValues();
            // The count is only a numerator in the zoom formulas below. An empty series becomes 1,
            // and 1/7 is about 0.14, which is below the threshold, so no zoom is applied.
            float totalValues = values.length;
            if ( totalValues == 0 ) totalValues = 1; // Prevent divide by 0

            ValueFormatter valueFormatter = createValueFormatter(chartDataType);
            // Built even when the overlay is NONE, in which case it is a DecimalFormatter that
            // goes unused.
            ValueFormatter overlayValueFormatter = createValueFormatter(overlayDataType);

            // May be null; the entry builders then plot raw values without duration conversion.
            Measurement measurement = measurementStorageUtils.fetchByTopic(m_topic);

            // General instance variables
            String title = ChartUtils.getDataLabel(context, chartDataType);
            // Only the quantity types get a title derived from the topic's measurement; counts and
            // prices keep the plain data label.
            switch( chartDataType ) {

                case QUANTITY_AVERAGE:
                case QUANTITY_TOTAL:
                case QUANTITY_MAX: {
                    // Derive the title
                    title = deriveTitle(measurement, title);
                    break;
                }

                default: {
                    // Simply accept the default title
                    break;
                }
            }

            // Computed even for NONE, but it is only read when an overlay line is built.
            String overlayTitle = ChartUtils.getDataLabel(context, overlayDataType);
            switch( overlayDataType ) {

                case QUANTITY_AVERAGE:
                case QUANTITY_TOTAL:
                case QUANTITY_MAX: {
                    // Derive the title
                    overlayTitle = deriveTitle(measurement, overlayTitle);
                    break;
                }

                default: {
                    // Simply accept the default title
                    break;
                }
            }

            // The divisor is roughly how many bars should be visible at once: 7 days, 8 weeks or
            // 14 months. For example, 30 daily values gives 30/7, about 4.29, so about a week of
            // bars shows and the rest is reached by scrolling.
            switch ( chartDateType ) {

                case DAILY:
                case DAILY_ASC:{
                    xAxisLabel = context.getString(R.string.day);

                    // If we're zooming on a smaller range of days we can't fit on the screen
                    // Set the zoom to show the range nicely
                    xAxisZoom = (totalValues / 7f);
                    break;
                }

                case WEEKLY:
                case WEEKLY_ASC: {
                    xAxisLabel = context.getString(R.string.week);
                    xAxisZoom = (totalValues / 8f);
                    break;
                }

                case MONTHLY:
                case MONTHLY_ASC: {
                    xAxisLabel = context.getString(R.string.month);
                    xAxisZoom = (totalValues / 14f);
                    break;
                }

                // Aggregate groupings are always shown whole, with no zoom.
                case HOURS_AGGREGATE: {
                    xAxisLabel = context.getString(R.string.hours_aggregate);
                    // Do not zoom
                    xAxisZoom = 1;
                    break;
                }

                case DAY_OF_WEEK_AGGREGATE: {
                    xAxisLabel = context.getString(R.string.day_of_week_aggregate);
                    // Do not zoom
                    xAxisZoom = 1;
                    break;
                }

                default: {
                    // This code here is only used for development purposes. The cases should all be
                    // captured above.
                    // Do not zoom
                    xAxisZoom = 1;
                    xAxisLabel = "default xAxisLabel";
                    break;
                }
            }

            combinedChart.setDrawBarShadow(false);
            combinedChart.setDrawValueAboveBar(true);

            // Either date may be null, in which case createDateRangeText returns null and the
            // description is blanked.
            Calendar firstGraphDate = barGraphData.getFirstGraphDate();
            Calendar lastGraphDate = barGraphData.getLastGraphDate();

            // Allow the chart description to be set if we have something to say. Set to blank
            // if not.
            String description = createDateRangeText(firstGraphDate, lastGraphDate);
            if ( description != null ) {

                combinedChart.setDescription(description);
                combinedChart.setDescriptionTextSize(12f);
            }
            else {
                // An empty string is set so no description text is drawn.
                combinedChart.setDescription("");
            }

            // Set the zoom level
            if ( xAxisZoom > 1 ) {
                // A minimum x scale above 1 opens the chart already zoomed in horizontally and
                // stops the user zooming out past it, while the y scale stays at 1. With five
                // daily values the ratio is 0.71, so the call is skipped and every bar fits.
                combinedChart.setScaleMinima(xAxisZoom, 1f);
            }

            // //////////////////////////////////////////////////
            // Chart Style // Chart Style //
            // //////////////////////////////////////////////////

            combinedChart.setPinchZoom(false);
            combinedChart.setDrawGridBackground(true);

            // Animate the chart if enabled in the preferences
            if ( Preferences.getPreferences(context).doChartAnimation() ) {

                // The value is the animation duration in milliseconds, growing the bars up from
                // the x axis.
                combinedChart.animateY(2000);
            }

            // Maybe can do away with the following
            combinedChart.setHighlightEnabled(false);

            // /////////////////////////////////////////////////////////////////////////
            // X-Axis and Y-axis Configuration // X-Axis and Y-axis Configuration
            // /////////////////////////////////////////////////////////////////////////

            XAxis xAxis = combinedChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setSpaceBetweenLabels(2);

            YAxis leftAxis = combinedChart.getAxisLeft();
            // The left axis always uses decimal labels, even when the bar values themselves use
            // count or currency formatting.
            leftAxis.setValueFormatter(new DecimalFormatter());
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setSpaceTop(15f);
            // The arguments are the dash length, the space between dashes and the phase.
            leftAxis.enableGridDashedLine(1f, 0.8f, 1f);

            // Turn off the right axis
            YAxis rightAxis = combinedChart.getAxisRight();
            rightAxis.setEnabled(false);

            // /////////////////////////////////////////////////////////////////////////
            // Legend // Legend
            // /////////////////////////////////////////////////////////////////////////

            Legend legend = combinedChart.getLegend();
            legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            legend.setForm(Legend.LegendForm.CIRCLE);
            legend.setFormSize(9f);
            legend.setTextSize(11f);
            legend.setXEntrySpace(4f);

            // /////////////////////////////////////////////////////////////////////////
            // Create Bars // Create Bars // Create Bars
            // /////////////////////////////////////////////////////////////////////////

            List<String> xValues = barGraphData.getLabelsList();

            // Both series use the bar series' labels as the shared x axis. Entries are indexed by
            // position, so the overlay's i-th value sits over the bar at label i.
            CombinedData combinedData = new CombinedData(xValues);

            // //////////////////////////////////////////////////
            // Create BarDataSet
            // //////////////////////////////////////////////////
            BarData barData = createBarData(barGraphData, title, valueFormatter, measurement, chartDataType);
            // CombinedData keeps the bar data and the line data side by side, so the second
            // setData adds the overlay rather than replacing the bars.
            combinedData.setData(barData);

            if ( lineGraphData != null ) {

                // //////////////////////////////////////////////////
                // Create LineDataSet
                // //////////////////////////////////////////////////
                LineData lineData = createLineData(lineGraphData, overlayTitle, overlayValueFormatter, measurement, overlayDataType);
                combinedData.setData(lineData);
            }

            // Set the data for the chart
            combinedChart.setData(combinedData);
        }
    }

    /**
     * Returns null when either bound is missing, so the caller can tell "no range" apart from a
     * formatted range.
     */
    private String createDateRangeText(Calendar firstDate, Calendar lastDate) {

        String dateRange;
        if ( (firstDate != null) && (lastDate != null) ) {

            Logger.logDebug("BarChartFragment.createDateRangeText():firstDate = [" + DateUtils.toDateString(firstDate.getTimeInMillis()) + "], lastDate = [" + DateUtils.toDateString(lastDate.getTimeInMillis()) + "]");

            long firstEventInMs = firstDate.getTimeInMillis();
            long lastEventInMs = lastDate.getTimeInMillis();

            String startDate = ConversionUtils.formatDate(firstEventInMs);
            String endDate = ConversionUtils.formatDate(lastEventInMs);

            // Format the date
            dateRange = getString(R.string.chart_date_range,  startDate, endDate);
        }
        else {
            dateRange = null;
        }

        return dateRange;
    }

    /**
     * Picks how value labels print: counts use CountFormatter, price types use CurrencyFormatter,
     * and every other type, NONE included, falls back to DecimalFormatter.
     */
    private ValueFormatter createValueFormatter(ChartDataType dataType) {

        ValueFormatter valueFormatter = new DecimalFormatter();

        if ( dataType == ChartDataType.COUNT_TOTAL ) {

            valueFormatter = new CountFormatter();
        }
        else if ( dataType == ChartDataType.QUANTITY_AVERAGE ||
                dataType == ChartDataType.QUANTITY_TOTAL ||
                dataType == ChartDataType.QUANTITY_MAX ) {

            valueFormatter = new DecimalFormatter();
        }
        else if ( dataType == ChartDataType.PRICE_AVERAGE ||
                dataType == ChartDataType.PRICE_TOTAL ||
                dataType == ChartDataType.PRICE_MAX ) {

            valueFormatter = new CurrencyFormatter();
        }

        return valueFormatter;
    }

    /**
     * Makes one BarEntry per value, with its x index equal to the array position. QUANTITY_MAX
     * values are converted through ChartUtils.convertDurationQuantity when a measurement exists;
     * all other values are plotted as they are.
     */
    private BarData createBarData(ChartDataCreator.GraphData graphData, String title, ValueFormatter valueFormatter, Measurement measurement, ChartDataType dataType) {

        FragmentActivity context = getActivity();
        double[] values = graphData.getValues();

        // Create the values for the bar graph
        List<BarEntry> yValues = new ArrayList<>();
        for ( int i = 0; i < values.length; i++ ) {

            float val = (float) values[i];

            // QUANTITY_MAX is a "special" reporting type. With that, each value must be divided
            // down into the
            // measurement (e.g. seconds, minutes, hours, minutes, etc)
            if ( measurement != null ) {

                if ( dataType == ChartDataType.QUANTITY_MAX ) {

                    double convertedValue = ChartUtils.convertDurationQuantity(values[i], measurement, context);
                    val = (float) convertedValue;
                }
            }

            // The index i selects the matching label from the x values given to CombinedData.
            yValues.add(new BarEntry(val, i));
        }

        BarDataSet barDataSet = new BarDataSet(yValues, title);

        // Thirty-five percent of each bar slot is left empty, as spacing between neighbouring
        // bars.
        barDataSet.setBarSpacePercent(35f);

        int color = context.getResources().getColor(R.color.accentColor);
        barDataSet.setColor(color);
        barDataSet.setValueTextSize(10f);
        barDataSet.setValueFormatter(valueFormatter);

        // //////////////////////////////////////////////////
        // Create BarData // Create BarData //
        // //////////////////////////////////////////////////

        BarData data = new BarData();
        data.addDataSet(barDataSet);

        return data;
    }

    /**
     * Follows the same value-to-entry steps as createBarData, including the QUANTITY_MAX
     * conversion, but builds a styled line data set instead.
     */
    private LineData createLineData(ChartDataCreator.GraphData graphData, String title, ValueFormatter valueFormatter, Measurement measurement, ChartDataType dataType) {

        FragmentActivity context = getActivity();
        double[] values = graphData.getValues();

        // Create the values for the line graph
        List<Entry> yValues = new ArrayList<>();

        for ( int i = 0; i < values.length; i++ ) {

            float val = (float) values[i];

            // QUANTITY_MAX is a "special" reporting type. With that, each value must be divided
            // down into the
            // measurement (e.g. seconds, minutes, hours, minutes, etc)
            if ( measurement != null ) {

                if ( dataType == ChartDataType.QUANTITY_MAX ) {

                    double convertedValue = ChartUtils.convertDurationQuantity(values[i], measurement, context);
                    val = (float) convertedValue;
                }
            }

            // Using the same position index as the bars keeps each overlay point aligned with its
            // bar label.
            yValues.add(new Entry(val, i));
        }

        LineDataSet lineDataSet = new LineDataSet(yValues, title);

        int lineColor = context.getResources().getColor(R.color.primaryDark);
        lineDataSet.setColor(lineColor); // set the color
        lineDataSet.setLineWidth(2.5f);

        lineDataSet.setCircleColor(lineColor);
        lineDataSet.setCircleSize(5f);

        lineDataSet.setFillColor(Color.rgb(240, 238, 70));

        // Cubic line graphs
        lineDataSet.setDrawCubic(true);

        lineDataSet.setDrawValues(true);
        lineDataSet.setValueTextSize(10f);
        lineDataSet.setValueTextColor(Color.rgb(100, 100, 100));
        // The overlay keeps its own formatter, so its point labels can differ from the bar labels,
        // for example currency over counts.
        lineDataSet.setValueFormatter(valueFormatter);

        // //////////////////////////////////////////////////
        // Create LineData // Create LineData //
        // //////////////////////////////////////////////////

        LineData data = new LineData();
        data.addDataSet(lineDataSet);

        return data;
    }
}
