package com.raldatro.chat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.raldatro.chat.C;

import java.io.InputStream;
import java.net.URL;

/** Fetches a picture off the main thread, shows it in the view and saves it under the id, each when given. */
public class HttpImage extends AsyncTask<Void, Void, Bitmap> {

	private final String url;
	private final ImageView imageView;
	private final String id;

	public HttpImage(String url, ImageView imageView, String id) {
		this.url = url;
		this.imageView = imageView;
		this.id = id;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// Opening, reading and decoding all share one catch, so a bad URL, a network error or a
		// decode failure is logged and null is returned.
		try (InputStream in = new URL(url).openStream()) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// Saving runs here on the background thread, before the view is set, and only when
			// decoding gave a picture and an id was given.
			if (bitmap != null && id != null) ImageStorage.saveToSdCard(bitmap, id);
			return bitmap;
		} catch (Exception e) {
			C.log("HttpImage:" + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Runs on the main thread. A null view means fetch and save only.
		if (bitmap != null && imageView != null) imageView.setImageBitmap(bitmap);
	}
}
