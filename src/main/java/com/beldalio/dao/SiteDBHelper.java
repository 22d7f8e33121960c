/*
 * Creates and migrates the application's SQLite database through SQLiteOpenHelper. onCreate builds
 * the current version-2 schema in one pass: the sites, per-site settings, report and app settings
 * tables, default setting rows, the log table and all indexes. onUpgrade brings a version-1
 * database to the same shape by adding the log response-time column and the report table with its
 * indexes. The table and column names in these SQL strings match the constants in
 * SiteMonitorDatabase.
 */
package com.beldalio.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldalio.util.App;

public class SiteDBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME 	= "url_maestro.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open with the stored version,
     * so each new schema step must go both into onCreate and into a version branch of onUpgrade.
     */
    private static final int DATABASE_VERSION 	= 2;
    
    private static final String CREATE_SITE_TABLE = "CREATE TABLE sites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, site_name TEXT, "
    		+ "favicon BLOB, is_enabled INTEGER DEFAULT 1, site_url TEXT );";
    
    /**
     * No key or unique constraint, so the same site_id and key pair can be stored more than once.
     */
    private static final String CREATE_SITE_XTRA_SETTINGS_TABLE = "CREATE TABLE site_xtra_settings ( site_id INTEGER NOT NULL, key TEXT, value TEXT );";
    
    /**
     * Key is UNIQUE, so inserting an existing key fails; the default rows below can only be
     * inserted into an empty table.
     */
    private static final String CREATE_APP_SETTINGS_TABLE = "CREATE TABLE app_settings ( key TEXT UNIQUE, value TEXT );";
    
    private static final String ASDV_PREFIX = "INSERT INTO app_settings ( key, value) VALUES ";
    
    /**
     * site_id is typed LONG, which SQLite gives numeric affinity, so integer ids are still stored
     * as integers; log_count starts at 1 for each new row.
     */
    private static final String CREATE_LOG_TABLE = "CREATE TABLE site_logs ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp "
    		+ "INTEGER NOT NULL, timestamp_first INTEGER NOT NULL, site_id LONG NOT NULL, http_code INTEGER, "
    		+ "log_count INTEGER DEFAULT 1, avg_resp_time LONG DEFAULT 0, log_entry TEXT );";
    
    private static final String CREATE_REPORT_TABLE = "CREATE TABLE daily_report ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp "
    		+ "INTEGER NOT NULL, site_id LONG NOT NULL, good_counts INTEGER DEFAULT 0, bad_counts INTEGER DEFAULT 0, "
    		+ "good_avg_resp_time LONG DEFAULT 0, bad_avg_resp_time LONG DEFAULT 0);";
    
    /**
     * Values are stored as text, for example monitoring_interval as '15', so readers must parse
     * them.
     */
    private static final String[] APP_SETTINGS_DEF_VALUES = new String[] {
    		ASDV_PREFIX + "('monitoring_enabled', '1');",
    		ASDV_PREFIX + "('monitoring_interval', '15');",
    		ASDV_PREFIX + "('alert_vibrate', '1');",
    		ASDV_PREFIX + "('alert_status_bar', '1');",
    		ASDV_PREFIX + "('alert_lights', '1');",
    		ASDV_PREFIX + "('alert_sound', '1');",
    		ASDV_PREFIX + "('last_check', '1');",
    		ASDV_PREFIX + "('start_page', '0');",
    		ASDV_PREFIX + "('device_conn_errors', '0');",
    		ASDV_PREFIX + "('request_type', '0');"
    };
    
    /**
     * The (site_id, timestamp) index serves queries that filter by site and then range or sort on
     * time.
     */
    private static final String[] INDICES = new String[] {
    		"CREATE INDEX site_log_index on site_logs (site_id);",
    		"CREATE INDEX site_log_ts3_index on site_logs (site_id, timestamp);",
    		"CREATE INDEX site_log_ts_index on site_logs (timestamp desc);"
    };
    
    private static final String[] REPORT_INDICES = new String[] {
    		"CREATE INDEX report_site_index on daily_report (site_id);",
    		"CREATE INDEX report_ts_index on daily_report (timestamp desc);",
    };

	/**
	 * Package-private, so only classes in this package can open the database; the null factory
	 * means the default cursor type is used.
	 */
	SiteDBHelper(Context context) {
		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs only when the database has no schema yet; each insert and index statement must follow
	 * the creation of its table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		App.Log_i("inside onCreate");
		
		// create sites table
		db.execSQL(CREATE_SITE_TABLE);
		
		// create site_xtra_settings table
		db.execSQL(CREATE_SITE_XTRA_SETTINGS_TABLE);
		
		// create report table
		db.execSQL(CREATE_REPORT_TABLE);
		
		// create the app_settings table.
		db.execSQL(CREATE_APP_SETTINGS_TABLE);
		
		for (int i = 0; i < APP_SETTINGS_DEF_VALUES.length; i++) {
			db.execSQL(APP_SETTINGS_DEF_VALUES[i]);
		}
		
		// create log_table
		db.execSQL(CREATE_LOG_TABLE);
		
		for (int i = 0; i < INDICES.length; i++) {
			
			db.execSQL(INDICES[i]);
		}
		
		for (int i = 0; i < REPORT_INDICES.length; i++) {
			
			db.execSQL(REPORT_INDICES[i]);
		}
	}
	
    
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    	App.Log_i("inside onUpgrade, db versions: " + oldVersion + " -> " + newVersion);
    	
    	// A version-1 database gets all these steps; existing log rows receive avg_resp_time 0
    	// from the column default, matching new rows created by onCreate.
    	if (oldVersion < 2) {
    		
    		App.Log_i("adding daily report schema changes");
    		db.execSQL("ALTER TABLE site_logs ADD COLUMN avg_resp_time LONG DEFAULT 0");
    		db.execSQL(CREATE_REPORT_TABLE);
    		
    		for (int i = 0; i < REPORT_INDICES.length; i++) {
    			
    			db.execSQL(REPORT_INDICES[i]);
    		}
    	}

	}

}
