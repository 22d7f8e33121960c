/*
 * Robolectric tests of site checking from the site list's check-now button and menu item, directly
 * through SiteCheckExecutor, and through one CallableSiteChecker. Two local servers answer 200 and
 * 500. The tests check the dialog message shown, the requests each server received, and the log
 * and daily report rows written.
 */
package com.beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.AppSettings;
import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.service.CallableSiteChecker;
import com.beldalio.service.CheckResult;
import com.beldalio.service.SiteCheckExecutor;
import com.beldalio.ui.SiteDetailsActivity;
import com.beldalio.ui.SiteListActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteCheckTest {

	private Context context;
	private SiteDAO dao;
	private TestSupport.Server up;
	private TestSupport.Server down;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		dao = SiteDAO.getInstance(context);
		up = new TestSupport.Server(200);
		down = new TestSupport.Server(500);
	}

	@After
	public void tearDown() {
		up.stop();
		down.stop();
	}

	private String checkNow(SiteListActivity list, boolean fromMenu) throws Exception {
		// Resetting first makes sure the dialog awaited next is the one this check opens.
		ShadowAlertDialog.reset();
		if (fromMenu) {
			TestSupport.menu(list, SiteListActivity.DO_CHECK_NOW);
		} else {
			list.findViewById(R.id.nav_check_now).performClick();
		}
		TestSupport.waitForDialog(list);
		return TestSupport.dialogMessage();
	}

	private Site site(String name, String url) {
		// The site is read back from the database, so its id is the one the database assigned.
		return dao.getSite(dao.createSite(new Site(-1, name, url)));
	}

	@Test
	public void checkNowReportsAndRecords() throws Exception {
		SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
		assertEquals("No sites configured, click 'Add Site' to add one", checkNow(list, false));

		long good = site("Good", up.url("/")).getId();
		long bad = site("Bad", down.url("/")).getId();
		assertEquals("These sites have errors: Bad", checkNow(list, false));
		// Default settings allow one retry, so the failing site is requested twice. Its log entry
		// is the server's reason phrase for 500.
		assertEquals(2, down.requests.size());
		assertEquals("Internal Server Error", dao.getLastLogForSite(bad).getEntry());
		assertEquals(1, dao.getLastReportEntryForSite(bad).getBadCounts());

		dao.deleteSite(bad);
		assertEquals("All sites responding fine", checkNow(list, true));
		assertEquals("All sites responding fine", checkNow(list, true));
		List<SiteLog> logs = dao.getLogList(good);
		assertEquals(1, logs.size());
		// Three checks of the good site, each 200 with phrase OK, stay in a single log row
		// counting 3, and today's report entry counts 3 good.
		assertEquals(3, logs.get(0).getLogCount());
		assertEquals(3, dao.getLastReportEntryForSite(good).getGoodCounts());

		Intent intent = new Intent().putExtra("site_id", "" + good);
		SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, intent).setup().get();
		ListView rows = details.findViewById(R.id.log_list_view);
		TestSupport.waitFor(() -> rows.getChildCount() == 1);
		String row = ((TextView) rows.getChildAt(0).findViewById(R.id.status_line)).getText().toString();
		// The details row shows the merged count of that single log row.
		assertTrue(row, row.startsWith("OK - 200 (3 times over "));

		// A database error is told, not taken for sites that answer.
		context.openOrCreateDatabase("url_maestro.db", 0, null).execSQL("drop table app_settings");
		String error = checkNow(list, true);
		assertTrue(error, error.startsWith("Error checking sites: no such table: app_settings"));
	}

	@Test
	public void checksFollowTheSettings() throws Exception {
		AppSettings settings = AppSettings.loadSettings(context);
		settings.updateSetting(context, AppSettings.REQUEST_TYPE, "" + AppSettings.REQUEST_HEAD);
		settings.updateSetting(context, AppSettings.RETRIES, "2");
		List<CheckResult> failures = SiteCheckExecutor.getInstance(context).checkTheSites(
				Arrays.asList(site("Up", up.url("/")), site("Down", down.url("/"))), settings, true);
		// With HEAD and 2 retries, the answering site gets one request, the failing site gets 1 +
		// 2 = 3, and only the failing site is returned.
		assertEquals(Arrays.asList("HEAD /"), up.requests);
		assertEquals(Arrays.asList("HEAD /", "HEAD /", "HEAD /"), down.requests);
		assertEquals(1, failures.size());
		assertEquals("Down", failures.get(0).getSiteName());
	}

	@Test
	public void timeoutEndsAHangingRequest() {
		up.delayMillis = 3000;
		long start = System.currentTimeMillis();
		// Retries 0 and a 1-second timeout meet a 3-second delay. The read timeout ends the single
		// try well under 2.5 s, giving code 0 and the exception's message as the phrase.
		CheckResult result = new CallableSiteChecker(1, "Slow", up.url("/"), AppSettings.REQUEST_GET,
				context, 0, 1).call();
		assertTrue(System.currentTimeMillis() - start < 2500);
		assertEquals(0, result.getStatusCode());
		assertTrue(result.getStatusPhrase(), result.getStatusPhrase().contains("timed out"));
	}

	@Test
	public void anotherCodeOrDayStartsNewRows() throws Exception {
		Site site = site("Flaky", up.url("/"));
		// An entry dated 86400000 ms (one day) back with 5 good counts is not today's, so the
		// first check starts a new entry instead of adding to it.
		ReportEntry yesterday = new ReportEntry(-1, new Date(System.currentTimeMillis() - 86400000L),
				site.getId(), 5, 0, 100, 0);
		dao.insertReportEntry(yesterday);
		AppSettings settings = AppSettings.loadSettings(context);
		SiteCheckExecutor executor = SiteCheckExecutor.getInstance(context);
		executor.checkTheSites(Collections.singletonList(site), settings, true);
		up.status = 503;
		executor.checkTheSites(Collections.singletonList(site), settings, true);

		List<SiteLog> logs = dao.getLogList(site.getId());
		// The 503 has a different code from the last log row, so it starts a second row; the
		// assertions expect the newest row first.
		assertEquals(2, logs.size());
		assertEquals(503, logs.get(0).getHttpCode());
		assertEquals(200, logs.get(1).getHttpCode());
		List<ReportEntry> entries = dao.getReportEntryList(site.getId());
		assertEquals(2, entries.size());
		// Today's entry holds one good and one bad check, and yesterday's entry keeps its 5.
		assertEquals(1, entries.get(0).getGoodCounts());
		assertEquals(1, entries.get(0).getBadCounts());
		assertEquals(5, entries.get(1).getGoodCounts());
	}
}
