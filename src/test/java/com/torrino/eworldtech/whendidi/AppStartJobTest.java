/*
 * Robolectric tests of the app's first start. They check accepting and declining the EULA, the
 * home screen's tab titles, the navigation drawer and overflow menu entries, the privacy dialog,
 * and drawer entries that switch the home tab. Each test begins with freshInstall, so the first
 * MainActivity start shows the EULA. Because Robolectric renders no frames, the drawer's slide is
 * driven by hand through settle.
 */
package com.torrino.eworldtech.whendidi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.prefs.WhenDidIPreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest
{
    @Before
    public void install() throws Exception
    {
        freshInstall();
    }

    private static ActivityController<MainActivity> start()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted to the main looper during create, start and resume, so dialogs shown at
        // startup exist before the test reads them.
        idleMainLooper();
        return controller;
    }

    private static AlertDialog latestDialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartAsksForTheEulaOnceThenShowsTheHomeScreen()
    {
        ActivityController<MainActivity> first = start();
        MainActivity activity = first.get();
        AlertDialog eula = latestDialog();
        assertTrue(eula.isShowing());
        // Matching the title confirms the latest dialog is the EULA and not some other dialog.
        assertEquals(activity.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertFalse(eula.isShowing());

        // The tab row's first child is the strip of title views. Titles are lower-cased so the
        // comparison ignores their capitalisation.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++)
        {
            tabs.add(((TextView) strip.getChildAt(i)).getText().toString().toLowerCase());
        }
        // This order gives the pager indices that the drawer test expects: quick links 0, alerts
        // 3, more 4.
        assertEquals("[quick links, categories, recent, alerts, more]", tabs.toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        drawerItem(activity, R.string.settings).performClick();
        settle(drawer);
        // getNextStartedActivity removes the intent it returns, so later reads see only newer
        // starts.
        assertEquals(WhenDidIPreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        Menu menu = optionsMenu(activity);
        for (int id : new int[]{R.id.settings, R.id.backupsd, R.id.dropbox, R.id.googledrive, R.id.privacy})
        {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.transfer).isVisible());
        // Destroying this activity and starting again reuses the stored acceptance. An unchanged
        // count of shown dialogs proves no EULA appears the second time.
        first.pause().stop().destroy();

        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningTheEulaClosesTheAppAndAsksAgainNextTime()
    {
        ActivityController<MainActivity> first = start();
        // The negative button declines the EULA.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertTrue(first.get().isFinishing());

        int shown = ShadowDialog.getShownDialogs().size();
        start();
        // Exactly one new dialog appears, and it is the EULA again.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(first.get().getString(R.string.eula_title), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void privacyFromTheMenuShowsThePrivacyText()
    {
        MainActivity activity = startApp().get();
        // Dispatches the privacy item as if the user had chosen it from the opened overflow.
        optionsMenu(activity).performIdentifierAction(R.id.privacy, 0);
        idleMainLooper();
        AlertDialog privacy = latestDialog();
        assertTrue(privacy.isShowing());
        assertEquals(activity.getString(R.string.privacy_text), shadowOf(privacy).getMessage().toString());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertFalse(privacy.isShowing());
    }

    @Test
    public void drawerHomeTabEntriesShowTheirTabOnTheHomeScreen()
    {
        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Starting on Categories means every drawer entry must move the pager. Quick links, at
        // index 0, comes last to check moving back.
        tab(activity, "Categories");
        // Each pair is a drawer entry's text and the pager index it should show.
        int[][] entries = {{R.string.drawer_alerts, 3}, {R.string.drawer_activities, 4}, {R.string.drawer_quick_links, 0}};
        for (int[] entry : entries)
        {
            shadowOf(activity).clickMenuItem(android.R.id.home);
            settle(drawer);
            drawerItem(activity, entry[0]).performClick();
            settle(drawer);
            // The drawer starts an intent; delivering it to the running activity as a new intent
            // is what applies the tab change here.
            controller.newIntent(shadowOf(activity).getNextStartedActivity());
            idleMainLooper();
            assertEquals(entry[1], pager.getCurrentItem());
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
    }

    /**
     * Runs the drawer's slide frames: Robolectric draws no frames, so nothing else calls computeScroll.
     */
    private static void settle(DrawerLayout drawer)
    {
        // Fifty steps of 20 ms advance the looper clock by one second in total.
        for (int i = 0; i < 50; i++)
        {
            // computeScroll advances the drawer's slide one step, and idleFor moves the clock so
            // the next step has progressed.
            drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
