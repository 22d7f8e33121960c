/*
 * Robolectric tests of the add/edit site form, driven against a local HTTP server from
 * TestSupport. The server answers every path with its current status and, for non-HEAD requests,
 * the bytes of the app's default_web.png, and it records each request line. submit fills the name
 * and URL fields, presses Save and waits until a non-progress dialog appears or the form finishes.
 * The tests then check the toast or the dialog message, the DAO's rows and the server's request
 * log. A test can change the server's status or stop it between submits to steer the check's
 * outcome.
 */
package com.beldalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.ui.SiteDetailsActivity;
import com.beldalio.ui.SiteFormActivity;
import com.beldalio.ui.SiteListActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteFormTest {

	private SiteDAO dao;
	private TestSupport.Server server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		dao = SiteDAO.getInstance(RuntimeEnvironment.getApplication());
		// Starting at status 200 means a save passes its connection check unless a test changes
		// the status.
		server = new TestSupport.Server(200);
		// A real PNG is served so the favicon the form stores can be compared byte for byte with
		// what was sent.
		server.body = Files.readAllBytes(Paths.get("res/drawable/default_web.png"));
	}

	@After
	public void tearDown() {
		// Stopping the server frees its port; calling stop again after a test already stopped it
		// is expected to be harmless.
		server.stop();
	}

	private SiteFormActivity openForm(Intent intent) {
		return Robolectric.buildActivity(SiteFormActivity.class, intent).setup().get();
	}

	/** Fills the form, presses Save and waits for the check to end. */
	private void submit(SiteFormActivity form, String name, String url) throws Exception {
		((EditText) form.findViewById(R.id.name)).setText(name);
		((EditText) form.findViewById(R.id.site_form_url)).setText(url);
		// Both shadows are cleared first, so waitForDialog and the later asserts see only what
		// this submit produces.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		// The check runs in the background, so the click returns before its result is known.
		form.findViewById(R.id.submit_button).performClick();
		TestSupport.waitForDialog(form);
	}

	@Test
	public void addSiteAfterCheck() throws Exception {
		SiteFormActivity form = openForm(new Intent());
		submit(form, "Local", server.url("/home"));
		assertTrue(form.isFinishing());
		assertEquals("Site saved successfully", ShadowToast.getTextOfLatestToast());
		List<Site> sites = dao.getSiteList();
		assertEquals(1, sites.size());
		assertEquals("Local", sites.get(0).getName());
		assertEquals(server.url("/home"), sites.get(0).getUrl());
		// The server answers /favicon.ico with the same body, so the stored favicon must equal
		// those bytes.
		assertArrayEquals(server.body, sites.get(0).getFavicon());
		assertTrue(server.requests.contains("GET /favicon.ico"));
		// Saving also records the check itself as the site's first log.
		SiteLog log = dao.getLastLogForSite(sites.get(0).getId());
		assertEquals("OK", log.getEntry());
		assertEquals(200, log.getHttpCode());
	}

	@Test
	public void failedCheckOrEmptyFieldSavesNothing() throws Exception {
		SiteFormActivity form = openForm(new Intent());
		// A 404 makes the check fail with the status's reason phrase in the message.
		server.status = 404;
		submit(form, "Local", server.url("/missing"));
		assertEquals("Error connecting to Site: Not Found", TestSupport.dialogMessage());

		// Once the server is stopped, the same port refuses connections; only the start of the
		// message is compared because the rest can vary.
		server.stop();
		submit(form, "Local", server.url("/"));
		assertTrue(TestSupport.dialogMessage(), TestSupport.dialogMessage().startsWith("Error connecting to Site: Connection refused"));

		// A name of a single space counts as empty.
		submit(form, " ", server.url("/"));
		assertEquals("Site Name must not be empty", TestSupport.dialogMessage());
		submit(form, "Local", "");
		assertEquals("Must enter a URL", TestSupport.dialogMessage());
		// Every failed submit leaves the form open and stores no site.
		assertFalse(form.isFinishing());
		assertTrue(dao.getSiteList().isEmpty());
	}

	@Test
	public void liteVersionAllowsOneSite() throws Exception {
		// One stored site is already the limit in the lite build.
		dao.createSite(new Site(-1, "Alpha", "http://alpha.example/"));
		SiteFormActivity form = openForm(new Intent());
		assertFalse(form.findViewById(R.id.submit_button).isEnabled());
		assertEquals("Changes will not be saved",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void urlFieldOffersSampleAddresses() throws Exception {
		SiteFormActivity form = openForm(new Intent());
		AutoCompleteTextView url = form.findViewById(R.id.site_form_url);
		ListAdapter adapter = url.getAdapter();
		url.setText("http://www.s");
		TestSupport.waitFor(() -> adapter.getCount() == 1);
		assertEquals("http://www.self.com", adapter.getItem(0));
	}

	@Test
	public void editSiteFromListAndDetails() throws Exception {
		long id = dao.createSite(new Site(-1, "Alpha", server.url("/old")));
		SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
		// The Edit Site item must pass the row's id as a string extra, as the details screen does.
		TestSupport.contextMenu((ListView) list.findViewById(R.id.site_list), 0, "Edit Site");
		Intent fromList = shadowOf(list).getNextStartedActivity();
		assertEquals("" + id, fromList.getStringExtra("site_id"));

		Intent intent = new Intent().putExtra("site_id", "" + id);
		SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, intent).setup().get();
		// Id 0 selects the details screen's edit item.
		TestSupport.menu(details, 0);
		Intent edit = shadowOf(details).getNextStartedActivity();
		assertEquals(SiteFormActivity.class.getName(), edit.getComponent().getClassName());

		// The intent the details screen started is reused, so the form loads the stored site.
		SiteFormActivity form = openForm(edit);
		assertEquals("Alpha", ((EditText) form.findViewById(R.id.name)).getText().toString());
		assertEquals(server.url("/old"), ((EditText) form.findViewById(R.id.site_form_url)).getText().toString());
		submit(form, "Alpha 2", server.url("/new"));
		assertEquals("Site saved successfully", ShadowToast.getTextOfLatestToast());
		// Editing updates the existing row instead of adding one, so there is still a single site
		// under the same id.
		assertEquals(1, dao.getSiteList().size());
		assertEquals("Alpha 2", dao.getSite(id).getName());
		assertEquals(server.url("/new"), dao.getSite(id).getUrl());
	}
}
