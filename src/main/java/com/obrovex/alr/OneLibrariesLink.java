/*
 * Describes one link of an OPDS entry: its address, a LINKTYPE_ code derived from rel and MIME
 * type, and a bitmask of download formats that OneLibraries.verifyLink fills in. registerType maps
 * MIME names to format bits and file extensions. parseLink resolves relative hrefs against the
 * address of the feed that held them.
 */
package com.obrovex.alr;

import java.net.MalformedURLException;
import java.net.URL;

public class OneLibrariesLink {

	/**
	 * Kinds assigned by addOPDSLink, addRootLink or addOPDSLinkSpecial; NEEDSCAN means no rule
	 * matched.
	 */
	final static public int LINKTYPE_NEEDSCAN = 0;
	final static public int LINKTYPE_OPDSLINK = 1;
	final static public int LINKTYPE_OPDSBOOK = 2;
	final static public int LINKTYPE_OPDSCOVER = 3;
	final static public int LINKTYPE_OPDSLINKNEXT = 4;
	final static public int LINKTYPE_OPDSLINKPREV = 5;
	final static public int LINKTYPE_OPDSDOWNLOAD = 6;
	final static public int LINKTYPE_OPDSSEARCH = 7;
	final static public int LINKTYPE_OPDSBUY = 8;
	final static public int LINKTYPE_OPDSINFO = 9;
	final static public int LINKTYPE_OPDSBOOKMARK = 10;

	final static public String LINKMIME_TEXT_HTML1 = "text/html";
	final static public String LINKMIME_TEXT_HTML2 = "xhtml";


	final static public String LINK_CATALOG_OPDS = "application/atom+xml";
	final static public String LINK_CATALOG_SEARCHXML = "application/opensearchdescription+xml";

	final static public String LINK_REL_COVER01 = "http://opds-spec.org/image";
	final static public String LINK_REL_COVER02 = "x-stanza-cover-image";
	final static public String LINK_REL_COVER03 = "http://opds-spec.org/cover";

	final static public String LINK_REL_THUMB_1 = "http://opds-spec.org/thumbnail";
	final static public String LINK_REL_THUMB_2 = "http://opds-spec.org/image/thumbnail";
	final static public String LINK_REL_THUMB_3 = "x-stanza-cover-image-thumbnail";

	final static public String LINK_REL_SEARCH = "search";
	final static public String LINK_REL_FACET = "http://www.feedbooks.com/opds/facet";

	final static public String REL_DOWNLOADS_1 = "http://opds-spec.org/acquisition/open-access";
	final static public String REL_DOWNLOADS_2 = "http://opds-spec.org/acquisition";
    final static public String REL_BUY_1 = "http://opds-spec.org/acquisition/buy";

	final static public int LINKTYPE_DOWNLOAD_PRIOR = 1<<29;
	/**
	 * Sits above every format bit in registerType, so it can share a mask with them without
	 * collision.
	 */
	final static public int LINKTYPE_DOWNLOAD_SUPPORT = 1<<28;

    /**
     * Each format has one power-of-two bit, shared by several MIME names; e.g. "text/plain" maps
     * to 4096 and ".txt". Lookups take the first matching entry, so order sets the format
     * preference, with fb2.zip first and chm last.
     */
    public static OPDSMime[] registerType = {
            OPDSMime.add("application/fb2+zip", 16, ".fb2.zip"),
            OPDSMime.add("application/fb2.zip", 16, ".fb2.zip"),
            OPDSMime.add("application/x-fictionbook+zip", 16, ".fb2.zip"),

            OPDSMime.add("application/x-fictionbook+xml", 32, ".fb2"), // FB2 MIME
            OPDSMime.add("application/x-fictionbook", 32, ".fb2"), // FB2 MIME
            OPDSMime.add("application/fb2", 32, ".fb2"), // FB2 MIME
            OPDSMime.add("text/fb2+xml", 32, ".fb2"), // FB2 MIME
            OPDSMime.add("application/x-fb2+xml", 32, ".fb2"), // FB2 MIME
            OPDSMime.add("application/x-fb2", 32, ".fb2"),

            OPDSMime.add("application/azw3", 64, ".mobi"),
            OPDSMime.add ("application/mobi", 64, ".mobi"),
            OPDSMime.add ("application/x-mobipocket-ebook", 64, ".mobi"),
            OPDSMime.add ("application/prc", 64, ".mobi"),

            OPDSMime.add("application/epub+zip", 128, ".epub"),
            OPDSMime.add("application/epub", 128, ".epub"),

            OPDSMime.add("application/html+zip", 256, ".html.zip"),
            OPDSMime.add("application/html.zip", 256, ".html.zip"),

            OPDSMime.add("application/txt+zip", 512, ".txt.zip"),
            OPDSMime.add("application/txt.zip", 512, ".txt.zip"),

            OPDSMime.add("application/rtf+zip", 1024, ".rtf.zip"),
            OPDSMime.add("application/rtf.zip", 1024, ".rtf.zip"),

            OPDSMime.add("application/rtf", 2048, ".rtf"),
            OPDSMime.add("application/x-rtf", 2048, ".rtf"),
            OPDSMime.add("text/rtf", 2048, ".rtf"),
            OPDSMime.add("text/richtext", 2048, ".rtf"),

            OPDSMime.add("application/txt", 4096, ".txt"),
            OPDSMime.add("application/text", 4096, ".txt"),
            OPDSMime.add("text/plain", 4096, ".txt"),

            OPDSMime.add("application/html", 8192, ".html"),


            OPDSMime.add("application/msword", 16384, ".doc"), // word
            OPDSMime.add("application/doc", 16384, ".doc"), // word
            OPDSMime.add("application/vnd.msword", 16384, ".doc"), // word
            OPDSMime.add("application/vnd.ms-word", 16384, ".doc"), // word

            OPDSMime.add("application/winword", 16384, ".doc"), // word
            OPDSMime.add("application/word", 16384, ".doc"), // word
            OPDSMime.add("application/x-msw6", 16384, ".doc"), // word
            OPDSMime.add("application/x-msword", 16384, ".doc"), // word

            OPDSMime.add("application/doc+zip", 32768, ".doc.zip"),
            OPDSMime.add("application/doc.zip", 32768, ".doc.zip"),

            OPDSMime.add("application/odt", 65536, ".odt"),

            OPDSMime.add("application/docx", 131072, ".docx"),
            OPDSMime.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", 131072, ".docx"),


            OPDSMime.add("application/chm", 262144, ".chm"), // MS HTML help
            OPDSMime.add("application/x-chm", 262144, ".chm"), // MS HTML help
            OPDSMime.add("application/vnd.ms-htmlhelp", 262144, ".chm")  // MS HTML help
    };

	/**
	 * Holds the href exactly as passed; OneLibraries resolves it with parseLink beforehand.
	 */
	public String adress = null;
	public int type = OneLibrariesLink.LINKTYPE_NEEDSCAN;
	/**
	 * MIME type of the link, matched against registerType names.
	 */
	public String attr = null;
	public String rel = null;
	public String title = null;
	/**
	 * Format bits of this link, set by OneLibraries.verifyLink.
	 */
	public int downloads = 0;

    /**
     * Rules run in order and the first match decides. rel "self", "replies", anything with
     * "related" or the facet rel stays NEEDSCAN; cover rels give COVER. The open-access and buy
     * rels are tested before the generic acquisition substring, which both contain and which
     * otherwise gives INFO. Last, an attr containing the Atom type, ignoring case, marks a catalog
     * link. Thumbnail rels match no rule, so they stay NEEDSCAN unless attr is Atom.
     */
    public static OneLibrariesLink addOPDSLink(String href, String attr, String rel, String title) {
		OneLibrariesLink n = new OneLibrariesLink();

		n.adress = href;
		n.attr = attr;
        n.rel = rel;
		n.title = title;
		n.type = OneLibrariesLink.LINKTYPE_NEEDSCAN;

		if (n.rel != null && (n.rel.contentEquals("replies") || n.rel.contentEquals("self") || n.rel.contains("related") || n.rel.contains(LINK_REL_FACET))) {
			return n;
		}

		if (n.rel != null && (n.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER01) || n.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER02) || n.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER03))) {
			n.type = OneLibrariesLink.LINKTYPE_OPDSCOVER;
			return n;
		}

		if (n.rel != null && n.rel.contentEquals(OneLibrariesLink.REL_DOWNLOADS_1)) {
            n.type = OneLibrariesLink.LINKTYPE_OPDSDOWNLOAD;
            return n;
        }

        if (n.rel != null && n.rel.contentEquals(OneLibrariesLink.REL_BUY_1)) {
            n.type = OneLibrariesLink.LINKTYPE_OPDSBUY;
            return n;
        }

        if (n.rel != null && n.rel.contains(OneLibrariesLink.REL_DOWNLOADS_2)) {
            n.type = OneLibrariesLink.LINKTYPE_OPDSINFO;
            return n;
        }

        if (n.attr != null && n.attr.toLowerCase().contains(LINK_CATALOG_OPDS)) {
            n.type = OneLibrariesLink.LINKTYPE_OPDSLINK;
        }

		return n;
	}

    /**
     * No rel or attr is stored, so verifyLink's format pass never matches these links.
     */
    public static OneLibrariesLink addOPDSLinkSpecial(String href, int type) {
        OneLibrariesLink n = new OneLibrariesLink();

        n.adress = href;
        n.type = type;

        return n;
    }

    public static OneLibrariesLink addRootLink(String adress) {
		OneLibrariesLink n = new OneLibrariesLink();

		adress = adress.trim();
		if (! adress.toLowerCase().contains("://")) {
			adress = "http://" + adress;
		}
		n.adress = adress;
		n.type = OneLibrariesLink.LINKTYPE_OPDSLINK;

		return n;
	}

    /**
     * Keeps everything up to and including the last '/', e.g. "/a/b.xml" gives "/a/"; with no '/'
     * the input is returned.
     */
    public static String dirPath(String adress)
    {
        String RV = adress;

        int k;

        k = adress.lastIndexOf("/");
        if (k >= 0)
            RV = adress.substring(0, k + 1);

        return RV;
    }

	private static String goUpDIR (String src) {
		int elevel = src.length() - 1;
		int count = 0;

		while (elevel > 0) {
			if (src.charAt(elevel) == '/') {
				count++;
				if (count == 2) {
					elevel++;
					return src.substring(0, elevel);
				}
			}
			elevel--;
		}

		return src;
	}

	/**
	 * An etalon containing "://" is taken as absolute and returned as is. If adr is malformed, the
	 * stack trace is printed and etalon is returned unchanged.
	 */
	public static String parseLink(String adr, String etalon) {
		if (etalon.contains("://")) return etalon;

		try {
			URL url = new URL(adr);

			String port = "";
			if (url.getPort() != 80 && url.getPort() > 0) {
				port = ":" + Integer.toString(url.getPort());
			}
			String host = url.getHost() + port;
			// An empty path counts as the root directory.
			String dir = url.getPath().length() > 0 ? dirPath(url.getPath()) : "/";

			String RV;
			String e = etalon;

			if (e.startsWith("../")) {
				String tempAdr = adr;
				while (e.startsWith("../")) {
					tempAdr = goUpDIR(tempAdr);
					e = e.substring(3);
				}
				RV = tempAdr + e;

			} else if (e.startsWith("./")) {
				// The "./" is dropped and the remainder is appended to the directory of adr's path.
				RV = url.getProtocol() + "://" + host + dir + e.substring(2);
			} else {
				// A rooted path replaces both the path and the query of adr.
				if (e.startsWith("/")) {
					RV = url.getProtocol() + "://" + host + e;
				} else {
					// Other relative paths are joined to the directory of adr's path, and adr's query
					// is not carried over.
					RV = url.getProtocol() + "://" + host + dir + e;
				}
			}

			return RV;

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

		return etalon;
	}

}
