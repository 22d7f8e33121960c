package com.beldalio.util;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Binds the site list rows built by SiteListActivity.
 */
public class SiteListAdapter extends SimpleAdapter {

	public SiteListAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
