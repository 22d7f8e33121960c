/*
 * Runs the periodic background check. setupMonitoringService and cancelMonitoringService add or
 * remove a repeating alarm whose PendingIntent starts this service, and each start runs
 * checkAndNotify on a new thread and then stops that start. checkAndNotify checks every stored
 * site through SiteCheckExecutor and drops no-network failures unless the settings ask to be told
 * of them. It then posts one notification naming the remaining failed sites when status-bar alerts
 * are on.
 */
package com.beldalio.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.AppSettings;
import com.beldalio.ui.SiteListActivity;
import com.beldalio.util.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by AlarmManager every monitoring interval: checks all sites, then notifies of the ones
 * that failed, as the settings say, and stops itself.
 */
public class SiteMonitorService extends Service {

	public static final int NOTIFICATION_ID = 1;

	/**
	 * The same request code, the same intent and FLAG_UPDATE_CURRENT give an equal PendingIntent
	 * on each call, so scheduling replaces the earlier alarm and cancel matches it.
	 */
	private static PendingIntent serviceIntent(Context context) {
		return PendingIntent.getService(context, 0,
				new Intent(context, SiteMonitorService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Schedules the service every given number of minutes, replacing an earlier schedule.
	 */
	public static void setupMonitoringService(Context context, int minutes) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 15 minutes gives 15 * 60 * 1000 = 900000 ms, and the 1000L makes the last multiplication
		// long. The first run comes one interval from now, not at once.
		long interval = minutes * 60 * 1000L;
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + interval, interval, serviceIntent(context));
	}

	public static void cancelMonitoringService(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(serviceIntent(context));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The checks make network requests, which Android does not allow on the main thread where
		// onStartCommand runs. stopSelf runs after the check even when the check throws, so every
		// start ends.
		new Thread() {
			public void run() {
				try {
					checkAndNotify();
				} catch (Exception e) {
					e.printStackTrace();
				}
				stopSelf(startId);
			}
		}.start();
		// A killed process gets no redelivered start; the next alarm starts the service again.
		return START_NOT_STICKY;
	}

	private void checkAndNotify() throws Exception {
		Context context = getApplicationContext();
		AppSettings settings = AppSettings.loadSettings(context);
		List<CheckResult> failures = SiteCheckExecutor.getInstance(context)
				.checkTheSites(SiteDAO.getInstance(context).getSiteList(), settings, false);

		boolean notifyNoNetwork = settings.getSettingAsInt(AppSettings.CONN_ERRORS,
				AppSettings.LOG_AND_NOTIFY) == AppSettings.LOG_AND_NOTIFY;
		List<String> names = new ArrayList<String>();
		for (CheckResult cr : failures) {
			if (cr.getStatusCode() == CheckResult.NO_NETWORK && !notifyNoNetwork) {
				App.Log_i("no network, logged only: " + cr.getSiteName());
			} else {
				names.add(cr.getSiteName());
			}
		}
		// The results are already recorded by this point; only the notice is skipped.
		if (names.isEmpty() || settings.getSettingAsInt(AppSettings.ALERT_STATUS_BAR) <= 0) {
			return;
		}

		int defaults = 0;
		if (settings.getSettingAsInt(AppSettings.ALERT_VIBRATE) > 0) defaults |= Notification.DEFAULT_VIBRATE;
		if (settings.getSettingAsInt(AppSettings.ALERT_LIGHTS) > 0) defaults |= Notification.DEFAULT_LIGHTS;
		if (settings.getSettingAsInt(AppSettings.ALERT_SOUND) > 0) defaults |= Notification.DEFAULT_SOUND;
		String text = "These sites have errors: " + TextUtils.join(", ", names);
		// Because NOTIFICATION_ID is fixed, each run replaces the previous notification instead of
		// adding another.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(App.getAppName(context))
				.setContentText(text)
				.setTicker(text)
				.setDefaults(defaults)
				.setAutoCancel(settings.getSettingAsInt(AppSettings.CLEAR_NOTIFICATION, 0) > 0)
				.setContentIntent(PendingIntent.getActivity(context, 0,
						new Intent(context, SiteListActivity.class), 0))
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(NOTIFICATION_ID, notification);
	}
}
