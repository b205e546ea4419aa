package com.torrino.eworldtech.whendidi.topicsactivities;

import android.os.Bundle;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;

/**
 * Main screen for topics, with topics list and action bar.
 * 
 */
public class MainTopicsActivity extends BaseActivity {

	/**
	 * All of the screen's content comes from the topicmain layout; this activity adds no logic of
	 * its own.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topicmain);
	}
}
