/*
 * Keeps the chart choices in fields, and showChart turns them into a new chart fragment and the
 * labels on the choice buttons. Each button handler either sets a field and calls showChart, or
 * opens a dialog whose callback does so. The pie path runs from the measurement dialog to the
 * topics dialog to onSelectTopicsDialogCompleted, which is where the type becomes pie. onCreate
 * only restores the fields, and onResume draws only once the inherited m_selectedTopic is set.
 * Saving state and adding a quick link both encode the fields through createFavourite.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.commonactivities.TopicNavigationActivity;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.favourites.FavouriteIntentCreator;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Charts screen: a bar chart of one category with an optional overlay line, the multi-data bar
 * chart of one category, or a pie chart comparing categories of one measurement. The buttons above
 * the chart choose what is shown; each change replaces the chart fragment. A chart quick link
 * carries the choices as fav-param-1 (ChartType number), fav-param-2 (ChartDateType ordinal),
 * fav-param-3 and fav-param-4 (data and overlay ChartDataType ordinals) and, for a pie chart,
 * fav-text-param (its topic ids as JSON); the saved instance state uses the same keys.
 */
public class MainChartActivity extends TopicNavigationActivity implements
        SelectLimitedMeasurementsDialogFragment.SelectMeasurementDialogListener,
        SelectLimitedTopicsDialogFragment.SelectTopicsDialogListener,
        SelectSingleTopicsDialogFragment.SelectTopicsDialogListener {

    /**
     * These are the defaults when nothing is restored; showChart also returns to the date, data
     * and overlay defaults when the current choice is not offered.
     */
    private ChartType m_chartType = ChartType.BAR_CHART;
    private ChartDateType m_chartDateType = ChartDateType.DAILY;
    private ChartDataType m_chartDataType = ChartDataType.COUNT_TOTAL;
    private ChartDataType m_overlayDataType = ChartDataType.NONE;
    /**
     * Topic ids for the pie chart, in order; the topics dialog result replaces the whole list
     * rather than editing it.
     */
    private List<Long> m_pieTopicIdList = new ArrayList<Long>();
    /**
     * The measurement last picked for a pie chart, passed to the measurement dialog when it
     * reopens; -1 means none has been picked yet.
     */
    private long m_measurementId = -1;

    /**
     * The lint warning is suppressed because the call goes to the parent's onCreate overload that
     * takes a layout, not to onCreate(Bundle) itself.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.chartmain);

        // Saved state is preferred over the launching intent, and both use the same keys; a plain
        // launch without the param-1 extra keeps the field defaults.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // A missing or negative param 1 means no chart state, so the other keys are read only when
        // it is present.
        if (state != null && state.getLong(ActivityConstants.FAVOURITE_PARAM1, -1) >= 0) {
            m_chartType = ChartType.fromNumber((int) state.getLong(ActivityConstants.FAVOURITE_PARAM1));
            // These values are enum ordinals, so reordering ChartDateType or ChartDataType changes
            // what stored quick links mean; param 4 defaults to NONE for links without an overlay.
            m_chartDateType = ChartDateType.values()[(int) state.getLong(ActivityConstants.FAVOURITE_PARAM2)];
            m_chartDataType = ChartDataType.values()[(int) state.getLong(ActivityConstants.FAVOURITE_PARAM3)];
            m_overlayDataType = ChartDataType.values()[(int) state.getLong(ActivityConstants.FAVOURITE_PARAM4, ChartDataType.NONE.ordinal())];
            m_pieTopicIdList = JSONHelper.parseTopicsIdList(state.getString(ActivityConstants.FAVOURITE_TEXT_PARAM));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the chart shows events added elsewhere.
        if (m_selectedTopic != null) {
            showChart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes state only when a category is selected, because createFavourite reads the
        // selected topic; it copies the extras of the same intent a quick link uses, so onCreate
        // restores both the same way.
        if (m_selectedTopic != null) {
            outState.putAll(FavouriteIntentCreator.create(this, createFavourite()).getExtras());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Each call builds a new fragment, replaces the one in chart_container, and then refreshes the
     * five labels from the same fields, so the chart, the labels and a later favourite always
     * agree.
     */
    private void showChart() {
        // Choices that the chart type or category no longer offers fall back to the defaults.
        if (!ChartUtils.getChartDateTypes(m_chartType).contains(m_chartDateType)) {
            m_chartDateType = ChartDateType.DAILY;
        }
        // The allowed types depend on both the chart type and the selected category; this one list
        // checks both the data choice and the overlay choice.
        List<ChartDataType> dataTypes = ChartUtils.getChartDataTypes(m_chartType, m_selectedTopic);
        if (!dataTypes.contains(m_chartDataType)) {
            m_chartDataType = ChartDataType.COUNT_TOTAL;
        }
        if (!dataTypes.contains(m_overlayDataType)) {
            m_overlayDataType = ChartDataType.NONE;
        }

        Fragment fragment;
        Bundle args = new Bundle();
        // Enums go to the fragments as their toString() names, while ids go as longs.
        args.putString(ActivityConstants.CHART_DATE_TYPE, m_chartDateType.toString());
        if (m_chartType == ChartType.PIE_CHART) {
            fragment = new PieChartFragment();
            // A Bundle needs a primitive array, so the boxed ids are copied one by one; an empty
            // list gives an empty array.
            long[] topicIds = new long[m_pieTopicIdList.size()];
            for (int i = 0; i < topicIds.length; i++) {
                topicIds[i] = m_pieTopicIdList.get(i);
            }
            args.putLongArray(ActivityConstants.TOPIC_ID_ARRAY, topicIds);
            args.putString(ActivityConstants.CHART_DATA_TYPE, m_chartDataType.toString());
        } else if (m_chartType == ChartType.MULTI_DATA_BAR_CHART) {
            fragment = new MultiBarChartFragment();
            args.putLong(ActivityConstants.TOPIC_ID, m_selectedTopic.getId());
        } else {
            fragment = new BarChartFragment();
            args.putLong(ActivityConstants.TOPIC_ID, m_selectedTopic.getId());
            args.putString(ActivityConstants.CHART_DATA_TYPE, m_chartDataType.toString());
            args.putString(ActivityConstants.CHART_OVERLAY_DATA_TYPE, m_overlayDataType.toString());
        }
        fragment.setArguments(args);
        // replace() drops the previous chart fragment; commit() is asynchronous and takes effect
        // later.
        getSupportFragmentManager().beginTransaction().replace(R.id.chart_container, fragment).commit();

        boolean isPie = m_chartType == ChartType.PIE_CHART;
        // A pie chart labels the category button with the count of chosen ids; for example, three
        // ids fill the categories string with 3.
        setTextView(R.id.chart_category, isPie ? getString(R.string.categories, m_pieTopicIdList.size()) : m_selectedTopic.getName());
        setTextView(R.id.chart_type, m_chartType.asDisplayText());
        setTextView(R.id.chart_period, ChartUtils.getDateLabel(this, m_chartDateType));
        setTextView(R.id.chart_data, ChartUtils.getDataLabel(this, m_chartDataType));
        setTextView(R.id.chart_overlay, getString(R.string.overlay_value, ChartUtils.getDataLabel(this, m_overlayDataType)));
        // The data button shows for bar and pie charts, and the overlay button only for the plain
        // bar chart.
        findViewById(R.id.chart_data).setVisibility(m_chartType == ChartType.MULTI_DATA_BAR_CHART ? View.GONE : View.VISIBLE);
        findViewById(R.id.chart_overlay).setVisibility(m_chartType == ChartType.BAR_CHART ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by the chooser handlers: the listener's which is an index into labels, so each caller
     * keeps the list it labelled in order to map the index back.
     */
    private void showChoices(int titleId, List<String> labels, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(titleId)
                .setItems(labels.toArray(new String[labels.size()]), listener).show();
    }

    /**
     * A pie chart picks a measurement and then its categories; the other charts pick one category.
     */
    public void onChooseCategory(View view) {
        if (m_chartType == ChartType.PIE_CHART) {
            SelectLimitedMeasurementsDialogFragment.newInstance(m_measurementId).show(getSupportFragmentManager(), "measurement");
        } else {
            SelectSingleTopicsDialogFragment.newInstance().show(getSupportFragmentManager(), "topic");
        }
    }

    public void onChooseChartType(View view) {
        // which indexes this same array, because the labels were built from it in order.
        final ChartType[] chartTypes = ChartType.values();
        List<String> labels = new ArrayList<String>();
        for (ChartType chartType : chartTypes) {
            labels.add(chartType.asDisplayText());
        }
        showChoices(R.string.chart_type, labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The pie chart is shown once its categories are chosen.
                if (chartTypes[which] == ChartType.PIE_CHART) {
                    SelectLimitedMeasurementsDialogFragment.newInstance(m_measurementId).show(getSupportFragmentManager(), "measurement");
                } else {
                    m_chartType = chartTypes[which];
                    showChart();
                }
            }
        });
    }

    public void onChoosePeriod(View view) {
        // Only the date types the current chart type supports are offered, so showChart keeps the
        // pick instead of resetting it.
        final List<ChartDateType> dateTypes = ChartUtils.getChartDateTypes(m_chartType);
        showChoices(R.string.period, ChartUtils.createDateTypeLabels(this, dateTypes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_chartDateType = dateTypes.get(which);
                showChart();
            }
        });
    }

    public void onChooseData(View view) {
        final List<ChartDataType> dataTypes = ChartUtils.getChartDataTypes(m_chartType, m_selectedTopic);
        showChoices(R.string.data, ChartUtils.createDataTypeLabels(this, dataTypes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_chartDataType = dataTypes.get(which);
                showChart();
            }
        });
    }

    public void onChooseOverlay(View view) {
        // Copied so that inserting NONE at index 0 leaves the list from ChartUtils unchanged;
        // which then maps directly into overlayTypes.
        final List<ChartDataType> overlayTypes = new ArrayList<ChartDataType>(ChartUtils.getChartDataTypes(m_chartType, m_selectedTopic));
        overlayTypes.add(0, ChartDataType.NONE);
        showChoices(R.string.overlay, ChartUtils.createDataTypeLabels(this, overlayTypes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_overlayDataType = overlayTypes.get(which);
                showChart();
            }
        });
    }

    @Override
    public void onSelectTopicsDialogCompleted(long topicId) {
        // Reloads the chosen topic from storage by id, then redraws with the current chart type.
        m_selectedTopic = getTopicsStorageUtils().fetchTopicById(topicId);
        showChart();
    }

    /**
     * Offers the categories in the chosen measurement; a duration measurement offers every
     * duration category, as all durations are kept in seconds.
     */
    @Override
    public void onSelectMeasurementDialogCompleted(Measurement selected) {
        m_measurementId = selected.getId();
        boolean isDuration = selected.getMeasurementType().isDuration();
        // Loaded once as a map so that each topic's measurement is found without a query per
        // topic; a topic whose measurement is missing from the map is kept only on an exact id
        // match.
        Map<Long, Measurement> measurementsMap = getMeasurementStorageUtils().fetchAllMeasurementsMap();
        List<Long> displayableIds = new ArrayList<Long>();
        for (Topic topic : getTopicsStorageUtils().fetchAllTopicsList()) {
            Measurement measurement = measurementsMap.get(topic.getMeasurementId());
            if (topic.getMeasurementId() == selected.getId()
                    || (isDuration && measurement != null && measurement.getMeasurementType().isDuration())) {
                displayableIds.add(topic.getId());
            }
        }
        // Earlier pie picks stay selected only if they are in the newly offered set; for example,
        // picks [4, 7] with offered [7, 9] preselect [7].
        List<Long> selectedIds = new ArrayList<Long>(m_pieTopicIdList);
        selectedIds.retainAll(displayableIds);
        SelectLimitedTopicsDialogFragment.newInstance(true, selectedIds, displayableIds).show(getSupportFragmentManager(), "topics");
    }

    @Override
    public void onSelectTopicsDialogCompleted(boolean changed, List<Long> selectedTopicIds) {
        // The list is stored as handed over, and changed is not consulted, so the chart is rebuilt
        // even when the selection is the same.
        m_pieTopicIdList = selectedTopicIds;
        m_chartType = ChartType.PIE_CHART;
        showChart();
    }

    /**
     * Builds the quick link that onCreate can read back: params 1 to 4 hold the chart type number
     * and the three ordinals, and the text param holds the pie ids. The description reads "Show
     * <type in lower case> (<period label>) for <category name or N categories>".
     */
    private Favourite createFavourite() {
        FavouriteBuilder favouriteBuilder = FavouriteBuilder.create(FavouriteType.SHOW_CHART).setTopic(m_selectedTopic)
                .setParam1(m_chartType.asNumber()).setParam2(m_chartDateType.ordinal())
                .setParam3(m_chartDataType.ordinal()).setParam4(m_overlayDataType.ordinal());
        String description = "Show " + m_chartType.asDisplayText().toLowerCase() + " ("
                + ChartUtils.getDateLabel(this, m_chartDateType) + ") for ";
        if (m_chartType == ChartType.PIE_CHART) {
            favouriteBuilder.setTextParam(JSONHelper.toJSONString(m_pieTopicIdList));
            description += m_pieTopicIdList.size() + " categories";
        } else {
            description += m_selectedTopic.getName();
        }
        return favouriteBuilder.setDescription(description).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent builds the menu first, so the share item exists when it is removed.
        boolean result = super.onCreateOptionsMenu(menu);
        // The charts screen has nothing to share.
        menu.removeItem(R.id.share);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // 1001: add favourite, 100: add event
        if (item.getItemId() == ActivityConstants.FAVOURITE) {
            Favourite favourite = createFavourite();
            getFavouritesStorageUtils().addFavourite(favourite);
            DisplayUtils.ToastFavourite(getApplicationContext(), favourite);
        } else if (item.getItemId() == ADD) {
            Intent intent = new Intent(this, AddEventActivity.class);
            intent.putExtra(ActivityConstants.TOPIC_ID, m_selectedTopic.getId());
            startActivityForResult(intent, 0);
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Overrides the inherited item-selection callbacks with no action, because the chart follows
     * the dialogs instead.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
