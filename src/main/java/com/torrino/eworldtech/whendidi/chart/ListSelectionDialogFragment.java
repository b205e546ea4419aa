/*
 * Dialog that lets the user tick topics from a given displayable subset. newInstance packs the
 * selected IDs, displayable IDs and enabled flag into the arguments; onCreateView rebuilds the
 * selection from them, loads every topic from the database and fills a checkbox list. The row
 * checkboxes and the set-all and clear buttons all change the shared m_selectedTopicIdSet, which
 * each row reads when it is bound. OK hands the set as a list to the host activity if it
 * implements the listener, then dismisses.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListSelectionDialogFragment extends DialogFragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them.
     */
    private static final String DISPLAYABLE_KEY = "displayable";
    private static final String SELECTED_KEY = "selected";
    private static final String ENABLED_KEY = "enabled";

    /**
     * Current ticks, shared by the rows, buttons and onOK; as a Set, adding the same ID twice
     * keeps one entry.
     */
    protected Set<Long> m_selectedTopicIdSet = new HashSet<Long>();

    /**
     * The host activity implements this to receive the result.
     */
    public interface ListSelectionDialogListener {
        public void onSelectTopicsDialogCompleted(boolean isOK, List<Long> selectedTopicIdList);
    }

    /**
     * Empty public constructor so the framework can re-create the fragment and restore it from its
     * arguments.
     */
    public ListSelectionDialogFragment() {}

    /**
     * Bundle stores long[] rather than List<Long>, so each list is copied into a primitive array;
     * a null element would throw when it is unboxed.
     */
    public static SelectLimitedTopicsDialogFragment newInstance(boolean enabled, List<Long> selectedTopicIdList, List<Long> displayableTopicsList) {
        SelectLimitedTopicsDialogFragment frag = new SelectLimitedTopicsDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE,
                DialogFragment.STYLE_NORMAL);

        Bundle arguments = new Bundle();
        long[] selectedIdAsArray = new long[selectedTopicIdList.size()];
        int i;
        for (i = 0; i < selectedIdAsArray.length; i++) {
            selectedIdAsArray[i] = selectedTopicIdList.get(i);
        }
        long[] displayableIdAsArray = new long[displayableTopicsList.size()];
        for (i = 0; i < displayableIdAsArray.length; i++) {
            displayableIdAsArray[i] = displayableTopicsList.get(i);
        }
        arguments.putLongArray(SELECTED_KEY, selectedIdAsArray);
        arguments.putLongArray(DISPLAYABLE_KEY, displayableIdAsArray);
        arguments.putBoolean(ENABLED_KEY, enabled);
        frag.setArguments(arguments);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.select_chart_topics_fragment, container, false);

        // Each time the view is created, the selection is reset to the IDs from the arguments.
        m_selectedTopicIdSet.clear();
        if (getArguments() != null) {
            long[] selectedIdAsArray = getArguments().getLongArray(SELECTED_KEY);
            if (selectedIdAsArray != null) {
                for (long selectedId : selectedIdAsArray) {
                    m_selectedTopicIdSet.add(selectedId);
                }
            }
        }

        WhenDidIApplication application = (WhenDidIApplication) getActivity().getApplication();
        WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
        TopicsStorageUtils topicsStorage = new TopicsStorageUtils(dbAdapter);
        // get all available topics
        Map<Long, Topic> topicsMap = topicsStorage.fetchAllTopicsMap();
        // setup the list of permissible Topics
        List<Topic> displayableTopicsList = new ArrayList<Topic>();
        // Displayable topics keep the order of the argument array, with each ID looked up in the
        // full topics map.
        long[] displayAbleIdAsArray = getArguments().getLongArray(DISPLAYABLE_KEY);
        if (displayAbleIdAsArray != null) {
            for (long displayableId : displayAbleIdAsArray) {
                Topic topic = topicsMap.get(displayableId);
                displayableTopicsList.add(topic);
            }
        }


        // Clear only empties the selection; the dialog stays open.
        Button clearButton = (Button)view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearAll();
            }
        });

        // Ticks every topic in the list, which holds only the displayable topics.
        Button setAllButton = (Button)view.findViewById(R.id.setallButton);
        setAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAll();
            }
        });

        View ok = view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOK();
            }
        });

        // Cancel dismisses without calling the listener, so the host gets no result.
        View cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Rows read m_selectedTopicIdSet when bound, so the adapter must be set after the set is
        // filled.
        ListView lv = (ListView)view.findViewById(R.id.topicslist);
        TopicsAdapter arrayAdapter = new TopicsAdapter(getActivity(), displayableTopicsList);
        lv.setAdapter(arrayAdapter);

        return view;
    }

    /**
     * Rebuilds the set from every adapter item, then notifyDataSetChanged rebinds the rows so each
     * checkbox shows as ticked; it uses getView(), so it needs the view to exist.
     */
    protected void setAll() {
        m_selectedTopicIdSet.clear(); // clear it all out.

        ListView lv = (ListView) getView().findViewById(R.id.topicslist);
        TopicsAdapter topicsAdapter = (TopicsAdapter)lv.getAdapter();
        for (int i = 0; i < topicsAdapter.getCount(); i++) {
            Topic topic = topicsAdapter.getItem(i);
            m_selectedTopicIdSet.add(topic.getId());
        }

        // Notify the Views.
        topicsAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the set, then rebinds the rows so every checkbox shows as cleared.
     */
    protected void clearAll() {
        m_selectedTopicIdSet.clear(); // clear it all out.

        ListView lv = (ListView) getView().findViewById(R.id.topicslist);
        TopicsAdapter arrayAdapter = (TopicsAdapter)lv.getAdapter();
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * The list order follows HashSet iteration, so it is not the display order; if the activity is
     * not a listener, the choice is dropped but the dialog still closes.
     */
    public void onOK() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ListSelectionDialogListener) {
            List<Long> selectedTopicIdList = new ArrayList<Long>();
            selectedTopicIdList.addAll(m_selectedTopicIdSet);

            ListSelectionDialogListener listener = (ListSelectionDialogListener)activity;
            listener.onSelectTopicsDialogCompleted(true, selectedTopicIdList);
        }
        this.dismiss();
    }

    protected class TopicsAdapter extends ArrayAdapter<Topic> {

        private LayoutInflater m_inflater;

        public TopicsAdapter(Context context, List<Topic> chartTypes) {
            super(context, R.layout.select_topics_dialog_row, chartTypes);
            m_inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Topic topic = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            CheckBox checkBox = null;
            // The click listener is attached only when a row is inflated; recycled rows keep it
            // and find their current Topic through the tag.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.select_topics_dialog_row, null);
                checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);

                // Each click updates the shared set at once, so OK reads the latest ticks without
                // any further step.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        Topic topic = (Topic) cb.getTag();
                        if (cb.isChecked()) {
                            m_selectedTopicIdSet.add(topic.getId());
                        }
                        else {
                            m_selectedTopicIdSet.remove(topic.getId());
                        }
                    }
                });
            }

            // Populate the data into the template view using the data object
            if (checkBox == null) {
                // A recycled row skips inflation, so its checkbox must be looked up here.
                checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
            }
            // The tag is reset on every bind because a recycled row may now show another topic.
            checkBox.setTag(topic); // save Topic as Tag for the Click Listener
            // The checked state always comes from the set, so a recycled row does not keep the
            // tick of the topic it showed before.
            boolean checked = isTopicChecked(topic.getId());
            checkBox.setChecked(checked);

            setTextView(convertView, R.id.topic, topic.getName());

            // Return the completed view to render on screen
            return convertView;
        }

        private boolean isTopicChecked(long topicId) {
            return m_selectedTopicIdSet.contains(topicId);
        }

        protected void setTextView(View view, int id, String text) {
            TextView tv = (TextView)view.findViewById(id);
            tv.setText(text);
        }
    }
}
