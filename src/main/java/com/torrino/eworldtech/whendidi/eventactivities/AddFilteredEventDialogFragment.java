/*
 * Lets the user add an event to one topic chosen from a filtered set. newInstance packs the
 * allowed topic IDs into the fragment arguments. onResume unpacks them, creates the storage
 * helpers, filters all stored topics by those IDs and loads the result into a spinner. Choosing a
 * topic loads its measurement, and updateFields shows, hides and prefills the price, quantity,
 * note and date/time inputs. The date and time pickers edit the shared m_eventDateTime, and onAdd
 * checks the visible inputs, stores the event, tells the widget and the host activity, and
 * dismisses. The helpers, m_adapter and m_eventDateTime are all set in onResume, so selection and
 * adding rely on onResume having run first.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.StorageException;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddFilteredEventDialogFragment extends DialogFragment
    implements
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Callback for a host activity that implements it; onAdd calls it after the storage attempt,
     * whether that attempt succeeded or failed.
     */
    public interface AddFilteredEventDialogListener {
        void onAddFilteredEventDialogCompleted();
    }

    /**
     * Bundle key for the long[] of topic IDs used to filter the spinner.
     */
    private static final String TOPIC_ID_ARRAY_KEY = "idarray";

    /**
     * Holds the filtered topics shown in the spinner; it is rebuilt on every onResume.
     */
    private TopicsAdapter m_adapter;
    /**
     * The three storage helpers are created in onResume from the application's database adapter.
     */
    private TopicsStorageUtils m_topicsStorageUtils;
    private EventsStorageUtils m_eventsStorageUtils;
    private MeasurementStorageUtils m_measurementStorageUtils;
    /**
     * Stays null until the spinner reports a selection; onAdd returns at once while it is null.
     */
    private Topic m_selectedTopic;
    /**
     * Fetched by ID on each topic selection; it supplies the quantity label and the input/storage
     * conversions.
     */
    private Measurement m_measurement;
    /**
     * Reset to the current time on each onResume and changed only by the pickers; its milliseconds
     * become the event time.
     */
    private Calendar m_eventDateTime;

    /**
     * Copies the list into a primitive array because the Bundle stores long[]; for example [3, 7]
     * becomes {3, 7}, and an empty list later means that every topic is shown.
     */
    public static AddFilteredEventDialogFragment newInstance(List<Long> filteredTopicIdsList) {
        AddFilteredEventDialogFragment fragment = new AddFilteredEventDialogFragment();
        // Uses the no-title dialog style with the default theme (0).
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Supply args
        Bundle args = new Bundle();
        // Build a fixed-length array of topic IDs
        long[] idArray = new long[filteredTopicIdsList.size()];
        for (int i=0; i<filteredTopicIdsList.size(); i++) {
            idArray[i] = filteredTopicIdsList.get(i);
        }
        args.putLongArray(TOPIC_ID_ARRAY_KEY, idArray);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and sends clicks on the date, time, cancel and add views to this
     * fragment's onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filtered_add_event_fragment, container, false);

        //Get args
        Bundle args = getArguments();

        TextView dateTextView;
        TextView timeTextView;

        // The date and time text views act as buttons that open the pickers, not as typed input.
        dateTextView = (TextView) view.findViewById(R.id.evt_date_edit);
        dateTextView.setOnClickListener(this);
        timeTextView = (TextView) view.findViewById(R.id.evt_time_edit);
        timeTextView.setOnClickListener(this);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        Button addButton = (Button) view.findViewById(R.id.add);
        addButton.setOnClickListener(this);

        return view;
    }

    /**
     * Topic loading and the date reset happen here, so they run again each time the fragment
     * resumes, not only once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Unpack the arguments
        Bundle bundle = getArguments();
        // Starts from an empty array, so a missing argument bundle leads to the show-all-topics
        // branch.
        long[] idArray = new long[] {};
        if (bundle != null ) {
            idArray = bundle.getLongArray(TOPIC_ID_ARRAY_KEY);
        }

        WhenDidIApplication app = (WhenDidIApplication) getActivity().getApplication();
        WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();
        m_eventsStorageUtils = new EventsStorageUtils(dbAdapter);
        m_measurementStorageUtils = new MeasurementStorageUtils(dbAdapter);

        m_topicsStorageUtils = new TopicsStorageUtils(dbAdapter);
        List<Topic> allTopicsList =  m_topicsStorageUtils.fetchAllTopicsList();
        // The displayed list keeps the order returned by fetchAllTopicsList, not the order of the
        // ID array.
        List<Topic> displayTopicsList = new ArrayList<Topic>();

        // Filter the topics using the IDs in the array
        if (idArray.length == 0) {
            // No topic-IDs specified so add all topics
            displayTopicsList.addAll(allTopicsList);
        } else {
            // Put required IDs into a set
            Set<Long> requiredIds = new HashSet<Long>();
            // A set removes duplicate IDs and gives a fast contains check; IDs that match no
            // stored topic are ignored. Example: IDs {7, 3} with topics [3, 5, 7] gives [3, 7].
            for (long id : idArray) {
                requiredIds.add(id);
            }
            // Check that each topic has an ID in the filter
            for (Topic topic : allTopicsList) {
                long topicId = topic.getId();
                if (requiredIds.contains(topicId)) {
                    displayTopicsList.add(topic);
                }
            }
        }

        // Create the list-adaptor
        m_adapter = new TopicsAdapter(getActivity(), displayTopicsList);
        // The drop-down rows use the same row layout that the adapter passes to its superclass.
        m_adapter.setDropDownViewResource(R.layout.select_quantity_measurements_dialog_row);

        // Topics list
        Spinner spinner = (Spinner) getView().findViewById(R.id.addevt_topicslist);
        spinner.setAdapter(m_adapter);
        // Selection changes go to onItemSelected, which sets m_selectedTopic and m_measurement and
        // calls updateFields.
        spinner.setOnItemSelectedListener(this);

        // Set to "now" here; updateDateTimeFields and onAdd read it afterwards.
        m_eventDateTime = Calendar.getInstance();
    }

    /**
     * Updates the inputs for m_selectedTopic and needs m_measurement to already match that topic,
     * since the quantity label and conversions use it.
     */
    private void updateFields() {
        EditText quantityEditView = (EditText) getView().findViewById(R.id.addevt_quantityvalue);
        TextView quantityLabelView = (TextView) getView().findViewById(R.id.addevt_quantity_label);
        View quantityLineView = getView().findViewById(R.id.addevt_quantity_line);

        EditText priceEditView = (EditText) getView().findViewById(R.id.addevt_pricevalue);
        TextView priceLabelView = (TextView) getView().findViewById(R.id.addevt_price_label);
        View priceLineView = getView().findViewById(R.id.addevt_price_line);

        // Configure visibility of prices and quantities
        int quantityVisiblility, priceVisiblility;
        TopicType topicType =  m_selectedTopic.getTopicType();
        // Maps the topic type to which inputs appear: COUNTER shows neither, PRICE shows price,
        // QUANTITY shows quantity, PRICE_AND_QUANTITY shows both.
        switch (topicType) {
            case COUNTER:
                quantityVisiblility = View.GONE;
                priceVisiblility = View.GONE;
                break;

            case PRICE:
                quantityVisiblility = View.GONE;
                priceVisiblility = View.VISIBLE;
                break;

            case PRICE_AND_QUANTITY:
                quantityVisiblility = View.VISIBLE;
                priceVisiblility = View.VISIBLE;
                break;

            case QUANTITY:
                quantityVisiblility = View.VISIBLE;
                priceVisiblility = View.GONE;
                break;

            default:
                quantityVisiblility = View.GONE;
                priceVisiblility = View.GONE;
                break;
        }

        // The edit, label and line of each input share one visibility, and onAdd decides what to
        // check from the edit view's visibility, so hidden inputs are never checked or stored.
        quantityEditView.setVisibility(quantityVisiblility);
        quantityLabelView.setVisibility(quantityVisiblility);
        quantityLineView.setVisibility(quantityVisiblility);

        priceEditView.setVisibility(priceVisiblility);
        priceLabelView.setVisibility(priceVisiblility);
        priceLineView.setVisibility(priceVisiblility);

        WhenDidIApplication app = (WhenDidIApplication) getActivity().getApplication();
        Preferences preferences = app.getPreferences();

        Event lastTopicEvent = null;

        // The last event is read only for non-counter topics and only when a prefill preference is
        // on; otherwise lastTopicEvent stays null and nothing is prefilled.
        if (m_selectedTopic.getTopicType() != TopicType.COUNTER &&
            (preferences.doPrefillValues() || preferences.doPrefillNote()) ) {
            lastTopicEvent = m_eventsStorageUtils.lastTopicEvent(m_selectedTopic.getId());
        }

        // The note is replaced only when the last event has a non-null note; otherwise the field
        // keeps whatever text it already had.
        if (lastTopicEvent != null && preferences.doPrefillNote()) {
            TextView noteView = (TextView) getView().findViewById(R.id.addevt_notevalue);
            if (lastTopicEvent.getNote() != null) {
                noteView.setText(lastTopicEvent.getNote());
            }
        }


        updateDateTimeFields();

        if (m_selectedTopic.getTopicType() == TopicType.QUANTITY ||
                m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {

            // Builds the label as name followed by the symbol in brackets; a name "Distance" with
            // symbol "km" gives "Distance(km)".
            String quantityLabel = m_measurement.getName() + "(" + m_measurement.getSymbolText() + ")";
            quantityLabelView.setText(quantityLabel);

            if (lastTopicEvent != null && preferences.doPrefillValues()) {
                // Populate with last-known value for this topic
                String previousValue = MeasurementConverter.forInput(m_measurement, lastTopicEvent.getQuantity());
                quantityEditView.setText(previousValue);
            } else {
                // Populate with no value but set the hint-text to the measurement name.
                quantityEditView.setHint(m_measurement.getName());
            }
            // The input type is set from the measurement after the text or hint, whichever branch
            // ran.
            DisplayUtils.setQuantityInputType(m_measurement, quantityEditView);
        }

        if (m_selectedTopic.getTopicType() == TopicType.PRICE ||
                m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {

            NumberFormat currencyFormat = ConversionUtils.getCurrencyFormat();
            // The currency symbol comes from the format returned by ConversionUtils, and the
            // price_symbol string formats it into the label.
            String symbol = currencyFormat.getCurrency().getSymbol();

            String priceLabel = String.format(getString(R.string.price_symbol), symbol);
            priceLabelView.setText(priceLabel);

            if (lastTopicEvent != null && preferences.doPrefillValues()) {
                // Show the last entered price
                String price = String.format("%.2f", lastTopicEvent.getPrice());
                priceEditView.setText(price);
            }
        }
    }

    /**
     * When the edit-date preference is off, all six date/time views are hidden and the event gets
     * the time m_eventDateTime held since the last onResume.
     */
    private void updateDateTimeFields() {
        // Configure visibility of date and time fields
        WhenDidIApplication app = (WhenDidIApplication) getActivity().getApplication();
        Preferences preferences = app.getPreferences();
        View dateLabelView = getView().findViewById(R.id.evt_date_label);
        View dateLineView = getView().findViewById(R.id.evt_date_line);
        TextView dateEditView = (TextView) getView().findViewById(R.id.evt_date_edit);
        View timeLabelView = getView().findViewById(R.id.evt_time_label);
        View timeLineView = getView().findViewById(R.id.evt_time_line);
        TextView timeEditView = (TextView) getView().findViewById(R.id.evt_time_edit);

        int visibility = View.VISIBLE;
        // When date editing is on, the fields show m_eventDateTime.
        if (preferences.doEditDateOnAdd()) {
            Date eventDate = m_eventDateTime.getTime();
            String date = ConversionUtils.formatDate(eventDate);
            dateEditView.setText(date);
            String time = ConversionUtils.formatTime(eventDate);
            timeEditView.setText(time);
        } else {
            visibility = View.GONE;
        }
        dateLabelView.setVisibility(visibility);
        dateLineView.setVisibility(visibility);
        dateEditView.setVisibility(visibility);
        timeLabelView.setVisibility(visibility);
        timeLineView.setVisibility(visibility);
        timeEditView.setVisibility(visibility);
    }



    /**
     * Opens a 12-hour time picker (false means not 24-hour) seeded from m_eventDateTime; only hour
     * and minute change, so the date part is kept.
     */
    public void onChangeTime(View view) {
        int hour = m_eventDateTime.get(Calendar.HOUR_OF_DAY);
        int minute = m_eventDateTime.get(Calendar.MINUTE);
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                m_eventDateTime.get(Calendar.HOUR_OF_DAY);
                m_eventDateTime.get(Calendar.MINUTE);

                // Sets hour and minute on the shared calendar, then the time field is reformatted
                // from it.
                m_eventDateTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                m_eventDateTime.set(Calendar.MINUTE, selectedMinute);

                // Update the UI
                String time = ConversionUtils.formatTime(m_eventDateTime.getTime());
                TextView timeView = (TextView) getView().findViewById(R.id.evt_time_edit);
                timeView.setText(time);
            }
        };
        TimePickerDialog tpDialog = new TimePickerDialog(getActivity(), timeSetListener, hour, minute, false);
        tpDialog.show();
    }

    /**
     * Calendar months and DatePicker months both count from zero, so the month is passed through
     * unchanged.
     */
    public void onChangeDate(View view) {
        int year = m_eventDateTime.get(Calendar.YEAR);
        int month = m_eventDateTime.get(Calendar.MONTH);
        int day = m_eventDateTime.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                // Sets only year, month and day, so the time of day chosen earlier is kept.
                m_eventDateTime.set(selectedYear, selectedMonth, selectedDay);

                // Update the UI
                String date = ConversionUtils.formatDate(m_eventDateTime.getTime());
                TextView dateView = (TextView) getView().findViewById(R.id.evt_date_edit);
                dateView.setText(date);
            }
        };
        DatePickerDialog dp = new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
        dp.show();
    }

    /**
     * Validates the visible inputs and stores the event. It returns early, keeping the dialog
     * open, when no topic is selected, a visible price or quantity is empty or the quantity will
     * not parse.
     */
    private void onAdd() {
        if (m_selectedTopic == null) {
            return;
        }
        // get entered values
        TextView quanitityEditView = (TextView) getView().findViewById(R.id.addevt_quantityvalue);
        TextView priceEditView = (TextView) getView().findViewById(R.id.addevt_pricevalue);
        TextView noteEditView = (TextView) getView().findViewById(R.id.addevt_notevalue);

        Event event = new Event();

        // Price is checked only when its input is visible; an empty field shows a toast and keeps
        // the dialog open.
        if ( priceEditView.getVisibility() == View.VISIBLE ) {
            CharSequence text = priceEditView.getText();
            if (text.length() == 0) {
                Toast.makeText(getActivity(), R.string.no_value_entered_for_price, Toast.LENGTH_SHORT).show();
                return;
            }
            // localParseDouble parses the text using the current locale's number format.
            double doubleVal = ConversionUtils.localParseDouble(text.toString());
            event.setPrice(doubleVal);
        }

        if ( quanitityEditView.getVisibility() == View.VISIBLE ) {
            CharSequence text = quanitityEditView.getText();
            // The input type is read only so that the error log can report it.
            int inputType = quanitityEditView.getInputType();
            String inputText = text.toString();
            if (inputText.length() == 0) {
                Toast.makeText(getActivity(), R.string.no_value_entered_for_quantity, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // forStorage turns the typed text into the stored double; any exception shows the
                // invalid-duration toast and keeps the dialog open without storing.
                double quantity = MeasurementConverter.forStorage(m_measurement, inputText);
                event.setQuantity(quantity);
            } catch (Exception e) {
                Logger.logError("Failed to parse [" + inputText + "], type=[" +inputType+ "]",e);
                Toast.makeText(getActivity(), R.string.invalid_duration_entered, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The event time comes from m_eventDateTime, whether or not the date fields were visible.
        event.setTimeMs(m_eventDateTime.getTimeInMillis());

        CharSequence note = noteEditView.getText();
        event.setNote(note.toString());

        // A storage failure is logged and shown as a toast, but the steps after this block still
        // run.
        try {
            m_eventsStorageUtils.addEvent(event, m_selectedTopic);
            Toast.makeText(getActivity(), R.string.successfully_added_event, Toast.LENGTH_SHORT).show();
        } catch (StorageException e) {
            e.printStackTrace();
            Logger.logError("AddEventActivity.onAdd() Failed to store event", e);
            Toast.makeText(getActivity(), R.string.failed_to_add_event, Toast.LENGTH_SHORT).show();
        }
        // Sends a widget update for the selected topic's ID.
        MainWidgetProvider.broadCastUpdate(getActivity(), m_selectedTopic.getId());

        FragmentActivity activity  = getActivity();
        // Only an activity that implements AddFilteredEventDialogListener is told that adding
        // finished.
        if (activity instanceof AddFilteredEventDialogListener) {
            ((AddFilteredEventDialogListener) activity).onAddFilteredEventDialogCompleted();
        }

        dismiss();
    }



    /**
     * Turns the spinner position into a topic, fetches that topic's measurement by ID and
     * refreshes the inputs; the measurement must be loaded before updateFields reads it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {

        m_selectedTopic  = m_adapter.getItem(position);

        long measurementId = m_selectedTopic.getMeasurementId();
        m_measurement = m_measurementStorageUtils.fetchById(measurementId);

        updateFields();
    }


    /**
     * Nothing is cleared here, so the previous topic and measurement stay selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> spinner) {
    }

    /**
     * Sends each click to its action by view ID; clicks on any other view do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.evt_date_edit) {
            onChangeDate(view);
        } else if (view.getId() == R.id.evt_time_edit) {
            onChangeTime(view);
        } else if (view.getId() == R.id.cancel) {
            dismiss();
        } else if (view.getId() == R.id.add) {
            onAdd();
        }
    }

    /**
     * Array adapter for the topics spinner. Both the selected view and the
     * drop-down rows show the topic name.
     */
    protected class TopicsAdapter extends ArrayAdapter<Topic> {
        private LayoutInflater m_inflater;

        public TopicsAdapter(Context context, List<Topic> topicsList) {
            // The superclass also gets the row layout, and setDropDownViewResource in onResume
            // sets the same layout for the drop-down.
            super(context, R.layout.select_quantity_measurements_dialog_row, topicsList);
            m_inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        /**
         * Reuses convertView when one is given and otherwise inflates a new row with no parent;
         * either way the row's text is set to the topic name.
         */
        private View getRowView(int position, View convertView, ViewGroup parent) {
            Topic topic = getItem(position);

            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.select_quantity_measurements_dialog_row, null);
            }

            String name = topic.getName();
            // The row layout's measurementname text view holds the topic name here.
            setTextView(convertView, R.id.measurementname, name);

            return convertView;
        }

        /**
         * Looks up the TextView with the given ID inside the row and sets its text.
         */
        protected void setTextView(View view, int id, String s) {
            TextView tv;
            tv = (TextView) view.findViewById(id);
            tv.setText(s);
        }
    }
}
