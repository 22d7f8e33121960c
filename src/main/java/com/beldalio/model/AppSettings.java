/*
 * Holds the app-wide settings kept as key/value rows through SiteDAO, plus two string-array
 * resources used to turn stored values into positions in option lists. loadSettings builds an
 * instance by filling the map from the DAO and the arrays from resources. Getters read the map,
 * parse numbers and fall back to defaults when a value is absent or not numeric. updateSetting
 * writes one key, then re-reads the whole map so later reads see the change. Only instances built
 * by loadSettings are ready to read, since mapSettings starts null.
 */
package com.beldalio.model;

import android.content.Context;
import android.provider.BaseColumns;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;

import java.util.Map;

public class AppSettings implements BaseColumns {

	public static final String APP_SETTINGS_TABLE_NAME = "app_settings";

	public static final String KEY = "key";

	public static final String VALUE = "value";

	// Settings Keys
	public static final String MONITOR_ENABLED = "monitoring_enabled";

	public static final String MONITOR_INTERVAL = "monitoring_interval";

	public static final String CONN_ERRORS = "device_conn_errors";

	public static final String ALERT_VIBRATE = "alert_vibrate";

	public static final String ALERT_LIGHTS = "alert_lights";

	public static final String ALERT_SOUND = "alert_sound";

	public static final String CLEAR_NOTIFICATION = "clear_notification";

	public static final String ALERT_STATUS_BAR = "alert_status_bar";

	public static final String START_PAGE = "start_page";

	public static final String REQUEST_TIMEOUT = "request_timeout";

	public static final String RETRIES = "retries";

	public static final String REQUEST_TYPE = "request_type";

	public static final String LAST_CHECK = "last_check";

	// Various constants
	public static final int LOG_AND_NOTIFY = 0;

	public static final int LOG_ONLY = 1;

	public static final int START_PAGE_MAIN = 0;

	public static final int START_PAGE_LIST = 1;

	public static final int REQUEST_GET = 0;

	public static final int REQUEST_HEAD = 1;

	public static final int REQUEST_POST = 2;

	// Strings Array resources
	private String[] intervalOptions = null;

	private String[] timeoutOptions = null;

	// Contents of database
	private Map<String, String> mapSettings = null;

	// Load settings from Database
	public static AppSettings loadSettings(Context context) {

		AppSettings appSettings = new AppSettings();
		appSettings.setMapSettings(loadDBVariables(context));
		appSettings.setIntervalOptions(context.getResources()
				.getStringArray(R.array.interval_options));
		appSettings.setTimeoutOptions(context.getResources().getStringArray(
				R.array.timeout_options));
		return appSettings;
	}

	// Retrieve database rows and store values in a Map
	private static Map<String, String> loadDBVariables(Context context) {

		SiteDAO sdao = SiteDAO.getInstance(context);
		Map<String, String> mSettings = sdao.getAppSettings();
		return mSettings;
	}

	// Update settings in database
	public long updateSetting(Context context, String key, String value) {

		SiteDAO sdao = SiteDAO.getInstance(context);
		long ret = sdao.updateAppSetting(key, value);
		// Reload Map
		setMapSettings(loadDBVariables(context));
		return ret;
	}

	// Check if monitoring is enabled in global settings
	public boolean isMonitoringEnabled() {

		String strEnabled = mapSettings.get(MONITOR_ENABLED);
		// Any value beginning with "1" counts as enabled, so "1" and "10" give true, while a
		// missing key, "0" or "" give false.
		if ((strEnabled != null) && (strEnabled.startsWith("1")))
			return true;
		return false;
	}

	// Get monitoring interval in minutes
	public int getMonitoringInterval() {

		String strInterval = mapSettings.get(MONITOR_INTERVAL);
		// Minutes, limited to 2 through 60: "5" gives 5, "90" is out of range and gives 15, and a
		// missing key also gives 15, because Integer.parseInt(null) throws NumberFormatException.
		int mins = 15;
		try {
			mins = Integer.parseInt(strInterval);
			if ((mins < 2) || (mins > 60))
				mins = 15;
		} catch (NumberFormatException numberException) {
			// Leave interval at default
		}
		return mins;
	}

	// Get an integer value from settings map
	public int getSettingAsInt(String key) {
		return getSettingAsInt(key, -1);
	}

	// Get an integer value from settings map
	public int getSettingAsInt(String key, int def_value) {
		// A missing key or non-numeric text returns def_value; a number too large for int also
		// throws NumberFormatException and returns def_value.
		String strVal = mapSettings.get(key);
		int ret = def_value;
		try {
			ret = Integer.parseInt(strVal);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}

	// Get a long value from settings map
	public long getSettingAsLong(String key) {
		return getSettingAsLong(key, -1l);
	}

	// Get a long value from settings map
	public long getSettingAsLong(String key, long def_value) {
		String strVal = mapSettings.get(key);
		long ret = def_value;
		try {
			ret = Long.parseLong(strVal);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}

	// Get a string value from settings map
	public String getSettingAsString(String key) {

		return mapSettings.get(key);
	}

	// Get the resource arrays index of the monitoring interval value
	public int getMonitoringIntervalResourceIndex() {

		int interval = getMonitoringInterval();
		// Falls back to position 1 when the options array is null or no entry matches.
		int int_index = 1;
		for (int i = 0; (intervalOptions != null)
				&& i < intervalOptions.length; i++) {
			// Matches by prefix of the interval's decimal text and keeps the first hit, so an
			// interval of 5 picks the first option starting with "5".
			if (intervalOptions[i].startsWith(interval + "")) {
				int_index = i;
				break;
			}
		}
		return int_index;
	}

	// Get the resource arrays index of the timeout value
	public int getTimeoutResourceIndex() {

		int timeout = getRequestTimeout();
		// Same prefix search as the interval index, over the timeout options, with position 1 as
		// the fallback.
		int int_index = 1;
		for (int i = 0; (timeoutOptions != null) && i < timeoutOptions.length; i++) {
			if (timeoutOptions[i].startsWith(timeout + "")) {
				int_index = i;
				break;
			}
		}
		return int_index;
	}

	public int getRequestTimeout() {

		String strTimeout = mapSettings.get(REQUEST_TIMEOUT);
		// Seconds, limited to 10 through 60: "30" gives 30, "5" or "120" give 20, and a missing or
		// non-numeric value gives 20.
		int seconds = 20;
		try {
			seconds = Integer.parseInt(strTimeout);
			if ((seconds < 10) || (seconds > 60))
				seconds = 20;
		} catch (NumberFormatException numberException) {
			// Leave timeout at default
		}
		return seconds;
	}

	public Map<String, String> getMapSettings() {
		return mapSettings;
	}

	private void setMapSettings(Map<String, String> mapSettings) {
		this.mapSettings = mapSettings;
	}

	public String[] getIntervalOptions() {
		return intervalOptions;
	}

	private void setIntervalOptions(String[] intervalOptions) {
		this.intervalOptions = intervalOptions;
	}

	public String[] getTimeoutOptions() {
		return timeoutOptions;
	}

	private void setTimeoutOptions(String[] timeoutOptions) {
		this.timeoutOptions = timeoutOptions;
	}
}
