package com.raldatro.chat.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.raldatro.chat.C;

import java.util.HashMap;
import java.util.Map;

public class ContactParser {

	/** The digits of a phone number. */
	public static String cleanPhone(String phone) {
		// "+1 (555) 010-0000" becomes "15550100000".
		return phone.replaceAll("[^0-9]", "");
	}

	/** The name the phone's contacts give a number, "" when none. */
	public static String getContactDisplayNameByNumber(String number, Context context) {
		String name = "";
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (c != null) {
				// Only the first match is used. No match keeps "".
				if (c.moveToFirst()) name = c.getString(0);
				c.close();
			}
		} catch (Exception e) {
			C.log("contacts:" + e.getMessage());
		}
		return name == null ? "" : name;
	}

	/** Maps each title to the rest of the line that starts with it. */
	public Map<String, String> QRparser(String[] titles, String text, char separator) {
		Map<String, String> map = new HashMap<String, String>();
		// split reads the separator as a regex, so '.' or '|' would not split literally.
		for (String line : text.split(String.valueOf(separator))) {
			for (String title : titles) {
				// A later line overwrites an earlier one for the same title. One line can fill
				// several titles when one title is a prefix of another.
				if (line.startsWith(title)) map.put(title, line.substring(title.length()).trim());
			}
		}
		return map;
	}
}
