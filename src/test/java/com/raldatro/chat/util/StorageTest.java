/*
 * Tests feed JSON strings straight into TCP_parser.incomming, with no server involved, and check
 * the database rows, the offline queue and the broadcasts the parser sends. setUp only creates the
 * adapter, so the tests call db.open() before reading. first reads the newest row of a cursor and
 * closes it.
 */
package com.raldatro.chat.util;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.raldatro.chat.db.DataBaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	Application app;
	SharedPreferences pref;
	DataBaseAdapter db;

	@Before
	public void setUp() {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		db = new DataBaseAdapter(app);
	}

	void in(String json) {
		TCP_parser.incomming(json, app, db, pref);
	}

	String messagein(long id, long msgid) {
		// _id is sent as a quoted string, while msgid is a number.
		return "{\"cmd\":\"messagein\",\"_id\":\"" + id + "\",\"from\":\"222\",\"msg\":\"hi\",\"mst\":1,\"msgid\":" + msgid + ",\"wcg\":2,\"time\":1,\"nick\":\"Bob\"}";
	}

	long first(Cursor c, String column) {
		c.moveToLast();
		long n = c.getLong(c.getColumnIndexOrThrow(column));
		c.close();
		return n;
	}

	int shown() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getIntExtra("type", 0) == 3 && i.getIntExtra("mst", 0) == 1) n++;
		return n;
	}

	@Test
	public void repeatedMessageIsStoredAndNotifiedOnceAndReportedEachTime() {
		in(messagein(5, 7));
		// Repeating _id 5 and msgid 7 must store and show the message once, yet each copy gets its
		// own report.
		in(messagein(5, 7));
		assertEquals(1, db.open().getMessages("222").getCount());
		assertEquals(1, shown());
		int reports = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (String.valueOf(i.getStringExtra("msg")).contains("\"cmd\":\"report\"")) reports++;
		assertEquals(2, reports);
	}

	@Test
	public void reportsSetTheTickAndReport1EmptiesTheOfflineQueue() {
		long id = db.open().insertMessage("222", "0", "mine", 1, 0, 0L, 2, 0L, 1L);
		db.insertMessageOffline(id, "{\"cmd\":\"message\",\"msgid\":" + id + "}", 1L);
		// report1 matches by msgid: it sets the tick to 1 and empties the queue. report2 matches
		// by _id and sets the tick to 2.
		in("{\"cmd\":\"report1\",\"msgid\":" + id + "}");
		assertEquals(1, first(db.getMessages("222"), "report"));
		assertEquals(0, db.open().getMessageOffline().getCount());
		in("{\"cmd\":\"report2\",\"_id\":" + id + "}");
		assertEquals(2, first(db.getMessages("222"), "report"));
	}

	@Test
	public void unreadCountRisesForAClosedChatAndStaysForTheOpenOne() {
		in(messagein(1, 11));
		in(messagein(2, 12));
		assertEquals(2, first(db.open().getMessageCount("222"), "msgcount"));
		// With 222 as the notified open chat, a third message is stored but the unread count stays
		// at 2.
		pref.edit().putString("currentChatNotify", "222").commit();
		in(messagein(3, 13));
		assertEquals(2, first(db.open().getMessageCount("222"), "msgcount"));
		assertEquals(3, db.open().getMessages("222").getCount());
	}

	@Test
	public void leaveGroupReportDropsTheQueuedLeave() {
		Utils.leaveGroup(app, "900");
		// The queued leave is stored under the group id, 900.
		assertEquals(900, first(db.open().getMessageOffline(), "_id"));
		in("{\"cmd\":\"leavegroupreport\",\"groupid\":\"900\"}");
		assertEquals(0, db.open().getMessageOffline().getCount());
	}

	@Test
	public void qrParserReadsLocationAndContactTexts() {
		Map<String, String> loc = new ContactParser().QRparser(new String[]{"LAT:", "LON:", "ADDR1:", "ADDR2:"}, "LAT:1.5\nLON:2.5\nADDR1:Main St 1\nADDR2:Springfield", '\n');
		assertEquals("1.5", loc.get("LAT:"));
		assertEquals("Springfield", loc.get("ADDR2:"));
		Map<String, String> cnt = new ContactParser().QRparser(new String[]{"N:", "TEL:", "ADR:", "EMAIL:"}, "N:Ann\nTEL:+1 555", '\n');
		assertEquals("Ann", cnt.get("N:"));
		assertEquals("+1 555", cnt.get("TEL:"));
		// Keys keep their trailing colon, and keys absent from the text, such as ADR and EMAIL,
		// stay out of the map, leaving two entries.
		assertEquals(2, cnt.size());
	}
}
