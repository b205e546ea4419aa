/*
 * Dialog that lists only the topics that do not have an alert yet and reports the one the user
 * taps. When the view is created, it loads every alert and every topic through storage helpers
 * over the application's database adapter. It then filters out topics whose id already appears
 * among the alerts and shows the rest in a ListView. A tap passes the row's id, which
 * TopicsAdapter sets to the topic id, to the listener, then dismisses the dialog. The listener is
 * held in a field set by newInstance or setListener, not in the arguments bundle.
 */
package com.torrino.eworldtech.whendidi.alerts.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectAlertTopicsDialogFragment extends DialogFragment
{
	/**
	 * Receives the database id of the chosen topic.
	 */
	public interface SelectAlertTopicsDialogListener
	{
		void onSelectAlertTopicsDialogCompleted(long topic_id);
	}

	private String m_temp;
	private SelectAlertTopicsDialogListener m_listener;

	public void setListener(SelectAlertTopicsDialogListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Creates the dialog without a title bar, attaches the listener and sets an empty arguments
	 * bundle.
	 */
	static SelectAlertTopicsDialogFragment newInstance(SelectAlertTopicsDialogListener listener)
	{
		SelectAlertTopicsDialogFragment f = new SelectAlertTopicsDialogFragment();
		f.setStyle(STYLE_NO_TITLE, 0);
		f.setListener(listener);

		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.select_topics_alert_fragment, container, false);

		WhenDidIApplication application = (WhenDidIApplication)getActivity().getApplication();
		WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
		TopicsStorageUtils topicsStorage = new TopicsStorageUtils(dbAdapter);
		AlertsStorageUtils alertsStorage = new AlertsStorageUtils(dbAdapter);

		List<TopicAlert> topicAlertsList = alertsStorage.fetchAllAlertsList();
		// Topic ids that already have an alert. contains() on this list is a linear search, so the
		// filtering below takes time in proportion to topics times alerts.
		List<Long> alertTopicIdList = new java.util.ArrayList<Long>();
		for(TopicAlert alert : topicAlertsList)
		{
			alertTopicIdList.add(alert.getTopicId());
		}

		//Get only the topics without alerts
		List<Topic> allTopicsList = topicsStorage.fetchAllTopicsList();
		List<Topic> noAlertsTopicsList = new java.util.ArrayList<Topic>();
		for(Topic topic : allTopicsList)
		{
			Long id = topic.getId();
			// contains compares the boxed ids with equals. For example, if topic 7 has an alert,
			// its Long 7 is in the list and topic 7 is left out.
			if(!alertTopicIdList.contains(id))
			{
				noAlertsTopicsList.add(topic);
			}
		}

		// false turns off alternate row colouring for this list.
		TopicsAdapter adapter = new TopicsAdapter(getActivity(), noAlertsTopicsList, false);
		ListView lv = (ListView)view.findViewById(R.id.topics_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
			{
				// id is the value from TopicsAdapter.getItemId, which is the topic's id and not
				// the row position.
				onTopicSelected(id);
			}
		});

		return view;
	}

	/**
	 * The listener is optional; the dialog closes whether or not anyone was notified.
	 */
	private void onTopicSelected(long id)
	{
		//notify the listener that the topic has been selected
		if(m_listener != null)
		{
			m_listener.onSelectAlertTopicsDialogCompleted(id);
		}

		//close the dialog
		dismiss();
	}

	/**
	 * Maps topics onto the platform's single-text row layout. Alternate row colouring is on by
	 * default and can be turned off through the three-argument constructor.
	 */
	protected class TopicsAdapter extends ArrayAdapter<Topic>
	{
		private LayoutInflater		m_inflater;
		private boolean m_colorAlternateRows = true;

		public TopicsAdapter(Context context, List<Topic> topicsList)
		{
			super(context, android.R.layout.simple_list_item_1, topicsList);
			m_inflater = LayoutInflater.from(context);
		}

		public TopicsAdapter(Context context, List<Topic> topicsList, boolean colorAlternateRows)
		{
			super(context, android.R.layout.simple_list_item_1, topicsList);
			m_colorAlternateRows = colorAlternateRows;
			m_inflater = LayoutInflater.from(context);
		}

		/**
		 * Overridden so that item-click callbacks receive the topic id as their id argument.
		 */
		public long getItemId(int position)
		{
			Topic topic = getItem(position);
			return topic.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Topic topic = getItem(position);

			//get the view to use - creating one if necessary
			if(convertView == null)
			{
				convertView = m_inflater.inflate(android.R.layout.simple_list_item_1, null);
			}

			//populate the name
			setTextView(convertView, android.R.id.text1, topic.getName());

			//colorize the background using alternate colors
            if(m_colorAlternateRows)
            {
                // Even positions get row_background and odd ones row_alt_background. For example,
                // rows 0 and 2 share one colour and row 1 gets the other. When colouring is off, a
                // recycled view keeps whatever background it already had.
                if(position % 2 == 0)
                {
                    int color = getResources().getColor(R.color.row_background);
                    convertView.setBackgroundColor(color);
                }
                else
                {
                    int color = getResources().getColor(R.color.row_alt_background);
                    convertView.setBackgroundColor(color);
                }
            }

			return convertView;
		}

		protected void setTextView(View view, int id, String text)
		{
			TextView label = (TextView)view.findViewById(id);
			label.setText(text);
		}
	}

}
