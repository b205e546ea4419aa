/*
 * Shows a summary of whichever topic is picked in the navigation list inherited from
 * TopicNavigationActivity. Picking a topic loads it by id, stores it in m_selectedTopic and
 * rebuilds the expandable list from a new SummaryBuilder. Adding an event, from the floating
 * button or the menu, starts AddEventActivity for a result; on return the loaders and summary are
 * refreshed. The menu can also save the summary as a favourite, and sharing sends
 * SummaryShareBuilder output, asking for storage permission if it is missing.
 */
package com.torrino.eworldtech.whendidi.summaryactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.shamanland.fab.ShowHideOnScroll;
import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.commonactivities.TopicNavigationActivity;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.exception.MissingPermissionException;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.PermissionsUtils;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;

public class MainSummaryActivity extends TopicNavigationActivity {


    @Override
    protected void onCreate(Bundle savedInstance) 
    {

        // The parent inflates this layout and sets up the topic navigation.
        super.onCreate(savedInstance, R.layout.summarymain);

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandable_list);

        // Check if to use floating buttons
        if (getPreferences().dofloatingButtons())
        {
            final View fab = findViewById(R.id.fab);

            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Add an event for current topic

                    if (m_selectedTopic != null)
                    {
                        Intent i = new Intent(MainSummaryActivity.this, AddEventActivity.class);
                        // The topic id goes in the "topicid" extra with request code 0, which
                        // onActivityResult does not check.
                        i.putExtra("topicid", m_selectedTopic.getId());
                        startActivityForResult(i, 0);
                    }
                }
            });

            // Touches on the list drive the button, so it hides and shows as the list scrolls.
            listView.setOnTouchListener(new ShowHideOnScroll(fab));
        }
        else
        {
            findViewById(R.id.fab).setVisibility(View.GONE);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs for every result, cancelled ones included, so the summary always reflects the
        // current stored events.
        updateLoaders();
        updateSummary();

        super.onActivityResult(requestCode,resultCode,data);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // The adapter id is used as the topic id; pos is kept so the navigation list can be
        // restored.
        m_selectedTopic = getTopicsStorageUtils().fetchTopicById(id);
        m_lastNavigationListPos = pos;

        updateSummary();
    }

    /**
     * Updates the summary and displays it in the list view
     */
    private void updateSummary()
    {
        // A new builder is made each time from the current topic; if it yields no adapter, the
        // list keeps the previous one.
        SummaryBuilder summaryBuilder = new SummaryBuilder(getApplicationContext(), getDBAdapter(), m_selectedTopic);

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandable_list);

        SummaryListAdapter listAdapter = summaryBuilder.getListAdapter(getLayoutInflater());

        if (listAdapter != null)
        {
            listView.setAdapter(listAdapter);
        }

    }



    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            ExpandableListView listView;

            listView = (ExpandableListView) findViewById(R.id.expandable_list);

            // On regaining focus the list is told so and fully redrawn, so its rows are refreshed.
            listView.onWindowFocusChanged(true);

            listView.invalidate();
            listView.invalidateViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // 1001: add favourite, 100: add event
        if (item.getItemId() == ActivityConstants.FAVOURITE)
        {
            // Builds a SHOW_SUMMARY favourite for the current topic, named after the topic, then
            // stores it and shows a toast.
            Favourite favourite = FavouriteBuilder.create(FavouriteType.SHOW_SUMMARY).setTopic(m_selectedTopic)
                   .setDescription("Show summary for " + m_selectedTopic.getName()).build();

            FavouritesStorageUtils favouritesStorageUtils = getFavouritesStorageUtils();
            favouritesStorageUtils.addFavourite(favourite);

            DisplayUtils.ToastFavourite(getApplicationContext(), favourite);

            handled = true;
        }
        else if (item.getItemId() == 100)
        {
            if (m_selectedTopic != null)
            {
                Intent i = new Intent(MainSummaryActivity.this, AddEventActivity.class);
                i.putExtra("topicid", m_selectedTopic.getId());
                startActivityForResult(i, 0);
            }

            // Reported as handled even when no topic is selected, so the parent never sees this
            // item.
            handled = true;
        }
        else
        {
            // Every other item is left to the parent.
            handled = super.onOptionsItemSelected(item);
        }


        return handled;
    }


    @Override
    protected void onShareSelected()
    {
        SummaryShareBuilder shareBuilder = new SummaryShareBuilder(getApplicationContext(), getDBAdapter(), m_selectedTopic);

        String title = "Summary for " + m_selectedTopic.getName();

        try
        {
            // A missing-permission failure only triggers the permission request; the share is not
            // retried here.
            ShareBuilder.callShareIntent(this, shareBuilder, title, m_selectedTopic);
        }
        catch (MissingPermissionException ex)
        {
            PermissionsUtils.requestExternalStoragePermission(this);
        }

    }
}
