/*
 * Edits an existing event, loaded by the "eventid" extra together with its topic and that topic's
 * measurement. The topic type decides whether the quantity and price fields are shown. The date
 * and time pickers change the event's time in memory and set change watchers. Confirm validates
 * the visible fields, converts them, saves through updateEvent, broadcasts a widget update for the
 * topic and finishes. Back passes all four watchers to checkBackButtonPress. Only the event id is
 * kept in instance state, and the event is refetched from storage on restore.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.utils.ChangeWatcher;
import com.torrino.eworldtech.whendidi.utils.ConversionException;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.TextChangeWatcher;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class ModifyEventActivity extends BaseActivity {

	protected Event m_event;
	protected Topic m_topic;
	/**
	 * Set only when a picker lands on a value different from the event's stored one; read by
	 * checkBackButtonPress on back.
	 */
	private ChangeWatcher m_timeChangeWatcher = new ChangeWatcher();
	private ChangeWatcher m_dateChangeWatcher = new ChangeWatcher();

	/**
	 * Created the first time updateFields fills the field, so they stay null for topic types that
	 * hide quantity or price.
	 */
	private TextChangeWatcher m_quantityTextChangeWatcher;
	private TextChangeWatcher m_priceTextChangeWatcher;

	private Measurement m_measurement;

	private NumberFormat m_currencyFormat;
	private DateFormat m_dateFormat;
	private DateFormat m_timeFormat;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem item = menu.add(Menu.NONE, ActivityConstants.CONFIRM, Menu.NONE,
				"Confirm").setIcon(R.drawable.ic_action_tick);

		MenuItemCompat.setShowAsAction(item,
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Without extras the activity finishes without setting a layout.
		if (bundle == null) {
			// Invalid state
			finish();
		} else {
			long eventId = bundle.getLong("eventid");

			// Loaded in a chain: the event gives the topic id, and the topic gives the measurement
			// id.
			m_event = getEventsStorageUtils().fetchById(eventId);
			m_topic = getTopicsStorageUtils().fetchTopicById(m_event.getTopicId());
			m_measurement = getMeasurementStorageUtils().fetchById(m_topic.getMeasurementId());

			setContentView(R.layout.modifyevent);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Formats follow the device's date and time settings and must exist before updateFields,
		// which uses them.
		m_dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
		m_timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		m_currencyFormat = NumberFormat.getCurrencyInstance();

		updateFields();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		long eventId = savedInstanceState.getLong("eventid");

		// The event is refetched from storage, so an in-memory date or time change made before the
		// state was saved gives way to the stored value.
		m_event = getEventsStorageUtils().fetchById(eventId);
		m_topic = getTopicsStorageUtils().fetchTopicById(m_event.getTopicId());
		m_measurement = getMeasurementStorageUtils().fetchById(m_topic.getMeasurementId());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is kept; everything else is reloaded from storage on restore.
		outState.putLong("eventid", m_event.getId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		if (item.getItemId() == ActivityConstants.CONFIRM) {
			onUpdate();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			// Unknown items return false without calling the superclass.
			success = false;
		}

		return success;
	}

	private void updateFields() {

		EditText quantityEditView = (EditText) findViewById(R.id.addevt_quantityvalue);
		TextView quantityLabelView = (TextView) findViewById(R.id.addevt_quantity_label);
		View quantityLineView = findViewById(R.id.addevt_quantity_line);

		EditText priceEditView = (EditText) findViewById(R.id.addevt_pricevalue);
		TextView priceLabelView = (TextView) findViewById(R.id.addevt_price_label);
		View priceLineView = findViewById(R.id.addevt_price_line);

		// Both default to hidden; the switch then sets them for each of the four topic types.
		int quantityVisiblility = View.GONE;
		int priceVisiblility = View.GONE;
		TopicType topicType = m_topic.getTopicType();
		switch (topicType) {
		case COUNTER:
			quantityVisiblility = View.GONE;
			priceVisiblility = View.GONE;
			break;
		case QUANTITY:
			quantityVisiblility = View.VISIBLE;
			priceVisiblility = View.GONE;
			break;
		case PRICE:
			quantityVisiblility = View.GONE;
			priceVisiblility = View.VISIBLE;

			break;
		case PRICE_AND_QUANTITY:
			quantityVisiblility = View.VISIBLE;
			priceVisiblility = View.VISIBLE;
			break;
		}

		quantityEditView.setVisibility(quantityVisiblility);
		quantityLabelView.setVisibility(quantityVisiblility);
		quantityLineView.setVisibility(quantityVisiblility);

		priceEditView.setVisibility(priceVisiblility);
		priceLabelView.setVisibility(priceVisiblility);
		priceLineView.setVisibility(priceVisiblility);

		String dateTimeFormatString = "Modifying " + m_topic.getName()
				+ " event";
		TextView topicNameView = (TextView) findViewById(R.id.modevt_topiclabel);
		// The topic name is placed in an HTML-parsed string, so any markup in it is rendered.
		topicNameView.setText(Html.fromHtml(dateTimeFormatString));

		Date time = new Date(m_event.getTimeMs());

		String dateString = m_dateFormat.format(time);
		TextView dateTextView = (TextView) findViewById(R.id.modifyevt_date_text);
		dateTextView.setText(dateString);

		String timeString = m_timeFormat.format(time);
		TextView timeTextView = (TextView) findViewById(R.id.modifyevt_time_text);
		timeTextView.setText(timeString);

		TextView noteValue = (TextView) findViewById(R.id.addevt_notevalue);
		// A null note leaves the note field as the layout sets it.
		if (m_event.getNote() != null) {
			noteValue.setText(m_event.getNote());
		}

		if (m_topic.getTopicType() == TopicType.QUANTITY
				|| m_topic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {

			DisplayUtils.setQuantityInputType(m_measurement, quantityEditView);
			String label = m_measurement.getName();
			label += "(" + m_measurement.getSymbolText() + ")";
			quantityLabelView.setText(label);

			// onResume calls updateFields every time; this null check fills the text only once, so
			// later resumes keep the user's edits.
			if (m_quantityTextChangeWatcher == null) {
				// The stored quantity is converted to input text for this measurement, and
				// forStorage converts it back in onUpdate.
				String previousValForDisplay = MeasurementConverter.forInput(
						m_measurement, m_event.getQuantity());
				quantityEditView.setText(previousValForDisplay);

				m_quantityTextChangeWatcher = new TextChangeWatcher(quantityEditView);
				quantityEditView.addTextChangedListener(m_quantityTextChangeWatcher);
			}
		}

		if (m_topic.getTopicType() == TopicType.PRICE
				|| m_topic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {

			String currencySymbol = m_currencyFormat.getCurrency().getSymbol();
			String label = "price(" + currencySymbol + ")";

			priceLabelView.setText(label);

			if (m_priceTextChangeWatcher == null) {
				// Two decimals in the default locale, e.g. 3.5 shows as "3.50"; onUpdate reads it
				// back with localParseDouble.
				String priceStr = String.format("%.2f", m_event.getPrice());
				priceEditView.setText(priceStr);

				m_priceTextChangeWatcher = new TextChangeWatcher(priceEditView);
				priceEditView.addTextChangedListener(m_priceTextChangeWatcher);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// checkBackButtonPress receives the watchers, including null ones for hidden fields.
		checkBackButtonPress(this, m_quantityTextChangeWatcher,
				m_priceTextChangeWatcher, m_timeChangeWatcher,
				m_dateChangeWatcher);
	}

	/**
	 * clicked on the time bit
	 * 
	 * @param view
	 */
	public void onChangeTime(View view) {
		Calendar calendar = Calendar.getInstance();
		// The picker opens at the event's current hour and minute; the final false selects 12-hour
		// mode.
		calendar.setTimeInMillis(m_event.getTimeMs());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(m_event.getTimeMs());
				int initialHour = calendar.get(Calendar.HOUR_OF_DAY);
				int initialMinute = calendar.get(Calendar.MINUTE);
				// Choosing the same time again leaves the watcher unset.
				if (initialHour != hourOfDay || initialMinute != minute) {
					m_timeChangeWatcher.setHasChanged(true);
				}

				// Only hour and minute are replaced; date, seconds and milliseconds are kept from
				// the stored time.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);

				m_event.setTimeMs(calendar.getTimeInMillis());

				String timeString = m_timeFormat.format(calendar.getTime());
				TextView timeTextView = (TextView) findViewById(R.id.modifyevt_time_text);
				timeTextView.setText(timeString);
			}
		};

		TimePickerDialog tpDialog = new TimePickerDialog(this, timeSetListener,
				hour, minute, false);
		tpDialog.show();
	}

	/**
	 * clicked on the date bit
	 * 
	 * @param view
	 */
	public void onChangeDate(View view) {

		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, as DatePickerDialog expects, so the values pass through and
		// compare directly.
		calendar.setTimeInMillis(m_event.getTimeMs());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(m_event.getTimeMs());
				int initialYear = calendar.get(Calendar.YEAR);
				int initialMonth = calendar.get(Calendar.MONTH);
				int initialDay = calendar.get(Calendar.DAY_OF_MONTH);

				if (initialYear != year || initialMonth != month
						|| initialDay != day) {
					m_dateChangeWatcher.setHasChanged(true);
				}
				// Only year, month and day change, so the time of day set earlier is kept.
				calendar.set(year, month, day);

				// store value
				m_event.setTimeMs(calendar.getTimeInMillis());

				// update display
				String dateString = m_dateFormat.format(calendar.getTime());
				TextView dateTextView = (TextView) findViewById(R.id.modifyevt_date_text);
				dateTextView.setText(dateString);
			}
		};

		DatePickerDialog dp = new DatePickerDialog(this, datePickerListener,
				year, month, day);

		dp.show();
	}

	public void onCancel(View view) {
		finish();
	}

	public void onUpdate() {
		// Which fields are validated is decided by their visibility, which updateFields set from
		// the topic type.
		TextView quantityEditView = (TextView) findViewById(R.id.addevt_quantityvalue);

		TextView priceEditView = (TextView) findViewById(R.id.addevt_pricevalue);
		TextView noteView = (TextView) findViewById(R.id.addevt_notevalue);

		if (priceEditView.getVisibility() == View.VISIBLE) {
			CharSequence priceText = priceEditView.getText();
			// An empty price stops the update before anything is written to storage.
			if (priceText.length() == 0) {
				Toast.makeText(this, R.string.no_value_entered_for_price,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Double price = ConversionUtils.localParseDouble(priceText
					.toString());

			// The price is set on the in-memory event before quantity is checked, so a later
			// quantity failure leaves it changed in memory but unsaved.
			m_event.setPrice(price);
		}

		if (quantityEditView.getVisibility() == View.VISIBLE) {
			String quantityStr = quantityEditView.getText().toString();
			if (quantityStr.length() == 0) {
				Toast.makeText(this, R.string.no_value_entered_for_quantity,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Used only in the error log message.
			int inputType = quantityEditView.getInputType();

			double duration;
			try {
				// forStorage throws ConversionException on text it cannot convert; the user gets a
				// toast and nothing is saved.
				duration = MeasurementConverter.forStorage(m_measurement,
						quantityStr);

				m_event.setQuantity(duration);

			} catch (ConversionException e) {
				Logger.logError("Failed to parse [" + quantityStr + "], type=["
						+ inputType + "]", e);

				Toast.makeText(this, R.string.invalid_duration_entered,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		CharSequence note = noteView.getText();
		// The note is always overwritten, with an empty string when the field is blank.
		m_event.setNote(note.toString());

		getEventsStorageUtils().updateEvent(getContentResolver(), m_event);

		Toast.makeText(this, R.string.successfully_updated_event,
				Toast.LENGTH_SHORT).show();

		// After the update is stored, the widget is told that this topic's data changed, and then
		// the activity closes.
		MainWidgetProvider.broadCastUpdate(getApplicationContext(),
				m_topic.getId());

		finish();
	}
}
