package com.sollalor.util;

import java.io.IOException;

/**
 * Fixed-capacity FIFO of shorts. Writes wrap around the end of the array, and reads return samples
 * in write order.
 */
public class RingShortBuffer {

    short[] m_buffer;

    int m_capbility = 0;

    int m_readIndex = 0;

    int m_writeIndex = 0;

    int m_size = 0;

    /**
     * Returned by read() when the buffer is empty. It lies outside the short range, so it cannot
     * be mistaken for a sample.
     */
    public static final int EOL = 0x7FFFFFFF;

    public RingShortBuffer(final int capacity) {
        m_buffer = new short[capacity];
        this.m_capbility = capacity;
    }

    /**
     * Append the data specified by <code>inputs</code> to here.
     * 
     * @param inputs
     *            The short array to be read from.
     * @throws IOException
     */
    public void write(final short[] inputs) throws IOException {
        write(inputs, 0, inputs.length);
    }

    /**
     * Read the data specified from <code>offset</code> to <code>offset + len</code> to here.
     * 
     * @param inputs
     *            The short array to be read from.
     * @param offset
     *            The offset to be read from.
     * @param length
     *            The length of the reading data.
     * @throws IOException
     */
    public void write(final short[] inputs, final int offset, final int length) throws IOException {
        int writeLen = length;
        int copySize = 0;
        int len = writeLen;

        // A write that does not fit in the free space is rejected whole, and the buffer is left
        // unchanged.
        if (len > m_capbility - m_size) {
            throw new IOException(String.format("input length(%d) overflow. %d", writeLen, m_buffer.length - m_size));
        }

        // A run that fits before the array end is copied in one piece; otherwise it is split. E.g.
        // capacity 8, write index 6, length 4: two samples go to 6..7, two go to 0..1, and the
        // write index becomes 2.
        if (m_capbility - m_writeIndex >= len) {
            copySize = len;

            System.arraycopy(inputs, offset, m_buffer, m_writeIndex, copySize);
            // The index may land exactly on capacity. The next write then takes the split branch
            // with an empty tail copy and starts at 0.
            m_writeIndex += len;
        } else {
            // move data to tail
            copySize = m_capbility - m_writeIndex; // tail
            System.arraycopy(inputs, offset, m_buffer, m_writeIndex, copySize);

            // move data to head
            m_writeIndex = len - copySize;
            System.arraycopy(inputs, offset + copySize, m_buffer, 0, m_writeIndex);

        }
        m_size += len;
    }

    /**
     * Read len data, returns the index which points to the next to the data just read.
     * 
     * @param dst
     *            Destination buffer
     * @return the next index of last data
     */
    public int read(short[] dst) {
        return read(dst, 0, dst.length);
    }

    /**
     * Read len data, returns the index which points to the next to the data just read.
     * 
     * @param dst
     *            Destination buffer
     * @param start
     *            Position for next read
     * @param len
     *            Read length
     * @return the next index of last data
     */
    public int read(short[] dst, int start, int len) {
        // Stops early once the buffer empties. The result is start plus the number copied, e.g.
        // start 4 with 3 samples available returns 7.
        int current = start;
        int remain = len;
        while (remain-- > 0) {
            int samp = read();
            if (samp == EOL)
                break;
            dst[current++] = (short) samp;
        }
        return current;
    }

    /**
     * Read just one data.
     * 
     * @return The value of the read data or {@link RingShortBuffer#EOL} if the buffer is empty.
     */
    public int read() {
        short sRet = 0;

        if (m_size <= 0)
            return EOL;

        sRet = m_buffer[m_readIndex++];

        if (m_readIndex >= m_capbility)
            m_readIndex = 0;

        m_size--;

        return sRet;

    }

    /**
     * Check the buffer size
     * 
     * @return A integer value indicates the buffer size with remaining read.
     */
    public int size() {
        return m_size;
    }

}
