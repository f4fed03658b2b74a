/*
 * Downloads one image URL on a background thread, decodes it into a Bitmap and, back on the UI
 * thread, shows it in the given ImageView. Any failure yields null and leaves the view unchanged.
 */
package com.sollalor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Asynchronous network task to download image from remote HTTP server.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private final ImageView bmImage;

	public DownloadImageTask(final ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(final String... urls) {
		Bitmap mIcon = null;
		if (urls == null || urls.length <= 0) {
			return null;
		}
		// Only the first URL is used; any others are ignored.
		final String urldisplay = urls[0];
		InputStream in = null;
		try {
			in = new URL(urldisplay).openStream();
			if (null != in) {
				mIcon = BitmapFactory.decodeStream(in);
			}
		} catch (final Exception e) {
			// Any failure, such as a malformed URL or a network error, is printed and the method
			// returns null.
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (final IOException e) {
					// ignore close failure
				}
			}
		}

		return mIcon;
	}

	@Override
	protected void onPostExecute(final Bitmap result) {
		if (null != result && null != bmImage) {
			bmImage.setImageBitmap(result);
			// Clears the view's background once the downloaded image is shown.
			bmImage.setBackground(null);
		}
	}
}
