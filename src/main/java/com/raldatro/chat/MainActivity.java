/*
 * Starts the app: routes to activation or the profile screen while setup is incomplete, and
 * otherwise lists the chats followed by contacts without a chat. An "Async" broadcast receiver
 * reloads the list while the screen is in front. openChat stores the chosen chat's id, display
 * name and wcg in preferences before starting ChatActivity. ChatNotificationReceiver uses openChat
 * from outside this screen.
 */
package com.raldatro.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.raldatro.chat.db.DataBaseAdapter;
import com.raldatro.chat.util.ContactParser;
import com.raldatro.chat.util.TCP;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MainActivity extends Activity {

	public static String currentChatNotif = "";
	public static LongSparseArray<Integer> chatMsgStatusArr = new LongSparseArray<Integer>();
	public static NotificationManager mNotificationManager = null;

	DataBaseAdapter db;
	SharedPreferences pref;
	IntentFilter filter = new IntentFilter();
	Context context = this;
	ListView chatList;
	ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Type 3 always reloads. Type 2 reloads only when its msg JSON carries cmd
			// "synccontacts".
			if(intent.getIntExtra("type", 0) == 3) loadList();
			try {
				if(intent.getIntExtra("type", 0) == 2 && new JSONObject(intent.getStringExtra("msg")).optString("cmd").equals("synccontacts")) loadList();
			} catch (JSONException e) {e.printStackTrace();}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The version code and package name are copied into C for use elsewhere.
			C.versionCode = info.versionCode;
			C.packageName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TCP.isTCPRunning(context);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// No ID routes to activation: ActivationActivity2 if a LOGIN is already stored, else
		// ActivationActivity. An ID without NICK routes to MyProfileActivity. Returning before
		// setContentView leaves db null.
		if(pref.getString("ID", "").length() == 0)
		{
			open(pref.getString("LOGIN", "").length() > 0 ? ActivationActivity2.class : ActivationActivity.class);
			return;
		}
		if(pref.getString("NICK", "").length() == 0)
		{
			open(MyProfileActivity.class);
			return;
		}

		setContentView(R.layout.activity_main);
		filter.addAction("Async");
		db = new DataBaseAdapter(this);
		chatList = (ListView) findViewById(R.id.chatList);
		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChat(context, rows.get(position).get("chat"));
			}
		});
	}

	private void open(Class<?> cls)
	{
		startActivity(new Intent(this, cls));
		finish();
	}

	@Override
	protected void onResume( )
	{
		C.isInBackground = false;
		super.onResume();
		// db is null only when onCreate routed away, so no receiver is registered and no list is
		// loaded. onPause checks the same, so each unregister has a matching register.
		if(db == null) return;
		TCP.isTCPRunning(context);
		registerReceiver( receiver, filter );
		loadList();
	}
	@Override
	protected void onPause( )
	{
		C.isInBackground = true;
		super.onPause();
		if(db != null) unregisterReceiver( receiver );
	}

	/** The chats, newest first, then the synced contacts that have no chat yet. */
	private void loadList()
	{
		// Each call rebuilds rows and sets a new adapter, so the list always mirrors the tables.
		rows.clear();
		HashSet<String> chats = new HashSet<String>();
		db.open();
		Cursor c = db.getConv_list();
		while(c.moveToNext())
		{
			String chat = c.getString(0);
			// getConv_list columns are chat, msg, type and msgcount. A type of 2 or more marks a
			// group. A count of 3 shows "hi (3)", and a count of 0 shows "hi".
			int count = c.getInt(3);
			chats.add(chat);
			addRow(chat, chatName(context, chat, c.getInt(2) >= 2), c.getString(1) + (count > 0 ? " (" + count + ")" : ""));
		}
		c.close();
		c = db.getContacts();
		while(c.moveToNext())
		{
			// The chats set keeps a contact that already has a chat from showing twice; the other
			// contacts get an empty second line.
			if(!chats.contains(c.getString(0))) addRow(c.getString(0), chatName(context, c.getString(0), false), "");
		}
		c.close();
		db.close();
		chatList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "msg"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}

	private void addRow(String chat, String name, String msg)
	{
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("chat", chat);
		row.put("name", name);
		row.put("msg", msg);
		rows.add(row);
	}

	/** A group's name, else the nick, the contact's name or the number. */
	static String chatName(Context context, String chat, boolean group)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A group's name is stored under "n" plus the chat and a nick under "nick" plus the chat.
		// For a non-group chat "123", the lookup is nick123, then the contact name of "+123", then
		// "+123".
		String name = group ? pref.getString("n" + chat, "") : "";
		if(name.length() == 0) name = pref.getString("nick" + chat, "");
		if(name.length() == 0) name = ContactParser.getContactDisplayNameByNumber("+" + chat, context);
		if(name.length() == 0) name = "+" + chat;
		return name;
	}

	/** Stores currentChat, currentName and wcg (1 a group, 2 one to one) for a chat and opens ChatActivity. */
	public static void openChat(Context context, String chat)
	{
		// A chat with no conv_list row stays non-group, so it opens with wcg 2.
		boolean group = false;
		DataBaseAdapter db = new DataBaseAdapter(context);
		db.open();
		Cursor c = db.getConv_list();
		while(c.moveToNext())
		{
			if(c.getString(0).equals(chat)) group = c.getInt(2) >= 2;
		}
		c.close();
		db.close();

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("currentChat", chat);
		editor.putString("currentName", chatName(context, chat, group));
		editor.putInt("wcg", group ? 1 : 2);
		// commit writes before ChatActivity starts and reads these values.
		editor.commit();

		Intent it1 = new Intent(context, ChatActivity.class);
		// NEW_TASK lets the start work from a context that is not an Activity.
		it1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it1);
	}
}
