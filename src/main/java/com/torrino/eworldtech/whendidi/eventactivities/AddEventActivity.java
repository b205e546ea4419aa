package com.torrino.eworldtech.whendidi.eventactivities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.StorageException;
import com.torrino.eworldtech.whendidi.utils.ChangeWatcher;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.TextChangeWatcher;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * UI Activity to add events
 *
 */
public class AddEventActivity extends BaseActivity implements DialogInterface.OnClickListener
{
	/** has the time been edited? */
	protected ChangeWatcher m_timeChangeWatcher = new ChangeWatcher();
	/** has the date been edited? */
	protected ChangeWatcher m_dateChangeWatcher = new ChangeWatcher();
	/** if provided, the quantity that was provided by the user */
	protected double m_favouriteQuantity = -1;
	/** if provided, the price that was provided by the user */
	protected double m_favouritePrice = -1;
	/** if provided, the note that was provided by the user */
	protected  String m_favoriteNote = null;
	/** the selected topic */
	protected Topic m_selectedTopic;
	/** the measurement used by the topic */
	protected Measurement m_measurement;
	/** the date and time of the event */
	protected Calendar m_eventDateTime;
	/** the text change watcher for the quantity value */ 
	protected TextChangeWatcher m_quantityTextChangeWatcher;
	/** the text change watcher for the price value */
	protected TextChangeWatcher m_priceTextChangeWatcher;
	/** if true, a time value was provided, do not replace this value when defaulting the input values (e.g. from last value) */
	protected boolean m_hasFavouriteTime = false;

	/** {@inheritDoc}
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Layout and topic lookup happen here, before the action bar is touched. customCreate may
		// call finish(), but onCreate still runs to the end.
		customCreate();
		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Create the Add Event Activity
	 */
	protected void customCreate() {
		// The layout is set before any check, so the later findViewById calls always have views to
		// find, even on a path that finishes.
		setContentView(R.layout.addevent);
		Bundle extras = getIntent().getExtras();
		// The activity must be started with extras carrying "topicid". Without them there is no
		// topic to add an event to.
		if (extras == null)
		{
			finish();
		}
		else
		{
			// A missing "topicid" reads as 0, which then fails the lookup below and closes the
			// activity.
			final long topicId = extras.getLong("topicid");
			m_selectedTopic = getTopicsStorageUtils().fetchTopicById(topicId);
			if (m_selectedTopic == null)
			{
				Toast.makeText(getApplicationContext(),
						"This category does not exist", Toast.LENGTH_LONG)
						.show();
				finish();
			}
			else
			{
				final MeasurementStorageUtils meStorageUtils = getMeasurementStorageUtils();
				m_measurement = meStorageUtils.fetchById(m_selectedTopic.getMeasurementId());
				// A negative measurement id means the topic has no measurement, so a null here is
				// expected. A null with an id of zero or more means the measurement was removed.
				if (m_measurement == null && m_selectedTopic.getMeasurementId() >= 0)
				{
					final String text = "The measurement type has been deleted, edit this category and set a new measurement type";
					Toast.makeText(getApplicationContext(), text,
							Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					// set date and time to current, this may be over-written if a favourite with values is being added
					m_eventDateTime = Calendar.getInstance();
					// Reset on every create, so a favourite's time from an earlier launch never
					// carries over.
					m_hasFavouriteTime = false;
					// check for values parameter in the intent (e.g. created from a favourite)
					if (extras.containsKey("fav-text-param"))
					{
						final String jsonStr = extras.getString("fav-text-param");
						// Favourite values arrive as JSON. Each key is optional, and any absent
						// key keeps its default of -1 or null.
						final JSONObject jsonObj = JSONHelper.parseEventValues(jsonStr);
						if (jsonObj.has("price"))
						{
							m_favouritePrice = jsonObj.optDouble("price");
						}
						if (jsonObj.has("quantity"))
						{
							m_favouriteQuantity = jsonObj.optDouble("quantity");
						}
						if (jsonObj.has("note"))
						{
							m_favoriteNote = jsonObj.optString("note");
						}
						if (jsonObj.has("time"))
						{
							// The time is stored as a 24-hour hhmm number, for example 1430 for
							// 14:30. A value of 0 or less (including the -1 fallback) is ignored,
							// so 0000 cannot be set this way.
							final long hhmmTime = jsonObj.optLong("time", -1);
							if (hhmmTime > 0)
							{
								m_hasFavouriteTime = true;
								ConversionUtils.time24hToCal(m_eventDateTime, hhmmTime);
							}
						}
					} 
				}
			}
		}
	}
	
	/** {@inheritDoc}
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		// Item ids 1001 (favourite) and 1101 (confirm) must match the ids checked in
		// onOptionsItemSelected.
		final MenuItem favItem = menu.add(Menu.NONE, ActivityConstants.FAVOURITE, Menu.NONE, "Fav").setIcon(R.drawable.ic_action_star_10);
		MenuItemCompat.setShowAsAction(favItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		final MenuItem addItem = menu.add(Menu.NONE, ActivityConstants.CONFIRM, Menu.NONE, "Confirm").setIcon(R.drawable.ic_action_tick);
		MenuItemCompat.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}


	
	/** {@inheritDoc}
	 * On resume, update the fields on the form with default values
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so the form is rebuilt from the topic, the
		// favourite values and the preferences each time.
		updateFields();
	}

	/** {@inheritDoc}
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Reloads the topic by id instead of keeping it in the bundle. If the topic was deleted
	    // meanwhile, the next line gets a null and throws.
	    final long topicId = savedInstanceState.getLong("topicid");
        m_selectedTopic = getTopicsStorageUtils().fetchTopicById(topicId);
        final MeasurementStorageUtils meStorageUtils = getMeasurementStorageUtils();
        m_measurement = meStorageUtils.fetchById(m_selectedTopic.getMeasurementId());
	}
	
	/** {@inheritDoc}
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Besides the view state, only the topic id is saved. Edited field values and the chosen
		// date/time are not written here.
		super.onSaveInstanceState(outState);
		outState.putLong("topicid", m_selectedTopic.getId());
	}
	
	/**
	 * Update the form, based on the selected topic
	 */
	protected void updateFields()
	{
		if (m_selectedTopic != null)
		{
			final EditText quantityEditView = (EditText) findViewById(R.id.addevt_quantityvalue);
			final TextView quantityLabelView = (TextView) findViewById(R.id.addevt_quantity_label);
			final View quantityLineView = findViewById(R.id.addevt_quantity_line);

			final EditText priceEditView = (EditText) findViewById(R.id.addevt_pricevalue);
			final TextView priceLabelView = (TextView) findViewById(R.id.addevt_price_label);
			final View priceLineView = findViewById(R.id.addevt_price_line);
			
			// decide which capabilities we need
			int quantityVisibility;
			int priceVisibility;
			final TopicType topicType = m_selectedTopic.getTopicType();
			// Visibility depends on topic type. onAdd and the favourite handler read only visible
			// fields, so hiding a field also removes it from the saved event.
			switch (topicType)
			{
				case PRICE_AND_QUANTITY:
					priceVisibility = View.VISIBLE;
					quantityVisibility = View.VISIBLE;
					break;
				case PRICE:
					priceVisibility = View.VISIBLE;
					quantityVisibility = View.GONE;
					break;
				case QUANTITY:
					priceVisibility = View.GONE;
					quantityVisibility = View.VISIBLE;
					break;
				case COUNTER:
					priceVisibility = View.GONE;
					quantityVisibility = View.GONE;
					break;
				default:
					priceVisibility = View.GONE;
					quantityVisibility = View.GONE;
					break;
			}
			quantityEditView.setVisibility(quantityVisibility);
			quantityLabelView.setVisibility(quantityVisibility);
			quantityLineView.setVisibility(quantityVisibility);
			priceEditView.setVisibility(priceVisibility);
			priceLabelView.setVisibility(priceVisibility);
			priceLineView.setVisibility(priceVisibility);
			
			final TextView topicLabelView = (TextView) findViewById(R.id.addevt_topiclabel);
			if (topicLabelView != null)
			{
				topicLabelView.setText(Html.fromHtml(m_selectedTopic.getName()));
			}
			
			/* set the default values from the last value, but allow user values to override values */
			Event lastTopicEvent = null;
			final Preferences preferences = getPreferences();
			// The last event is loaded only when a prefill preference needs it. Otherwise it stays
			// null and all prefill branches are skipped.
			if (preferences.doPrefillValues() || preferences.doPrefillNote()  || preferences.doPrefillTime())
			{
				lastTopicEvent = getEventsStorageUtils().lastTopicEvent(m_selectedTopic.getId());
			}
			
			final TextView noteView = (TextView) findViewById(R.id.addevt_notevalue);
			// Values from a favourite take priority over the last event's values. An empty
			// favourite note counts as absent.
			if (m_favoriteNote != null && m_favoriteNote.length() > 0) {
				noteView.setText(m_favoriteNote);
			}  else if (lastTopicEvent != null && preferences.doPrefillNote()) {
				if (lastTopicEvent.getNote() != null) {
					noteView.setText(lastTopicEvent.getNote());					
				}
			}
			
			// This writes the current time into the fields first. The line below may then move
			// m_eventDateTime to the last event's time, and the date and time text are rewritten
			// afterward.
			updateDateTimeFields();
			
			// The last event's full timestamp, date included, replaces the event time. This
			// happens only when date editing is on and no favourite time was given.
			if (!m_hasFavouriteTime && lastTopicEvent != null && preferences.doEditDateOnAdd() && preferences.doPrefillTime()) {
				long eventTimeMs = lastTopicEvent.getTimeMs();
				m_eventDateTime.setTimeInMillis(eventTimeMs);
			}
			
			// update the date and time fields with the event time.
			final TextView dateEdit = (TextView) findViewById(R.id.evt_date_edit);
			dateEdit.setText(ConversionUtils.formatDate(m_eventDateTime.getTime()));
			final String time = ConversionUtils.formatTime(m_eventDateTime.getTime());
			final TextView timeEdit = (TextView) findViewById(R.id.evt_time_edit);
			timeEdit.setText(time);

			
			if (m_selectedTopic.getTopicType() == TopicType.QUANTITY
					|| m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY)
			{
				// The label reads name followed by the symbol in brackets, for example
				// Distance(km). m_measurement must be non-null for these topic types.
				final String units = m_measurement.getName() + "(" + m_measurement.getSymbolText() + ")";
				quantityLabelView.setText(units);
				
				// -1 marks an absent favourite quantity. Any value of 0 or more, including 0, is
				// used.
				final boolean keepQuantity = m_quantityTextChangeWatcher != null && m_quantityTextChangeWatcher.hasChanged();
				if (keepQuantity) {
					// keep the value typed by the user
				} else if (m_favouriteQuantity >= 0) {
					final String maskData = MeasurementConverter.forInput(m_measurement, m_favouriteQuantity);
					quantityEditView.setText(maskData);
				} else if (lastTopicEvent != null && preferences.doPrefillValues()) {
					final String maskData = MeasurementConverter.forInput(m_measurement, lastTopicEvent.getQuantity());
					quantityEditView.setText(maskData);
				} else {
					quantityEditView.setHint(m_measurement.getName());
				}
				
				// A new watcher replaces the previous one unless the user has edited the value.
				if (!keepQuantity) {
					if (m_quantityTextChangeWatcher != null) {
						quantityEditView.removeTextChangedListener(m_quantityTextChangeWatcher);
					}
					m_quantityTextChangeWatcher = new TextChangeWatcher(quantityEditView);
					quantityEditView.addTextChangedListener(m_quantityTextChangeWatcher);
				}
				DisplayUtils.setQuantityInputType(m_measurement, quantityEditView);
			}
			if (m_selectedTopic.getTopicType() == TopicType.PRICE
					|| m_selectedTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY)
			{
				final String currencySymbol = ConversionUtils.getCurrencyFormat().getCurrency().getSymbol();
				String priceLabel = String.format(getString(R.string.price_symbol), currencySymbol);
				priceLabelView.setText(priceLabel);
				if (m_favouritePrice >= 0) {
					// Prices are shown with two decimals, for example 3.5 displays as 3.50.
					final String value = String.format("%.2f", m_favouritePrice);
					priceEditView.setText(value);
				} else if (lastTopicEvent != null && getPreferences().doPrefillValues()) {
					final String price = String.format("%.2f", lastTopicEvent.getPrice());
					priceEditView.setText(price);
				}
				
				m_priceTextChangeWatcher = new TextChangeWatcher(priceEditView);
				priceEditView.addTextChangedListener(m_priceTextChangeWatcher);
			}
		}
		
	}
	
	/** Handle user pressing the change time button
	 * @param view The view making the request
	 */
	public void onChangeTime(final View view)
	{
		final int hour = m_eventDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = m_eventDateTime.get(Calendar.MINUTE);
		
		final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
				// Compare the old time before overwriting it, so picking the same time does not
				// mark the form as changed.
				int oldHour = m_eventDateTime.get(Calendar.HOUR_OF_DAY);
				int oldMinutes = m_eventDateTime.get(Calendar.MINUTE);
				// check if the user modified the time
				if (oldHour != hourOfDay || oldMinutes != minute) {
					m_timeChangeWatcher.setHasChanged(true);
				}
				
				m_eventDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				m_eventDateTime.set(Calendar.MINUTE, minute);
				// Seconds and milliseconds are zeroed so that a picked time is exactly on the minute.
				m_eventDateTime.set(Calendar.SECOND, 0);
				m_eventDateTime.set(Calendar.MILLISECOND, 0);
				
				final String time = ConversionUtils.formatTime(m_eventDateTime.getTime());
				final TextView timeView = (TextView) findViewById(R.id.evt_time_edit);
				timeView.setText(time);
			}
		};
		TimePickerDialog tpDialog = new TimePickerDialog(this, timeSetListener, hour, minute, false);
		tpDialog.show();
	}
	
	/** Handle user pressing the change date button
	 * @param view the view used to trigger the action
	 */
	public void onChangeDate(final View view)
	{
		final int year = m_eventDateTime.get(Calendar.YEAR);
		final int month = m_eventDateTime.get(Calendar.MONTH);
		final int day = m_eventDateTime.get(Calendar.DAY_OF_MONTH);

		final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(final DatePicker view, final int selectedYear, 
					final int selectedMonth, final int selectedDay) 
			{
				// set the calendar settings
				final int oldYear = m_eventDateTime.get(Calendar.YEAR);
				final int oldMonth = m_eventDateTime.get(Calendar.MONTH);
				final int oldDay = m_eventDateTime.get(Calendar.DAY_OF_MONTH);
				// check if the user modified the date
				if (oldYear != selectedYear || oldMonth != selectedMonth || oldDay != selectedDay) {
					m_dateChangeWatcher.setHasChanged(true);
				}
				
				// Only year, month and day are set, so the time chosen separately is kept. The
				// month is zero-based, as Calendar and DatePicker both use it.
				m_eventDateTime.set(selectedYear, selectedMonth, selectedDay);
				
				// display the updated date
				final String date = ConversionUtils.formatDate(m_eventDateTime.getTime());
				final TextView dateView = (TextView) findViewById(R.id.evt_date_edit);
				dateView.setText(date);


			}
		};
		// show the dialog to change the date
		final DatePickerDialog dp = new DatePickerDialog(this, datePickerListener, year, month, day);
		dp.show();
	}
	
	/**
	 * Update the date fields depending on the user preferences
	 */
	protected void updateDateTimeFields() 
	{
		final View dateLabel = findViewById(R.id.evt_date_label);
		final View dateLine = findViewById(R.id.evt_date_line);
		final TextView dateEdit = (TextView) findViewById(R.id.evt_date_edit);
		
		final View timeLabel = findViewById(R.id.evt_time_label);
		final View timeLine = findViewById(R.id.evt_time_line);
		final TextView timeEdit = (TextView) findViewById(R.id.evt_time_edit);
		
		int visibility = View.GONE;
		final Preferences preferences = getPreferences();
		// When date editing is off, the date and time fields are hidden and the event keeps the
		// time set in customCreate (or the favourite's time).
		if (preferences.doEditDateOnAdd())
		{
			// update the date field with the date today, this can be changed by the user, 
			// e.g. for late entry 
			final Date now = new Date();
			final String date = ConversionUtils.formatDate(now);
			dateEdit.setText(date);
			// update the time field with the time now.
			final String time = ConversionUtils.formatTime(now);
			timeEdit.setText(time);
			
			visibility = View.VISIBLE;
		}
		
		dateLabel.setVisibility(visibility);
		dateLine.setVisibility(visibility);
		dateEdit.setVisibility(visibility);

		timeLabel.setVisibility(visibility);
		timeLine.setVisibility(visibility);
		timeEdit.setVisibility(visibility);
	}
	
	/** {@inheritDoc}
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean handled;
		if (item.getItemId() == ActivityConstants.CONFIRM) {
			onAdd();
			handled = true;
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		} else if (item.getItemId() == ActivityConstants.FAVOURITE) {
			final TextView quanitityEditView = (TextView) findViewById(R.id.addevt_quantityvalue);
			final TextView priceEditView = (TextView) findViewById(R.id.addevt_pricevalue);
			
			// -1 means no value. A field that is hidden, unchanged or empty leaves -1, which keeps
			// that value out of the favourite.
			double quantity = -1;
			double price = -1;
			if (quanitityEditView.getVisibility() == View.VISIBLE) {
				// Only values the user typed are stored in the favourite. Prefilled text that was
				// never edited is left out.
				if (m_quantityTextChangeWatcher.hasChanged()) {
					final CharSequence text = quanitityEditView.getText();
					final int inputType = quanitityEditView.getInputType();
					final String txt = text.toString();
					try {
						if (txt.length() > 0) {
							quantity = MeasurementConverter.forStorage(m_measurement, txt);
						}
					} catch (Exception e) {
						Logger.logError("Failed to parse [" + txt + "], type=[" + inputType + "]", e);
					}
				}
			}
			if (priceEditView.getVisibility() == View.VISIBLE) {
				if (m_priceTextChangeWatcher.hasChanged()) {
					final CharSequence text = priceEditView.getText();
					if (text.length() > 0) {
						price = ConversionUtils.localParseDouble(text.toString());
					}
				}
			}
			
			//FUTURE add the date/time to support recurring events
			final String valuesParam = JSONHelper.eventValuesToJSONString(quantity, price, null, -1);
			final FavouriteBuilder favouriteBuilder = FavouriteBuilder.create(FavouriteType.ADD_EVENT_TOPIC).setTopic(m_selectedTopic);
			String description = "Add event for " + m_selectedTopic.getName();
			if (valuesParam != null) {
				favouriteBuilder.setTextParam(valuesParam);
				// The description lists only positive values. For example, a quantity of 2 and a
				// price of 3.5 give "Add event for X (2 km,$3.5)". The price is not formatted to
				// two decimals here.
				if (price > 0 || quantity > 0) {
					description += " (";
					final String currencySymbol = ConversionUtils.getCurrencyFormat().getCurrency().getSymbol();
					String quantityDisplay;
					if (quantity > 0 && price > 0) {
						quantityDisplay = MeasurementConverter.forDisplay(m_measurement, quantity, false);
						description += quantityDisplay + "," + currencySymbol + price;
					} else if (quantity > 0) {
						quantityDisplay = MeasurementConverter.forDisplay(m_measurement, quantity, false);
						description += quantityDisplay;						
					} else if (price > 0) {
						description += currencySymbol + price;
					}
					description += ")";
				}
			}
			favouriteBuilder.setDescription(description);
			final FavouritesStorageUtils favouritesStorageUtils = getFavouritesStorageUtils();
			final Favourite favourite = favouriteBuilder.build();
			favouritesStorageUtils.addFavourite(favourite);
			DisplayUtils.ToastFavourite(getApplicationContext(), favourite);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    /**
     * {@inheritDoc}
     * This method will check if the event has been modified, and if so, ask if the user wishes to discard the changes.
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	// Passes all four watchers so that an edit to quantity, price, time or date triggers the
    	// discard prompt. The quantity and price watchers are null for topic types that hide those
    	// fields.
    	checkBackButtonPress(this, m_quantityTextChangeWatcher, m_priceTextChangeWatcher, m_timeChangeWatcher, m_dateChangeWatcher);
    }
	
	/** Handle the user pressing the cancel button
	 * 
	 * @param view  the view calling this method
	 */
	public void onCancel(final View view)
	{
		// An activity opened from a widget returns to the home screen instead of to the previous
		// activity.
		if (isWidgetLaunched()) {
			goHomeScreen();
		}
		finish();
	}

	/** Handle the user selecting add
	 * 
	 */
	public void onAdd() 
	{
		final int numEvents = getEventsStorageUtils().getEventCount();
		// trial version event limit
		if (numEvents >= 31)
		{
			final String msg = "You have exceeded the number of events for trial version. Would you like to buy the full version now?";
			Dialog ad = DisplayUtils.createWarningDialog(this, msg, this);
			ad.show();
		}
		else
		{
			TextView quantityEditView = (TextView)  findViewById(R.id.addevt_quantityvalue);
			TextView priceEditView = (TextView)  findViewById(R.id.addevt_pricevalue);
			TextView noteEditView = (TextView)  findViewById(R.id.addevt_notevalue);
			
			final Event event = new Event();
			if (priceEditView.getVisibility() == View.VISIBLE)
			{
				final CharSequence text = priceEditView.getText();
				// A visible price field must not be empty. The method returns early and the
				// activity stays open for correction.
				if (text.length() == 0)
				{
					Toast.makeText(this, R.string.no_value_entered_for_price, Toast.LENGTH_SHORT).show();
					return;
				}
				// The price is parsed using the device locale, so a decimal comma is accepted
				// where that locale uses one.
				double doubleVal = ConversionUtils.localParseDouble(text.toString());
				event.setPrice(doubleVal);
			}
			if (quantityEditView.getVisibility() == View.VISIBLE)
			{
				CharSequence text = quantityEditView.getText();
				int inputType = quantityEditView.getInputType();
				final String txt = text.toString();
				if (txt.length() == 0)
				{
					Toast.makeText(this, R.string.no_value_entered_for_quantity, Toast.LENGTH_SHORT).show();
					return;					
				}
				try
				{
					// The quantity is converted to its storage form using the topic's measurement.
					// If parsing fails, nothing is saved and the form stays open.
					double quantity  = MeasurementConverter.forStorage(m_measurement, txt);
					event.setQuantity(quantity);
				}
				catch (Exception e)
				{
					Logger.logError("Failed to parse [" + txt + "], type=[" + inputType + "]", e);
					Toast.makeText(this, R.string.invalid_duration_entered, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// The event time comes from m_eventDateTime, not from the displayed text, so every
			// picker change must update the calendar.
			event.setTimeMs(m_eventDateTime.getTimeInMillis());
			CharSequence text = noteEditView.getText();
			event.setNote(text.toString());
			
			try {
				getEventsStorageUtils().addEvent(getContentResolver(), event, m_selectedTopic);
				Toast.makeText(this, R.string.successfully_added_event, Toast.LENGTH_SHORT).show();
			} catch (StorageException e) {
				e.printStackTrace();
				Logger.logError("AddEventActivity.onAdd() Failed to store event", e);
				Toast.makeText(this, R.string.failed_to_add_event, Toast.LENGTH_SHORT).show();
			}

			// The widget for this topic is refreshed even if storing failed.
			MainWidgetProvider.broadCastUpdate(this, m_selectedTopic.getId());
			if (isWidgetLaunched()) {
				goHomeScreen();
			}
			finish();
		}
	}

	/**
	 * {@inheritDoc}
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
    	// Open the market to upgrade or rate App
    	Intent mIntent = new Intent(Intent.ACTION_VIEW);
    	// Opens the app's store listing on any button of the warning dialog, whichever button was
    	// pressed.
    	mIntent.setData(Uri.parse("market://details?id=com.torrino.eworldtech.whendidi"));
    	startActivity(mIntent);
    	finish();
	}
	
}
