/*
 * Wraps an InputStream, keeps a running byte count and, after a read returns a positive value,
 * gives a listener the count and the total supplied by the caller. The total is only passed
 * through and is never checked against the count. close only closes the wrapped stream.
 */
package com.torrino.eworldtech.whendidi.utils;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {

    private InputStream m_wrappedInputStream;
    private StreamProgressListener m_progressListener;
    private long m_counter;
    private long m_size;

    public ProgressInputStream(InputStream inputStream, long size, StreamProgressListener progressListener) {
        m_wrappedInputStream = inputStream;
        m_size = size;
        m_progressListener = progressListener;
    }

    public int read() throws IOException {
        int bytesRead = m_wrappedInputStream.read();
        m_counter++;
        track(bytesRead);
        return bytesRead;
    }

    public int read(byte[] b) throws IOException {
        int bytesRead = m_wrappedInputStream.read(b);
        m_counter += bytesRead;
        track(bytesRead);
        return bytesRead;
    }

    public int read(byte[] b, int offset, int length) throws IOException {
        int bytesRead = m_wrappedInputStream.read(b, offset, length);
        m_counter += bytesRead;
        track(bytesRead);
        return bytesRead;
    }


    @Override
    public void close() throws IOException {
        m_wrappedInputStream.close();
    }

    private void track(int bytesRead) {
        // Reports only on a positive result, so end of stream (-1) and zero-length reads trigger
        // no callback.
        if (bytesRead > 0) {
            m_progressListener.progress(m_counter, m_size);
        }
    }


    /**
     * This interface is separate from ProgressOutputStream's interface of the same shape, so a
     * class serving both must implement each one.
     */
    public interface StreamProgressListener {
        void progress(long completed, long total);
    }
}
