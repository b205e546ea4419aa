/*
 * Edits a stored favourite inside an Android support fragment. It loads the favourite by id from
 * saved state or the fragment arguments and shows its description. For ADD_EVENT_TOPIC favourites
 * it also shows quantity, price, note and optional time fields, prefilled from the favourite's
 * JSON text parameter. onCreateView fetches the favourite and wires the listeners, then onResume
 * creates the storage helpers and fills the fields once. The confirm menu item runs onModify,
 * which writes the visible values back as JSON, updates the favourite and finishes the activity,
 * while m_eventDateTime is shared by the time picker, the display and the save step.
 */
package com.torrino.eworldtech.whendidi.favourites;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.util.Calendar;

import org.json.JSONObject;

public class ModifyFavouriteFragment extends Fragment
{
	private TopicsStorageUtils					m_topicStorageUtils;
	private MeasurementStorageUtils				m_measurementStorageUtils;
	private FavouritesStorageUtils				m_favouritesStorageUtils;
	/**
	 * Set in updateFields from the topic's measurement id and used to format the quantity for
	 * input and to convert it back in onModify; it stays null for other favourite types, whose
	 * quantity field is hidden, so onModify never reads it.
	 */
	private Measurement							m_measurement;
	private Favourite							m_favourite;
	/**
	 * Starts as the current date and time, is replaced by the stored "time" when that is positive,
	 * and has its hour and minute changed by the picker; onModify reads it only while the time
	 * checkbox is checked.
	 */
	protected Calendar							m_eventDateTime;
	private TextView							m_descriptionText;
	/**
	 * Reset in every onCreateView so a new view is filled on the next onResume, and then set so
	 * later resumes don't overwrite what the user has typed.
	 */
	private boolean								m_fieldsFilled;

	/**
	 * Item id given to the confirm action and matched again in onOptionsItemSelected.
	 */
	static final int MENU_MODIFY =	1101;


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu,inflater);

		// Group 0 and order 0; the item is forced into the action bar rather than the overflow
		// menu.
		MenuItem item = menu.add(0, MENU_MODIFY,0,"Confirm" )
		.setIcon(R.drawable.ic_action_tick);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never invoked and no confirm
		// item appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.modify_favourite_fragment, container, false);
		m_fieldsFilled = false;
		long favouriteId;
		// Saved state takes priority because onSaveInstanceState stores the id of the favourite
		// already loaded.
		if (savedInstanceState != null)
		{
			/*
			 * This should restore the value after a screen rotate.
			 */
			favouriteId = savedInstanceState.getLong("favouriteId");
		}
		else
		{
			Bundle extras = getArguments();
			favouriteId = extras.getLong ("favouriteId");
		}
		// A negative id ends the activity without fetching, so m_favourite stays null and onResume
		// skips updateFields.
		if (favouriteId < 0)
		{
			//Its not valid so throw it away.
			getActivity().finish();
		}
		else
		{
			WhenDidIApplication application = (WhenDidIApplication) getActivity().getApplication();
			WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
			FavouritesStorageUtils storageUtils = new FavouritesStorageUtils(dbAdapter);
			m_favourite = storageUtils.fetchById(favouriteId);

			//Setup the change time button..
			View chgbtnView = rootView.findViewById(R.id.evt_time_edit);
			chgbtnView.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					onChangeTime(view);
				}

			});

			CheckBox cbox = (CheckBox) rootView.findViewById(R.id.evt_time_enable);
			cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					onTimeEnableChange(isChecked);
				}
			});

			m_descriptionText = (TextView) rootView.findViewById(R.id.description_edit);
			m_descriptionText.setText(m_favourite.getDescription());

			// Default time offered by the picker when the favourite has no usable stored time.
			m_eventDateTime = Calendar.getInstance();
		}
		return rootView;
	}

	/*
	 * Depending on the time enable checkbox hides/shows the appropriate fields.
	 */
	protected void onTimeEnableChange(boolean isChecked) 
	{
		FragmentActivity activity = getActivity();
		if (isChecked)
		{ 
			// Only the edit view is toggled; the time label, line and checkbox keep their
			// visibility.
			DisplayUtils.setVisibility(activity, R.id.evt_time_edit, View.VISIBLE);				
		}
		else
		{
			DisplayUtils.setVisibility(activity, R.id.evt_time_edit, View.GONE);
		}
	}


	@Override
	public void onResume() 
	{
		WhenDidIApplication application = (WhenDidIApplication)getActivity().getApplication();
		WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
		m_topicStorageUtils = new TopicsStorageUtils(dbAdapter);
		m_measurementStorageUtils = new MeasurementStorageUtils(dbAdapter);
		m_favouritesStorageUtils = new FavouritesStorageUtils(dbAdapter);

		// updateFields relies on the helpers created just above, so it must run after them, and
		// here the views it finds through the activity are attached.
		if (m_favourite != null && !m_fieldsFilled)
		{
			updateFields();
			m_fieldsFilled = true;
		}
		super.onResume();
	}

	public void onChangeTime(View view) 
	{
		// The picker opens at the hour and minute already held, and the false argument makes it a
		// 12-hour picker.
		int hour = m_eventDateTime.get(Calendar.HOUR_OF_DAY);
		int minute = m_eventDateTime.get(Calendar.MINUTE);

		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() 
		{
			public void onTimeSet(TimePicker view, int hour, int minute) 
			{
				// Only hour and minute change; the date part of the calendar is left as it was.
				m_eventDateTime.set(Calendar.HOUR_OF_DAY, hour);
				m_eventDateTime.set(Calendar.MINUTE, minute);
				String timeString = ConversionUtils.formatTime(m_eventDateTime.getTime());
				TextView timeView= (TextView) getActivity().findViewById(R.id.evt_time_edit);
				timeView.setText(timeString);
			}
		};
		TimePickerDialog tpDialog = new TimePickerDialog(getActivity(),
				timeSetListener, hour, minute, false);
		tpDialog.show();
	}	

	/*
	 * Update the screen fields based on the favourite.
	 */
	private void updateFields()
	{
		final FavouriteType favouriteType = m_favourite.getFavouriteType();
		// Any other favourite type hides quantity, price, time and note, leaving just the
		// description to edit.
		if (favouriteType !=  FavouriteType.ADD_EVENT_TOPIC)
		{
			showHideQuantityFields(View.GONE);
			showHidePriceFields(View.GONE);
			showHideTimeFields(View.GONE);
			showHideNoteFields(View.GONE);
		}
		else
		{
			long topicId = m_favourite.getTopicId();
			Topic topic = m_topicStorageUtils.fetchTopicById(topicId);
			// When the topic id no longer matches a topic, the fields are left exactly as the
			// layout inflated them.
			if (topic != null)
			{
				m_measurement = m_measurementStorageUtils.fetchById(topic.getMeasurementId()); 
				int quantityVisibility = View.GONE;
				int priceVisibility = View.GONE;

				String jsonStr = m_favourite.getTextParam();
				JSONObject json = JSONHelper.parseEventValues(jsonStr);
				// -1 and null mark a value as absent; the later checks use >= 0, so a stored 0
				// still shows as "0".
				double quantity = -1;
				double price = -1 ;
				String note  =null;
				if (json != null)
				{
					if (json.has("quantity"))
						quantity = json.optDouble("quantity");
					if (json.has("price"))
						price = json.optDouble("price");
					if (json.has("note"))
						note = json.optString("note");
					if (json.has("time"))
					{
						// A missing, zero or negative time keeps the current time and leaves the
						// checkbox as it was; checking the box also fires onTimeEnableChange
						// through its listener.
						long time = json.optLong("time", -1);
						if (time > 0)
						{
							m_eventDateTime = ConversionUtils.time24hToCal(time);
							setChecked(R.id.evt_time_enable,true);
						}
					}
				}
				// PRICE_AND_QUANTITY passes both this test and the price test below, so both
				// groups of fields are shown.
				if (topic.getTopicType() == TopicType.QUANTITY || topic.getTopicType() == TopicType.PRICE_AND_QUANTITY)
				{
					quantityVisibility = View.VISIBLE;
					EditText quantityEditView = (EditText) getActivity().findViewById(R.id.addevt_quantityvalue);
					DisplayUtils.setQuantityInputType(m_measurement, quantityEditView);
					TextView quantityLabelView =(TextView) getActivity().findViewById(R.id.addevt_quantity_label);	 
					// The label joins name and symbol, e.g. name "Weight" and symbol "kg" give
					// "Weight(kg)".
					String measurementName =	m_measurement.getName() + "(" + m_measurement.getSymbolText() + ")";
					quantityLabelView.setText(measurementName);
					if (quantity >= 0)
					{
						String value = MeasurementConverter.forInput(m_measurement,quantity);
						quantityEditView.setText(value);
					}
					else
						quantityEditView.setText("");
				}
				if (topic.getTopicType() == TopicType.PRICE || topic.getTopicType() == TopicType.PRICE_AND_QUANTITY)
				{
					priceVisibility = View.VISIBLE;
					EditText priceEditView = (EditText) getActivity().findViewById(R.id.addevt_pricevalue);
					if (price >= 0)
					{
						// Two decimals, e.g. 3.5 becomes "3.50"; String.format here uses the
						// default locale for the decimal separator.
						String value = String.format("%.2f", price);
						priceEditView.setText(value);
					}
					else
						priceEditView.setText("");  
				}
				// Extract and display the note information.
				TextView noteEditView = (TextView) getActivity().findViewById(R.id.addevt_notevalue);
				if (note != null)
				{
					noteEditView.setText(note);
				}
				else
					noteEditView.setText("");
				//Extract and display time information.
				showHideTimeFields(View.VISIBLE);
				String timeString = ConversionUtils.formatTime(m_eventDateTime.getTime());
				TextView timeView= (TextView) getActivity().findViewById(R.id.evt_time_edit);
				timeView.setText(timeString);
				// Mirrors onTimeEnableChange so the edit view matches the checkbox state, which
				// may have just been set from the stored time.
				if (isChecked(R.id.evt_time_enable))
				{ 
					DisplayUtils.setVisibility(getActivity(), R.id.evt_time_edit, View.VISIBLE);				
				}
				else
				{
					DisplayUtils.setVisibility(getActivity(), R.id.evt_time_edit, View.GONE);
				}

				// Both visibilities start as GONE and become VISIBLE only for a matching topic
				// type.
				showHidePriceFields(priceVisibility);
				showHideQuantityFields(quantityVisibility);
				//Time and notes are always display as long as there is a topic. 

			}
		}
	}



	private void showHideQuantityFields(int visibility) 
	{
		FragmentActivity activity = getActivity();
		DisplayUtils.setVisibility(activity, R.id.addevt_quantityvalue, visibility);
		DisplayUtils.setVisibility(activity, R.id.addevt_quantity_label, visibility);
		DisplayUtils.setVisibility(activity, R.id.addevt_quantity_line, visibility);
	}
	private void showHidePriceFields(int visibility) 
	{
		FragmentActivity activity = getActivity();
		DisplayUtils.setVisibility(activity, R.id.addevt_pricevalue, visibility);
		DisplayUtils.setVisibility(activity, R.id.addevt_price_label, visibility);
		DisplayUtils.setVisibility(activity, R.id.addevt_price_line, visibility);
	}
	private void showHideNoteFields(int visibility) 
	{
		FragmentActivity activity = getActivity();
		DisplayUtils.setVisibility(activity, R.id.addevt_notevalue, visibility);
		DisplayUtils.setVisibility(activity, R.id.addevt_note_label, visibility);
		DisplayUtils.setVisibility(activity, R.id.addevt_note_line, visibility);
	}
	private void showHideTimeFields(int visibility) 
	{
		FragmentActivity activity = getActivity();
		DisplayUtils.setVisibility(activity, R.id.evt_time_label, visibility);
		DisplayUtils.setVisibility(activity, R.id.evt_time_line, visibility);
		DisplayUtils.setVisibility(activity, R.id.evt_time_edit, visibility);
		DisplayUtils.setVisibility(activity, R.id.evt_time_enable, visibility);
	}
	/**
	 * This is done to preserve the state in event of a screen rotate.
	 */
	@Override
	public void onSaveInstanceState(Bundle inState)
	{
		//We also stuff the favourite id into the instance state since we may have been re-created by android.
		inState.putLong("favouriteId",m_favourite.getId());
		super.onSaveInstanceState(inState);
	}

	/*
	 * This gets called when the user selects one of the options in the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result= false;
		// Only the confirm item is consumed; returning false for any other item lets other
		// handlers process it.
		if (item.getItemId() == MENU_MODIFY)
		{
			onModify();
			result = true;
		}

		return result;
	}
	/*
	 * This get called when the user press the modify button. To perform the modification.
	 */
	protected void onModify()
	{
		String newDescription;
		newDescription = 	m_descriptionText.getText().toString();
		// An empty description keeps the old one instead of clearing it.
		if ((newDescription != null) && newDescription.length() >0)
		{
			m_favourite.setDescription(newDescription);
		}
		/*
		 *  get the values entered by the user
		 */
		TextView quanitityEditView = (TextView) getActivity().findViewById(R.id.addevt_quantityvalue);
		TextView priceEditView = (TextView) getActivity().findViewById(R.id.addevt_pricevalue);

		double quantity = -1;
		double price = -1;
		String note = null;
		// Visibility decides whether a value is read, so a hidden field is saved as -1, the absent
		// marker.
		if (quanitityEditView.getVisibility() == View.VISIBLE)	
		{
			CharSequence cs = quanitityEditView.getText();
			int type = quanitityEditView.getInputType();
			String quantityStr = cs.toString();
			// A parse failure is logged and quantity stays -1, so a bad entry is saved as absent
			// rather than aborting the save.
			try 
			{
				if (quantityStr.length() > 0)
				{
					quantity = MeasurementConverter.forStorage(m_measurement,quantityStr);	
				}
			}
			catch(Exception e)
			{
				Logger.logError("Failed to parse [" + quantityStr + "], type=[" + type + "]",e);
			}
		}
		if (priceEditView.getVisibility() == View.VISIBLE)
		{
			CharSequence cs = priceEditView.getText();
			if (cs.length() > 0)
			{
				// No try block here, unlike the quantity branch, so a parse exception from this
				// call is not caught in this method.
				price = ConversionUtils.localParseDouble(cs.toString());
			}
		}
		// The note is read whatever its visibility; empty text is saved as null.
		TextView noteEditView = (TextView) getActivity().findViewById(R.id.addevt_notevalue);
		{
			CharSequence cs = noteEditView.getText();
			if (cs.length() > 0)
			{
				note = cs.toString();
			}
		}
		long time24h = -1;
		// With the checkbox unchecked the time is stored as -1, which updateFields later treats as
		// no time.
		if (isChecked(R.id.evt_time_enable))
		{
			time24h = ConversionUtils.calto24hTime(m_eventDateTime);
		}
		String jsonString = JSONHelper.eventValuesToJSONString(quantity, price, note, time24h);	
		// When no JSON string is produced, the favourite keeps its previous text parameter.
		if (jsonString != null)
		{
			m_favourite.setTextParam(jsonString);
		}
		// The favourite is written before the activity is finished, so the change is stored even
		// though the screen closes right after.
		m_favouritesStorageUtils.updateFavorite(m_favourite);
		getActivity().finish();
	}


	/**
	 * Looks the checkbox up through the activity, so it only works while this fragment's view is
	 * attached.
	 */
	public boolean isChecked(int viewId)
	{
		CheckBox switchView = (CheckBox) getActivity().findViewById(viewId);
		return switchView.isChecked();
	}
	public void setChecked(int viewId,boolean enable)
	{
		CheckBox switchView = (CheckBox) getActivity().findViewById(viewId);
		switchView.setChecked(enable);
	}
}
