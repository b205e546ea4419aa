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

public class SelectLimitedTopicsDialogFragment extends DialogFragment {

    private static final String DISPLAYABLE_KEY = "displayable";
	private static final String SELECTED_KEY = "selected";
    private static final String ENABLED_KEY = "enabled";

    protected Set<Long> m_selectedTopicIdSet = new HashSet<Long>();
    

    /**
     * A callback interface that activities hosting this dialog must implement.
     */
    public interface SelectTopicsDialogListener {	
	public void onSelectTopicsDialogCompleted(boolean changed, List<Long> selectedTopicIds);
    };


    /**
     * newInstance: Creates a new instance of the SelectLimitedTopicsDialogFragment
     * @param enabled
     * @param selectedTopicIdList
     * @param displayableTopicsList 
     * @return
     */
    public static SelectLimitedTopicsDialogFragment newInstance(boolean enabled, 
	    					  List<Long> selectedTopicIdList, 
	    					  List<Long> displayableTopicsList) {
    	SelectLimitedTopicsDialogFragment f = new SelectLimitedTopicsDialogFragment();
        f.setStyle(DialogFragment.STYLE_NO_TITLE,0);

        // Supply list of topics and enabled flag as arguments.
        Bundle args = new Bundle();

        // Pass a list of selected values as an array of longs
        long[] selectedIdArray = new long[selectedTopicIdList.size()];
        
        for (int i=0; i <   selectedIdArray.length; i++) {
	   selectedIdArray[i] = selectedTopicIdList.get(i);
        }
        
        // Pass a list of displayable values as an array of longs
        long[] displayableIdArray = new long[displayableTopicsList.size()];
        
        for (int i=0; i <   displayableIdArray.length; i++) {
        	displayableIdArray[i] = displayableTopicsList.get(i);
        }
        
        args.putLongArray(SELECTED_KEY, selectedIdArray);
        args.putLongArray(DISPLAYABLE_KEY, displayableIdArray);
        
        args.putBoolean(ENABLED_KEY, enabled);
        f.setArguments(args);

        return f;
    }


    /**
     * Create the view for this fragment, using the arguments given to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_chart_topics_fragment, container, false);

        // Get the currently selected topics from the arguments
        m_selectedTopicIdSet.clear();

        if (getArguments() != null) {
	    long[] idArray  = getArguments().getLongArray(SELECTED_KEY);

	    if (idArray != null) {
	    	for (long id : idArray) {
	    		// The selection is kept in a set, so duplicate ids from the caller collapse to
	    		// one.
	    		m_selectedTopicIdSet.add(id);
	    	}
	    }
        }

        // Need to be able to get all the topics in the DB.
        WhenDidIApplication app = (WhenDidIApplication) getActivity().getApplication();
        WhenDidIDatabaseAdapter dbAdapter = app.getDBAdapter();
        
        TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(dbAdapter);
        Map<Long, Topic> allTopicsMap = topicsStorageUtils.fetchAllTopicsMap();

        // Make list of all topics to display
        List<Topic> displayableTopicsList = new ArrayList<Topic>();
        
        // getArguments() is dereferenced here without the null check used above, so the dialog
        // depends on newInstance having set arguments.
        long displayableIdArray[] = (long[]) getArguments().getLongArray(DISPLAYABLE_KEY);
        
        if (displayableIdArray != null) {
          	for (long id : displayableIdArray) {
          		// An id not present in the database yields null here, and that null goes into the
          		// list shown by the adapter.
          		Topic t = allTopicsMap.get(id);
          		displayableTopicsList.add(t);
          	}
        }
        
        Button clearButton = (Button) v.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
		SelectLimitedTopicsDialogFragment.this.clearAll();
    	    }	
        });
        
        Button setAllButton = (Button) v.findViewById(R.id.setallButton);
        setAllButton.setOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
    	    	SelectLimitedTopicsDialogFragment.this.setAll();
    	    }	
        });

        View okButton = v.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
    	    	SelectLimitedTopicsDialogFragment.this.onOK();
    	    }	
        });
        
        View cancelButton = v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
		SelectLimitedTopicsDialogFragment.this.dismiss();
    	    }	
        });
        
        // Set adapter
        ListView lv = (ListView) v.findViewById(R.id.topicslist);
        TopicsAdapter arrayAdapter = new TopicsAdapter(getActivity(), displayableTopicsList);
        lv.setAdapter(arrayAdapter);

        return v;
    }


    /**
     * setAll: Checks all topicsin the list.
     */
    protected void setAll() {

        // Clearing first means only the topics shown in the list remain selected afterwards.
        m_selectedTopicIdSet.clear();
        
        // Set all checkboxes checked
        // Get the listview
        ListView lv = (ListView) this.getView().findViewById(R.id.topicslist);
        TopicsAdapter topicsAdapter = (TopicsAdapter) lv.getAdapter();

        for(int i=0; i<topicsAdapter.getCount(); i++) {
            Topic topic = topicsAdapter.getItem(i);
            
            m_selectedTopicIdSet.add(topic.getId());
        }

        // The rows read their checked state from the set while binding, so the refresh makes the
        // checkboxes match it.
        topicsAdapter.notifyDataSetChanged();
    }

    /**
     * clearAll: Unchecks all topicsin the list
     */
    protected void clearAll() {
        
        m_selectedTopicIdSet.clear();

        // Get the listview
        ListView lv = (ListView) this.getView().findViewById(R.id.topicslist);
        TopicsAdapter arrayAdapter = (TopicsAdapter) lv.getAdapter();

        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * onOK: Called when the user clicks the OK button to confirm the selection
     */
    public void onOK()
    {

        // Get activity to callback on
        FragmentActivity activity = getActivity();

        // Notify them of new topics list, this may be smaller than when this fragment was created.
        if( activity instanceof SelectTopicsDialogListener) {
           
            List<Long> list = new ArrayList<Long>();
            
            // Convert set to list
            list.addAll(m_selectedTopicIdSet);
            
            ((SelectTopicsDialogListener) activity).onSelectTopicsDialogCompleted(true, list);
        }

        this.dismiss();
    }


    /**
     * The Adapter is a list of topics to display with a checkbox next to the topic to determine
     * whether it is selected or not. 
     */
    protected class TopicsAdapter extends ArrayAdapter<Topic> {

        private LayoutInflater m_inflater;

        public TopicsAdapter(Context context, List<Topic> topicsList) {

            super(context, R.layout.select_topics_dialog_row, topicsList);
            m_inflater = LayoutInflater.from(context);
        }

        /**
         * getView: Must be overridden here so the custom view can be used
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Topic topic = getItem(position);

            CheckBox cb = null;
            
            if(convertView == null)
            {
                convertView = m_inflater.inflate(R.layout.select_topics_dialog_row, null);

                cb = (CheckBox) convertView.findViewById(R.id.checkBox);
                // The listener is attached once per inflated row and reads the topic from the tag
                // at click time, so it stays correct when the row is reused.
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                       CheckBox cb = (CheckBox) v;
                       Topic clickedTopic = (Topic) cb.getTag();
                       
                       if (cb.isChecked()) {
                    	   m_selectedTopicIdSet.add(clickedTopic.getId());
                       }
                       else {
                    	   m_selectedTopicIdSet.remove(clickedTopic.getId());
                       }
                     }
                });
            }
            
            // A reused row skips the inflate branch, so its checkbox must be looked up here.
            if (cb == null) {
                cb = (CheckBox) convertView.findViewById(R.id.checkBox);
                
            }

            // The row may be recycled, so always tag the checkbox with this row's topic
            cb.setTag(topic);

            boolean topicChecked = isTopicChecked(topic.getId());
            // The checked state comes from the set rather than from the reused view, so scrolling
            // does not carry another topic's state into this row.
            cb.setChecked(topicChecked);

            setTextView(convertView, R.id.topic, topic.getName());

            return convertView;
        }

        /**
         * isTopicChecked: Returns true if the topic id is in the selected set
         * @param id
         * @return
         */
        private boolean isTopicChecked(long id) {
        	return m_selectedTopicIdSet.contains(id);
    
        }

        protected void setTextView(View v, int id, String text)
        {
            TextView label = (TextView) v.findViewById(id);
            label.setText(text);
        }
    }
}
