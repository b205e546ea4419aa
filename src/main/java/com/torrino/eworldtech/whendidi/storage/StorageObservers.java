package com.torrino.eworldtech.whendidi.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages observers for changes to the events data, keyed by observer id.
 * As simple as possible with very little validation of the input request
 *   
 */
public class StorageObservers
{
	/**
	 * A single shared registry; the map is not synchronized, so it must be used from one thread.
	 */
	public static StorageObservers INSTANCE = new StorageObservers();
	
	Map<String, EventsChangeObserver> m_eventsObserversMap = new HashMap<String, EventsChangeObserver>();
	
	
	/**
	 * Registers a new observer. If an observer already exists with the observer id
	 * then the existing observer will be replaced with the new one
	 */
	public void registerObserver(EventsChangeObserver eventsObserver)
	{
		// The observer's id must not be null-sensitive; a repeated id replaces the earlier
		// observer.
		m_eventsObserversMap.put(eventsObserver.getId(), eventsObserver);		
	}
	
	/**
	 * Returns a copy of the events change observers list
	 */
	public List<EventsChangeObserver> getEventsChangeObserversList()
	{
		// A copy, so callers can iterate while observers are registered without changing the map.
		List<EventsChangeObserver> list = new ArrayList<EventsChangeObserver>();
		Collection<EventsChangeObserver> values = m_eventsObserversMap.values();
		list.addAll(values);
		return list;
	}
}
