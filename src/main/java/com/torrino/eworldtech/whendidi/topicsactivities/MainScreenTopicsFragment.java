package com.torrino.eworldtech.whendidi.topicsactivities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.StorageHelper;
import com.torrino.eworldtech.whendidi.view.ListViewScrollBottomBarOnlyListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen topics list.
 * 
 */
public class MainScreenTopicsFragment extends TopicsFragment {
	
	/** 
	 * Bottom bar maker for list view.
	 */
	private ListViewScrollBottomBarOnlyListener m_listViewScrollListener;
	
	/* *********************************************************
	 * Initialisation
	 ***********************************************************/
	
	@Override
	protected void setListViewListeners(View view) {

		// Set up our own list view listeners.
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		// Single choice mode allows at most one row to be highlighted at a time.
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemLongClickListener(this);
	}

	@Override
	protected void setListViewScrollListener() {

		//Get the list view
		ListView lv = getListView();
		
		//Set the list view scroll listener to handle selected text label.
		View bottomBarView = getView().findViewById(R.id.bottom_bar);
		// The bottom bar is in only some layouts; without it no scroll listener is installed and
		// showHideBottomBar skips its updates.
		if (bottomBarView != null) {
			m_listViewScrollListener = new ListViewScrollBottomBarOnlyListener(lv, bottomBarView);
			lv.setOnScrollListener(m_listViewScrollListener);
		}
	}
	
	@Override
	protected boolean fetchArchived() {
		// The main screen lists only topics that are not archived.
		return false;
	}

	@Override
	protected void resetList(TopicsSortOrder sortOrder, boolean forceReload) {
		
		// The bottom bar is refreshed after the base reload so it matches the current search
		// state.
		super.resetList(sortOrder, forceReload);
		
		//Show hide the search bottom bar
		showHideBottomBar();
	}

    
    /**
     * Hide show the bottom bar.
     */
    public void showHideBottomBar() {

		//Set the list view scroll listener to handle search string label.
		View bottomView = getView().findViewById(R.id.bottom_bar);
		if (bottomView != null) {
			
			//If we are in search mode, show the search label.
			if (m_searchEnabled) {

				// Make sure bottom bar button will be hidden.
				if (m_listViewScrollListener != null) {
					// True holds the bar state fixed while a search filter is active, so the
					// filter label stays in view.
					m_listViewScrollListener.setBottomBarState(true);
				}
			
				//Set the search string descriptor.
				String searchSymbol = "Filtered by '" + m_searchPattern + "'";
				// Assumes any layout with a bottom bar also contains search_text.
				TextView searchTextView = (TextView) getView().findViewById(R.id.search_text);
				searchTextView.setText(searchSymbol);
			}
			else {
				//Show bottom bar button when list scrolls.
				if (m_listViewScrollListener != null) {
					m_listViewScrollListener.setBottomBarState(false);
				}
			}
		}
    }

    /**
     * Padding size for right and left of list item.
     * @return The padding size.
     */
    @Override
    protected int getPaddingSize() {

    	//No padding required for main screen
    	return 0;
    }

	@Override
	protected void setListAdapter(List<Topic> topicsList) {

		// The last event and measurement are fetched for every topic before the adapter is built,
		// so the cost grows with the number of topics, two lookups each.
		EventsStorageUtils eventsStorageUtils = StorageHelper.getEventsStorageUtils(getActivity());
		MeasurementStorageUtils measurementStorageUtils = StorageHelper.getMeasurementStorageUtils(getActivity());
		WhenDidIApplication app = (WhenDidIApplication)getActivity().getApplication();
		boolean useMonthsDaysAgoForCategories = app.getPreferences().useMonthsDaysAgoForCategories();
		List<TopicInfo> topicInfoList = new ArrayList<MainScreenTopicsFragment.TopicInfo>();
		for (Topic topic : topicsList) {
			TopicInfo ti = new TopicInfo();
			ti.topic = topic;
			ti.lastEvent = eventsStorageUtils.lastTopicEvent(topic.getId());
			ti.measurement = measurementStorageUtils.fetchByTopic(topic);
			topicInfoList.add(ti);
		}
    	// The data is loaded even when the fragment has no view yet; in that case it is thrown
    	// away and no adapter is set.
    	if (getView() != null) {
    		
    		ListView lv = getListView();

        	MainScreenTopicsListAdapter mAdapter = new MainScreenTopicsListAdapter(getActivity(), 
    				R.layout.mainscreen_topicslist_row, topicInfoList, useMonthsDaysAgoForCategories);

    		// Set the list adapter for the list view
    		lv.setAdapter(mAdapter);
    	}
	}
	
	@Override
	protected int fragmentLayoutId() {
		return R.layout.mainscreen_topic_fragment;
	}
	

	/**
	 * A topic with its last event information.
	 */
	protected class TopicInfo {
		
		//The topic record
		Topic topic;
		
		//The last event.
		Event lastEvent;
		
		//The measurement associated with the topic.
		Measurement measurement;
	}
	
	/**
	 * Custom adapter for list view data. First use computed last event text, not string
	 * in database (value may be stale).
	 * 
	 */
	protected class MainScreenTopicsListAdapter extends ArrayAdapter<TopicInfo> {

		// Text views in row.
		private final int m_textViewResourceId;

		// Row layout inflator.
		private final LayoutInflater m_inflater;
		
		//Whether to use number of days ago if less than a month
		private final boolean m_useMonthsDaysAgoForCategories;

		/**
		 * Array of topic information, each with its last event.
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param topicInfoList
		 * @param useMonthsDaysAgoForCategories If true, show number of days ago for dates less than one month ago
		 */
		public MainScreenTopicsListAdapter(Context context, int textViewResourceId, 
				List<TopicInfo> topicInfoList, boolean useMonthsDaysAgoForCategories) {
			
			super(context, textViewResourceId, topicInfoList);
			m_textViewResourceId = textViewResourceId;
			m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_useMonthsDaysAgoForCategories = useMonthsDaysAgoForCategories;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			// Set up row layout.
			View row = convertView;
			// Reuses a recycled row when one is offered, so every field below must be set on every
			// call or stale values from another topic show.
			if (row == null) {
				row = m_inflater.inflate(m_textViewResourceId, parent, false);
			}

			//Get the topic information
			TopicInfo topicInfo = getItem(position);			
			Topic topic = topicInfo.topic;
			
			// Set the TextViews with the topics data
			setTextView(row, R.id.topics_row_name, topic.getName());
			setTextView(row, R.id.topics_row_description, topic.getDescription());
			setTextView(row, R.id.topics_row_eventcount, "" + topic.getEventCount());

			//Update last event fields, if there is one
			if (topicInfo.lastEvent != null) {

				//Update the number of days ago text
				updateDaysAgoText(row, topicInfo.lastEvent, m_useMonthsDaysAgoForCategories);
				
				//Update the last event text
				updateLastEventText(row, topic, topicInfo.measurement, topicInfo.lastEvent);
			}
			else {
				// Resets every last-event field so a recycled row does not keep another topic's
				// event.
				DisplayUtils.setVisibility(row, R.id.days_ago, true);
				DisplayUtils.setVisibility(row, R.id.days_ago_small, false);
				setTextView(row, R.id.days_ago, "-");
				setTextView(row, R.id.days_ago_label, "");
				setTextView(row, R.id.last_event_row1, "No Events");
				setTextView(row, R.id.last_event_row2, "");
			}
			
			// Tag the buttons with the topic primary key id
			setTopicTag(row, R.id.eventsButton, topic.getId());
			setTopicTag(row, R.id.statsButton, topic.getId());
			setTopicTag(row, R.id.chartsButton, topic.getId());
			setTopicTag(row, R.id.add, topic.getId());

			// Show hide right columns depending on sort order
			hideShowSortColumns(row);
			return row;
		}
		
		/**
		 * Landscape rows contain total_events_layout_land and show both columns, so they are left
		 * untouched.
		 */
		private void hideShowSortColumns(View row) {

			//Only hide show the column for portrait display
			if (!DisplayUtils.hasView(row, R.id.total_events_layout_land)) {
				// When sorting by event count, the count column replaces the days-ago column.
				if (m_sortOrder == TopicsSortOrder.EVENTS_ASCENDING || 
						m_sortOrder == TopicsSortOrder.EVENTS_DESCENDING) {
					DisplayUtils.setVisibility(row, R.id.days_ago_layout, false);
					DisplayUtils.setVisibility(row, R.id.total_events_layout, true);
				}
				else {
					DisplayUtils.setVisibility(row, R.id.days_ago_layout, true);
					DisplayUtils.setVisibility(row, R.id.total_events_layout, false);				
				}
			}
		}

		/**
		 * Set topic primary key id on given control.
		 * @param parent
		 * @param resId Resource id of control.
		 * @param topicId Primary key of topic.
		 */
		protected void setTopicTag(View parent, int resId, long topicId) {
			
			//Tag the control with the topic primary key id
			View v = parent.findViewById(resId);
			// Rows without this control are skipped, so layouts can leave out any of the buttons.
			if (v != null) {
				v.setTag(topicId);
			}
		}
		
		/**
		 * The computation of the last event is heavy, so create a text view that shows a
		 * user-friendly last event version. If the database string is used, values may not
		 * be computed dynamically, e.g. the number of days ago would be the same despite days
		 * passing.
		 * 
		 * @param row
		 * @param topic
		 * @param measurement
		 * @param lastEvent
		 */
		private void updateLastEventText(View row, Topic topic, Measurement measurement, Event lastEvent) {
			
			//Get the text views
			TextView textv1 = (TextView)row.findViewById(R.id.last_event_row1);
			TextView textv2 = (TextView)row.findViewById(R.id.last_event_row2);
			
			//Compute the text description
			String dateText = ConversionUtils.formatMediumDateWithDOW(lastEvent.getTimeMs());
			// Price comes first with a trailing space, then the quantity, e.g. a price followed by
			// a quantity; a topic with neither gives an empty string.
			String valueText = "";
			if (topic.hasPrice()) {
				valueText += ConversionUtils.formatPrice(lastEvent.getPrice()) + " ";
			}
			if (topic.hasQuantity()) {
				valueText += MeasurementConverter.forDisplay(measurement, lastEvent.getQuantity());
			}
			
			//Update depending on whether there is 1 or 2 lines of text
			if (textv1 != null && textv2 != null) {
				textv1.setText(dateText);
				textv2.setText(valueText);
			}
			else if (textv1 != null && textv2 == null) {
				textv1.setText(dateText + " " + valueText);
			}
		}
	}
}
