/*
 * Robolectric tests of the site list screen, the launch path into it and the About dialog. setUp
 * clears the singletons and stores two sites, Alpha and Beta. Each site gets one OK log from five
 * minutes ago and one report entry, so both rows show data. The tests reach the list either
 * through the splash screen's started intent or by building it directly. Deletions are driven
 * through the context menu or the options menu followed by a dialog button, and the results are
 * checked in both the DAO and the list adapter.
 */
package com.beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.ui.SiteListActivity;
import com.beldalio.ui.SplashActivity;
import com.beldalio.util.DialogHelper;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteListTest {

	private SiteDAO dao;
	private long alpha;
	private long beta;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		dao = SiteDAO.getInstance(RuntimeEnvironment.getApplication());
		alpha = dao.createSite(new Site(-1, "Alpha", "http://alpha.example/"));
		beta = dao.createSite(new Site(-1, "Beta", "http://beta.example/"));
		for (long id : new long[] {alpha, beta}) {
			// The log is backdated five minutes so the row shows a predictable "5 mins ago".
			dao.insertLog(new SiteLog(new Date(System.currentTimeMillis() - 5 * 60000), 200, "OK", id, 300));
			dao.insertReportEntry(new ReportEntry(-1, new Date(), id, 1, 0, 300, 0));
		}
	}

	private SiteListActivity openList() {
		return Robolectric.buildActivity(SiteListActivity.class).setup().get();
	}

	@Test
	public void launchShowsStoredSites() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A one-element array lets the lambda below hand back the intent it found, since a lambda
		// cannot assign a local variable.
		Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(SiteListActivity.class.getName(), next[0].getComponent().getClassName());
		// The intent the splash started is reused, so the list opens as it would after launch.
		SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, next[0]).setup().get();

		ListView lv = list.findViewById(R.id.site_list);
		assertEquals(2, lv.getChildCount());
		TextView name = lv.getChildAt(0).findViewById(R.id.site_name);
		TextView url = lv.getChildAt(0).findViewById(R.id.site_url);
		TextView uptime = lv.getChildAt(0).findViewById(R.id.site_list_avg);
		TextView lastCheck = lv.getChildAt(0).findViewById(R.id.last_check);
		ImageView meter = lv.getChildAt(0).findViewById(R.id.icon);
		assertEquals("Alpha", name.getText().toString());
		assertEquals("http://alpha.example/", url.getText().toString());
		// One OK entry out of one gives 100%, which also selects the full meter drawable below.
		assertEquals("100%", uptime.getText().toString());
		// The optional seconds part allows for the time that passes between setUp and this read.
		assertTrue(lastCheck.getText().toString().matches("OK - 200 \\(5 mins(, \\d+ seconds?)? ago\\)"));
		assertEquals(R.drawable.meter_small100, shadowOf(meter.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deleteSiteFromContextMenu() throws Exception {
		SiteListActivity list = openList();
		ListView lv = list.findViewById(R.id.site_list);

		TestSupport.contextMenu(lv, 0, "Delete Site");
		// The confirmation names the site of the long-pressed row, which is Alpha in row 0.
		assertEquals("Are you sure you want to delete 'Alpha'?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestSupport.clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(dao.getSite(alpha));
		// The adapter still has both rows after cancelling, so the list was not refreshed with a
		// deletion.
		assertEquals(2, lv.getAdapter().getCount());

		TestSupport.contextMenu(lv, 0, "Delete Site");
		TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(dao.getSite(alpha));
		assertTrue(dao.getLogList(alpha).isEmpty());
		assertTrue(dao.getReportEntryList(alpha).isEmpty());
		// Only Alpha's data goes; Beta's log is left in place.
		assertEquals(1, dao.getLogList(beta).size());
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void clearAllDataKeepsSites() throws Exception {
		SiteListActivity list = openList();
		TestSupport.menu(list, SiteListActivity.DELETE_ALL_DATA);
		TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, dao.getSiteList().size());
		for (long id : new long[] {alpha, beta}) {
			assertTrue(dao.getLogList(id).isEmpty());
			assertTrue(dao.getReportEntryList(id).isEmpty());
		}
		ListView lv = list.findViewById(R.id.site_list);
		TextView lastCheck = lv.getChildAt(0).findViewById(R.id.last_check);
		// The sites stay but their logs are gone, so the last check text is left blank.
		assertEquals("", lastCheck.getText().toString());
	}

	@Test
	public void aboutShowsVersion() throws Exception {
		SiteListActivity list = openList();
		TestSupport.menu(list, SiteListActivity.SHOW_ABOUT);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About Site Monitor Lite", shadowOf(about).getTitle().toString());
		// The message is the ScrollView's only child TextView, which is read here.
		TextView text = (TextView) ((ScrollView) shadowOf(about).getView()).getChildAt(0);
		// The text itself is used as the failure message, so a mismatch shows what was actually
		// displayed.
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("Version\n1.0 (1)"));

		// An anchor of the message keeps its link beside the addresses that Linkify finds.
		AlertDialog html = DialogHelper.generalHtmlMessageDialog(list, null,
				"<a href=\"http://www.appmaker.example\">Home page</a> or mail apps@appmaker.example");
		text = (TextView) ((ScrollView) shadowOf(html).getView()).getChildAt(0);
		// Two spans are expected: the anchor's link and the mail address that Linkify finds.
		assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
		// Offsets 0 to 4 fall inside "Home page", so only the anchor's span is returned.
		URLSpan[] anchor = ((Spanned) text.getText()).getSpans(0, 4, URLSpan.class);
		assertEquals("http://www.appmaker.example", anchor[0].getURL());
	}
}
