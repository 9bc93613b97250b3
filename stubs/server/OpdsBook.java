// Part of the stand-in OPDS server (OpdsServer): one book file of the served folder and what the
// catalogue tells of it, read from the book itself. FB2 (plain, .fb2.zip, .fbz) gives its title-info
// (title, authors, genres, language, year, annotation, cover picture), EPUB its OPF metadata and
// cover; other files give a title, and an author when the name reads "Author - Title".
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class OpdsBook {

	/**
	 * The kinds served, by the file's (compound) extension, with the MIME type the acquisition link
	 * gives. A catalogue lists only what a reader can take, so other files are left out.
	 */
	static final String[][] TYPES = {
			{"fb2.zip", "application/fb2+zip"},
			{"fbz", "application/fb2+zip"},
			{"fb2", "application/x-fictionbook+xml"},
			{"epub", "application/epub+zip"},
			{"mobi", "application/x-mobipocket-ebook"},
			{"prc", "application/x-mobipocket-ebook"},
			{"azw", "application/x-mobipocket-ebook"},
			{"azw3", "application/azw3"},
			{"txt", "text/plain"},
			{"html", "application/html"},
			{"htm", "application/html"},
			{"rtf", "application/rtf"},
			{"doc", "application/msword"},
			{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
			{"odt", "application/odt"},
			{"chm", "application/vnd.ms-htmlhelp"},
	};

	int id;
	File file;
	String ext;
	String mime;
	long size;
	long mtime;

	String title;
	List<String> authors = new ArrayList<String>();
	List<String> genres = new ArrayList<String>();
	String lang;
	String year;
	String annotation;
	byte[] cover;
	String coverType;
	byte[] thumb;

	/** null when the file is of no kind served. */
	static String extOf(String name) {
		String n = name.toLowerCase();
		for (String[] t : TYPES)
			if (n.endsWith("." + t[0]))
				return t[0];
		return null;
	}

	static String mimeOf(String ext) {
		for (String[] t : TYPES)
			if (t[0].equals(ext))
				return t[1];
		return null;
	}

	static OpdsBook read(File f, int id) {
		OpdsBook b = new OpdsBook();
		b.id = id;
		b.file = f;
		b.ext = extOf(f.getName());
		b.mime = mimeOf(b.ext);
		b.size = f.length();
		b.mtime = f.lastModified();
		try {
			if (b.ext.equals("fb2"))
				b.readFB2(readAll(new java.io.FileInputStream(f)));
			else if (b.ext.equals("fb2.zip") || b.ext.equals("fbz"))
				b.readFB2Zip();
			else if (b.ext.equals("epub"))
				b.readEPUB();
		} catch (Exception e) {
			System.out.println("can't read " + f + ": " + e);
		}
		if (b.title == null || b.title.length() == 0) {
			String n = f.getName();
			n = n.substring(0, n.length() - b.ext.length() - 1).replace('_', ' ').trim();
			int k = n.indexOf(" - ");
			if (k > 0 && b.authors.isEmpty()) {
				b.authors.add(n.substring(0, k).trim());
				n = n.substring(k + 3).trim();
			}
			b.title = n;
		}
		return b;
	}

	static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			int n;
			while ((n = is.read(buf)) > 0)
				bo.write(buf, 0, n);
			return bo.toByteArray();
		} finally {
			is.close();
		}
	}

	private void readFB2Zip() throws IOException {
		ZipFile z = new ZipFile(file);
		try {
			Enumeration<? extends ZipEntry> en = z.entries();
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (!e.isDirectory() && e.getName().toLowerCase().endsWith(".fb2")) {
					readFB2(readAll(z.getInputStream(e)));
					return;
				}
			}
		} finally {
			z.close();
		}
	}

	private static final Pattern XML_ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	/**
	 * Decodes an XML document in the encoding its declaration names (UTF-8 when none, or when the
	 * name is unknown).
	 */
	static String decodeXml(byte[] data) {
		String head = new String(data, 0, Math.min(data.length, 256), Charset.forName("ISO-8859-1"));
		Matcher m = XML_ENCODING.matcher(head);
		Charset cs = Charset.forName("UTF-8");
		if (m.find()) {
			try {
				cs = Charset.forName(m.group(1));
			} catch (Exception e) {
			}
		}
		return new String(data, cs);
	}

	private void readFB2(byte[] data) {
		String doc = decodeXml(data);
		String ti = element(doc, "title-info", 0);
		if (ti == null)
			return;

		title = text(element(ti, "book-title", 0));
		lang = text(element(ti, "lang", 0));
		// the year is in the date's value attribute or its text
		String date = tags(ti, "date").isEmpty() ? null : tags(ti, "date").get(0) + element(ti, "date", 0);
		if (date != null) {
			Matcher m = Pattern.compile("\\d{4}").matcher(date);
			if (m.find())
				year = m.group();
		}
		annotation = text(element(ti, "annotation", 0));
		for (String g : elements(ti, "genre"))
			if (text(g) != null)
				genres.add(text(g));
		for (String a : elements(ti, "author")) {
			StringBuilder name = new StringBuilder();
			for (String part : new String[] {"first-name", "middle-name", "last-name"}) {
				String p = text(element(a, part, 0));
				if (p != null) {
					if (name.length() > 0)
						name.append(' ');
					name.append(p);
				}
			}
			if (name.length() == 0 && text(element(a, "nickname", 0)) != null)
				name.append(text(element(a, "nickname", 0)));
			if (name.length() > 0)
				authors.add(name.toString());
		}

		// the cover page names its picture as "#id"; the picture is a base64 binary of the book
		String cp = element(ti, "coverpage", 0);
		if (cp != null) {
			Matcher m = Pattern.compile("href\\s*=\\s*[\"']#?([^\"']+)[\"']").matcher(cp);
			if (m.find()) {
				String cid = m.group(1);
				int from = 0;
				while ((from = doc.indexOf("<binary", from)) >= 0) {
					int gt = doc.indexOf('>', from);
					int end = doc.indexOf("</binary>", from);
					if (gt < 0 || end < 0)
						break;
					Map<String, String> at = attributes(doc.substring(from, gt));
					if (cid.equals(at.get("id"))) {
						cover = Base64.getMimeDecoder().decode(doc.substring(gt + 1, end).trim());
						coverType = at.get("content-type");
						break;
					}
					from = end;
				}
			}
		}
	}

	private void readEPUB() throws IOException {
		ZipFile z = new ZipFile(file);
		try {
			ZipEntry ce = z.getEntry("META-INF/container.xml");
			if (ce == null)
				return;
			String container = decodeXml(readAll(z.getInputStream(ce)));
			Matcher m = Pattern.compile("full-path\\s*=\\s*[\"']([^\"']+)[\"']").matcher(container);
			if (!m.find())
				return;
			String opfPath = m.group(1);
			ZipEntry oe = z.getEntry(opfPath);
			if (oe == null)
				return;
			String opf = decodeXml(readAll(z.getInputStream(oe)));
			String meta = element(opf, "metadata", 0);
			if (meta == null)
				meta = element(opf, "opf:metadata", 0);
			if (meta == null)
				return;

			title = text(element(meta, "dc:title", 0));
			lang = text(element(meta, "dc:language", 0));
			annotation = text(element(meta, "dc:description", 0));
			String date = text(element(meta, "dc:date", 0));
			if (date != null && date.matches("\\d{4}.*"))
				year = date.substring(0, 4);
			for (String a : elements(meta, "dc:creator"))
				if (text(a) != null)
					authors.add(text(a));
			for (String g : elements(meta, "dc:subject"))
				if (text(g) != null)
					genres.add(text(g));

			// the cover is the manifest item a <meta name="cover"> names, or the one marked
			// cover-image (EPUB 3)
			String coverId = null;
			for (String tag : tags(meta, "meta")) {
				Map<String, String> at = attributes(tag);
				if ("cover".equals(at.get("name")))
					coverId = at.get("content");
			}
			String dir = opfPath.lastIndexOf('/') >= 0 ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
			for (String tag : tags(opf, "item")) {
				Map<String, String> at = attributes(tag);
				String props = at.get("properties");
				if (at.get("href") != null && ((coverId != null && coverId.equals(at.get("id")))
						|| (props != null && props.contains("cover-image")))) {
					ZipEntry ie = z.getEntry(resolve(dir, URLDecoder.decode(at.get("href"), "UTF-8")));
					if (ie != null) {
						cover = readAll(z.getInputStream(ie));
						coverType = at.get("media-type");
					}
					break;
				}
			}
		} finally {
			z.close();
		}
	}

	/** "OEBPS/" and "../images/c.jpg" give "images/c.jpg". */
	private static String resolve(String dir, String href) {
		String p = dir + href;
		List<String> out = new ArrayList<String>();
		for (String s : p.split("/")) {
			if (s.equals(".."))  {
				if (!out.isEmpty())
					out.remove(out.size() - 1);
			} else if (s.length() > 0 && !s.equals("."))
				out.add(s);
		}
		StringBuilder sb = new StringBuilder();
		for (String s : out) {
			if (sb.length() > 0)
				sb.append('/');
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * The inside of the n-th element named tag (not nested in itself), or null.
	 */
	static String element(String src, String tag, int n) {
		List<String> all = elements(src, tag);
		return n < all.size() ? all.get(n) : null;
	}

	static List<String> elements(String src, String tag) {
		List<String> res = new ArrayList<String>();
		if (src == null)
			return res;
		String close = "</" + tag + ">";
		int from = 0;
		int start;
		while ((start = open(src, tag, from)) >= 0) {
			int gt = src.indexOf('>', start);
			if (gt < 0)
				break;
			if (src.charAt(gt - 1) == '/') {
				res.add("");
				from = gt + 1;
				continue;
			}
			int end = src.indexOf(close, gt);
			if (end < 0)
				break;
			res.add(src.substring(gt + 1, end));
			from = end + close.length();
		}
		return res;
	}

	/** The start tags "<tag ...>" in src, in order. */
	static List<String> tags(String src, String tag) {
		List<String> res = new ArrayList<String>();
		int from = 0;
		int start;
		while ((start = open(src, tag, from)) >= 0) {
			int gt = src.indexOf('>', start);
			if (gt < 0)
				break;
			res.add(src.substring(start, gt + 1));
			from = gt + 1;
		}
		return res;
	}

	/** Where the next start tag named tag begins, from index from on; -1 when there is none. */
	private static int open(String src, String tag, int from) {
		String open = "<" + tag;
		while ((from = src.indexOf(open, from)) >= 0) {
			int after = from + open.length();
			if (after >= src.length())
				return -1;
			char c = src.charAt(after);
			if (c == '>' || c == '/' || Character.isWhitespace(c))
				return from;
			from = after;
		}
		return -1;
	}

	private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	/** The attributes of a start tag, names without their prefix ("l:href" gives "href"). */
	static Map<String, String> attributes(String tag) {
		Map<String, String> res = new HashMap<String, String>();
		Matcher m = ATTR.matcher(tag);
		while (m.find()) {
			String name = m.group(1);
			if (name.indexOf(':') >= 0)
				name = name.substring(name.indexOf(':') + 1);
			res.put(name, entities(m.group(2) != null ? m.group(2) : m.group(3)));
		}
		return res;
	}

	/**
	 * Plain text of XML content: tags dropped (a paragraph end becomes a line break), entities
	 * decoded, blanks collapsed. Escaped markup (as in an EPUB description) is dropped too. null
	 * when nothing is left.
	 */
	static String text(String xml) {
		if (xml == null)
			return null;
		String s = xml.replaceAll("<!\\[CDATA\\[(.*?)\\]\\]>", "$1");
		for (int pass = 0; pass < 2; pass++) {
			s = s.replaceAll("(?i)</p>|<br\\s*/?>|<empty-line\\s*/>", "\n").replaceAll("<[^>]*>", "");
			s = entities(s);
		}
		StringBuilder sb = new StringBuilder();
		for (String line : s.split("\n")) {
			line = line.replaceAll("\\s+", " ").trim();
			if (line.length() > 0) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(line);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	static String entities(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi > i && semi - i < 10) {
				String e = s.substring(i + 1, semi);
				String r = null;
				if (e.equals("amp")) r = "&";
				else if (e.equals("lt")) r = "<";
				else if (e.equals("gt")) r = ">";
				else if (e.equals("quot")) r = "\"";
				else if (e.equals("apos")) r = "'";
				else if (e.equals("nbsp")) r = " ";
				else if (e.startsWith("#")) {
					try {
						int cp = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
						r = new String(Character.toChars(cp));
					} catch (Exception ex) {
					}
				}
				if (r != null) {
					sb.append(r);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
