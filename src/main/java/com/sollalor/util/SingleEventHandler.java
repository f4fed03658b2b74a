package com.sollalor.util;

/**
 * An event with at most one listener: set replaces it, clean drops it, and fireEvent calls it on
 * the caller's thread.
 */
public class SingleEventHandler<T>
{
    public interface IEvent<M>
    {
        void invoke(Object sender, M message);
    }

    private IEvent<T> listener;

    public synchronized void set(final IEvent<T> e)
    {
        listener = e;
    }

    public synchronized void clean()
    {
        listener = null;
    }

    public void fireEvent(final Object sender, T message)
    {
        final IEvent<T> e;
        synchronized (this)
        {
            e = listener;
        }
        if (e != null)
        {
            e.invoke(sender, message);
        }
    }
}
