package com.beldalio.service;

import java.util.Date;

/**
 * The outcome of one check of a site. A status code of 0 or less means no HTTP answer came; the
 * status phrase then holds the error's text.
 */
public class CheckResult {

	/** The status code of a check that was not made because the device has no network. */
	public static final int NO_NETWORK = -2;

	private long siteId;

	private String siteName;

	private int statusCode;

	private String statusPhrase;

	private long responseTime;

	private Date timestamp;

	public CheckResult(long siteId, String siteName, int statusCode,
			String statusPhrase, long responseTime, Date timestamp) {
		this.siteId = siteId;
		this.siteName = siteName;
		this.statusCode = statusCode;
		this.statusPhrase = statusPhrase;
		this.responseTime = responseTime;
		this.timestamp = timestamp;
	}

	public long getSiteId() {
		return siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusPhrase() {
		return statusPhrase;
	}

	public void setStatusPhrase(String statusPhrase) {
		this.statusPhrase = statusPhrase;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
