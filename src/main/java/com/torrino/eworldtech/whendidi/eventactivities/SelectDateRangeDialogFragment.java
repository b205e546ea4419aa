/*
 * Shows a dialog for a date filter made of an on/off toggle, a preset choice (today, last 7 days,
 * last 30 days or a custom range) and a start and end date. newInstance packs the caller's values
 * into the fragment arguments. onCreateView reads them back, fills in defaults, pins the start to
 * the beginning of its day and the end to the last second of its day, and wires up the controls.
 * The two date pickers write into the shared m_startDate and m_endDate calendars. onPause reads
 * the toggle, the radio group and both calendars and hands them to the host activity.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.Calendar;

public class SelectDateRangeDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity to receive the dialog's values. startDate and endDate
     * arrive as epoch milliseconds, with the start at 00:00:00 and the end at 23:59:59 of their
     * days.
     */
    public static interface SelectDateRangeDialogListener {

        void onSelectDateRangeDialogCompleted(boolean enable, FilteredDateType dateType, long startDate, long endDate);

    }

    private static final String DATE_TYPE_KEY = "dateType";
    private static final String END_DATE_KEY = "endDate";
    private static final String ENABLED_KEY = "enabled";
    private static final String START_DATE_KEY = "startDate";
    /**
     * These are edited in place by the date picker callbacks and read in onPause, so onCreateView
     * must build them before either of those can run.
     */
    private Calendar m_endDate;
    private Calendar m_startDate;

    /**
     * Only positive dates and a non-null type are stored. Anything else is left out so
     * onCreateView uses its defaults; for example, startDate 0 yields a start one year before now.
     */
    static SelectDateRangeDialogFragment newInstance(boolean enabled, FilteredDateType dateType, long startDate, long endDate) {
        SelectDateRangeDialogFragment f = new SelectDateRangeDialogFragment();
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putBoolean(ENABLED_KEY, enabled);
        if (dateType != null) {
            // Stored as a string so onCreateView can rebuild it with valueOf, which works only
            // while toString returns the constant's name.
            args.putString(DATE_TYPE_KEY, dateType.toString());
        }

        if (startDate > 0) {
            args.putLong(START_DATE_KEY, startDate);
        }

        if (endDate > 0) {
            args.putLong(END_DATE_KEY, endDate);
        }

        f.setArguments(args);

        return f;
    }

    public SelectDateRangeDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_date_range_fragment, container, false);

        Bundle args = getArguments();

        // Without arguments, the saved state bundle is tried instead.
        if (args == null) {
            args = savedInstanceState;
        }

        // These defaults apply when no value was passed: the today preset and the year that ends
        // now.
        FilteredDateType dateType = FilteredDateType.TODAY;

        // Default range: from one year ago up to now
        long endDate = System.currentTimeMillis();
        Calendar tempEndDate = Calendar.getInstance();
        tempEndDate.setTimeInMillis(endDate);
        tempEndDate.add(Calendar.YEAR, -1);

        long startDate = tempEndDate.getTimeInMillis();

        if (args != null) {
            ToggleButton enableButton = (ToggleButton) view.findViewById(R.id.enableDateSelection);
            Bundle arguments = getArguments();
            boolean enabled = arguments.getBoolean(ENABLED_KEY, false);
            enableButton.setChecked(enabled);

            String dateTypeStr = args.getString(DATE_TYPE_KEY);

            if (dateTypeStr != null) {
                // valueOf throws IllegalArgumentException for a string that matches no constant.
                dateType = FilteredDateType.valueOf(dateTypeStr);
            }

            // A missing key keeps the default computed above.
            startDate = args.getLong(START_DATE_KEY, startDate);
            endDate = args.getLong(END_DATE_KEY, endDate);
        }

        // Zeroing hour, minute and second makes the range begin at the start of the chosen day.
        m_startDate = Calendar.getInstance();
        m_startDate.setTimeInMillis(startDate);
        m_startDate.set(Calendar.HOUR_OF_DAY, 0);
        m_startDate.set(Calendar.MINUTE, 0);
        m_startDate.set(Calendar.SECOND, 0);

        // Setting the time to 23:59:59 makes the range cover the whole last day; for example, an
        // end passed as 14:30 on some day becomes 23:59:59 of that same day.
        m_endDate = Calendar.getInstance();
        m_endDate.setTimeInMillis(endDate);
        m_endDate.set(Calendar.HOUR_OF_DAY, 23);
        m_endDate.set(Calendar.MINUTE, 59);
        m_endDate.set(Calendar.SECOND, 59);

        // This runs before the radio group listener is attached below, so restoring the preset
        // does not switch the filter on by itself.
        setTypeSelection(view, dateType);

        TextView startDateText = (TextView) view.findViewById(R.id.startDateText);
        String formattedStart = ConversionUtils.formatDate(startDate);
        startDateText.setText(formattedStart);

        ImageButton startDateButton = (ImageButton) view.findViewById(R.id.startDateButton);
        // Each date button, and the preset group, first forces the toggle on, so choosing a value
        // also turns the filter on.
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableFilterOnButton();
                startButtonClicked();
            }

        });

        ImageButton endDateButton = (ImageButton) view.findViewById(R.id.endDateButton);
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableFilterOnButton();
                endButtonClicked();
            }

        });

        RadioGroup rb = (RadioGroup) view.findViewById(R.id.rangeGroup);
        rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                enableFilterOnButton();
            }

        });

        TextView endDateText = (TextView) view.findViewById(R.id.endDateText);
        String formattedEnd = ConversionUtils.formatDate(endDate);
        endDateText.setText(formattedEnd);

        return view;
    }

    /**
     * Opens a date picker seeded with the current end date. Calendar.MONTH and the picker both
     * count months from 0, so the values pass through unchanged.
     */
    protected void endButtonClicked() {
        int year = m_endDate.get(Calendar.YEAR);
        int monthOfYear = m_endDate.get(Calendar.MONTH);
        int dayOfMonth = m_endDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set(year, month, day) leaves the hour, minute and second fields alone, so the
                // 23:59:59 end-of-day time from onCreateView survives the new date.
                m_endDate.set(year, monthOfYear, dayOfMonth);

                String date = ConversionUtils.formatDate(m_endDate.getTimeInMillis());

                // The view is looked up when the date is picked, by which time the fragment's view
                // exists.
                TextView editText = (TextView) getView().findViewById(R.id.endDateText);
                editText.setText(date);
            }
        };

        DatePickerDialog dp = new DatePickerDialog(getActivity(), datePickerListener, year, monthOfYear, dayOfMonth);
        dp.show();
    }

    /**
     * This only ever turns the toggle on; turning it off is left to the user.
     */
    protected void enableFilterOnButton() {
        ToggleButton enableButton = (ToggleButton) getView().findViewById(R.id.enableDateSelection);
        boolean checked = enableButton.isChecked();
        if (!checked) {
            enableButton.setChecked(true);
        }
    }

    protected void startButtonClicked() {
        int year = m_startDate.get(Calendar.YEAR);
        int monthOfYear = m_startDate.get(Calendar.MONTH);
        int dayOfMonth = m_startDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date fields change here, so the 00:00:00 start time set in onCreateView
                // is kept.
                m_startDate.set(year, monthOfYear, dayOfMonth);

                String date = ConversionUtils.formatDate(m_startDate.getTimeInMillis());

                TextView editText = (TextView) getView().findViewById(R.id.startDateText);
                editText.setText(date);
            }
        };

        DatePickerDialog dp = new DatePickerDialog(getActivity(), datePickerListener, year, monthOfYear, dayOfMonth);

        dp.show();
    }

    /**
     * Maps the checked radio button to a preset. With nothing checked (id -1) or an unknown id,
     * the result stays RANGE.
     */
    private FilteredDateType getDateType(View view) {
        RadioGroup rangeGroup = (RadioGroup) view.findViewById(R.id.rangeGroup);
        int checkedId = rangeGroup.getCheckedRadioButtonId();

        FilteredDateType dateType = FilteredDateType.RANGE;
        switch (checkedId) {
            case R.id.todayButton:
                dateType = FilteredDateType.TODAY;
                break;
            case R.id.weekButton:
                dateType = FilteredDateType.LAST_7DAYS;
                break;
            case R.id.monthButton:
                dateType = FilteredDateType.LAST_30DAYS;
                break;
            case R.id.rangeButton:
                dateType = FilteredDateType.RANGE;
                break;
            default:
                break;
        }
        return dateType;
    }

    /**
     * The reverse of getDateType: it checks the radio button for the preset, with the range button
     * as the fallback.
     */
    private void setTypeSelection(View view, FilteredDateType dateType) {
        int selectionId = R.id.rangeButton;

        switch (dateType) {
            case TODAY:
                selectionId = R.id.todayButton;
                break;
            case LAST_7DAYS:
                selectionId = R.id.weekButton;
                break;
            case LAST_30DAYS:
                selectionId = R.id.monthButton;
                break;
            case RANGE:
                selectionId = R.id.rangeButton;
                break;
            default:
                break;

        }

        RadioButton selectedButton = (RadioButton) view.findViewById(selectionId);
        selectedButton.setChecked(true);
    }

    /**
     * This runs on every pause, not only on dismissal, so the host can receive the same values
     * more than once. The report is sent before super.onPause.
     */
    @Override
    public void onPause() {

        FilteredDateType dateType = getDateType(getView());

        ToggleButton enableButton = (ToggleButton) getView().findViewById(R.id.enableDateSelection);
        boolean enabled = enableButton.isChecked();

        long startDate = m_startDate.getTimeInMillis();
        long endDate = m_endDate.getTimeInMillis();

        FragmentActivity activity = getActivity();

        // A host that does not implement the listener gets no report.
        if (activity instanceof SelectDateRangeDialogListener) {
            ((SelectDateRangeDialogListener) activity).onSelectDateRangeDialogCompleted(enabled, dateType, startDate, endDate);
        }

        super.onPause();
    }

    /**
     * No keys of its own are added, so restored values come only from what the arguments hold.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
