/*
 * Represents OPDS catalog entries, each with a list of OneLibrariesLink objects. Root libraries
 * come from addRoot with main_addres already set. Feed entries come from addOPDS, gain links
 * resolved against the parent's main_addres, and are then classified by verifyLink, which sets
 * type, main_addres, isDownloads and downloadPrior. packAll and unpackAll turn a list of roots
 * into one marker-delimited string and back.
 */
package com.obrovex.alr;

import com.obrovex.formats.AlSymbols;

import java.io.File;
import java.util.ArrayList;

public class OneLibraries {
	/**
	 * Field markers for packAll and unpackAll; each one comes before a single value.
	 */
	public final static char START_RECORD = 0xE400;
	public final static char START_NAME = 0xE401;
	public final static char START_ADRESS = 0xE402;
	public final static char START_AUTHORITY = 0xE403;
	public final static char START_PROXY = 0xE404;

	public String title = null;
	public OneLibraries parent = null;
	public String main_addres = null;

	public ArrayList <OneLibrariesLink> adress = new ArrayList <OneLibrariesLink> ();

	public String authority = null;
	public String proxy = null;

	public String description = null;
	public String author = null;
	public String authorFirst = null;
	public String ganres = null;

	public int type = 0;
	/**
	 * Bitmask of the OPDSMime bits that verifyLink found, plus LINKTYPE_DOWNLOAD_SUPPORT when any
	 * were found; 0 means no known format.
	 */
	public int isDownloads = 0;
	public String downloadPrior = null;
	public long tm = 0;

	final static public int STATUS_N0NE = 0;
	final static public int STATUS_LINK = 1;
	final static public int STATUS_BOOK = 2;
	final static public int STATUS_NEXT = 8;
	final static public int STATUS_PREV = 16;
	final static public int STATUS_SEARCH = 32;
	final static public int STATUS_INFO = 64;
	final static public int STATUS_BOOKMARK = 128;

	public static OneLibraries addOPDS (String title, OneLibraries parent, String description, String author, String authorFirst, String ganres) {
		OneLibraries n = new OneLibraries();

		n.title = title;
		n.description = description;
		n.parent = parent;
		n.author = author;
		n.authorFirst = authorFirst;
		n.ganres = ganres;

        return n;
	}

	/**
	 * onerecord.parent must be non-null; a relative href is resolved against its main_addres.
	 */
	static public void AddOPDSLink (OneLibraries onerecord, String href, String attr, String rel, String title) {
		String _adress = OneLibrariesLink.parseLink(onerecord.parent.main_addres, href);
		OneLibrariesLink currentAdress = OneLibrariesLink.addOPDSLink(_adress, attr, rel, title);
		onerecord.adress.add(currentAdress);
	}

	static public void AddOPDSLinkSpecial (OneLibraries onerecord, String href, int type) {
		String _adress = OneLibrariesLink.parseLink(onerecord.parent.main_addres, href);
		OneLibrariesLink currentAdress = OneLibrariesLink.addOPDSLinkSpecial(_adress, type);
		onerecord.adress.add(currentAdress);
	}

	public static OneLibraries addRoot (String title, String adress, String authority, String proxy) {
		OneLibraries n = new OneLibraries();

		n.title = title;
		// main_addres takes the normalized address, so verifyLink treats root records as already
		// classified.
		n.adress.add(OneLibrariesLink.addRootLink(adress));
		n.authority = authority;
		n.proxy = proxy;
		n.main_addres = n.adress.get(0).adress;

		return n;
	}

	/**
	 * ["A", "B"] gives "A, B"; an empty list gives "" and null gives null.
	 */
	public static String getAuthorString (ArrayList<String> src) {
		if (src == null) return null;

		StringBuilder result = new StringBuilder();

		result.setLength(0);
		for (String z : src) {
			if (result.length() != 0)
    			result.append(", ");
			result.append(z);
		}

		return result.toString();
	}

	static public String getCoverLink (OneLibraries record) {
		// Only exact rel matches count, so thumbnail rels are never taken as covers; the first
		// matching link wins.
		for (OneLibrariesLink z : record.adress) {
			if (z.rel != null && (z.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER01) || z.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER02) || z.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER03))) {
				return z.adress;
			}
		}
		return null;
	}

	static public String getThumbLink (OneLibraries record) {
		for (OneLibrariesLink z : record.adress) {
			if (z.rel != null && (z.rel.contentEquals(OneLibrariesLink.LINK_REL_THUMB_1) || z.rel.contentEquals(OneLibrariesLink.LINK_REL_THUMB_2) || z.rel.contentEquals(OneLibrariesLink.LINK_REL_THUMB_3))) {
				return z.adress;
			}
		}
		return null;
	}

    /**
     * The path is the download folder plus the sanitized first author, then "/", the sanitized
     * title and an extension. With priorType 0 the extension comes from the first registerType
     * entry whose bit is set in isDownloads, so table order sets the preference: bits 128|32 give
     * ".fb2". With any other priorType, or no matching bit, ".xz" stays.
     */
    public static String getDownloadName (OneLibraries record, int priorType) {
        String _ext = ".xz";

        String nameDOCUMENT = getNameForFile (record.title, false);
        String nameAUTHOR = getNameForFile (record.authorFirst, true);

        String downloadBase = PrefManager.getDownloadPath() + nameAUTHOR;
        try {
            // The result of mkdir is ignored, so the path is returned whether or not the folder
            // exists.
            new File(downloadBase).mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (priorType == 0) {
            for (OPDSMime z : OneLibrariesLink.registerType) {
                if ((record.isDownloads & z.type) != 0) {
                    _ext = z.ext;
                    break;
                }
            }
        }

        return downloadBase + "/" + nameDOCUMENT + _ext;
    }

    /**
     * Keeps what AlSymbols.isLetterOrDigit accepts plus '!', '-', '.' and ','; each run of other
     * characters becomes one '_'. With light set, a comma after more than 16 kept characters ends
     * the name there, while "Doe, Jan" stays whole as "Doe,_Jan". Null or empty input gives "_".
     * Past 96 characters, "..." is added and the rest is dropped.
     */
    private static String getNameForFile (String name, boolean light) {
        if (name == null || name.length() <= 0) return "_";

        StringBuilder out = new StringBuilder();
        out.setLength(0);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (AlSymbols.isLetterOrDigit(c) || c == '!') {
                out.append(c);
                } else {
                    switch (c) {
                        case ',':
                            if (light && out.length() > 16) {
                                return out.toString();
                            }
                            out.append(c);
                            break;
                        case '-':
                        case '.':
                            out.append(c);
                            break;
                        default:
                            if (out.length() == 0 || out.charAt(out.length() - 1) != '_')
                            out.append('_');
                            break;
                    }
            }
            if (out.length() > 96) {
                out.append("...");
                break;
            }
        }
        if (out.length() == 0) out.append('_');

        return out.toString();
    }

    /**
     * For each record with links, writes START_RECORD, then START_ADRESS with the first link's
     * address, then each non-null title, authority and proxy after its marker. No other fields are
     * saved.
     */
    static public String packAll (ArrayList<OneLibraries> src) {
		StringBuilder out = new StringBuilder ();

		out.setLength(0);
		if (src.size() > 0) {
			for (int i = 0; i < src.size(); i++) {
				OneLibraries a = src.get(i);
				if (a.adress.size() > 0) {
					out.append(START_RECORD);
					out.append(START_ADRESS);
					out.append(a.adress.get(0).adress);
					if (a.title != null) {
						out.append(START_NAME);
						out.append(a.title);
					}
					if (a.authority != null) {
						out.append(START_AUTHORITY);
						out.append(a.authority);
					}
					if (a.proxy != null) {
						out.append(START_PROXY);
						out.append(a.proxy);
					}
				}
			}
		}

		return out.toString();
	}

	static public void unpackAll (ArrayList<OneLibraries> dst, String src) {
		dst.clear();
		if (src == null || src.length() <= 0) return;

		StringBuilder out = new StringBuilder ();
		out.setLength(0);

		char currentOut = 0;
		String _adress = null;
		String _title = null;
		String _authority = null;
		String _proxy = null;

		char a;
		int len = src.length();

		for (int i = 0; i < len; i++) {
			a = src.charAt(i);
			switch (a) {
				case START_RECORD:
					// Empty text is never stored, so a marker with no value leaves that field
					// null.
					if (out.length() > 0) {
						switch (currentOut) {
							case START_NAME:
								_title = out.toString();
								break;
							case START_ADRESS:
								_adress = out.toString();
								break;
							case START_AUTHORITY:
								_authority = out.toString();
								break;
							case START_PROXY:
								_proxy = out.toString();
								break;
							default:
								break;
						}
					}
					if (_adress != null)
						dst.add(OneLibraries.addRoot(_title, _adress, _authority, _proxy));

					currentOut = START_RECORD;
					out.setLength(0);
					_adress = _title = _authority = _proxy = null;
					break;
				// NUL characters are dropped.
				case 0:
					break;
				case START_NAME:
				case START_ADRESS:
				case START_AUTHORITY:
				case START_PROXY:
					if (out.length() > 0) {
						switch (currentOut) {
							case START_NAME:
								_title = out.toString();
								break;
							case START_ADRESS:
								_adress = out.toString();
								break;
							case START_AUTHORITY:
								_authority = out.toString();
								break;
							case START_PROXY:
								_proxy = out.toString();
								break;
							default:
								break;
						}
					}
					out.setLength(0);
					currentOut = a;
					break;
				default:
					out.append((a));
					break;
			}
		}

		// Flushes the last field, because the string has no closing marker.
		if (out.length() > 0) {
			switch (currentOut) {
				case START_NAME:
					_title = out.toString();
					break;
				case START_ADRESS:
					_adress = out.toString();
					break;
				case START_AUTHORITY:
					_authority = out.toString();
					break;
				case START_PROXY:
					_proxy = out.toString();
					break;
				default:
					break;
				}
			}

		if (_adress != null)
			dst.add(OneLibraries.addRoot(_title, _adress, _authority, _proxy));
	}


	/**
	 * Returns at once if main_addres is set, so roots are never reclassified. A download link's
	 * attr must exactly equal a registerType name. The first known format in table order, and the
	 * first link offering it, give downloadPrior. E.g. one open-access link with attr
	 * "application/epub+zip" yields isDownloads 128|1<<28, that link's address as downloadPrior,
	 * and STATUS_BOOK.
	 */
	public static void verifyLink(OneLibraries rec) {
		if (rec.main_addres != null) return;

		rec.isDownloads = 0;
		rec.downloadPrior = null;
		for (OneLibrariesLink z : rec.adress) {
			// A link qualifies if it is typed as a download, has no rel, or has rel exactly
			// REL_DOWNLOADS_2.
			if (z.attr != null && z.adress != null && (z.type == OneLibrariesLink.LINKTYPE_OPDSDOWNLOAD || z.rel == null ||
					z.rel.contentEquals(OneLibrariesLink.REL_DOWNLOADS_2))) {
				for (OPDSMime ee : OneLibrariesLink.registerType) {
					if (ee.name.contentEquals(z.attr)) {
						z.downloads |= ee.type;
						rec.isDownloads |= ee.type | OneLibrariesLink.LINKTYPE_DOWNLOAD_SUPPORT;
						break;
					}
				}
			}
		}

		if (rec.isDownloads != 0) {
			int priorMime = 0;
			for (OPDSMime ee : OneLibrariesLink.registerType) {
				if ((ee.type & rec.isDownloads) != 0) {
					priorMime = ee.type;
					break;
				}
			}
			for (OneLibrariesLink z : rec.adress) {
				if ((z.downloads & priorMime) != 0) {
					rec.downloadPrior = z.adress;
					break;
				}
			}
		}

		boolean isDOWNLOAD = false;
		boolean isBUY = false;
		boolean isLINK = false;

		// Going through the links in order, the first bookmark, search, next or prev link decides
		// type and main_addres and returns. Buy, info and download links only set flags, and the
		// first catalog link becomes main_addres.
		for (OneLibrariesLink z : rec.adress)
		{
			if (z.type == OneLibrariesLink.LINKTYPE_OPDSBOOKMARK) {
				rec.main_addres = z.adress;
				rec.type = STATUS_BOOKMARK;
				return;
			}

			if (z.type == OneLibrariesLink.LINKTYPE_OPDSBUY || z.type == OneLibrariesLink.LINKTYPE_OPDSINFO) {
				isBUY = true;
				continue;
			}

			if (z.type == OneLibrariesLink.LINKTYPE_OPDSDOWNLOAD) {
				isDOWNLOAD = true;
				continue;
			}

			if (z.type == OneLibrariesLink.LINKTYPE_OPDSSEARCH) {
				rec.main_addres = z.adress;
				rec.type = STATUS_SEARCH;
				return;
			}

			if (z.type == OneLibrariesLink.LINKTYPE_OPDSLINKNEXT) {
				rec.main_addres = z.adress;
				rec.type = STATUS_NEXT;
				return;
			}

			if (z.type == OneLibrariesLink.LINKTYPE_OPDSLINKPREV) {
				rec.main_addres = z.adress;
				rec.type = STATUS_PREV;
				return;
			}

			if (z.type == OneLibrariesLink.LINKTYPE_OPDSLINK) {
				isLINK = true;
				if (rec.main_addres == null)
					rec.main_addres = z.adress;
			}
			}

		if ((isDOWNLOAD == false) && rec.isDownloads != 0)
			isDOWNLOAD = true;

		// Without a known format, download or buy links give STATUS_INFO; failing both, a catalog
		// link gives STATUS_LINK.
		if (isDOWNLOAD || isBUY) {
			rec.type = rec.isDownloads != 0 ? STATUS_BOOK : STATUS_INFO;
		} else  {
			rec.type = isLINK ? STATUS_LINK : STATUS_INFO;
		}

	}

}
