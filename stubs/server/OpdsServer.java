// Stand-in for the OPDS catalogues (the network libraries that AlReader3GridNet browses through
// OPDSUtility and NETXMLReader), which are out of reach here: a small OPDS 1.x server on the loopback
// address whose catalogue is made from a folder of books and its subfolders. It serves
//   /                the address of the root feed (a redirect)
//   /opds            the root navigation feed, with the search template
//   /opds/new        acquisition feed, newest first          (pages: ?p=2 ..., with next links)
//   /opds/titles     acquisition feed, by title
//   /opds/authors    navigation feed of the authors, each to /opds/author?a=NAME
//   /opds/search?q=  acquisition feed of the books whose title or authors hold every word asked
//   /b/ID            the book file;  /z/ID  a plain FB2 book zipped (as .fb2.zip)
//   /c/ID, /t/ID     the book's cover picture and a thumbnail of it
// The feeds use Atom's default namespace with no prefixed elements, and are gzipped when the client
// accepts it. With --user NAME:PASSWORD every request needs HTTP Basic authentication (Digest with
// --digest), as a catalogue with an account does.
//
// Usage: java -cp CLASSES server.OpdsServer PORT FOLDER [--page N] [--user NAME:PASSWORD [--digest]]
// In the program, add a network library with the address 127.0.0.1:PORT (user:password in the second
// field when the server asks for one).
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class OpdsServer implements Loopback.Handler {

	static final String NAVIGATION = "application/atom+xml;profile=opds-catalog;kind=navigation";
	static final String ACQUISITION = "application/atom+xml;profile=opds-catalog;kind=acquisition";
	static final String REL_IMAGE = "http://opds-spec.org/image";
	static final String REL_THUMBNAIL = "http://opds-spec.org/image/thumbnail";
	static final String REL_OPEN_ACCESS = "http://opds-spec.org/acquisition/open-access";
	static final int THUMB_HEIGHT = 200;
	static final String REALM = "opds";

	final File folder;
	final int pageSize;
	final String user;
	final String password;
	final boolean digest;

	private final Set<String> nonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final SecureRandom random = new SecureRandom();

	private String signature = null;
	private List<OpdsBook> books = new ArrayList<OpdsBook>();

	OpdsServer(File folder, int pageSize, String user, String password, boolean digest) {
		this.folder = folder;
		this.pageSize = pageSize;
		this.user = user;
		this.password = password;
		this.digest = digest;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: OpdsServer PORT FOLDER [--page N] [--user NAME:PASSWORD [--digest]]");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]).getAbsoluteFile();
		if (!folder.isDirectory()) {
			System.err.println("not a folder: " + folder);
			System.exit(2);
		}
		int page = 20;
		String user = null, password = null;
		boolean digest = false;
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("--page") && i + 1 < args.length) {
				page = Math.max(1, Integer.parseInt(args[++i]));
			} else if (args[i].equals("--user") && i + 1 < args.length) {
				String up = args[++i];
				int k = up.indexOf(':');
				user = k < 0 ? up : up.substring(0, k);
				password = k < 0 ? "" : up.substring(k + 1);
			} else if (args[i].equals("--digest")) {
				digest = true;
			} else {
				System.err.println("unknown argument: " + args[i]);
				System.exit(2);
			}
		}
		ServerSocket ss = start(port, folder, page, user, password, digest);
		System.out.println("OPDS catalogue at http://127.0.0.1:" + ss.getLocalPort() + "/opds"
				+ (user == null ? "" : " (" + (digest ? "Digest" : "Basic") + " authentication, user " + user + ")"));
	}

	/**
	 * Serves the folder on the loopback port given (0: a free one) until the socket returned is
	 * closed. user null: no authentication.
	 */
	public static ServerSocket start(int port, File folder, int page, String user, String password, boolean digest)
			throws IOException {
		OpdsServer s = new OpdsServer(folder, page, user, password, digest);
		System.out.println(s.books().size() + " books in " + folder);
		return Loopback.start(port, s);
	}

	/**
	 * The books of the folder, read again whenever a file was added, removed or changed. Ids are
	 * positions in path order.
	 */
	synchronized List<OpdsBook> books() {
		List<File> files = new ArrayList<File>();
		collect(folder, files);
		Collections.sort(files);
		StringBuilder sig = new StringBuilder();
		for (File f : files)
			sig.append(f.getPath()).append('\u0000').append(f.length()).append('\u0000').append(f.lastModified()).append('\n');
		if (!sig.toString().equals(signature)) {
			List<OpdsBook> res = new ArrayList<OpdsBook>();
			for (File f : files)
				res.add(OpdsBook.read(f, res.size()));
			books = res;
			signature = sig.toString();
		}
		return books;
	}

	private static void collect(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File f : list) {
			if (f.getName().startsWith("."))
				continue;
			if (f.isDirectory())
				collect(f, out);
			else if (f.isFile() && f.canRead() && OpdsBook.extOf(f.getName()) != null)
				out.add(f);
		}
	}

	@Override
	public void handle(Loopback.Exchange ex) throws IOException {
		try {
			if (!authorized(ex))
				return;
			String path = ex.path;
			Map<String, String> q = Loopback.parseQuery(ex.query);
			int page = q.containsKey("p") ? Math.max(1, Integer.parseInt(q.get("p"))) : 1;

			if (path.equals("/")) {
				String host = ex.header("Host");
				if (host == null)
					host = "127.0.0.1:" + ex.localPort;
				ex.responseHeaders.put("Location", "http://" + host + "/opds");
				Loopback.send(ex, 302, null, null, false);
			} else if (path.equals("/opds")) {
				sendFeed(ex, root());
			} else if (path.equals("/opds/new")) {
				List<OpdsBook> list = new ArrayList<OpdsBook>(books());
				Collections.sort(list, new Comparator<OpdsBook>() {
					public int compare(OpdsBook a, OpdsBook b) {
						return a.mtime == b.mtime ? a.id - b.id : (a.mtime < b.mtime ? 1 : -1);
					}
				});
				sendFeed(ex, acquisition("/opds/new?", "New books", list, page));
			} else if (path.equals("/opds/titles")) {
				sendFeed(ex, acquisition("/opds/titles?", "Books by title", byTitle(books()), page));
			} else if (path.equals("/opds/authors")) {
				sendFeed(ex, authors(page));
			} else if (path.equals("/opds/author")) {
				String a = q.get("a");
				if (a == null)
					throw new IllegalArgumentException("no author");
				List<OpdsBook> list = new ArrayList<OpdsBook>();
				for (OpdsBook b : books())
					if (a.length() == 0 ? b.authors.isEmpty() : containsIgnoreCase(b.authors, a))
						list.add(b);
				sendFeed(ex, acquisition("/opds/author?a=" + enc(a) + "&", a.length() == 0 ? "Books without an author" : a,
						byTitle(list), page));
			} else if (path.equals("/opds/search")) {
				String text = q.get("q");
				if (text == null)
					throw new IllegalArgumentException("no query");
				List<OpdsBook> list = new ArrayList<OpdsBook>();
				for (OpdsBook b : books())
					if (matches(b, text))
						list.add(b);
				sendFeed(ex, acquisition("/opds/search?q=" + enc(text) + "&", "Search: " + text, byTitle(list), page));
			} else if (path.matches("/[bzct]/\\d+")) {
				int id = Integer.parseInt(path.substring(3));
				List<OpdsBook> all = books();
				if (id >= all.size()) {
					Loopback.sendText(ex, 404, "no such book");
					return;
				}
				sendFile(ex, path.charAt(1), all.get(id));
			} else {
				Loopback.sendText(ex, 404, "not found: " + path);
			}
		} catch (IllegalArgumentException e) {
			Loopback.sendText(ex, 400, "bad request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Loopback.sendText(ex, 500, "server error: " + e);
		}
	}

	private void sendFeed(Loopback.Exchange ex, String xml) throws IOException {
		Loopback.send(ex, 200, "application/atom+xml;charset=utf-8", xml.getBytes("UTF-8"), true);
	}

	private void sendFile(Loopback.Exchange ex, char what, OpdsBook b) throws IOException {
		switch (what) {
			case 'b':
				ex.responseHeaders.put("Content-Disposition", "attachment; filename=\"" + b.file.getName().replace('"', '_') + "\"");
				Loopback.send(ex, 200, b.mime, Files.readAllBytes(b.file.toPath()), false);
				break;
			case 'z': {
				if (!b.ext.equals("fb2")) {
					Loopback.sendText(ex, 404, "only a plain FB2 book is zipped");
					return;
				}
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				ZipOutputStream zo = new ZipOutputStream(bo);
				ZipEntry ze = new ZipEntry(b.file.getName());
				ze.setTime(b.mtime);
				zo.putNextEntry(ze);
				zo.write(Files.readAllBytes(b.file.toPath()));
				zo.closeEntry();
				zo.close();
				ex.responseHeaders.put("Content-Disposition", "attachment; filename=\"" + b.file.getName().replace('"', '_') + ".zip\"");
				Loopback.send(ex, 200, "application/fb2+zip", bo.toByteArray(), false);
				break;
			}
			case 'c':
				if (b.cover == null)
					Loopback.sendText(ex, 404, "the book has no cover");
				else
					Loopback.send(ex, 200, b.coverType == null ? "image/jpeg" : b.coverType, b.cover, false);
				break;
			default:
				if (b.cover == null) {
					Loopback.sendText(ex, 404, "the book has no cover");
					return;
				}
				byte[] t = thumbnail(b);
				Loopback.send(ex, 200, t == b.cover && b.coverType != null ? b.coverType : "image/jpeg", t, false);
				break;
		}
	}

	/**
	 * The cover as JPEG, scaled down to THUMB_HEIGHT pixels high when it is higher; a cover that
	 * can't be decoded is its own thumbnail.
	 */
	private static byte[] thumbnail(OpdsBook b) {
		synchronized (b) {
			if (b.thumb != null)
				return b.thumb;
			b.thumb = b.cover;
			try {
				BufferedImage src = ImageIO.read(new ByteArrayInputStream(b.cover));
				if (src != null) {
					int h = Math.min(THUMB_HEIGHT, src.getHeight());
					int w = Math.max(1, src.getWidth() * h / src.getHeight());
					BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = dst.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.drawImage(src, 0, 0, w, h, null);
					g.dispose();
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					if (ImageIO.write(dst, "jpg", bo))
						b.thumb = bo.toByteArray();
				}
			} catch (Exception e) {
				System.out.println("can't scale the cover of " + b.file + ": " + e);
			}
			return b.thumb;
		}
	}

	private String root() {
		List<OpdsBook> all = books();
		StringBuilder e = new StringBuilder();
		navigationEntry(e, "new", "New books", all.size() + " books, the newest first", "/opds/new", ACQUISITION);
		navigationEntry(e, "titles", "Books by title", all.size() + " books from A to Z", "/opds/titles", ACQUISITION);
		navigationEntry(e, "authors", "Authors", authorMap(all).size() + " authors", "/opds/authors", NAVIGATION);
		return feed("/opds", "Books in " + folder.getName(), NAVIGATION, null, e);
	}

	private String authors(int page) {
		TreeMap<String, List<OpdsBook>> map = authorMap(books());
		List<String> names = new ArrayList<String>(map.keySet());
		StringBuilder e = new StringBuilder();
		int from = (page - 1) * pageSize;
		for (int i = from; i < Math.min(names.size(), from + pageSize); i++) {
			String a = names.get(i);
			int n = map.get(a).size();
			navigationEntry(e, "author:" + a, a.length() == 0 ? "Without an author" : a, n + (n == 1 ? " book" : " books"),
					"/opds/author?a=" + enc(a), ACQUISITION);
		}
		return feed("/opds/authors" + (page > 1 ? "?p=" + page : ""), "Authors", NAVIGATION,
				from + pageSize < names.size() ? "/opds/authors?p=" + (page + 1) : null, e);
	}

	/** Each author with the books; the books without one under "". */
	private static TreeMap<String, List<OpdsBook>> authorMap(List<OpdsBook> all) {
		TreeMap<String, List<OpdsBook>> map = new TreeMap<String, List<OpdsBook>>(String.CASE_INSENSITIVE_ORDER);
		for (OpdsBook b : all) {
			List<String> names = b.authors.isEmpty() ? Collections.singletonList("") : b.authors;
			for (String a : names) {
				if (!map.containsKey(a))
					map.put(a, new ArrayList<OpdsBook>());
				map.get(a).add(b);
			}
		}
		return map;
	}

	/** base ends with '?' or '&', so the page number can follow it. */
	private String acquisition(String base, String title, List<OpdsBook> list, int page) {
		StringBuilder e = new StringBuilder();
		int from = (page - 1) * pageSize;
		for (int i = from; i < Math.min(list.size(), from + pageSize); i++)
			bookEntry(e, list.get(i));
		String self = base.substring(0, base.length() - 1) + (page > 1 ? base.charAt(base.length() - 1) + "p=" + page : "");
		return feed(self, title, ACQUISITION, from + pageSize < list.size() ? base + "p=" + (page + 1) : null, e);
	}

	private String feed(String self, String title, String kind, String next, CharSequence entries) {
		StringBuilder f = new StringBuilder();
		f.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		f.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
		f.append(" <id>urn:stand-in-opds:").append(x(self)).append("</id>\n");
		f.append(" <title>").append(x(title)).append("</title>\n");
		f.append(" <updated>").append(date(System.currentTimeMillis())).append("</updated>\n");
		link(f, " ", "self", kind, self);
		link(f, " ", "start", NAVIGATION, "/opds");
		link(f, " ", "search", "application/atom+xml", "/opds/search?q={searchTerms}");
		if (next != null)
			link(f, " ", "next", kind, next);
		f.append(entries);
		f.append("</feed>\n");
		return f.toString();
	}

	private static void navigationEntry(StringBuilder e, String id, String title, String content, String href, String kind) {
		e.append(" <entry>\n");
		e.append("  <title>").append(x(title)).append("</title>\n");
		e.append("  <id>urn:stand-in-opds:").append(x(id)).append("</id>\n");
		e.append("  <updated>").append(date(System.currentTimeMillis())).append("</updated>\n");
		e.append("  <content type=\"text\">").append(x(content)).append("</content>\n");
		link(e, "  ", "subsection", kind, href);
		e.append(" </entry>\n");
	}

	private static void bookEntry(StringBuilder e, OpdsBook b) {
		e.append(" <entry>\n");
		e.append("  <title>").append(x(b.title)).append("</title>\n");
		e.append("  <id>urn:stand-in-opds:book:").append(b.id).append("</id>\n");
		e.append("  <updated>").append(date(b.mtime)).append("</updated>\n");
		for (String a : b.authors)
			e.append("  <author><name>").append(x(a)).append("</name></author>\n");
		if (b.lang != null)
			e.append("  <language>").append(x(b.lang)).append("</language>\n");
		if (b.year != null)
			e.append("  <issued>").append(x(b.year)).append("</issued>\n");
		for (String g : b.genres)
			e.append("  <category term=\"").append(x(g)).append("\" label=\"").append(x(g)).append("\"/>\n");
		if (b.annotation != null)
			e.append("  <content type=\"text\">").append(x(b.annotation)).append("</content>\n");
		e.append("  <summary type=\"text\">").append(x(b.ext + ", " + size(b.size))).append("</summary>\n");
		if (b.cover != null) {
			link(e, "  ", REL_IMAGE, b.coverType == null ? "image/jpeg" : b.coverType, "/c/" + b.id);
			link(e, "  ", REL_THUMBNAIL, "image/jpeg", "/t/" + b.id);
		}
		if (b.ext.equals("fb2"))
			link(e, "  ", REL_OPEN_ACCESS, "application/fb2+zip", "/z/" + b.id);
		link(e, "  ", REL_OPEN_ACCESS, b.mime, "/b/" + b.id);
		e.append(" </entry>\n");
	}

	private static void link(StringBuilder sb, String indent, String rel, String type, String href) {
		sb.append(indent).append("<link rel=\"").append(x(rel)).append("\" type=\"").append(x(type))
				.append("\" href=\"").append(x(href)).append("\"/>\n");
	}

	private static List<OpdsBook> byTitle(List<OpdsBook> list) {
		List<OpdsBook> res = new ArrayList<OpdsBook>(list);
		Collections.sort(res, new Comparator<OpdsBook>() {
			public int compare(OpdsBook a, OpdsBook b) {
				int c = a.title.compareToIgnoreCase(b.title);
				return c != 0 ? c : a.id - b.id;
			}
		});
		return res;
	}

	/** Every word of text is in the title or the authors, whatever the case. */
	private static boolean matches(OpdsBook b, String text) {
		StringBuilder hay = new StringBuilder(b.title);
		for (String a : b.authors)
			hay.append(' ').append(a);
		String h = hay.toString().toLowerCase(Locale.ROOT);
		boolean any = false;
		for (String w : text.toLowerCase(Locale.ROOT).split("\\s+")) {
			if (w.length() == 0)
				continue;
			if (!h.contains(w))
				return false;
			any = true;
		}
		return any;
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String a : list)
			if (a.equalsIgnoreCase(s))
				return true;
		return false;
	}

	private boolean authorized(Loopback.Exchange ex) throws IOException {
		if (user == null)
			return true;
		String h = ex.header("Authorization");
		if (h != null) {
			try {
				if (!digest && h.startsWith("Basic ")) {
					String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), "UTF-8");
					if (up.equals(user + ":" + password))
						return true;
				} else if (digest && h.startsWith("Digest ") && digestMatches(ex, h.substring(7)))
					return true;
			} catch (IllegalArgumentException e) {
			}
		}
		if (digest) {
			byte[] n = new byte[16];
			random.nextBytes(n);
			String nonce = hex(n);
			nonces.add(nonce);
			ex.responseHeaders.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
		} else {
			ex.responseHeaders.put("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
		}
		Loopback.sendText(ex, 401, "authorization required");
		return false;
	}

	private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))");

	/**
	 * RFC 2617: response = MD5(HA1:nonce[:nc:cnonce:qop]:HA2), HA1 = MD5(user:realm:password),
	 * HA2 = MD5(method:uri). The uri must be the request's path, with or without its query.
	 */
	private boolean digestMatches(Loopback.Exchange ex, String params) {
		Map<String, String> p = new TreeMap<String, String>();
		Matcher m = DIGEST_PARAM.matcher(params);
		while (m.find())
			p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		String uri = p.get("uri");
		String path = ex.path;
		String query = ex.query;
		if (!user.equals(p.get("username")) || !REALM.equals(p.get("realm")) || p.get("nonce") == null
				|| !nonces.contains(p.get("nonce")) || uri == null || p.get("response") == null
				|| !(uri.equals(path) || (query != null && uri.equals(path + "?" + query))))
			return false;
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5(ex.method + ":" + uri);
		String expected = p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
				: md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		return expected.equalsIgnoreCase(p.get("response"));
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte c : b)
			sb.append(String.format("%02x", c & 0xff));
		return sb.toString();
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	private static String size(long n) {
		return n >= 1 << 20 ? String.format(Locale.ROOT, "%.1f MB", n / 1048576.0)
				: n >= 1024 ? (n >> 10) + " KB" : n + " bytes";
	}

	/** Text for XML content and attribute values; characters XML 1.0 forbids are dropped. */
	private static String x(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default:
					if (c >= 0x20 || c == '\n' || c == '\t')
						sb.append(c);
					else if (c == '\r')
						sb.append("&#13;");
					break;
			}
		}
		return sb.toString();
	}
}
