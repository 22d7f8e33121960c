package com.beldalio.ui;

import android.app.Activity;
import android.view.View;

import com.beldalio.lite.R;
import com.beldalio.util.App;

/**
 * Base of the app's screens: the back header, the orientation background and page tracking.
 * The analytics service is not part of this app; tracking calls are only logged.
 */
public abstract class AbstractMaestroActivity extends Activity {

	/**
	 * Makes the header view with the given id close the activity when clicked.
	 */
	protected void setupBackButton(final Activity activity, int headerId) {
		View header = activity.findViewById(headerId);
		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Gives the view the background of the current orientation (drawable or drawable-land). The
	 * drawable is loaded again, so a call after an orientation change picks up the other one.
	 */
	protected void orientBackground(View view) {
		view.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
	}

	protected void trackPageView(String page) {
		if (App.TRACKING_ENABLED) App.Log_i("page view: " + page);
	}

	protected void trackEvent(String category, String action, String label, int value) {
		if (App.TRACKING_ENABLED) App.Log_i("event: " + category + ", " + action + ", " + label + ", " + value);
	}
}
