/*
 * Counts bytes written through a wrapped OutputStream and reports the running total after every
 * write. The count is updated after the wrapped write returns, so a write that throws is not
 * counted. With a total of 100, write(7) reports (1, 100) and a following 10-byte array write
 * reports (11, 100); flush and close report nothing.
 */
package com.torrino.eworldtech.whendidi.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds the total, the listener and a running counter for progress reporting. All three write
 * methods pass the bytes straight through and call track, so the listener reports each write.
 */
public class ProgressOutputStream extends OutputStream {

    private final OutputStream m_wrappedOutputStream;
    private final StreamProgressListener m_listener;
    private final long m_totalSize;
    private long m_completed;

    public interface StreamProgressListener {
        void progress(long completed, long total);
    }

    public ProgressOutputStream(final long totalSize, final OutputStream wrappedOutputStream, final StreamProgressListener listener) {
        m_totalSize = totalSize;
        m_wrappedOutputStream = wrappedOutputStream;
        m_listener = listener;
    }

    /**
     * m_completed is never reset, so one instance tracks a single transfer from zero.
     */
    private void track(long lengthCompleted) {
        m_completed += lengthCompleted;
        m_listener.progress(m_completed, m_totalSize);
    }

    @Override
    public void write(int oneByte) throws IOException {
        m_wrappedOutputStream.write(oneByte);
        track(1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        m_wrappedOutputStream.write(buffer);
        // Counts the whole array length, whereas the three-argument form counts only count, not
        // the array size.
        track(buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        m_wrappedOutputStream.write(buffer, offset, count);
        track(count);
    }

    @Override
    public void flush() throws IOException {
        m_wrappedOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
        m_wrappedOutputStream.close();
    }
}
