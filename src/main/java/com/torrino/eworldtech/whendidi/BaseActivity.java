/*
 * Base activity that the app's screens extend for a navigation drawer, widget-launch handling and
 * access to the shared storage. onCreate records whether the launching intent carried a WIDGET_ID
 * extra; that flag hides the up button, sends back presses to the launcher and finishes the screen
 * when the user leaves it. onPostCreate then wires the drawer only if the subclass layout holds
 * both drawer views. Each drawer handler builds an intent and passes it through startDrawerLaunch.
 * Storage getters wrap the application's single database adapter.
 */
package com.torrino.eworldtech.whendidi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.backup.BackupActivity;
import com.torrino.eworldtech.whendidi.backup.DropboxActivity;
import com.torrino.eworldtech.whendidi.backup.GoogleDriveActivity;
import com.torrino.eworldtech.whendidi.chart.MainChartActivity;
import com.torrino.eworldtech.whendidi.eventactivities.FilteredEventsActivity;
import com.torrino.eworldtech.whendidi.measurementactivities.MainMeasurementsActivity;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.prefs.WhenDidIPreferencesActivity;
import com.torrino.eworldtech.whendidi.statsactivities.MainStatsActivity;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.AppDataStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.summaryactivities.MainSummaryActivity;
import com.torrino.eworldtech.whendidi.topicsactivities.MainTopicsActivity;
import com.torrino.eworldtech.whendidi.utils.ChangeWatcher;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

public class BaseActivity extends ActionBarActivity
{
	/**
	 * Request code used when the settings screen is opened from the drawer; it is protected so
	 * subclasses can match it in their result handling.
	 */
	protected static final int RC_PREFERENCES = 10;

	private CharSequence m_title;
	private CharSequence m_drawerTitle;
	private View m_drawerList;
	private ActionBarDrawerToggle m_drawerToggle;
	private DrawerLayout m_drawerLayout;
	/**
	 * Stays false when there is no launching intent; it is read by back, up and leave handling.
	 */
	boolean m_widgetLaunched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		if (i != null)
		{
			// Only the presence of the extra counts; its value is ignored.
			boolean widgetLaunch = i.hasExtra(ActivityConstants.WIDGET_ID);

			if (widgetLaunch)
			{
				m_widgetLaunched = true;
			}
			else
			{
				m_widgetLaunched = false;
			}
		}

		ActionBar ab = getSupportActionBar();
		// A widget-launched screen shows no up button; its back press goes to the launcher
		// instead.
		if (ab != null && !m_widgetLaunched)
		{

			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.

		m_title = m_drawerTitle = getTitle();
		// The lookup happens here, after the subclass's onCreate has set its content view. A
		// layout without these ids gets no drawer, and the home button then finishes the activity.
		m_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		m_drawerList = findViewById(R.id.left_drawer);

		if (m_drawerLayout != null && m_drawerList != null)
		{
			m_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

			// The callbacks swap the action bar title and rebuild the options menu each time the
			// drawer settles open or closed.
			m_drawerToggle = new ActionBarDrawerToggle(this, m_drawerLayout,
					R.string.drawer_open, R.string.drawer_close)
			{

				@Override
				public void onDrawerClosed(View view)
				{
					getSupportActionBar().setTitle(m_title);
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onDrawerOpened(View drawerView)
				{
					getSupportActionBar().setTitle(m_drawerTitle);
					supportInvalidateOptionsMenu();
				}
			};
			m_drawerLayout.setDrawerListener(m_drawerToggle);

			// Brings the indicator into line with the drawer's current open state after any
			// restored state has been applied.
			m_drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The toggle is null when the layout has no drawer.
		if (m_drawerToggle != null)
		{
			m_drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Starts the target only when it is not the current screen, or when it names a home tab to show,
	 * so choosing the current page just closes the drawer. This needs a drawer layout; otherwise
	 * m_drawerLayout is null.
	 */
	protected void startDrawerLaunch(Intent i, String className)
	{
		// getClass() gives the runtime subclass. From MainTopicsActivity, tapping Topics matches
		// the name and has no HOME_TAB extra, so nothing starts. The alerts, activities and
		// quick-links handlers always start MainActivity because they set HOME_TAB.
		String myClassName = getClass().getName();

		if (!myClassName.equals(className) || i.hasExtra(ActivityConstants.HOME_TAB))
		{
			startActivity(i);
		}

		m_drawerLayout.closeDrawer(m_drawerList);
	}

	public void onDrawerAlerts(View v)
	{
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra(ActivityConstants.HOME_TAB, MainActivity.HomeTabPage.ALERTS_PAGE);
		// CLEAR_TOP removes any activities above an existing MainActivity in the task, so the home
		// screen is reached again rather than stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startDrawerLaunch(i, MainActivity.class.getName());
	}

	public void onDrawerActivities(View v)
	{
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra(ActivityConstants.HOME_TAB, MainActivity.HomeTabPage.MORE_ACTVITIES_PAGE);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startDrawerLaunch(i, MainActivity.class.getName());
	}

	public void onDrawerQuickLinks(View v)
	{
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra(ActivityConstants.HOME_TAB, MainActivity.HomeTabPage.FAVOURITES_PAGE);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startDrawerLaunch(i, MainActivity.class.getName());
	}

	public void onDrawerEvents(View v)
	{
		Intent i = new Intent(this, FilteredEventsActivity.class);
		startDrawerLaunch(i, FilteredEventsActivity.class.getName());
	}

	public void onDrawerTopics(View v)
	{
		Intent i = new Intent(this, MainTopicsActivity.class);
		startDrawerLaunch(i, MainTopicsActivity.class.getName());
	}

	public void onDrawerCharts(View v)
	{
		Intent i = new Intent(this, MainChartActivity.class);
		startDrawerLaunch(i, MainChartActivity.class.getName());
	}

	public void onDrawerMeasurements(View v)
	{
		Intent i = new Intent(this, MainMeasurementsActivity.class);
		startDrawerLaunch(i, MainMeasurementsActivity.class.getName());
	}

	public void onDrawerStatistics(View v)
	{
		Intent i = new Intent(this, MainStatsActivity.class);
		startDrawerLaunch(i, MainStatsActivity.class.getName());
	}

	public void onDrawerSummary(View v)
	{
		Intent i = new Intent(this, MainSummaryActivity.class);
		startDrawerLaunch(i, MainSummaryActivity.class.getName());
	}

	public void onDrawerSettings(View v)
	{
		Intent i = new Intent(this, WhenDidIPreferencesActivity.class);
		// Settings skips startDrawerLaunch and always opens, for a result under RC_PREFERENCES,
		// even from the settings screen itself.
		startActivityForResult(i, RC_PREFERENCES);
		m_drawerLayout.closeDrawer(m_drawerList);
	}

	public void onDrawerBackupLocal(View v)
	{
		Intent i = new Intent(this, BackupActivity.class);
		startDrawerLaunch(i, BackupActivity.class.getName());
	}

	public void onDrawerBackupDropbox(View v)
	{
		Intent i = new Intent(this, DropboxActivity.class);
		startDrawerLaunch(i, DropboxActivity.class.getName());
	}

	public void onDrawerBackupGoogle(View v)
	{
		Intent i = new Intent(this, GoogleDriveActivity.class);
		startDrawerLaunch(i, GoogleDriveActivity.class.getName());
	}

	protected void goHomeScreen()
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		// Starting the launcher from an activity context needs a new task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	protected WhenDidIDatabaseAdapter getDBAdapter()
	{
		// Every getter below builds a fresh utils object per call, but all of them share the
		// adapter held by the application.
		WhenDidIApplication app = (WhenDidIApplication) getApplication();
		return app.getDBAdapter();
	}

	protected MeasurementStorageUtils getMeasurementStorageUtils()
	{
		return new MeasurementStorageUtils(getDBAdapter());
	}

	protected TopicsStorageUtils getTopicsStorageUtils()
	{
		return new TopicsStorageUtils(getDBAdapter());
	}

	protected EventsStorageUtils getEventsStorageUtils()
	{
		return new EventsStorageUtils(getDBAdapter());
	}

	protected AppDataStorageUtils getAppDataStorageUtils()
	{
		return new AppDataStorageUtils(getDBAdapter());
	}

	protected FavouritesStorageUtils getFavouritesStorageUtils()
	{
		return new FavouritesStorageUtils(getDBAdapter());
	}

	protected AlertsStorageUtils getAlertsStorageUtils()
	{
		return new AlertsStorageUtils(getDBAdapter());
	}

	protected void setTextView(int textViewId, String text)
	{
		TextView tv = (TextView) findViewById(textViewId);

		// Throws if no view has this id or if the view is not a TextView.
		tv.setText(text);
	}

	protected String getTextViewContent(int textViewId)
	{
		TextView tv = (TextView) findViewById(textViewId);
		CharSequence csq = tv.getText();

		return csq.toString();
	}

	protected Preferences getPreferences()
	{
		WhenDidIApplication app = (WhenDidIApplication) getApplication();
		return app.getPreferences();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		// Up/home toggles the drawer when one exists; without one it closes this screen.
		if (item.getItemId() == android.R.id.home)
		{
			if (m_drawerLayout != null)
			{
				if (m_drawerLayout.isDrawerOpen(m_drawerList))
				{
					m_drawerLayout.closeDrawer(m_drawerList);
				}
				else
				{
					m_drawerLayout.openDrawer(m_drawerList);
				}
			}
			else
			{
				finish();
			}
			consumed = true;
		}
		else if (item.getItemId() == R.id.share)
		{
			// The share hook runs but consumed stays false, so the method still reports the item
			// as not handled.
			onShareSelected();
		}

		return consumed;
	}

	/**
	 * Empty by default; subclasses override it to share.
	 */
	protected void onShareSelected()
	{
	}

	/**
	 * With the preference off, back goes straight ahead. Otherwise any non-null watcher that
	 * reports a change brings up a confirmation dialog. With watchers (null, changed) the dialog
	 * shows; with no watchers back proceeds. Choosing "Yes" calls finish() directly rather than
	 * processBackPressed; the "No" button has a null listener.
	 */
	protected void checkBackButtonPress(Context ctx, ChangeWatcher... watchers)
	{
		Preferences prefs = getPreferences();
		boolean checkBackButton = prefs.doBackButtonCheck();

		if (!checkBackButton)
		{
			processBackPressed();
		}
		else
		{
			boolean callback = true;

			for (int i = 0; i < watchers.length; i++)
			{
				ChangeWatcher cw = watchers[i];

				if (cw != null && cw.hasChanged())
				{
					callback = false;
				}
			}

			if (callback)
			{
				processBackPressed();
			}
			else
			{
				Dialog ad = DisplayUtils.createYesNoWarningDialog(ctx,
						"Fields have been modified, are you sure you want to leave?", "Yes", "No",
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								BaseActivity.this.finish();
							}
						}, null);

				ad.show();
			}
		}
	}

	protected void processBackPressed()
	{

		// A widget-launched screen has no app back stack, so it opens the launcher and finishes
		// instead of using the normal back behaviour.
		if (m_widgetLaunched)
		{
			goHomeScreen();
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onBackPressed()
	{
		processBackPressed();
	}

	protected boolean isWidgetLaunched()
	{
		return m_widgetLaunched;
	}

	protected void setVisibility(View parent, int id, boolean isVisible)
	{
		View v = parent.findViewById(id);

		if (v != null)
		{
			if (isVisible)
			{
				v.setVisibility(View.VISIBLE);
			}
			else
			{
				// GONE, not INVISIBLE, so the hidden view takes no layout space; an id not found
				// under parent is ignored.
				v.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		// Widget-launched screens finish when the user leaves them, for example by pressing Home.
		if (isWidgetLaunched())
		{
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{

		WhenDidIApplication app = (WhenDidIApplication) getApplication();
		
		// Runs on every activity destroy, before the framework teardown.
		app.saveLastTopic();
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
