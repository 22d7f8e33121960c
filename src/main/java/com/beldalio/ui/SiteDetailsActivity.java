/*
 * Shows one site's details and its check log history, loading the site from the "site_id" extra
 * through SiteDAO. onCreate fills the header (name, URL, favicon, uptime meter) on the main thread
 * through updateDetailView. It also starts the loadLogs task, which builds the log list and its
 * summary labels off the main thread. onResume reloads both parts, but only after onPause has set
 * wasPaused, so coming back from the chart or edit screens shows current data. If the site id is
 * missing or unknown, badStateFinish closes the screen.
 */
package com.beldalio.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.util.App;
import com.beldalio.util.DialogHelper;
import com.beldalio.util.SiteLogAdapter;
import com.beldalio.util.TimeHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SiteDetailsActivity extends AbstractMaestroActivity {
	
	protected View lv_wrapper;
	protected ListView lv;
	/**
	 * Set by onPause and cleared at the end of onResume, so the first onResume after onCreate does
	 * not repeat the load onCreate just started.
	 */
	boolean wasPaused = false;
	/**
	 * Replaced by each loadLogs run on its background thread.
	 */
	List<SiteLog> loglist;
	protected SiteDAO sdao;
	/**
	 * Kept as the string extra and parsed to a number where it is used.
	 */
	String site_id;
	LinearLayout nav_charts;
	private ViewSwitcher switcher;	
	/**
	 * Shared by every loadLogs run to print each log time as month-day-year with a 24-hour clock.
	 */
	SimpleDateFormat dateFormat = 
			new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	
	/**
	 * Only DELETE_SITE and CLEAR_ALL_LOGS are matched in onOptionsItemSelected; the Edit Site and
	 * Settings items are added without ids and run through their attached intents.
	 */
	public static final int DELETE_SITE = Menu.FIRST;
	public static final int CLEAR_ALL_LOGS = Menu.FIRST + 1;
	public static final int EDIT_SITE = Menu.FIRST + 2;
	public static final int EDIT_SITE2 = Menu.FIRST + 3;
  
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);				
		App.Log_i("Inside onCreate");
		setContentView(R.layout.site_details);
		
		trackPageView("/siteDetailsActivity");		
		Site site = null;		
		Intent origIntent = this.getIntent();
		Bundle extras = origIntent.getExtras();		
		
		sdao =  SiteDAO.getInstance(getApplicationContext());
        
		// A null site_id skips the lookup and leaves site null, which closes the screen just
		// below.
		site_id = extras.getString("site_id");
		if (site_id!=null) {					
			site = sdao.getSite(Integer.parseInt(site_id));
		}		
		// After badStateFinish no views are wired, so the rest of the setup only runs for a site
		// that exists.
		if (site==null) {
			badStateFinish();
		} else {
			setupBackButton(this, R.id.site_details_back_header);
			nav_charts = (LinearLayout) findViewById(R.id.nav_charts);			
			nav_charts.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(SiteDetailsActivity.this,
						ChartActivity.class);
					// Copies this screen's extras, including site_id, so ChartActivity gets the
					// same site.
					i.putExtras(getIntent());
					startActivity(i);									
				}	
			});
						
			// child 0 shows the progress bar, child 1 the log list
			switcher = (ViewSwitcher) findViewById(R.id.log_switcher);
			// Inflated without a parent; the switcher becomes its parent through addView below.
			lv_wrapper = View.inflate(this, R.layout.log_list, null);			
			lv = (ListView) lv_wrapper.findViewById(R.id.log_list_view);
			View progress = View.inflate(this,
					R.layout.log_list_progressbar, null);
			// Order matters: progress must be child 0 and the list child 1, because loadLogs shows
			// child 0 first and then child 1.
			switcher.addView(progress);
			switcher.addView(lv_wrapper);
			
			// The header fills at once, while the log list and uptime labels arrive later from
			// loadLogs.
			updateDetailView(site);
			updateLogView(site);			
		}		
	}		
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {	
		super.onCreateOptionsMenu(menu);
		String sid = this.getIntent().getExtras().getString("site_id");
		
        menu.add(0, CLEAR_ALL_LOGS, 0, "Clear Data");
        // The site id goes into the intent so SiteFormActivity opens in edit mode for this site.
        menu.add("Edit Site").setIntent(
                new Intent(this, SiteFormActivity.class)
        		.putExtra("site_id", sid));
        menu.add(0, DELETE_SITE, 0, "Delete Site");
        menu.add("Settings").setIntent(
                new Intent(this, GlobalSettingsActivity.class));
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The site is read again on each selection, so a site removed in the meantime closes the
		// screen and no dialog opens.
		String sid = this.getIntent().getExtras().getString("site_id");
		SiteDAO sdao = SiteDAO.getInstance(getApplicationContext());
		Site site = sdao.getSite(Long.parseLong(sid));
		if (site==null) {
			badStateFinish();
		} else {		
			switch (item.getItemId()) {
				case DELETE_SITE: {
					AlertDialog alert = DialogHelper
							.deleteSiteDialog(this, site, null, true);
					alert.show();
					break;
				}
				case CLEAR_ALL_LOGS: {
					AlertDialog alert = DialogHelper
							.deleteLogsDialog(this, site, null, false);
					alert.show();				
					break;
				}
				
				// Returning false lets the framework handle the item, which for Edit Site and
				// Settings starts the intent set in onCreateOptionsMenu.
				default: {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Shows a long toast and finishes; callers skip their remaining work after this call.
	 */
	private void badStateFinish() {
		Toast.makeText(getApplicationContext(), 
			"Error retrieving site: not found", Toast.LENGTH_LONG)
				.show();
		finish();
	}
	
	/**
	 * Repeats the same two steps as onCreate and onResume for a site the caller already holds.
	 */
	public void refreshPage(Site site) {
		updateDetailView(site);
		updateLogView(site);				
	}	
	
	@Override
    protected void onResume() {
		App.Log_d("SLA onResume");
		// Only reloads after a pause, so the data is fetched again once the user comes back to
		// this screen.
		if (wasPaused) {
			Site site = sdao.getSite(Long.parseLong(site_id));
			if (site==null) {
				badStateFinish();
			} else {				
				updateDetailView(site);
				updateLogView(site);
			}			
		}
		wasPaused = false;
    	super.onResume();    	
	}
    
    @Override
    protected void onPause() {      
    	wasPaused = true;      
        super.onPause();
    }	
	
	private void updateLogView(Site site) {
		new loadLogs().execute(site);			
	}
	
	/**
	 * Name, URL and favicon come from the Site; the uptime meter comes from a separate DAO
	 * average.
	 */
	private void updateDetailView(Site site) {
		TextView siteName = (TextView) findViewById(R.id.details_sitename_label);
		siteName.setText(site.getName());
		TextView siteUrl = (TextView) findViewById(R.id.details_siteurl_label);
		siteUrl.setText(site.getUrl());
		
		// Without a favicon the icon keeps whatever the layout sets.
		if (site.getFavicon()!=null) {
			Bitmap bm = BitmapFactory.decodeByteArray(
					site.getFavicon(), 0, site.getFavicon().length);		
			ImageView icon = (ImageView) findViewById(R.id.details_site_bitmap);
			icon.setImageBitmap(bm);			
		}
		String str_uptime = sdao.getAvgGoodLogsForSite(site.getId());		
		double n_uptime = Double.parseDouble(str_uptime);
		int meter_icon;
		// The thresholds are strict, so 75.0 gives meter_big75, exactly 90.0 also gives
		// meter_big75, and 20.0 gives meter_big0.
		if (n_uptime > 90d) {
			meter_icon = R.drawable.meter_big100;
		} else if (n_uptime > 60d) {
			meter_icon = R.drawable.meter_big75;
		} else if (n_uptime > 40d) {
			meter_icon = R.drawable.meter_big50;
		} else if (n_uptime > 20d) {
			meter_icon = R.drawable.meter_big25;
		} else {
			meter_icon = R.drawable.meter_big0;
		}
		ImageView meter_icon_view = (ImageView) findViewById(R.id.details_site_meter);
		meter_icon_view.setImageResource(meter_icon);
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	/**
	 * onPreExecute shows the progress child, doInBackground reads the logs and builds the adapter
	 * and totals, and onPostExecute applies them on the main thread.
	 */
	private class loadLogs extends 
		AsyncTask<Object, Void, Object> {
		
		@Override
	    protected void onPreExecute() {	    		    	
	    	switcher.setDisplayedChild(0);
	    }		
		
		@Override
		protected Object doInBackground(Object... params) {	
			Site site = (Site) params[0];
			
			Map<String, Object> taskResult = new HashMap<String, Object>();
		    
			loglist = sdao.getLogList(site.getId());
        
	        List<Map<String, Object>> adaptList = new ArrayList<Map<String, Object>>();
	        
            // Counts add up getLogCount, not rows, because one SiteLog row can stand for several
            // repeated results.
            int total_count = 0, good_count = 0;
	        for (SiteLog sl : loglist) {
	        	// Example: entry "OK", code 200 and count 3 becomes "OK - 200 (3 times over
	        	// <duration>)", where the duration runs from the first to the last time stamp.
	        	StringBuffer entry = new StringBuffer("" + sl.getEntry());
	        	if (sl.getHttpCode()>0) {
	        		entry.append(" - " + sl.getHttpCode());
	        	}
	        	if (sl.getLogCount() > 1) {
	        		String duration = TimeHelper
	        				.parseDuration(sl.getTimeStampFirst(), sl.getTimeStamp());
	        		entry.append(" (" 
	        			+ sl.getLogCount() 
	        			+ " times over " + duration + ")");
	        	}
	        	
	        	Map<String, Object> map = new HashMap<String, Object>();
	        	map.put("timestamp", dateFormat.format(sl.getTimeStamp()) +
	        			" (" + TimeHelper.parseDuration(sl.getTimeStamp(), 
	        					new Date()) + " ago)");
	        	map.put("entry", entry.toString());
	        	// Any code other than exactly 200 gets the red icon; the same test decides
	        	// good_count.
	        	int icon = R.drawable.red_check2_48;
	        	if (sl.getHttpCode()==200) icon = R.drawable.green_check2_48;
	        	map.put("bicon", icon);
	        	adaptList.add(map);
	        	total_count += sl.getLogCount();
	        	
	        	if (sl.getHttpCode()==200) 
	        		good_count += sl.getLogCount();
	        }
	        
	        String[] from = {"timestamp", "entry", "bicon"};	          
	        // Keys in from map by position to the view ids: timestamp to R.id.timestamp, entry to
	        // status_line and bicon to bitmap_status.
	        SimpleAdapter adapter = new SiteLogAdapter(
	        		getApplicationContext(), adaptList,
	        		R.layout.log_list_item , from,
	        			new int[] { R.id.timestamp, 
	        				R.id.status_line, R.id.bitmap_status });
	        
	       // With no logs the label stays "00.0", and the division is never reached.
	       String good_avg = "00.0";
	       if (total_count > 0) {
	    	   // Example: 3 good of 4 gives 75.0, which "##.#" prints as "75"; 2 of 3 gives 66.67,
	    	   // printed as "66.7". Locale.ENGLISH keeps '.' as the decimal separator.
	    	   double avg = ((double) good_count/ (double) total_count) * 100.0;
	    	   DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
	    	   df.applyPattern("##.#");
	    	   good_avg = df.format(avg);
	       }
	        
			// Counts are stored as strings in one map, because the task's result type is Object;
			// onPostExecute casts them back.
			taskResult.put("adapter", adapter);
			taskResult.put("total_count", "" + total_count);
			taskResult.put("good_avg", "" + good_avg);
			taskResult.put("avg_response_time", sdao
					.getAvgResponseTimeForSite(site.getId()));
			return taskResult;
		}
		
		
		@Override
	    protected void onPostExecute(Object result) {						
			// The cast matches the map built in doInBackground.
			Map<String, Object> taskResult = (Map<String, Object>) result;
			TextView labelSite = (TextView) 
					findViewById(R.id.sitedetails_uptime);
			TextView respTime = (TextView) 
					findViewById(R.id.sitedetails_avg_resp_time);
			TextView labelHistory = (TextView) 
					findViewById(R.id.history_header);
			
			// The labels start with a space to separate them from the text placed before them in
			// the layout.
			StringBuffer label = new StringBuffer(" ");
			label.append(taskResult.get("good_avg") + "%");
			labelSite.setText(label.toString());
			
			StringBuffer label_resp  = new StringBuffer(" ");
			label_resp.append(taskResult.get("avg_response_time") + " (s)");
			respTime.setText(label_resp.toString());			
			
			StringBuffer hist = new StringBuffer("History");
			hist.append(" - " + taskResult.get("total_count") + " entries");
			labelHistory.setText(hist.toString());
			
			SimpleAdapter sa = (SimpleAdapter) taskResult.get("adapter");		
			lv.setAdapter(sa);
			// Moves from the progress child 0 set in onPreExecute to the list child 1, also when
			// another load started meanwhile.
			switcher.setDisplayedChild(1);			
	    }
	}
	
}
