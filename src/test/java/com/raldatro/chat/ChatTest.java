/*
 * Robolectric tests drive ChatActivity against the stub chat server. setUp signs in as 111 with
 * nick Me, stores Bob as the nick for 222, opens the database and starts a server that knows user
 * 222 and group 900 with members 111 and 222. open launches MainActivity, waits for the service's
 * alive packet and then opens a chat; rows, row and report read back what the list and the
 * database hold. The tests cover history rendering, drafts, sending and ticks, incoming messages,
 * expired groups, smiles, and location, contact and audio rows.
 */
package com.raldatro.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldatro.chat.db.DataBaseAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.ChatServer;
import stubs.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	Context app;
	SharedPreferences pref;
	DataBaseAdapter db;
	ChatServer server;
	ListView list;
	/**
	 * The list and compose fields are set by open, so they are null until a test calls it.
	 */
	TextView compose;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// The nick222 entry is the display name for 222, which later asserts expect in the title
		// bar and row headers.
		pref.edit().putString("LOGIN", "111").putString("ID", "1").putString("TOKEN", "t").putString("NICK", "Me").putString("nick222", "Bob").commit();
		db = new DataBaseAdapter(app).open();
		server = new ChatServer().user("222").group("900", "Friends", 1999999999L, "111", "222").start();
	}

	@After
	public void tearDown() {
		Device.tearDown();
		server.stop();
		db.close();
	}

	/** Opens a chat as the chat list does, once the service is connected. */
	ChatActivity open(String chat) throws Exception {
		Device.launch(MainActivity.class);
		// Waiting for alive ensures the service is connected before the chat opens, so packets
		// sent from the chat reach the server.
		assertNotNull(got("alive"));
		MainActivity.openChat(app, chat);
		Device.run(100);
		list = Device.current().findViewById(R.id.conversations);
		compose = Device.current().findViewById(R.id.messageCompose);
		return (ChatActivity) Device.current();
	}

	/** The last packet with that cmd the server got, waiting for one. */
	JSONObject got(String cmd) throws Exception {
		// Polls the server's received text for the cmd for up to 5000 ms before asking waitFor for
		// the packet.
		Device.until(() -> server.received.toString().contains("\"cmd\":\"" + cmd + "\""), 5000);
		return server.waitFor(cmd, 0);
	}

	View row(int i) {
		// Builds each row without a recycled view, so it always reflects the adapter's current
		// data.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Each text row: the header's name where shown, the text, the tick. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(i);
			Drawable tick = ((ImageView) v.findViewById(R.id.chatReport)).getDrawable();
			// Each entry looks like "Me: one ic_check1": the header name appears only when
			// headCont is visible, and the tick is named by the resource the drawable was created
			// from.
			rows.add((v.findViewById(R.id.headCont).getVisibility() == View.VISIBLE ? text(v, R.id.chathName) + ": " : "") + text(v, R.id.chatMessage)
					+ (tick == null ? "" : " " + app.getResources().getResourceEntryName(shadowOf(tick).getCreatedFromResId())));
		}
		return rows;
	}

	int report(String chat) {
		Cursor c = db.getMessages(chat);
		c.moveToLast();
		// Column 4 of the chat's newest row is what these tests compare as the tick value, 0, 1 or
		// 2.
		return c.getInt(4);
	}

	@Test
	public void aChatShowsItsHistoryWithHeadersAndTicksAndKeepsItsDraft() throws Exception {
		// The fifth argument becomes the tick: 1 shows ic_check1 and 2 shows ic_check2. Sender "0"
		// is this user, so the row reads "Me"; the 333 row must not appear in chat 222.
		db.insertMessage("222", "222", "hi", 1, 0, 5L, 2, 1L, 1L);
		db.insertMessage("222", "0", "one", 1, 1, 0L, 2, 0L, 2L);
		db.insertMessage("222", "0", "two", 1, 2, 0L, 2, 0L, 3L);
		db.insertMessage("333", "0", "elsewhere", 1, 0, 0L, 2, 0L, 4L);
		// The draft is keyed by messageText plus the contact's nick, and leaving the chat writes
		// the current text back to the same key.
		pref.edit().putString("messageTextBob", "draft").commit();
		db.syncContact(0, "222", "", 1L);
		ChatActivity a = open("222");
		assertEquals("Bob", text(a.getSupportActionBar().getCustomView(), R.id.title));
		assertEquals(List.of("Bob: hi", "Me: one ic_check1", "two ic_check2"), rows());
		assertEquals("draft", compose.getText().toString());

		// Two pause and resume cycles come first, then the broadcast count checks that one edit
		// still yields exactly one broadcast.
		for (int i = 0; i < 2; i++) {
			a.onPause();
			a.onResume();
		}
		int typing = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		compose.setText("later");
		assertEquals(typing + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		a.onBackPressed();
		Device.run(100);
		assertTrue(Device.current() instanceof MainActivity);
		assertEquals("later", pref.getString("messageTextBob", ""));
	}

	@Test
	public void aSentTextIsStoredQueuedSentAndTickedWhileAReportForAnotherChatChangesNothing() throws Exception {
		ChatActivity a = open("222");
		compose.setText("hello");
		a.findViewById(R.id.sendMessageButton).performClick();
		// Sending clears the input at once and leaves the packet in the offline queue before the
		// server answers.
		assertEquals("", compose.getText().toString());
		Cursor queued = db.getMessageOffline();
		assertTrue(queued.moveToFirst());
		long id = queued.getLong(0);
		assertTrue(queued.getString(1).contains("\"msg\":\"hello\""));

		JSONObject sent = got("message");
		// The queue row's id travels as msgid, and wcg is 2 for a chat with one contact.
		assertEquals("hello 222 2 " + id, sent.getString("msg") + " " + sent.getString("_to") + " " + sent.getInt("wcg") + " " + sent.getLong("msgid"));
		assertTrue(Device.until(() -> rows().equals(List.of("Me: hello ic_check1")), 3000));
		assertEquals(1, report("222"));
		// Once the server has taken the message, the row shows ic_check1, the tick is 1 and the
		// offline queue is empty.
		assertEquals(0, db.getMessageOffline().getCount());

		long other = db.insertMessage("333", "0", "elsewhere", 1, 0, 0L, 2, 0L, 1L);
		// A report2 naming a message in chat 333 sets only that row to 2; the open chat's rows
		// keep ic_check1.
		server.sendTo("111", new JSONObject().put("cmd", "report2").put("_id", other));
		assertTrue(Device.until(() -> report("333") == 2, 3000));
		assertEquals(List.of("Me: hello ic_check1"), rows());
	}

	@Test
	public void aMessageFromTheOtherSideAppearsInTheOpenChatOnlyAndWithoutNotification() throws Exception {
		open("222");
		// The template takes _id, sender and text; msgid is 5 in both packets.
		String in = "{\"cmd\":\"messagein\",\"_id\":%d,\"from\":\"%s\",\"msg\":\"%s\",\"mst\":1,\"msgid\":5,\"wcg\":2,\"time\":1,\"nick\":\"Bob\"}";
		server.sendTo("111", new JSONObject(String.format(in, 1, "333", "not here")));
		server.sendTo("111", new JSONObject(String.format(in, 2, "222", "yo")));
		assertTrue(Device.until(() -> rows().equals(List.of("Bob: yo")), 3000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		// Only the message for the chat that is not open raises a notification, so exactly one
		// exists and it carries "not here".
		assertEquals("not here", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void anExpiredGroupHidesTheInputAndLeavingItRemovesTheChat() throws Exception {
		// With this group_limit900 value the group counts as expired, so the input row is hidden.
		pref.edit().putString("n900", "Friends").putLong("group_limit900", 1000L).commit();
		db.updateConv_list("900", "hi", 0, 3, 0, 1L);
		db.insertMessage("900", "222", "hi", 1, 0, 5L, 1, 1L, 1L);
		ChatActivity a = open("900");
		assertEquals(View.GONE, a.findViewById(R.id.linear_layout).getVisibility());

		shadowOf(a).clickMenuItem(R.id.groupLeave);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		assertTrue(Device.current() instanceof MainActivity);
		assertEquals("900", got("leavegroup").getString("groupid"));
		assertEquals(0, db.getMessages("900").getCount());
		assertEquals(0, db.getMessageCount("900").getCount());
		// Leaving deletes the chat's messages and count rows at once, but the queued leavegroup
		// disappears only after the server's answer, hence the wait.
		assertTrue(Device.until(() -> db.getMessageOffline().getCount() == 0, 3000));
	}

	@Test
	public void aTappedSmileIsSentAsAPictureAndKeptFirst() throws Exception {
		// A stored recent smile already exists; after "love" is tapped, it must come first in
		// getSmiles.
		db.addSmile("sad");
		ChatActivity a = open("222");
		a.showSmiles(null);
		Device.run(100);
		ViewPager pager = a.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		pager.findViewWithTag("love").performClick();
		// A tapped smile enters the input as its name in brackets, and the sent row renders it as
		// one ImageSpan.
		assertEquals("[love]", compose.getText().toString());
		a.findViewById(R.id.sendMessageButton).performClick();
		Spanned shown = (Spanned) ((TextView) row(0).findViewById(R.id.chatMessage)).getText();
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		Cursor recent = db.getSmiles();
		assertTrue(recent.moveToFirst());
		assertEquals("love", recent.getString(0));

		a.onBackPressed();
		// Back first closes the smile pager instead of finishing the activity.
		assertEquals(View.GONE, pager.getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void locationAndContactRowsShowTheirTexts() throws Exception {
		// Type 6 rows hold LAT, LON, ADDR1 and ADDR2 lines, and type 7 rows hold N and TEL lines.
		db.insertMessage("222", "222", "LAT:1.5\nLON:2.5\nADDR1:Main St 1\nADDR2:Springfield", 6, 0, 5L, 2, 1L, 1L);
		db.insertMessage("222", "222", "N:Ann\nTEL:+1 555", 7, 0, 6L, 2, 1L, 2L);
		for (long msgid = 7; msgid < 9; msgid++) {
			// Audio rows are type 8, and each file is named after the row id that insertMessage
			// returns, with .3gp appended.
			File f = new File(Environment.getExternalStorageDirectory(), "kenzapp/audio/" + db.insertMessage("222", "222", "au", 8, 0, msgid, 2, 1L, msgid) + ".3gp");
			f.getParentFile().mkdirs();
			f.createNewFile();
			// Only the first audio file makes the shadow player throw an IOException when it
			// opens.
			if (msgid == 7) ShadowMediaPlayer.addException(DataSource.toDataSource(f.getAbsolutePath()), new IOException("corrupt"));
		}
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		open("222");
		// A location row shows ADDR2 as its header and ADDR1 as its body.
		assertEquals("Springfield Main St 1", text(row(0), R.id.chatCntH) + " " + text(row(0), R.id.chatCntB));
		assertEquals("Ann +1 555", text(row(1), R.id.chatCntH) + " " + text(row(1), R.id.chatCntB));

		View corrupt = row(2), audio = row(3);
		corrupt.findViewById(R.id.chatAction).performClick();
		Device.run(300);
		// The corrupt clip is tapped twice to check that a failed start leaves the row usable.
		corrupt.findViewById(R.id.chatAction).performClick();
		audio.findViewById(R.id.chatAction).performClick();
		SeekBar bar = audio.findViewById(R.id.audioProgressBar);
		assertTrue(Device.until(() -> bar.getProgress() > 0, 3000));
		// Progress rises while the clip plays and drops back to 0 when it ends.
		assertTrue(Device.until(() -> bar.getProgress() == 0, 3000));
		audio.findViewById(R.id.chatAction).performClick(); // played through: plays again
		assertTrue(players.get(players.size() - 1).isPlaying());
		// A replay makes a new player, and the one before it has reached END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 2)).getState());
	}
}
