/*
 * Drives the network library grid end to end under Robolectric. Each test that needs a catalogue
 * first starts an OpdsServer on a port the system picks, serving a temporary folder of three
 * copied books two to a page; it then opens AlReader3GridNet from the reader and acts on it
 * through grid clicks, dialogs, context menus and options-menu items. After each action the test
 * settles the grid's own task manager, because feeds load in background tasks. Results are read
 * back as "type title" rows, as the packed library list the reader keeps, as result intents and as
 * downloaded files. serve must run before openLibraries, and openShelf does both in that order.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import server.OpdsServer;

import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.settle;
import static com.obrovex.alr.ReaderStart.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network libraries, opened from the reading screen (command 70), against the stand-in OPDS
 * server on a free loopback port, serving a folder of three books two to a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkLibraryTest {

	/**
	 * Holds the shelf folder, and the downloads of nothing else; JUnit removes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File books;
	/**
	 * Set by serve; a test may close it and put a new server in its place, and tests that never
	 * serve leave it null.
	 */
	ServerSocket server;
	/**
	 * The reader started without a book; it receives the grid's result in returnTo.
	 */
	AlReader3Activity reader;
	/**
	 * The grid screen, built by started once the reader has asked for it.
	 */
	AlReader3GridNet net;

	/**
	 * Settings this class changes (search and sync via view mode elsewhere), saved in makeBooks
	 * and put back in stopServer.
	 */
	String lastSearch;
	int viewMode;

	@Before
	public void makeBooks() throws Exception {
		// Read before any test step runs, so that stopServer restores the values from before this
		// test.
		lastSearch = PrefManager.getString(R.string.key_last_search);
		viewMode = PrefManager.getInt(R.string.key_view_mode);
		books = tmp.newFolder("shelf");
		// Each copy keeps only the last part of its path, e.g. "network/red-harbour.fb2" becomes
		// "red-harbour.fb2" in the shelf.
		for (String f : new String[] {"books/sample.fb2", "books/test.mobi", "network/red-harbour.fb2"})
			Files.copy(new File("src/test/resources/" + f).toPath(), new File(books, new File(f).getName()).toPath());
	}

	@After
	public void stopServer() throws Exception {
		// Null when the test never called serve, as in leavesForAnotherListOfBooks.
		if (server != null)
			server.close();
		// the settings outlive a test (they are static): the ones changed here are put back
		PrefManager.setString(R.string.key_last_search, lastSearch);
		PrefManager.setInt(R.string.key_view_mode, viewMode);
	}

	/**
	 * A null user means no login; digest picks Digest over Basic, as
	 * opensCataloguesThatAskForALogin shows. Port 0 lets the system choose, so the real port is
	 * read back from the socket.
	 */
	int serve(String user, String password, boolean digest) throws Exception {
		server = OpdsServer.start(0, books, 2, user, password, digest);
		return server.getLocalPort();
	}

	/** The reading screen's command 70 starts the network libraries for a result. */
	void openLibraries() {
		reader = ReaderStart.start(null);
		// Command 70 makes the reader start the grid for a result; started checks the class and
		// REQUEST_NETLIB before building it.
		reader.onCustomCommand(70, 0);
		net = started(reader, AlReader3GridNet.class, AlReader3Activity.REQUEST_NETLIB);
	}

	/** The libraries, with the stand-in server's feed added as the last one; gives its port. */
	int openShelf() throws Exception {
		int port = serve(null, null, false);
		openLibraries();
		// An empty authority means the library is added without a login.
		addLibrary("127.0.0.1:" + port + "/opds", "");
		return port;
	}

	/** The "add library" row opens dialog 1: address and "user:password". */
	void addLibrary(String address, String authority) throws Exception {
		// Libraries fill positions 0 to size-1 and the row at size lists downloads (see
		// downloadsFromTheContextMenuAndListsTheDownload), so size+1 is the add row.
		click(net.arrLib.size() + 1);
		// The dialog the click just opened is the latest one shown.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editor)).setText(address);
		((EditText) d.findViewById(R.id.authority)).setText(authority);
		ok(d);
	}

	/** The dialog's OK button; its handler runs on the main looper. */
	void ok(AlertDialog d) throws Exception {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(net.mAsyncTaskManager);
	}

	void click(int position) throws Exception {
		// No view is passed; the position doubles as the row id.
		net.mGrid.performItemClick(null, position, position);
		settle(net.mAsyncTaskManager);
	}

	/** The grid's rows as "type title" ("-" for the ".." row). */
	List<String> rows() {
		List<String> res = new ArrayList<String>();
		ListAdapter ad = net.mGrid.getAdapter();
		// An adapter that is still null gives an empty list rather than failing.
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			AlReader3GridNet.OneRecordItem it = (AlReader3GridNet.OneRecordItem) ad.getItem(i);
			if (it != null)
				res.add(it.library == null ? "-" : it.library.type + " " + it.library.title);
		}
		return res;
	}

	void layOut() {
		// 360 x 640 pixels match the w360dp-h640dp-mdpi qualifiers, since mdpi is one pixel per
		// dp; without a layout the grid has no children.
		net.mGrid.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		net.mGrid.layout(0, 0, 360, 640);
	}

	/** A long press on a grid row: its context menu, and the item picked in it. */
	void contextItem(int position, int item) throws Exception {
		layOut();
		// position is a child index, so it names the same row as the adapter only while the grid
		// shows its first row at the top.
		assertTrue(net.mGrid.showContextMenuForChild(net.mGrid.getChildAt(position)));
		// The context menu shows as a list dialog; item is the entry picked in it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		settle(net.mAsyncTaskManager);
	}

	/**
	 * The root feed of the test server: the ".." row, its search link (type 32) and three
	 * navigation feeds (type 1).
	 */
	static final List<String> ROOT = Arrays.asList("-", "32 Search", "1 New books", "1 Books by title", "1 Authors");

	@Test
	public void addsALibraryAndBrowsesItsFeedsPageByPage() throws Exception {
		int port = serve(null, null, false);
		openLibraries();
		addLibrary("127.0.0.1:" + port, "");
		int lib = net.arrLib.size() - 1;
		assertEquals("http://127.0.0.1:" + port, net.arrLib.get(lib).main_addres);

		// Opening the library shows its root feed and takes the feed's title as the screen title.
		click(lib);
		assertEquals(ROOT, rows());
		assertEquals("Books in shelf", net.getTitle());
		// Row 3 is "Books by title": two books, then the next-page row (type 8).
		click(3);
		assertEquals(Arrays.asList("-", "2 Red Harbour Nights", "2 test", "8 Next page"), rows());
		// Row 3 is now the next-page row; the second page has one book and a "16 .." row back to
		// the first page.
		click(3);
		assertEquals(Arrays.asList("-", "16 ..", "2 The Lighthouse Keeper"), rows());
		click(1);
		assertEquals("2 Red Harbour Nights", rows().get(1));
		// The ".." row at 0 goes up one level each time: first to the root feed, then to the
		// library list, where the library now shows type 0 with the feed's title.
		click(0);
		assertEquals(ROOT, rows());
		click(0);
		assertEquals("0 Books in shelf", rows().get(lib));

		// the list, with the title the feed gave, is kept for the next visit
		net.finish();
		returnTo(reader);
		ArrayList<OneLibraries> kept = new ArrayList<OneLibraries>();
		OneLibraries.unpackAll(kept, AlApp.getMainFavor().getOPDSName());
		assertEquals("Books in shelf", kept.get(lib).title);
		assertEquals("http://127.0.0.1:" + port, kept.get(lib).main_addres);
	}

	@Test
	public void editsRenamesAndDeletesLibraries() throws Exception {
		int port = serve(null, null, false);
		openLibraries();
		int n = net.arrLib.size();
		// Context item 0 on the first library edits its address and login in the same editor and
		// authority fields as the add dialog.
		contextItem(0, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editor)).setText("127.0.0.1:" + port + "/opds");
		((EditText) d.findViewById(R.id.authority)).setText("ann:pw");
		ok(d);
		// Context item 1 renames; the editor field now holds the name.
		contextItem(0, 1);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editor)).setText("Home shelf");
		ok(d);
		// Context item 2 on the second library deletes it once the confirm dialog's OK is pressed,
		// leaving n - 1 libraries.
		contextItem(1, 2);
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		net.finish();
		returnTo(reader);

		ArrayList<OneLibraries> kept = new ArrayList<OneLibraries>();
		OneLibraries.unpackAll(kept, AlApp.getMainFavor().getOPDSName());
		assertEquals(n - 1, kept.size());
		assertEquals("Home shelf", kept.get(0).title);
		assertEquals("http://127.0.0.1:" + port + "/opds", kept.get(0).main_addres);
		assertEquals("ann:pw", kept.get(0).authority);
	}

	@Test
	public void searchesTheCatalogue() throws Exception {
		openShelf();
		click(net.arrLib.size() - 1);
		// Row 1 is the feed's search link; it opens a dialog for the query.
		click(1);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editor)).setText("keeper marlow");
		ok(d);
		assertEquals(Arrays.asList("-", "2 The Lighthouse Keeper"), rows());
		// The query is kept as the last search, which is why stopServer restores that setting.
		assertEquals("keeper marlow", PrefManager.getString(R.string.key_last_search));
	}

	@Test
	public void bookmarksAPlaceAndOpensItFromTheLibraryRoot() throws Exception {
		openShelf();
		click(net.arrLib.size() - 1);
		click(3);
		// Bookmarks the "Books by title" page, then goes back to the library's root.
		shadowOf(net).clickMenuItem(R.id.net_add_history);
		shadowOf(net).clickMenuItem(R.id.net_back);
		settle(net.mAsyncTaskManager);
		// The bookmark follows the five root rows, at index 5, as type 128; opening it returns to
		// the same page.
		assertEquals("128 Books by title", rows().get(5));
		click(5);
		assertEquals(Arrays.asList("-", "2 Red Harbour Nights", "2 test", "8 Next page"), rows());
	}

	@Test
	public void showsABooksPropertiesWithItsCoverThenDownloadsAndReadsIt() throws Exception {
		openShelf();
		click(net.arrLib.size() - 1);
		click(3);
		click(1);
		// Clicking the first book starts the properties screen for a result; its cover loads in
		// its own task manager, hence the settle on it.
		AlReader3PropertiesNet props = started(net, AlReader3PropertiesNet.class, AlReader3GridNet.REQUEST_FILEPROPERTY);
		settle(props.mAsyncTaskManager);
		assertEquals("Red Harbour Nights", ((TextView) props.findViewById(R.id.text_status1)).getText().toString());
		assertEquals("Tom Vane", ((TextView) props.findViewById(R.id.text_status2)).getText().toString());
		Bitmap cover = ((BitmapDrawable) ((ImageView) props.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		assertEquals(30, cover.getWidth());

		// Clicking the title downloads the book and sets the path as the result; the file name is
		// built from author and title with spaces as underscores.
		props.findViewById(R.id.text_status1).performClick();
		settle(props.mAsyncTaskManager);
		String path = shadowOf(props).getResultIntent().getStringExtra("FILE");
		assertEquals(PrefManager.getDownloadPath() + "Tom_Vane/Red_Harbour_Nights.fb2.zip", path);
		assertTrue(new File(path).length() > 0);

		// With the file as result the grid finishes too, and the reader then opens the book.
		returnTo(net);
		assertTrue(net.isFinishing());
		returnTo(reader);
		assertTrue(ReaderStart.shows(reader).contains("Red Harbour Nights"));
	}

	@Test
	public void downloadsFromTheContextMenuAndListsTheDownload() throws Exception {
		openShelf();
		int lib = net.arrLib.size() - 1;
		click(lib);
		click(3);
		// Context item 2 on the second book ("test") downloads it straight away.
		contextItem(2, 2);
		assertEquals(AlApp.main_resource.getString(R.string.sett_success), ShadowToast.getTextOfLatestToast());
		// A book with no author is saved under the "_" folder.
		File got = new File(PrefManager.getDownloadPath() + "_/test.mobi");
		assertEquals(new File(books, "test.mobi").length(), got.length());

		// Two ".." clicks lead back to the library list; lib + 1 is the downloads row.
		click(0);
		click(0);
		click(lib + 1);
		// (the history may hold downloads of earlier tests: the settings outlive a test)
		int row = rows().indexOf("2 test.mobi");
		// Row 0 is the ".." row, so a found download sits above 0.
		assertTrue(rows().toString(), row > 0);
		// Context item 0 on a download hands its path back as the grid's result.
		contextItem(row, 0);
		assertEquals(got.getPath(), shadowOf(net).getResultIntent().getStringExtra("FILE"));
	}

	@Test
	public void offersToRetryACatalogueThatCannotBeReached() throws Exception {
		int port = openShelf();
		// With the server closed the open fails: an error toast and a retry list dialog.
		server.close();
		click(net.arrLib.size() - 1);
		assertEquals(AlApp.main_resource.getString(2131624856), ShadowToast.getTextOfLatestToast());
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(retry.isShowing());

		// The new server listens on the same port, so the library's stored address reaches it;
		// item 0 of the dialog retries.
		server = OpdsServer.start(port, books, 2, null, null, false);
		shadowOf(retry).clickOnItem(0);
		settle(net.mAsyncTaskManager);
		assertEquals(ROOT, rows());
	}

	@Test
	public void leavesForAnotherListOfBooks() throws Exception {
		openLibraries();
		// The net_last menu item ends the grid; on its result the reader starts the recent-books
		// grid.
		shadowOf(net).clickMenuItem(R.id.net_last);
		returnTo(reader);
		assertEquals(AlReader3GridRecent.class.getName(),
				shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void showsTheCoverThumbnailsOfTheBooks() throws Exception {
		int port = openShelf();
		click(net.arrLib.size() - 1);
		click(3);
		layOut();
		// Child 1 is the first book; the thumbnail view's tag holds the thumbnail link it loads.
		ImageView thumb = net.mGrid.getChildAt(1).findViewById(R.id.img);
		assertEquals("http://127.0.0.1:" + port + "/t/0", thumb.getTag());
		IntSupplier centre = () -> {
			Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
			return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		};
		// the cover is a red picture
		ReaderStart.until(() -> Color.red(centre.getAsInt()) > 150);
		int c = centre.getAsInt();
		assertTrue(Integer.toHexString(c), Color.red(c) > 150 && Color.green(c) < 100);
	}

	@Test
	public void opensCataloguesThatAskForALogin() throws Exception {
		// Basic, given the bare address (the server redirects to its feed)
		int port = serve("ann", "se:cret", false);
		openLibraries();
		addLibrary("127.0.0.1:" + port, "ann:se:cret");
		click(net.arrLib.size() - 1);
		assertEquals(ROOT, rows());
		server.close();

		// Digest: every request is answered with a new challenge first
		port = serve("ann", "se:cret", true);
		// goToRoot returns to the library list, where addLibrary's row positions apply.
		net.goToRoot();
		addLibrary("127.0.0.1:" + port + "/opds", "ann:se:cret");
		click(net.arrLib.size() - 1);
		assertEquals(ROOT, rows());
		click(3);
		// The first page under Digest: the ".." row, two books and the next-page row.
		assertEquals(4, rows().size());
	}
}
