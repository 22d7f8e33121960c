/*
 * Robolectric tests of SiteMonitorService's scheduling and of what a scheduled run records and
 * notifies. Each test starts from reset singletons with a local server that answers 500 unless the
 * test changes it. scheduledStart schedules the alarm, starts the service with the alarm's saved
 * intent and waits for the service to stop itself. It then returns the notification that run
 * posted, or null, and clears it.
 */
package com.beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.AppSettings;
import com.beldalio.model.Site;
import com.beldalio.service.CheckResult;
import com.beldalio.service.SiteMonitorService;
import com.beldalio.ui.GlobalSettingsActivity;
import com.beldalio.ui.SiteListActivity;
import com.beldalio.ui.SplashActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

	private Context context;
	private SiteDAO dao;
	private AppSettings settings;
	private TestSupport.Server server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		dao = SiteDAO.getInstance(context);
		settings = AppSettings.loadSettings(context);
		server = new TestSupport.Server(500);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
		return alarms().getScheduledAlarms();
	}

	/** Starts the service with the intent that the scheduled alarm sends, and waits for it to stop. */
	private Notification scheduledStart() throws Exception {
		SiteMonitorService.setupMonitoringService(context, 15);
		// The alarm's PendingIntent is unwrapped to the intent it would send, so the service
		// starts just as the alarm would start it.
		Intent intent = shadowOf(scheduled().get(0).operation).getSavedIntent();
		SiteMonitorService service = Robolectric.buildService(SiteMonitorService.class, intent)
				.create().startCommand(0, 1).get();
		// The check runs on the service's own thread, so the test waits for stopSelf, which that
		// thread calls after recording and notifying.
		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(SiteMonitorService.NOTIFICATION_ID);
		// Cancelling here means the next scheduledStart sees only a notification that its own run
		// posted.
		nm.cancelAll();
		return notification;
	}

	@Test
	public void launchAndSettingsSchedule() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
		// Launching the app schedules exactly one alarm of 15 * 60000 = 900000 ms aimed at
		// SiteMonitorService.
		assertEquals(1, scheduled().size());
		assertEquals(15 * 60000L, scheduled().get(0).interval);
		assertEquals(SiteMonitorService.class.getName(),
				shadowOf(scheduled().get(0).operation).getSavedIntent().getComponent().getClassName());

		GlobalSettingsActivity screen = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
		TestSupport.waitFor(() -> true);
		screen.findViewById(R.id.toggle_button).performClick();
		// Turning monitoring off cancels the alarm, and turning it on again restores the 15-minute
		// schedule.
		assertTrue(scheduled().isEmpty());
		screen.findViewById(R.id.toggle_button).performClick();
		assertEquals(15 * 60000L, scheduled().get(0).interval);
		((Spinner) screen.findViewById(R.id.interval_spinner)).setSelection(1);
		// Spinner position 1 gives a 5-minute interval. The count stays 1 because the new alarm
		// replaces the old one.
		TestSupport.waitFor(() -> scheduled().get(0).interval == 5 * 60000L);
		assertEquals(1, scheduled().size());
	}

	@Test
	public void failingSiteIsRecordedAndNotified() throws Exception {
		long id = dao.createSite(new Site(-1, "Broken", server.url("/")));
		Notification notification = scheduledStart();
		assertEquals(500, dao.getLastLogForSite(id).getHttpCode());
		assertEquals(1, dao.getLastReportEntryForSite(id).getBadCounts());
		assertEquals("These sites have errors: Broken",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Under default settings vibrate, lights and sound are all set, and the notification does
		// not cancel itself when tapped.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND,
				notification.defaults);
		assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(SiteListActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		settings.updateSetting(context, AppSettings.ALERT_SOUND, "0");
		settings.updateSetting(context, AppSettings.ALERT_LIGHTS, "0");
		settings.updateSetting(context, AppSettings.CLEAR_NOTIFICATION, "1");
		notification = scheduledStart();
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);

		settings.updateSetting(context, AppSettings.ALERT_STATUS_BAR, "0");
		// With status-bar alerts off nothing is posted, yet the third run is still recorded. All
		// three 500 results share a code and a phrase, so one log row counts 3.
		assertNull(scheduledStart());
		assertEquals(3, dao.getLastLogForSite(id).getLogCount());
	}

	@Test
	public void answeringSitesAreRecordedWithoutNotice() throws Exception {
		server.status = 200;
		long id = dao.createSite(new Site(-1, "Fine", server.url("/")));
		// A 200 answer is not a failure, so nothing is posted while the good count grows to 1.
		assertNull(scheduledStart());
		assertEquals(200, dao.getLastLogForSite(id).getHttpCode());
		assertEquals(1, dao.getLastReportEntryForSite(id).getGoodCounts());
	}

	@Test
	public void noNetworkNotifiesOnlyWhenAsked() throws Exception {
		long id = dao.createSite(new Site(-1, "Offline", server.url("/")));
		// With no active network the checker returns NO_NETWORK without sending a request, and the
		// default connection-errors setting notifies of it.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("These sites have errors: Offline",
				scheduledStart().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		settings.updateSetting(context, AppSettings.CONN_ERRORS, "" + AppSettings.LOG_ONLY);
		// With LOG_ONLY the no-network result is only logged. The two runs merge into one row
		// counting 2, and the server never saw a request.
		assertNull(scheduledStart());
		assertEquals(CheckResult.NO_NETWORK, dao.getLastLogForSite(id).getHttpCode());
		assertEquals(2, dao.getLastLogForSite(id).getLogCount());
		assertTrue(server.requests.isEmpty());
	}
}
