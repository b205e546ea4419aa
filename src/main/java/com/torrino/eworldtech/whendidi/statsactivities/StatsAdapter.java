/*
 * Renders each Stat as a row in a ListView. The constructor caches the inflater and an action bar
 * height chosen by screen orientation. getView then fills the row's date and count, plus quantity
 * and price totals and averages when those are switched on. The caller supplies the layout id, and
 * that layout must contain the text views for whichever of quantity and price are enabled.
 * Subclasses supply only formatDate, which decides how the period's date reads.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

import java.util.Date;
import java.util.List;

public abstract class StatsAdapter extends ArrayAdapter<Stat> {

    /**
     * Inflated for every new row in getView and also handed to ArrayAdapter.
     */
    protected final int m_layoutId;
    private final boolean m_hasQuantity;
    private final boolean m_hasPrice;

    protected LayoutInflater m_inflater;

    /**
     * Top padding in pixels for row 0, fixed at construction from the orientation at that moment.
     */
    private int m_actionbarSize = 0;

    private Measurement m_topicMeasurement;

    public StatsAdapter(final Context context, final int layoutId, final List<Stat> list,
                        final boolean hasQuantity, final boolean hasPrice,
                        final Measurement topicMeasurement) {
        super(context, layoutId, list);
        m_layoutId = layoutId;
        m_hasQuantity = hasQuantity;
        m_hasPrice = hasPrice;
        m_topicMeasurement = topicMeasurement;

        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources res = context.getResources();
        int orientation = res.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
             m_actionbarSize = DisplayUtils.getActionbarSize(context, Configuration.ORIENTATION_LANDSCAPE);
        } else {
             // Any orientation other than landscape takes this branch, which passes a different
             // orientation code to the helper.
             m_actionbarSize = DisplayUtils.getActionbarSize(context, 3);
        }
    }

    /**
     * findViewById returns null if labelId is not in the row, and setText then throws, so every id
     * written in getView must exist in m_layoutId.
     */
    protected void setTextView(final View view, int labelId, final String text) {
        TextView label = (TextView) view.findViewById(labelId);
        label.setText(text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Stat stat = getItem(position);

        View rowView = convertView;
        // A recycled row keeps the background and padding of the position it last showed, which is
        // why both are set on every call below.
        if (rowView == null) {
            rowView = m_inflater.inflate(m_layoutId, parent, false);
        }

        //for this row, set alternating background, based on position
        if (position % 2 == 0) {
            rowView.setBackgroundResource(R.color.row_background);
        } else {
            rowView.setBackgroundResource(R.color.row_alt_background);
        }

        //apply top padding to the first row so it is not obscured by the ActionBar
        if (position == 0) {
            // The else branch must also reset padding to zero, otherwise a recycled former row 0
            // would keep its gap further down the list.
            rowView.setPadding(0, m_actionbarSize, 0, 0);
        } else {
            rowView.setPadding(0, 0, 0, 0);
        }

        Date eventDate = new Date(stat.getStatDateMs());
        String fullDate = formatDate(eventDate);
        setTextView(rowView, R.id.eventrow_date, fullDate);

        // The count is shown as a plain integer string, so 3 becomes "3".
        setTextView(rowView, R.id.eventrow_count, "" + stat.getCount());

        // The flags must match the layout: with m_hasQuantity true and a time-only layout, the
        // quantity lookups find no view and fail.
        if (m_hasQuantity) {
            String quantityTotal = MeasurementConverter.forDisplay(m_topicMeasurement, stat.getQuantityTotal());
            setTextView(rowView, R.id.eventrow_quantity,quantityTotal);

            String quantityAverage =  MeasurementConverter.forDisplay(m_topicMeasurement, stat.calculateQuantityAverage());
            setTextView(rowView, R.id.eventrow_quantityaverage, quantityAverage);
        }
        if (m_hasPrice) {
            String priceTotal = ConversionUtils.formatPrice(stat.getPriceTotal());
            setTextView(rowView, R.id.eventrow_price, "" + priceTotal);

            String priceAverage = ConversionUtils.formatPrice(stat.calculatePriceAverage());
            setTextView(rowView, R.id.eventrow_priceaverage, "" + priceAverage);
        }

        return rowView;
    }

    /**
     * Called once per row with the stat's start time, so each subclass picks the date format for
     * its own period.
     */
    protected abstract String formatDate(Date date);


}
