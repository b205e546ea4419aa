/*
 * Drives the chart screen under Robolectric, reached through the main screen's More tab, over four
 * categories of different topic types. It checks the labels and values that reach the
 * MPAndroidChart views. Choices are made as a user would make them: each chooser button opens a
 * dialog and tapRow picks a row by its text, while pieOfKilogramsTotals walks the measurement and
 * category dialogs a pie needs. values() and buttons() flatten a data set and the five chooser
 * labels into strings, so a whole result compares in one assertion. The tests cover each period,
 * each data choice, the multiple-data list, the pie's seek bar, the chart period setting,
 * fallbacks and recreation.
 */
package com.torrino.eworldtech.whendidi.chart;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.prefs.WhenDidIPreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChartsJobTest
{
	private MainActivity m_main;
	private ActivityController<MainChartActivity> m_charts;

	/** Starts the app, accepts the EULA and logs events over days, weeks and months. */
	@Before
	public void startWithEvents() throws Exception
	{
		freshInstall();
		m_main = startApp().get();
		// Each row is month (1 = January), day, hour, quantity and cost in 2024, as the monthly
		// values in chartsJob show: March's four Tea rows give a quantity total of 40 + 20 + 30 +
		// 50 = 140 and a cost total of 60 + 30 + 45 + 75 = 210.
		addEvents(addTopic("Tea", TopicType.PRICE_AND_QUANTITY, "kilograms"), new double[][] {{1, 10, 9, 5, 8}, {3, 4, 10, 40, 60},
				{3, 4, 18, 20, 30}, {3, 6, 9, 30, 45}, {3, 20, 9, 50, 75}, {4, 10, 9, 10, 15}, {5, 15, 9, 25, 40}});
		addEvents(addTopic("Flour", TopicType.QUANTITY, "kilograms"), new double[][] {{2, 14, 9, 3, 0}, {3, 4, 9, 1.5, 0}});
		addEvents(addTopic("Gym", TopicType.COUNTER, null), new double[][] {{3, 1, 7, 0, 0}, {3, 8, 7, 0, 0}});
		addEvents(addTopic("Parking", TopicType.PRICE, null), new double[][] {{3, 5, 12, 0, 3.5}});
		idleMainLooper();
	}

	/** Taps the list row whose text (or row object's text) is the label. */
	private static void tapRow(ListView list, String label)
	{
		// Rows are rendered with getView and searched for the text, whatever item type the adapter
		// holds; when no row matches, the test fails naming the label.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (findText(adapter.getView(i, null, list), label) != null)
			{
				list.performItemClick(null, i, adapter.getItemId(i));
				idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Taps a chooser button above the chart and picks the label from its list. */
	private static void choose(MainChartActivity charts, int buttonId, String label)
	{
		charts.findViewById(buttonId).performClick();
		idleMainLooper();
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), label);
	}

	private static View dialogView(MainChartActivity charts, String tag)
	{
		// Finds a dialog fragment by its tag, such as "topic", "measurement" or "topics", and
		// returns its content view.
		return ((DialogFragment) charts.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	private static View chart(MainChartActivity charts)
	{
		return charts.getSupportFragmentManager().findFragmentById(R.id.chart_container).getView();
	}

	/** The label and values of a data set, e.g. "Count total: 1 1 4 0 1". */
	private static String values(DataSet<?> set)
	{
		String text = set.getLabel() + ":";
		for (Entry e : set.getYVals())
		{
			// Whole numbers print without a decimal part, so 25.0 shows as "25" while 52.5 stays
			// "52.5".
			text += " " + (e.getVal() == (int) e.getVal() ? "" + (int) e.getVal() : "" + e.getVal());
		}
		return text;
	}

	/** More tab, Charts button, then the category chosen with the category button. */
	private MainChartActivity openCharts(String category)
	{
		tapMore(m_main, "Charts");
		m_charts = Robolectric.buildActivity(MainChartActivity.class, shadowOf(m_main).getNextStartedActivity()).setup();
		MainChartActivity charts = m_charts.get();
		idleMainLooper();
		chooseCategory(charts, category);
		return charts;
	}

	private static void chooseCategory(MainChartActivity charts, String category)
	{
		charts.findViewById(R.id.chart_category).performClick();
		idleMainLooper();
		tapRow((ListView) dialogView(charts, "topic").findViewById(R.id.topics_list), category);
	}

	/** A pie chart of the quantity totals of every category measured in kilograms. */
	private static void pieOfKilogramsTotals(MainChartActivity charts)
	{
		// A pie needs a measurement before its categories; select all then takes every kilograms
		// category, here Tea and Flour.
		choose(charts, R.id.chart_type, "Pie Chart");
		findText(dialogView(charts, "measurement"), "kilograms").performClick();
		dialogView(charts, "measurement").findViewById(R.id.ok).performClick();
		idleMainLooper();
		dialogView(charts, "topics").findViewById(R.id.setallButton).performClick();
		dialogView(charts, "topics").findViewById(R.id.ok).performClick();
		idleMainLooper();
		choose(charts, R.id.chart_data, "Quantity total");
	}

	private static CombinedData bars(MainChartActivity charts)
	{
		return ((CombinedChart) chart(charts).findViewById(R.id.chart)).getData();
	}

	@Test
	public void chartsJob() throws Exception
	{
		MainChartActivity charts = openCharts("Tea");
		// With a line overlay, each period checks both the bar and the line data sets.
		choose(charts, R.id.chart_overlay, "Count total");
		for (String period : new String[] {"Daily", "Daily (oldest first)", "Weekly", "Weekly (oldest first)", "Monthly (oldest first)",
				"Yearly", "Yearly (oldest first)", "Hour of day", "Day of week", "Monthly"})
		{
			choose(charts, R.id.chart_period, period);
			CombinedData data = bars(charts);
			// For every period, each data set has one value per x label.
			assertEquals(period, data.getXVals().size(), data.getBarData().getDataSets().get(0).getYVals().size());
			assertEquals(period, data.getXVals().size(), data.getLineData().getDataSets().get(0).getYVals().size());
		}
		// "Monthly" is chosen last, so the newest month comes first; February has no Tea events
		// and shows 0.
		assertEquals("[May 24, Apr 24, Mar 24, Feb 24, Jan 24]", bars(charts).getXVals().toString());
		assertEquals("Count total: 1 1 4 0 1", values(bars(charts).getLineData().getDataSets().get(0)));
		String[] monthly = {"Count total: 1 1 4 0 1", "Quantity average (kilograms): 25 10 35 0 5", "Quantity total (kilograms): 25 10 140 0 5",
				"Quantity max (kilograms): 25 10 50 0 5", "Cost average: 40 15 52.5 0 8", "Cost total: 40 15 210 0 8", "Cost max: 40 15 75 0 8"};
		for (String expected : monthly)
		{
			// Each expected string also gives the label to choose: the text before " (" when it
			// names a unit, otherwise before ":", e.g. "Quantity average" or "Cost total".
			choose(charts, R.id.chart_data, expected.substring(0, expected.indexOf(expected.contains("(") ? " (" : ":")));
			assertEquals(expected, values(bars(charts).getBarData().getDataSets().get(0)));
		}

		// The multiple-data view lists one bar chart per data choice, in the same order as
		// monthly.
		choose(charts, R.id.chart_type, "Multiple Data Chart");
		ListView rows = (ListView) chart(charts).findViewById(R.id.listView);
		assertEquals(monthly.length, rows.getAdapter().getCount());
		for (int i = 0; i < monthly.length; i++)
		{
			BarChart row = (BarChart) rows.getAdapter().getView(i, null, rows).findViewById(R.id.chart);
			assertEquals("[May 24, Apr 24, Mar 24, Feb 24, Jan 24]", row.getData().getXVals().toString());
			assertEquals(monthly[i], values(row.getData().getDataSets().get(0)));
		}

		// OK without a measurement keeps the chart; then kilograms and all its categories
		choose(charts, R.id.chart_type, "Pie Chart");
		dialogView(charts, "measurement").findViewById(R.id.ok).performClick();
		idleMainLooper();
		// The list view still being there shows the earlier chart stayed.
		assertTrue(chart(charts).findViewById(R.id.listView) != null);
		pieOfKilogramsTotals(charts);
		PieChart pie = (PieChart) chart(charts).findViewById(R.id.chart);
		// The pie opens on the newest month, May, where only Tea has events, so it shows a single
		// slice of 25.
		assertEquals("[Tea]", pie.getData().getXVals().toString());
		assertEquals(": 25", values(pie.getData().getDataSets().get(0)));
		SeekBar seekBar = (SeekBar) chart(charts).findViewById(R.id.seekBar);
		// Five months at 10 per stop give a maximum of 40; 20 is the third stop back from May,
		// March 2024, where Tea's 140 and Flour's 1.5 both appear.
		assertEquals(40, seekBar.getMax());
		seekBar.setProgress(20);
		assertEquals("Quantity total \nfor Mar 2024", pie.getCenterText());
		String slices = pie.getData().getXVals() + values(pie.getData().getDataSets().get(0));
		// Slice order is not fixed, so either order is accepted.
		assertTrue(slices, slices.equals("[Tea, Flour]: 140 1.5") || slices.equals("[Flour, Tea]: 1.5 140"));
		assertEquals("2 categories", ((TextView) charts.findViewById(R.id.chart_category)).getText().toString());
	}

	@Test
	public void pieShowsItsCategoriesWhenTheLastOneHasNoEvents() throws Exception
	{
		// Zinc shares the kilograms unit but has no events; the pie must still show Tea.
		addTopic("Zinc", TopicType.QUANTITY, "kilograms");
		MainChartActivity charts = openCharts("Tea");
		pieOfKilogramsTotals(charts);
		assertEquals("[Tea]", ((PieChart) chart(charts).findViewById(R.id.chart)).getData().getXVals().toString());
	}

	@Test
	public void chartsScreenOffersNoShare() throws Exception
	{
		// The toolbar's menu is read from the ActionMenuView found in the window; item 1001 must
		// be present and share must not.
		Menu menu = ((ActionMenuView) find(openCharts("Tea").getWindow().getDecorView(), view -> view instanceof ActionMenuView)).getMenu();
		assertNotNull(menu.findItem(1001));
		assertNull(menu.findItem(R.id.share));
	}

	@Test
	public void chartDateRangeSettingLimitsTheMonths() throws Exception
	{
		// Opens the settings screen and sets "Chart period" to "Last 3 months" through its list
		// rows.
		m_main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = follow(m_main, WhenDidIPreferencesActivity.class);
		tapRow((ListView) settings.findViewById(android.R.id.list), "Chart period");
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Last 3 months");
		MainChartActivity charts = openCharts("Tea");
		choose(charts, R.id.chart_period, "Monthly");
		// The monthly chart then stops at March: May, April and March with counts 1, 1 and 4.
		assertEquals("[May 24, Apr 24, Mar 24]", bars(charts).getXVals().toString());
		assertEquals("Count total: 1 1 4", values(bars(charts).getBarData().getDataSets().get(0)));
	}

	@Test
	public void choicesTheCategoryLacksFallBack() throws Exception
	{
		MainChartActivity charts = openCharts("Tea");
		choose(charts, R.id.chart_period, "Weekly");
		choose(charts, R.id.chart_data, "Cost total");
		choose(charts, R.id.chart_overlay, "Quantity max");
		// Gym is a counter category, so the cost data and quantity overlay chosen for Tea fall
		// back to Count total with no overlay and no line data; its events on 1 and 8 March give
		// weekly counts 1 1 0.
		chooseCategory(charts, "Gym");
		assertEquals("Gym Bar Chart Weekly Count total Overlay: None", buttons(charts));
		assertEquals(null, bars(charts).getLineData());
		assertEquals("Count total: 1 1 0", values(bars(charts).getBarData().getDataSets().get(0)));
	}

	@Test
	public void weeklyPieKeepsItsChoicesThroughRecreationAndNamesTheWeekItShows() throws Exception
	{
		MainChartActivity charts = openCharts("Tea");
		choose(charts, R.id.chart_period, "Weekly");
		pieOfKilogramsTotals(charts);
		// recreate() builds a new activity, so the instance is fetched again from the controller
		// before reading its buttons and chart.
		m_charts.recreate();
		idleMainLooper();
		charts = m_charts.get();
		assertTrue(buttons(charts), buttons(charts).startsWith("2 categories Pie Chart Weekly Quantity total"));
		PieChart pie = (PieChart) chart(charts).findViewById(R.id.chart);
		SeekBar seekBar = (SeekBar) chart(charts).findViewById(R.id.seekBar);
		// Six weeks with events at 10 per stop give a maximum of 50.
		assertEquals(50, seekBar.getMax());
		// Weeks 20, 15, 12, 10, 7 and 2 have events: the fourth stop is week 10
		seekBar.setProgress(30);
		assertTrue(pie.getCenterText(), pie.getCenterText().startsWith("Quantity total \nfor week 10\n"));
		String slices = pie.getData().getXVals() + values(pie.getData().getDataSets().get(0));
		// Week 10 holds Tea's 40 and 20 on 4 March and 30 on 6 March, 90 in all, and Flour's 1.5
		// on 4 March.
		assertTrue(slices, slices.equals("[Tea, Flour]: 90 1.5") || slices.equals("[Flour, Tea]: 1.5 90"));
	}

	/**
	 * Joins the five chooser labels with single spaces, e.g. "Gym Bar Chart Weekly Count total
	 * Overlay: None".
	 */
	private static String buttons(MainChartActivity charts)
	{
		String text = "";
		for (int id : new int[] {R.id.chart_category, R.id.chart_type, R.id.chart_period, R.id.chart_data, R.id.chart_overlay})
		{
			text += (text.isEmpty() ? "" : " ") + ((TextView) charts.findViewById(id)).getText();
		}
		return text;
	}
}
