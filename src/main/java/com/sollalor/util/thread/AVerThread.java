/*
 * Runs an AVerRunnable on its own thread and gives it cooperative stopping, built from a volatile
 * running flag and one lock/condition pair. Worker code blocks in waitSignal, waitSignalNano or
 * waitCondition and is woken by signal or signalAll from other threads. On waking, these methods
 * check the flag and throw ThreadStoppedException, which unwinds run() and is caught by the
 * wrapper. stop() clears the flag, wakes all waiters and joins the thread. start() stops any
 * previous run first, so at most one worker exists per instance.
 */
package com.sollalor.util.thread;

import com.sollalor.util.AVerLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AVerThread
{
	public static final int MIN_PRIORITY  = 1;
	public static final int NORM_PRIORITY = 5;
	public static final int MAX_PRIORITY  = 10; 
	
	private Thread                 m_thread;
	private AVerRunnable           m_runnable;
	private volatile boolean       m_bRunning = false;
	private int                    m_threadPriority = Thread.NORM_PRIORITY;
	
	private final Lock      m_conidtionLock = new ReentrantLock();
	private final Condition m_condition     = m_conidtionLock.newCondition();
	
	public AVerThread(AVerRunnable runnable)
	{
		m_runnable = runnable;
	}
	
	public synchronized void start()
	{
		// Restarting joins the previous worker before a new one is created; both methods
		// synchronize on this instance.
		stop();
		m_thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (m_runnable != null)
					{
						m_runnable.run(AVerThread.this);
					}
				}
				catch (ThreadStoppedException e)
				{
					AVerLog.v("thread is stopped.");
				}
				catch ( Exception e)
				{
					e.printStackTrace();
				}
		        // Cleared when the runnable returns or throws, so isThreadRunning() turns false
		        // without a stop() call.
		        m_bRunning = false;
			}
		});
		
		// Set before the thread starts so the runnable's first checkThreadStatus() or wait sees it
		// running.
		m_bRunning = true;
		// Priority is read at start time; a setThreadPriority() call after start only affects the
		// next start.
		m_thread.setPriority(m_threadPriority);
		m_thread.start();
	}
	
	public void stop()
	{
		stop(true);
	}
	
	/**
	 * Pass false when calling from the worker itself: it clears the flag and wakes waiters but
	 * skips the join, since a thread cannot join itself.
	 */
	public synchronized void stop(boolean bCallFromOutside)
	{
	    m_bRunning = false;
	    
	    // Waiters wake after the flag is already false, so each one throws ThreadStoppedException
	    // instead of carrying on.
	    signalAll();
	    
	    if (m_thread != null && bCallFromOutside)
	    {
	        try
	        {
	            if (m_thread.isAlive())
	            {
	                m_thread.join();
	            }
	        }
	        catch (InterruptedException e)
	        {
	            e.printStackTrace();
	        }
	        m_thread = null;
	    }
	}
	
	public void setThreadPriority(int priority)
	{
		m_threadPriority = priority;
	}
	
	public boolean isThreadRunning()
	{
		return m_bRunning;
	}
	
	public void waitSignal() throws ThreadStoppedException
    {
        m_conidtionLock.lock();
        
        try
        {
            // The flag is read under the lock, and signalAll() needs that lock, so a stop cannot
            // fall between this check and await(). A single signal or a spurious wake-up returns
            // normally, without a loop.
            if (m_bRunning)
            {
                m_condition.await();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally 
        {
            m_conidtionLock.unlock();
        }
         // if thread stopped, throw exception
        if (m_bRunning == false)
        {
            throw new ThreadStoppedException();
        }
    }

	/**
	 * Returns false when the timeout elapses without a signal, or on interrupt. The flag is not
	 * checked before waiting, so an already stopped thread waits out the timeout or a signal
	 * before throwing.
	 */
	public boolean waitSignal(long timeout) throws ThreadStoppedException
    {
        boolean bRet = true;
        m_conidtionLock.lock();
        
        try
        {
            bRet = m_condition.await(timeout, TimeUnit.MILLISECONDS);
            
             // if this thread stopped, throw an exception
            if (m_bRunning == false)
            {
                throw new ThreadStoppedException();
            }
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
            bRet = false;
        }
        finally 
        {
            m_conidtionLock.unlock();
        }
        
        return bRet;
    }
	
	public void waitSignalNano(long nanoseconds) throws ThreadStoppedException
    {
        m_conidtionLock.lock();
        try
        {
            // awaitNanos returns the time left, so a signal only re-waits the remainder; e.g.
            // 1000000 ns with a signal after 400000 ns waits about 600000 ns more. Only a stop
            // ends the wait early.
            while (nanoseconds > 0)
            {
                try
                {
                    nanoseconds = m_condition.awaitNanos(nanoseconds);
                    // if thread stopped, throw an exception
                    if (m_bRunning == false)
                    {
                        throw new ThreadStoppedException();
                    }
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    break;
                }
                
            }
        }
        finally 
        {
            m_conidtionLock.unlock();            
        }
        
    }
	
	public boolean waitCondition(ICondition cond) throws ThreadStoppedException
	{
	    boolean bRet = false;
	    
	    m_conidtionLock.lock();
	    
	    try
	    {
	        // The predicate is rechecked in a loop under the lock, which absorbs spurious wake-ups
	        // and signals that do not satisfy it; the flag is checked before each wait.
	        while (cond.canLeaveWaiting() == false)
            {
                if(m_bRunning == false)
                {
                    throw new ThreadStoppedException();
                }
                
                m_condition.await();
            }
	        
            // Runs under the same lock as the successful check, so no other signalAll(Runnable)
            // change can slip in between.
            cond.signaledAction();
            bRet = true;
	    }
	    catch(InterruptedException e)
        {
            e.printStackTrace();            
        }
	    finally
        {
	       m_conidtionLock.unlock();   
        }
	    
	    // interrupted while waiting: report a stopped thread
	    if (bRet == false && m_bRunning == false)
	    {
	        throw new ThreadStoppedException();
	    }
	    
	    return bRet;
	}
	
	public void checkThreadStatus() throws ThreadStoppedException
	{
	    if (m_bRunning == false)
        {
            throw new ThreadStoppedException();
        }
	}
	
	public void signal()
	{
	    m_conidtionLock.lock();
	    
	    try
	    {
	        m_condition.signal();   
	    }
	    finally
	    {
	        m_conidtionLock.unlock();   
	    }
	}
	
	public void signalAll()
	{
	    m_conidtionLock.lock();
        
        try
        {
            m_condition.signalAll();   
        }
        finally
        {
            m_conidtionLock.unlock();   
        }
	}
	
	/**
	 * Runs the state change and the wake-up under one lock, so a waitCondition() predicate never
	 * sees a half-applied change.
	 */
	public void signalAll(Runnable runnable)
    {
        m_conidtionLock.lock();
        
        try
        {
            runnable.run();
            m_condition.signalAll();   
        }
        finally
        {
            m_conidtionLock.unlock();   
        }
    }
	
	public interface AVerRunnable
	{
		void run(AVerThread thread) throws ThreadStoppedException;
	}
	
	public class ThreadStoppedException extends Exception
	{
	
	}
	
	/**
	 * canLeaveWaiting() is evaluated under the lock each time a waiter wakes; signaledAction()
	 * runs once, still under the lock, after it returns true.
	 */
	public interface ICondition
	{
	    public boolean canLeaveWaiting();
	    public void signaledAction();
	}
}
