/*
 * Shows a title-less dialog where the user enters a topic search pattern. newInstance puts the
 * starting pattern in the fragment arguments and keeps the caller's listener in a field.
 * onCreateView fills the text box from those arguments. Either button hands the trimmed text to
 * the listener, with searching true for Search and false for Cancel, then dismisses the dialog.
 * Because the listener lives only in a field, a fragment recreated by the system reports nothing
 * unless setListener is called again.
 */
package com.torrino.eworldtech.whendidi.topicsactivities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrino.eworldtech.whendidi.R;

public class TopicsSearchDialogFragment extends DialogFragment {
	
	/**
	 * Receives whether Search or Cancel was pressed, together with the trimmed pattern, which is
	 * passed even on cancel.
	 */
	public interface TopicsSearchDialogListener {
		public void onTopicsSearchDialogCompleted(boolean searching,String pattern);
	}

	private static final String SEARCH_KEY = "search";
	
	private TopicsSearchDialogListener m_listener;
	
	/**
	 * Create a new instance of Topics search dialog, providing the pattern in an argument.
	 */
	public static TopicsSearchDialogFragment newInstance(TopicsSearchDialogListener listener,boolean enabled,String pattern) {
		TopicsSearchDialogFragment f = new TopicsSearchDialogFragment();

		// A theme of 0 leaves the dialog on the default theme for that style.
		f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		f.setListener(listener);
		
		// Supply the search pattern as an argument.
		Bundle args = new Bundle();
		args.putString(SEARCH_KEY, pattern);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_topic_fragment, container, false);
		
		String searchString = null;
		Bundle bundle = getArguments();
		// Arguments are null only for an instance not built by newInstance; the saved state is
		// then tried.
		if (bundle == null)
		{
			//Likely due to orientation change so retrieve state from saved instance
			bundle = savedInstanceState;
		}


		searchString = bundle.getString(SEARCH_KEY);
		// A missing pattern shows an empty box.
		if (searchString == null) {
			//Default to an empty pattern
			searchString = "";
		}
		
		TextView searchEdit = (TextView) v.findViewById(R.id.search_edit);
		searchEdit.setText(searchString);
		
		Button cancelButton = (Button) v.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog(false);
			}
		});
		
		Button searchButton = (Button) v.findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog(true);
			}
		});
		
		return v;
	}

	
	private boolean enableFilterOnTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_UP))
		{
			ToggleButton enableTB = (ToggleButton) getView().findViewById(R.id.enableSearch);
			boolean enabled = enableTB.isChecked();
			if (!enabled)
			{
				//Automatically set as enabled.
				enableTB.setChecked(true);
			}
		}
		return false;
	}
	
	private void dismissDialog(boolean searching) {
		
		TextView searchTextView = (TextView) getView().findViewById(R.id.search_edit);
		// The pattern is trimmed, so "  walk " is reported as "walk".
		String pattern = searchTextView.getText().toString().trim();
		
		if (m_listener != null)	{
			m_listener.onTopicsSearchDialogCompleted(searching,pattern);
		}
		// Clearing the listener after the call means any later dismissDialog on this instance
		// notifies nobody.
		m_listener = null;
		dismiss();
	}
	
	public void setListener(TopicsSearchDialogListener listener) {
		m_listener = listener;
	}

}
