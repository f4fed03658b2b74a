/*
 * Static logging helper that tags each message with a simple class and method name read from the
 * current thread's stack, writes it to Android's log at the matching level, and can also append it
 * to a text file. Public methods format the text and pass a fixed stack index to a private
 * per-level method. That method builds the tag through getTag and calls DumpToFile before Log.
 * Each public logging method returns 0 without logging unless m_bShowMessage is true, and file
 * output also needs enableDumpLog(true).
 */
package com.sollalor.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AVerLog
{
	/**
	 * Prefix placed before every tag built from the stack; setDefaultTag replaces it for all later
	 * calls.
	 */
	static private String DEFAULT_TAG = ""; 
	
	//  where is the method of who calls isDebugging() 
	static private int STACK_TRACE_DEEP = 6; 
	
	static private boolean m_bDumpToFile = false;
	private static final boolean m_bShowMessage = false; 
	/**
	 * Resolved once when the class loads, from the external storage root; every dump appends to
	 * this one file.
	 */
	private static String m_logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/AVerLog.txt"; 
	
	@SuppressLint("SimpleDateFormat")
	final static private SimpleDateFormat m_simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	
	static public void enableDumpLog(boolean enable)
	{
		m_bDumpToFile = enable; 
	}
	
	static public boolean isDebugging()
	{
		// Returns true only when the stack is deeper than STACK_TRACE_DEEP frames; with the flag
		// off it returns false.
		if(m_bShowMessage)
		{
			StackTraceElement []arrayStackTraceElement = Thread.currentThread().getStackTrace(); 
			return (arrayStackTraceElement.length > STACK_TRACE_DEEP) ? true : false; 
		}
		return m_bShowMessage; 
	}
	
	static public String getTag( String default_tag, int index )
	{
		// We need to cut the string else it will be too long ! 
		StackTraceElement[] arrayStackTrace = Thread.currentThread().getStackTrace(); 
		String tweakTag = default_tag;
		// An index outside the stack returns default_tag unchanged; otherwise the tag uses the
		// static DEFAULT_TAG, not the parameter. Index 0 is the top of the array, so adding or
		// removing a call layer between a public method and here shifts which frame names the tag.
		if ( index >= 0 && index < arrayStackTrace.length )
		{
			String className = arrayStackTrace[ index ].getClassName();
			String methodName = arrayStackTrace[ index ].getMethodName();
			String pureClassName = className;
			int period = className.lastIndexOf('.');
			// A class name with no package is used whole, giving the prefix plus
			// "Bar.run".
			if ( period != -1 )
				pureClassName = className.substring( period + 1 );
			// Example: prefix "X/" and frame com.app.Player$Loop.tick give "X/Player$Loop.tick",
			// so a nested class keeps its $ part.
			tweakTag = DEFAULT_TAG + pureClassName + "." + methodName; 
		}
		return tweakTag; 
	}
	
	static private String getTag( int index  )
	{
		return getTag(DEFAULT_TAG, index);
	}
	
	static public String getStackTrace( Throwable t )
	{
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter( writer, true );
		t.printStackTrace( printWriter );

		return writer.getBuffer().toString();
	}
	

	public static void setDefaultTag( String tag )
	{
		DEFAULT_TAG = tag;
	}

	static private void DumpToFile(String tag, String message)
	{
		if(!m_bDumpToFile)
			return;
		
		try
		{
			// The lock on the shared formatter guards SimpleDateFormat, which is not thread-safe,
			// and keeps lines from different threads from interleaving; the file is reopened in
			// append mode on each call.
			synchronized( m_simpleDateFormat )
			{
				DataOutputStream outStream = new DataOutputStream( new FileOutputStream(m_logFilePath, true) );
				// Tab-separated timestamp, tag padded on the right to 40 columns, and message; a
				// 9-character tag gets 31 trailing spaces. writeBytes keeps only the low eight
				// bits of each char.
				outStream.writeBytes( String.format("%s\t%-40s\t%s\n", m_simpleDateFormat.format(new Date()), tag, message ) );
				outStream.close();
			}
		}
		catch(IOException e)
		{
			// A write failure is only reported to logcat; the caller still logs through Log.
			Log.e("AVerLog.DumpToFile", e.toString());
		}
	}
	
	static private int d( int index, String message )
	{
		String tag = getTag( index );		
		DumpToFile(tag,  message);
		return Log.d( tag, message );
	}

	static private int i( int index, String message )
	{
		String tag = getTag( index );		
		DumpToFile(tag,  message);
		return Log.i( tag, message );
	}

	static private int w( int index, String message )
	{
		String tag = getTag( index );		
		DumpToFile(tag,  message);
		return Log.w( tag, message );
	}

	static private int e( int index, String message )
	{
		String tag = getTag( index );		
		DumpToFile(tag,  message);
		return Log.e( tag, message );
	}

	static private int v( int index, String message )
	{
		String tag = getTag( index );		
		DumpToFile(tag,  message);
		return Log.v( tag, message );
	}

	static public int in()
	{
		if ( !m_bShowMessage )
			return 0;
		
		// Fixed DEBUG markers that bracket a method's entry and exit.
		return d( 3, "+++ IN" );
	}

	static public int out()
	{
		if ( !m_bShowMessage )
			return 0;
		
		return d( 3, "--- OUT" );
	}

	static public int d( String message )
	{
		// Passing null makes args null, so the text is logged verbatim and a literal '%' is never
		// read as a format specifier.
		return d( message, null );
	}

	static public int d( String format, Object ... args )
	{
		if ( !m_bShowMessage )
			return 0;

		// A bad format string makes String.format throw an IllegalFormatException out to the
		// caller.
		if ( args != null )
			format = String.format( format, args );

		return d( 4, format );
	}

	static public int i( String message )
	{
		return i( message, null );
	}

	static public int i( String format, Object ... args )
	{
		if ( !m_bShowMessage )
			return 0;

		if ( args != null )
			format = String.format( format, args );

		return i( 4, format );
	}

	static public int w( String message )
	{
		return w( message, null );
	}

	static public int w( String format, Object ... args )
	{
		if ( !m_bShowMessage )
			return 0;

		if ( args != null )
			format = String.format( format, args );

		return w( 4, format );
	}

	static public int e( String message )
	{
		return e( message, null );
	}

	static public int e( String format, Object ... args )
	{
		if ( !m_bShowMessage )
			return 0;

		if ( args != null )
			format = String.format( format, args );

		return e( 4, format );
	}

	static public void e( Exception e )
	{
		if ( !m_bShowMessage )
			return;

		// The exception's full printed stack trace becomes the ERROR message, and Log's return
		// value is dropped.
		e( 4, getStackTrace( e ) );
	}

	static public int v( String message )
	{
		return v( message, null );
	}

	static public int v( String format, Object ... args )
	{
		if ( !m_bShowMessage )
			return 0;

		if ( args != null )
			format = String.format( format, args );

		return v( 4, format );
	}
}
