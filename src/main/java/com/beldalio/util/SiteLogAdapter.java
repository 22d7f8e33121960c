package com.beldalio.util;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Binds the log history rows built by SiteDetailsActivity.
 */
public class SiteLogAdapter extends SimpleAdapter {

	public SiteLogAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
