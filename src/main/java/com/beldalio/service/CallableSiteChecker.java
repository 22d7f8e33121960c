/*
 * Builds a CheckResult for one site URL. call first makes sure the device has a connected network,
 * then runs request once and up to retries more times until a try returns 200, and returns the
 * last try's result. A missing network gives CheckResult.NO_NETWORK and sends no request, and a
 * thrown error gives code 0 with the error's text as the phrase.
 */
package com.beldalio.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldalio.model.AppSettings;
import com.beldalio.util.App;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Checks one site: requests its URL with GET or HEAD, trying again up to the given number of
 * retries while the answer is not 200, and times the last try.
 */
public class CallableSiteChecker implements Callable<CheckResult> {

	private long siteId;

	private String siteName;

	private String url;

	private int requestType;

	private Context context;

	private int retries;

	private int timeoutSeconds;

	public CallableSiteChecker(long siteId, String siteName, String url,
			int requestType, Context context, int retries, int timeoutSeconds) {
		this.siteId = siteId;
		this.siteName = siteName;
		this.url = url;
		this.requestType = requestType;
		this.context = context;
		this.retries = retries;
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * With retries 2 and a server that keeps answering 500, request runs three times, and the
	 * third result is returned, with its own response time.
	 */
	public CheckResult call() {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return new CheckResult(siteId, siteName, CheckResult.NO_NETWORK,
					"No network connection on this device", 0, new Date());
		}

		CheckResult result = request();
		for (int i = 0; i < retries && result.getStatusCode() != 200; i++) {
			App.Log_i("retrying " + url + " after " + result.getStatusPhrase());
			result = request();
		}
		return result;
	}

	private CheckResult request() {

		// Code 0 stays when opening or reading the connection throws, so callers see that no HTTP
		// answer came; the elapsed time still counts from before the connection was opened.
		int code = 0;
		String phrase;
		long start = System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(requestType == AppSettings.REQUEST_HEAD ? "HEAD" : "GET");
			conn.setConnectTimeout(timeoutSeconds * 1000);
			conn.setReadTimeout(timeoutSeconds * 1000);
			try {
				code = conn.getResponseCode();
				phrase = (code == 200) ? "OK" : conn.getResponseMessage();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			code = 0;
			phrase = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
		// getResponseMessage may give null, so a phrase such as "HTTP 503" is made here; the
		// phrase is later compared with equals and must not be null.
		if (phrase == null) phrase = "HTTP " + code;
		return new CheckResult(siteId, siteName, code, phrase,
				System.currentTimeMillis() - start, new Date());
	}
}
