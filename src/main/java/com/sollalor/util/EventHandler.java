/*
 * Generic listener list. fireEvent calls each IEvent in turn on the caller's thread, while
 * postEvent starts a new thread for each listener. Every access to the list synchronizes on the
 * list itself.
 */
package com.sollalor.util;

import java.util.ArrayList;
import java.util.List;

public class EventHandler<T> 
{
    public interface IEvent<M> 
    {
        void invoke(Object sender, M message);
    }

    protected final List<IEvent<T>> listeners = new ArrayList<IEvent<T>>();

    public void add(final IEvent<T> e) 
    {
        synchronized(listeners)
        {
            listeners.add(e);
        }
    }

    public void remove(final IEvent<T> e) 
    {
        synchronized(listeners)
        {
            // Removes one matching entry; a listener that is not registered is ignored.
            if(listeners.contains(e))
                listeners.remove(e);
        }
    }
    
    public void removeAll() 
    {
        synchronized(listeners)
        {
        	listeners.clear();
        }
    }

    public void fireEvent(final Object sender, T message) 
    {
        synchronized(listeners) 
        {
            // Iterates a copy, so a listener can add or remove listeners during its callback
            // without breaking the loop. The lock stays held for all callbacks, so other threads
            // touching the list wait until they finish.
            for (final IEvent<T> e : new ArrayList<IEvent<T>>(listeners))
            {
                e.invoke(sender, message);
            }
        }
    }

    public void postEvent(final Object sender, T message) 
    {
        synchronized(listeners) 
        {
            for (final IEvent<T> e : listeners)
            {
                // Each listener runs on its own thread, so callbacks run concurrently in no fixed
                // order, and postEvent returns without waiting for them.
                new EventHandlerThread(e, sender, message).start();
            }
        }
    }

    public int getListenerCount() 
    {
        synchronized(listeners)
        {
            return listeners.size();
        }
    }
    
    private class EventHandlerThread extends Thread
    {
        IEvent<T> iEvent;
        Object src;
        T msg;

        EventHandlerThread(IEvent<T> iEvent, Object src, T msg)
        {
            this.iEvent = iEvent;
            this.src = src;
            this.msg = msg;
        }

        @Override
        public void run()
        {
            iEvent.invoke(src, msg);
        }
    }
}
