/*
 * Holds app-wide constants and stateless static helpers: logging wrappers switched by a constant
 * flag, builders of fixed HTML text for the about, chart-info and upgrade screens, an
 * external-storage check, and an app-label lookup. The methods do not call each other. The ones
 * that take a Context read package data through PackageManager.
 */
package com.beldalio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

public class App {

	/**
	 * Tag that every Log_ wrapper passes to android.util.Log.
	 */
	public static final String TAG = "url_maestro";
	/**
	 * With this constant false, each Log_ wrapper skips its Log call, so nothing is written;
	 * setting it true sends messages to Log under TAG.
	 */
	public static final boolean LOG_ENABLED = false;
	public static final boolean DEBUG_ENABLED = false;
	public static final String UA_NUMBER = "UA-00000000-0"; 
	public static final boolean TRACKING_ENABLED = true;	
	public static final boolean IS_LITE = true;
	public static final boolean IS_DEV = false;
	
	/**
	 * Logging
	 */
	public static void Log_i(String msg) {
		if (LOG_ENABLED) Log.i(TAG, msg);
	}
	
	public static void Log_e(String msg) {
		if (LOG_ENABLED) Log.e(TAG, msg);
	}
	
	public static void Log_d(String msg) {
		if (LOG_ENABLED) Log.d(TAG, msg);
	}
	
	/**
	 * App version text
	 * Using html <br> for linebreaks
	 */
	public static final String getAboutText(Context ctx) {
		// Kept as the shown version when the package lookup throws NameNotFoundException, because
		// the catch block is empty.
		String version = "Cannot load version";
		String about;
	
		PackageManager pm = ctx.getPackageManager();		
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			// Example: versionName "1.2" and versionCode 5 give "1.2 (5)".
			version = pi.versionName + " (" + String.valueOf(pi.versionCode) + ")";
	    } catch (PackageManager.NameNotFoundException nnfe) {}
			
		// The result is HTML (bold tags, <br> breaks, &nbsp;), so it has to be shown in a view
		// that renders HTML.
		about = "<b>Version</b><br>" +
				version +	
				"<br><br>" +
				"<b>Lead Developer</b><br>" +
				"Jordan Sample" +
				"<br><br>" +
				"<b>Contact</b><br>" +
				"apps@appmaker.example<br>http://www.appmaker.example" +
				"<br><br>" +
				"<b>Privacy</b><br>" +
				"This app does not collect, share, or disclose any " +
				"personally identifiable information.&nbsp; " +
				"This app does not share or disclose any configuration " +
				"information, such as URLs, other than making HTTP " +
				"requests to such configured URLs.&nbsp; " +
				"Rights are reserved to collect anonymous usage statistics " +
				"inside this app, such as app page view counts, for reporting." +
				"<br>";
		
		return about;
	}
	
	public static final String getChartAboutText(Context ctx) {
		String about;
		
		// Fixed HTML with a blank line (<br><br>) between notes; the 20-day figure matches the
		// window that ChartHelper's chart builders walk.
		about = "<b>Please note the following</b><br><br>" +
				"If this is a recent upgrade or new install, very little " +
				"report data will exist yet.<br><br>" +
				"Chart data is of the last 20 days.<br><br>" +
				"An internet connection is required to access google's " +
				"chart rendering library.<br><br>" +
				"Charts are updated once daily and cached, otherwise use " +
				"<b>Refresh Charts</b> to force update.<br><br>" +
				"Average response time is calculated using 200 responses only.<br><br>";
		
		return about;		
	}
	
	/**
	 * Checks if external memory / SD card is available.
	 * 
	 */
	public static boolean externalMemoryAvailable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as available, so a read-only mount (MEDIA_MOUNTED_READ_ONLY)
		// or an unmounted card returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// We can read and write the media
			return true;
		}
		
		return false;
	}
	
	/**
	 * Upgrade Message for Lite users
	 *
	 */
	public static String getUpgradeMessage() {
		// Uses runs of &nbsp; to indent the list items, so like the about text it needs a view
		// that renders HTML.
		return "<br><b>Please upgrade to enjoy these benefits:</b><br><br>" +
				"&nbsp;&nbsp;&nbsp;- Add more sites to monitor<br>" +
				"&nbsp;&nbsp;&nbsp;- E-mail export of data and charts<br>" +
				"&nbsp;&nbsp;&nbsp;- No Ads<br><br><br>";
	}
	
	/**
	 * App name
	 * 
	 */
	public static String getAppName(Context c) {
		PackageManager pm = c.getPackageManager();
		// Reads the label from the installed application info, so it follows the app's label and
		// is not a constant.
		String appName = pm.getApplicationLabel(c.getApplicationInfo()).toString();
		return appName;
	}	
}
