/*
 * Shows a dialog for filtering by a minimum and maximum price, with a toggle that says whether the
 * filter is on. newInstance stores the flag and both prices as arguments. onCreateView writes the
 * prices into the two text fields through MeasurementConverter.toLimitedDecimalForInput and makes
 * a tap on either field switch the toggle on. onPause parses both fields with
 * ConversionUtils.localParseDouble and reports the flag and the two numbers to the host activity
 * without comparing them.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

public class SelectPriceDialogFragment extends DialogFragment {

    public static interface SelectPriceDialogListener {

        void onSelectPriceDialogCompleted(boolean enable, double minPrice, double maxPrice);

    }

    private static final String ENABLED_KEY = "enabled";
    private static final String MAXIMUM_PRICE_KEY = "maxPrice";
    private static final String MINIMUM_PRICE_KEY = "minPrice";

    static SelectPriceDialogFragment newInstance(boolean enabled, double minPrice, double maxPrice) {
        SelectPriceDialogFragment f = new SelectPriceDialogFragment();
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putBoolean(ENABLED_KEY, enabled);
        args.putDouble(MINIMUM_PRICE_KEY, minPrice);
        args.putDouble(MAXIMUM_PRICE_KEY, maxPrice);
        f.setArguments(args);

        return f;
    }

    public SelectPriceDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_price_fragment, container, false);

        Bundle args = getArguments();

        // Falls back to the saved state bundle when there are no arguments.
        if (args == null) {
            args = savedInstanceState;
        }

        // With neither bundle, the fields keep the layout's content and get no click listeners, so
        // tapping them will not switch the filter on.
        if (args != null) {
            ToggleButton enableButton = (ToggleButton) view.findViewById(R.id.enablePriceSelection);
            boolean enabled = args.getBoolean(ENABLED_KEY, false);
            enableButton.setChecked(enabled);

            // A missing key reads as 0.0.
            double minPriceVal = args.getDouble(MINIMUM_PRICE_KEY, 0.0);
            TextView minPrice = (TextView) view.findViewById(R.id.minPriceText);
            String price = MeasurementConverter.toLimitedDecimalForInput(minPriceVal);
            minPrice.setText(price);
            minPrice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    enableFilterOnButton();
                }

            });

            double maxPriceVal = args.getDouble(MAXIMUM_PRICE_KEY, 0.0);
            TextView maxPrice = (TextView) view.findViewById(R.id.maxPriceText);
            price = MeasurementConverter.toLimitedDecimalForInput(maxPriceVal);
            maxPrice.setText(price);
            maxPrice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    enableFilterOnButton();
                }

            });
        }

        return view;
    }

    /**
     * This only ever switches the toggle on; turning it off is left to the user.
     */
    protected void enableFilterOnButton() {
        ToggleButton enableButton = (ToggleButton) getView().findViewById(R.id.enablePriceSelection);
        boolean enabled = enableButton.isChecked();
        if (!enabled) {
            enableButton.setChecked(true);
        }
    }

    /**
     * This runs on every pause and reads the text as currently typed, so edits reach the host
     * without a confirm step. The report goes out before super.onPause.
     */
    @Override
    public void onPause() {

        TextView minPrice = (TextView) getView().findViewById(R.id.minPriceText);
        CharSequence text = minPrice.getText();
        // Parsing is left to ConversionUtils, so its handling of empty or malformed text decides
        // what number is sent.
        double minPriceVal = ConversionUtils.localParseDouble(text.toString());

        TextView maxPrice = (TextView) getView().findViewById(R.id.maxPriceText);
        double maxPriceVal = ConversionUtils.localParseDouble(maxPrice.getText().toString());

        ToggleButton enableButton = (ToggleButton) getView().findViewById(R.id.enablePriceSelection);
        boolean enabled = enableButton.isChecked();

        FragmentActivity activity = getActivity();
        if (activity instanceof SelectPriceDialogListener) {
            ((SelectPriceDialogListener) activity).onSelectPriceDialogCompleted(enabled, minPriceVal, maxPriceVal);
        }

        super.onPause();
    }

}
