/*
 * Represents one row of a per-site report: how many checks succeeded or failed and the average
 * response time of each group. createReportEntry turns a single CheckResult into an entry covering
 * that one check. getContentValues maps the fields to database column names, and isForToday tests
 * whether the timestamp falls on the current calendar day.
 */
package com.beldalio.model;

import android.content.ContentValues;

import com.beldalio.service.CheckResult;

import java.util.Calendar;
import java.util.Date;

public class ReportEntry {

	private int id;

	private Date timestamp;

	private long site_id;

	private int good_counts;

	private int bad_counts;

	private long good_avg_response_time;

	private long bad_avg_response_time;

	public ReportEntry(int id, Date timestamp, long site_id, int good_counts,
			int bad_counts, long good_response_time, long bad_response_time) {
		this.id = id;
		this.timestamp = timestamp;
		this.site_id = site_id;
		this.good_counts = good_counts;
		this.bad_counts = bad_counts;
		this.good_avg_response_time = good_response_time;
		this.bad_avg_response_time = bad_response_time;
	}

	public Date getTimeStamp() {
		return timestamp;
	}

	public void setTimeStamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public long getSiteId() {
		return site_id;
	}

	public void setSiteId(long siteId) {
		this.site_id = siteId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGoodCounts() {
		return good_counts;
	}

	public void setGoodCounts(int count) {
		this.good_counts = count;
	}

	public int getBadCounts() {
		return bad_counts;
	}

	public void setBadCounts(int count) {
		this.bad_counts = count;
	}

	public long getGoodAvgResponseTime() {
		return good_avg_response_time;
	}

	public void setGoodAvgResponseTime(long responseTime) {
		this.good_avg_response_time = responseTime;
	}

	public long getBadAvgResponseTime() {
		return bad_avg_response_time;
	}

	public void setBadAvgResponseTime(long responseTime) {
		this.bad_avg_response_time = responseTime;
	}

	public ContentValues getContentValues() {

		// The id is not written, so it is never taken from this object when the values are stored;
		// timestamp must be non-null and is stored as epoch milliseconds.
		ContentValues values = new ContentValues();
		values.put("timestamp", this.timestamp.getTime());
		values.put("site_id", this.site_id);
		values.put("good_counts", this.good_counts);
		values.put("bad_counts", this.bad_counts);
		values.put("good_avg_resp_time",
				this.good_avg_response_time);
		values.put("bad_avg_resp_time", this.bad_avg_response_time);
		return values;
	}

	public boolean isForToday() {

		// Both year and day of year must match, because DAY_OF_YEAR alone repeats every year; both
		// calendars use the device's default time zone.
		Calendar now = Calendar.getInstance();
		Calendar entryDate = Calendar.getInstance();
		entryDate.setTime(timestamp);
		boolean same_year = (now.get(Calendar.YEAR) == entryDate
				.get(Calendar.YEAR)) ? true : false;
		boolean same_day_of_year = (now.get(Calendar.DAY_OF_YEAR) == entryDate
				.get(Calendar.DAY_OF_YEAR)) ? true : false;
		return (same_year && same_day_of_year) ? true : false;
	}

	public static ReportEntry createReportEntry(CheckResult cr) {

		int good_count = 0;
		int bad_count = 0;
		long good_resp_time = 0l;
		long bad_resp_time = 0l;
		// HTTP 200 counts as a good check
		if (cr.getStatusCode() == 200) {
			good_count = 1;
			good_resp_time = cr.getResponseTime();
		} else {
			bad_count = 1;
			bad_resp_time = cr.getResponseTime();
		}
		// The id is -1 here; getContentValues does not write it.
		ReportEntry re = new ReportEntry(-1, cr.getTimestamp(),
				cr.getSiteId(), good_count, bad_count, good_resp_time,
				bad_resp_time);
		return re;
	}
}
