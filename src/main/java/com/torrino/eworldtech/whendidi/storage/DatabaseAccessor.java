/*
 * Hands out one database adapter shared by every instance through a static field, fetched lazily
 * from WhenDidIDatabaseAdapter.getInstance; close releases it and clears the field so the next
 * getDBAdapter fetches it again.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.Context;

public class DatabaseAccessor {

    private static WhenDidIDatabaseAdapter s_dbAdapter;
    private Context m_context;

    private DatabaseAccessor() {
    }

    public DatabaseAccessor(Context context) {
        m_context = context;
    }

    synchronized public WhenDidIDatabaseAdapter getDBAdapter() {
        if (s_dbAdapter == null) {
            s_dbAdapter = WhenDidIDatabaseAdapter.getInstance(m_context);
        }

        return s_dbAdapter;
    }

    public synchronized void close() {
        s_dbAdapter.close();
        s_dbAdapter = null;
    }
}
