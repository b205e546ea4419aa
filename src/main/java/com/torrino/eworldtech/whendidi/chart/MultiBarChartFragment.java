/*
 * Shows a topic's history as a scrolling list of bar charts, one for each chart data type the
 * topic offers other than NONE. onActivityCreated reads the topic id and date grouping from the
 * fragment arguments and loads the topic into m_topic. It runs ChartDataCreator once, turns each
 * series into a BarData with a matching value formatter and an x-axis zoom, and passes the results
 * to ChartDataAdapter. The adapter styles a recycled BarChart for each row. createBarData reads
 * m_topic, so it relies on onActivityCreated having set that field first.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;

import java.util.ArrayList;
import java.util.List;

public class MultiBarChartFragment extends ChartFragment    {

    public MultiBarChartFragment() {
    }

    private Topic m_topic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onActivityCreated later looks up the list view through getView(), which returns the view
        // inflated here.
        View view = inflater.inflate(R.layout.multibarchart_fragment, null);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TopicsStorageUtils topicsStorageUtils = StorageHelper.getTopicsStorageUtils(getActivity());

        Bundle args = getArguments();
        // Bundle.getLong returns 0 when "topicid" is absent.
        long topicId = args.getLong("topicid");
        m_topic = topicsStorageUtils.fetchTopicById(topicId);
        String dateTypeStr = args.getString("chartdatetype", ChartDateType.DAILY.toString());
        // The date type falls back to DAILY when the argument is missing. ChartDateType.valueOf
        // throws IllegalArgumentException for a string that names no constant.
        ChartDateType chartDateType = ChartDateType.valueOf(dateTypeStr);

        ListView listView = (ListView) getView().findViewById(R.id.listView);

        ArrayList<BarInfo> list = new ArrayList<BarInfo>();

        ChartDataCreator dataCreator = new ChartDataCreator(getActivity(), m_topic);
        // calculate runs once here, before the getData call made for each data type in the loop
        // below.
        dataCreator.calculate();

        List<ChartDataType> chartDataTypeList = ChartUtils.getChartDataTypes(m_topic);
        for (ChartDataType chartDataType : chartDataTypeList) {
            if (chartDataType != ChartDataType.NONE) {
                ChartDataCreator.GraphData graphData = dataCreator.getData(chartDateType, chartDataType);
                BarData barData = createBarData(graphData, chartDataType);
                // The zoom depends on how many bars the series has, so longer histories open
                // zoomed in rather than squeezing every bar onto the screen.
                float xAxisZoom = calcXAxisZoom(chartDateType, graphData.getValues().length);

                BarInfo barInfo = new BarInfo();
                barInfo.barData = barData;
                barInfo.xAxisZoom = xAxisZoom;

                list.add(barInfo);
            }
        }

        ChartDataAdapter dataAdapter = new ChartDataAdapter(getActivity(), list);

        listView.setAdapter(dataAdapter);
    }

    /**
     * Pairs one chart's data with its starting x zoom. A zoom of 1.0 means the chart is not zoomed
     * in.
     */
    private class BarInfo {
        BarData barData;
        float xAxisZoom = 1.0F;
    }

    /**
     * Divides the bar count by the number of bars to show at once: 7 for DAILY, 8 for WEEKLY and
     * 14 for MONTHLY. For example, 30 daily values give 30/7 ≈ 4.29. Both aggregate types, and any
     * constant not listed, keep 1.0.
     */
    public float calcXAxisZoom(ChartDateType chartDateType, int totalValues) {
        float derivedTotalValues = totalValues;
        // A count of zero is treated as 1, giving 1/7 for DAILY. The adapter ignores any zoom of
        // 1.0 or less.
        if (derivedTotalValues == 0.0F)
            derivedTotalValues = 1.0F;

        float xAxisZoom = 1.0F;

        switch (chartDateType) {
            case DAILY:
                xAxisZoom = derivedTotalValues / 7;
                break;
            case WEEKLY:
                xAxisZoom = derivedTotalValues / 8;
                break;
            case MONTHLY:
                xAxisZoom = derivedTotalValues / 14;
                break;
            case HOURS_AGGREGATE:
                xAxisZoom = 1.0F;
                break;
            case DAY_OF_WEEK_AGGREGATE:
                xAxisZoom = 1.0F;
                break;
        }

        return xAxisZoom;
    }

    private BarData createBarData(ChartDataCreator.GraphData graphData, ChartDataType chartDataType) {
        // Data types that no branch matches keep this decimal formatter.
        ValueFormatter valueFormatter = new DecimalFormatter();
        Context context = getActivity();

        if (chartDataType == ChartDataType.COUNT_TOTAL) {
            valueFormatter = new CountFormatter();
        } else if ((chartDataType == ChartDataType.QUANTITY_AVERAGE) ||
                (chartDataType == ChartDataType.QUANTITY_TOTAL) ||
                (chartDataType == ChartDataType.QUANTITY_MAX)) {
            valueFormatter = new DecimalFormatter();
        } else if ((chartDataType == ChartDataType.PRICE_AVERAGE) ||
                (chartDataType == ChartDataType.PRICE_TOTAL) ||
                (chartDataType == ChartDataType.PRICE_MAX)) {
            valueFormatter = new CurrencyFormatter();
        }

        String dataDescription = ChartUtils.getDataLabel(context, chartDataType);

        Measurement measurement = null;
        // Only the quantity types load the topic's Measurement, and deriveTitle builds their
        // legend label from it.
        switch (chartDataType) {
            case QUANTITY_AVERAGE:
            case QUANTITY_TOTAL:
            case QUANTITY_MAX:
                MeasurementStorageUtils measurementStorageUtils = StorageHelper.getMeasurementStorageUtils(getActivity());
                measurement = measurementStorageUtils.fetchByTopic(m_topic);
                dataDescription = deriveTitle(measurement, dataDescription);
                break;
        }

        List<String> xValues = graphData.getLabelsList();
        double[] values = graphData.getValues();

        List<BarEntry> yValues = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            float val = (float) values[i];

            // Only QUANTITY_MAX values pass through convertDurationQuantity, and only when a
            // measurement was found. Averages and totals are plotted as they are.
            if (measurement != null && chartDataType == ChartDataType.QUANTITY_MAX) {
                val = (float) ChartUtils.convertDurationQuantity(values[i], measurement, context);
            }
            // The x index i matches the position of the same bar's label in xValues.
            yValues.add(new BarEntry(val, i));
        }

        BarDataSet barDataSet = new BarDataSet(yValues, dataDescription);
        // Leaves 35% of each bar slot as empty space.
        barDataSet.setBarSpacePercent(35f);
        barDataSet.setColors(ColorTemplate.VORDIPLOM_COLORS);

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);

        BarData data = new BarData(xValues, dataSets);
        data.setValueFormatter(valueFormatter);
        data.setValueTextSize(9f);

        return data;
    }

    /**
     * Passes 0 as the resource id because getView inflates its own row layout and never uses the
     * default one.
     */
    private class ChartDataAdapter extends ArrayAdapter<BarInfo> {

        public ChartDataAdapter(Context context, List<BarInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BarInfo barInfo = getItem(position);
            BarData data = barInfo.barData;

            ViewHolder holder;

            // A new row gets a ViewHolder stored in its tag, so a recycled row can reach its chart
            // without calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.list_item_barchart, null);

                holder.chart = (BarChart) convertView.findViewById(R.id.chart);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The text colour is set on the shared BarData each time the row is bound.
            data.setValueTextColor(Color.BLACK);

            holder.chart.setDescription("");
            holder.chart.setDrawGridBackground(false);
            holder.chart.setHighlightEnabled(false);

            XAxis xAxis = holder.chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // With a zoom of 4.29, the chart can zoom out only to 4.29× on x, so about seven bars
            // are visible at a time.
            if (barInfo.xAxisZoom > 1.0F)
                holder.chart.setScaleMinima(barInfo.xAxisZoom, 1.0F);

            YAxis leftAxis = holder.chart.getAxisLeft();
            leftAxis.setLabelCount(5);
            leftAxis.setSpaceTop(15f);

            YAxis rightAxis = holder.chart.getAxisRight();
            rightAxis.setEnabled(false);

            // Data is set last, after the axes and styling are configured.
            holder.chart.setData(data);

            return convertView;
        }

        private class ViewHolder {
            BarChart chart;
        }
    }
}
