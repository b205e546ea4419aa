/*
 * Lets the user bind a newly placed home-screen widget to a saved favourite, optionally with a
 * custom title and a transparent background. onCreate reads the widget id, presets a cancelled
 * result and fills a spinner from a cursor over all favourites. Confirm runs onSave, which stores
 * a FavouritesWidgetModel under the widget id, builds the first view through
 * FavouriteWidgetProvider, pushes it to AppWidgetManager and returns RESULT_OK, while the home
 * arrow returns RESULT_CANCELED.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;

public class FavouriteWidgetConfigureActivity extends BaseActivity
    implements AdapterView.OnItemSelectedListener
{
    /**
     * Item id of the Confirm action added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_CONFIRM = 1101;

    private int m_appWidgetId;
    private SimpleCursorAdapter m_favoritesAdapter;
    private Spinner m_favouritesSpinner;
    private TextView m_titleView;
    boolean m_cancel = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(Menu.NONE, MENU_CONFIRM, Menu.NONE, "Confirm");
        item.setIcon(R.drawable.ic_action_tick);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.logDebug("FavouriteWidgetConfigureActivity.onCreate() -------> starting");

        // A cancelled result is set before anything else, so any exit before onSave succeeds, such
        // as back, the finish below or the empty-list alert, reports cancellation to the widget
        // host.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        setContentView(R.layout.fav_widget_configure);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without an id extra the value stays INVALID_APPWIDGET_ID and finish() is requested;
        // finish() only schedules the close, so the spinner setup below still runs.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if(extras != null)
        {
            appWidgetId =  extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            m_appWidgetId = appWidgetId;
        }
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
        }

        //create spinner for favourites selection
        FavouritesStorageUtils storageUtils = getFavouritesStorageUtils();
        Cursor cursor = storageUtils.fetchAllFavouritesCursor();

        Logger.logDebug("FavouriteWidgetConfigureActivity.onCreate() cursor.getCount() = " + cursor.getCount());
        // With no favourites an alert is shown whose Dismiss button finishes the activity, leaving
        // the preset cancelled result; the spinner is still bound to the empty cursor below.
        if(cursor.getCount() <= 0)
        {
            // warning and cancel.
            MaterialAlertFragment alert = new MaterialAlertFragment.Builder(this)
                    .setTitle("No quick links found")
                    .setMessage("Add at least one quick link to enable this widget.")
                    .setPositiveText("Dismiss", new MaterialAlertFragment.AlertFragmentOkListener()
            {
                @Override
                public void onAlertFragmentOkClicked(CallerCode caller)
                {
                    FavouriteWidgetConfigureActivity.this.finish();
                }
            }).create();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            alert.show(ft, "Fav.Widget.Warning");
        }
        // Rows show the cursor's description column; SimpleCursorAdapter uses the cursor's _id
        // column as the item id, which onSave reads back as the favourite id.
        m_favoritesAdapter = new SimpleCursorAdapter(this,
                                             android.R.layout.simple_spinner_item,
                                             cursor,
                                             new String[] {"description"},
                                             new int[] {android.R.id.text1},
                                             0);
        m_favoritesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_favouritesSpinner = (Spinner)findViewById(R.id.favouritesselection);
        m_favouritesSpinner.setAdapter(m_favoritesAdapter);

        m_favouritesSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCancel()
    {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
        setResult(RESULT_CANCELED, resultValue);
        finish();
    }

    /**
     * Persists the chosen settings, draws the widget and returns RESULT_OK; if the selected id
     * matches no favourite it returns early and the screen stays open.
     */
    public void onSave()
    {
        m_cancel = false;

        Context context = this.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        //save to "prefs"

        FavouritesStorageUtils favouritesStorage = getFavouritesStorageUtils();
        // The selected item id is the _id of the chosen favourite row; with nothing selected it is
        // AdapterView.INVALID_ROW_ID.
        long favouriteId = m_favouritesSpinner.getSelectedItemId();
        Favourite fav = favouritesStorage.fetchById(favouriteId);
        if(fav == null)
        {
            return;
        }

        String title = fav.getDescription();
        TextView titleView = (TextView) findViewById(R.id.title);
        String titleStr = titleView.getText().toString();

        // A typed title replaces the favourite's description: a blank field with description Gym
        // gives title Gym, while typing Workout gives Workout.
        if((titleStr != null) &&(titleStr.length() > 0))
        {
            title = titleStr;
        }


        CheckBox isTransparentView = (CheckBox) findViewById(R.id.make_transparent);
        boolean isTransparent = isTransparentView.isChecked();

        // The model is saved under the widget id so later onUpdate and onReceive calls in
        // FavouriteWidgetProvider can rebuild this widget from the same settings.
        FavouritesWidgetModel model = new FavouritesWidgetModel(m_appWidgetId);
        model.setFavouriteId(favouriteId);
        model.setTitle(title);
        model.setTransparent(isTransparent);
        model.save(context);

        // createRemoteView reloads the favourite from the model's id to pick the icon, and applies
        // the title and transparency stored in the model.
        RemoteViews remoteViews = FavouriteWidgetProvider.createRemoteView(context, getDBAdapter(), model);

        //When the user clicks on the widget, start activity.
        PendingIntent pendingIntent = FavouriteWidgetProvider.createShowFavouritePendingIntent(context, m_appWidgetId, fav);
        remoteViews.setOnClickPendingIntent(R.id.press, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.title, pendingIntent);

        // The first layout is pushed here because returning a result does not draw the widget;
        // RESULT_OK then tells the host to keep it.
        appWidgetManager.updateAppWidget(m_appWidgetId, remoteViews);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Confirm saves and the home arrow cancels; any other item returns false so it stays
        // unhandled here.
        boolean result = false;
        if(item.getItemId() == MENU_CONFIRM)
        {
            onSave();
            result = true;
        }
        else if(item.getItemId() == android.R.id.home)
        {
            onCancel();
            result = true;
        }
        return result;
    }

    /**
     * Selection changes need no handling, because onSave reads the spinner's current selection
     * directly.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id)
    {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
