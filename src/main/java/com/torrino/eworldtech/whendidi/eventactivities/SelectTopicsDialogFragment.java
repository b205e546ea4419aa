/*
 * Shows a title-less dialog that lists every topic with a checkbox, along with clear-all and
 * select-all buttons and a toggle that enables the filter. The selected ids live in
 * m_selectedTopicIdList: the adapter reads that list to draw each checkbox and writes to it when a
 * checkbox is clicked. setAll and clearAll rewrite the list and ask the adapter to redraw. The ids
 * are loaded from the arguments once, survive recreation through onSaveInstanceState, and are
 * passed with the toggle state to the hosting activity from onPause.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectTopicsDialogFragment extends DialogFragment {

    /**
     * Callback that receives the toggle state and the selected ids. onPause passes the fragment's
     * own list object, not a copy.
     */
    public interface SelectTopicsDialogListener {
        public void onSelectTopicsDialogCompleted(boolean enabled, List<Long> selectedTopicsList);
    }

    /**
     * Adapter for the topic list; each row's checkbox both reflects and edits
     * m_selectedTopicIdList.
     */
    protected class TopicsAdapter extends ArrayAdapter<Topic> {
        // Inflater to assist with inflating layouts
         private LayoutInflater m_inflater;

        public TopicsAdapter(Context context, List<Topic> objects) {
            super(context, R.layout.select_topics_dialog_row, objects);

            m_inflater = LayoutInflater.from(context);
        }

        @Override
        @SuppressLint("DefaultLocale")
        public View getView(int position, View convertView, ViewGroup parent) {
             Topic topic = getItem(position);

             if (convertView == null) {
                 convertView = m_inflater.inflate(
                         R.layout.select_topics_dialog_row, null);
             }

             CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

             // Rows are recycled, so the current topic is stored as the checkbox tag and read at
             // click time. A reused row therefore updates the topic it now shows, not the one it
             // was first built for.
             checkBox.setTag(topic);

             // A new listener is set on every bind, replacing the one left on a recycled checkbox.
             checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;

                    Topic clickedTopic = (Topic) cb.getTag();

                    if (cb.isChecked()) {
                        m_selectedTopicIdList.add(Long.valueOf(clickedTopic.getId()));
                    }
                    else {
                        // Long.valueOf selects remove(Object), so the id value is removed rather
                        // than the element at that index; only its first occurrence goes.
                        m_selectedTopicIdList.remove(Long.valueOf(clickedTopic.getId()));
                    }

                    enableFilterOnButton();
                }

            });

             // The checked state is set after the listener, and setChecked does not fire onClick,
             // so binding a row never changes the list.
             boolean topicChecked = isTopicChecked(topic.getId());

             checkBox.setChecked(topicChecked);

             // The label is "name-id"; for example, topic "Run" with id 12 shows as "Run-12".
             setTextView(convertView, R.id.topic, topic.getName() + "-" + topic.getId());

            // Even positions use row_background and odd positions use row_alt_background, giving
            // alternating stripes.
            if (position % 2 == 0) {
                int color = getResources().getColor( R.color.row_background);
                convertView.setBackgroundColor(color);
            } else {
                int color = getResources().getColor( R.color.row_alt_background);
                convertView.setBackgroundColor(color);
            }

             return convertView;
        }

        private boolean isTopicChecked(long id) {
            return m_selectedTopicIdList.contains(Long.valueOf(id));
        }

        protected void setTextView(View view, int resourceId, String label) {
             TextView labelView = (TextView) view.findViewById(resourceId);
             labelView.setText(label);

        }

    }

    private static final String ENABLED_KEY = "enabled";

    private static final String SELECTED_KEY = "selected";

    /**
     * The single source of selection state, kept in insertion order. The adapter, the buttons, the
     * saved state and the listener all share it.
     */
    protected List<Long> m_selectedTopicIdList = new ArrayList<Long>();

    /**
     * Set once onCreateView has run, so a later view rebuild without saved state keeps the
     * in-memory list instead of reloading it from the arguments.
     */
    private boolean m_idsLoaded = false;

    /**
     * Copies the ids into a long array because the Bundle stores primitive arrays; an empty list
     * gives an empty array.
     */
    public static SelectTopicsDialogFragment newInstance(boolean enabled, List<Long> selected) {

        SelectTopicsDialogFragment fragment = new SelectTopicsDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();

        long[] selectedIdsArray = new long[selected.size()];
        for (int i = 0; i < selectedIdsArray.length; i++) {
            selectedIdsArray[i] = selected.get(i).longValue();
        }
        args.putLongArray(SELECTED_KEY, selectedIdsArray);

        args.putBoolean(ENABLED_KEY, enabled);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_topics_fragment, container, false);

        // Ids come from the saved state, or from the arguments only the first time. Clearing
        // before loading stops ids from piling up when the view is recreated.
        long[] idArray = null;
        if (savedInstanceState != null) {
             idArray = savedInstanceState.getLongArray(SELECTED_KEY);
         } else if (!m_idsLoaded && getArguments() != null) {
             idArray = getArguments().getLongArray(SELECTED_KEY);
         }
        if (idArray != null) {
             m_selectedTopicIdList.clear();
             for (long id : idArray) {
                 m_selectedTopicIdList.add(Long.valueOf(id));
             }
         }
        m_idsLoaded = true;

        ImageButton clearButton = (ImageButton) view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearAll();
            }
        });

        ImageButton setallButton = (ImageButton) view.findViewById(R.id.setallButton);
        setallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setAll();
            }
        });

        // The toggle's starting state comes from the arguments on every creation of the view.
        if (getArguments() != null) {
             ToggleButton enableToggleButton = (ToggleButton) view.findViewById(R.id.enableTopicsSelection);

             boolean enabled = getArguments().getBoolean(ENABLED_KEY, false);

             enableToggleButton.setChecked(enabled);
         }

        WhenDidIDatabaseAdapter dbAdapter = ((WhenDidIApplication) getActivity().getApplication()).getDBAdapter();

        TopicsStorageUtils topicsStorage = new TopicsStorageUtils(dbAdapter);

        ListView lv = (ListView) view.findViewById(R.id.topicslist);

        // Every topic is listed, with no filtering.
        List<Topic> fullTopicsList = topicsStorage.fetchAllTopicsList();

        TopicsAdapter arrayAdapter = new TopicsAdapter(getActivity(), fullTopicsList);

        lv.setAdapter(arrayAdapter);

        return view;
    }

    /**
     * Only ever switches the toggle on, never off.
     */
    protected void enableFilterOnButton() {
        ToggleButton enableToggleButton = (ToggleButton) getView().findViewById(R.id.enableTopicsSelection);

        boolean checked = enableToggleButton.isChecked();

        if (!checked) {
            enableToggleButton.setChecked(true);
        }

    }

    /**
     * Rebuilds the list from the adapter's items, so it holds exactly the shown topics in display
     * order. notifyDataSetChanged then redraws every checkbox through isTopicChecked.
     */
    protected void setAll() {
        m_selectedTopicIdList.clear();

        ListView lv = (ListView) getView().findViewById(R.id.topicslist);

        TopicsAdapter topicsAdapter = ((TopicsAdapter) lv.getAdapter());

        for (int i = 0; i < topicsAdapter.getCount(); i++) {
            Topic topic = topicsAdapter.getItem(i);

            m_selectedTopicIdList.add(Long.valueOf(topic.getId()));
        }

        topicsAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the selection; the redraw clears every visible checkbox. Unlike a checkbox click, it
     * does not switch the toggle on.
     */
    protected void clearAll() {
        m_selectedTopicIdList.clear();

        ListView lv = (ListView) getView().findViewById(R.id.topicslist);

        TopicsAdapter arrayAdapter = ((TopicsAdapter) lv.getAdapter());

        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Writes under the same key that onCreateView reads from savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        long[] ids = new long[m_selectedTopicIdList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = m_selectedTopicIdList.get(i).longValue();
        }
        outState.putLongArray(SELECTED_KEY, ids);
    }

    /**
     * Reports on every pause, not only on dismiss, and reads the view before super.onPause runs.
     */
    @Override
    public void onPause() {
        ToggleButton enableToggleButton = (ToggleButton) getView().findViewById(R.id.enableTopicsSelection);

        boolean enabled = enableToggleButton.isChecked();

        FragmentActivity activity = getActivity();
        if (activity instanceof SelectTopicsDialogListener) {
            ((SelectTopicsDialogListener) activity).onSelectTopicsDialogCompleted(enabled, m_selectedTopicIdList);
        }

        super.onPause();
    }

}
