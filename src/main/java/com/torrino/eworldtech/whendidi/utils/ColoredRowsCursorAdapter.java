/*
 * Colours cursor rows by position: even rows get row_background, odd rows row_alt_background.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torrino.eworldtech.whendidi.R;

/**
 * A SimpleCursorAdapter whose rows alternate between the row and alternate row background colours.
 */
public class ColoredRowsCursorAdapter extends SimpleCursorAdapter {

    public ColoredRowsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // Flags 0 registers no content observer on the cursor.
        super(context, layout, c, from, to, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every call because a recycled view keeps the colour of its previous row; row 0
        // gets row_background.
        view.setBackgroundResource(position % 2 == 0 ? R.color.row_background : R.color.row_alt_background);
        return view;
    }
}
