/*
 * Publishes up to three launcher shortcuts, one for each distinct topic found among the stored
 * events, and each shortcut opens AddWidgetEventActivity for its topic. updateShortCuts gets the
 * database adapter from the application object and asks retrieveRecentTopics for the topics. It
 * then turns each topic into a ShortcutInfo and replaces the app's dynamic shortcuts with that
 * list. retrieveRecentTopics reads an events cursor in the order the storage returns it, keeps the
 * first three distinct topic ids, then loads each Topic by its id.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.widget.AddWidgetEventActivity;

import java.util.ArrayList;
import java.util.List;

public class AppShortCutCreator {

    public static void updateShortCuts(Context context) {
        // Dynamic shortcuts need API 25 (N_MR1), so on older devices the method does nothing, not
        // even touching the database.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            WhenDidIApplication application = (WhenDidIApplication) context.getApplicationContext();
            WhenDidIDatabaseAdapter dbAdapter = application.getDBAdapter();
            EventsStorageUtils eventsStorageUtils = new EventsStorageUtils(dbAdapter);
            TopicsStorageUtils topicsStorageUtils = new TopicsStorageUtils(dbAdapter);

            Logger.logDebug("MainActivity.createShortCut() *** Creating shortcuts ***");
            final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);


            List<Topic> topicsList = retrieveRecentTopics(eventsStorageUtils, topicsStorageUtils);


            // When no topics are found, setDynamicShortcuts is never called, so any shortcuts
            // published earlier stay in place.
            if (!topicsList.isEmpty()) {
                List<ShortcutInfo> shortcutInfoList = new ArrayList<>();


                for(Topic topic : topicsList)
                {
                    String topicName = topic.getName();

                    Logger.logDebug("AppShortCutCreator.updateShortCuts() topic = " + topicName);


                    Intent intent = new Intent(context.getApplicationContext(),
                            AddWidgetEventActivity.class);
                    // The topic id travels in the intent under the key "topicid", which the opened
                    // activity must read under the same key.
                    intent.putExtra("topicid", topic.getId());
                    // ShortcutManager rejects a shortcut intent that has no action, so ACTION_VIEW
                    // is set.
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    // The shortcut id is the topic id as text, so a topic keeps the same shortcut
                    // id across updates; both labels use the topic name.
                    ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "" + topic.getId())
                            .setIntent(intent)
                            .setShortLabel(topicName)
                            .setLongLabel(topicName)
                            .setDisabledMessage("Cannot open category")
                            .setIcon(Icon.createWithResource(context,
                                    R.drawable.fav_events_add_orange))
                            .build();

                    shortcutInfoList.add(shortcut);
                }

                // Replaces every dynamic shortcut of the app with this list of at most three.
                shortcutManager.setDynamicShortcuts(shortcutInfoList);
            }
        }
    }

    private static List<Topic> retrieveRecentTopics(EventsStorageUtils eventsStorageUtils,
                                             TopicsStorageUtils topicsStorageUtils) {

        List<Long> topicIdsList = new ArrayList<>();

        // ******************************************
        // Get cursor on all events
        Cursor cursor = eventsStorageUtils.fetchCursorBySelection(null);

        // On an empty cursor moveToFirst leaves it after the last row, so the isAfterLast check
        // skips the loop when there are no events.
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            Logger.logDebug("AppShortCutCreator.retrieveRecentTopics() iterating cursor");
            do {
                Event event = EventsStorageUtils.createEventFromCursor(cursor);
                // At most 3 distinct topics
                if (topicIdsList.size() >= 3) {
                    break;
                }

                // Ids already seen are skipped and first-seen order is kept: rows with topics 4,
                // 4, 7, 2, 9 give the list [4, 7, 2].
                if (!topicIdsList.contains(event.getTopicId())) {
                    topicIdsList.add(event.getTopicId());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        List<Topic> topicsList = new ArrayList<>();

        for(Long topicId : topicIdsList) {
            // Fetch topic
            Topic topic = topicsStorageUtils.fetchTopicById(topicId);

            topicsList.add(topic);
        }

        return topicsList;
    }
}
