/*
 * Defines the data-access contract for sites, app and per-site settings, check logs and daily
 * report entries, and hands out one shared implementation of it. getInstance builds that
 * implementation lazily by loading a class by name through reflection and calling its constructor
 * that takes a Context. It uses double-checked locking on a volatile field, so construction
 * happens once even with concurrent callers. Subclasses implement the abstract operations and can
 * use closeCursorAndDb to release a cursor and its database after a query.
 */
package com.beldalio.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.util.App;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * <p>Interface definition for a DAO which will handle
 * all data transfer between the application and 
 * data store (e.g. database).</p>
 */
public abstract class SiteDAO
{
	public static final int MAX_LOG_RECORDS 	= 25;
	public static final int MAX_REPORT_RECORDS 	= 20;
	
	/**
	 * Guards only the creation step in getInstance, so that two threads racing on the first call
	 * cannot both build an instance.
	 */
	private static Object initLock = new Object(); // used to lock the singleton instance
	private static String className = "com.beldalio.dao.SiteSQLiteDAO"; // the default DAO implementation class.
	/**
	 * Volatile so that a thread reading it outside the lock sees a fully constructed object
	 * published by another thread, not a partly initialised one.
	 */
	private static volatile SiteDAO siteDao = null;	// the singleton instance.
	
	
	/**
	 * The context is used only by the call that actually constructs the instance; later calls
	 * return the existing object and ignore their argument.
	 */
	public static SiteDAO getInstance(Context context) {
		
		// Checked first without the lock so calls after initialisation skip synchronisation.
		if (siteDao == null) {
			
			synchronized (initLock) {
			
				// Checked again under the lock because another thread may have created the
				// instance while this one waited.
				if (siteDao == null) {
					
					String dao = null;
					
					if (dao != null) {
						className = dao;
					}
				
					try {
						// The named class must be public and declare a public constructor taking
						// exactly a Context, because getConstructor finds only public
						// constructors.
						Class classDef = Class.forName(className);					
						Constructor classConstructor = classDef.getConstructor(new Class[]{Context.class});
						siteDao = (SiteDAO) classConstructor.newInstance(new Object[]{context});
						
					}
					catch (Exception e) {
						
						App.Log_e("Failed to load SiteDAOclass " + className + ". Data Access cannot function normally.");
						e.printStackTrace();
						// On failure siteDao stays null, so the next call tries the load again,
						// and every caller must handle a null result.
						return null;
					}
				}
			}
		}
		return siteDao;
	}
	
	
	/**
	 * Either argument may be null or already closed; the cursor is closed before the database it
	 * was read from.
	 */
	protected void closeCursorAndDb(Cursor c, SQLiteDatabase db) {
		
		if (c != null && !c.isClosed()) {
			c.close();
		}
		
		if (db != null && db.isOpen()) {
			db.close();
		}
		
	}

	public abstract List<Site> getSiteList();
	
	public abstract Site getSite(long siteID);
	
	public abstract Map<String, String> getAppSettings();
	
	public abstract Map<String, String> getSiteXtraSettings(long siteId);
	
	public abstract long updateAppSetting(String key, String value);
	
	public abstract long createSite(Site site);
	
	public abstract long updateSite(long siteID, ContentValues contentValues);
	
	public abstract long updateSite(Site site);
	
	public abstract long createOrUpdateSite(Site site);
	
	public abstract long deleteSite(long rowId);
	
	public abstract long deleteSite(Site site);
	
	
	/********************************** Logs section *********************************/
	
	public abstract List<SiteLog> getLogList(long siteId);
	
	public abstract long insertLog(SiteLog log);
	public abstract long updateLog(SiteLog log);
	
	public abstract SiteLog getLastLogForSite(long siteId);
	
	public abstract int truncateLogsForSite(long siteId);
	
	public abstract long deleteAllLogsForSite(long siteId);
	
	public abstract long deleteAllLogs();
	
	
	/********************************** Daily Report section *********************************/
	
	public abstract List<ReportEntry> getReportEntryList(long siteId);
	
	public abstract long insertReportEntry(ReportEntry log);
	
	public abstract long updateReportEntry(ReportEntry log);
	
	public abstract ReportEntry getLastReportEntryForSite(long siteId);
	
	public abstract int truncateReportEntriesForSite(long siteId);
	
	public abstract long deleteAllReportEntriesForSite(long siteId);
	
	public abstract long deleteAllReportEntries();
	
	public abstract String getAvgResponseTimeForSite(long siteId, boolean includeAllLogs);
	
	public abstract String getAvgGoodLogsForSite(long siteId);
	
	public abstract String getAvgResponseTimeForSite(long siteId);
	
}
