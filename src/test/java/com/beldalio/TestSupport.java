package com.beldalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ListView;

import com.beldalio.dao.SiteDAO;
import com.beldalio.service.SiteCheckExecutor;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the tests: fresh singletons, waiting for background work, a local HTTP server. */
public final class TestSupport {

	private TestSupport() {}

	/** The app's singletons outlive a test's application; each test gets its own. */
	public static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {SiteDAO.class, SiteCheckExecutor.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Selects an options menu item by id as the framework does; id 0 takes the first item without one. */
	public static void menu(Activity activity, int id) {
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		menu.performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row of the list and picks the context menu item with the given title. */
	public static void contextMenu(ListView list, int row, String title) {
		list.showContextMenuForChild(list.getChildAt(row));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().equals(title)) shadowOf(menu).clickOnItem(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until a dialog other than a progress dialog is shown, or the activity finishes. */
	public static void waitForDialog(Activity activity) throws InterruptedException {
		waitFor(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	/** The message of the dialog shown last. */
	public static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Clicks a button of the dialog shown last, e.g. AlertDialog.BUTTON_POSITIVE. */
	public static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A server on 127.0.0.1 that answers every request with the given status and records it. */
	public static class Server {
		public final HttpServer http;
		public final List<String> requests = new CopyOnWriteArrayList<String>();
		public volatile int status;
		public volatile long delayMillis;
		public volatile byte[] body = new byte[0];

		public Server(int initialStatus) throws Exception {
			this(initialStatus, 0);
		}

		public Server(int initialStatus, int port) throws Exception {
			status = initialStatus;
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.createContext("/", exchange -> {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
				}
				boolean head = exchange.getRequestMethod().equals("HEAD");
				exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
				if (!head && body.length > 0) {
					try (OutputStream os = exchange.getResponseBody()) {
						os.write(body);
					}
				}
				exchange.close();
			});
			http.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public void stop() {
			http.stop(0);
		}
	}
}
