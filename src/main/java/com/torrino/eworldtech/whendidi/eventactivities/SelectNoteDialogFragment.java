/*
 * Shows a dialog for filtering by note text, with a toggle that says whether the filter is on.
 * newInstance stores the note and the flag as arguments, and onCreateView puts them into the
 * toggle and the text field. Tapping the field switches the toggle on. In onPause the typed text
 * is trimmed and reported to the host activity, and a blank note turns the filter off.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;

public class SelectNoteDialogFragment extends DialogFragment {

    public static interface SelectNoteDialogListener {
        void onSelectNoteDialogCompleted(boolean enable, String note);
    }

    private static final String ENABLED_KEY = "enabled";
    private static final String NOTE_KEY = "note";

    static SelectNoteDialogFragment newInstance(boolean enabled, String note) {
        SelectNoteDialogFragment f = new SelectNoteDialogFragment();

        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        // The note may be null, in which case the bundle holds null under this key.
        args.putString(NOTE_KEY, note);
        args.putBoolean(ENABLED_KEY, enabled);
        f.setArguments(args);

        return f;
    }

    public SelectNoteDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_note_fragment, container, false);

        // Used when there are no arguments, which leaves the field empty.
        String note = "";

        Bundle arguments = getArguments();
        if (arguments != null) {
            ToggleButton enableButton = (ToggleButton) view.findViewById(R.id.enableSearch);
            boolean enabled = arguments.getBoolean(ENABLED_KEY, false);
            enableButton.setChecked(enabled);

            note = arguments.getString(NOTE_KEY);
        }

        EditText eventNote = (EditText) view.findViewById(R.id.note_edit);
        eventNote.setText(note);
        eventNote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableFilterOnButton();
            }

        });

        return view;
    }

    /**
     * This only switches the toggle on, never off.
     */
    protected void enableFilterOnButton() {
        ToggleButton enableButton = (ToggleButton) getView().findViewById(R.id.enableSearch);
        boolean enabled = enableButton.isChecked();
        if (!enabled) {
            enableButton.setChecked(true);
        }
    }

    /**
     * This runs on every pause, before super.onPause, so the host may receive the same values more
     * than once.
     */
    @Override
    public void onPause() {

        View view = getView();
        ToggleButton enableButton = (ToggleButton) view.findViewById(R.id.enableSearch);
        boolean enabled = enableButton.isChecked();

        EditText eventNote = (EditText) view.findViewById(R.id.note_edit);
        String note = eventNote.getText().toString();
        note = note.trim();

        // Blank or whitespace-only text overrides the toggle. For example, "   " trims to "" and
        // is reported as disabled with a null note, while "  milk " is sent as "milk".
        if (note.length() == 0) {
            enabled = false;
            note = null;
        }

        FragmentActivity activity = getActivity();

        // A host that does not implement the listener gets no report.
        if (activity instanceof SelectNoteDialogListener) {
            ((SelectNoteDialogListener) activity).onSelectNoteDialogCompleted(enabled, note);
        }

        super.onPause();
    }
}
