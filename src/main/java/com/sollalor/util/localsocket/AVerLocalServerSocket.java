/*
 * Listens on a named Android local socket on a background thread and wraps each accepted
 * connection in an AVerLocalSocket, handing it to listeners through onClientConnected. start()
 * spawns the accept loop, which creates the server socket itself. close() clears the running flag,
 * closes the server socket and makes a throwaway connection so a blocked accept() returns, then
 * joins the loop thread. The running flag is shared with the client sockets, whose receive loops
 * stop once the server reports it is no longer running.
 */
package com.sollalor.util.localsocket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import com.sollalor.util.EventHandler;

import java.io.IOException;

public class AVerLocalServerSocket 
{
	private static final String TAG = "AVerLocalServerSocket";
	
	private Thread m_thread;
	private LocalServerSocket serverSocket;
	public EventHandler<AVerLocalSocket> onClientConnected = new EventHandler<AVerLocalSocket>();
	private String m_strName = "unknown_socket_name";
	private volatile boolean bRunning = true;
	private int m_sendBufferSize = 4*1024;
	public AVerLocalServerSocket(String sName) 
	{
		m_strName = sName;
	}
	
	public synchronized void start() 
	{
		m_thread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					// The server socket is created on the worker thread, so serverSocket stays
					// null until this runs; if close() runs first, the loop sees bRunning false
					// and closes the new server right away.
					LocalServerSocket server = new LocalServerSocket(m_strName);
					serverSocket = server;
					while ( bRunning ) 
					{
						Log.d(TAG, "wait for new client coming !");
						LocalSocket sender = server.accept();
						// accept() also returns for the wake-up connection made by close(), so the
						// flag tells a shutdown apart from a real client.
						if ( !bRunning ) // check the server is stoped or not
						{
							sender.close();
							break;
						}
						
						Log.d(TAG, "new client is coming !");
						// Each wrapped client keeps a reference to this server so its receive loop
						// can poll getIsServerRunning().
						onClientConnected.postEvent(this, new AVerLocalSocket(AVerLocalServerSocket.this, sender));
					}
					if ( !bRunning )
						server.close();
				} 
				catch (IOException e) 
				{
					// A failed bind or accept marks the server stopped, which ends the receive
					// loops of its clients.
					bRunning = false;
					e.printStackTrace();
				}
			}
		});
		m_thread.start();
	}
	
	synchronized public void close() 
	{
		// The flag is cleared before waking accept() so the loop discards the wake-up connection.
		bRunning = false;
		if ( serverSocket != null ) 
		{
			try 
			{
				// close serverSocket to force serverSocket.accept() return.
				serverSocket.close();
				// create a temporary local socket to get above statement "serverSocket.accept()" return.
				LocalSocket tempSocket = new LocalSocket();
				try
				{
					tempSocket.connect(serverSocket.getLocalSocketAddress());
				}
				finally
				{
					tempSocket.close();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			serverSocket = null;
		}
		
		if ( m_thread != null ) 
		{
			try 
			{
				m_thread.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			m_thread = null;
		}
	}
	
	// Default send buffer size is 4K.
	public void setSendBufferSize(int nSize)
	{
		m_sendBufferSize = nSize;
	}
	
	public boolean getIsServerRunning()
	{
		// Starts true at construction, so this reports running even before start() is called.
		return bRunning;
	}

	@Override
	protected void finalize() 
	{
		close();
	}
}
