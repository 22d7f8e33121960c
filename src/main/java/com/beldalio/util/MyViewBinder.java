package com.beldalio.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * Puts a decoded favicon Bitmap on its ImageView; every other value is left to the adapter.
 */
public class MyViewBinder implements SimpleAdapter.ViewBinder {

	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view instanceof ImageView && data instanceof Bitmap) {
			((ImageView) view).setImageBitmap((Bitmap) data);
			return true;
		}
		return false;
	}
}
