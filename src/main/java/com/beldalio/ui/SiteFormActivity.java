/*
 * Form to add a new site or edit an existing one; a "site_id" extra picks edit mode. onCreate
 * fills the fields when editing and offers URL completion from browser history, or sampleVals when
 * the history is empty. In add mode with any site already stored, it disables submit and shows an
 * upgrade dialog. Submit checks the fields, shortens long names and passes a Site to the verifyUrl
 * task. That task checks the URL and, only on HTTP 200, fetches the favicon, saves the site and
 * writes a first log entry.
 */
package com.beldalio.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldalio.dao.SiteDAO;
import com.beldalio.lite.R;
import com.beldalio.model.AppSettings;
import com.beldalio.model.Site;
import com.beldalio.model.SiteLog;
import com.beldalio.service.CallableSiteChecker;
import com.beldalio.service.CheckResult;
import com.beldalio.util.App;
import com.beldalio.util.DialogHelper;
import com.beldalio.util.HttpConnectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteFormActivity extends AbstractMaestroActivity {
	
	/**
	 * Longer names are cut to 45 characters plus "...", so a 60-character name becomes exactly 48.
	 */
	public static final int MAX_NAME_LEN = 48;
	
	/**
	 * Used as the dropdown entries only when the browser history gives no URLs.
	 */
	public static final String[] sampleVals = {    
		"http://www.glamour.com", "http://www.self.com"    
	};
		  	
	/**
	 * True only when site_id finds a stored site; the submit path decides by editSiteId instead.
	 */
	boolean is_edit = false;
	
	/**
	 * Created in verifyUrl.onPreExecute and dismissed in onPostExecute; onConfigurationChanged
	 * reads it only for logging.
	 */
	private ProgressDialog pDialog = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);				
		App.Log_i("Inside onCreate");
        setContentView(R.layout.site_form);
        orientBackground(findViewById(R.id.layout_site_form));
 
        trackPageView("/siteFormActivity");
        
        Site site = null;		
		Intent origIntent = this.getIntent();
		String site_id;
		Bundle extras = origIntent.getExtras();
		Button submitButton = (Button) findViewById(R.id.submit_button);
		
		// Extras are null when the screen opens without any, which means add mode.
		if (extras!=null) {
			site_id = extras.getString("site_id");	
		} else {
			site_id = null;
		}		
		
		SiteDAO sdao =  SiteDAO.getInstance(getApplicationContext());
		
        if (site_id!=null) {        	
			// An unknown id shows a toast but keeps the form open, and editSiteId still holds that
			// id for submit.
			site = sdao.getSite(Integer.parseInt(site_id));
			if (site==null) {
				Toast.makeText(getApplicationContext(), 
					"Error retrieving site: not found.", Toast.LENGTH_LONG)
						.show();
			} else {
				is_edit = true;
			}
			
		} else {
			// the lite version only allows a single site to be added
			if (sdao.getSiteList().size() > 0) {
				trackPageView("/siteFormActivity/upgrade_notice");
				
				// With submit disabled nothing on this form can be saved; the dialog's second
				// button opens a market search.
				submitButton.setEnabled(false);
				String msg = App.getUpgradeMessage();
				AlertDialog alert = DialogHelper.generalHtmlMessageDialog(
							this, "Changes will not be saved", msg);
				alert.setButton2("Upgrade Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						trackEvent("site_form", "upgrade_now", null, 1);
						try {
				            Intent intent = new Intent(Intent.ACTION_VIEW);
				            intent.setData(Uri.parse(
				            "market://search?q=pname:com.beldalio")); 
				            startActivity(intent);		   
						} catch (ActivityNotFoundException anf) {
							AlertDialog alert = DialogHelper.generalMessageDialog(
									SiteFormActivity.this, 
									"Market App not found on this device." 
									+ "  Please install manually.");
							alert.show();
						}
						
					}
				});
				alert.show();
			}
		}
        
        setupBackButton(this, R.id.site_form_back_header);
        // A final copy so the anonymous listeners below can read the id.
        final String editSiteId = site_id;
        
        final EditText siteName = (EditText) findViewById(R.id.name);
        final AutoCompleteTextView url = (AutoCompleteTextView) 
        		findViewById(R.id.site_form_url);
        
    	Cursor cursor =  Browser.getAllVisitedUrls(this.getContentResolver());
    	// The activity manages the cursor's lifecycle from here on.
    	startManagingCursor(cursor);
    	List<String> autoCompleteEntries = new ArrayList<String>();
    	
    	// moveToFirst is false on an empty cursor, which leaves the list empty and selects
    	// sampleVals.
    	if (cursor.moveToFirst()) {
    	    do {
    	        autoCompleteEntries.add(cursor.getString(
    	        		cursor.getColumnIndex("url")));                            
    	    }	    	    
    	    while (cursor.moveToNext());
    	}
    	
    	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, R.layout.site_form_dropdown_item,         
				autoCompleteEntries.isEmpty() ? sampleVals : autoCompleteEntries.toArray(new String[0])
				);
	                
    	url.setAdapter(adapter);
    	
    	if (site != null) {    		
    		siteName.setText(site.getName());
    		url.setText(site.getUrl());    		
    	}
        
       
        url.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				String val = url.getText().toString();
				int len = val.length();
				if (hasFocus) {					
					if (len==0) {
						url.setText("http://");
						// move cursor past the prefix
						url.setSelection(7);
					}
				} 
				
				// only http prefix exists, even if blank, ditch it
				else {					
					if (val.trim().endsWith("http://") 
						|| val.trim().length() < 7) {
						url.setText("");						
					}
				}	
			}
		});
        
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Any id passed in makes this an update, even when the lookup above failed.
            	boolean is_update = false;
            	if (editSiteId!=null) {            		
            		is_update = true;
            	}
            	
            	String validationMsg = null;
            	
            	String name = siteName.getText().toString().trim();
            	String surl = url.getText().toString().trim();
            	// The name is checked first, so only one message is shown at a time.
            	if (name.length() < 1)  
            		validationMsg = "Site Name must not be empty";
            	else if (surl.length() < 1)
            		validationMsg = "Must enter a URL";
            	
            	if (validationMsg!=null) {
            		AlertDialog alert = DialogHelper
    						.generalMessageDialog(SiteFormActivity.this, 
    								validationMsg);
    		    	alert.show();
            		
                } else {
                	if (name.length() > MAX_NAME_LEN) {
                		name = name.substring(0, MAX_NAME_LEN - 3) 
                				+ "...";
                	}
                	
            		
                	// An id of -1 marks a new site; verifyUrl treats any id above 0 as an update.
                	Site site = new Site(-1, name, surl);   
                	if (is_update) site.setId(Long.parseLong(editSiteId));
                	
                	trackPageView("/siteFormActivity/save_changes");
                	
                	// The progress dialog from onPreExecute cannot be cancelled, so it blocks
                	// further taps until the check ends.
                	new verifyUrl().execute(site);		
                	                	
                }		
            }
        });		        
	}	
    
	
	@Override
	public void onResume() {
		super.onResume();
		
		SiteDAO sdao = SiteDAO.getInstance(getApplicationContext());
		int site_num = 0; 
				
		if (site_num > 0) {
			String msg = "no can do";
			AlertDialog alert = DialogHelper.generalMessageDialog(
							this, msg);
			alert.show();
			finish();
		}
	}
	
	 /**
	  * Applies orientBackground again for the new orientation, then logs whether the progress
	  * dialog is showing.
	  */
	 @Override public void onConfigurationChanged(Configuration newConfig){         
         App.Log_i("Inside onConfigurationChangedEvent, dialog showing is " +
        		 (pDialog!=null && pDialog.isShowing()));
        
         orientBackground(findViewById(R.id.layout_site_form));
         super.onConfigurationChanged(newConfig);    
	 }  
	 
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class verifyUrl extends 
		AsyncTask<Object, Void, Object> {
		
		/**
		 * Key for the error text when the check throws; onPostExecute looks for it first.
		 */
		private static final String CALL_EXCEPTION = "call_exception";

		@Override
		protected void onPreExecute() {				
			// show progress dialog
			pDialog = ProgressDialog.show(
					SiteFormActivity.this, "", 
					"Verifying site info", true, false);	
		}	
		
		@Override
		protected Object doInBackground(Object... params) {
		
			Site site = (Site) params[0];			
			
			SiteDAO sdao =  SiteDAO.getInstance(getApplicationContext());
			Map<String, Object> verifyResult = 
					new HashMap<String, Object>();
			boolean is_update = false;
			if (site.getId() > 0) is_update = true;			
		
			CheckResult checkResult;
						
			try {
 				// The check runs synchronously on this background thread through call(); any
 				// exception returns only an error message, and nothing is saved.
 				CallableSiteChecker siteChecker = new CallableSiteChecker(
 						site.getId(), site.getName(), site.getUrl(), AppSettings.REQUEST_GET,
 						getApplicationContext(), 0, 10);
				checkResult = siteChecker.call();
			} catch (Exception e) {
				verifyResult.put(CALL_EXCEPTION, 
						"Exception while connecting to Site: "+ 
						e.getMessage());							
				return verifyResult;
			}
			
			
			
			verifyResult.put("check_result", checkResult);
			
			// Only a 200 result saves the site; a null favicon is stored as it is.
			if (checkResult!=null && checkResult.getStatusCode()==200) {
				byte[] favicon = 
							HttpConnectionHelper.getRawFavicon(site.getUrl());
				App.Log_i("favicon is " 
						+ ((favicon==null) ? "null" : " NOT null"));
				site.setFavicon(favicon);
												
				// onPostExecute treats a returned id above 0 as a successful save.
				long new_site_id = 
						sdao.createOrUpdateSite(site);  		
				
        		verifyResult.put("site", site);
        		verifyResult.put("saved_site", ""+new_site_id);            
       		
                // The first log entry records response time 0 and the phrase "OK", not the
                // measured values.
                checkResult.setResponseTime(0);        
                checkResult.setStatusPhrase("OK");
                
        		SiteLog slog = SiteLog.createSiteLog(checkResult);
        
        		// New sites take the id returned by createOrUpdateSite; updates leave the log's
        		// site id as createSiteLog set it.
        		if (!is_update) {
        			slog.setSiteId(new_site_id);
        		}
        		sdao.insertLog(slog);
				
				
			} 
			
									
			// For a result other than 200, the map holds only check_result.
			return verifyResult;
		}	
		
		@Override
	    protected void onPostExecute(Object result) {	 					
			Map<String, Object> map = 
					(Map<String, Object>) result;
			// The dialog is closed before the outcome is handled, so it goes away on every path.
			pDialog.dismiss();
			
			String error = (String) map.get(CALL_EXCEPTION);
			if (error!=null) {
				Toast.makeText(SiteFormActivity.this, error,
						Toast.LENGTH_LONG).show();
			} else {			
		    	CheckResult checkResult = 
		    			(CheckResult) map.get("check_result");
				// An error status keeps the form open so the user can correct the URL.
				if (checkResult.getStatusCode()!=200) {
					trackEvent("site_form", "save_error", 
							  checkResult.getStatusPhrase(), 1);
					AlertDialog alert = DialogHelper
							.generalMessageDialog(SiteFormActivity.this, 
									"Error connecting to Site: " 
									+ checkResult.getStatusPhrase());
			    	alert.show();
					
				} else {					
					// A saved_site that cannot be parsed stays -1 and shows "Error saving site";
					// "12" shows success. The form closes in both cases.
					String sSavedSite = (String) map.get("saved_site"); 
					long new_site_id = -1;
					try {
						new_site_id = Long.parseLong(sSavedSite);
					} catch (NumberFormatException npe) {}
					Toast.makeText(SiteFormActivity.this, 
							(new_site_id > 0) 
									? "Site saved successfully" 
									: "Error saving site", 
								Toast.LENGTH_SHORT).show();
	                finish();	
				}
			}
		}
	}
	

}
