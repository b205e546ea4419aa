/*
 * Activity that shows statistics for the selected topic on three swipeable pages: daily, weekly
 * and monthly. Each page is a StatsFragment created with the topic id and stats type. Action bar
 * tabs and the ViewPager are kept in step both ways, and the page listener records the current tab
 * position, which the favourite and share actions read. When the topic changes,
 * notifyDataSetChanged combined with getItemPosition and m_lastTopicId forces every page to be
 * rebuilt. The activity also builds the HTML detail text for a clicked stat, saves a favourite for
 * the current tab, shares the stats list and starts event entry.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.chart.Stat.LargestValue;
import com.torrino.eworldtech.whendidi.chart.Stat.SmallestValue;
import com.torrino.eworldtech.whendidi.commonactivities.TopicNavigationActivity;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.exception.MissingPermissionException;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.statsactivities.StatsFragment.StatsType;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.utils.PermissionsUtils;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;

public class MainStatsActivity extends TopicNavigationActivity implements ActionBar.TabListener {

	SectionsPagerAdapter m_sectionsPagerAdapter;
	ViewPager m_viewPager;
	private int m_selectedTabPosition;
	/**
	 * Holds the id of the topic the pages were last built for; -1 means no page has been built
	 * yet.
	 */
	private long m_lastTopicId = -1;

	/**
	 * The lint check is suppressed because this method calls the base class's two-argument
	 * onCreate instead of calling onCreate(Bundle) directly.
	 */
	@SuppressLint("MissingSuperCall")
    @Override
	protected void onCreate(Bundle savedInstance) {
		// The first topic is chosen before the base onCreate runs.
		m_selectedTopic = getTopicsStorageUtils().getFirstTopic();
		if (m_selectedTopic == null) {
			this.finish();
		}
		super.onCreate(savedInstance, R.layout.statsmain);

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the app.
		m_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager with the sections adapter.
		m_viewPager = (ViewPager) findViewById(R.id.pager);
		m_viewPager.setAdapter(m_sectionsPagerAdapter);
		// With a limit of 3 and only 3 pages, every page stays created, so swiping between tabs
		// never rebuilds a fragment.
		m_viewPager.setOffscreenPageLimit(3);
		
		// When swiping between different sections, select the corresponding
		// tab.
		// We can also use ActionBar.Tab#select() to do this if we have a
		// reference to the Tab
		m_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// This is the only place the tab position is stored. Its initial 0 matches the
				// first page, which is shown before any swipe.
				m_selectedTabPosition = position;
				actionBar.setSelectedNavigationItem(position);
                
                // On every page switch the overlay is made visible and the action bar is shown
                // again.
                View overlay = findViewById(R.id.overlay_layout);
                overlay.setVisibility(View.VISIBLE);
                actionBar.show();
			}
		});

		// Add 3 tabs, specifying the tab's text
		for (int i = 0; i < m_sectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter.
			Tab tab = actionBar.newTab().setText(m_sectionsPagerAdapter.getPageTitle(i)).setTabListener(this);
			actionBar.addTab(tab);
		}
		
        Intent intent = getIntent();
        if (intent != null) {
            // The tab position arrives as a long extra and is cast to int; when the extra is
            // missing, 0 opens the daily page. The listener is already attached at this point, so
            // moving to another page also updates the tab and the stored position.
            final int position = (int) intent.getLongExtra("fav-param-1", 0);
            m_viewPager.setCurrentItem(position);
        }
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 171 is handled, and its result is only logged; any other code does
            // nothing.
            case 171: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logDebug("FilteredEventsActivity.onRequestPermissionsResult() Permission granted");
                } else {
                    Logger.logDebug("FilteredEventsActivity.onRequestPermissionsResult() Permission denied");
                }
                return;
            }
        }
    }

	/**
	 * Data is reloaded whatever the result code is, including after returning from
	 * AddEventActivity, which onAddEvent starts with request code 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refresh the cursor to get the latest topic data
        updateLoaders();

        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Invalidating the options menu rebuilds it on each resume.
	 */
	@Override
	protected void onResume() {
        // Refresh the options menu
        supportInvalidateOptionsMenu();

        // Make sure there is a selected topic
        if (m_selectedTopic == null) {
            m_selectedTopic = getTopicsStorageUtils().getFirstTopic();
        }

        super.onResume();
		// Recording the current topic here makes getItemPosition keep the existing pages until a
		// different topic is picked.
		m_lastTopicId = m_selectedTopic.getId();
        updateLoaders();
	}
	
	/**
	 * The stat's details are shown as HTML in a ShowTextDialogFragment tagged "showstat".
	 */
	public void displayStat(StatsType statsType, Stat stat) {
		// Show the details of the stat clicked
		final String statInfo = buildStatInfo(statsType, stat);
		
		ShowTextDialogFragment newFragment = new ShowTextDialogFragment();
		newFragment.setText(statInfo);
		newFragment.setDialogTitle("Stat Information");
		// Show the dialog
		newFragment.show(getSupportFragmentManager(), "showstat");
	}
	
	/**
	 * Builds an HTML snippet using <b> and <br/> tags, which ShowTextDialogFragment renders with
	 * Html.fromHtml. The period line depends on the stats type, and a type that is not DAILY,
	 * WEEKLY or MONTHLY adds no period line. Quantity lines appear only when the stat has
	 * quantity, and they are formatted in the topic's measurement. Price lines appear only when it
	 * has price. For example, a DAILY stat with a count of 3 and neither block gives "Period:
	 * <b>date</b><br/>Total Events: <b>3</b><br/><br/>".
	 */
	private String buildStatInfo(StatsType statsType, Stat stat) {
		// Get the measurement of the selected topic
        Measurement topicMeasurement = getMeasurementStorageUtils().fetchByTopic(m_selectedTopic);
		
		String statInfo = "";
		if(statsType == StatsType.DAILY) {
			statInfo += "Period: <b>" + ConversionUtils.toFullDate(stat.getStatDateMs()) + "</b>";
		} else if(statsType == StatsType.WEEKLY) {
			statInfo += "Period: <b> Week " + ConversionUtils.toWeekInYear(stat.getStatDateMs()) + "</b>";
		} else if(statsType == StatsType.MONTHLY) {
			statInfo += "Period: <b>" + ConversionUtils.toMonthYear(stat.getStatDateMs()) + "</b>";
		}
		statInfo += "<br/>";
		statInfo += "Total Events: <b>" + stat.getCount() + "</b><br/><br/>";

		if(stat.hasQuantity()) {
			final String quantityTotalStr = MeasurementConverter.forDisplayLong(topicMeasurement, stat.getQuantityTotal());
			statInfo += "Quantity Total: <b>" + quantityTotalStr + "</b><br/>";
			final String quantityAverageStr = MeasurementConverter.forDisplayLong(topicMeasurement, stat.calculateQuantityAverage());
			statInfo += "Average Quantity: <b>" + quantityAverageStr + "</b><br/><br/>";
			final LargestValue largest = stat.getLargestQuantity();
			statInfo += "Largest Quantity: <b>" + MeasurementConverter.forDisplayLong(topicMeasurement, largest.value) + "</b><br/>";
			statInfo += "Largest Quantity Date: <b>" + ConversionUtils.toFullDate(largest.date) + "</b><br/><br/>";
            SmallestValue smallest = stat.getSmallestQuantity();
			statInfo += "Smallest Quantity: <b>" + MeasurementConverter.forDisplayLong(topicMeasurement, smallest.value) + "</b><br/>";
			statInfo += "Smallest Quantity Date: <b>" + ConversionUtils.toFullDate(smallest.date) + "</b><br/><br/>";
		}
		
		if(stat.hasPrice()) {
			String priceStr = ConversionUtils.formatPrice(stat.getPriceTotal());
			statInfo += "Price Total: <b>" + priceStr + "</b><br/>";
			priceStr = ConversionUtils.formatPrice(stat.calculatePriceAverage());
			statInfo += "Price Average: <b>" + priceStr + "</b><br/><br/>";
			final LargestValue largest = stat.getLargestPrice();
			statInfo += "Largest Price: <b>" + ConversionUtils.formatPrice(largest.value) + "</b><br/>";
			statInfo += "Largest Price Date: <b>" + ConversionUtils.toFullDate(largest.date) + "</b><br/><br/>";
			final SmallestValue smallest = stat.getSmallestPrice();
			statInfo += "Smallest Price: <b>" + ConversionUtils.formatPrice(smallest.value) + "</b><br/>";
			statInfo += "Smallest Price Date: <b>" + ConversionUtils.toFullDate(smallest.date) + "</b><br/><br/>";
		}
		
		return statInfo;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The id of the selected navigation row is used as the topic id.
			m_selectedTopic = getTopicsStorageUtils().fetchTopicById(id);
			m_lastNavigationListPos = position;
			// This makes the pager call getItemPosition. That returns POSITION_NONE because
			// m_lastTopicId still holds the old topic, so all three fragments are recreated for
			// the new topic; picking the same topic again keeps them.
			m_sectionsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
		// 1001: add favourite, 100: add event
		if(item.getItemId() == ActivityConstants.FAVOURITE) {
			int tabPos = getSelectedTabPosition();
			StatsFragment.StatsType statsType = StatsType.getType(tabPos);

			// For a topic named Coffee the description is "Show " plus the lower-cased stats type
			// text, followed by " statistics for Coffee". The tab's StatsType position is stored
			// as param 1 of the favourite.
			String favTopic = " for " + m_selectedTopic.getName();
			String favDescription = "Show " + statsType.toString().toLowerCase() + " statistics" + favTopic;
			final Favourite favourite = FavouriteBuilder.create(FavouriteType.SHOW_STATS).setTopic(m_selectedTopic).setDescription(favDescription)
                .setParam1(statsType.getPosition()).build();
			final FavouritesStorageUtils favouritesStorageUtils = getFavouritesStorageUtils();
			favouritesStorageUtils.addFavourite(favourite);
			DisplayUtils.ToastFavourite(getApplicationContext(), favourite);
        } else if (item.getItemId() == 100) {
		    onAddEvent();
        } else {
            // Any other item is passed to the base class, and its result is returned.
            consumed = super.onOptionsItemSelected(item);
        }
		return consumed;
	}

    public void onAddEvent() {
        // With no selected topic nothing happens. Otherwise the started activity's return reaches
        // onActivityResult, which reloads the data.
        if (m_selectedTopic != null) {
            Context context = this;
            Intent intent = new Intent(context, AddEventActivity.class);
            intent.putExtra("topicid", m_selectedTopic.getId());
            startActivityForResult(intent, 0);
        }

    }

	@Override
	public void onShareSelected() {
		final String statsTypeStr;
		final int selectedTabPosition = getSelectedTabPosition();
		final StatsType selectedStatsType = StatsType.getType(selectedTabPosition);
		// The tab's type is mapped to a lower-case word for the share title; any other type falls
		// back to "daily". On the monthly tab with a topic named Gym, the title is "Gym monthly
		// list".
		switch (selectedStatsType) {
			case DAILY:
				statsTypeStr = "daily";
				break;
			case WEEKLY:
				statsTypeStr = "weekly";
				break;
			case MONTHLY:
				statsTypeStr = "monthly";
				break;
			default:
				statsTypeStr = "daily";
		}
		
		final StatsShareBuilder shareBuilder = new StatsShareBuilder(getApplicationContext(), getDBAdapter(), m_selectedTopic, selectedStatsType);
		String shareTitle = m_selectedTopic.getName() + " " + statsTypeStr + " list";
        try {
            ShareBuilder.callShareIntent(this, shareBuilder, shareTitle, m_selectedTopic);
        } catch (MissingPermissionException e) {
            // When storage permission is missing, it is requested and the share itself is not
            // repeated here; the answer comes to onRequestPermissionsResult, which only logs it.
            PermissionsUtils.requestExternalStoragePermission(this);
        }
    }

	/**
	 * Returns the position recorded by the page listener, not a value read from the action bar.
	 */
	protected int getSelectedTabPosition() {
		return m_selectedTabPosition;
	}
	
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		m_viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * As an inner class, the adapter reads the activity's m_selectedTopic and m_lastTopicId
	 * directly.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// Recreate all pages when the selected topic has changed
			if(m_lastTopicId >= 0 && m_lastTopicId == m_selectedTopic.getId()) {
				return super.getItemPosition(object);
			}
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new StatsFragment();
			Bundle arguments = new Bundle();
			arguments.putLong("topicid", m_selectedTopic.getId());
			// Records which topic the pages now belong to, so that later getItemPosition calls
			// keep them.
			m_lastTopicId = m_selectedTopic.getId();
			// Position 0 maps to daily, 1 to weekly, and any other position to monthly, in the
			// same order as getPageTitle.
			if (position == 0) {
				arguments.putString("statstype", StatsType.DAILY.toString());
			} else if (position == 1) {
				arguments.putString("statstype", StatsType.WEEKLY.toString());
			} else {
				arguments.putString("statstype", StatsType.MONTHLY.toString());
			}
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public int getCount() {
			// This count sets how many tabs onCreate adds, and it matches the off-screen page
			// limit.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return StatsType.DAILY.toString();
			} else if (position == 1) {
				return StatsType.WEEKLY.toString();
			} else {
				return StatsType.MONTHLY.toString();
			}
		}

	}

}
