/*
 * Lets the user log an event for one topic picked from a spinner, with a date and time chosen
 * through picker dialogs. onResume reads an optional array of topic ids from the launching intent.
 * It keeps the stored topics whose ids appear there, or all topics when none are given, and loads
 * them into the spinner once. Picking a topic sets the selected topic and its measurement. The
 * date and time dialogs write into the shared event calendar and show the result in their text
 * fields, and the menu can save the selected topic as an add-event favourite.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own spinner listener and click listener, so the callbacks below read and write the
 * inherited selection and calendar state directly.
 */
public class AddFilteredEventActivity extends AddEventActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private TopicsStorageUtils m_topicsStorageUtils;
    /**
     * Null until the first onResume, where its null check decides whether the spinner is set up
     * and the event time reset.
     */
    private TopicsAdapter m_adapter;
    private MeasurementStorageUtils m_measurementStorageUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void customCreate() {
        setContentView(R.layout.filtered_add_event_fragment);

        // Listeners are attached here so taps on both the date and time fields route through
        // onClick below.
        TextView dateView = (TextView) findViewById(R.id.evt_date_edit);
        dateView.setOnClickListener(this);

        TextView timeView = (TextView) findViewById(R.id.evt_time_edit);
        timeView.setOnClickListener(this);
        // The layout's add button serves the add dialog; this screen adds from its menu.
        findViewById(R.id.add).setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        // 1001 is the add-to-favourites menu item
        if (item.getItemId() == ActivityConstants.FAVOURITE) {
            String description = "Add event for " + m_selectedTopic.getName();
            Favourite favourite = FavouriteBuilder.create(FavouriteType.ADD_EVENT_TOPIC).
                    setTopic(m_selectedTopic).
                    setDescription(description).
                    build();

            FavouritesStorageUtils utils = getFavouritesStorageUtils();
            utils.addFavourite(favourite);
            DisplayUtils.ToastFavourite(getApplicationContext(), favourite);

            retVal = true;
        } else {
            // Any other item is left to the base class.
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    public void onChangeTime(View v) {
        int hour = m_eventDateTime.get(Calendar.HOUR_OF_DAY);
        int min = m_eventDateTime.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int newHour, int newMin) {
                m_eventDateTime.set(Calendar.HOUR_OF_DAY, newHour);
                m_eventDateTime.set(Calendar.MINUTE, newMin);
                String timeStr = ConversionUtils.formatTime(m_eventDateTime.getTime());
                TextView tv = (TextView) findViewById(R.id.evt_time_edit);
                tv.setText(timeStr);
            }
        };

        // The dialog opens at the event's current hour and minute; false selects a 12-hour picker.
        TimePickerDialog tpDialog = new TimePickerDialog(this, listener, hour, min, false);
        tpDialog.show();
    }

    public void onChangeDate(View v) {
        int y = m_eventDateTime.get(Calendar.YEAR);
        int m = m_eventDateTime.get(Calendar.MONTH);
        int d = m_eventDateTime.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int newYear, int newMonth, int newDay) {
                // DatePicker months are zero-based like Calendar.MONTH, so they pass straight
                // through: March arrives as 2. Hour, minute and seconds keep their earlier values.
                m_eventDateTime.set(newYear, newMonth, newDay);

                String dateStr = ConversionUtils.formatDate(m_eventDateTime.getTime());

                TextView tv = (TextView) findViewById(R.id.evt_date_edit);
                tv.setText(dateStr);
            }
        };

        DatePickerDialog dp = new DatePickerDialog(this, listener, y, m, d);
        dp.show();
    }

    @Override
    public void onResume() {
        // Defaults to empty, so a missing intent or extra takes the show-all path.
        long[] topicIds = new long[0];
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("topicidarray")) {
                topicIds = intent.getLongArrayExtra("topicidarray");
            }
        }

        m_measurementStorageUtils = getMeasurementStorageUtils();
        m_topicsStorageUtils = getTopicsStorageUtils();

        List<Topic> all = m_topicsStorageUtils.fetchAllTopicsList();
        if (all.size() == 0) {
            // With no topics there is nothing to pick, so the screen closes; super.onResume is
            // still called in both branches, as the framework requires.
            finish();
            super.onResume();
        } else {
            // No ids given means all topics are shown
            List<Topic> displayTopics = new ArrayList<>();
            if (topicIds.length == 0) {
                displayTopics.addAll(all);
            } else {
                // A set gives constant-time lookups and folds duplicate ids. The loop walks the
                // stored list, so display order follows storage order, not the id array: ids {7,
                // 3, 7} with stored topics 1, 3, 7 show 3 then 7. Ids with no stored topic are
                // skipped, and if none match the list is empty.
                Set<Long> required = new HashSet<>();
                for (long topicId : topicIds) {
                    required.add(topicId);
                }

                for (Topic topic : all) {
                    long id = topic.getId();
                    if (required.contains(id)) {
                        displayTopics.add(topic);
                    }
                }
            }

            // Only the first resume builds the adapter, so the spinner keeps the list filtered at
            // that time.
            if (m_adapter == null) {
                m_adapter = new TopicsAdapter(this, displayTopics);
                m_adapter.setDropDownViewResource(R.layout.select_quantity_measurements_dialog_row);

                Spinner spinner = (Spinner) findViewById(R.id.addevt_topicslist);
                spinner.setAdapter(m_adapter);
                // Once the adapter is set, the spinner reports its first position through
                // onItemSelected, which sets the topic and measurement before the user chooses.
                spinner.setOnItemSelectedListener(this);

                // The event time starts at now on the first resume; later resumes keep a date or
                // time picked before the activity was paused.
                m_eventDateTime = Calendar.getInstance();
            }
            super.onResume();
        }
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the filtered list held by the adapter, not the full topic list.
        m_selectedTopic = m_adapter.getItem(i);
        // The measurement is fetched by the topic's measurement id on every selection, so the
        // fields refreshed next match the new topic.
        m_measurement = m_measurementStorageUtils.fetchById(m_selectedTopic.getMeasurementId());

        updateFields();
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public void onClick(View view) {
        // The date and time fields share this handler; clicks from any other view do nothing.
        if (view.getId() == R.id.evt_date_edit) {
            onChangeDate(view);
        } else if (view.getId() == R.id.evt_time_edit) {
            onChangeTime(view);
        }
    }

    /**
     * Renders each topic by name alone, using the same row layout for the closed spinner and its
     * drop-down list.
     */
    protected class TopicsAdapter extends ArrayAdapter<Topic> {
        private LayoutInflater m_inflater;

        public TopicsAdapter(Context context, List<Topic> topicsList) {
            super(context, R.layout.select_quantity_measurements_dialog_row, topicsList);

            m_inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        private View getRowView(int position, View convertView, ViewGroup parent) {
            Topic topic = getItem(position);

            // A recycled row is reused; only a new row is inflated, with no parent.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.select_quantity_measurements_dialog_row, null);
            }

            String name = topic.getName();
            setTextView(convertView, R.id.measurementname, name);

            return convertView;
        }

        protected void setTextView(View view, int id, String txt) {
            TextView tv = (TextView) view.findViewById(id);
            tv.setText(txt);
        }
    }
}
