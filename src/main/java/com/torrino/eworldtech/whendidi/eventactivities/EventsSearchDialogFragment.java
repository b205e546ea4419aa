/*
 * Shows a search form for one topic's events, filled in from an EventsFilter, and hands the
 * entered values back to the hosting activity. newInstance packs the topic id and filter bounds
 * into the argument Bundle. onCreateView reloads the topic by that id, loads its measurement when
 * quantities apply, fills the fields, and shows only the quantity and price rows that the topic
 * type uses. Both buttons go through dismissDialog, which reads the fields back, converts them,
 * passes them to the activity if it implements EventsSearchDialogListener, and closes. m_topic and
 * m_measurement are set in onCreateView and read later, so dismissDialog and onSaveInstanceState
 * depend on the view having been created.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionException;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;

/**
 * A dialog fragment for display event search fields for the given topic id.
 * Button callbacks are sent to the activity where this fragment is attached,
 * when it is a "Search" dialog listener
 */
public class EventsSearchDialogFragment extends DialogFragment
{
    /**
     * The hosting activity implements this to receive the result. Quantity bounds arrive as
     * converted by MeasurementConverter.forStorage, and fields the topic type does not use arrive
     * as 0.0. Fields are read on Cancel too, so only okPressed tells the caller whether to apply
     * them.
     */
    public interface EventsSearchDialogListener
    {
        /**
         *
         * @param okPressed true when dialog closed with "Search" button, false for "Cancel" button
         */
        void onEventsSearchDialogCompleted(boolean okPressed, String note, double minQuant, double maxQuant, double minPrice, double maxPrice);
    }

    /**
     * These Bundle keys are shared by newInstance, onCreateView and onSaveInstanceState, so
     * renaming one means changing every reader and writer. This key holds the topic id as a long.
     */
    private static final String TOPIC_KEY = "topicType";
    private static final String NOTE_KEY = "note";
    private static final String MINIMUM_QUANTITY_KEY = "minQuantity";
    private static final String MAXIMUM_QUANTITY_KEY = "maxQuantity";
    private static final String MINIMUM_PRICE_KEY = "minPrice";
    private static final String MAXIMUM_PRICE_KEY = "maxPrice";

    // post-initialized members (after view is initialized)
    private Topic   m_topic;
    /**
     * Stays null for topics without quantities; every read of it sits inside a QUANTITY or
     * PRICE_AND_QUANTITY check.
     */
    private Measurement m_measurement;

    /**
     * Only the topic id is stored, so onCreateView fetches the topic from storage again.
     * Quantities are passed as stored and converted for editing only when the view is built. The
     * style must be set before the dialog is shown to drop the title bar.
     */
    public static EventsSearchDialogFragment newInstance(boolean isLandscape, Topic topic, EventsFilter filter)
    {
        EventsSearchDialogFragment frag = new EventsSearchDialogFragment();
        frag.setStyle(STYLE_NO_TITLE, 0);

        // pass data to fragment view
        Bundle args = new Bundle();
        args.putLong(TOPIC_KEY, topic.getId());
        args.putString(NOTE_KEY, filter.getNote());
        args.putDouble(MINIMUM_QUANTITY_KEY, filter.getMinQuantity());
        args.putDouble(MAXIMUM_QUANTITY_KEY, filter.getMaxQuantity());
        args.putDouble(MINIMUM_PRICE_KEY, filter.getMinPrice());
        args.putDouble(MAXIMUM_PRICE_KEY, filter.getMaxPrice());
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_events_fragment, container, false);

        // initialize data
        Bundle args = getArguments();
        // With no arguments, the Bundle written by onSaveInstanceState is used instead, and its
        // note and bounds are the defaults written there.
        if (args == null)
        {
            args = savedInstanceState;
        }
        long topicId = args.getLong(TOPIC_KEY, 0L);
        TopicsStorageUtils topicsUtils = StorageHelper.getTopicsStorageUtils(getActivity());
        // The topic's type decides which field groups exist for the rest of this method and in
        // dismissDialog.
        m_topic = topicsUtils.fetchTopicById(topicId);

        TopicType topicType = m_topic.getTopicType();

        String note = args.getString(NOTE_KEY);
        // A missing note becomes an empty string so the field shows blank rather than depending on
        // how setText treats null.
        if (note == null)
        {
            note = "";
        }

        TextView noteEdit = (TextView)view.findViewById(R.id.note_edit);
        noteEdit.setText(note);

        // GONE rather than INVISIBLE, so hidden rows take no space. The final values are applied
        // at the end, once both type checks have run. QUANTITY shows only quantities, PRICE only
        // prices, PRICE_AND_QUANTITY both, and any other type shows only the note.
        int quantityVisibility = View.GONE;
        int priceVisibility = View.GONE;

        if (topicType == TopicType.QUANTITY || topicType == TopicType.PRICE_AND_QUANTITY)
        {
            // initialize the measurement for quantity
            m_measurement = null;
            if (topicType == TopicType.QUANTITY || topicType == TopicType.PRICE_AND_QUANTITY)
            {
                MeasurementStorageUtils measUtils = StorageHelper.getMeasurementStorageUtils(getActivity());
                // The measurement drives text conversion, keyboard type and labels for both
                // quantity fields below.
                m_measurement = measUtils.fetchByTopic(m_topic);
            }

            quantityVisibility = View.VISIBLE;

            EditText minQuantText = (EditText)view.findViewById(R.id.minQuantityText);
            EditText maxQuantText = (EditText)view.findViewById(R.id.maxQuantityText);

            double dMinQuantity = args.getDouble(MINIMUM_QUANTITY_KEY, 0.0);
            // forInput turns the stored value into editable text in the measurement's units.
            // dismissDialog reverses this with forStorage, so the two must stay matched.
            String sMinQuantity = MeasurementConverter.forInput(m_measurement, dMinQuantity);
            minQuantText.setText(sMinQuantity);

            double dMaxQuantity = args.getDouble(MAXIMUM_QUANTITY_KEY, 0.0);
            String sMaxQuantity = MeasurementConverter.forInput(m_measurement, dMaxQuantity);
            maxQuantText.setText(sMaxQuantity);

            // Sets each field's input type from the measurement before the user edits it.
            DisplayUtils.setQuantityInputType(m_measurement, minQuantText);
            DisplayUtils.setQuantityInputType(m_measurement, maxQuantText);

            TextView minQuantTextLabel = (TextView)view.findViewById(R.id.minQuantityTextLabel);
            TextView maxQuantTextLabel = (TextView)view.findViewById(R.id.maxQuantityTextLabel);

            String symbolText = m_measurement.getSymbolText();
            String measName = m_measurement.getName();
            // A measurement named "Weight" with symbol "kg" gives "Minimum Weight(kg)", with no
            // space before the parenthesis.
            String minQuantLabel = "Minimum " + measName + "(" + symbolText + ")";
            String maxQuantLabel = "Maximum " + measName + "(" + symbolText + ")";

            minQuantTextLabel.setText(minQuantLabel);
            maxQuantTextLabel.setText(maxQuantLabel);
        }

        if (topicType == TopicType.PRICE_AND_QUANTITY || topicType == TopicType.PRICE)
        {
            priceVisibility = View.VISIBLE;

            TextView minPriceText = (TextView)view.findViewById(R.id.minPriceText);
            TextView maxPriceText = (TextView)view.findViewById(R.id.maxPriceText);

            double dMinPrice = args.getDouble(MINIMUM_PRICE_KEY, 0.0);
            // Prices do not depend on a measurement. dismissDialog parses this text back with
            // ConversionUtils.localParseDouble, so the input format and the parser must agree.
            String sMinPrice = MeasurementConverter.toLimitedDecimalForInput(dMinPrice);
            minPriceText.setText(sMinPrice);

            double dMaxPrice = args.getDouble(MAXIMUM_PRICE_KEY, 0.0);
            String sMaxPrice = MeasurementConverter.toLimitedDecimalForInput(dMaxPrice);
            maxPriceText.setText(sMaxPrice);
        }

        // setup buttons and onclick handler
        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        // Cancel also goes through dismissDialog, so the fields are still read and the listener is
        // notified, with okPressed false.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismissDialog(false);
            }
        });

        Button okButton = (Button)view.findViewById(R.id.search);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismissDialog(true);
            }
        });

        // Visibility is applied to the row layouts, not the fields, so each label hides along with
        // its field.
        View minQuantLayout = view.findViewById(R.id.minQuantityLayout);
        View maxQuantLayout = view.findViewById(R.id.maxQuantityLayout);
        View minPriceLayout = view.findViewById(R.id.minPriceLayout);
        View maxPriceLayout = view.findViewById(R.id.maxPriceLayout);

        minPriceLayout.setVisibility(priceVisibility);
        maxPriceLayout.setVisibility(priceVisibility);

        minQuantLayout.setVisibility(quantityVisibility);
        maxQuantLayout.setVisibility(quantityVisibility);

        return view;
    }

    /**
     * Reads back the fields onCreateView filled, choosing them by topic type, so it must run while
     * getView() is non-null. Values for hidden groups stay 0.0.
     */
    public void dismissDialog(boolean okPressed)
    {
        double minQuantity = 0.0;
        double maxQuantity = 0.0;
        double minPrice = 0.0;
        double maxPrice = 0.0;

        TopicType topicType = m_topic.getTopicType();

        if (topicType == TopicType.QUANTITY || topicType == TopicType.PRICE_AND_QUANTITY)
        {
            // Both quantities share one try. If the minimum fails to convert, the maximum is never
            // read and both stay 0.0. If only the maximum fails, the minimum keeps its converted
            // value. In either case the error is logged and the dialog still closes.
            try
            {
                TextView minQuantityText = (TextView)getView().findViewById(R.id.minQuantityText);
                CharSequence iChars = minQuantityText.getText();
                String sMinQuantity = iChars.toString();

                minQuantity = MeasurementConverter.forStorage(m_measurement, sMinQuantity);

                TextView maxQuantityText = (TextView)getView().findViewById(R.id.maxQuantityText);
                iChars = maxQuantityText.getText();
                String sMaxQuantity = iChars.toString();

                maxQuantity = MeasurementConverter.forStorage(m_measurement, sMaxQuantity);
            }
            catch (ConversionException e)
            {
                Logger.logError("EventsSearchDialogFragment.onPause() failed to parse quantity", e);
            }
        }

        if (topicType == TopicType.PRICE || topicType == TopicType.PRICE_AND_QUANTITY)
        {
            TextView minPriceText = (TextView)getView().findViewById(R.id.minPriceText);
            CharSequence iChars = minPriceText.getText();
            String sMinPrice = iChars.toString();

            // Unlike the quantities, the price parsing is not wrapped in a catch here.
            minPrice = ConversionUtils.localParseDouble(sMinPrice);

            TextView maxPriceText = (TextView)getView().findViewById(R.id.maxPriceText);
            iChars = maxPriceText.getText();
            String sMaxPrice = iChars.toString();

            maxPrice = ConversionUtils.localParseDouble(sMaxPrice);

        }

        TextView noteEdit = (TextView)getView().findViewById(R.id.note_edit);
        // Trimming means a note of only spaces reaches the listener as an empty string.
        String note = noteEdit.getText().toString().trim();

        FragmentActivity activity = getActivity();
        // If the host activity does not implement the listener, the values are dropped and the
        // dialog just closes.
        if (activity instanceof EventsSearchDialogListener)
        {
            EventsSearchDialogListener listener = (EventsSearchDialogListener)activity;
            listener.onEventsSearchDialogCompleted(okPressed, note, minQuantity, maxQuantity, minPrice, maxPrice);
        }

        // Dismissing only after the callback lets the listener run while this fragment and its
        // views are still attached.
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the topic; filter values are saved as defaults
        outState.putLong(TOPIC_KEY, m_topic.getId());
        // Only the topic id carries real data. A form rebuilt from this Bundle opens with a blank
        // note and all bounds at 0.
        outState.putString(NOTE_KEY, "");
        outState.putDouble(MINIMUM_QUANTITY_KEY, 0.0);
        outState.putDouble(MAXIMUM_QUANTITY_KEY, 0.0);
        outState.putDouble(MINIMUM_PRICE_KEY, 0.0);
        outState.putDouble(MAXIMUM_PRICE_KEY, 0.0);
    }

}
