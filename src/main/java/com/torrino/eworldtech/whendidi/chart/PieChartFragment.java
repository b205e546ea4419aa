/*
 * Shows, as a pie chart, how a set of topics compare within one date period at a time.
 * onActivityCreated reads topic ids and the date and data type names from the arguments, loads the
 * topics and calls buildPieChart. buildPieChart styles the chart, has MultiTopicDataCreator
 * compute one value map and one label per period, and draws the first period. The seek bar then
 * moves between periods, ten progress units per period, and createPieData rebuilds the slices for
 * m_currentSeekIndex. A topic keeps its slice color across periods through m_topicIdToColorMap.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieChartFragment extends ChartFragment implements SeekBar.OnSeekBarChangeListener {

    private PieChart m_pieChart;
    private ChartDateType m_chartDateType;
    private ChartDataType m_chartDataType;
    private List<Topic> m_topicList = new ArrayList<Topic>();
    MultiTopicDataCreator.GraphData m_graphData;
    /**
     * Cleared at the start of each buildPieChart, but m_nextColorIndex is not reset there, so a
     * rebuild takes colors from where the previous build stopped.
     */
    private Map<Long, Integer> m_topicIdToColorMap = new HashMap<Long, Integer>();
    private int m_nextColorIndex = 0;
    /**
     * Index into both m_graphData.getValues() and getLabelsList(), derived as seek progress / 10.
     */
    private int m_currentSeekIndex;
    private String m_dataDescription;

    // List of all possible colors for piechart segments
    private static ArrayList<Integer> ALL_COLORS_LIST = new ArrayList<Integer>();

    static {
	 
	// The palettes are appended in this fixed order, with holo blue last, and getColorForTopicId
	// walks the list in that order.
	for (int c : ColorTemplate.VORDIPLOM_COLORS) {
	    ALL_COLORS_LIST.add(c);
	}

	for (int c : ColorTemplate.LIBERTY_COLORS) {
	    ALL_COLORS_LIST.add(c);
	}

	for (int c : ColorTemplate.COLORFUL_COLORS) {
	    ALL_COLORS_LIST.add(c);
	}

	for (int c : ColorTemplate.JOYFUL_COLORS) {
	    ALL_COLORS_LIST.add(c);
	}

	for (int c : ColorTemplate.PASTEL_COLORS) {
	    ALL_COLORS_LIST.add(c);
	}

	ALL_COLORS_LIST.add(ColorTemplate.getHoloBlue());

    }
    
    public PieChartFragment() {
	super();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
	View view = inflater.inflate(R.layout.piechart_fragment, null);
	
	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	
	TopicsStorageUtils topicsStorageUtils = StorageHelper.getTopicsStorageUtils(getActivity());

	Bundle args = getArguments();
	
	// Topics are kept in the order of this id array; each id is fetched from storage.
	long[] topicArray = args.getLongArray("topicidarray");

	m_topicList.clear();
	
	for (int i = 0; i < topicArray.length; i++) {
	    long id = topicArray[i];

	    Topic topic = topicsStorageUtils.fetchTopicById(id);
	    
	    m_topicList.add(topic);
	}
	
	// Missing keys fall back to DAILY and COUNT_TOTAL; a string that is not an enum constant name
	// makes valueOf throw IllegalArgumentException.
	String dateTypeStr = args.getString("chartdatetype", ChartDateType.DAILY.toString());
	String dataTypeStr = args.getString("chartdatatype", ChartDataType.COUNT_TOTAL.toString());
	
	m_chartDateType = ChartDateType.valueOf(dateTypeStr);
	m_chartDataType = ChartDataType.valueOf(dataTypeStr);
	
	// Build the piechart
	buildPieChart(m_chartDateType, m_chartDataType, m_topicList);
	
    }

    
    public void buildPieChart(ChartDateType chartDateType, ChartDataType chartDataType, List<Topic> topicList) {

	Context context = getActivity();
	
	// Clear the color table
	m_topicIdToColorMap.clear();
	
	// Seekbar
	SeekBar seekBar = (SeekBar)getView().findViewById(R.id.seekBar);
	seekBar.setOnSeekBarChangeListener(this);
	
	m_pieChart = (PieChart) getView().findViewById(R.id.chart);

	m_pieChart.setUsePercentValues(true);
	m_pieChart.setDescription("");
	m_pieChart.setDragDecelerationFrictionCoef(0.95f);

	m_pieChart.setDrawHoleEnabled(true);
	m_pieChart.setHoleColorTransparent(true);

	m_pieChart.setTransparentCircleColor(Color.WHITE);
	m_pieChart.setHoleRadius(58f);
	m_pieChart.setTransparentCircleRadius(61f);

	m_pieChart.setDrawCenterText(true);

	m_pieChart.setRotationAngle(0);
	// enable rotation of the chart by touch
	m_pieChart.setRotationEnabled(true);

	// Must be reset before createPieData runs, because it reads the value map at this index.
	m_currentSeekIndex = 0;
	m_dataDescription = ChartUtils.getDataLabel(context, chartDataType);
	
	m_pieChart.highlightValues(null);

	m_pieChart.invalidate();

	m_pieChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);

	Legend l = m_pieChart.getLegend();
	l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
	l.setXEntrySpace(7f);
	l.setYEntrySpace(5f);

	
	// Now create the data
	MultiTopicDataCreator multiTopicDataCreator = new MultiTopicDataCreator(context, topicList);
	multiTopicDataCreator.calculate(chartDateType);
	
	m_graphData = multiTopicDataCreator.getData(chartDataType);
	
	// With no data the chart is left without data and the seek bar maximum is not set.
	if (!m_graphData.isEmpty()) {
	    PieData data = createPieData(null);
	    
	    m_pieChart.setData(data);
	    
	    List<String> labelsList = m_graphData.getLabelsList(); 
	    
	    String dateLabel = labelsList.get(m_currentSeekIndex);
	    m_pieChart.setCenterText(m_dataDescription + " \nfor " + dateLabel);
	    
	    // Ten progress units per period, e.g. 5 labels give a maximum of 40, and progress 40 maps
	    // to the last index, 4.
	    seekBar.setMax((labelsList.size()-1) * 10);
	}
	
	
    }

    /**
     * Builds the slices for the period at m_currentSeekIndex, sets them on the chart and clears
     * highlights. Both callers here pass null, so the duration conversion is skipped for them.
     */
    private PieData createPieData(Measurement measurement) {

	FragmentActivity context = getActivity();	

	Map<Long, Topic> topicIdMap = TopicsStorageUtils.toIdMap(m_topicList);
	
	List<Map<Long, Double>> graphDataValueList = m_graphData.getValues();

	Map<Long, Double> topicValuesMap = new HashMap<Long, Double>();
	
	// An empty values list leaves an empty map, giving a data set with no entries and no colors.
	if (!graphDataValueList.isEmpty()) {
	    topicValuesMap  = graphDataValueList.get(m_currentSeekIndex);	
	}
	
	List<Entry> yValues = new ArrayList<Entry>();
	List<String> xValues = new ArrayList<String>();
	// Sized to the map so that slice i, added with x index i, takes colors[i].
	int[] colors = new int[topicValuesMap.size()];
	
	int index=0;
	for (Map.Entry<Long, Double> entry : topicValuesMap.entrySet()) {
	    long topicId = entry.getKey(); // Topic id 
	    // Each topic id in the period data must be one of m_topicList's ids, since its name is
	    // read from this lookup.
	    Topic topic = topicIdMap.get(topicId);
	    
	    // X-Value is the topic name
	    xValues.add(topic.getName());
	    
	    // Y-Value is the value from the map
	    float val = entry.getValue().floatValue();
	    // Special case: convert duration quantity values for the piechart
	    if (measurement != null && (m_chartDataType == ChartDataType.QUANTITY_MAX) ) {
		val = (float)ChartUtils.convertDurationQuantity(val, measurement, context);
	    }
	    yValues.add(new Entry(val, index));
	    
	    // Color
	    colors[index] =getColorForTopicId(topicId);
	    
	    index++;
	}

	PieDataSet dataSet = new PieDataSet(yValues, "");
	dataSet.setSliceSpace(3f);
	dataSet.setSelectionShift(5f);

	
	// one color per topic
	dataSet.setColors(colors);

	PieData data = new PieData(xValues, dataSet);
	// With setUsePercentValues(true), each slice label shows its share of the period total as a
	// percentage.
	data.setValueFormatter(new PercentFormatter());
	data.setValueTextSize(11f);
	data.setValueTextColor(Color.BLACK);
	m_pieChart.setData(data);

	// undo all highlights
	m_pieChart.highlightValues(null);

	m_pieChart.invalidate();
	
	return data;
    }
    

    /**
     * getColorForTopicId: Returns a color for the topic
     * If this topic isn't in the table then use the next color in the list, and add an entry
     * @param topicId
     * @return
     */
    private int getColorForTopicId(long topicId) {
	// A new topic takes the color at m_nextColorIndex modulo the list size, e.g. the third new
	// topic gets index 2, and once the list is used up colors repeat from the start.
	Integer colorInt = m_topicIdToColorMap.get(topicId); 
	if (colorInt == null) {
	     // Assign a color from list, wrapping round when all colors are used
	    colorInt = ALL_COLORS_LIST.get(m_nextColorIndex % ALL_COLORS_LIST.size());
	    m_nextColorIndex++;
	    m_topicIdToColorMap.put(topicId, colorInt);
	}
	
	return colorInt;
    }

    /**
     * onProgressChanged: Called when the progress of the seekbar has changed
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
	    boolean fromUser) {
	
	// Integer division: progress 0 to 9 gives index 0, progress 25 gives index 2.
	int seekIndex = progress/10;
	
	// Most progress steps stay within the same period, so the chart is only rebuilt when the index
	// changes.
	if (seekIndex != m_currentSeekIndex) {
	    m_currentSeekIndex = seekIndex;
	    
	    PieData data = createPieData(null);
	    m_pieChart.setData(data);
	    
	    List<String> labelsList = m_graphData.getLabelsList(); 
	    
	    // Guards the label lookup so the center text is only updated for an index that has a
	    // label.
	    if (m_currentSeekIndex < labelsList.size()) {
		String dateLabel = labelsList.get(m_currentSeekIndex);
		    m_pieChart.setCenterText(m_dataDescription + " \nfor " + dateLabel);
	    }
	}

    }

    /**
     * onStartTrackingTouch: Called when the user starts moving the progress bar
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
	
    }

    /**
     * onStopTrackingTouch: Called when the user stops moving the progress bar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    
}
