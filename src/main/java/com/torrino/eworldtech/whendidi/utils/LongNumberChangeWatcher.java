/*
 * Keeps a long given at construction. Each compareValue call passes setHasChanged whether the new
 * value differs from that long.
 */
package com.torrino.eworldtech.whendidi.utils;

public class LongNumberChangeWatcher extends ChangeWatcher {
    private final long m_previousValue;

    public LongNumberChangeWatcher(long number) {
        m_previousValue = number;
    }

    public void compareValue(long value) {
        super.setHasChanged(m_previousValue != value);
    }
}
