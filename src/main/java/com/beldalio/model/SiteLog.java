/*
 * Represents one log record for a site check: the HTTP code, a text entry, a count of occurrences
 * and the first and latest timestamps. The short constructor starts a new record with both
 * timestamps equal and a count of 1, while the full constructor rebuilds a record from stored
 * values. createSiteLog makes a new record from a CheckResult, and getContentValues maps the
 * fields to column names.
 */
package com.beldalio.model;

import android.content.ContentValues;

import com.beldalio.service.CheckResult;

import java.util.Date;

public class SiteLog {

	private int id;

	private Date timestamp;

	private Date timestamp_first;

	private int httpCode;

	private String entry;

	private long site_id;

	private int log_count;

	private long avg_response_time;

	public SiteLog(Date timestamp, int httpCode, String entry, long site_id,
			long response_time) {
		// A new record begins with first and latest times equal, its count at 1 and its average
		// equal to the single response time.
		this.timestamp_first = timestamp;
		this.timestamp = timestamp;
		this.httpCode = httpCode;
		this.entry = entry;
		this.site_id = site_id;
		this.log_count = 1;
		this.avg_response_time = response_time;
	}

	public SiteLog(int id, Date timestamp, Date timestamp_first, int httpCode,
			String entry, long site_id, int log_count, long response_time) {
		this.id = id;
		this.timestamp = timestamp;
		this.timestamp_first = timestamp_first;
		this.httpCode = httpCode;
		this.entry = entry;
		this.site_id = site_id;
		this.log_count = log_count;
		this.avg_response_time = response_time;
	}

	public Date getTimeStamp() {
		return timestamp;
	}

	public void setTimeStamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getTimeStampFirst() {
		return timestamp_first;
	}

	public void setTimeStampFirst(Date timestamp_first) {
		this.timestamp_first = timestamp_first;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public String getEntry() {
		return this.entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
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

	public int getLogCount() {
		return log_count;
	}

	public void setLogCount(int log_count) {
		this.log_count = log_count;
	}

	public long getAvgResponseTime() {
		return avg_response_time;
	}

	public void setAvgResponseTime(long responseTime) {
		this.avg_response_time = responseTime;
	}

	public ContentValues getContentValues() {

		// The id is left out; both timestamps must be non-null and are stored as epoch
		// milliseconds, and the text goes into the log_entry column.
		ContentValues values = new ContentValues();
		values.put("timestamp", this.timestamp.getTime());
		values.put("timestamp_first", this.timestamp_first.getTime());
		values.put("http_code", this.httpCode);
		values.put("site_id", this.site_id);
		values.put("log_count", this.log_count);
		values.put("log_entry", this.entry);
		values.put("avg_resp_time", this.avg_response_time);
		return values;
	}

	public static SiteLog createSiteLog(CheckResult cr) {

		// The response's status phrase becomes the entry text, and the check's timestamp serves as
		// both the first and the latest time.
		SiteLog sl = new SiteLog(cr.getTimestamp(), cr.getStatusCode(),
				cr.getStatusPhrase(), cr.getSiteId(), cr.getResponseTime());
		return sl;
	}
}
