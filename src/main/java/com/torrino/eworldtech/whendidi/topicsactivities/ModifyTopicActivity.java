/*
 * Lets the user edit an existing topic's name, description, measurement and archived flag.
 * onCreate loads the topic by the "topicid" extra and builds a measurement spinner filtered by the
 * topic's current measurement. It then attaches change watchers seeded with the stored values and
 * fills the views. The confirm item runs onModify, which copies the views back into m_topic, saves
 * it, notifies the widget and finishes. Back and home instead pass the watchers to
 * checkBackButtonPress in the base class. onRestoreInstanceState re-fetches m_topic from the id
 * kept by onSaveInstanceState.
 */
package com.torrino.eworldtech.whendidi.topicsactivities;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.LongNumberChangeWatcher;
import com.torrino.eworldtech.whendidi.utils.TextChangeWatcher;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

public class ModifyTopicActivity extends BaseTopicActivity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * The topic being edited; null when no stored topic has the requested id, in which case
	 * onBackPressed falls straight through to the default behaviour.
	 */
	private Topic m_topic;
	/**
	 * Each watcher starts from the topic's stored value and is later compared with the current
	 * value when back is pressed.
	 */
	private TextChangeWatcher m_nameTextChangeWatcher;
	private TextChangeWatcher m_descriptionTextChangeWatcher;
	private LongNumberChangeWatcher m_measurementIdChangeWatcher;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The id ActivityConstants.CONFIRM is what onOptionsItemSelected matches to run onModify.
		MenuItem item = menu.add(0, ActivityConstants.CONFIRM, 0, "Confirm");
		item.setIcon(R.drawable.ic_action_tick);
		MenuItemCompat.setShowAsAction(item,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the required topic id from the bundle
		Bundle extras = getIntent().getExtras();
		// getExtras() is used without a check, so the launching intent must carry extras; if the
		// "topicid" key is absent getLong yields 0.
		long topicId = extras.getLong("topicid");

		// Create the layout for modifying the topic
		setContentView(R.layout.modifytopic);

		m_topic = getTopicsStorageUtils().fetchTopicById(topicId);

		// With no topic the watchers stay null, so onModify would fail on this screen.
		if (m_topic == null) {
			Logger.logError("ModifyTopicActivity.onCreate() cannot find topic for id ["
					+ topicId + "]");
		} else {
			// Resets the base class's selection to -1, the same value onModify stores for topics
			// with no measurement, so only a found measurement gets preselected.
			setMeasurementId(-1);
			// Initialise the spinner
			String filter = null;
			long measurementId = m_topic.getMeasurementId();
			// A negative id means no measurement is set. Otherwise the filter follows its type:
			// default gives "type = 0", and a duration type with category mask 4 gives "type & 4
			// != 0". Any other type leaves the filter null, so every measurement is listed.
			if (measurementId >= 0) {
				Measurement measurement = getMeasurementStorageUtils()
						.fetchById(measurementId);
				if (measurement != null) {
					MeasurementType mt = measurement.getMeasurementType();
					if (mt.isDefault()) {
						filter = "type = 0";
					} else if (mt.isDuration()) {
						// Only display time based measurements for filtering
						filter = "type & " + mt.getCategoryMask() + " != 0";
					}
					createMeasurementSpinner(filter);

					// Preselect the topic's current measurement
					setMeasurementId(measurementId);
				} else {
					// The stored id names a measurement that no longer exists, so only type 0
					// measurements are offered and nothing is preselected.
					filter = "type = 0";
					createMeasurementSpinner(filter);
				}
			}
			else
			{
				//No measurement already logged , so allow selection from all available measurements
				filter = null;
				createMeasurementSpinner(filter);
			}

			// The label follows the switch whenever its state changes, including the change made
			// by populateView's setChecked.
			SwitchCompat switchBox = (SwitchCompat) findViewById(R.id.switch_topic_archive);
			switchBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							ModifyTopicActivity.this.onArchiveChange(isChecked);

						}
					});

			// Watch for any changes in the fields
			m_measurementIdChangeWatcher = new LongNumberChangeWatcher(
					measurementId);

			TextView nameTextView = (TextView) findViewById(R.id.topicname);
			// The name watcher's baseline is the stored name, not the trimmed text that onModify
			// later compares.
			m_nameTextChangeWatcher = new TextChangeWatcher(m_topic.getName());
			nameTextView.addTextChangedListener(m_nameTextChangeWatcher);

			TextView descriptionTextView = (TextView) findViewById(R.id.topicdescription);
			m_descriptionTextChangeWatcher = new TextChangeWatcher(
					m_topic.getDescription());
			descriptionTextView
					.addTextChangedListener(m_descriptionTextChangeWatcher);

			// Up is routed by onOptionsItemSelected to onBackPressed, so it gets the same
			// unsaved-change check as back.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// Filled once, here, before any saved view state is restored, so restored edits take
			// precedence and edits survive the screen returning.
			populateView();
		}
	}

	private void onArchiveChange(boolean checked) {
		TextView tv = (TextView) findViewById(R.id.archive_topic_label);
		if (checked) {
			tv.setText("No longer displayed");
		} else {
			tv.setText("Always display");
		}
	}

	private void populateView() {
		if (m_topic != null) {
			TextView topicName = (TextView) findViewById(R.id.topicname);
			topicName.setText(m_topic.getName());
			TextView topicDescription = (TextView) findViewById(R.id.topicdescription);
			topicDescription.setText(m_topic.getDescription());

			// Hide measurements for counter and price topics
			int visibility = View.VISIBLE;
			// These are the same two types that onModify forces to measurement -1.
			if (m_topic.getTopicType() == TopicType.COUNTER
					|| m_topic.getTopicType() == TopicType.PRICE) {
				visibility = View.GONE;
			}
			getMeasurementSpinner().setVisibility(visibility);
			View v = findViewById(R.id.measurements_label);
			v.setVisibility(visibility);

			SwitchCompat switchBox = (SwitchCompat) findViewById(R.id.switch_topic_archive);
			switchBox.setChecked(m_topic.isArchived());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// If m_topic was null at save time no id was stored; getLong then returns 0, and the fetch
		// runs with that id.
		long topicId = savedInstanceState.getLong("topicid");
		m_topic = getTopicsStorageUtils().fetchTopicById(topicId);
	}

	@Override
	public void onBackPressed() {
		if (m_topic == null) {
			super.onBackPressed();
			return;
		}
		// Interrogate the measurement selection
		if (m_topic.getTopicType() == TopicType.QUANTITY
				|| m_topic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {

			// Only quantity topics feed the spinner selection into the measurement watcher; for
			// other types it keeps its initial state.
			long measurementId = getMeasurementSpinner().getSelectedItemId();
			m_measurementIdChangeWatcher.compareValue(measurementId);
		}
		super.checkBackButtonPress(this, m_nameTextChangeWatcher,
				m_descriptionTextChangeWatcher, m_measurementIdChangeWatcher);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (m_topic != null) {
			outState.putLong("topicid", m_topic.getId());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items return false without calling super.
		boolean consumed = false;
		if (item.getItemId() == ActivityConstants.CONFIRM) {
			consumed = true;
			onModify();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			consumed = true;
		}

		return consumed;
	}

	public void onModify() {

		// Get the required measurements
		TextView nameTextView = (TextView) findViewById(R.id.topicname);
		CharSequence enteredName = nameTextView.getText();
		// The name is trimmed, and a blank entry leaves the stored name unchanged.
		String name = enteredName.toString().trim();
		String currentName = m_topic.getName();
		if (name != null && name.length() > 0) {
			// Favourite descriptions are renamed before setName, so renameDescriptions still
			// receives the topic with its old name: renaming "Run" to "Jog" passes a topic named
			// "Run" plus "Jog".
			if (!currentName.equals(name))
			{
				getFavouritesStorageUtils().renameDescriptions(m_topic, name);
				m_topic.setName(name);
			}
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.topicdescription);
		CharSequence enteredDescription = descriptionTextView.getText();
		// Unlike the name, the description is stored untrimmed and may be empty.
		m_topic.setDescription(enteredDescription.toString());

		if (m_topic.getTopicType() == TopicType.COUNTER
				|| m_topic.getTopicType() == TopicType.PRICE) {
			// No measurement applicable
			m_topic.setMeasurementId(-1L);

		} else {
			// getSelectedItemId returns AdapterView.INVALID_ROW_ID when nothing is selected, and
			// that value is then stored as is.
			long measurementId = getMeasurementSpinner().getSelectedItemId();
			m_topic.setMeasurementId(measurementId);
		}

		SwitchCompat switchBox = (SwitchCompat) findViewById(R.id.switch_topic_archive);
		m_topic.setIsArchived(switchBox.isChecked());

		TopicsStorageUtils tsu = getTopicsStorageUtils();
		tsu.updateTopic(m_topic);

		// The broadcast comes after updateTopic so the widget reads the saved values.
		MainWidgetProvider.broadCastUpdate(getApplicationContext(),
				m_topic.getId());

		// Display message
		String message = String.format("Successfully updated topic %s",
				m_topic.getName());
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

		// finish() closes directly and skips onBackPressed, so no unsaved-change check runs after
		// a save.
		finish();
	}
}
