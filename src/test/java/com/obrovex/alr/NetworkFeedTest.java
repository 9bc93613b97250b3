package com.obrovex.alr;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.OpdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the network libraries rest on: how OPDSUtility reads a feed through NETXMLReader into
 * entries, how a connection logs in and fails, and the stored list of libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFeedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer http;
	String base;
	String lastQuery, lastHost;

	/** Serves the test feed at every path but /missing (404) and /pay (402). */
	@Before
	public void serveFeed() throws Exception {
		final byte[] feed = Files.readAllBytes(new File("src/test/resources/network/feed.xml").toPath());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			lastQuery = ex.getRequestURI().getRawQuery();
			lastHost = ex.getRequestHeaders().getFirst("Host");
			String p = ex.getRequestURI().getPath();
			int code = p.equals("/missing") ? 404 : p.equals("/pay") ? 402 : 200;
			byte[] body = code == 200 ? feed : new byte[] {'n', 'o'};
			if (p.equals("/help"))
				body = ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Help</title>"
						+ "<link type=\"application/vnd.ms-htmlhelp\" href=\"/b/7.chm\"/></entry></feed>").getBytes("UTF-8");
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void stop() {
		http.stop(0);
	}

	/** Opens the library as the grid does (one level of history) and reads its feed. */
	static boolean read(OneLibraries lib) {
		AlReader3GridNet.arrHistory.clear();
		AlReader3GridNet.arrHistory.add(OneHistoryLibrary.add(lib, 0, 0));
		return OPDSUtility.readLib();
	}

	static String string(int id) {
		return AlApp.main_resource.getString(id);
	}

	@Test
	public void readsEntriesLinksAndAcquisitionTypesOfAFeed() {
		OneLibraries lib = OneLibraries.addRoot(null, base + "/feed", null, null);
		assertTrue(read(lib));
		List<OneLibraries> got = AlReader3GridNet.arrLoaded;
		List<String> rows = new ArrayList<String>();
		for (OneLibraries l : got)
			rows.add(l.type + " " + l.title);
		// an entry without links is dropped; the next page comes last
		assertEquals("[32 " + string(R.string.opds_tag_for_search) + ", 1 Poems, 2 Two Formats, 2 Plain link, 2 Generic, "
				+ "64 For sale, 64 Unknown type, 8 " + string(R.string.opds_get_next_page) + "]", rows.toString());
		assertEquals("Test Shelf", lib.title);
		assertEquals(base + "/find?q={searchTerms}", got.get(0).main_addres);
		assertEquals(base + "/poems", got.get(1).main_addres);
		assertEquals("Short ones", got.get(1).description);
		assertEquals(base + "/feed?p=2", got.get(7).main_addres);

		OneLibraries book = got.get(2);
		assertEquals("Ann Lee, Bo Chan", book.author);
		assertEquals("Ann Lee", book.authorFirst);
		assertEquals("EN, 1931, Poetry", book.ganres);
		assertEquals("First", book.description.trim());
		// fb2.zip comes before epub, whatever the order of the links
		assertEquals(base + "/b/2.fb2.zip", book.downloadPrior);
		assertTrue(OneLibraries.getDownloadName(book, 0).endsWith("/Download/Ann_Lee/Two_Formats.fb2.zip"));
		assertEquals(base + "/c/2.png", OneLibraries.getCoverLink(book));
		assertEquals(base + "/t/2.png", OneLibraries.getThumbLink(book));
		// a link without rel, or with the plain acquisition rel, is a download by its type
		assertEquals(base + "/b/3.mobi", got.get(3).downloadPrior);
		assertEquals("Only a summary", got.get(3).description);
		assertEquals(base + "/b/4.txt", got.get(4).downloadPrior);
		assertNull(got.get(5).downloadPrior);
		assertNull(got.get(6).downloadPrior);

		// below the library's root the feed's search link is not offered
		AlReader3GridNet.arrHistory.add(OneHistoryLibrary.add(got.get(1), 2, 1));
		assertTrue(OPDSUtility.readLib());
		assertEquals("Poems", AlReader3GridNet.arrLoaded.get(0).title);

		// a help file keeps its own extension
		assertTrue(read(OneLibraries.addRoot(null, base + "/help", null, null)));
		assertTrue(OneLibraries.getDownloadName(AlReader3GridNet.arrLoaded.get(0), 0).endsWith("/Help.chm"));
	}

	@Test
	public void logsInOnceAskedAndReportsWhatFails() throws Exception {
		ServerSocket opds = OpdsServer.start(0, tmp.newFolder(), 20, "ann", "pw", false);
		String addr = "127.0.0.1:" + opds.getLocalPort() + "/opds";
		try {
			assertFalse(read(OneLibraries.addRoot(null, addr, null, null)));
			assertEquals(string(R.string.opds_error_auth_failure), OPDSUtility.lastError);
			assertFalse(read(OneLibraries.addRoot(null, addr, "ann:wrong", null)));
			assertEquals(string(R.string.opds_error_auth_failure), OPDSUtility.lastError);
			assertTrue(read(OneLibraries.addRoot(null, addr, "ann:pw", null)));
			assertNull(OPDSUtility.lastError);
		} finally {
			opds.close();
		}
		assertFalse(read(OneLibraries.addRoot(null, addr, "ann:pw", null)));
		assertEquals(string(2131624856), OPDSUtility.lastError);

		assertFalse(read(OneLibraries.addRoot(null, base + "/missing", null, null)));
		assertEquals(string(2131624856) + " \"404\"", OPDSUtility.lastError);
		assertFalse(read(OneLibraries.addRoot(null, base + "/pay", null, null)));
		assertEquals(string(2131624857), OPDSUtility.lastError);
		File f = new File(tmp.getRoot(), "book.fb2");
		assertFalse(OPDSUtility.downloadBook0(base + "/missing", f.getPath(), new Task(48)));
		assertFalse(f.exists());

		// non-ASCII in the query goes out as UTF-8 escapes
		assertTrue(read(OneLibraries.addRoot(null, base + "/feed?q=\u00e9\u4e16", null, null)));
		assertEquals("q=%c3%a9%e4%b8%96", lastQuery);
		// a library's proxy carries its requests
		assertTrue(read(OneLibraries.addRoot(null, "catalog.example/feed", null, "127.0.0.1:" + http.getAddress().getPort())));
		assertEquals("catalog.example", lastHost);
	}

	@Test
	public void keepsTheLibraryListInItsStoredForm() {
		char rec = OneLibraries.START_RECORD, adr = OneLibraries.START_ADRESS, name = OneLibraries.START_NAME,
				auth = OneLibraries.START_AUTHORITY, proxy = OneLibraries.START_PROXY;
		ArrayList<OneLibraries> libs = new ArrayList<OneLibraries>();
		// fields in any order; a record without an address is dropped; an empty field stays unset
		OneLibraries.unpackAll(libs, "" + rec + name + "Second" + adr + "b.example/opds"
				+ rec + adr + "http://a.example" + auth + "u:p" + proxy + "127.0.0.1:3128" + name + "First"
				+ rec + name + "No address"
				+ rec + adr + "c.example" + name);
		assertEquals(3, libs.size());
		assertEquals("Second", libs.get(0).title);
		assertEquals("http://b.example/opds", libs.get(0).main_addres);
		assertEquals("u:p", libs.get(1).authority);
		assertEquals("127.0.0.1:3128", libs.get(1).proxy);
		assertNull(libs.get(2).title);
		assertEquals("" + rec + adr + "http://b.example/opds" + name + "Second"
				+ rec + adr + "http://a.example" + name + "First" + auth + "u:p" + proxy + "127.0.0.1:3128"
				+ rec + adr + "http://c.example", OneLibraries.packAll(libs));
		OneLibraries.unpackAll(libs, "");
		assertEquals(0, libs.size());
	}
}
