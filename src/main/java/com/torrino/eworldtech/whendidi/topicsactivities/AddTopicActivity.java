package com.torrino.eworldtech.whendidi.topicsactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ChangeWatcher;
import com.torrino.eworldtech.whendidi.utils.TextChangeWatcher;

/**
 * Add a new topic to the list.
 * 
 */
public class AddTopicActivity extends BaseTopicActivity implements AdapterView.OnItemSelectedListener {

	//Current topic type, e.g. COUNTER
	private TopicType m_currentTopicType;
	
	// Topic type spinner
	private Spinner m_topicTypeSpinner;

	//Change watcher to record topic type changes
	private ChangeWatcher m_typeChangeWatcher = new ChangeWatcher();
	
	//Change watcher for name edits
	private TextChangeWatcher m_nameTextChangeWatcher;
	
	//Change watcher for description edits
	private TextChangeWatcher m_descriptionTextChangeWatcher;
	
	/**
	 * Adds a single always-visible confirm item; its id 1101 must match the check in
	 * onOptionsItemSelected or the add action is never reached.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem add = menu.add(0, ActivityConstants.CONFIRM, 0, "Confirm");
		add.setIcon(R.drawable.ic_action_tick);
		MenuItemCompat.setShowAsAction(add, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtopic);

		//Default topic type is counter
		m_currentTopicType = TopicType.COUNTER;
		
        // Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> topicTypesadapter = ArrayAdapter.createFromResource(this,
		        R.array.scalartypes, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		topicTypesadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		m_topicTypeSpinner = (Spinner) findViewById(R.id.topicstype);
		m_topicTypeSpinner.setAdapter(topicTypesadapter);
		m_topicTypeSpinner.setOnItemSelectedListener(this);
		// Selecting the default type's position means the onItemSelected fired after layout
		// keeps the COUNTER default and reruns processTopicTypeChange.
		m_topicTypeSpinner.setSelection(m_currentTopicType.getDbValue());

		//Create measurement spinner
		createMeasurementSpinner(null);
		
		//Build the screen according to the default topic type
		processTopicTypeChange();
		
		//Set home button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Get the text views
		TextView nameTextView = (TextView)findViewById(R.id.topicname);
		// Each watcher wraps its own view so onBackPressed can tell whether the name or
		// description was edited.
		m_nameTextChangeWatcher = new TextChangeWatcher(nameTextView);
		nameTextView.addTextChangedListener(m_nameTextChangeWatcher);
		
		TextView descTextView = (TextView)findViewById(R.id.topicdescription);
		m_descriptionTextChangeWatcher = new TextChangeWatcher(descTextView);
		descTextView.addTextChangedListener(m_descriptionTextChangeWatcher);
    }
	
	/**
	 * Handle the confirm and home menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		// Same id as the confirm item added in onCreateOptionsMenu.
		if (item.getItemId() == ActivityConstants.CONFIRM) {
        	onAdd();
        }
        else if (item.getItemId() == android.R.id.home) {
        	onBackPressed();
        }
        else {
        	// Unhandled items return false so the framework can pass them to other handlers.
        	processed = false;
        }
        return processed;
	}

    /**
     * When the add button is clicked.
     */
    public void onAdd() {

    	//Create a new topic
    	Topic topic = new Topic();

		//Get the topic name
		TextView editName = (TextView) findViewById(R.id.topicname);
		CharSequence name = editName.getText();
		// Only a zero-length name is rejected; a name of spaces passes this check and is then
		// trimmed to an empty string below.
		if (name.length() == 0) {
			Toast.makeText(this, R.string.name_cannot_be_empty, Toast.LENGTH_LONG).show();
			return;
		}
		topic.setName(name.toString().trim());
		
		//Read the topic description
		TextView editDescription = (TextView) findViewById(R.id.topicdescription);
		CharSequence description = editDescription.getText();
		// The description is stored untrimmed and may be empty.
		topic.setDescription(description.toString());
    
		//Read the topic type
		topic.setTopicType(m_currentTopicType);

		//Set the measurement id
		if (topic.getTopicType() == TopicType.COUNTER || topic.getTopicType() == TopicType.PRICE) {
			// Counter and price topics have no measurement, so -1 marks that none applies; this
			// set of types matches the one that hides the spinner in processTopicTypeChange.
			topic.setMeasurementId(-1L);
		}
		else {
			//Read the measurement
			long measurementId = getMeasurementSpinner().getSelectedItemId();
			topic.setMeasurementId(measurementId);
		}

		// Create a new topic
		TopicsStorageUtils storage = getTopicsStorageUtils();
		storage.addTopic(topic);
		
		//Report to user
		Toast.makeText(this, "Successfully added topic " + topic.getName(), Toast.LENGTH_SHORT).show();
		
		//Go back to topics screen
		Intent in = new Intent();
		// Result code 1 tells the caller a topic was added; the returned intent carries no extras.
		setResult(1, in);
		finish();
    }
	
	/**
     * Upon selecting a topic type.
     */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
		//Get the type from the spinner position
		if (parent.getId() == R.id.topicstype) {
			// The spinner position is used directly as the type value, so the scalartypes array
			// order must match TopicType.fromValue; an unknown position leaves the current type
			// unchanged.
			TopicType eventType = TopicType.fromValue(pos);
			if (eventType != null) {
				m_currentTopicType = eventType;
			}
			processTopicTypeChange();
		}
	}

	/**
	 * Go back to main screen if user pressed back.
	 */
	@Override
	public void onBackPressed() {
		// The type watcher counts as a change only when the type differs from COUNTER, so going
		// back to COUNTER clears it.
		super.checkBackButtonPress(this, m_nameTextChangeWatcher, m_descriptionTextChangeWatcher,
				m_typeChangeWatcher);
	}
	
	/**
	 * When the event type has been changed, rearrange screen to show relevant controls. 
	 */
	private void processTopicTypeChange() {
		
		// Show hide fields in screen depending on selected scalar type,
		// e.g. if a counter is selected, there is no measurement.
		int visibility;
		// Keep this set of types in sync with the measurement id rule in onAdd.
		if (m_currentTopicType == TopicType.COUNTER || m_currentTopicType == TopicType.PRICE) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}

		// Record whether type changed from default (counter).
		boolean hasChanged;
		// COUNTER is the starting type, so any other type counts as an unsaved change.
		if (m_currentTopicType != TopicType.COUNTER) {
			hasChanged = true;
		}
		else {
			hasChanged = false;
		}
		m_typeChangeWatcher.setHasChanged(hasChanged);

		getMeasurementSpinner().setVisibility(visibility);
		View measLabel = findViewById(R.id.measurements_label);
		measLabel.setVisibility(visibility);
		measLabel = findViewById(R.id.measurements_label_line);
		measLabel.setVisibility(visibility);

		//Update message for the topic type selection
		TextView helpText = (TextView)findViewById(R.id.topic_type_help);
		// A type with no case here keeps the previous help text.
		switch(m_currentTopicType) {
		case COUNTER:
			helpText.setText(R.string.topic_counter_help);
			break;
		case QUANTITY:
			helpText.setText(R.string.topic_quantity_help);
			break;
		case PRICE:
			helpText.setText(R.string.topic_price_help);
			break;
		case PRICE_AND_QUANTITY:
			helpText.setText(R.string.topic_quantity_price_help);
			break;
		}
	}

	/**
	 * On nothing selected. 
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
    /**
     * Runs after onCreate, so the restored type overrides the default but the screen is not
     * rebuilt from it here.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		//Read saved values
		int topicTypeInt = savedInstanceState.getInt("topictype");

		// set the scalar type
		TopicType topicType = TopicType.fromValue(topicTypeInt);
		if (topicType != null) {
			m_currentTopicType = topicType;
		} else {
			// An unknown stored value falls back to the default type.
			m_currentTopicType = TopicType.COUNTER;
		}
	}

	/**
	 * Save activity state.
	 */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as the database value and read back through fromValue in onRestoreInstanceState.
		outState.putInt("topictype", m_currentTopicType.getDbValue());
	}
}
