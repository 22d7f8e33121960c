/*
 * Shows every configured site as a list row with an uptime meter, favicon, average uptime and a
 * summary of its latest check, built from SiteDAO data by getSiteRows. The rows live in glist,
 * which the adapter holds; updateListView refills that same list after resume, configuration
 * changes and manual checks. Row clicks and the context menu open the details or edit screens or
 * delete a site, while the nav bar and options menu add sites, open settings, clear data or run an
 * immediate check. The manual check runs in checkSites, which shows a blocking progress dialog in
 * pDialog and reports failing sites when it finishes.
 */
package com.beldalio.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.AppSettings;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.service.CheckResult;
import com.beldalio.service.SiteCheckExecutor;
import com.beldalio.util.App;
import com.beldalio.util.DialogHelper;
import com.beldalio.util.MyViewBinder;
import com.beldalio.util.SiteListAdapter;
import com.beldalio.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteListActivity extends AbstractMaestroActivity
{
    protected ListView lv;
    SiteListAdapter adapter;
    /**
     * Row maps backing the adapter; updateListView changes this list in place because the adapter
     * keeps a reference to this same instance.
     */
    List<Map<String, Object>> glist;
    LinearLayout add_site = null;
    LinearLayout global_settings = null;
    LinearLayout check_now = null;
	/**
	 * Context menu ids (1 to 3) and options menu ids (10 to 12) are distinct, so each handler's
	 * switch matches only its own items.
	 */
	public static final int DELETE_SITE = 1;
    public static final int EDIT_SITE = 2;
    public static final int SITE_DETAILS = 3;
    public static final int DO_CHECK_NOW = 10;
    public static final int SHOW_ABOUT = 11;
    public static final int DELETE_ALL_DATA = 12;
    SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss MM-dd-yyyy");
    private Object lockObject = new Object();
    /**
     * Set in onPause so onResume reloads rows only when coming back to the screen, since onCreate
     * has already loaded them on first start.
     */
    boolean wasPaused = false;
    /**
     * Shared by checkSites, which shows and dismisses it, and onConfigurationChanged, which checks
     * whether a manual check is still running.
     */
    private ProgressDialog pDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        App.Log_i("Inside onCreate");
        setContentView(R.layout.site_list);
    	orientBackground(findViewById(R.id.layout_site_list));
        
        // track this ga
        trackPageView("/siteListActivity");
        
        glist = getSiteRows();
        // Each key is bound to the view id at the same index in the id array below, so the two
        // arrays must stay the same length and order.
        String from [] = {"site_id", "name","url","icon", 
        		"bitmap", "last_check","site_list_avg"};
        lv = (ListView) findViewById(R.id.site_list);
        adapter = new SiteListAdapter(
                getApplicationContext(), 
                glist, 
                R.layout.site_list_item,
        		from,
        		new int[]{R.id.site_id, R.id.site_name,R.id.site_url, R.id.icon, R.id.bitmap, R.id.last_check,R.id.site_list_avg});
            		adapter.setViewBinder(new MyViewBinder());
            lv.setAdapter(adapter);
            
        lv.setTextFilterEnabled(true);
        
        lv.setOnItemClickListener(
	    	new AdapterView.OnItemClickListener(){
            
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The cast to String holds because getSiteRows stores site_id as a String.
                    String site_id = (String) ((Map) lv.getItemAtPosition(position)).get("site_id");
                    Intent intent = new Intent (SiteListActivity.this, SiteDetailsActivity.class);
                    intent.putExtra( "site_id", site_id );
                    startActivity(intent);
				}});
	    
	    lv.setOnCreateContextMenuListener(
	        	new View.OnCreateContextMenuListener(){  
	        		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	        		{
	        			menu.setHeaderTitle("ContextMenu");
	        			menu.add(0, SITE_DETAILS, 0, "Site Details");
	        			menu.add(0, EDIT_SITE, 0, "Edit Site");
	        			menu.add(0, DELETE_SITE, 0, "Delete Site");
	        		}
	        	}   
	        );
	    add_site = (LinearLayout)findViewById(R.id.nav_add_site);
	    add_site.setOnClickListener(
	            new View.OnClickListener(){
	                public void onClick(View v) { 
	                	Intent i = new Intent (SiteListActivity.this, com.beldalio.ui.SiteFormActivity.class);
	            		startActivity(i);
	                }
	            }
	    );
	    
	    global_settings = (LinearLayout)findViewById(R.id.nav_global_settings);
	    global_settings.setOnClickListener(
	            new View.OnClickListener(){
	                public void onClick(View v) { 
	                	Intent i = new Intent (SiteListActivity.this, com.beldalio.ui.GlobalSettingsActivity.class);
	            		startActivity(i);
	                }
	            }
	    );
	    
	    check_now = (LinearLayout)findViewById(R.id.nav_check_now);
	    check_now.setOnClickListener(
	            new View.OnClickListener(){
	                public void onClick(View v) { 
	                	doCheckNow();
	                }
	            }
	    );
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// While the check dialog is up the refresh is skipped, because onPostExecute reloads the
		// list once the check ends.
		boolean dialog_showing = pDialog!=null && pDialog.isShowing();
		App.Log_i("Inside onConfigurationChangedEvent, dialog showing is " + dialog_showing);
		// update list view only if we're not in check now!!
		if (!dialog_showing)
			updateListView();
		orientBackground(findViewById(R.id.layout_site_list));
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    protected void onResume() {
    	if (wasPaused)
        	updateListView();
        wasPaused=false;
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	wasPaused=true;
    	super.onPause();
    }
    
    public void updateListView()
    {
    	// Clear and addAll keep the adapter's list reference valid, and notifyDataSetChanged
    	// redraws the rows.
    	glist.clear();
    	glist.addAll(getSiteRows());
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Builds one map per site from the DAO, holding the keys bound in onCreate; the bitmap value
     * is either a drawable id or a decoded favicon Bitmap.
     */
    private List<Map<String, Object>> getSiteRows()
    {
    	List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();
    	
		SiteDAO sdao = SiteDAO.getInstance(getApplicationContext());
   		List<Site> sites = sdao.getSiteList();
		
		for (Site s: sites)
		{
		    Map<String, Object> map = new HashMap<String, Object>();						
		    int icon = R.drawable.default_web;
		    
		    // on the site list screen, just do avgerage uptime....
		    String str_uptime = sdao.getAvgGoodLogsForSite(s.getId());
		    
		    // select the meter level from total uptime numbers
		    double n_uptime = Double.parseDouble(str_uptime);
		    int meter_icon;
		    // Thresholds are strict: 95 gives the full meter, exactly 60 falls to the 50 meter,
		    // and 20 or below gives the empty meter.
		    if (n_uptime > 90.0)
		    	meter_icon = R.drawable.meter_small100;
		    else if (n_uptime > 60.0)
		    	meter_icon = R.drawable.meter_small75;
		    else if (n_uptime > 40.0)
		    	meter_icon = R.drawable.meter_small50;
		    else if (n_uptime > 20.0)
		    	meter_icon = R.drawable.meter_small25;
		    else
		    	meter_icon = R.drawable.meter_small0;
		    
		    // get last check
	        SiteLog slog = sdao.getLastLogForSite(s.getId());
	        // Stays empty when the site has no log yet, so the last_check cell shows nothing.
	        StringBuffer last_msg = new StringBuffer();
	        if (slog!= null)
	        {
	        	last_msg.append(slog.getEntry() + "");
	        	
	           	// The HTTP code is added only when positive, giving text like "entry - 404
	           	// (elapsed ago)".
	           	if (slog.getHttpCode() > 0)
	           		last_msg.append(" - " + slog.getHttpCode() );
	           	
	            String elapsedTime = TimeHelper.parseDuration(slog.getTimeStamp(), new Date());
	        	last_msg.append(" (" + elapsedTime + " ago)");
	        }

		    map.put ("last_check", last_msg.toString());
		    map.put ("site_id", s.getId()+"");
		    map.put ("site_list_avg", ""+str_uptime + "%");
		    map.put ("name",s.getName());
		    map.put ("url",s.getUrl());
		    map.put("icon", meter_icon);
		    // Default drawable id, replaced below only when the stored favicon decodes.
		    map.put("bitmap", icon);
		    
		    if (s.getFavicon()!=null)
		    {
		    	App.Log_i("Using saved favicon = woo hoo");
		    	// decodeByteArray returns null for bytes it cannot decode, and in that case the
		    	// default icon is kept.
		    	Bitmap bm = BitmapFactory.decodeByteArray(s.getFavicon(), 0, s.getFavicon().length);
		    	if (bm!=null)
		    		map.put("bitmap", bm);
		    }
		    
		    retList.add(map);
		    App.Log_i("adding " + s.getName() + ", id: " + s.getId());
		}
		
		return retList;
    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem anItem)
    {
        AdapterView.AdapterContextMenuInfo menuInfo;
        menuInfo = (AdapterView.AdapterContextMenuInfo) anItem.getMenuInfo();
        // The row map is looked up from the position of the long-pressed item.
        Map entry = (Map)lv.getAdapter().getItem(menuInfo.position);
        
        switch (anItem.getItemId()) 
        {
    		case DELETE_SITE:
    			String site_id = (String)entry.get("site_id");
    			Context thisContext = getApplicationContext();
    			SiteDAO sdao = SiteDAO.getInstance(thisContext);
    			// site_id is parsed back to a long for the DAO lookup; a site deleted meanwhile
    			// yields null and a toast.
    			Site site = sdao.getSite(Long.parseLong(site_id));
    			if (site==null)
    			{
    				Toast.makeText(getApplicationContext(), "Error retrieving site: not found", Toast.LENGTH_LONG).show();
    			}
    			else
    			{
	        		AlertDialog alert = DialogHelper.deleteSiteDialog(this, site,null,false);
	        		alert.show();
    			}
        		
        		break;
        		
    		case EDIT_SITE:
        		Intent intent = new Intent(SiteListActivity.this, SiteFormActivity.class);
        		intent.putExtra("site_id", (String)entry.get("site_id"));
        		startActivity(intent);
        		break;
        		
    		case SITE_DETAILS:
    			Intent intent2 = new Intent(SiteListActivity.this, SiteDetailsActivity.class);
    			intent2.putExtra("site_id", (String)entry.get("site_id"));
        		startActivity(intent2);
        		break;
        }
        // Returns true for every item, including ids not matched above.
        return true;    
    }  
 
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
    	
    	// These two items have the default id, so onOptionsItemSelected returns false for them and
    	// Android starts the attached intent.
    	menu.add("Add Site").setIntent(new Intent(this, SiteFormActivity.class));
    	menu.add("Settings").setIntent(new Intent(this, GlobalSettingsActivity.class));
    	menu.add (Menu.NONE, DO_CHECK_NOW, 0, "Check Now!");
    	menu.add (Menu.NONE, DELETE_ALL_DATA, 0, "Clear ALL data");
    	menu.add (Menu.NONE, SHOW_ABOUT, 0, "About");
    	
    	return true;
	}
    
    /**
     * Creates a new task on each call, because an AsyncTask instance can be executed only once.
     */
    private void doCheckNow()
    {
     	trackPageView("/siteListActivity/check_now");
    	   
     	// run long op here
    	checkSites task = new checkSites();
    	// Checks run off the UI thread; progress and results are handled in checkSites.
    	task.execute();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	AlertDialog dig;
    	AlertDialog delDig;
    	
        switch (item.getItemId()) 
        {
        	case DO_CHECK_NOW:
        		doCheckNow();
        		break;
        		
        	case DELETE_ALL_DATA:
        		trackPageView("/deleteAllData");
            	delDig = DialogHelper.deleteAllLogsDialog(this);
        		delDig.show();
        		break;
        		
        	case SHOW_ABOUT:
        		trackPageView("/aboutPage");
            	dig = DialogHelper.generalHtmlMessageDialog(this, "About " + App.getAppName(this), App.getAboutText(this));
        		dig.show();
        		break;
        	// Returning false lets the framework launch the intents set on the Add Site and
        	// Settings items.
        	default:
        		return false;
        }
        return true;
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * the result is either the list of check results or the exception thrown, and onPostExecute
     * tells the two apart with instanceof.
     */
    private class checkSites extends AsyncTask<Object, Object, Object>
    {
        protected void onPreExecute() {
        	// The arguments true, false make the dialog indeterminate and not cancelable, so the
        	// user waits until onPostExecute dismisses it.
        	pDialog = ProgressDialog.show(SiteListActivity.this, "", 
	                "Please wait while checking sites", 
	                true, false);
        }
              
        protected Object doInBackground(Object... params) {
        	List<CheckResult> crs = null;
        	try {
	    		Context thisContext = getApplicationContext();
	    		SiteDAO sdao = SiteDAO.getInstance(thisContext);
	    		AppSettings settings = AppSettings.loadSettings(thisContext);
	      		// If any step throws, the trace is printed and the exception is returned.
	      		crs = SiteCheckExecutor.getInstance(thisContext).checkTheSites(sdao.getSiteList(), settings, true);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        		// The exception is returned as the task result instead of being thrown, so
        		// onPostExecute can show its message.
        		return e;
        	}
        	return crs;
        }
              
        protected void onPostExecute(Object result) {
            pDialog.dismiss();
            StringBuffer buf;
            // An exception result leaves crs null so the cast to a list is only done on a real
            // list.
            List<CheckResult> crs = (result instanceof Exception) ? null : (List<CheckResult>) result;
            AlertDialog dig;
            
            if (result instanceof Exception) {
                dig = DialogHelper.generalMessageDialog(SiteListActivity.this,
                        "Error checking sites: " + ((Exception) result).getMessage());
            }
            else if (crs!=null && crs.size()>0) 
            {
            	// Each returned result is listed by name, comma separated with none after the
            	// last; three results A, B, C give "These sites have errors: A, B, C".
            	int crSize = (crs!=null) ? crs.size(): 0;
                buf = new StringBuffer("These sites have errors: ");
                
                int iter=0;
                for (CheckResult cr : crs)
                {
                	buf.append(cr.getSiteName());
                	if (++iter<crSize)
                		buf.append(", ");
                }
                dig = DialogHelper.generalMessageDialog(SiteListActivity.this, buf.toString());
            }
            else {
            	Context thisContext = getApplicationContext();
        		SiteDAO sdao = SiteDAO.getInstance(thisContext);
          		List<Site> sites = sdao.getSiteList();
            	
            	// An empty or null result is worded by site count: no sites gives the add-site
            	// hint, otherwise all sites are reported fine.
            	String s = (sites.size()==0) ? "No sites configured, click 'Add Site' to add one" : "All sites responding fine";
                dig = DialogHelper.generalMessageDialog(SiteListActivity.this, s);
            }

            dig.show();
            // Reloads the rows so the new check logs and uptime appear.
            updateListView();
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
}
