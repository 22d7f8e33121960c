/*
 * Shows three daily charts for one site, each built by its own background task while a progress
 * view holds its place. onCreate turns the "site_id" extra into a Site through SiteDAO and
 * finishes with a toast if none is found; otherwise it fills three ViewSwitchers and calls
 * updateCharts. Each getChart task builds chart bytes from the site's report entries off the main
 * thread, then onPostExecute decodes them into the matching ImageView or writes an error into the
 * matching label. The refresh menu item deletes the site's chart files in two directories and
 * reruns updateCharts.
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.beldalio.dao.SiteDAO;
import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;
import com.beldalio.util.App;
import com.beldalio.util.ChartHelper;
import com.beldalio.util.DialogHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Activity for display the daily charts for a given site
 * </p>
 *
 */
public class ChartActivity extends AbstractMaestroActivity
 {
        public static final String sampleVals[] = { "http://www.glamour.com",
                "http://www.self.com" };
        public static final int MAX_NAME_LEN = 36;

        /**
         * Item ids given to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected,
         * so the two values must differ.
         */
        public static final int DO_REFRESH = 8;
        public static final int CHART_INFO = 9;
        
        boolean is_edit = false;

        private ViewSwitcher uptime_switcher = null;
    	private ViewSwitcher uptime_pct_switcher = null;
    	private ViewSwitcher resp_switcher = null;
    	protected View uptime_chart_wrapper;
    	protected View uptime_pct_chart_wrapper;
    	protected View resp_chart_wrapper;

    	/**
    	 * Stays null when the extra is missing or no site has that id; onCreate then finishes
    	 * before any switcher is set up, so updateCharts and doRefresh rely on this being set.
    	 */
    	protected Site asite = null;
    	protected SiteDAO sdao;
    	
    	protected String site_id;
    	
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                
        		// Must run before setContentView, since Android refuses window features once
        		// content has been added.
        		requestWindowFeature(Window.FEATURE_NO_TITLE);

                App.Log_i("Inside onCreate");
                
                setContentView(com.beldalio.lite.R.layout.chart);
                
        		// check for orientation of chart page
        		orientBackground(findViewById(com.beldalio.lite.R.id.layout_chart));
        		
        		trackPageView("/chartActivity");

                Intent orig_intent = getIntent();
                Bundle extras = orig_intent.getExtras();

                sdao = SiteDAO.getInstance(getApplicationContext());

                // The id arrives as a string and is parsed with Integer.parseInt, so a non-numeric
                // value throws NumberFormatException here rather than reaching badStateFinish.
                site_id = extras.getString("site_id");
                if (site_id != null)
                        asite = sdao.getSite(Integer.parseInt(site_id));
                
                if (asite == null) {
                        badStateFinish();
                } else {
                             
                        setupBackButton(this, com.beldalio.lite.R.id.chart_back_header); 

                		TextView title_text = (TextView) findViewById(com.beldalio.lite.R.id.chart_title_text);

                		if (title_text != null)
                			title_text.setText("Charts for " + asite.getName());
                		
                        // Each switcher gets the progress view as child 0 and the chart wrapper as
                        // child 1. updateCharts shows child 0 and onPostExecute shows child 1, so this
                        // add order must be kept.
                        uptime_switcher = (ViewSwitcher) findViewById(com.beldalio.lite.R.id.chart_uptime_switcher);
                        uptime_chart_wrapper = View.inflate(this, com.beldalio.lite.R.layout.chart_uptime_view, null);
                        
                        View progress1 = View.inflate(this, com.beldalio.lite.R.layout.log_list_progressbar, null);
                        
                        uptime_switcher.addView(progress1);
                        uptime_switcher.addView(uptime_chart_wrapper);
                        
                
                        uptime_pct_switcher = (ViewSwitcher) findViewById(com.beldalio.lite.R.id.chart_uptime_pct_switcher);
                        uptime_pct_chart_wrapper = View.inflate(this, com.beldalio.lite.R.layout.chart_uptime_pct_view, null);
                        
                        View progress3 = View.inflate(this, com.beldalio.lite.R.layout.log_list_progressbar, null);
                        
                        uptime_pct_switcher.addView(progress3);
                        uptime_pct_switcher.addView(uptime_pct_chart_wrapper);
                        
                        resp_switcher = (ViewSwitcher) findViewById(com.beldalio.lite.R.id.chart_avg_resp_switcher);
                        resp_chart_wrapper = View.inflate(this, com.beldalio.lite.R.layout.chart_avg_resp_view, null);
                        
                        View progress2 = View.inflate(this, com.beldalio.lite.R.layout.log_list_progressbar, null);                        
                        resp_switcher.addView(progress2);
                        resp_switcher.addView(resp_chart_wrapper);                        
                        
                        updateCharts();
                }

        }
        
        private void updateCharts() {
        	
        	// Shows each progress view before the tasks start, so after a refresh the old chart is
        	// hidden until its new result arrives.
        	uptime_switcher.setDisplayedChild(0);
        	uptime_pct_switcher.setDisplayedChild(0);
        	resp_switcher.setDisplayedChild(0);

        	// Three independent tasks run; each gets its positional arguments as site, switcher,
        	// image id, label id, in the order doInBackground casts them, so each result finds its
        	// own views.
        	new getChart().execute(asite, uptime_switcher,
        			new Integer (com.beldalio.lite.R.id.chart_uptime_image), 
        			new Integer (com.beldalio.lite.R.id.chart_uptime_label));
        	new getChart().execute(asite, uptime_pct_switcher,
        			new Integer (com.beldalio.lite.R.id.chart_uptime_pct_image), 
        			new Integer (com.beldalio.lite.R.id.chart_uptime_pct_label));
        	new getChart().execute(asite, resp_switcher,
        			new Integer (com.beldalio.lite.R.id.chart_avg_resp_image), 
        			new Integer (com.beldalio.lite.R.id.chart_avg_resp_label));
        }

        /**
         * A raw AsyncTask, so parameters and result are plain Objects: doInBackground casts its
         * inputs by position and packs its output into a map keyed by these constants for
         * onPostExecute.
         */
        private class getChart extends AsyncTask {
			private static final String CHART_IMAGE_BYTES_KEY = "chart_image_bytes";
			private static final String VIEW_SWITCHER_KEY = "view_switcher";
			private static final String IMAGE_ID_KEY = "image_id";
			private static final String LABEL_ID_KEY = "label_id";
			private static final String CALL_EXCEPTION = "call_exception";

			@Override
			protected Object doInBackground(Object... params) {
				Site site = (Site) params[0];
				ViewSwitcher vs = (ViewSwitcher) params[1];
				Integer image_id = (Integer) params[2];
				Integer label_id = (Integer) params[3];
        		
        		Map<String, Object> taskResult = new HashMap<String, Object>();

        		byte[] chart_image = null;
				
    	        List<ReportEntry> report_entries = sdao.getReportEntryList(site.getId());		
	
				// The image id picks which chart ChartHelper draws, so one task class serves all
				// three charts; a null result is stored as is and handled as the error branch
				// later.
				chart_image = ChartHelper.dailyChartByImageId(ChartActivity.this, site, report_entries, image_id);

        		App.Log_i("chart_image is " + ((chart_image == null) ? "null" : " NOT null"));
        		
				taskResult.put(CHART_IMAGE_BYTES_KEY, chart_image);
				taskResult.put(VIEW_SWITCHER_KEY, vs);
				taskResult.put(IMAGE_ID_KEY, image_id);
				taskResult.put(LABEL_ID_KEY, label_id);
        		
				return taskResult;
			}			
    	
        	@Override
			protected void onPostExecute(Object result) {
				// Runs on the main thread with the map built in doInBackground; a null byte array
				// is the only signal that the chart failed.
				Map<String, Object> map = (Map<String, Object>) result;				
				byte[] image = (byte[]) map.get(CHART_IMAGE_BYTES_KEY);
				Integer image_id = (Integer) map.get(IMAGE_ID_KEY);
				Integer label_id = (Integer) map.get(LABEL_ID_KEY);
				
				// The label is found by id in the activity layout; it is cleared on success so no
				// earlier error text stays under a chart that loaded.
				TextView labelSite = (TextView) findViewById(label_id);

				if (image != null) {
    				App.Log_i("image is NOT null, setting " + image_id);
    				// Decodes the whole array, offset 0 through image.length, into a Bitmap for
    				// the ImageView found by the same id the chart was built for.
    				Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);

    				labelSite.setText("");

    				ImageView chart_image = (ImageView) findViewById(image_id); 
    				chart_image.setImageBitmap(bm);
				} else {

					// IF null, show a small error message 
					if (labelSite != null)
						labelSite.setText("The chart for " + 
							ChartHelper.dailyChartNameByImageId(image_id) + " could not be loaded.  See 'Chart Info' " +
								"from the menu for more info");			
				}

	        	
	        	// Child 1 is shown in both branches, so the progress view is always replaced, even
	        	// when the chart failed, and a task that ends after a refresh does not flip it back.
	        	ViewSwitcher vs = (ViewSwitcher) map.get(VIEW_SWITCHER_KEY);

	        	if (vs != null)
	        		vs.setDisplayedChild(1);
        	}

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Returns true for the two items handled here; any other id falls to default and
                // returns false so the system can handle it.
                switch (item.getItemId()) {
    				case DO_REFRESH:
    					trackPageView("/chartActivity/refresh");
    					doRefresh();
    					    					
    					break;
    				case CHART_INFO:
    					trackPageView("/chartActivity/about");
    					// The dialog text comes from App.getChartAboutText, which the error label
    					// above points the user to.
    					AlertDialog dig = DialogHelper.generalHtmlMessageDialog(this, 
    							"About Charts", App.getChartAboutText(this));
    					
                        dig.show();
                        
                        break;
    					
                        default:
                                return false;
                }

                return true;
        }
        
        /**
         * Both chart directories are emptied for this site before updateCharts starts new tasks,
         * so those tasks cannot find the site's old files in either place.
         */
        private void doRefresh() {

        	// Clear the cache and reload the charts
        	ChartHelper.removeSiteCharts(new File(ChartHelper.EXTERNAL_DIR), asite);
        	ChartHelper.removeSiteCharts(getCacheDir(), asite);
        	
        	// Update the charts
        	updateCharts();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Adds both items after the superclass call; returning true lets the menu be
                // shown.
                super.onCreateOptionsMenu(menu);
                
                menu.add(0, DO_REFRESH, 0, "Refresh Charts");
                
                menu.add(0, CHART_INFO, 0, "Chart Info");

                return true;
        }
        

        /**
         * The toast uses the application context because this activity finishes right after
         * showing it.
         */
        private void badStateFinish() {
                Toast.makeText(getApplicationContext(),
                                "Error retrieving site: not found", Toast.LENGTH_LONG).show();
                finish();
        }
        
 }
