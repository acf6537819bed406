/*
 * Lists the synced contacts not yet in the group stored under the "groupid" preference. A tap
 * sends an addgroupuser command for that contact and closes the screen. phones and the adapter's
 * names are filled in the same loop, so a row's position indexes both. The command also carries
 * the own LOGIN number and the ID token from preferences.
 */
package com.raldatro.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldatro.chat.db.DataBaseAdapter;
import com.raldatro.chat.util.TCP;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChat extends Activity {

	private static String tag = "GroupChat";
	SharedPreferences pref;
	Context context = this;
	ArrayList<String> phones = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat);
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// the synced contacts who are not members of the group yet
		HashSet<String> members = new HashSet<String>();
		ArrayList<String> names = new ArrayList<String>();
		DataBaseAdapter db = new DataBaseAdapter(this);
		db.open();
		Cursor c = db.getGroupChatUsers(pref.getString("groupid", ""));
		while(c.moveToNext()) members.add(c.getString(0));
		c.close();
		c = db.getContacts();
		while(c.moveToNext())
		{
			if(members.contains(c.getString(0))) continue;
			phones.add(c.getString(0));
			// With group false, chatName tries the stored nick, then the phone's contact name,
			// then "+" and the number.
			names.add(MainActivity.chatName(context, c.getString(0), false));
		}
		c.close();
		db.close();

		ListView contactList = (ListView) findViewById(R.id.contactList);
		contactList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match because phones and names were appended together, skipping the
				// same members.
				invite(phones.get(position));
			}
		});
	}

	@Override
	protected void onResume( )
	{
		C.isInBackground = false;
		super.onResume();
		TCP.isTCPRunning(context);
	}
	@Override
	protected void onPause( )
	{
		C.isInBackground = true;
		super.onPause();
	}

	private void invite(String user)
	{
		JSONObject msg = new JSONObject();
		try {
			msg.put("cmd", "addgroupuser");
			msg.put("groupid", pref.getString("groupid", ""));
			msg.put("user", user);
			msg.put("phone", pref.getString("LOGIN", ""));
			msg.put("token", pref.getString("ID", ""));
			msg.put("time", System.currentTimeMillis());
			TCP.send(context, 1, String.valueOf(msg), tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The screen closes after one invite, whether or not the command was built and sent.
		finish();
	}
}
