/*
 * Shows the app-wide settings screen and saves each change as soon as the user makes it. onCreate
 * loads one AppSettings object, sets every toggle, spinner and checkbox from it, then attaches a
 * listener that writes the new value back through updateSetting under a string key and shows a
 * short toast. The monitoring toggle, and the interval spinner when monitoring is on, also cancel
 * or reschedule SiteMonitorService through stopMonitor and startMonitor, so the service schedule
 * follows the stored settings. All listeners share the same captured settings object.
 */
package com.beldalio.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beldalio.model.AppSettings;
import com.beldalio.service.SiteMonitorService;

/**
 * <p>
 * Activity for Setting Global Options for the BeldaLio app
 * </p>
 *
 */
public class GlobalSettingsActivity extends AbstractMaestroActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, since Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(com.beldalio.lite.R.layout.global_settings); 
		
		// check for orientation of global page
		orientBackground(findViewById(com.beldalio.lite.R.id.layout_global_settings));

		trackPageView("/globalSettingsActivity");
		
		final Context context = getApplicationContext();
		
		final ToggleButton toggle_button = (ToggleButton) findViewById(com.beldalio.lite.R.id.toggle_button);
		final Spinner intervalDropdown = (Spinner) findViewById(com.beldalio.lite.R.id.interval_spinner);
		final Spinner deviceConnDropdown = (Spinner) findViewById(com.beldalio.lite.R.id.device_conn_spinner);
		final Spinner reqTypeDropdown = (Spinner) findViewById(com.beldalio.lite.R.id.req_type_spinner);
		final Spinner retryDropdown = (Spinner) findViewById(com.beldalio.lite.R.id.retry_spinner);
		final Spinner timeoutDropdown = (Spinner) findViewById(com.beldalio.lite.R.id.timeout_spinner);

		// The single instance every listener reads and writes; each spinner listener compares the
		// new position with the value read from it to decide whether anything changed.
		final AppSettings settings = AppSettings.loadSettings(context);
				
        toggle_button.setChecked(settings.isMonitoringEnabled());
        
        toggle_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button has already flipped when onClick runs, so isChecked gives the new
				// state: unchecked stores "0" and cancels the service, checked stores "1" and
				// schedules it with the stored interval.
				if (!toggle_button.isChecked()) {
                	settings.updateSetting(context, "monitoring_enabled", "0");
                	stopMonitor("Monitoring service disabled");
				} else {
	            	settings.updateSetting(context, "monitoring_enabled", "1");
	            	startMonitor(settings.getMonitoringInterval(), "Monitoring service enabled");
				}
				
			}
		});
        
        // Spinners report their current selection to the listener once laid out; the pos
        // comparison in the listener skips that call, so opening the screen saves nothing and
        // shows no toast.
        intervalDropdown.setSelection(settings.getMonitoringIntervalResourceIndex());
        
        intervalDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos != settings.getMonitoringIntervalResourceIndex()) {

					// The first space-separated word of the item text becomes the interval, so an
					// item such as "30 min" stores 30; if that word is not a number the value
					// falls back to 15.
					String[] tokens = parent.getItemAtPosition(pos).toString().split(" ");

					int new_interval = 15;
	
					try {
						new_interval = Integer.parseInt(tokens[0]);
						
					} catch (NumberFormatException e) {
					}

					settings.updateSetting(context, "monitoring_interval", "" + new_interval);

					// A running service is rescheduled with the new interval; when monitoring is
					// off the value is only saved and the toast is shown directly.
					if (settings.isMonitoringEnabled()) {
						startMonitor(settings.getMonitoringInterval(), "Interval update saved");
					} else {
						Toast.makeText(parent.getContext(), "Interval update saved", Toast.LENGTH_SHORT).show();
					}
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
        
        // The stored constant is used directly as the spinner position, both here and in the
        // comparison below, so the constants must match the order of the items.
        int device_errors = settings.getSettingAsInt("device_conn_errors", AppSettings.LOG_AND_NOTIFY);
        
        deviceConnDropdown.setSelection(device_errors);
        deviceConnDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos != settings.getSettingAsInt("device_conn_errors", AppSettings.LOG_AND_NOTIFY)) {

					int notif = AppSettings.LOG_AND_NOTIFY;
					String selection = parent.getItemAtPosition(pos).toString();
					
					// Maps the chosen label by prefix; a label matching neither prefix keeps the
					// LOG_AND_NOTIFY default.
					if (selection.startsWith("Log Only")) {
						notif = AppSettings.LOG_ONLY;
					} else if (selection.startsWith("Log and Notify")) {
						notif = AppSettings.LOG_AND_NOTIFY;
					}
					
					settings.updateSetting(context, "device_conn_errors", "" + notif);
					
					Toast.makeText(parent.getContext(), "Device Connectivity preference saved", Toast.LENGTH_SHORT).show();					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
        
        // Same position-equals-constant scheme as above: GET and HEAD labels map by prefix, and
        // any other label saves REQUEST_GET.
        int req_type = settings.getSettingAsInt("request_type", AppSettings.REQUEST_GET);
        
        reqTypeDropdown.setSelection(req_type);
        reqTypeDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos != settings.getSettingAsInt("request_type", AppSettings.REQUEST_GET)) {
					int typ = AppSettings.REQUEST_GET;
					String selection = parent.getItemAtPosition(pos).toString();
					
					if (selection.startsWith("GET")) {
						typ = AppSettings.REQUEST_GET;
					} else if (selection.startsWith("HEAD")) {
						typ = AppSettings.REQUEST_HEAD;
					}
					
					settings.updateSetting(context, "request_type", "" + typ);
					
					Toast.makeText(parent.getContext(), "HTTP Request Type saved", Toast.LENGTH_SHORT).show();					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
        
        // The retry count is the spinner position itself with a default of 1, so position 0 stores
        // 0 and position 3 stores 3.
        int retries = settings.getSettingAsInt("retries", 1);
        
        retryDropdown.setSelection(retries);
        retryDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos != settings.getSettingAsInt("retries", 1)) {
										
					settings.updateSetting(context, "retries", "" + pos);
					
					Toast.makeText(parent.getContext(), "Number of retries saved", Toast.LENGTH_SHORT).show();					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});

        timeoutDropdown.setSelection(settings.getTimeoutResourceIndex());
        timeoutDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos != settings.getTimeoutResourceIndex()) {

					// Parsed like the interval: the first word of "30 sec" would give 30, and a
					// non-numeric first word falls back to 20.
					String[] tokens = parent.getItemAtPosition(pos).toString().split(" ");

					int new_timeout = 20;
	
					try {
						new_timeout = Integer.parseInt(tokens[0]);
						
					} catch (NumberFormatException e) {
					}

					settings.updateSetting(context, "request_timeout", "" + new_timeout);
					
					Toast.makeText(parent.getContext(), "Request Timeout saved", Toast.LENGTH_SHORT).show();
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
                
        final CheckBox lights_button = (CheckBox) findViewById(com.beldalio.lite.R.id.check_lights);

        // Each checkbox is checked when its stored value is above 0, and a click writes "1" or "0"
        // from the box's new state.
        lights_button.setChecked(settings.getSettingAsInt("alert_lights") > 0);
        
        lights_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				settings.updateSetting(context, "alert_lights", lights_button.isChecked() ? "1" : "0");
				Toast.makeText(context, "Notification update saved", Toast.LENGTH_SHORT).show();
				
			}
		});

        final CheckBox buzz_button = (CheckBox) findViewById(com.beldalio.lite.R.id.check_buzz);
        buzz_button.setChecked(settings.getSettingAsInt("alert_vibrate") > 0);
        
        buzz_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				settings.updateSetting(context, "alert_vibrate", buzz_button.isChecked() ? "1" : "0");
				
				Toast.makeText(context, "Notification update saved", Toast.LENGTH_SHORT).show();
				
			}
		});

        final CheckBox sound_button = (CheckBox) findViewById(com.beldalio.lite.R.id.check_sound);
        sound_button.setChecked(settings.getSettingAsInt("alert_sound") > 0);
        
        sound_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				settings.updateSetting(context, "alert_sound", sound_button.isChecked() ? "1" : "0");
				Toast.makeText(context, "Notification update saved", Toast.LENGTH_SHORT).show();
				
			}
		});
        
        final CheckBox auto_clear = (CheckBox) findViewById(com.beldalio.lite.R.id.check_auto_clear);
        
        // Uses an explicit default of 0, so the box starts unchecked when nothing has been saved.
        auto_clear.setChecked(settings.getSettingAsInt("clear_notification", 0) > 0);
        
        auto_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				settings.updateSetting(context, "clear_notification", auto_clear.isChecked() ? "1" : "0");
				Toast.makeText(context, "Notification update saved", Toast.LENGTH_SHORT).show();
				
			}
		});
      	
		setupBackButton(this, com.beldalio.lite.R.id.global_settings_back_header); 
	}

    /**
     * Cancels through the application context so the call is not tied to this activity; the toast
     * then confirms the change.
     */
    private void stopMonitor(String msg) {
		SiteMonitorService.cancelMonitoringService(getApplicationContext());
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Schedules the service with the given interval, which callers read from settings just after
     * saving it.
     */
    private void startMonitor(int interval, String msg) {
    	SiteMonitorService.setupMonitoringService(getApplicationContext(), interval);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Adds no items of its own and returns true after the superclass call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
