/*
 * Base class for chart fragments that builds chart titles and supplies three label formatters.
 * deriveTitle appends the measurement name and, for duration measurements, the time unit chosen in
 * Preferences, so it needs the fragment to be attached to an activity. The formatters differ only
 * in their decimal places, and each one turns a zero value into an empty label.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.support.v4.app.Fragment;

import com.github.mikephil.charting.utils.ValueFormatter;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.prefs.Preferences;

import java.text.DecimalFormat;

/**
 * Parent class for charting Fragments.
 */
public class ChartFragment extends Fragment {

    /**
     * Example: dataDescription " Count" with measurement name "Run" gives " Count (Run)"; a null
     * name adds no brackets, and a duration measurement may add " in " plus the DurationType text.
     */
    protected String deriveTitle(Measurement measurement, String dataDescription) {
        String title = "";

        String measurementName = measurement.getName();
        title += dataDescription; // " Count", " Cost (??)", etc.
        if (measurementName != null) {
            title += " (" + measurementName + ")";
        }
        if (measurement.getMeasurementType().isDuration()) {
            // Show in units used by Measurement
            MeasurementFormatType measurementFormat = measurement.getMeasurementFormat();
            Preferences.DurationType durationType = null;
            Preferences prefs = new Preferences(getActivity());
            // Only these three formats look up a unit in Preferences; any other duration format
            // leaves durationType null, so no unit is added to the title.
            switch (measurementFormat) {
                case DURATION_HHMM:
                    durationType = prefs.getDurationConversion();
                    break;
                case DURATION_HHMMSS:
                    durationType = prefs.getElapsedTimeConversion();
                    break;
                case DURATION_MMSS:
                    durationType = prefs.getDurationShortConversion();
                    break;
            }
            if (durationType != null) {
                title += " in " + durationType.toString();
            }
        }

        return title;
    }

    /**
     * Utility class to format integer values.
     */
    protected class CountFormatter implements ValueFormatter {
        private DecimalFormat mFormat;

        public CountFormatter() {
            // No fraction digits, with grouping separators, so 1234.6 is rounded and shown as
            // "1,235".
            mFormat = new DecimalFormat("###,###,###,###"); // no decimals
        }

        @Override
        public String getFormattedValue(float value) {
            // A zero value gives an empty label, so zero entries show no number text.
            return value == 0.0f ? "" : mFormat.format(value);
        }
    }

    /**
     * Utility class to format neutral decimal values in labels. Uses one decimal place.
     */
    protected class DecimalFormatter implements ValueFormatter {
        private DecimalFormat mFormat;

        public DecimalFormatter() {
            // The "0" before the point keeps a leading digit, so 0.5 shows as "0.5"; 1234.56 shows
            // as "1,234.6".
            mFormat = new DecimalFormat("###,###,###,##0.0"); // use one decimal
        }

        @Override
        public String getFormattedValue(float value) {
            return value == 0.0f ? "" : mFormat.format(value);
        }
    }

    /**
     * Utility class to format price values in labels: 2 decimal places.
     */
    protected class CurrencyFormatter implements ValueFormatter {
        private DecimalFormat mFormat;

        public CurrencyFormatter() {
            // Always two decimals, so 3.5 shows as "3.50".
            mFormat = new DecimalFormat("###,###,###,##0.00"); // use two digits
        }

        @Override
        public String getFormattedValue(float value) {
            return value == 0.0f ? "" : mFormat.format(value);
        }
    }
}
