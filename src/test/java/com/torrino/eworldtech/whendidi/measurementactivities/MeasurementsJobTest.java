/*
 * Runs the Measurements screen end to end under Robolectric: each test makes a fresh install,
 * opens the screen through the drawer with floating buttons on or off, and checks the list rows,
 * the built-in units that are shown bold and locked, and adding, editing and deleting units. Rows
 * are read as "name symbol" strings, and long presses find their row by name prefix. Deleting goes
 * through a dialog fragment tagged "warning", which either asks for confirmation or lists the
 * categories that block the delete.
 */
package com.torrino.eworldtech.whendidi.measurementactivities;

import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.AppTestSupport;
import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsJobTest
{
	/**
	 * Set by openMeasurements; the main activity that the drawer is opened from.
	 */
	private MainActivity m_main;
	/**
	 * The Measurements screen under test, also set by openMeasurements.
	 */
	private MainMeasurementsActivity m_screen;

	/** From the app's start, through the drawer to the Measurements screen. */
	private ListView openMeasurements(boolean floatingButtons) throws Exception
	{
		freshInstall();
		m_main = startApp().get();
		// The setting is written before the screen is opened, so the screen starts with the chosen
		// floating-button mode.
		setting("floatingbuttons", floatingButtons);
		// Opens the drawer by clicking its open text in the action bar.
		clickText(m_main.findViewById(android.support.v7.appcompat.R.id.action_bar_container), m_main.getString(R.string.drawer_open));
		clickText(m_main.findViewById(R.id.left_drawer), "Measurements");
		m_screen = follow(m_main, MainMeasurementsActivity.class);
		ListView list = (ListView) m_screen.findViewById(R.id.measurementslist);
		// The list fills after the screen is built, so the test waits for the first row.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	/**
	 * Each row becomes its name and symbol joined by one space, for example "litres l".
	 */
	private static List<String> rows(ListView lv)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			View row = row(lv, i);
			rows.add(text(row, R.id.measurements_row_name) + " " + text(row, R.id.measurements_row_symbol));
		}
		return rows;
	}

	/**
	 * Finds the row by its full "name symbol" text and returns the name's typeface style.
	 */
	private static int nameStyle(ListView lv, String name)
	{
		View view = row(lv, rows(lv).indexOf(name));
		Typeface typeface = ((TextView) view.findViewById(R.id.measurements_row_name)).getTypeface();
		// A view with no typeface set counts as normal.
		return typeface == null ? Typeface.NORMAL : typeface.getStyle();
	}

	/**
	 * Unlike rows(), matches on the name alone, followed by a space.
	 */
	private static void longPress(ListView lv, String name)
	{
		List<String> rows = rows(lv);
		int position = -1;
		for (int i = 0; i < rows.size(); i++)
		{
			// Keeps the last matching row; the trailing space stops "miles" from matching
			// "nautical miles nmi". With no match, position stays -1.
			position = rows.get(i).startsWith(name + " ") ? i : position;
		}
		AppTestSupport.longPress(lv, position);
	}

	/**
	 * Long-presses the row and picks Delete; the returned fragment is the warning, whether it asks
	 * for confirmation or refuses.
	 */
	private DialogFragment deleteDialog(ListView list, String name)
	{
		longPress(list, name);
		clickMenu(m_screen, "Delete");
		return (DialogFragment) m_screen.getSupportFragmentManager().findFragmentByTag("warning");
	}

	@Test
	public void listsMeasurementsWithReservedOnesInBoldAndLocked() throws Exception
	{
		final ListView list = openMeasurements(true);
		// A fresh install is expected to list twelve units.
		assertEquals(12, list.getAdapter().getCount());
		assertTrue(rows(list).contains("litres l"));
		assertTrue(rows(list).contains("Duration hh:mm"));

		// Duration is a built-in unit, shown bold; litres is not.
		assertEquals(Typeface.BOLD, nameStyle(list, "Duration hh:mm"));
		assertEquals(Typeface.NORMAL, nameStyle(list, "litres l"));

		// Long-pressing a built-in unit only shows a toast and opens no bar with a "Manage" title.
		longPress(list, "Duration");
		assertEquals("This measurement is built in and cannot be changed.", ShadowToast.getTextOfLatestToast());
		ArrayList<View> bar = new ArrayList<View>();
		m_screen.getWindow().getDecorView().findViewsWithText(bar, "Manage", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(bar.isEmpty());
	}

	@Test
	public void addsMeasurementAndRefusesEmptyName() throws Exception
	{
		final ListView list = openMeasurements(true);
		m_screen.findViewById(R.id.fab).performClick();
		AddMeasurementActivity add = follow(m_screen, AddMeasurementActivity.class);
		// Confirming with an empty name is refused, and the screen stays open.
		clickMenu(add, "Confirm");
		assertEquals("The measurement name is empty.", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		type(add, R.id.measurementname, "cups");
		type(add, R.id.measurementsymbol, "c");
		clickMenu(add, "Confirm");
		assertEquals("Added the measurement \"cups\".", ShadowToast.getTextOfLatestToast());
		// Back on the list, the new row appears only after the list reloads, hence the wait.
		returnTo(m_screen, add);
		waitFor(() -> rows(list).contains("cups c"));

		assertEquals(13, list.getAdapter().getCount());
		assertTrue(rows(list).contains("cups c"));
	}

	@Test
	public void editsMeasurement() throws Exception
	{
		final ListView list = openMeasurements(true);
		longPress(list, "miles");
		clickMenu(m_screen, "Edit");
		ModifyMeasurementActivity modify = follow(m_screen, ModifyMeasurementActivity.class);
		// The edit screen opens filled with the unit's current name and symbol.
		assertEquals("miles", text(modify.getWindow().getDecorView(), R.id.measurementname));
		assertEquals("m", text(modify.getWindow().getDecorView(), R.id.measurementsymbol));

		type(modify, R.id.measurementname, "nautical miles");
		type(modify, R.id.measurementsymbol, "nmi");
		clickMenu(modify, "Confirm");
		// The toast names the unit by its old name.
		assertEquals("Updated the measurement \"miles\".", ShadowToast.getTextOfLatestToast());
		returnTo(m_screen, modify);
		waitFor(() -> rows(list).contains("nautical miles nmi"));

		assertTrue(rows(list).contains("nautical miles nmi"));
		assertFalse(rows(list).contains("miles m"));
		// Editing replaces the row, so the count stays at twelve.
		assertEquals(12, list.getAdapter().getCount());
	}

	@Test
	public void deletesUnusedMeasurementAfterConfirming() throws Exception
	{
		final ListView list = openMeasurements(true);
		DialogFragment confirm = deleteDialog(list, "gallons");
		assertEquals("Delete the measurement \"gallons\"?", text(confirm.getView(), R.id.message));
		confirm.getView().findViewById(R.id.ok).performClick();
		idleMainLooper();

		assertEquals("Deleted the measurement \"gallons\".", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !rows(list).contains("gallons gal"));
		assertFalse(rows(list).contains("gallons gal"));
		// The unit is also gone from storage, not just from the list.
		assertNull(measurement("gallons"));
	}

	@Test
	public void deleteIsRefusedWhileCategoriesUseIt() throws Exception
	{
		final ListView list = openMeasurements(true);
		// Eleven categories use gallons. They are added from Tank 10 down to Tank 0, so the order
		// in which they were added differs from their name order.
		for (int i = 10; i >= 0; i--)
		{
			addTopic("Tank " + i, TopicType.QUANTITY, "gallons");
		}

		DialogFragment refusal = deleteDialog(list, "litres");
		// Only Petrol uses litres, so that refusal names one category, and the unit stays.
		assertEquals("Cannot delete the measurement \"litres\": these categories use it:\nPetrol", text(refusal.getView(), R.id.message));
		refusal.getView().findViewById(R.id.ok).performClick();
		idleMainLooper();
		assertTrue(rows(list).contains("litres l"));

		String message = text(deleteDialog(list, "gallons").getView(), R.id.message);
		// The heading line plus ten names: with eleven users one name is left out. In string order
		// the first ten are Tank 0, 1, 10, 2 up to 8, which ends in "Tank 8"; the order in which
		// they were added would end in "Tank 1".
		assertEquals(11, message.split("\n").length);
		assertTrue(message, message.endsWith("\nTank 8"));
		assertTrue(rows(list).contains("gallons gal"));
	}

	@Test
	public void aRecycledRowOfAUsersOwnUnitIsNotBold() throws Exception
	{
		final ListView list = openMeasurements(true);
		// Passes the bold built-in row as the view to reuse for litres; the style must be set back
		// to normal, not carried over.
		View builtIn = row(list, rows(list).indexOf("Duration hh:mm"));
		View recycled = list.getAdapter().getView(rows(list).indexOf("litres l"), builtIn, list);
		assertEquals(Typeface.NORMAL, ((TextView) recycled.findViewById(R.id.measurements_row_name)).getTypeface().getStyle());
	}

	@Test
	public void deleteIsRefusedWhileAnArchivedCategoryUsesIt() throws Exception
	{
		final ListView list = openMeasurements(true);
		Topic coffee = addTopic("Coffee", TopicType.QUANTITY, "miles");
		// An archived category still counts as a user of the unit and blocks the delete.
		coffee.setIsArchived(true);
		new TopicsStorageUtils(db()).updateTopic(coffee);
		assertEquals("Cannot delete the measurement \"miles\": these categories use it:\nCoffee", text(deleteDialog(list, "miles").getView(), R.id.message));
		assertTrue(rows(list).contains("miles m"));
	}

	@Test
	public void addIsInTheMenuWhenFloatingButtonsAreOff() throws Exception
	{
		openMeasurements(false);
		// With floating buttons off, the add button is hidden and "Add" in the menu starts the add
		// screen.
		assertEquals(View.GONE, m_screen.findViewById(R.id.fab).getVisibility());
		clickMenu(m_screen, "Add");
		assertEquals(AddMeasurementActivity.class.getName(), shadowOf(m_screen).getNextStartedActivity().getComponent().getClassName());
	}
}
