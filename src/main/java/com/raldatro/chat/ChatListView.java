package com.raldatro.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldatro.chat.db.DataBaseAdapter;

/** The open chat's list: fills the rows of a ChatStruct and keeps the list at its last row. */
public class ChatListView {

	public ListView listView;
	public boolean contactExists = false;
	public boolean updateListview = false;
	public String user2_prev = "";
	private final Context context;
	private final ChatStruct cs;
	private ArrayAdapter<Long> adapter;
	private String currentChat = "";

	public ChatListView(Context context, SharedPreferences pref, ListView listView, ChatStruct cs, int wcg) {
		this.context = context;
		this.listView = listView;
		this.cs = cs;
	}

	/** The chat to show; notes whether its partner is a synced contact. */
	public void setCurrentChat(String id) {
		currentChat = id;
		// contactExists is true only when a stored phone equals id exactly; id is not cleaned
		// before the compare.
		DataBaseAdapter db = new DataBaseAdapter(context);
		db.open();
		Cursor c = db.getContacts();
		contactExists = false;
		while (c.moveToNext())
			if (c.getString(c.getColumnIndexOrThrow("phone")).equals(id))
				contactExists = true;
		c.close();
		db.close();
	}

	/** Loads the chat's stored messages into the rows. */
	public void getConvesations() {
		// The rows are emptied before loading so they are not doubled. Clearing user2_prev gives
		// the first loaded row a header.
		cs.reset();
		user2_prev = "";
		DataBaseAdapter db = new DataBaseAdapter(context);
		db.open();
		// Rows come oldest first, by _id. The ts column is read as an int.
		Cursor c = db.getMessages(currentChat);
		while (c.moveToNext())
			inputStruct(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("user")), c.getInt(c.getColumnIndexOrThrow("mst")),
					c.getInt(c.getColumnIndexOrThrow("report")), c.getString(c.getColumnIndexOrThrow("msg")), c.getInt(c.getColumnIndexOrThrow("ts")));
		c.close();
		db.close();
	}

	public void setAdapter(ArrayAdapter<Long> adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	/** A tap on a row closes the keyboard. */
	public void setOnItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatActivity.closeKeyboard(context, listView.getWindowToken());
			}
		});
	}

	/** Scrolling the list closes the keyboard. */
	public void setOnScrollListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
					ChatActivity.closeKeyboard(context, listView.getWindowToken());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/** Scrolls to the last row again once the list has been laid out. */
	public void postDelayed() {
		// Selecting at once can run before layout. 100 ms later the list has its rows.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				setScroll();
			}
		}, 100);
	}

	public void setScroll() {
		// The last row: 10 rows select position 9.
		listView.setSelection(cs.chatListId.size() - 1);
	}

	/** Appends a row; it has a header when its sender differs from the row before. */
	public void inputStruct(Long id, String user, Integer type, Integer report, String text, Integer time) {
		// Every parallel list gains one entry, so an index names the same row in each.
		// chatListView is not filled here.
		cs.chatListId.add(id);
		cs.chatList.add(text);
		cs.chatListType.add(type);
		cs.chatListUser.add(user);
		cs.chatListTime.add(time);
		cs.chatListReport.add(report);
		// User "0" is this device's own side and gets color 1.
		cs.chatListColor.add(user.equals("0") ? 1 : 0);
		// Senders A, A, B give headers true, false, true.
		cs.chatListHead.add(!user.equals(user2_prev));
		user2_prev = user;
	}

	public void refAdapter() {
		// Call this after inputStruct so the adapter sees the new rows.
		adapter.notifyDataSetChanged();
		setScroll();
	}

	/** The row's view: the one on screen, else a new one from the adapter. */
	public View getViewByPosition(int position) {
		int first = listView.getFirstVisiblePosition();
		// Visible positions are first to first + childCount - 1. Outside that range the adapter
		// builds a detached view, so changing it shows nothing on screen.
		if (position < first || position >= first + listView.getChildCount())
			return adapter.getView(position, null, listView);
		return listView.getChildAt(position - first);
	}
}
