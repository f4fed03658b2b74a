/*
 * Wraps an Android LocalSocket that was either accepted by AVerLocalServerSocket or connected by
 * name to another process's server, and reads framed messages from it on a receive thread. Each
 * frame is a 4-byte length header followed by that many payload bytes; each complete payload is
 * passed to onDataReceived in a reused buffer. Callers write through getOutputStream(). close()
 * shuts down and closes the socket, then joins the receive thread. The thread itself uses
 * close(false) so that it never joins itself.
 */
package com.sollalor.util.localsocket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.sollalor.util.AVerLog;
import com.sollalor.util.ByteArrayBuffer;
import com.sollalor.util.EventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AVerLocalSocket 
{
	public EventHandler<ByteArrayBuffer> onDataReceived = new EventHandler<ByteArrayBuffer>();
	private Thread m_receiveThread;
	/**
	 * Used both as the OS receive buffer size and as the initial frame buffer; it only takes
	 * effect if set before start().
	 */
	private int m_receivedBufferSize = 1*1024*1024;
	private AVerLocalServerSocket m_serverSocket = null;
	private LocalSocket m_localSocket = null;
	private String m_strName;
	private volatile boolean m_bRunning = true;
	
	/**
	 * Server-side constructor: the socket is already connected and m_strName stays null, so
	 * start() skips the connect step.
	 */
	public AVerLocalSocket(AVerLocalServerSocket serverSocket, LocalSocket clientSocket) 
	{
		AVerLog.in();
		m_serverSocket = serverSocket;
		m_localSocket = clientSocket;
	}
	
	public AVerLocalSocket(String sName) 
	{
		AVerLog.in();
		m_strName = sName;
	}

	@Override
	protected void finalize() throws Throwable 
	{
		close();
		super.finalize();
		AVerLog.out();
	}
	
	synchronized public void start() 
	{
		try 
		{
			// A name is present only for the client-side constructor, which must connect before
			// receiving.
			if ( m_strName != null ) 
			{
				// try to connect to server
				m_localSocket = new LocalSocket();
				
				// connectiong to a server socket that belongs to other application
				LocalSocketAddress socketAddress = new LocalSocketAddress(m_strName);
				m_localSocket.connect(socketAddress); // Throws java.io.IOException
				
			}
			startReceivingThread();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// the unconnected socket is released, so getOutputStream() returns null
			close(false);
		}
	}
	
	public void close() 
	{
		close(true);
	}
	
	/**
	 * The flag and the socket are released under the lock, but the join happens outside it, so the
	 * receive thread can still enter close(false) without blocking on the caller.
	 */
	public void close(boolean bCallFromOutside) 
	{
		Thread receiveThread;
		synchronized (this)
		{
		// With the flag cleared, the receive thread's catch block skips close(false) once the
		// closed socket makes its read fail.
		m_bRunning = false;
		if ( m_localSocket != null ) 
		{
			try 
			{
				// Disables the input stream for this socket.
				m_localSocket.shutdownInput();
				// Disables the output stream for this socket.
				m_localSocket.shutdownOutput();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			try
			{
				m_localSocket.close(); // local socket may be blocked in socket.read() or socket.write()
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			m_localSocket = null;
		}
		receiveThread = m_receiveThread;
		}
		
		// The receive thread passes false because a thread joining itself would never return.
		if ( bCallFromOutside && receiveThread != null ) 
		{
			try 
			{
				receiveThread.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			m_receiveThread = null;
		}
	}
	
	public OutputStream getOutputStream()
	{
		OutputStream outputStream = null;
		try
		{
			// The socket is null after close() or after a failed start(), so callers get null
			// instead of a stream.
			if ( m_localSocket != null )
				outputStream = m_localSocket.getOutputStream();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return outputStream;
	}
	
	// Default receive buffer size is 1M.
	public void setReceivedBufferSize(int nSize)
	{
		m_receivedBufferSize = nSize;
	}
	
	private void startReceivingThread() 
	{
		m_receiveThread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					AVerLog.d("m_localSocket=" + m_localSocket);
					
					m_localSocket.setReceiveBufferSize(m_receivedBufferSize);
					InputStream inputStream = m_localSocket.getInputStream();
					byte[] receivedBuffer = new byte[m_receivedBufferSize];
				 	ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(receivedBuffer, receivedBuffer.length);
					
					int nReadBytesLen = 0;
					int nTargetLen = 0; // 0 means we need to read out 4 bytes.
					do
					{
						// The flag is checked once per read; a read that is already blocked is
						// ended by close() releasing the socket.
						if ( !m_bRunning )
							break;
						
						// For a server-side socket, a stopped server ends this connection through
						// the catch block, which closes it.
						if ( m_serverSocket != null && !m_serverSocket.getIsServerRunning() )
						{
							throw new Exception("server is stopped.");
						}
						
						if ( nTargetLen == 0 )
						{
							// Read out the data length field
							final int FIELD_LENGTH_LEN = 4; // 4 bytes
							// A read may return fewer bytes than asked, so the offset accumulates;
							// e.g. if the first read gets 3 bytes, the next asks for 1 byte at
							// offset 3.
							int nCurrentLen = inputStream.read(receivedBuffer, nReadBytesLen, FIELD_LENGTH_LEN - nReadBytesLen);
							if ( nCurrentLen == -1 )
							{
								AVerLog.d("socket is shutdown.");
								throw new IOException("Cannot read from socket. Socket may be shutdown.");
							}
								
							nReadBytesLen += nCurrentLen;
							if ( nReadBytesLen >= FIELD_LENGTH_LEN )
							{
								// A header of 0 leaves nTargetLen at 0, so the next pass reads
								// another header and no event fires for an empty message.
								nTargetLen = ByteArrayBuffer.getLittleEndianInt(receivedBuffer);
								if ( nTargetLen < 0 )
								{
									throw new IOException("Invalid data length: " + nTargetLen);
								}
								// The buffer only grows: with the 1 MiB default (1048576 bytes), a
								// 2000000-byte frame replaces it with a 2000000-byte array that
								// stays in use for later, smaller frames.
								if ( nTargetLen > receivedBuffer.length )
								{
									// adjust receivedBuffer size
									try
									{
										receivedBuffer = new byte[nTargetLen];
									}
									catch ( OutOfMemoryError oom )
									{
										throw new IOException("Cannot allocate buffer for data length: " + nTargetLen);
									}
									byteArrayBuffer = new ByteArrayBuffer(receivedBuffer, receivedBuffer.length);
								}
								// Payload bytes are written from index 0, overwriting the header.
								nReadBytesLen = 0;
							}
						}
						else
						{
							// Read out the data
							int nCurrentLen = inputStream.read(receivedBuffer, nReadBytesLen, nTargetLen-nReadBytesLen);
							if ( nCurrentLen == -1 )
							{
								AVerLog.d("socket is shutdown.");
								break;
							}
							
							nReadBytesLen += nCurrentLen;
							if ( nReadBytesLen >= nTargetLen )
							{
								AVerLog.d("Client received nRead="+nCurrentLen);
								// size limits the handler to this frame's bytes; the same array
								// and ByteArrayBuffer are refilled by the next frame.
								byteArrayBuffer.size = nReadBytesLen;
								onDataReceived.fireEvent(this, byteArrayBuffer);
								nReadBytesLen = 0;
								nTargetLen = 0;
							}
						}
					}while(true);
				} 
				catch ( Exception e ) 
				{
					e.printStackTrace();
					// when closed from outside, close(true) already released the socket and waits for this thread
					if ( m_bRunning )
						close(false);
				}
			}
		});
		// Set before the thread starts so that a false value left by an earlier close does not end
		// the new loop at once.
		m_bRunning = true;
		m_receiveThread.start();
	}
}
