/*
 * Opens the settings screen by adding a WhenDidIPreferenceFragment whose "resource" argument names
 * the XML it loads.
 */
package com.torrino.eworldtech.whendidi.prefs;

import android.os.Bundle;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;

/**
 * The settings screen: hosts WhenDidIPreferenceFragment on the "preferences" XML.
 */
public class WhenDidIPreferencesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);

		// On recreation the restored fragment is kept rather than replaced by a new one.
		if (savedInstanceState == null) {
			WhenDidIPreferenceFragment fragment = new WhenDidIPreferenceFragment();
			Bundle args = new Bundle();
			args.putString("resource", "preferences");
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
