/*
 * Robolectric tests walk the app's screens against the stub chat server: activation and nickname,
 * the wait for an SMS code, the chat and contact list with group invites, and opening a chat from
 * a notification. count counts received packets by cmd whatever their sender, click presses a
 * view, lets 300 ms run and returns whichever activity is then in front, and start tolerates
 * MainActivity handing off to another screen. signedIn writes the preference keys that mark a
 * finished activation.
 */
package com.raldatro.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldatro.chat.db.DataBaseAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubs.ChatServer;
import stubs.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Context app;
	SharedPreferences pref;
	ChatServer server;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		server = new ChatServer().user("222").group("900", "Friends", 1999999999L, "111", "222").start();
	}

	@After
	public void tearDown() {
		Device.tearDown();
		server.stop();
	}

	int count(String cmd) {
		int n = 0;
		synchronized (server.received) {
			// Iterates while holding the list's lock, in the same way as the other test classes.
			for (JSONObject p : server.received) if (cmd.equals(p.optString("cmd"))) n++;
		}
		return n;
	}

	Activity click(int id) {
		Activity a = Device.current();
		a.findViewById(id).performClick();
		Device.run(300);
		return Device.current();
	}

	void type(int id, String text) {
		((TextView) Device.current().findViewById(id)).setText(text);
	}

	/** The rows (text1 | text2) of a list. */
	List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			TextView t2 = v.findViewById(android.R.id.text2);
			// Rows read "text1 | text2", for example "Bob | yo (2)", or just text1 when the row
			// has no second text view.
			rows.add(((TextView) v.findViewById(android.R.id.text1)).getText() + (t2 == null ? "" : " | " + t2.getText()));
		}
		System.out.println("rows: " + rows);
		return rows;
	}

	/** Device.launch casts to the launched class; MainActivity routes on to another screen. */
	Activity start() {
		try {
			return Device.launch(MainActivity.class);
		} catch (ClassCastException routed) {
			return Device.current();
		}
	}

	void signedIn() {
		pref.edit().putString("LOGIN", "111").putString("ID", "1").putString("TOKEN", "t").putString("NICK", "Me").commit();
	}

	@Test
	public void activationThenNicknameLeadsToTheList() throws Exception {
		// With no LOGIN stored, MainActivity routes to ActivationActivity.
		assertTrue(start() instanceof ActivationActivity);
		assertTrue(Device.until(() -> count("alive") > 0, 5000));
		Device.run(300);
		type(R.id.regPhone, "+1 555-0100");
		assertTrue(click(R.id.continueButton) instanceof ActivationActivity2);
		assertTrue(Device.until(() -> count("register") > 0, 3000));
		// Non-digits are stripped, so "+1 555-0100" is registered as 15550100.
		assertEquals("15550100", server.waitFor("register", 0).getString("phone"));

		click(R.id.continueButton2);
		type(R.id.regToken, "0");
		click(R.id.continueButton2);
		TextView aa2 = Device.current().findViewById(R.id.aa2);
		assertTrue(Device.until(() -> aa2.getText().toString().equals(app.getString(R.string.aa18)), 3000));
		assertEquals(app.getColor(R.color.red1), aa2.getCurrentTextColor());
		// Only the "0" attempt sends verify, so pressing continue with an empty code sends
		// nothing; the wrong code shows aa18 in red1.
		assertEquals(1, count("verify"));

		// The server's real code stores ID and TOKEN and moves on to the profile screen.
		type(R.id.regToken, server.codeFor("15550100"));
		click(R.id.continueButton2);
		assertTrue(Device.until(() -> Device.current() instanceof MyProfileActivity, 3000));
		assertFalse(pref.getString("ID", "").isEmpty());
		assertFalse(pref.getString("TOKEN", "").isEmpty());

		// Saving with an empty nick stays on the profile screen.
		assertTrue(click(R.id.saveButton) instanceof MyProfileActivity);
		type(R.id.nickText, "Ann");
		assertTrue(click(R.id.saveButton) instanceof MainActivity);
		assertEquals("Ann", pref.getString("NICK", ""));
	}

	@Test
	public void noSmsCountsDownThenReturnsToThePhoneNumber() {
		// A LOGIN with a recent LOGIN_TIME routes to ActivationActivity2.
		pref.edit().putString("LOGIN", "111").putLong("LOGIN_TIME", System.currentTimeMillis() / 1000 - 30).commit();
		Activity a2 = start();
		assertTrue(a2 instanceof ActivationActivity2);
		click(R.id.aa22);
		View wait = a2.findViewById(R.id.wait_cont);
		TextView left = a2.findViewById(R.id.time_left);
		assertEquals(View.VISIBLE, wait.getVisibility());
		// The countdown runs to 900 s after LOGIN_TIME; with 30 s already gone, 870 s remain,
		// which shows as 14:30.
		assertTrue(Device.until(() -> left.getText().toString().startsWith("14:"), 3000));
		click(R.id.aa22);
		a2.onBackPressed();
		assertEquals(View.GONE, wait.getVisibility());
		pref.edit().putLong("LOGIN_TIME", System.currentTimeMillis() / 1000 - 900).commit();
		Device.run(1500); // a countdown still running would end now
		// Back hides the wait and must stop the countdown: with LOGIN_TIME moved 900 s back, a
		// running countdown would route away, yet the screen stays.
		assertSame(a2, Device.current());

		pref.edit().putLong("LOGIN_TIME", System.currentTimeMillis() / 1000 - 901).commit();
		assertTrue(click(R.id.aa22) instanceof ActivationActivity);
		// Once 901 s have passed, aa22 returns to phone entry and clears LOGIN.
		assertEquals("", pref.getString("LOGIN", null));
	}

	@Test
	public void theListShowsChatsThenContactsAndARowOpensItsChatWhereAnInviteReachesTheMember() throws Exception {
		signedIn();
		pref.edit().putString("n900", "Friends").putString("nick222", "Bob").commit();
		DataBaseAdapter db = new DataBaseAdapter(app).open();
		db.updateConv_list("222", "yo", 0, 1, 2, 10);
		db.updateConv_list("900", "hi", 0, 3, 0, 20);
		db.syncContact(0, "222", "", 1);
		db.syncContact(0, "333", "", 1);
		db.insertGroupChatUser(0, "900", "111");
		db.insertGroupChatUser(0, "900", "222");
		db.close();

		ListView list = start().findViewById(R.id.chatList);
		// Chats come first, newest first, so the group at time 20 leads. Contacts follow with a +
		// before the phone number, and 222 is left out because it already has a chat.
		assertEquals(List.of("Friends | hi", "Bob | yo (2)", "+333 | "), rows(list));
		assertTrue(Device.until(() -> count("alive") > 0, 5000));
		Device.run(300);
		server.sendTo("111", new JSONObject("{\"cmd\":\"synccontacts\",\"data\":[\"444\"]}"));
		assertTrue(Device.until(() -> rows(list).contains("+444 | "), 3000));
		// Row 0 is group 900, so the chat opens with wcg 1 and the group's name.
		list.performItemClick(null, 0, 0);
		Device.run(300);
		assertTrue(Device.current() instanceof ChatActivity);
		assertEquals("900", pref.getString("currentChat", ""));
		assertEquals("Friends", pref.getString("currentName", ""));
		assertEquals(1, pref.getInt("wcg", 0));

		Socket member = new Socket("127.0.0.1", C.port);
		// A second raw connection logs in as 333, so the server can forward the invite to that
		// member.
		member.getOutputStream().write("{\"cmd\":\"alive\",\"phone\":\"333\"}\r\n".getBytes());
		assertTrue(Device.until(() -> count("alive") > 1, 5000));
		shadowOf(Device.current()).clickMenuItem(R.id.groupInvite);
		Device.run(300);
		ListView contacts = Device.current().findViewById(R.id.contactList);
		// The invite list offers contacts that are not yet members: 222 is a member, so 333 and
		// 444 remain.
		assertEquals(List.of("+333", "+444"), rows(contacts));
		contacts.performItemClick(null, 0, 0);
		Device.run(300);
		assertTrue(Device.current() instanceof ChatActivity);
		assertTrue(Device.until(() -> count("addgroupuser") > 0, 3000));
		JSONObject sent = server.waitFor("addgroupuser", 0);
		// The token field carries the ID preference, "1", not TOKEN.
		assertEquals("900 333 111 1", sent.getString("groupid") + " " + sent.getString("user") + " " + sent.getString("phone") + " " + sent.getString("token"));

		member.setSoTimeout(3000);
		InputStream in = member.getInputStream();
		StringBuilder got = new StringBuilder();
		byte[] b = new byte[1024];
		// Reads until the invite arrives or the stream ends; the 3000 ms socket timeout stops a
		// stall.
		for (int n; !got.toString().contains("\"addgroupuser\"") && (n = in.read(b)) > 0; ) got.append(new String(b, 0, n));
		assertTrue(got.toString(), got.toString().contains("{\"cmd\":\"addgroupuser\",\"groupid\":\"900\"}"));
		member.close();
	}

	@Test
	public void aMessageReloadsTheListAndItsNotificationOpensItsChat() throws Exception {
		signedIn();
		// The message is pushed before the app starts, so it arrives once the service connects,
		// and it both reloads the list with "(1)" and raises a notification.
		server.sendTo("111", new JSONObject("{\"cmd\":\"messagein\",\"_id\":1,\"from\":\"222\",\"msg\":\"hello\",\"mst\":1,\"msgid\":5,\"wcg\":2,\"time\":1,\"nick\":\"Bob\"}"));
		ListView list = start().findViewById(R.id.chatList);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Device.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
		assertEquals(List.of("Bob | hello (1)"), rows(list));

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		n.contentIntent.send();
		assertTrue(Device.until(() -> Device.current() instanceof ChatActivity, 3000));
		assertEquals("222", pref.getString("currentChat", ""));
		assertEquals("Bob", pref.getString("currentName", ""));
		// The notification opens chat 222 with wcg 2, as for a single contact.
		assertEquals(2, pref.getInt("wcg", 0));
	}
}
