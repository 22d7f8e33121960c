/*
 * Finds the launcher activity by asking the package manager for MAIN/LAUNCHER activities in the
 * app's own package and takes the first match. It builds that activity, then polls for up to ten
 * seconds, idling the main looper, until the activity reports an activity it started. It then
 * builds the screen from that intent and prints each of its site list rows. The rows are read from
 * the adapter's map items.
 */
package com.beldalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host: launches the manifest's MAIN/LAUNCHER activity as
 * a device would, lets the splash finish, brings up the activity it started and prints that
 * screen. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Index 0 assumes at least one launcher activity is declared.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity splash = (Activity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		Intent next = null;
		// Each pass sleeps 50 ms and then idles the main looper, so posted work such as the
		// splash's delayed start can run.
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		Activity screen = (Activity) Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + screen.getClass().getName());
		ListView list = (ListView) screen.findViewById(com.beldalio.lite.R.id.site_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The list adapter's items are maps keyed by the row's field names.
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			System.out.println("  " + row.get("name") + " | " + row.get("url") + " | uptime "
					+ row.get("site_list_avg") + " | last check: " + row.get("last_check"));
		}
		System.out.println(list.getAdapter().getCount() + " sites");
	}
}
