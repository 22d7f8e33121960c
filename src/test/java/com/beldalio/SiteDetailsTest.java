/*
 * Robolectric tests of the site details screen, run against one seeded site. setUp clears the
 * app's singletons so each test gets a fresh SiteDAO. It then stores one site named Alpha with two
 * logs and one report entry. openDetails starts the activity with the id as a string extra and
 * waits for the history list to be filled, and each test reads the screen or the DAO afterwards.
 * Menu actions go through a confirmation dialog, so each test opens the menu item first and then
 * clicks a dialog button.
 */
package com.beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.ui.ChartActivity;
import com.beldalio.ui.GlobalSettingsActivity;
import com.beldalio.ui.SiteDetailsActivity;
import com.beldalio.ui.SiteFormActivity;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteDetailsTest {

	private SiteDAO dao;
	private long siteId;

	@Before
	public void setUp() throws Exception {
		// Without this, getInstance would return a DAO left over from an earlier test's
		// application and its rows.
		TestSupport.resetSingletons();
		dao = SiteDAO.getInstance(RuntimeEnvironment.getApplication());
		siteId = dao.createSite(new Site(-1, "Alpha", "http://alpha.example/"));
		long now = System.currentTimeMillis();
		// The two dates are two minutes apart and the count of 3 is shown, which gives the
		// expected row text "3 times over 2 mins".
		dao.insertLog(new SiteLog(0, new Date(now - 60000), new Date(now - 3 * 60000), 200, "OK", siteId, 3, 1200));
		// This is the newest log, so the list test expects it in the first row.
		dao.insertLog(new SiteLog(new Date(now), 500, "Internal Server Error", siteId, 300));
		dao.insertReportEntry(new ReportEntry(-1, new Date(), siteId, 3, 1, 1200, 300));
	}

	/**
	 * The id is passed as a string because the screen reads the "site_id" extra as a String.
	 */
	private SiteDetailsActivity openDetails(String id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteDetailsActivity.class)
				.putExtra("site_id", id);
		SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, intent).setup().get();
		ListView logs = details.findViewById(R.id.log_list_view);
		// The adapter is set later, so waitFor runs the main looper until it appears, for up to 20
		// seconds; a screen without the list view is returned at once.
		if (logs != null) TestSupport.waitFor(() -> logs.getAdapter() != null);
		return details;
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsSiteAndHistory() throws Exception {
		SiteDetailsActivity details = openDetails("" + siteId);
		assertEquals("Alpha", text(details, R.id.details_sitename_label));
		assertEquals("http://alpha.example/", text(details, R.id.details_siteurl_label));
		// 75% matches three OK entries out of four, the same total the history header reports.
		assertEquals(" 75%", text(details, R.id.sitedetails_uptime));
		assertEquals(" 1.2 (s)", text(details, R.id.sitedetails_avg_resp_time));
		assertEquals("History - 4 entries", text(details, R.id.history_header));
		ListView logs = details.findViewById(R.id.log_list_view);
		// Only two rows are expected because the three OK checks make up a single log row.
		assertEquals(2, logs.getChildCount());
		assertEquals("Internal Server Error - 500", text(logs.getChildAt(0), R.id.status_line));
		assertEquals("OK - 200 (3 times over 2 mins)", text(logs.getChildAt(1), R.id.status_line));
	}

	/**
	 * An overload of the Activity version, for reading a view inside a list row.
	 */
	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void deleteSiteFromMenu() throws Exception {
		SiteDetailsActivity details = openDetails("" + siteId);
		TestSupport.menu(details, SiteDetailsActivity.DELETE_SITE);
		// Cancelling must leave the site and both of its logs untouched.
		TestSupport.clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(dao.getSite(siteId));
		assertEquals(2, dao.getLogList(siteId).size());

		TestSupport.menu(details, SiteDetailsActivity.DELETE_SITE);
		TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(dao.getSite(siteId));
		assertTrue(dao.getLogList(siteId).isEmpty());
		assertTrue(dao.getReportEntryList(siteId).isEmpty());
		// After the delete is confirmed, the screen closes because its site no longer exists.
		assertTrue(details.isFinishing());
	}

	@Test
	public void clearDataKeepsSite() throws Exception {
		SiteDetailsActivity details = openDetails("" + siteId);
		TestSupport.menu(details, SiteDetailsActivity.CLEAR_ALL_LOGS);
		TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The header is polled rather than read at once, so the check does not race the screen's
		// refresh after the clear.
		TestSupport.waitFor(() -> text(details, R.id.history_header).equals("History - 0 entries"));
		assertNotNull(dao.getSite(siteId));
		assertTrue(dao.getLogList(siteId).isEmpty());
		assertTrue(dao.getReportEntryList(siteId).isEmpty());
	}

	@Test
	public void unknownSiteFinishes() throws Exception {
		// This relies on 999 matching no site, since setUp creates only one.
		SiteDetailsActivity details = openDetails("999");
		assertEquals("Error retrieving site: not found", ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
	}

	@Test
	public void backHeadersCloseTheirScreens() throws Exception {
		// The intent has no component; buildActivity pairs it with each class, and
		// GlobalSettingsActivity is built without it.
		Intent withSite = new Intent().putExtra("site_id", "" + siteId);
		Activity[] screens = {
				Robolectric.buildActivity(SiteDetailsActivity.class, withSite).setup().get(),
				Robolectric.buildActivity(SiteFormActivity.class, withSite).setup().get(),
				Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get(),
				Robolectric.buildActivity(ChartActivity.class, withSite).setup().get() };
		// Header ids pair with the screens above by index, so both arrays must keep the same
		// order.
		int[] headers = {R.id.site_details_back_header, R.id.site_form_back_header,
				R.id.global_settings_back_header, R.id.chart_back_header};
		for (int i = 0; i < screens.length; i++) {
			screens[i].findViewById(headers[i]).performClick();
			// The class name is the failure message, so a failed check names the screen whose
			// header did not close it.
			assertTrue(screens[i].getClass().getSimpleName(), screens[i].isFinishing());
		}
	}
}
