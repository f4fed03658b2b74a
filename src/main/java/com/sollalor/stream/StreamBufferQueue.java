/*
 * A blocking pool of byte arrays. add returns a buffer and wakes waiters, while fill waits until
 * poll yields a buffer or stop is called, copies the buffer into the destination and passes it to
 * the subclass's free. All three methods synchronize on m_notifyBufferAvailable. Nothing resets
 * the stopped flag, so after stop, fill returns false even if buffers are queued.
 */
package com.sollalor.stream;

import com.sollalor.util.AVerLog;
import com.sollalor.util.SollaLorCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An implementation of LinkedBlockingQueue<byte[]>
 * providing blocking when fetching available buffers and easier recycling
 */
public abstract class StreamBufferQueue extends LinkedBlockingQueue<byte[]>
        implements SollaLorCodec.IBufferProvider {
    private boolean m_bStopped = false;
    private final Object m_notifyBufferAvailable = new Object();

    protected int m_padding = 0;

    public StreamBufferQueue() {
        // Called from the superclass constructor, so an overriding init runs before the subclass's
        // own field initializers.
        init();
    }

    @Override
    public boolean add(byte[] bytes) {
        AVerLog.in();

        // Adding under the same lock as fill's poll-then-wait keeps a notify from falling between
        // those two steps.
        synchronized (m_notifyBufferAvailable) {
            boolean bRet = super.add(bytes);
            m_notifyBufferAvailable.notifyAll();
            return bRet;
        }
    }

    @Override
    public boolean fill(ByteBuffer buffer) {
        AVerLog.in();
        byte[] bufFree = null;

        synchronized (m_notifyBufferAvailable) {
            // An interrupt is only printed and the loop waits again, so only a buffer or stop ends
            // the wait.
            while(!m_bStopped) {
                bufFree = poll();

                if (bufFree != null)
                    break;

                try {
                    m_notifyBufferAvailable.wait();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bufFree != null) {
            fill(bufFree, buffer);
            free(bufFree);
            return true;
        }
        return false;
    }

    public void stop() {
        AVerLog.in();

        synchronized (m_notifyBufferAvailable) {
            m_bStopped = true;
            m_notifyBufferAvailable.notifyAll();
        }
    }

    public abstract void free(byte[] buf);
    protected void init() {}
    /**
     * ByteBuffer.put throws BufferOverflowException if bufDst has fewer bytes remaining than
     * bufSrc holds.
     */
    protected void fill(byte[] bufSrc, ByteBuffer bufDst) {
        bufDst.put(bufSrc);
    }
}
