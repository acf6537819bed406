/*
 * Keeps one JPEG per id in a folder on external storage: getImage turns an id into its file path,
 * saveToSdCard writes a bitmap to that path, and checkifImageExists tests whether the file is
 * there.
 */
package com.raldatro.chat.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.raldatro.chat.C;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** One picture per id in the app's folder on external storage. */
public class ImageStorage {

	/**
	 * Returns the file's absolute path, or an empty string when writing fails.
	 */
	public static String saveToSdCard(Bitmap bitmap, String id) {
		File file = getImage(id);
		// Creates any missing parent folders first, because the output stream cannot open a file
		// inside a folder that does not exist.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			C.log("image:" + e.getMessage());
			return "";
		}
		return file.getAbsolutePath();
	}

	public static File getImage(String id) {
		return new File(Environment.getExternalStorageDirectory(), "/" + C.app + "/stuff/" + id + ".jpg");
	}

	public static boolean checkifImageExists(String id) {
		return getImage(id).exists();
	}
}
