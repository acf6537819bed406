/*
 * Handles one incoming chat event: the type code _msti sets flags that decide whether a sound
 * plays, the conversation row is updated, an "Async" intent is broadcast and a status-bar
 * notification is posted. The open chat, read from "currentChatNotify", suppresses the
 * notification for that conversation. The method reads and writes static state in MainActivity and
 * reads C.isInBackground, so it shares that state with the activity.
 */
package com.raldatro.chat.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.raldatro.chat.C;
import com.raldatro.chat.MainActivity;
import com.raldatro.chat.R;
import com.raldatro.chat.db.DataBaseAdapter;

public class ChatNotification
{
	private static String tag = "ChatNotification";
	/**
	 * Notification id; nothing here changes it, so every notify call reuses id 0 and replaces the
	 * previous notification.
	 */
	private static int notifCounter = 0;

	/**
	 * Codes 1–19 are normal messages, 30–39 update only at 30, and any other code (0, 20–29, 40
	 * and up) leaves every flag false.
	 */
	public static void push(Context context, SharedPreferences pref, DataBaseAdapter db, Long MsgLasInsId, String _from, String _froml, String _fromTypel, String _msg, int _wcg, int _msti/* _wcg 1 = group , 0 = user */) {

		Boolean updateFrontEnd = false;
		Boolean pushNotification = false;
		Boolean updatedb = false;
		Boolean msgdid = false;

		String currentChat = pref.getString("currentChatNotify", "-1");
		// Row kind passed to updateConv_list: 1 for a user chat, 3 for a group, 4 for a group with
		// no preference stored under its key.
		int uclt = 1;

		if (_msti > 0 && _msti < 20) {

			updateFrontEnd = true;
			pushNotification = true;
			updatedb = true;
			msgdid = true;

			switch (_msti) {
				case 6:
					_msg = context.getResources().getString(R.string.chsaddr);
					break;
			}

			// When this conversation is already open, sound 3 plays and no notification is posted;
			// otherwise sound 1 plays.
			if (currentChat.equals(_fromTypel)) {
				Sound.Play(context, 3);
				pushNotification = false;
			} else
				Sound.Play(context, 1);

			// In the background, a per-conversation flag asks the list to reload later; commit
			// writes it synchronously.
			if (C.isInBackground) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("chatRefresh" + _fromTypel, true);
				editor.commit();
				C.log("Notify FORCE LISTVIEW UPDATE" + _fromTypel);
			}
		}

		if (_wcg == 1) {
			uclt = 3;

			if (pref.getString(_fromTypel, "").equals(""))
				uclt = 4;

		}

		if (_msti >= 30 && _msti < 40) {

			updateFrontEnd = false;
			pushNotification = false;
			updatedb = false;
			msgdid = false;

			// Only code 30 turns updates back on; msgdid stays false across 30–39, and no sound
			// plays for these codes.
			if (_msti == 30) {
				updateFrontEnd = true;
				pushNotification = true;
				updatedb = true;
			}

			if (currentChat.equals(_fromTypel)) {
				pushNotification = false;
			}
		}

        if (_msti >= 100) {

            updateFrontEnd = false;
            pushNotification = false;
            updatedb = false;
            msgdid = false;
        }

		String name = pref.getString("nick" + _from, "");
		String group_name = "";

		C.log(name + "AAA" + _from);

		// The name is resolved only when a flag needs it: nickname preference, then contact lookup
		// by "+" and the number, then the raw "+"-prefixed number.
		if (pushNotification || updateFrontEnd) {
			if (name.length() == 0)
				name = ContactParser.getContactDisplayNameByNumber("+" + _from, context);

			if (name.length() < 1)
				name = "+" + _from;

			if (_wcg == 1)
				group_name = pref.getString("n" + _fromTypel, context.getResources().getString(R.string.noname));
		}

		if (updateFrontEnd) {

			db.open();

			// -1 goes to the database when the chat is open; otherwise the stored unread count
			// plus one (msgcount 4 gives 5), and the conversation is marked in chatMsgStatusArr.
			// Long.valueOf throws if _fromTypel is not numeric.
			Integer count = -1;

			if (!currentChat.equals(_fromTypel)) {
				MainActivity.currentChatNotif = _from;

				MainActivity.chatMsgStatusArr.put(Long.valueOf(_fromTypel), 1);

				count = 0;
				Cursor c2 = db.getMessageCount(_fromTypel);

				if (c2.moveToNext())
					count = c2.getInt(c2.getColumnIndexOrThrow("msgcount"));

				c2.close();

				count = count + 1;

			}
			// The timestamp is in seconds.
			db.updateConv_list(_fromTypel, _msg, 0, uclt, count, System.currentTimeMillis() / 1000);

			db.close();

			// update listview / back end/ delivery report

			Intent i = new Intent("Async");
			// Type 3 plus the message fields go to whatever receives the "Async" action.
			i.putExtra("type", 3);

			i.putExtra("mst", _msti);

			i.putExtra("MsgLasInsId", MsgLasInsId);
			i.putExtra("from", _from);
			i.putExtra("froml", _fromTypel);
			i.putExtra("msg", _msg);
			context.sendBroadcast(i);

		}

		if (pushNotification) {

			String s = name;
			if (_wcg == 1) {
				s = name + "@" + group_name;
			}

			// Earlier notifications are cancelled and the manager is fetched again before posting.
			if (MainActivity.mNotificationManager != null) {
				MainActivity.mNotificationManager.cancelAll();
				MainActivity.mNotificationManager = null;
			}

			MainActivity.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent it1 = new Intent(context, ChatNotificationReceiver.class);
			it1.putExtra("ChatActivity", "1");
			it1.putExtra("user1", _fromTypel);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it1, 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.smallicon2)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
					.setContentTitle(s)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(_msg))
					.setContentText(_msg);

			if (pref.getBoolean("preview", true))
				mBuilder.setTicker(_msg);

			if (pref.getBoolean("wakelock", false)) {
			}

			if (pref.getBoolean("popup", false)) {
				mBuilder.setFullScreenIntent(contentIntent, true);
			}

			// Color.parseColor throws on a malformed ledcolor value; the LED blinks 5 s on, 5 s
			// off.
			mBuilder.setLights(Color.parseColor(pref.getString("ledcolor", "#ffffff")), 5000, 5000);

			mBuilder.setContentIntent(contentIntent);

			MainActivity.mNotificationManager.notify(notifCounter, mBuilder.build());
		}
	}
}
