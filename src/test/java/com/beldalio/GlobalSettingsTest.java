/*
 * Robolectric test that each control of the global settings screen writes its value through to
 * AppSettings and shows it again when the screen is reopened. It starts from the defaults left by
 * resetSingletons and changes the toggle, each spinner and each checkbox once. It then reads the
 * stored settings, opens a fresh screen and compares every control.
 */
package com.beldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.beldalio.lite.R;
import com.beldalio.model.AppSettings;
import com.beldalio.ui.GlobalSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
	}

	private GlobalSettingsActivity open() {
		GlobalSettingsActivity screen = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
		// Idling the main looper runs the work the screen queued during setup before the test
		// reads its controls.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private void select(GlobalSettingsActivity screen, int spinnerId, int position) {
		((Spinner) screen.findViewById(spinnerId)).setSelection(position);
		// Idling after each selection runs whatever it queued on the main looper before the next
		// control changes or the settings are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachControlSavesAndShowsAgain() {
		GlobalSettingsActivity screen = open();
		// By default monitoring is on, with a 15-minute interval and a 20-second timeout.
		assertTrue(((ToggleButton) screen.findViewById(R.id.toggle_button)).isChecked());
		assertEquals("15 minutes", ((Spinner) screen.findViewById(R.id.interval_spinner)).getSelectedItem());
		assertEquals("20 seconds", ((Spinner) screen.findViewById(R.id.timeout_spinner)).getSelectedItem());

		screen.findViewById(R.id.toggle_button).performClick();
		select(screen, R.id.interval_spinner, 4);
		select(screen, R.id.device_conn_spinner, 1);
		select(screen, R.id.req_type_spinner, 1);
		select(screen, R.id.retry_spinner, 3);
		select(screen, R.id.timeout_spinner, 4);
		int[] boxes = {R.id.check_lights, R.id.check_buzz, R.id.check_sound, R.id.check_auto_clear};
		// Each click flips its box: lights, vibrate and sound start checked and end at 0, and auto
		// clear starts unchecked and ends at 1.
		for (int box : boxes) screen.findViewById(box).performClick();

		AppSettings settings = AppSettings.loadSettings(RuntimeEnvironment.getApplication());
		assertFalse(settings.isMonitoringEnabled());
		// Position 4 of the interval spinner stores 30 minutes, and position 4 of the timeout
		// spinner stores 60 seconds.
		assertEquals(30, settings.getMonitoringInterval());
		assertEquals(AppSettings.LOG_ONLY, settings.getSettingAsInt(AppSettings.CONN_ERRORS));
		assertEquals(AppSettings.REQUEST_HEAD, settings.getSettingAsInt(AppSettings.REQUEST_TYPE));
		assertEquals(3, settings.getSettingAsInt(AppSettings.RETRIES));
		assertEquals(60, settings.getRequestTimeout());
		assertEquals(0, settings.getSettingAsInt(AppSettings.ALERT_LIGHTS));
		assertEquals(0, settings.getSettingAsInt(AppSettings.ALERT_VIBRATE));
		assertEquals(0, settings.getSettingAsInt(AppSettings.ALERT_SOUND));
		assertEquals(1, settings.getSettingAsInt(AppSettings.CLEAR_NOTIFICATION));

		GlobalSettingsActivity again = open();
		assertFalse(((ToggleButton) again.findViewById(R.id.toggle_button)).isChecked());
		int[] spinners = {R.id.interval_spinner, R.id.device_conn_spinner, R.id.req_type_spinner,
				R.id.retry_spinner, R.id.timeout_spinner};
		int[] positions = {4, 1, 1, 3, 4};
		for (int i = 0; i < spinners.length; i++) {
			assertEquals(positions[i], ((Spinner) again.findViewById(spinners[i])).getSelectedItemPosition());
		}
		for (int i = 0; i < boxes.length; i++) {
			// Only the fourth box, auto clear, is expected to be checked after reopening.
			assertEquals(i == 3, ((CheckBox) again.findViewById(boxes[i])).isChecked());
		}
	}
}
