/*
 * Robolectric tests of the chart screen reached from a site's details. setUp resets the singletons
 * and starts a local renderer on the port of the chart_url property that answers with a PNG. It
 * stores one site with today's report entry of 3 good and 1 bad checks at 1500 ms, and keeps the
 * intent that the details screen's charts button starts. The tests open ChartActivity with that
 * intent, wait for its three chart switchers, and check the renderer's requests and the screen's
 * views.
 */
package com.beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.ui.ChartActivity;
import com.beldalio.ui.SiteDetailsActivity;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	private static final int[] SWITCHERS = {R.id.chart_uptime_switcher,
			R.id.chart_uptime_pct_switcher, R.id.chart_avg_resp_switcher};

	private TestSupport.Server renderer;
	private Intent chartIntent;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// This runs before the server and the data are made, so tasks left over from an earlier
		// test finish first.
		waitForTasks();
		renderer = new TestSupport.Server(200, URI.create(System.getProperty("chart_url")).getPort());
		renderer.body = Files.readAllBytes(Paths.get("res/drawable/default_web.png"));
		SiteDAO dao = SiteDAO.getInstance(RuntimeEnvironment.getApplication());
		long id = dao.createSite(new Site(-1, "Alpha", "http://alpha.example/"));
		dao.insertReportEntry(new ReportEntry(-1, new Date(), id, 3, 1, 1500, 200));

		Intent intent = new Intent().putExtra("site_id", "" + id);
		SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, intent).setup().get();
		details.findViewById(R.id.nav_charts).performClick();
		chartIntent = shadowOf(details).getNextStartedActivity();
	}

	@After
	public void tearDown() {
		renderer.stop();
	}

	/** Waits until the AsyncTasks started so far, also by an earlier test, have ended, then runs their results. */
	private static void waitForTasks() throws Exception {
		// AsyncTask.SERIAL_EXECUTOR runs one task at a time in order, so once this empty task has
		// run, every task queued before it has run too. Idling the main looper then delivers their
		// results to the UI.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ChartActivity openCharts() throws Exception {
		ChartActivity charts = Robolectric.buildActivity(ChartActivity.class, chartIntent).setup().get();
		waitForCharts(charts);
		return charts;
	}

	private void waitForCharts(ChartActivity charts) throws Exception {
		TestSupport.waitFor(() -> {
			for (int id : SWITCHERS) {
				// The condition holds only when all three switchers show child 1, which they show
				// once loading has ended, as the renderer-error test also relies on.
				if (((ViewSwitcher) charts.findViewById(id)).getDisplayedChild() != 1) return false;
			}
			return true;
		});
	}

	/** The chd data of each request so far, in the order asked. */
	private List<String> chartData() throws Exception {
		List<String> data = new ArrayList<String>();
		for (String request : renderer.requests) {
			// Each request is URL-decoded before the chd value is cut out, so the commas and bars
			// can be compared as plain characters.
			Matcher m = Pattern.compile("chd=([^&]*)").matcher(URLDecoder.decode(request, "UTF-8"));
			assertTrue(request, m.find());
			data.add(m.group(1));
		}
		return data;
	}

	@Test
	public void chartsShowTheSiteReport() throws Exception {
		ChartActivity charts = openCharts();
		assertEquals("Charts for Alpha", ((TextView) charts.findViewById(R.id.chart_title_text)).getText().toString());
		for (int id : new int[] {R.id.chart_uptime_image, R.id.chart_uptime_pct_image, R.id.chart_avg_resp_image}) {
			assertNotNull(((ImageView) charts.findViewById(id)).getDrawable());
		}
		List<String> data = chartData();
		assertEquals(3, data.size());
		// Each series has twenty values, the last one for today: 3 good and 1 bad as raw counts, 3
		// / 4 = 75 and 1 / 4 = 25 percent, and 1500 ms shown as 1.5.
		assertTrue(data.contains("t:" + "0,".repeat(19) + "3|" + "0,".repeat(19) + "1"));
		assertTrue(data.contains("t:" + "0,".repeat(19) + "75|" + "0,".repeat(19) + "25"));
		assertTrue(data.contains("t:0,0|" + "0.0,".repeat(19) + "1.5"));

		// Opening the charts again must ask the renderer for nothing new, so the count stays at
		// the three requests of the first opening.
		openCharts();
		assertEquals(3, renderer.requests.size());
	}

	@Test
	public void refreshAndInfoFromMenu() throws Exception {
		ChartActivity charts = openCharts();
		TestSupport.menu(charts, ChartActivity.DO_REFRESH);
		waitForCharts(charts);
		// Refresh asks for all three charts again: 3 + 3 = 6 requests.
		assertEquals(6, renderer.requests.size());

		// Refresh picked again while the charts still load: each switcher ends on its chart.
		renderer.delayMillis = 200;
		TestSupport.menu(charts, ChartActivity.DO_REFRESH);
		TestSupport.menu(charts, ChartActivity.DO_REFRESH);
		waitForTasks();
		for (int id : SWITCHERS) {
			assertEquals(1, ((ViewSwitcher) charts.findViewById(id)).getDisplayedChild());
		}

		TestSupport.menu(charts, ChartActivity.CHART_INFO);
		assertEquals("About Charts", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void rendererErrorIsLabelled() throws Exception {
		// A 500 from the renderer still lets each switcher finish, so openCharts returns and each
		// label carries the failure text.
		renderer.status = 500;
		ChartActivity charts = openCharts();
		String label = ((TextView) charts.findViewById(R.id.chart_uptime_label)).getText().toString();
		assertTrue(label, label.startsWith("The chart for Daily Uptime (Raw Counts) could not be loaded."));
		label = ((TextView) charts.findViewById(R.id.chart_avg_resp_label)).getText().toString();
		assertTrue(label, label.startsWith("The chart for Daily Avg Response Time could not be loaded."));
	}
}
