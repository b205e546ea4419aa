/*
 * Callback contract for listeners told, by row id, that an event was added, deleted or updated.
 */
package com.torrino.eworldtech.whendidi.storage;

public interface EventsChangeObserver {
    String getId();

    void onAddEvent(long newEventRowId);

    void onDeleteEvent(long deletedEventRowId);

    void onUpdateEvent(long updatedEventRowId);
}
