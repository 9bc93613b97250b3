package com.obrovex.alr;

/**
 * One MIME type that a catalog link may offer for download: its name as the link's type attribute
 * gives it, the single bit it sets in OneLibraries.isDownloads and OneLibrariesLink.downloads, and
 * the extension a downloaded file of that type gets.
 */
public class OPDSMime {
	public String name = null;
	public int type = 0;
	public String ext = null;

	public static OPDSMime add(String name, int type, String ext) {
		OPDSMime n = new OPDSMime();

		n.name = name;
		n.type = type;
		n.ext = ext;

		return n;
	}
}
