/*
 * Dialog that shows an HTML string as styled, scrollable text under a title, with a Done button
 * that dismisses it. The caller sets the text and title through the setters before showing it.
 * Both values are written to the instance state and read back in onCreateView, so they survive the
 * dialog being recreated without the setters being called again.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.R;

public class ShowTextDialogFragment extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The style and theme are set in onCreate, before the dialog and its view are created.
		int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Holo_Light_Dialog;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View tempView = inflater.inflate(R.layout.show_text_dialog, container);
		//-- Handle state restore
		if (savedInstanceState != null) {
			final String savedTextHtml = savedInstanceState.getString(TEXT_KEY);
			if (savedTextHtml != null) {
				m_textHtml = savedTextHtml;
			}
			final String title = savedInstanceState.getString(TITLE_KEY);
			if (title != null) {
				m_title = title;
			}
		}
		
		getDialog().setTitle(m_title);
		
		// Set content
		TextView textView = (TextView) tempView.findViewById(R.id.stat_info);
        Spanned html = Html.fromHtml(m_textHtml);
        textView.setText(html);
        // A scrolling movement method lets long stat text scroll inside the TextView.
        textView.setMovementMethod(new ScrollingMovementMethod());

        // Done button
		Button updateButton = (Button) tempView.findViewById(R.id.done_button);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    doneClicked();
			}
		});
		
		return tempView;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Both values are stored under fixed keys that onCreateView reads back.
		outState.putString(TEXT_KEY, m_textHtml);
		outState.putString(TITLE_KEY, m_title);
		super.onSaveInstanceState(outState);
	}

	public void setDialogTitle(String title) {
		m_title = title;
	}

	public void setText(String stats) {
		m_textHtml = stats;
	}
	
	protected void doneClicked() {
		dismiss();
	}
	
	private static final String TEXT_KEY = "DisplayText";
	private static final String TITLE_KEY = "Title";
	
	private String m_textHtml;
	private String m_title;

}
