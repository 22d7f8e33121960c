package com.beldalio.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.util.App;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An SQLite-specific implementation of the Site Data Access Object (DAO).
 *
 */
public class SiteSQLiteDAO extends SiteDAO {
	/**
	 * The cursor readers fetch fields by position, so the order of every column array must match
	 * the getX(index) calls that read it.
	 */
	String[] siteDbColumns = { 
			"_id", 
			"site_name", 
			"site_url", 
			"favicon" 
	};

	String[] logDbColumns = { 
			"_id", 
			"timestamp", 
			"timestamp_first",
			"http_code", 
			"log_entry", 
			"site_id", 
			"log_count", 
			"avg_resp_time" 
	};

	String[] dailyReportDbColumns = { 
			"_id", 
			"timestamp", 
			"site_id",
			"good_counts", 
			"bad_counts",	
			"good_avg_resp_time",
			"bad_avg_resp_time"
	};

	String[] siteXtraColumns = {
			"site_id",
			"key",
			"value"	
	};
	
	String[] appSettingsColumns = {
			"key",
			"value"	
	};

	/**
	 * Every synchronized method opens the database through this helper and closes it before
	 * returning. Synchronizing keeps one call from closing the database while another is still
	 * using it.
	 */
	SiteDBHelper dbh;
	
	/**
	 * Private so that no instance exists without a helper.
	 */
	private SiteSQLiteDAO(){}
	
	public SiteSQLiteDAO(Context ac) {
		App.Log_d("inside constructor");
		dbh = new SiteDBHelper(ac);
		// Opening the database here makes it exist as soon as the DAO is built. This handle is
		// only logged.
		SQLiteDatabase db = dbh.getWritableDatabase();
		App.Log_d(db.toString());
	}
	
	// !!!!!!! Sites CRUD START !!!!!!!//
	// **************************************************************
	// **** Sites CRUD methods
	// **************************************************************
	
	// Get All
	
	/**
	 * Get a List<Site> with all the sites currently present in the database,
	 * ordered by site name.
	 * 
	 * @return List<Site> with all sites in the database.
	 */
	@Override
	public synchronized List<Site> getSiteList() {
		List<Site> list = new ArrayList<Site>();
		// An empty table gives an empty list, never null.
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor cursor = db.query("sites", siteDbColumns, null, null, null,
				null, "site_name asc");

		if (cursor.moveToFirst()) {
			do {
				// Ids are read with getInt even though methods take long ids.
				Site site =
						new Site(
							cursor.getInt(0),
							cursor.getString(1), cursor.getString(2)
						);
				site.setFavicon(cursor.getBlob(3));
				list.add(site);
			} while (cursor.moveToNext());
		}

		closeCursorAndDb(cursor, db);
		return list;
	}

	// Read
	
	/**
	 * Get the {@link Site} with the given site id.
	 * 
	 * @param siteId
	 *            site id of the site to be fetched
	 * @return {@link Site} found for the given id, null if not found
	 */
	@Override
	public synchronized Site getSite(long siteId) {
		// Stays null when no row matches the id.
		Site site = null;
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor c = db
				.query("sites", siteDbColumns, "_id=?", new String[] { ""
						+ siteId }, null, null, null);

		if (c.moveToFirst()) {
			site =
					new Site(
						c.getInt(0),
						c.getString(1), c.getString(2)
					);
			site.setFavicon(c.getBlob(3));
		}

		closeCursorAndDb(c, db);
		return site;
	}
	
	// Create

	/**
	 * Create a {@link Site} object in the database.
	 * 
	 * @param site
	 *            {@link Site} to be persisted in the database
	 * @return index of the new site in the database table
	 */
	@Override
	public synchronized long createSite(Site site) {

		SQLiteDatabase db = dbh.getWritableDatabase();
		// insert returns -1 when the row could not be written.
		long site_id = db.insert("sites", null, site.getContentValues());

		closeCursorAndDb(null, db);

		return site_id;
	}

	// Create or update

	/**
	 * If site has an index other than -1, update the Site corresponding to
	 * that index, else, create the site in the db.
	 * 
	 * @param site
	 *            {@link Site} with new values to be saved in the database
	 */
	@Override
	public long createOrUpdateSite(Site site) {
		// An id of -1 marks a site not yet stored. The return is the new row id after an insert,
		// or the number of rows changed after an update, so callers cannot read both the same way.
		return (site.getId() == -1) ? createSite(site) : updateSite(site);
	}

	// Update full object

	/**
	 * Update a {@link Site} object in the database for a given site_id.
	 * 
	 * @param site
	 *            {@link Site} object to be updated
	 * @return number of rows affected, which should be 1
	 */
	@Override
	public long updateSite(Site site) {
		return updateSite(site.getId(), site.getContentValues());
	}

	// Update key

	/**
	 * Update a {@link Site} object in the database for a given site_id.
	 * {@link ContentValues} can be obtained with {@link Site#getContentValues()}
	 * 
	 * @param siteId
	 *            site id of the site to be updated
	 * @param values
	 *            {@link ContentValues} to be saved
	 * @return number of rows affected, which should be 1
	 */
	@Override
	public synchronized long updateSite(long siteId, ContentValues values) {
		SQLiteDatabase db = dbh.getWritableDatabase();

		long ret =
				db.update("sites", values, "_id=?", new String[] { "" + siteId });

		closeCursorAndDb(null, db);
		return ret;
	}

	// Delete full object

	/**
	 * Delete a particular site from the database.
	 * 
	 * @param site
	 *            {@link Site} to be deleted
	 * @return number of rows affected, which should be 1
	 */
	@Override
	public long deleteSite(Site site) {
		return deleteSite(site.getId());
	}
	
	// Delete key

	/**
	 * Delete a particular site from the database.
	 * 
	 * @param siteId
	 *            site id of the site to be deleted
	 * @return number of rows affected, which should be 1
	 */
	@Override
	public synchronized long deleteSite(long siteId) {

		SQLiteDatabase db = dbh.getWritableDatabase();

		long ret =
				db.delete("sites", "_id=?", new String[] { "" + siteId });

		closeCursorAndDb(null, db);

		return ret;
	}

	// Delete log entries for a site

	/**
	 * Delete site logs in the database for the given site id.
	 * 
	 * @param siteId
	 *            site id for which all logs will be deleted
	 * @return number of rows deleted
	 */
	@Override
	public synchronized long deleteAllLogsForSite(long siteId) {

		SQLiteDatabase db = dbh.getWritableDatabase();

		long ret = db.delete("site_logs", "site_id=?",
				new String[] { "" + siteId });

		closeCursorAndDb(null, db);
		return ret;
	}

	// !!!!!!! Sites CRUD END !!!!!!!//

	// !!!!!!! Log CRUD START !!!!!!!//
	// **************************************************************
	// **** Log CRUD methods
	// **************************************************************
	
	// Create

	/**
	 * Create a {@link SiteLog} entry in the database.
	 * 
	 * @param log
	 *            {@link SiteLog} to be persisted in the database
	 * @return index of the new log entry in the database table
	 */
	@Override
	public synchronized long insertLog(SiteLog log) {
		SQLiteDatabase db = dbh.getWritableDatabase();

		long log_id = db.insert("site_logs", null, log.getContentValues());

		closeCursorAndDb(null, db);
		return log_id;
	}

	// Update full object

	/**
	 * Update a {@link SiteLog} entry in the database.
	 * 
	 * @param log
	 *            {@link SiteLog} to be updated
	 * @return number of rows updated, should be 1
	 */
	@Override
	public synchronized long updateLog(SiteLog log) {
		SQLiteDatabase db = dbh.getWritableDatabase();

		// The row is matched on the log's own id. Other fields are overwritten from
		// getContentValues.
		long ret = db.update("site_logs", log.getContentValues(), "_id=?",
				new String[] { log.getId() + "" });

		closeCursorAndDb(null, db);

		return ret;
	}

	// Read

	/**
	 * Read and return a List<SiteLog> for a site id.
	 * 
	 * @param site_id
	 *            for which the site logs will be fetched
	 * @return List<SiteLog> of site log for the provided site id
	 */
	@Override
	public synchronized List<SiteLog> getLogList(long site_id) {
		List<SiteLog> list = new ArrayList<SiteLog>();
		SiteLog log;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =
				db.query("site_logs", logDbColumns, "site_id = ?",
						new String[] { "" + site_id }, null, null,
						"timestamp desc");

		if (cursor.moveToFirst()) {
			do {
				log =
						new SiteLog(
								cursor.getInt(0), // id
								new Date(cursor.getLong(1)), // timestamp
								new Date(cursor.getLong(2)), // timestamp first
								cursor.getInt(3), // http code
								cursor.getString(4), // log entry
								cursor.getLong(5), // site id
								cursor.getInt(6), // log count
								cursor.getLong(7) // avg resp time
						);
				list.add(log);
			} while (cursor.moveToNext());
		}

		closeCursorAndDb(cursor, db);
		return list;
	}
	
	/**
	 * Read and return the last SiteLog entry for a site id. Returns null if no
	 * such entry is found.
	 * 
	 * @param site_id
	 *            site id for which the last site log is to be retrieved
	 * @return last SiteLog entry found for supplied site id, null if not found
	 */
	@Override
	public synchronized SiteLog getLastLogForSite(long site_id) {
		SiteLog log = null;
		SQLiteDatabase db = dbh.getReadableDatabase();
		// Ordered newest first and limited to one row, so the loop runs at most once and returns
		// the newest log.
		Cursor cursor =
				db.query("site_logs", logDbColumns, "site_id = ?",
						new String[] { "" + site_id }, null, null,
						"timestamp desc", " 1");

		if (cursor.moveToFirst()) {
			do {
				log =
						new SiteLog(cursor.getInt(0), // id
								new Date(cursor.getLong(1)), // timestamp
								new Date(cursor.getLong(2)), // timestamp first
								cursor.getInt(3), // http code
								cursor.getString(4), // log entry
								cursor.getLong(5), // site id
								cursor.getInt(6), // log count
								cursor.getLong(7) // avg resp time
				);
			} while (cursor.moveToNext());
		}

		closeCursorAndDb(cursor, db);
		return log;
	}

	// Delete all
	
	/**
	 * Delete all site logs from the database.
	 * 
	 * @return number of rows deleted
	 */
	@Override
	public synchronized long deleteAllLogs() {

		SQLiteDatabase db = dbh.getWritableDatabase();

		// A where clause of "1" matches every row and makes delete return the number of rows
		// removed.
		long ret = db.delete("site_logs", "1", null);

		closeCursorAndDb(null, db);
		return ret;
	}

	// !!!!!!! Log CRUD END !!!!!!!//

	// !!!!!!! Daily Report CRUD START !!!!!!!//
	// **************************************************************
	// **** Daily Report CRUD methods
	// **************************************************************
	
	// Create

	/**
	 * Create a {@link ReportEntry} object in the database.
	 * 
	 * @param reportEntry
	 *            {@link ReportEntry} to be persisted in the database table
	 * @return record id of the corresponding entry in the daily reports table
	 */
	@Override
	public synchronized long insertReportEntry(ReportEntry reportEntry) {
		SQLiteDatabase db = dbh.getWritableDatabase();

		long entry_id =
				db.insert("daily_report", null, reportEntry.getContentValues());

		closeCursorAndDb(null, db);

		return entry_id;
	}
	
	// Read

	/**
	 * Return a List<ReportEntry> for a given site id.
	 * 
	 * @param site_id
	 *            site id for which report entries need to be fetched
	 * @return List<ReportEntry> of all report entries for the given site id
	 */
	@Override
	public synchronized List<ReportEntry> getReportEntryList(long site_id) {
		List<ReportEntry> list = new ArrayList<ReportEntry>();
		ReportEntry reportEntry;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =
				db.query("daily_report", dailyReportDbColumns, "site_id = ?",
						new String[] { "" + site_id }, null, null,
						"timestamp desc");

		if (cursor.moveToFirst()) {
			do {
				reportEntry =
						new ReportEntry(cursor.getInt(0), // entry id
								new Date(cursor.getLong(1)), // timestamp
								cursor.getLong(2), // site id
								cursor.getInt(3), // good counts
								cursor.getInt(4), // bad counts
								cursor.getLong(5), // good avg resp time
								cursor.getLong(6)); // bad avg resp time

				list.add(reportEntry);
			} while (cursor.moveToNext());
		}

		closeCursorAndDb(cursor, db);
		return list;
	}
	
	/**
	 * Get the last report entry found for the given site id. Returns null if
	 * nothing is found.
	 * 
	 * @param site_id
	 *            for which the last report entry need to be fetched
	 * @return last report entry found for the given site id, null if not found
	 */
	@Override
	public synchronized ReportEntry getLastReportEntryForSite(long site_id) {
		ReportEntry reportEntry = null;
		SQLiteDatabase db = dbh.getReadableDatabase();
		// Newest-first with a limit of one, so this yields only the most recent entry, or null
		// when there is none.
		Cursor cursor =
				db.query("daily_report", dailyReportDbColumns, "site_id = ?",
						new String[] { "" + site_id }, null, null,
						"timestamp desc", " 1");

		if (cursor.moveToFirst()) {
			do {
				reportEntry =
						new ReportEntry(cursor.getInt(0), // entry id
								new Date(cursor.getLong(1)), // timestamp
								cursor.getLong(2), // site id
								cursor.getInt(3), // good counts
								cursor.getInt(4), // bad counts
								cursor.getLong(5), // good avg resp time
								cursor.getLong(6)); // bad avg resp time
			} while (cursor.moveToNext());
		}

		closeCursorAndDb(cursor, db);
		return reportEntry;
	}

	// Update full object

	/**
	 * Update a {@link ReportEntry} object in the database.
	 * 
	 * @param reportEntry
	 *            {@link ReportEntry} and the corresponding record id to be
	 *            updated
	 * @return number of rows updated
	 */
	@Override
	public synchronized long updateReportEntry(ReportEntry reportEntry) {
		SQLiteDatabase db = dbh.getWritableDatabase();

		long ret =
				db.update("daily_report", reportEntry.getContentValues(),
						"_id=?", new String[] { reportEntry.getId() + "" });

		closeCursorAndDb(null, db);

		return ret;
	}

	// Delete all for a site

	/**
	 * Delete all report entries from the database for the given site id.
	 * 
	 * @param siteId
	 *            site id for which report entries will be deleted
	 * @return number of rows deleted
	 */
	@Override
	public synchronized long deleteAllReportEntriesForSite(long siteId) {

		SQLiteDatabase db = dbh.getWritableDatabase();

		long ret =
				db.delete("daily_report", "site_id=?", new String[] { ""
						+ siteId });

		closeCursorAndDb(null, db);

		return ret;
	}

	// Delete all

	/**
	 * Delete all site report entries from the database.
	 * 
	 * @return number of rows deleted
	 */
	@Override
	public synchronized long deleteAllReportEntries() {

		SQLiteDatabase db = dbh.getWritableDatabase();

		// "1" matches every row so the deleted count is returned.
		long ret = db.delete("daily_report", "1", null);

		closeCursorAndDb(null, db);
		return ret;
	}
	
	// !!!!!!! Daily Report CRUD END !!!!!!!//
	
	
	// !!!!!!! Misc methods START !!!!!!!//
	// **************************************************************
	// **** Miscellaneous methods
	// **************************************************************
	
	/**
	 * Read and return a Map<String,String> for Site Extra Settings.
	 * 
	 * @param site_id
	 *            site id for which the extra settings will be fetched
	 * @return Map<String,String> of site extra settings for the provided site
	 *         id
	 */
	@Override
	public synchronized Map<String, String> getSiteXtraSettings(long site_id) {
		Map<String, String> map = new HashMap<String, String>();		
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =
				db.query("site_xtra_settings", siteXtraColumns, "site_id = ?",
						new String[] { "" + site_id }, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				
				// With no ordering, if a key appears more than once, which value survives in the
				// map is not fixed.
				map.put(cursor.getString(1), cursor.getString(2)); // key values

			} while (cursor.moveToNext());
		}

		closeCursorAndDb(cursor, db);
		return map;
	}

	/**
	 * Read and return App Settings as a Map<String,String>
	 * 
	 * @return Map<String,String> of app settings
	 */
	@Override
	public synchronized Map<String, String> getAppSettings() {
		Map<String, String> map = new HashMap<String, String>();	
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =
				db.query("app_settings", appSettingsColumns, null, null, null,
						null, null);

		if (cursor.moveToFirst()) {
			do {
				// Duplicate keys overwrite each other in the map, with no defined winner.
				map.put(cursor.getString(0), cursor.getString(1)); // key values

			} while (cursor.moveToNext());
		}

		closeCursorAndDb(cursor, db);
		return map;
	}

	/**
	 * Update App Settings and return the result.
	 * 
	 * @param key
	 *            key that needs to be updated in settings table
	 * @param val
	 *            value of that key that needs to be updated in settings table
	 * @return result of the replace operation
	 */
	@Override
	public synchronized long updateAppSetting(String key, String val) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", val);

		SQLiteDatabase db = dbh.getWritableDatabase();
		// replace runs INSERT OR REPLACE. An existing row for the key is replaced only when the
		// table's constraints make the key conflict. Returns the row id, or -1 on failure.
		long ret = db.replace("app_settings", null, values);

		closeCursorAndDb(null, db);
		return ret;
	}
	
	/**
	 * Calculates the average of site responses status over the stored logs as
	 * a percentage with 1 digit after the decimal and returns it as a string.
	 * 
	 * @param site_id
	 *            site id for which status need to be assessed
	 * @return percentage of responses that are good for the given site
	 */
	@Override
	public synchronized String getAvgGoodLogsForSite(long site_id) {

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =
				db.query("site_logs", logDbColumns, "site_id = ?",
						new String[] { "" + site_id }, null, null, null);

		// examine all stored log records for this site
		int good_count = 0, total_count = 0;

		if (cursor.moveToFirst()) {
			do {

				// Each row stands for log_count responses, so both sums are weighted by it. Only
				// http_code 200 counts as good. For rows (200, count 3) and (503, count 1), the
				// result is 3 / 4 * 100 = 75.
				if (cursor.getInt(cursor.getColumnIndex("http_code")) == 200) {
					good_count +=
							cursor.getInt(cursor.getColumnIndex("log_count"));
				}

				total_count +=
						cursor.getInt(cursor.getColumnIndex("log_count"));

			} while (cursor.moveToNext());
		}

		String s;
		if (total_count < 1) {
			// A site with no logs, or only rows whose counts sum to under 1, reports this fixed
			// string rather than dividing by zero.
			s = "00.0";
		} else {
			// calculate and format percentage
			double avg = ((double) good_count / (double) total_count) * 100;

			// Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is.
			DecimalFormat df =
					(DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
			// The pattern drops a zero fraction and rounds to one digit, so 75.0 gives "75" and
			// 66.666 gives "66.7". The output therefore does not always have the same shape as
			// "00.0".
			df.applyPattern("##.#");

			s = df.format(avg);
		}

		closeCursorAndDb(cursor, db);
		return s;
	}
	
	/**
	 * Calculates the average response time of site responses over the stored logs and returns it as a
	 * string, including only OK responses
	 * 
	 * @param site_id
	 *            site id for which status need to be assessed
	 * @return average response time for the given site
	 */
	@Override
	public String getAvgResponseTimeForSite(long site_id) {
		return getAvgResponseTimeForSite(site_id, false);
	}	

	/**
	 * Calculates the average response time of site responses over the stored logs and returns it as a
	 * string, allowing for whether to include or exclude all non-OK responses
	 * 
	 * @param site_id
	 *            site id for which status need to be assessed
	 * @param include_errors
	 * 			  acceptable values true or false, whether to include errors in this average or not
	 * @return average response time for the given site
	 */
	@Override
	public synchronized String getAvgResponseTimeForSite(long site_id, boolean include_errors) {

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =
				db.query("site_logs", logDbColumns, "site_id = ?",
						new String[] { "" + site_id }, null, null, null);

		// examine all stored log records for this site
		int total_count = 0;

		long total_response_time = 0;
		int record_log_count;
		String record_status;
		long record_avg_response_time;
		double avg;
		
		if (cursor.moveToFirst()) {
			do {
				// get timing and log count for this record
				record_avg_response_time = cursor.getLong(cursor.getColumnIndex("avg_resp_time"));
				record_log_count = cursor.getInt(cursor.getColumnIndex("log_count"));
				record_status = cursor.getString(cursor.getColumnIndex("log_entry"));
				
				// if timing is not positive it is invalid
				// if not a good response only track if caller wants it
				// i.e. include_errors evaluates to true
				// if both conditions are met add to total counts
				if (record_avg_response_time > 0 && (record_status.startsWith("OK") || include_errors)) {
					// Each row holds an average over log_count responses, so it is weighted back
					// to a total before summing. For rows (1200, count 2) and (300, count 1), the
					// total is 2700 over 3.
					total_response_time += (record_avg_response_time * record_log_count);
					
					total_count += record_log_count;
				}


			} while (cursor.moveToNext());
		}

		String s;
		if (total_count < 1) {
			// Returned when no row qualified, including a site with no logs.
			s = "0.00";
		} else {
			
			// Continuing the example, 2700 / 3 = 900, and dividing by 1000 gives 0.9, which
			// formats as "0.9".
			avg = ((double)total_response_time / (double)total_count) / 1000;
			
			DecimalFormat df =
					(DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
			// Up to three fraction digits are kept, and trailing zeros are dropped.
			df.applyPattern("####.###");

			s = df.format(avg);
		}

		closeCursorAndDb(cursor, db);
		return s;
	}
	
	/**
	 * DB optimization, truncates and keeps only the last 25 logs for each site
	 * 
	 * @param site_id
	 * 			  site id for which logs need to be truncated
	 * @return number of deleted log records
	 */
	@Override
	public synchronized int truncateLogsForSite(long site_id) {
		String where_clause =
				"_id in (SELECT _id FROM site_logs where site_id = ? ORDER BY timestamp DESC limit -1 offset 25)";

		SQLiteDatabase db = dbh.getWritableDatabase();
		int ret =
				db.delete("site_logs", where_clause, new String[] { "" + site_id });
		closeCursorAndDb(null, db);
		return ret;
	}
	
	/**
	 * DB optimization, truncates and keeps only the last 20 report entries for each site
	 * 
	 * @param site_id
	 * 			  site id for which report logs need to be truncated
	 * @return number of deleted report entries
	 */
	@Override
	public synchronized int truncateReportEntriesForSite(long site_id) {
		String where_clause =
				"_id in (SELECT _id FROM daily_report where site_id = ? ORDER BY timestamp DESC limit -1 offset 20)";

		SQLiteDatabase db = dbh.getWritableDatabase();
		int ret =
				db.delete("daily_report", where_clause, new String[] { ""
						+ site_id });
		closeCursorAndDb(null, db);
		return ret;
	}

	// !!!!!!! Misc methods END !!!!!!!//
}
