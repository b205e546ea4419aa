/*
 * Shows a title-less dialog that lists every stored topic with its name and event count. Tapping a
 * row passes that topic's id to the hosting activity, if the activity implements
 * SelectTopicsDialogListener, and then closes the dialog. Alerts and topics are read straight from
 * the application's database adapter while the view is being built. TopicsAdapter.getItemId
 * returns each topic's own id, so the click handler receives a topic id rather than a row
 * position.
 */
package com.torrino.eworldtech.whendidi.chart;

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

/*
 *	Dialog for picking a single topic.
 */
public class SelectSingleTopicsDialogFragment extends DialogFragment {

	private SelectTopicsDialogListener	m_listener;
	private String						m_temp;

	public void setListener(SelectTopicsDialogListener listener) {
		m_listener = listener;
	}

	public interface SelectTopicsDialogListener {
		void onSelectTopicsDialogCompleted(long topicId);
	}

	/**
	 * Create a new instance of the dialog without a title.
	 */
	static SelectSingleTopicsDialogFragment newInstance() {
		SelectSingleTopicsDialogFragment f = new SelectSingleTopicsDialogFragment();

		// Theme 0 keeps the default dialog theme and only removes the title. The arguments bundle
		// is left empty.
		f.setStyle(STYLE_NO_TITLE, 0);

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.select_topics_alert_fragment,
				container, false);

		WhenDidIApplication application = (WhenDidIApplication) getActivity()
				.getApplication();
		WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
		TopicsStorageUtils topicsStorage = new TopicsStorageUtils(dbAdapter);

		AlertsStorageUtils alertsStorageUtils = new AlertsStorageUtils(dbAdapter);
		List<TopicAlert> topicAlertsList = alertsStorageUtils.fetchAllAlertsList();

		// build list of topicids that have alerts already
		List<Long> alertTopicIdList = new ArrayList<Long>();
		// Each alert adds its topic id, so a topic that has several alerts appears here once per
		// alert.
		for (TopicAlert topicAlert : topicAlertsList) {
			alertTopicIdList.add(topicAlert.getTopicId());
		}

		// get all the topics
		List<Topic> allTopicsList = topicsStorage.fetchAllTopicsList();

		TopicsAdapter adapter = new TopicsAdapter(getActivity(), allTopicsList);
		ListView lv = (ListView) v.findViewById(R.id.topics_list);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view,
					final int pos, long id) {
				// id is the value from TopicsAdapter.getItemId, which is the topic's database id,
				// not pos.
				onTopicSelected(id);

			}
		});

		return v;
	}

	private void onTopicSelected(long id) {

		// The dialog is dismissed whether or not the host activity implements the listener. If it
		// does not, the selection is simply dropped.
		if (getActivity() instanceof SelectTopicsDialogListener) 
		((SelectTopicsDialogListener) getActivity())
				.onSelectTopicsDialogCompleted(id);

		dismiss();

	}

	protected class TopicsAdapter extends ArrayAdapter<Topic> {

		private LayoutInflater	m_inflater;

		public TopicsAdapter(Context context, List<Topic> topicsList) {
			super(context, R.layout.chart_topics_dropdown_view, topicsList);

			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position) {
			// Overriding getItemId makes AdapterView click callbacks report the topic id instead
			// of the row index.
			Topic topic = getItem(position);
			return topic.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Topic topic = getItem(position);
			// A recycled row is reused as it is. Only a new row is inflated, with a null parent,
			// and both text fields are then overwritten on every call.
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.chart_topics_dropdown_view, null);
			}

			setTextView(convertView, R.id.topics_row_name, topic.getName());
			// Concatenating with an empty string turns the numeric event count into display text.
			setTextView(convertView,
					R.id.topics_row_eventcount, "" + topic.getEventCount());

			return convertView;
		}

		protected void setTextView(View view, int id, String text) {
			TextView label = (TextView) view.findViewById(id);
			label.setText(text);
		}
	}

}
