/*
 * Keeps one EventsFilter as the whole state of the screen. Each filter button opens a dialog
 * seeded from it, and each dialog callback writes its part back and calls updateList. updateList
 * rebuilds the SQL selection and hands it, with the filter, to the list fragment. The fragment
 * registers itself through onFilteredFragmentAttached while setContentView inflates the layout, so
 * updateList can run at the end of onCreate. The same filter, as JSON, is saved across recreation,
 * stored as a quick link and used to title a share.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.exception.MissingPermissionException;
import com.torrino.eworldtech.whendidi.favourites.FavouriteBuilder;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.utils.PermissionsUtils;
import com.torrino.eworldtech.whendidi.utils.ShareBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Events across categories, narrowed by the filters that the fragment's bottom bar opens. The
 * filter comes from the "fav-text-param" extra of a quick link (or the saved state) as JSON.
 */
public class FilteredEventsActivity extends BaseActivity implements
        SelectTopicsDialogFragment.SelectTopicsDialogListener,
        SelectDateRangeDialogFragment.SelectDateRangeDialogListener,
        SelectQuantityDialogFragment.SelectQuantityDialogListener,
        SelectPriceDialogFragment.SelectPriceDialogListener,
        SelectNoteDialogFragment.SelectNoteDialogListener,
        AddFilteredEventDialogFragment.AddFilteredEventDialogListener,
        View.OnClickListener {

    /**
     * Menu item id for adding an event, used both when the item is added and when a selection is
     * matched.
     */
    private static final int ADD = 100;

    /**
     * Changed in place by the dialog callbacks, so the saved state, a new quick link and a share
     * all reflect every change made so far.
     */
    private EventsFilter m_filter;
    private FilteredEventsFragment m_fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred over the intent so that edits made on screen survive recreation
        // instead of resetting to the quick link's filter.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // A missing filter parses to an empty filter, which lists all events.
        m_filter = JSONHelper.parseEventsFilter(state != null ? state.getString(ActivityConstants.FAVOURITE_TEXT_PARAM) : null, getMeasurementStorageUtils());

        // The fragment is in the layout, so it is attached and its view made here.
        setContentView(R.layout.filteredeventsmain);
        // All five filter buttons share this activity as their listener, and onClick tells them
        // apart by id.
        int[] buttonIds = {R.id.topicsButton, R.id.dateButton, R.id.quantityButton, R.id.priceButton, R.id.noteButton};
        for (int buttonId : buttonIds) {
            findViewById(buttonId).setOnClickListener(this);
        }
        updateList();
    }

    public void onFilteredFragmentAttached(FilteredEventsFragment fragment) {
        m_fragment = fragment;
    }

    private void updateList() {
        // A new builder each call, given the database adapter it needs to look up topic ids for a
        // quantity filter.
        String sql = new FilteredEventsBuilder(getDBAdapter()).buildSQL(m_filter);
        m_fragment.updateList(sql, m_filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the key onCreate reads, so a recreated activity parses it just as it would
        // a quick link.
        outState.putString(ActivityConstants.FAVOURITE_TEXT_PARAM, JSONHelper.toJSONString(m_filter));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        DialogFragment dialog;
        // default covers the note button, the only id in buttonIds that has no case of its own.
        switch (view.getId()) {
            case R.id.topicsButton:
                dialog = SelectTopicsDialogFragment.newInstance(m_filter.isTopicsFilterEnabled(), m_filter.getSelectedTopicIdList());
                break;
            case R.id.dateButton:
                dialog = SelectDateRangeDialogFragment.newInstance(m_filter.isDatesFilterEnabled(), m_filter.getDateType(),
                        m_filter.getStartDateMs(), m_filter.getEndDateMs());
                break;
            case R.id.quantityButton:
                // The filter may hold no measurement, in which case -1 is passed to the dialog.
                Measurement measurement = m_filter.getMeasurement();
                dialog = SelectQuantityDialogFragment.newInstance(m_filter.isQuantityFilterEnabled(),
                        measurement != null ? measurement.getId() : -1L, m_filter.getMinQuantity(), m_filter.getMaxQuantity());
                break;
            case R.id.priceButton:
                dialog = SelectPriceDialogFragment.newInstance(m_filter.isPriceFilterEnabled(), m_filter.getMinPrice(), m_filter.getMaxPrice());
                break;
            default:
                dialog = SelectNoteDialogFragment.newInstance(m_filter.isNoteFilterEnabled(), m_filter.getNote());
                break;
        }
        dialog.show(getSupportFragmentManager(), "filter");
    }

    @Override
    public void onSelectTopicsDialogCompleted(boolean enabled, List<Long> selectedTopicsList) {
        m_filter.setEnableTopicsFilter(enabled);
        // A copy, as the dialog hands over its own list.
        m_filter.setSelectedTopicIdList(new ArrayList<Long>(selectedTopicsList));
        updateList();
    }

    @Override
    public void onSelectDateRangeDialogCompleted(boolean enable, FilteredDateType dateType, long startDate, long endDate) {
        // The values are stored even when the filter is disabled, so the dialog comes back
        // prefilled the next time it opens.
        m_filter.setEnableDatesFilter(enable);
        m_filter.setDateType(dateType);
        m_filter.setStartDateMs(startDate);
        m_filter.setEndDateMs(endDate);
        updateList();
    }

    @Override
    public void onSelectQuantityDialogCompleted(boolean enabled, Measurement measurement, double minQuantity, double maxQuantity) {
        // As with dates, the measurement and bounds are kept whether or not the quantity filter is
        // enabled.
        m_filter.setEnableQuantityFilter(enabled);
        m_filter.setMeasurement(measurement);
        m_filter.setMinQuantity(minQuantity);
        m_filter.setMaxQuantity(maxQuantity);
        updateList();
    }

    @Override
    public void onSelectPriceDialogCompleted(boolean enable, double minPrice, double maxPrice) {
        m_filter.setEnablePriceFilter(enable);
        m_filter.setMinPrice(minPrice);
        m_filter.setMaxPrice(maxPrice);
        updateList();
    }

    @Override
    public void onSelectNoteDialogCompleted(boolean enable, String note) {
        m_filter.setEnableNoteFilter(enable);
        m_filter.setNote(note);
        updateList();
    }

    @Override
    public void onAddFilteredEventDialogCompleted() {
        // Redraws so that an event added through the dialog appears if it matches the filter.
        updateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_events_bar, menu);
        MenuItem item = menu.add(0, ActivityConstants.FAVOURITE, 0, "Fav").setIcon(R.drawable.ic_action_star_10);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        // With floating buttons the fragment's button adds events instead.
        if (!getPreferences().dofloatingButtons()) {
            item = menu.add(0, ADD, 0, "Add").setIcon(R.drawable.ic_add);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == ActivityConstants.FAVOURITE) {
            // The description and the JSON of the current filter are saved together, so the quick
            // link reopens this screen with the same filter.
            String description = new FilteredFavoriteDescriptionBuilder(m_filter, getTopicsStorageUtils()).createDescripton();
            Favourite favourite = FavouriteBuilder.create(FavouriteType.LIST_FILTERED_EVENT).setDescription(description)
                    .setTextParam(JSONHelper.toJSONString(m_filter)).build();
            getFavouritesStorageUtils().addFavourite(favourite);
            DisplayUtils.ToastFavourite(getApplicationContext(), favourite);
        } else if (item.getItemId() == ADD) {
            // The lite cap of AddEventActivity.onAdd applies here too.
            if (getEventsStorageUtils().getEventCount() >= WhenDidIApplication.MAX_LITE_EVENTS) {
                DisplayUtils.createWarningDialog(this, getString(R.string.lite_limit), null).show();
            } else {
                // The new event's topics are preselected from the filter only while the topics
                // filter is on; otherwise an empty list is passed.
                List<Long> topicIds = m_filter.isTopicsFilterEnabled() ? m_filter.getSelectedTopicIdList() : new ArrayList<Long>();
                AddFilteredEventDialogFragment.newInstance(topicIds).show(getSupportFragmentManager(), "add");
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onShareSelected() {
        // Rebuilds the selection from the current filter so the share holds the same events the
        // list shows.
        String sql = new FilteredEventsBuilder(getDBAdapter()).buildSQL(m_filter);
        FilteredEventsShareBuilder shareBuilder = new FilteredEventsShareBuilder(getApplicationContext(),
                getEventsStorageUtils(), getTopicsStorageUtils(), getMeasurementStorageUtils(), sql);
        // The share names its attachment after a topic; this list has none of its own.
        Topic topic = new Topic();
        topic.setName(getString(R.string.filtered_events));
        String title = new FilteredFavoriteDescriptionBuilder(m_filter, getTopicsStorageUtils()).createDescripton();
        try {
            ShareBuilder.callShareIntent(this, shareBuilder, title, topic);
        } catch (MissingPermissionException e) {
            PermissionsUtils.requestExternalStoragePermission(this);
        }
    }
}
