package com.beldalio.model;

import android.content.ContentValues;

/**
 * A monitored site as stored in the sites table. An id of -1 marks a site not yet stored.
 */
public class Site {

	private long id;

	private String name;

	private String url;

	private byte[] favicon;

	public Site(long id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getFavicon() {
		return favicon;
	}

	public void setFavicon(byte[] favicon) {
		this.favicon = favicon;
	}

	public ContentValues getContentValues() {

		ContentValues values = new ContentValues();
		// The id is not written, so the database assigns it.
		values.put("site_name", this.name);
		values.put("site_url", this.url);
		values.put("favicon", this.favicon);
		return values;
	}
}
