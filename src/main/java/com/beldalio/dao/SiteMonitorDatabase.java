/*
 * Holds the table and column names of the monitoring database as constants, one nested class per
 * table, so queries elsewhere can avoid string literals. The names match the CREATE statements in
 * SiteDBHelper, and each nested class inherits _ID and _COUNT from BaseColumns. The outer class
 * has a private constructor and is used only for its constants.
 */
package com.beldalio.dao;

import android.provider.BaseColumns;

/**
 * <p>Contains the definition (schema) of the database used by
 * the URL Maestro application.</p>
 */
public class SiteMonitorDatabase  {


	private SiteMonitorDatabase()  
	{
		//Cannot instantiate the SiteMonitorDatabase class
	}
	
	/**
	 * The site_xtra_settings CREATE statement declares no _id column, so only the three names
	 * below map to real columns of that table.
	 */
	public static final class SiteXtraSettings implements BaseColumns 
	{
		public static final String SITE_XTRA_SETTINGS_TABLE_NAME = "site_xtra_settings";
		public static final String SITE_ID = "site_id";
		public static final String KEY = "key";
		public static final String VALUE = "value";
	}

	public static final class Logs implements BaseColumns 
	{
		public static final String LOGS_TABLE_NAME = "site_logs";
		public static final String SITE_ID = "site_id";
		public static final String HTTP_CODE = "http_code";
		public static final String LOG_ENTRY = "log_entry";
		public static final String TIMESTAMP = "timestamp";
		public static final String TIMESTAMP_FIRST = "timestamp_first";
		/**
		 * Present on upgraded databases too, added by the ALTER statement in
		 * SiteDBHelper.onUpgrade.
		 */
		public static final String AVG_RESP_TIME = "avg_resp_time";
		public static final String LOG_COUNT = "log_count";
	}
	
	public static final class DailyReport implements BaseColumns 
	{
		public static final String REPORT_TABLE_NAME = "daily_report";
		public static final String SITE_ID = "site_id";
		public static final String TIMESTAMP = "timestamp";
		/**
		 * The underlying column names are plural, so queries should use these constants rather
		 * than retyping the names.
		 */
		public static final String GOOD_COUNT = "good_counts";
		public static final String BAD_COUNT = "bad_counts";
		public static final String GOOD_AVG_RESP_TIME = "good_avg_resp_time";
		public static final String BAD_AVG_RESP_TIME = "bad_avg_resp_time";
	}


	/**
	 * _ID is the autoincrement key that the other tables store in their site_id columns, with no
	 * foreign key constraint linking them.
	 */
	public static final class Sites implements BaseColumns 
	{
		public static final String SITES_TABLE_NAME = "sites";
		public static final String SITES_NAME = "site_name";
		public static final String FAVICON = "favicon";
		public static final String IS_ENABLED = "is_enabled";
		public static final String SITES_URL = "site_url";
	}

}
