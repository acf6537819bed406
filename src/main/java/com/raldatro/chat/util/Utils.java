/*
 * Tells the server that the signed-in user leaves a group. The packet goes out at once over TCP
 * and is also stored in the offline queue, so it stays there until an answer removes it.
 */
package com.raldatro.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raldatro.chat.db.DataBaseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	private static String tag = "Utils";

	/** Sends leavegroup and keeps it in the offline queue under the group id until leavegroupreport. */
	public static void leaveGroup(Context context, String groupid) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject msgjs = new JSONObject();
		try {
			msgjs.put("cmd", "leavegroup");
			msgjs.put("groupid", groupid);
			msgjs.put("phone", pref.getString("LOGIN", ""));
			msgjs.put("token", pref.getString("ID", ""));
			// The packet's time is in milliseconds, while the queue row stores seconds.
			msgjs.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TCP.send(context, 1, String.valueOf(msgjs), tag);

		DataBaseAdapter db = new DataBaseAdapter(context);
		db.open();
		// The queue row's id is the group id parsed as a number, so a group id that is not numeric
		// throws here; StorageTest reads 900 back as the row's _id.
		db.insertMessageOffline(Long.valueOf(groupid), String.valueOf(msgjs), System.currentTimeMillis() / 1000);
		db.close();
	}
}
