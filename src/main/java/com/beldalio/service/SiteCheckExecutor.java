package com.beldalio.service;

import android.content.Context;

import com.beldalio.dao.SiteDAO;
import com.beldalio.model.AppSettings;
import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.util.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Checks all sites at once and records each result in the site's logs and daily report.
 */
public class SiteCheckExecutor {

	private static SiteCheckExecutor instance = null;

	private Context context;

	private ExecutorService executor = Executors.newCachedThreadPool();

	private SiteCheckExecutor(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SiteCheckExecutor getInstance(Context context) {
		if (instance == null) {
			instance = new SiteCheckExecutor(context);
		}
		return instance;
	}

	/**
	 * Checks every site with the request type, retries and timeout of the settings, records the
	 * results and returns those whose code is not 200. onScreen is true for a check asked for on
	 * a screen that shows the outcome, false for the scheduled check of the monitoring service.
	 */
	public List<CheckResult> checkTheSites(List<Site> sites, AppSettings settings,
			boolean onScreen) throws Exception {

		App.Log_i("checking " + sites.size() + " sites, on screen: " + onScreen);
		int requestType = settings.getSettingAsInt(AppSettings.REQUEST_TYPE, AppSettings.REQUEST_GET);
		int retries = settings.getSettingAsInt(AppSettings.RETRIES, 1);
		int timeout = settings.getRequestTimeout();

		List<CallableSiteChecker> checkers = new ArrayList<CallableSiteChecker>();
		for (Site site : sites) {
			checkers.add(new CallableSiteChecker(site.getId(), site.getName(), site.getUrl(),
					requestType, context, retries, timeout));
		}

		List<CheckResult> failures = new ArrayList<CheckResult>();
		SiteDAO sdao = SiteDAO.getInstance(context);
		for (Future<CheckResult> future : executor.invokeAll(checkers)) {
			CheckResult cr = future.get();
			recordLog(sdao, cr);
			recordReportEntry(sdao, cr);
			if (cr.getStatusCode() != 200) {
				failures.add(cr);
			}
		}
		return failures;
	}

	/**
	 * The same code and entry as the site's last log are counted into that row; any other result
	 * starts a new row.
	 */
	private void recordLog(SiteDAO sdao, CheckResult cr) {
		SiteLog last = sdao.getLastLogForSite(cr.getSiteId());
		if (last != null && last.getHttpCode() == cr.getStatusCode()
				&& cr.getStatusPhrase().equals(last.getEntry())) {
			int count = last.getLogCount();
			last.setAvgResponseTime(addToAverage(last.getAvgResponseTime(), count, cr.getResponseTime()));
			last.setLogCount(count + 1);
			last.setTimeStamp(cr.getTimestamp());
			sdao.updateLog(last);
		} else {
			sdao.insertLog(SiteLog.createSiteLog(cr));
		}
		sdao.truncateLogsForSite(cr.getSiteId());
	}

	/**
	 * Today's report entry adds the result to its good or bad count and average; on another day a
	 * new entry is started.
	 */
	private void recordReportEntry(SiteDAO sdao, CheckResult cr) {
		ReportEntry entry = sdao.getLastReportEntryForSite(cr.getSiteId());
		if (entry != null && entry.isForToday()) {
			if (cr.getStatusCode() == 200) {
				int count = entry.getGoodCounts();
				entry.setGoodAvgResponseTime(addToAverage(entry.getGoodAvgResponseTime(), count, cr.getResponseTime()));
				entry.setGoodCounts(count + 1);
			} else {
				int count = entry.getBadCounts();
				entry.setBadAvgResponseTime(addToAverage(entry.getBadAvgResponseTime(), count, cr.getResponseTime()));
				entry.setBadCounts(count + 1);
			}
			sdao.updateReportEntry(entry);
		} else {
			sdao.insertReportEntry(ReportEntry.createReportEntry(cr));
		}
		sdao.truncateReportEntriesForSite(cr.getSiteId());
	}

	/**
	 * The average of count values with one more value added.
	 */
	private static long addToAverage(long average, int count, long value) {
		return (average * count + value) / (count + 1);
	}
}
