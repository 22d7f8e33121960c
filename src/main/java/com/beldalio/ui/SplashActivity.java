/*
 * Shows a full-screen splash with a loading toast, then on a background thread waits about one
 * second, loads the saved settings and, if monitoring is enabled, schedules SiteMonitorService at
 * the configured interval. It then opens SiteListActivity and finishes itself.
 */
package com.beldalio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.beldalio.lite.R;
import com.beldalio.model.AppSettings;
import com.beldalio.service.SiteMonitorService;
import com.beldalio.util.App;

/**
 * Sets the splash screen
 *
 */
public class SplashActivity extends Activity {
	public static final String TAG = "Site Details";
	public static final int DELETE_SITE = 1; 	
	public static final int CLEAR_ALL_LOGS = 2;	
	public static final int EDIT_SITE = 3;	
    
	@Override
    public void onCreate(Bundle savedInstanceState)  
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen);
        Toast.makeText(this, "Loading " + App.getAppName(this), Toast.LENGTH_SHORT).show();
        
        // Work runs off the UI thread so the one-second wait does not block the splash from
        // drawing.
        new Thread() {
            public void run() {
                try {
                	// An interrupted sleep is ignored and the thread continues with setup.
                	sleep(1000);
                } catch (Exception e) {
                }
                // start the monitoring service
                App.Log_i("starting service from splash...");
                
    			Context thisContext = getApplicationContext();
    			AppSettings settings = AppSettings.loadSettings(thisContext);
    			App.Log_i("monitoring service Enabled: " + settings.isMonitoringEnabled());
    			// schedule checks at the configured interval
    			if (settings.isMonitoringEnabled())
    				SiteMonitorService.setupMonitoringService(getApplicationContext(), settings.getMonitoringInterval());
                    
                Intent i = new Intent (SplashActivity.this, com.beldalio.ui.SiteListActivity.class);
                startActivity(i);
                // Finishing removes the splash from the back stack, so Back from the site list
                // does not return here.
                finish();
            }
        }
        .start();    
	} 
}
