/*
 * Wraps the app's SQLite database: messages, a queue of offline JSON, one row per chat, contacts,
 * group members and used smiles. Every query goes through the db field that open() sets, so each
 * caller opens, works and closes in turn. Cursors are handed to the caller, who moves through and
 * closes them. Chat rows are kept by updateConv_list, and smile order comes from rowid growth in
 * addSmile.
 */
package com.raldatro.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldatro.chat.C;

public class DataBaseAdapter {

	private static final int VERSION = 1;
	private final DataBaseHelper helper;
	private SQLiteDatabase db;

	private static class DataBaseHelper extends SQLiteOpenHelper {

		DataBaseHelper(Context context) {
			// onCreate runs only when the database file is first made under the name C.DB.
			super(context, C.DB, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Rows with user "0" skip the duplicate check in insertMessage and are the only ones
			// updateMessageReport changes.
			db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat TEXT, user TEXT, msg TEXT, mst INTEGER, report INTEGER, msgid INTEGER, wcg INTEGER, time INTEGER, ts INTEGER)");
			db.execSQL("CREATE TABLE offline (_id INTEGER PRIMARY KEY, data3 TEXT, ts INTEGER)");
			db.execSQL("CREATE TABLE conv_list (chat TEXT PRIMARY KEY, msg TEXT, data2 INTEGER, type INTEGER, msgcount INTEGER, ts INTEGER)");
			db.execSQL("CREATE TABLE contacts (phone TEXT PRIMARY KEY, name TEXT, ts INTEGER)");
			db.execSQL("CREATE TABLE group_users (groupid TEXT, phone TEXT)");
			db.execSQL("CREATE TABLE smiles (name TEXT PRIMARY KEY)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DataBaseAdapter(Context context) {
		helper = new DataBaseHelper(context);
	}

	public DataBaseAdapter open() {
		// Returns this so a call can be chained, as in new DataBaseAdapter(c).open().
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/** Stores a message; one from another sender that is already stored returns its msgid instead. */
	public Long insertMessage(String chat, String from, String msg, int mst, int report, long msgid, int wcg, long time, long ts) {
		// A row from user "7" with msgid 42 that is already stored returns 42 and inserts nothing.
		// Otherwise the result is the new _id, or -1 if the insert fails.
		if (!from.equals("0")) {
			Cursor c = db.rawQuery("SELECT _id FROM messages WHERE user = ? AND msgid = ?", new String[]{from, String.valueOf(msgid)});
			boolean stored = c.moveToFirst();
			c.close();
			if (stored) return msgid;
		}
		ContentValues cv = new ContentValues();
		cv.put("chat", chat);
		cv.put("user", from);
		cv.put("msg", msg);
		cv.put("mst", mst);
		cv.put("report", report);
		cv.put("msgid", msgid);
		cv.put("wcg", wcg);
		cv.put("time", time);
		cv.put("ts", ts);
		return db.insert("messages", null, cv);
	}

	public void updateMessageReport(long id, int report) {
		ContentValues cv = new ContentValues();
		cv.put("report", report);
		// The user = '0' condition leaves other senders' rows unchanged even when the _id matches.
		db.update("messages", cv, "_id = ? AND user = '0'", new String[]{String.valueOf(id)});
	}

	/** The messages of a chat, oldest first. */
	public Cursor getMessages(String chat) {
		return db.rawQuery("SELECT _id, user, msg, mst, report, ts FROM messages WHERE chat = ? ORDER BY _id", new String[]{chat});
	}

	public void insertMessageOffline(long id, String json, long ts) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("data3", json);
		cv.put("ts", ts);
		// replace overwrites an earlier entry with the same _id instead of adding a second one.
		db.replace("offline", null, cv);
	}

	public void delMessageOffline(long id) {
		db.delete("offline", "_id = ?", new String[]{String.valueOf(id)});
	}

	public Cursor getMessageOffline() {
		return db.rawQuery("SELECT _id, data3 FROM offline ORDER BY _id", null);
	}

	/** One row per chat with its last message; a negative count keeps the stored unread count. */
	public void updateConv_list(String chat, String msg, int data2, int type, int count, long ts) {
		ContentValues cv = new ContentValues();
		cv.put("msg", msg);
		cv.put("data2", data2);
		cv.put("type", type);
		cv.put("ts", ts);
		// A negative count leaves msgcount out of the update. For example, count -1 on an existing
		// chat keeps its stored count, while a new chat starts at max(-1, 0) = 0.
		if (count >= 0) cv.put("msgcount", count);
		// update returns the number of rows changed; 0 means the chat has no row yet, so one is
		// inserted with its key.
		if (db.update("conv_list", cv, "chat = ?", new String[]{chat}) == 0) {
			cv.put("chat", chat);
			cv.put("msgcount", Math.max(count, 0));
			db.insert("conv_list", null, cv);
		}
	}

	public Cursor getMessageCount(String chat) {
		return db.rawQuery("SELECT msgcount FROM conv_list WHERE chat = ?", new String[]{chat});
	}

	/** The chats, the newest first. */
	public Cursor getConv_list() {
		// Chats with the same ts are ordered by rowid, the later inserted first.
		return db.rawQuery("SELECT chat, msg, type, msgcount FROM conv_list ORDER BY ts DESC, rowid DESC", null);
	}

	public void syncContact(int data1, String phone, String name, long ts) {
		ContentValues cv = new ContentValues();
		cv.put("phone", phone);
		cv.put("name", name);
		cv.put("ts", ts);
		// CONFLICT_IGNORE keeps the first stored name and ts for a phone; later syncs of the same
		// number change nothing.
		db.insertWithOnConflict("contacts", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public Cursor getContacts() {
		return db.rawQuery("SELECT phone, name FROM contacts ORDER BY phone", null);
	}

	public void insertGroupChatUser(int data1, String groupid, String phone) {
		ContentValues cv = new ContentValues();
		cv.put("groupid", groupid);
		cv.put("phone", phone);
		// group_users has no key, so adding the same pair twice stores it twice.
		db.insert("group_users", null, cv);
	}

	public void delGroupChatUsers(String groupid) {
		db.delete("group_users", "groupid = ?", new String[]{groupid});
	}

	public Cursor getGroupChatUsers(String groupid) {
		return db.rawQuery("SELECT phone FROM group_users WHERE groupid = ?", new String[]{groupid});
	}

	/** Removes a group's messages, its chat row and its members. */
	public void delGroupChat(String groupid) {
		db.delete("messages", "chat = ?", new String[]{groupid});
		db.delete("conv_list", "chat = ?", new String[]{groupid});
		delGroupChatUsers(groupid);
	}

	/** Makes the smile the most recently used: a replaced row takes the next rowid. */
	public void addSmile(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		db.replace("smiles", null, cv);
	}

	/** The smiles used, the most recent first. */
	public Cursor getSmiles() {
		return db.rawQuery("SELECT name FROM smiles ORDER BY rowid DESC", null);
	}
}
