/*
 * Formats dates through one shared SimpleDateFormat, with underscores instead of the usual time
 * separators, down to milliseconds.
 */
package com.sollalor.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat m_simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS");
	
	public static String getDateString(Date date) {
		// SimpleDateFormat is not thread-safe, so every call locks the shared instance.
		synchronized (m_simpleDateFormat) {
			return m_simpleDateFormat.format(date);
		}
	}
	
	public static String getNowString() {
		return getDateString(new Date());
	}
}
