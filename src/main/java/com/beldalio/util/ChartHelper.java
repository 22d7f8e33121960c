package com.beldalio.util;

import android.content.Context;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.beldalio.lite.R;
import com.beldalio.model.ReportEntry;
import com.beldalio.model.Site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Uses Google Chart Rendering libraries.
 *
 */
public class ChartHelper {
	
	public static final int MAX_CHART_WIDTH = 600;
	/**
	 * The URL ends in "?" so the parameter string is appended directly. The chart_url system
	 * property points it at another renderer.
	 */
	private static String chart_url = System.getProperty("chart_url", "http://chart.apis.google.com/chart?");
	public static final String EXTERNAL_DIR = 
		Environment.getExternalStorageDirectory() + "/Android/data/com.beldalio.lite/files/";
	
	/**
	 * Create the Daily Uptime Raw Counts chart URL for the past 20 days.
	 * 
	 * @param List (of ReportEntry) report_entries - 20 entries, 1 for each day
	 * @param int max_width - restrict the max width used by Google.
	 * @return String - URL for the final constructed chart
	 */	
	private static String dailyUptimeChartURL(List<ReportEntry> report_entries, int max_width) {
		Calendar chart_date = Calendar.getInstance();
		String date_range = getDateRange(Calendar.getInstance());
		int max_y_axis = 100;
		StringBuffer data_good = new StringBuffer("");
		StringBuffer data_bad = new StringBuffer("");
		Map<String, ReportEntry> entries_map = createEntriesMap(report_entries);
		
		App.Log_d("back " + 20 + " days, chart start date: " + chart_date.getTime().toString());
		
		// Runs 20 times, walking back one day at a time from today. Each value is prepended, so
		// the finished list is oldest first and ends with today. A comma goes before every value
		// except the oldest (days_left 0), giving exactly 20 comma-separated values.
		for (int days_left = 20; days_left-- > 0; ) {
			/**
			 * Report data is accumulated into the 20 day daily buckets / counts.
			 * So when building chart, there will be 0 to 1 report entries for any given day
			 */
			String key = chart_date.get(Calendar.MONTH) + "_" + chart_date.get(Calendar.DAY_OF_MONTH);
			ReportEntry re = entries_map.get(key);
	
			int re_gct = re!=null ? re.getGoodCounts() : 0;
			int re_bct = re!=null ? re.getBadCounts() : 0;	
			// The axis top is the tallest stacked bar, never below 100. For example, 80 good plus
			// 45 bad raises it to 125.
			if ((re_gct + re_bct) > max_y_axis) max_y_axis = re_gct + re_bct;
			
			data_good.insert(0, re_gct);
			data_bad.insert(0, re_bct);
			if (days_left != 0) {
				data_good.insert(0, ",");
				data_bad.insert(0, ",");
			}
			chart_date.add(Calendar.DAY_OF_MONTH, -1);
		}		
		
		// The encoded "|" separates the good and bad series, which chco colours green and red in
		// the stacked bars.
		String data = data_good.toString() 
						+ URLEncoder.encode("|") 
						+ data_bad.toString();
		
		// The height is 67% of the width, truncated. For example, 570 gives 381.
		String size = "" + max_width + "x" + (int)((double)max_width * 0.67) ;
		
		String params = "chf=bg,s,000000&chxl=" + 
							URLEncoder.encode("1:" + date_range) +
							"&chxp=1,0,25,50,75,100" +
							"&chxs=0,C2BDDD," + getAxisFont(max_width) + ",0,lt,C2BDDD" +
								URLEncoder.encode("|") +
								"1,C2BDDD," + getAxisFont(max_width) + ",0,lt,C2BDDD" +
							"&chxtc=1,7" +
							"&chxt=y,x" +
							"&chbh=a" +
							"&chds=0," + max_y_axis +
							"&chxr=0,0," + max_y_axis +
							"&chs=" + size +
							"&chg=25,25" +
							"&cht=bvs" +
							"&chco=00D400,FF0000" +
							"&chd=t" + URLEncoder.encode(":") + data +
							"&chma=10,10,10,10" +
							"&chtt=" + URLEncoder.encode("Daily Uptime (Raw Counts)") +
							"&chts=FFFFFF," + getTitleFont(max_width) + "";
		
		String call = chart_url + params;
		App.Log_i("final call is: " + call);
		return call;		
	}
	
	/**
	 * Create the Daily Uptime Percentage chart URL for the past 20 days.
	 * 
	 * @param List (of ReportEntry) report_entries - 20 entries, 1 for each day
	 * @param int max_width - restrict the max width used by Google.
	 * @return String - URL for the final constructed chart
	 */	
	private static String dailyUptimePctChartURL(List<ReportEntry> report_entries, int max_width) {
		Calendar chart_date = Calendar.getInstance();
		String date_range = getDateRange(Calendar.getInstance());
		int max_y_axis = 100;
		StringBuffer data_good = new StringBuffer("");
		StringBuffer data_bad = new StringBuffer("");
		Map<String, ReportEntry> entries_map = createEntriesMap(report_entries);
					
		for (int days_left = 20; days_left-- > 0; ) {
			/**
			 * Report data is accumulated into the 20 day daily buckets / counts.
			 * So when building chart, there will be 0 to 1 report entries for any given day
			 */
			String key = chart_date.get(Calendar.MONTH) + "_" + chart_date.get(Calendar.DAY_OF_MONTH);
			ReportEntry re = entries_map.get(key);
			
			int re_gct = re!=null ? re.getGoodCounts() : 0;
			int re_bct = re!=null ? re.getBadCounts() : 0;			
			double good_count_pct = 0;
			int bad_count_pct = 0;
			
			if (re_gct > 0) {
				good_count_pct = ((double)re_gct / (double)(re_gct + re_bct)) * 100.0;
				// Bad is taken from the truncated good value, so the two always add up to 100. For
				// example, 2 good and 1 bad gives 66.67, stored as 66 good and 34 bad. A day with
				// no counts gives 0 and 0.
				bad_count_pct = 100 - (int)good_count_pct;
			} else {
				if (re_bct > 0)
					bad_count_pct = 100; 	
			}
			
			data_good.insert(0, (int)good_count_pct);
			data_bad.insert(0, bad_count_pct);
			if (days_left != 0) {
				data_good.insert(0, ",");
				data_bad.insert(0, ",");
			}
			chart_date.add(Calendar.DAY_OF_MONTH, -1);
		}	
		
		App.Log_d("data_good: " + data_good.toString());
		App.Log_d("data_bad: " + data_bad.toString());
		
		String data = data_good.toString() 
						+ URLEncoder.encode("|") 
						+ data_bad.toString();
		
		String size = "" + max_width + "x" + (int)((double)max_width * 0.67) ;
		
		String params = "chf=bg,s,000000&chxl=" + 
							URLEncoder.encode("1:" + date_range) +
							"&chxp=1,0,25,50,75,100" +
							"&chxs=0,C2BDDD," + getAxisFont(max_width) + ",0,lt,C2BDDD" +
								URLEncoder.encode("|") +
								"1,C2BDDD," + getAxisFont(max_width) + ",0,lt,C2BDDD" +
							"&chxtc=1,7" +
							"&chxt=y,x" +
							"&chbh=a" +
							"&chds=0," + max_y_axis +
							"&chxr=0,0," + max_y_axis +
							"&chs=" + size +
							"&chg=25,25" +
							"&cht=bvs" +
							"&chco=00D400,FF0000" +
							"&chd=t" + URLEncoder.encode(":") + data +
							"&chma=10,10,10,10" +
							"&chtt=" + URLEncoder.encode("Daily Uptime (Percentage)") +
							"&chts=FFFFFF," + getTitleFont(max_width) + "";
		
		String call = chart_url + params;		
		App.Log_i("final call is: " + call);
		return call;		
	}	
	
	/**
	 * Create the Daily Avg Resp Time chart URL for the past 20 days.
	 * 
	 * @param List (of ReportEntry) report_entries - 20 entries, 1 for each day
	 * @param int max_width - restrict the max width used by Google.
	 * @return String - URL for the final constructed chart
	 */	
	private static String dailyAvgRespTimeChartURL(List<ReportEntry> report_entries, int max_width) {
		Calendar chart_date = Calendar.getInstance();
		String date_range = getDateRange(Calendar.getInstance());
		int max_y_axis = 2;
		StringBuffer data = new StringBuffer("");
		Map<String, ReportEntry> entries_map = createEntriesMap(report_entries);
				
		for (int days_left = 20; days_left-- > 0; ) {
			/**
			 * Report data is accumulated into the 20 day daily buckets / counts.
			 * So when building chart, there will be 0 to 1 report entries for any given day
			 */
			String key = chart_date.get(Calendar.MONTH) + "_" + chart_date.get(Calendar.DAY_OF_MONTH);
			ReportEntry re = entries_map.get(key);
			
			long re_total_resp = re!=null ? re.getGoodAvgResponseTime() : 0;
			double resp_time = 			(double)re_total_resp / 1000.0; // convert to seconds;
		
			if (resp_time > 0) {
				if (resp_time >= max_y_axis) {
					// The axis top becomes the next whole second above the largest value and is at
					// least 2. For example, 2.4 s gives 3, and exactly 3.0 gives 4.
					max_y_axis = (int)resp_time + 1;
				}				
			}
						
			data.insert(0, "" + resp_time);
			if (days_left != 0) {
				data.insert(0, ",");
			}
			chart_date.add(Calendar.DAY_OF_MONTH, -1);
		}	
				
		// draw lines from 0, 0
		String url_data = "0,0" + URLEncoder.encode("|") + data.toString();
		
		String size = "" + max_width + "x" + (int)((double)max_width * 0.67) ;
		
		String params = "chf=bg,s,000000&chxl=" + 
							URLEncoder.encode("1:" + date_range) +
							"&chxp=1,0,25,50,75,100" +
							"&chxs=0,C2BDDD," + getAxisFont(max_width) + ",0,lt,C2BDDD" +
								URLEncoder.encode("|") +
								"1,C2BDDD," + getAxisFont(max_width) + ",0,lt,C2BDDD" +
							"&chxtc=1,7" +
							"&chxt=y,x" +
							"&chs=" + size +
							"&cht=lc" +
							"&chd=t" + URLEncoder.encode(":") + url_data +
							"&chds=0," + max_y_axis +
							"&chxr=0,0," + max_y_axis +
							"&chg=25,25" +
							"&chls=0.75" + URLEncoder.encode("|") + "4" +
							"&chma=10,10,10,10" +
							"&chtt=" + URLEncoder.encode("Daily Avg Resp Time (seconds)") +
							"&chts=FFFFFF," + getTitleFont(max_width);
	
		String call = chart_url + params;
		App.Log_i("final avg_resp_time call is: " + call);
		return call;		
	}		
	
	/**
	 * Returns the byte data of a chart, by chart image id.
	 * Will either create and return, or load from cache and return
	 */
	public static byte[] dailyChartByImageId(Context ctx, Site site, List<ReportEntry> entries, Integer image_id) {
		
		String chart_url = null;
		// A chart is rebuilt only when no copy was cached today. An unknown image_id leaves
		// chart_url null and returns null without a request. A failed download is not cached, so
		// the next call tries again.
		byte img[] = getCachedChart(ctx.getCacheDir(), site, image_id);
		if (img == null) {
			int max_width = determineChartWidth(ctx);
			
			// A switch on an Integer unboxes it, so a null image_id throws NullPointerException.
			switch(image_id) {
				case R.id.chart_uptime_image:
					chart_url = dailyUptimeChartURL(entries, max_width);
					break;
				case R.id.chart_uptime_pct_image:
					chart_url = dailyUptimePctChartURL(entries, max_width);
					break;				
				case R.id.chart_avg_resp_image:
					chart_url = dailyAvgRespTimeChartURL(entries, max_width);
					break;			
				default:
					break;
			}	
		
			if (chart_url != null) {
				img = HttpConnectionHelper.getImage(chart_url);
				if (img != null) {
					cacheTheChart(ctx.getCacheDir(), site, image_id, img);
				}
			}
		}
		
		return img;
		
	}
	
	/**
	 * Returns the Chart Name, by image id
	 */	
	public static String dailyChartNameByImageId(Integer image_id) {
		
		String chart_name = null;

		switch(image_id) {
		case R.id.chart_uptime_image:
			chart_name = "Daily Uptime (Raw Counts)";
			break;
		case R.id.chart_uptime_pct_image:
			chart_name = "Daily Uptime (Percentage)";
			break;				
		case R.id.chart_avg_resp_image:
			chart_name = "Daily Avg Response Time";
			break;			
		default:
			break;
		}			
		
		return chart_name;
	}	
	
	/**
	 * Calculate the chart width based on the device display size.
	 * Have a maximum per the static var at the top.
	 */
	private static int determineChartWidth(Context ctx) {
		
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int rotatedWidth = display.getWidth();
		int rotatedHeight = display.getHeight();
		
		// Using the shorter screen side keeps the chart the same size in either orientation. For
		// example, 720x1280 gives 720, which is capped to 600 and then scaled to 570.
		int max_width = rotatedWidth <= rotatedHeight ? rotatedWidth : rotatedHeight;
		if (max_width > MAX_CHART_WIDTH) max_width = MAX_CHART_WIDTH;
		
		/* margin of width, not to hold up the edge of screen,
		 * along with "chma=10,10,10,10" above.
		 */
		max_width = (int)(max_width * 0.95);
			
		return max_width;
	}	
	
	/**
	 * Create the Daily Uptime Raw Counts Map that will sync with the last
	 * 20 days of chart entries, by MONTH and DAY_OF_MONTH.
	 * 
	 * @param List (of ReportEntry) report_entries - 20 entries, 1 for each day
	 * @return Map <key, ReportEntry> - Map of Report Entries, key by month + day
	 */	
	private static Map<String, ReportEntry> createEntriesMap(List<ReportEntry> rel) {
		Calendar re_date = Calendar.getInstance();
		Map<String, ReportEntry> rem = new HashMap<String, ReportEntry>();
		
		for (ReportEntry re : rel) {
			// Entries falling on the same month and day share a key, so a later one in the list
			// replaces an earlier one.
			re_date.setTime(re.getTimeStamp());			
			String key = re_date.get(Calendar.MONTH) + "_" + re_date.get(Calendar.DAY_OF_MONTH);
			rem.put(key, re);
		}	
		
		return rem;
	}		
	
	/**
	 * Return date range text for 4 sections of the past 20 days
	 */
	private static String getDateRange(Calendar now) {
		int month, date;
		int num_sections = 4;
		// 20 / 4 gives 5 days per section. This yields five labels, for 20, 15, 10 and 5 days ago
		// and today, oldest first. Each starts with "|" and uses a 1-based month, to match the
		// chxp positions 0, 25, 50, 75 and 100.
		int days_per_section = 20 / num_sections;
		StringBuffer dates;
		String sep = "/";
		
		month = now.get(Calendar.MONTH) + 1;
		date = now.get(Calendar.DAY_OF_MONTH);
		dates = new StringBuffer();
		dates.append("|" + month + sep + date);
	
		for (int i=0; i<num_sections; i++) {
			// This changes the Calendar passed in, so callers hand in a fresh instance.
			now.add(Calendar.DAY_OF_MONTH, -days_per_section);
			month = now.get(Calendar.MONTH) + 1;
			date = now.get(Calendar.DAY_OF_MONTH);
		
			dates.insert(0, "|"+month+sep+date);
		}
			
		return dates.toString();   
	}	
	
	/**
	 * Cache a chart image to disk, using a string name based on infomation
	 * passed in.  Has the same name no matter the chart dimensions
	 */
	private static File cacheTheChart(File dir, Site site, Integer image_id, byte img[]) {
	    		    		    
	    // The name holds only the site id and image id, so a chart fetched at a different width
	    // overwrites the same file. The "_" after the id lets removeSiteCharts match site 1
	    // without also matching site 12.
	    String fname = site.getId() + "_" + image_id + ".png";
	    
	    if (!dir.exists()) {
	    	dir.mkdirs();
	    }
	    	    
	    File f = new File(dir, fname);
	    App.Log_i("inside cacheTheChart, fname: " + fname);
	    // The old file is deleted and recreated so its last-modified time shows this write, which
	    // getCachedChart uses to decide whether the cache is from today.
	    if (f.exists()) {
	    	App.Log_i("deleting old cache " + fname);
	    	f.delete();
	    } else {
	    	App.Log_i(fname + " cache doesn't exist to delete before saving new one");
	    }
	    
	    try {
	    	App.Log_i("saving new cache");
	    	f.createNewFile();
	    	FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
	    	try {
	    		fos.write(img);
	    	} finally {
	    		fos.close();
	    	}
	    } catch (IOException ioe) {
	    	// Write errors are logged and give null instead of the File.
	    	App.Log_e("Error writing cache file: " + ioe.getMessage());
	    	f = null;
	    } catch (Exception e) {
	    	App.Log_e("Error (generic) writing cache file" + e.getMessage());
	    	f = null;
	    }

		return f;    
	}
	
	/**
	 * Retrieve the cached chart image from disk, by site id and chart image id.
	 * Only a chart cached today is returned.
	 */
	private static byte[] getCachedChart(File dir, Site site, Integer image_id) {
		FileInputStream fis;
		byte img[] = null;
		
		String fname = site.getId() + "_" + image_id + ".png";
		File f = new File(dir, fname);
		
	    App.Log_i("inside getCachedChart, fname: " + fname);
	    if (f.exists()) {
	    	App.Log_i(fname + " cache exists");
	    	
		    Calendar now = Calendar.getInstance();
		    Calendar cacheDate = Calendar.getInstance();
		    cacheDate.setTime(new Date(f.lastModified()));
		    boolean isSameYear = now.get(Calendar.YEAR) == cacheDate.get(Calendar.YEAR);
		    // Comparing year and day of year means a cached chart expires at local midnight, not
		    // 24 hours after it was written.
		    boolean isSameDay = now.get(Calendar.DAY_OF_YEAR) == cacheDate.get(Calendar.DAY_OF_YEAR);
		    if (isSameYear && isSameDay) {
				try {
			    	 fis = new FileInputStream(f);
			    	 try {
			    		 img = new byte[(int)f.length()];	    	 
			    		 fis.read(img);
			    	 } finally {
			    		 fis.close();
			    	 }
				} catch (FileNotFoundException fnfe) {
					App.Log_e("FNF: " + fnfe.getMessage());
					img = null;
				} catch (IOException ioe) {
					App.Log_e("Exception while reading chart file " + ioe.getMessage());
					img = null;
				}	    
		    }
		} else {
	    	App.Log_i(fname + " cache doesn't exist to retrieve");
	    }

		return img;		
	}  	
	
    /**
     * Remove all charts for a given site.
     * Takes a directory and a site.
     */
    public static void removeSiteCharts(File directory, final Site s) {

    	if (directory.exists()) {
	    	FilenameFilter filter = new FilenameFilter() {
	    		public boolean accept(File dir, String name) {
	    			return name.startsWith(s.getId() + "_");
	    		}
	    	};
	    	
	    	File[] imagelist = directory.listFiles(filter);
	    	if (imagelist != null) {
	    		for (int i=0; i<imagelist.length; i++) {
	    	    	App.Log_i("deleting: " + imagelist[i].getPath());
	    	    	imagelist[i].delete();
	    		}
	    	}
    	}
    }	
    
    /**
     * Remove all charts for all sites
     */
    public static void removeAllCharts(File directory) {

    	if (directory.exists()) {	    	
	    	// Deletes every entry in the directory, whatever its name, not only chart files.
	    	File[] imagelist = directory.listFiles();
	    	if (imagelist != null) {
	    		for (int i=0; i<imagelist.length; i++) {
	    	    	App.Log_i("deleting: " + imagelist[i].getPath());
	    	    	imagelist[i].delete();
	    		}
	    	}
    	}
    }	    
    
    /**
     * Determine axis font size based on max size
     */
    private static int getAxisFont(int max_width) {
    	int size;
    	// Font sizes step up once the width is above 400.
    	size = max_width > 400 ? 17 : 15;
    	return size;
    }    
    
    /**
     * Determine title font size based on max size
     */
    private static int getTitleFont(int max_width) {
    	int size;
    	size = max_width > 400 ? 20 : 17;
    	return size;
    }      
    
	/**
	 * Return the charts as external files (for example, for emailing)
	 */
	public static File[] getChartImagesExternal(Context ctx,
												Site site,
												int img_ids[]) {				
						
		byte[] ddata;
		File f;
		
		ArrayList<File> files = new ArrayList<File>();
		
        for (int i=0; i<img_ids.length; i++) {
        	
        	// Only charts already cached today are copied, so the result can be shorter than
        	// img_ids, or empty.
        	ddata = getCachedChart(ctx.getCacheDir(), site, img_ids[i]);
        	if (ddata != null) {
	        	f = cacheTheChart(new File(EXTERNAL_DIR), site, new Integer(img_ids[i]), ddata);
	        	if (f != null) files.add(f);
        	}
        }
        
        return files.toArray(new File[files.size()]);   
	}   
}
