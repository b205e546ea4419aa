/*
 * Builds content URIs for the lite app's content provider; every method puts AUTHORITY_LITE in the
 * URI, while AUTHORITY and the two EVENTS constants are only exposed as fields.
 * TransferRestoreTask acquires its single provider client through getCategoriesURI.
 */
package com.torrino.eworldtech.whendidi.transfer;

import android.content.Context;
import android.net.Uri;

public class ProviderClientManager
{
	public final static String AUTHORITY = "com.torrino.eworldtech.whendidi.contentprovider";
	public final static String AUTHORITY_LITE = "com.torrino.eworldtech.whendidilite.contentprovider";
	public static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/topicevents");
	public static final Uri EVENTS_URI_LITE = Uri.parse("content://" + AUTHORITY_LITE + "/topicevents");
	public static final int RESERVED_FLAG = 1;
	public static final int DURATION_FLAG = 2;
	public static final int DURATION = 3;

	private final Context m_context;

	public ProviderClientManager(Context context)
	{
		m_context = context;
	}

	public Uri getEventsURI(long topicId)
	{
		return Uri.parse("content://" + AUTHORITY_LITE + "/topicevents/" + topicId);
	}

	public Uri getDurationCategoriesURI()
	{
		// DURATION is appended as the last path segment, giving a path ending in
		// topicsmeasurementtype/3.
		return Uri.parse("content://" + AUTHORITY_LITE + "/topicsmeasurementtype/" + DURATION);
	}

	public Uri getCategoriesURI()
	{
		return Uri.parse("content://" + AUTHORITY_LITE + "/topics");
	}

}
