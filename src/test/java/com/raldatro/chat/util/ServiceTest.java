/*
 * Robolectric tests check the app's TCP service against the stub chat server, with raw sockets
 * standing in for other phones. count counts only packets whose phone is 111, so it sees just what
 * this app sent. connect starts the service and waits for its alive packet; phone and say log in
 * and write newline-ended JSON packets; read collects bytes until it can slice one packet out;
 * tick reads a message's report value. The tests cover incoming messages and duplicates, split and
 * merged packets, the offline queue, contact sync with avatars, boot, and network changes.
 */
package com.raldatro.chat.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.raldatro.chat.C;
import com.raldatro.chat.db.DataBaseAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.ChatServer;
import stubs.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	Application app;
	DataBaseAdapter db;
	ChatServer server;
	@Rule
	public TemporaryFolder avatars = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LOGIN", "111").putString("ID", "1").putString("TOKEN", "t").putString("NICK", "Me").commit();
		db = new DataBaseAdapter(app).open();
		// Two known users mean contact sync should store both 222 and 333.
		server = new ChatServer().user("222").user("333").avatars(avatars.getRoot()).start();
	}

	@After
	public void tearDown() {
		Device.tearDown();
		server.stop();
	}

	/** How many packets with that cmd the app has sent. */
	int count(String cmd) {
		int n = 0;
		synchronized (server.received) {
			for (JSONObject p : server.received) if (cmd.equals(p.optString("cmd")) && "111".equals(p.optString("phone"))) n++;
		}
		return n;
	}

	/** The app's service runs and has said alive on its connection. */
	void connect() {
		// This call matters for its effect of getting the service running.
		TCP.isTCPRunning(app);
		assertTrue(Device.until(() -> count("alive") > 0, 5000));
	}

	/** The other phone, online with the server. */
	Socket phone(String number) throws Exception {
		Socket s = new Socket("127.0.0.1", C.port);
		// A 5000 ms read timeout makes read fail instead of hanging.
		s.setSoTimeout(5000);
		say(s, "{\"cmd\":\"alive\",\"phone\":\"" + number + "\"}");
		return s;
	}

	void say(Socket s, String json) throws Exception {
		s.getOutputStream().write((json + "\r\n").getBytes());
	}

	/** What the phone reads up to and with the packet that has that cmd. */
	JSONObject read(Socket s, String cmd) throws Exception {
		InputStream in = s.getInputStream();
		StringBuilder got = new StringBuilder();
		byte[] b = new byte[1024];
		String key = "{\"cmd\":\"" + cmd + "\"";
		while (!got.toString().contains(key) || got.indexOf("}", got.indexOf(key)) < 0) got.append(new String(b, 0, in.read(b)));
		// The slice ends at the first closing brace after the key, so it parses flat packets only.
		return new JSONObject(got.substring(got.indexOf(key), got.indexOf("}", got.indexOf(key)) + 1));
	}

	long tick(long id) {
		Cursor c = db.getMessages("222");
		long r = -1;
		while (c.moveToNext()) if (c.getLong(0) == id) r = c.getLong(c.getColumnIndexOrThrow("report"));
		c.close();
		return r;
	}

	@Test
	public void aMessageFromTheOtherPhoneIsStoredOnceReportedNotifiedAndSounded() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		connect();
		Device.run(1000); // a sound comes at most once a second
		Socket bob = phone("222");
		String hello = "{\"cmd\":\"message\",\"mst\":1,\"wcg\":2,\"_to\":\"111\",\"msg\":\"hello\",\"msgid\":5,\"nick\":\"Bob\",\"phone\":\"222\"}";
		say(bob, hello);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Device.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(players.get(0).isPlaying());
		// The receipt's _id is Bob's own msgid, 5.
		assertEquals(5, read(bob, "report2").getLong("_id"));

		say(bob, hello); // sent again, as the other phone's offline queue does
		say(bob, "{\"cmd\":\"message\",\"mst\":1,\"wcg\":2,\"_to\":\"111\",\"msg\":\"hey\",\"msgid\":6,\"phone\":\"333\"}");
		// The 333 message was written after the repeat on the same socket, so once its
		// notification shows, the repeat has been handled as well, yet chat 222 still has one row.
		assertTrue(Device.until(() -> "+333".equals(String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE))), 5000));
		assertEquals(1, db.getMessages("222").getCount());
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("Async".equals(i.getAction()) && i.getIntExtra("type", 0) < 3) assertEquals(app.getPackageName(), i.getPackage());

		// three packets in one read, then one cut across reads with a tail of five bytes
		String in = "{\"cmd\":\"messagein\",\"_id\":%d,\"from\":\"%s\",\"msg\":\"%s\",\"mst\":1,\"msgid\":%1$d,\"wcg\":2,\"time\":1}";
		// The %1$d in the template reuses _id as msgid, and the three packets arrive in one write
		// with no separator between them.
		server.sendRaw("111", String.format(in, 11, "444", "a") + String.format(in, 12, "555", "b") + String.format(in, 13, "666", "c"));
		String big = String.format(in, 14, "777", "x".repeat(2000));
		server.sendRaw("111", big.substring(0, big.length() - 5));
		// The 2000-character packet is cut so that its last five bytes arrive in a second write.
		server.sendRaw("111", big.substring(big.length() - 5));
		for (String chat : List.of("444", "555", "666", "777")) assertTrue(chat, Device.until(() -> db.getMessages(chat).getCount() == 1, 5000));
		bob.close();
	}

	@Test
	public void anOwnMessageQueuedOfflineGoesOutWithAliveAndGetsBothTicks() throws Exception {
		long id = db.insertMessage("222", "0", "hi", 1, 0, 0L, 2, 0L, 1L);
		db.insertMessageOffline(id, "{\"cmd\":\"message\",\"type\":2,\"mst\":1,\"wcg\":2,\"_to\":\"222\",\"msg\":\"hi\",\"msgid\":" + id + ",\"phone\":\"111\",\"token\":\"1\"}", 1L);
		// With the server down while the service starts, the queued message cannot go out yet.
		server.stop(); // away while the service starts
		TCP.isTCPRunning(app);
		// The test waits until the connection thread has its handler, so sendAlivePacket has
		// somewhere to run.
		assertTrue(Device.until(() -> TCP.clientThread != null && TCP.clientThread.sendHandler != null, 5000));
		server.start();
		Socket bob = phone("222");
		TCP.sendAlivePacket(); // finds no connection and opens one, whose answers are read
		// Tick 1 means the server accepted the message, after which the offline row is gone.
		assertTrue(Device.until(() -> tick(id) == 1, 5000));
		assertEquals(id, server.waitFor("message", 0).getLong("msgid"));
		assertEquals(0, db.getMessageOffline().getCount());

		JSONObject in = read(bob, "messagein");
		assertEquals("hi", in.getString("msg"));
		// Bob's report names the app's msgid and raises the tick to 2.
		say(bob, "{\"cmd\":\"report\",\"_id\":" + in.getLong("_id") + ",\"msgid\":" + id + ",\"phone\":\"222\"}");
		assertTrue(Device.until(() -> tick(id) == 2, 5000));
		bob.close();
	}

	@Test
	public void syncContactsStoresTheContactsAndSavesTheirAvatars() throws Exception {
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		// Fills a 20 by 20 image with varying pixels and saves it as 222's avatar.
		for (int i = 0; i < 400; i++) img.setRGB(i % 20, i / 20, i * 99991);
		ImageIO.write(img, "png", avatars.newFile("222.png"));
		connect();
		// The avatar is saved through ImageStorage under the contact's phone number.
		assertTrue(Device.until(() -> ImageStorage.checkifImageExists("222"), 5000));
		Cursor c = db.getContacts();
		List<String> phones = new ArrayList<>();
		while (c.moveToNext()) phones.add(c.getString(0));
		c.close();
		assertEquals(List.of("222", "333"), phones);
	}

	@Test
	public void bootStartsTheServiceAndTheNetworkStopsAndStartsIt() throws Exception {
		Field restarted = TCP.class.getDeclaredField("aliveTimeRestart"); // as in a new process
		restarted.setAccessible(true);
		// Resetting aliveTimeRestart lets the boot broadcast start the service as it would in a
		// fresh process.
		restarted.set(null, 0L);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(Device.until(() -> count("alive") > 0, 5000));
		assertNotNull(Device.service(TCP.class));
		Device.run(500);
		long starts = 0;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Messenger")) if (l.msg.equals("Starting Service")) starts++;
		// Boot must start the service exactly once.
		assertEquals(1, starts);
		// The connection thread is kept so the test can check that it ends.
		Thread connection = TCP.clientThread.sendHandler.getLooper().getThread();

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Device.until(() -> Device.service(TCP.class) == null, 3000));
		assertNull(TCP_socket.socket);
		assertTrue(Device.until(() -> !connection.isAlive(), 3000));
		boolean banner = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) banner |= i.getIntExtra("type", 0) == 5000;
		// With no active network, the service stops, the socket field is cleared, the thread ends
		// and a broadcast of type 5000 goes out.
		assertTrue(banner);

		shadowOf(cm).setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Device.until(() -> count("alive") > 1, 5000));
		// When the network is back, the service starts again and sends a new alive packet.
		assertNotNull(Device.service(TCP.class));
	}
}
