/*
 * Tests reading-position sync by two ways: the network sync, which SyncServer stores as files in a
 * temporary folder, and the file sync, which writes a record file when the reader pauses and
 * offers another device's record when it resumes. The low two bits of the view-mode setting pick
 * the way: command 75 sets them to 2 and then back to 0, and a test sets them to 1 for the file
 * sync. A test plays a second device by changing the device id, so that the stored position counts
 * as another device's. The last test feeds replies and records to syncPosStruct directly.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import server.SyncServer;

import static com.obrovex.alr.NavigationTest.at;
import static com.obrovex.alr.ReaderStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading-position sync. The network sync reaches the stand-in SyncServer on port 80 of this
 * machine through the host name fixed in the code, which the surefire JVM's jdk.net.hosts.file
 * (src/test/resources/network/hosts) gives as the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkSyncTest {

	static final String BOOK = "src/test/resources/books/sample.fb2";
	/**
	 * Its low two bits hold the sync way in these tests.
	 */
	static final int MODE = R.string.key_view_mode;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File stored;
	ServerSocket server;
	int mode;
	String user;
	long device;

	@Before
	public void startServer() throws Exception {
		stored = tmp.newFolder();
		// Each position the server receives is written into stored, which the tests count.
		server = SyncServer.start(80, stored);
		// Saved before the tests change them; stopServer puts them back.
		mode = PrefManager.getInt(MODE);
		user = PrefManager.getString(R.string.pref_bookadmin_name);
		device = PrefManager.getLong(R.string.pref_dev_id);
	}

	/** The settings outlive a test (they are static): the ones changed here are put back. */
	@After
	public void stopServer() throws Exception {
		server.close();
		PrefManager.setInt(MODE, mode);
		PrefManager.setString(R.string.pref_bookadmin_name, user);
		PrefManager.setLong(R.string.pref_dev_id, device);
	}

	/** Command 98 shows dialog 25: item 0 reads the position, item 1 writes it. */
	static Dialog syncMenu(AlReader3Activity a, int item) throws Exception {
		ReaderStart.step(a, "cmd:98");
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns the menu dialog so callers can tell a later dialog, such as an offer, from it.
		shadowOf((AlertDialog) d).clickOnItem(item);
		return d;
	}

	@Test
	public void writesThePositionToTheServerAndOffersItOnAnotherDevice() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		PrefManager.setString(R.string.pref_bookadmin_name, "reader one");
		// Command 75 switches the network sync on (low bits 2) and, run again at the end, off (0).
		ReaderStart.step(a, "cmd:75");
		assertEquals(2, PrefManager.getInt(MODE) & 3);
		ReaderStart.step(a, "key:VOLUME_DOWN");
		ReaderStart.step(a, "key:VOLUME_DOWN");
		final int read = at();
		assertTrue(read > 0);
		syncMenu(a, 1);
		// The sync runs in the background, so the test waits until the server has stored a file.
		assertTrue(until(() -> stored.list().length > 0));

		// the same user on another device, at the book's start
		PrefManager.setLong(R.string.pref_dev_id, 987654321098765L);
		ReaderStart.step(a, "cmd:9");
		assertEquals(0, at());
		// After the read a new dialog offers the stored position; its OK moves the reader there.
		final Dialog menu = syncMenu(a, 0);
		assertTrue(until(() -> ShadowDialog.getLatestDialog() != menu));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderStart.settle(a);
		assertEquals(read, at());

		ReaderStart.step(a, "cmd:75");
		assertEquals(0, PrefManager.getInt(MODE) & 3);
	}

	@Test
	public void fileSyncWritesOnPauseAndOffersAnotherDevicesPositionOnResume() throws Exception {
		ActivityController<AlReader3Activity> c = ReaderStart.open(BOOK);
		AlReader3Activity a = c.get();
		// Keeps the other bits and sets the low two to 1, e.g. 6 (binary 110) gives 4 | 1 = 5.
		PrefManager.setInt(MODE, PrefManager.getInt(MODE) & ~3 | 1);
		ReaderStart.step(a, "key:VOLUME_DOWN");
		final int read = at();
		// Command 9 returns to the book's start, so the record written on pause holds position 0.
		ReaderStart.step(a, "cmd:9");

		c.pause();
		File record = new File(PrefManager.getString(R.string.DIR_ROOT) + AlApp.myDIRSync0 + AlApp.main_book.book_files0);
		// A record reads "#device#position".
		assertEquals("#" + PrefManager.getLong(R.string.pref_dev_id) + "#0", new String(Files.readAllBytes(record.toPath())));

		// Another device's record at the read position makes resume offer it.
		Files.write(record.toPath(), ("#1234567890123#" + read).getBytes());
		Dialog before = ShadowDialog.getLatestDialog();
		c.resume();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer != before && offer.isShowing());
		((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderStart.settle(a);
		assertEquals(read, at());
		record.delete();
	}

	@Test
	public void aMissingPositionIsNoErrorButAServerThatIsDownIs() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		PrefManager.setString(R.string.pref_bookadmin_name, "reader one");
		final Dialog menu = syncMenu(a, 0);
		// A reply with no stored value leaves no error and no result: no new dialog and no toast.
		assertTrue(until(() -> AlApp.main_sync0.getError() == null));
		ReaderStart.settle(a);
		assertFalse(AlApp.main_sync0.getRes());
		assertSame(menu, ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());

		// without a user name nothing is written
		PrefManager.setString(R.string.pref_bookadmin_name, "");
		syncMenu(a, 1);
		// Nothing to wait for here, so a fixed pause lets a write, if any, reach the server.
		Thread.sleep(300);
		assertEquals(0, stored.list().length);

		server.close();
		syncMenu(a, 0);
		// With the server down the read ends in a toast that starts with the sync error text.
		assertTrue(until(() -> ShadowToast.getLatestToast() != null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(AlApp.main_resource.getString(R.string.errorSync)));
	}

	@Test
	public void readsOnlyWellFormedRecordsOfOtherDevices() {
		ReaderStart.start(BOOK);
		long own = 4444444444444L;
		PrefManager.setLong(R.string.pref_dev_id, own);
		syncPosStruct s = new syncPosStruct();
		// A reply "1!device!position" counts only when its device id is well formed (here 13
		// digits, not 2 or 25); the own device or position 0 gives no new position; getError
		// returns the reply itself.
		String[][] replies = {
				// reply, usable, new position
				{"1!1234567890123!4096", "true", "4096"},
				{"1!" + own + "!4096", "true", "-1"},
				{"1!1234567890123!0", "true", "-1"},
				{"1!12!4096", "false", "-1"},
				{"1!1234567890123456789012345!4096", "false", "-1"},
		};
		for (String[] r : replies) {
			s.reset();
			s.scanNet(r[0]);
			assertEquals(r[0], r[1] + " " + r[2], s.getRes() + " " + s.getNewPos());
			assertEquals(r[0], s.getError());
		}
		s.reset();
		s.scanNet("value not found");
		assertNull(s.getError());

		// File records "#device#position" follow the same rules.
		String[][] records = {
				{"#1234567890123#4096", "true", "4096"},
				{"#" + own + "#4096", "true", "-1"},
				{"#12#4096", "false", "-1"},
		};
		for (String[] r : records) {
			s.reset();
			s.scanFile(r[0].getBytes(), r[0].length());
			assertEquals(r[0], r[1] + " " + r[2], s.getRes() + " " + s.getNewPos());
		}
	}
}
