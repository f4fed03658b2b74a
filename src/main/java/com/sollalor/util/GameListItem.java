/*
 * Holds one launchable app entry: name, package, activity class, play count, optional alias and
 * the time it was last played. It is built from a ResolveInfo, from explicit fields, or by parsing
 * a saved record string. PlayThisGame adds a play and stamps the current time. parseTime turns the
 * whole days since the last play into a localized last-broadcast phrase (today, days, weeks,
 * months or years, chosen by thresholds) and returns an empty string for items never played.
 */
package com.sollalor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sollalor.screenstreamer.R;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class GameListItem {
    private String gameName = "GameName";
    private long lastTime = 0;
    /**
     * lastTime formatted as yyyy-MM-dd; setTime keeps it in step, and getCompareTime parses it
     * back.
     */
    private String lastDate = "";
    private int playCount = 0;
    private String packageName = null;
    private String className  = null;
    private String mAliasName;
    private ResolveInfo mAppInfo;
    

	/**
	 * 86,400,000 ms, which still fits in an int.
	 */
	private static final int ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

    public GameListItem(final Context context, final ResolveInfo appInfo) {
        this.setResolveInfo(context, appInfo);
        this.lastTime = 0;
        this.playCount = 0;
        this.lastTime = 0;
    }

    /**
     * Parses a record of name, package (optionally package:class), last time in ms, play count and
     * optional alias. It splits on "<AVT>" first and falls back to "/" when that yields only one
     * piece.
     */
    public GameListItem(final String objectInfo) {
    	try {
    		String[] squ;
    		
            squ = objectInfo.split("<AVT>");
            if (squ.length <=1 ) {
                squ = objectInfo.split("/");
            }

            final int NAME_INDEX    = 0;
            final int PKNAME_INDEX  = 1;
            final int LASTTIME_INDEX= 2;
            final int COUNT_INDEX   = 3;
            final int ALIAS_INDEX   = 4;
            // A record with fewer than four fields keeps only the name, and the package stays
            // null.
            if (squ.length < COUNT_INDEX + 1) {
            	gameName        = squ[NAME_INDEX];
            	setTime(0);
            } else {
                gameName    = squ[NAME_INDEX];
                // Example: "com.a:com.a.Main" gives package com.a and class com.a.Main.
                if(squ[PKNAME_INDEX].contains(":")){
                    final String[] byWho = squ[PKNAME_INDEX].split(":");
                    packageName = byWho[0];
                    className = byWho[1];
                }
                else{
                    packageName = squ[PKNAME_INDEX];
                }

                // If either number is malformed, both time and count are reset, even when the time
                // parsed correctly.
                try {
                	setTime(Long.parseLong(squ[LASTTIME_INDEX]));
                	playCount  = Integer.parseInt(squ[COUNT_INDEX]);
                } catch (final NumberFormatException e) {
                	setTime(0);
                	playCount = 0;
                }

                if (squ.length > COUNT_INDEX + 1) {
                	mAliasName = squ[ALIAS_INDEX];
                } else {
                	mAliasName = "";
                }
            }
		} catch (final Exception e) {
			// Any other failure, such as a null record, resets time, count and alias while the
			// other fields keep their defaults.
			e.printStackTrace();
			setTime(0);
        	playCount = 0;
        	mAliasName = "";
		}
    }

    public GameListItem(final String gameName, final Object gameIcon, final String pckname, final String classname) {
        this.gameName   = gameName;
        this.lastTime = 0;
        this.playCount  = 0;
        this.packageName= pckname;
        this.className = classname;
        this.lastTime = 0;
        this.mAliasName = "";
    }
    
    /**
     * Adds one play and stamps the current time, which makes parseTime return a non-empty phrase.
     */
    public void PlayThisGame(){
        playCount++;
        this.setTime(System.currentTimeMillis());
    }
    public String getName(){
    	// Falls back to the package name when the name is null.
    	if (gameName == null) {
    		return this.getPackageName();
    	}
        return gameName;
    }

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getAliasName(){
    	if (mAliasName == null) {
    		return "";
    	}
    	return this.mAliasName;
    }

	public void setAliasName(String aliasName) {
		if (aliasName == null) {
			aliasName = "";
		}
		this.mAliasName = aliasName;
	}

	public String getClassName(){
        return className;
    }
    
    public String getPackageName(){
        return packageName;
    }

    public long getLastTime() {
    	return this.lastTime;
    }

    @SuppressLint("SimpleDateFormat")
    private void setTime(final long last) {
    	final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		this.lastTime = last;
		// With 0, lastDate becomes the local date of epoch time zero.
		this.lastDate = df.format(new Timestamp(this.lastTime));
    }

    // Number of whole days between today and the last played date
    @SuppressLint("SimpleDateFormat")
	private long getCompareTime() {
    	// Both dates are cut to local day boundaries before subtracting. Example: a play late
    	// yesterday checked early today gives 1, not 0.
    	final long now = System.currentTimeMillis();
    	final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		final String cmpDate = df.format(new Timestamp(now));
		long day = 0;
		try {
			if ( cmpDate.isEmpty() || lastDate.isEmpty() ) {
				return 0;
			}
			// The integer division truncates. If parsing fails, the result stays 0 and is shown as
			// today.
			day = (df.parse(cmpDate).getTime() - df.parse(lastDate).getTime()) / ONE_DAY_IN_MILLIS;
		} catch (final ParseException e) {
			e.printStackTrace();
		}

    	return day;
    }

    public int getPlayingCount(){
        return this.playCount;
    }
    
    public void setResolveInfo(final Context context, final ResolveInfo appInfo) {
		this.mAppInfo = appInfo;
		final PackageManager pm = context.getPackageManager();
    	// appInfo and its activityInfo must be non-null.
    	packageName = mAppInfo.activityInfo.packageName;
    	className = mAppInfo.activityInfo.name;
        // Prefers the ResolveInfo label and falls back to the application label.
        gameName = (mAppInfo.loadLabel(pm) != null) ? mAppInfo.loadLabel(pm).toString() : pm.getApplicationLabel(mAppInfo.activityInfo.applicationInfo).toString();
	}

    public ResolveInfo getResolveInfo(){
        return mAppInfo;
    }

    private ActivityInfo getActivityInfo() {
        return this.getResolveInfo() != null ? this.getResolveInfo().activityInfo : null;
    }

    public  ApplicationInfo getApplicationInfo() {
        return this.getActivityInfo() != null ? this.getActivityInfo().applicationInfo : null;
    }
    
    public String parseTime(final Context context) {
		String timeString = "";
		// Example: 10 days gives the one-week text, 20 days gives 2 weeks (20/7), 45 days one
		// month, 100 days 3 months (100/30), and 800 days 2 years.
		final long aTimeDiff = getCompareTime();

		final String LASTBROADCAST = context.getString(R.string.gamelist_lastbroadcast);
		String TIME_TODAY = "";
		String TIME_ONE_DAY = "";
		String TIME_ONE_WEEK = "";
		String TIME_ONE_MONTH = "";
		String TIME_ONE_YEAR = "";

		if (aTimeDiff == 0) {
			TIME_TODAY = context.getString(R.string.time_today);
			timeString = LASTBROADCAST + TIME_TODAY;
		} else if (aTimeDiff == 1) {
			TIME_ONE_DAY = context.getString(R.string.time_one_day);
			timeString = LASTBROADCAST + TIME_ONE_DAY;
		} else if (aTimeDiff < 7) {
			// Covers 2 to 6 days, and the day count is passed as the format argument.
			timeString = LASTBROADCAST + context.getString(R.string.time_days, aTimeDiff);
		} else if (aTimeDiff < 14) {
			TIME_ONE_WEEK = context.getString(R.string.time_one_week);
			timeString = LASTBROADCAST + TIME_ONE_WEEK;
		} else if (aTimeDiff < 30) {
			timeString = LASTBROADCAST + context.getString(R.string.time_weeks, aTimeDiff / 7);
		} else if (aTimeDiff < 60) {
			TIME_ONE_MONTH = context.getString(R.string.time_one_month);
			timeString = LASTBROADCAST + TIME_ONE_MONTH;
		} else if (aTimeDiff < 365) {
			timeString = LASTBROADCAST + context.getString(R.string.time_months, aTimeDiff / 30);
		} else if (aTimeDiff < 730) {
			TIME_ONE_YEAR = context.getString(R.string.time_one_year);
			timeString = LASTBROADCAST + TIME_ONE_YEAR;
		} else {
			timeString = LASTBROADCAST + context.getString(R.string.time_years, aTimeDiff / 365);
		}

		// Items never played show nothing, whatever lastTime holds.
		return (playCount == 0) ? "" : timeString;
	}
}
