/*
 * Draws and refreshes the favourite home-screen widgets. Both refresh paths, onUpdate for
 * host-driven updates and onReceive for two custom actions, load each widget's
 * FavouritesWidgetModel, look up its favourite and build a RemoteViews: the favourite's icon and
 * saved title with a click that opens it, or a Quick Link Deleted view that opens MainActivity.
 * broadCastUpdate triggers that refresh for every widget showing one favourite, and onDeleted and
 * onDisabled remove saved models.
 */
package com.torrino.eworldtech.whendidi.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.favourites.FavouriteIntentCreator;
import com.torrino.eworldtech.whendidi.storage.DatabaseAccessor;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.Logger;

public class FavouriteWidgetProvider extends AppWidgetProvider
{
    /**
     * Title shown when a widget's saved favourite id no longer matches a stored favourite.
     */
    private static final String QUICK_LINK_DELETED = "Quick Link Deleted";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // One database adapter is opened per update and shared by every widget in the batch and by
        // createRemoteView.
        DatabaseAccessor accessor = new DatabaseAccessor(context);
        WhenDidIDatabaseAdapter dbAdapter = accessor.getDBAdapter();
        FavouritesStorageUtils storageUtils = new FavouritesStorageUtils(dbAdapter);

        for(int widgetId : appWidgetIds)
        {
            // A widget with no saved model, such as one whose configuration was never saved, is
            // logged and left as it is.
            FavouritesWidgetModel model = FavouritesWidgetModel.retrieveModel(context, widgetId);
            if(model != null)
            {
                long favouriteId = model.getFavouriteId();
                RemoteViews remoteViews;
                Favourite favourite = storageUtils.fetchById(favouriteId);
                // When the favourite no longer exists the widget gets the deleted view, whose
                // click opens MainActivity.
                if(favourite != null)
                {
                    //When the user clicks on the widget, start activity.
                    PendingIntent pendingIntent = createShowFavouritePendingIntent(context, widgetId, favourite);
                    remoteViews = createRemoteView(context, dbAdapter, model);
                    remoteViews.setOnClickPendingIntent(R.id.press, pendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.title, pendingIntent);
                }
                else
                {
                    Logger.logError("FavouriteWidgetProvider.onUpdate() No favourite found for widget id=[" + widgetId + "], favourite id=[" + favouriteId + "]");
                    remoteViews = createDeletedRemoteView(context, widgetId);
                }
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
            else
            {
                Logger.logError("FavouriteWidgetProvider.onUpdate() No prefs found for widget id=[" + widgetId + "]");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class dispatches the standard widget actions to onUpdate, onDeleted and
        // onDisabled; the custom actions below are handled here in addition.
        super.onReceive(context, intent);

        String action = intent.getAction();
        // Either custom action rebuilds one widget the same way onUpdate does; broadCastUpdate
        // sends ACTION_FAV_WIDGET_UPDATE_FROM_ACTIVITY with the widgetId extra.
        if(action.equals("ACTION_WIDGET_UPDATE_FROM_WIDGET") || action.equals("ACTION_FAV_WIDGET_UPDATE_FROM_ACTIVITY"))
        {
            int widgetId = getWidgetId(intent);
            if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                Logger.logWarning("FavouriteWidgetProvider.onReceive() invalid widget id = [" + widgetId + "], returning");
            }
            else
            {
                FavouritesWidgetModel model = FavouritesWidgetModel.retrieveModel(context, widgetId);

                if(model == null)
                {
                    Logger.logWarning("FavouriteWidgetProvider.onReceive() No model found for widgetId=" + widgetId);
                }
                else
                {

                    long favouriteId = model.getFavouriteId();
                    DatabaseAccessor accessor = new DatabaseAccessor(context.getApplicationContext());

                    WhenDidIDatabaseAdapter dbAdapter = accessor.getDBAdapter();
                    FavouritesStorageUtils storageUtils = new FavouritesStorageUtils(dbAdapter);
                    Favourite favourite = storageUtils.fetchById(favouriteId);

                    RemoteViews remoteViews;
                    if(favourite != null)
                    {
                        //When the user clicks on the widget, start activity.
                        PendingIntent pendingIntent = createShowFavouritePendingIntent(context, widgetId, favourite);

                        remoteViews = createRemoteView(context, dbAdapter, model);
                        remoteViews.setOnClickPendingIntent(R.id.press, pendingIntent);
                        remoteViews.setOnClickPendingIntent(R.id.title, pendingIntent);
                    }
                    else
                    {
                        Logger.logError("FavouriteWidgetProvider.onUpdate() No favourite found for widget id=[" + widgetId + "], favourite id=[" + favouriteId + "]");
                        remoteViews = createDeletedRemoteView(context, widgetId);
                    }

                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    manager.updateAppWidget(widgetId, remoteViews);
                }
            }
        }
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        // Runs when the last instance of this widget is removed, so the whole shared preference
        // set can be cleared at once.
        FavouritesWidgetModel.clearAllPreferences(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        for(int widgetId : appWidgetIds)
        {
            // The model is loaded only to remove its saved preferences; widgets that never saved
            // one have nothing to remove.
            FavouritesWidgetModel model = FavouritesWidgetModel.retrieveModel(context, widgetId);
            if(model != null)
            {
                model.removePrefsForModel(context);
            }
        }
    }

    /*
     * Pulls out widget id from the Intent's data uri or, failing that, its extras. If there is none it returns INVALID_APPWIDGET_ID
    */
    public static int getWidgetId(Intent intent)
    {
        int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Uri data = intent.getData();
        if(data != null)
        {
            String segment = data.getLastPathSegment();
            // Integer.parseInt throws NumberFormatException when the last segment is not a decimal
            // number.
            widgetId = Integer.parseInt(segment);
        }
        // Intents without a data URI, like the broadcasts from broadCastUpdate, fall back to the
        // widgetId extra, defaulting to INVALID_APPWIDGET_ID.
        if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            widgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        return widgetId;
    }

    /**
     * Builds the fallback view for a widget whose favourite is gone: the deleted title, no icon
     * change, and clicks that open MainActivity.
     */
    private static RemoteViews createDeletedRemoteView(Context context, int widgetId)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.favourite_widget_2_1);

        remoteViews.setTextViewText(R.id.title, QUICK_LINK_DELETED);
        PendingIntent pendingIntent = createGoMainPendingIntent(context, widgetId);
        remoteViews.setOnClickPendingIntent(R.id.press, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.title, pendingIntent);
        return remoteViews;
    }

    /**
     * Builds the widget view from a saved model, reloading the favourite itself; the title comes
     * from the model, so a custom title from configuration survives, and a missing favourite
     * yields only the deleted title with no click handlers.
     */
    public static RemoteViews createRemoteView(Context context, WhenDidIDatabaseAdapter dbAdapter, FavouritesWidgetModel model)
    {
        long favouriteId = model.getFavouriteId();
        String title = model.getTitle();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.favourite_widget_2_1);

        FavouritesStorageUtils favouritesStorage = new FavouritesStorageUtils(dbAdapter);
        Favourite favourite = favouritesStorage.fetchById(favouriteId);

        if(favourite == null)
        {
            remoteViews.setTextViewText(R.id.title, QUICK_LINK_DELETED);
        }
        else
        {
            if(model.isTransparent())
            {
                // Transparency is applied by calling setBackgroundResource on the root layout;
                // otherwise the layout's own background remains.
                remoteViews.setInt(R.id.fav_widget_layout, "setBackgroundResource", android.R.color.transparent);
            }
            remoteViews.setTextViewText(R.id.title, title);
            // The icon is chosen by favourite type; the three event-list types share one icon, and
            // an unlisted type keeps the layout's default image and logs a warning.
            switch(favourite.getFavouriteType())
            {
                case SHOW_CHART:
                    remoteViews.setImageViewResource(R.id.press, R.drawable.fav_charts_transparent);
                    break;
                case SHOW_STATS:
                    remoteViews.setImageViewResource(R.id.press, R.drawable.fav_statistics_transparent);
                    break;
                case LIST_EVENTS_DATE_RANGE:
                case LIST_FILTERED_EVENT:
                case LIST_EVENT_TOPIC:
                    remoteViews.setImageViewResource(R.id.press, R.drawable.fav_events_transparent);
                    break;
                case ADD_EVENT_TOPIC:
                    remoteViews.setImageViewResource(R.id.press, R.drawable.fav_events_add_transparent);
                    break;
                case SHOW_SUMMARY:
                    remoteViews.setImageViewResource(R.id.press, R.drawable.fav_summaries_transparent);
                    break;
                default:
                    Logger.logWarning("FavouriteWidgetProvider:createRemoteView icon not FOUND!");
            }
        }
        return remoteViews;
    }

    public static PendingIntent createShowFavouritePendingIntent(Context context, int widgetId, Favourite fav)
    {
        // FavouriteIntentCreator builds the intent that opens this favourite; the widget id is
        // added both as an extra and in the data URI.
        Intent intent = FavouriteIntentCreator.create(context.getApplicationContext(), fav);
        intent.putExtra("widgetId", widgetId);
        // NEW_TASK is needed to start an activity from a widget click outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Uri data = Uri.withAppendedPath(Uri.parse("wigid://widget/favid/"), String.valueOf(widgetId));
        intent.setData(data);
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned as is, keeping its first extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, 0);
        return pendingIntent;
    }

    public static PendingIntent createGoMainPendingIntent(Context context,int widgetId)
    {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front and closes
        // activities stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Uri data = Uri.withAppendedPath(Uri.parse("wigid://widget/favid/"), String.valueOf(widgetId));
        intent.setData(data);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, 0);
        return pendingIntent;
    }

    /**
     * Refreshes every placed widget of this provider that shows favouriteId by sending each one an
     * update broadcast; widgets with no model or a different favourite are skipped.
     */
    public static void broadCastUpdate(Context context, long favouriteId)
    {
        //update any and all widgets for this fav id
        ComponentName me = new ComponentName(context, FavouriteWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(me);

        for(int widgetId : widgetIds)
        {
            FavouritesWidgetModel model = FavouritesWidgetModel.retrieveModel(context, widgetId);

            if((model != null) && (model.getFavouriteId() == favouriteId))
            {
                Intent updateIntent = new Intent(context.getApplicationContext(), FavouriteWidgetProvider.class);
                updateIntent.setAction("ACTION_FAV_WIDGET_UPDATE_FROM_ACTIVITY");
                updateIntent.putExtra("widgetId", widgetId);
                updateIntent.putExtra("favouriteId", favouriteId);

                context.getApplicationContext().sendBroadcast(updateIntent);
            }
        }
    }
}
