/*
 * Event handlers that turn an Atom/OPDS feed, read by an XmlPullParser, into OneLibraries items.
 * The caller must call startTag, characters and endTag in document order and endDocument after the
 * last tag. A bitmask in `state` records which elements are open. Text is gathered in textBuffer
 * while a field element is open, then cleaned in endTag and stored in per-entry fields. Closing an
 * entry that has links appends an item to AlReader3GridNet.arrLoaded. Outside entries, a feed
 * title may name the first history item, a search link adds a search item, and a next link becomes
 * a next-page item in endDocument.
 */
package com.obrovex.alr;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class NETXMLReader {
	
	/**
	 * One bit per open element so that combinations can be tested. All bits are below 0x2000 and
	 * STATE_ENTRY is the highest, so `state > STATE_ENTRY` means an entry is open together with at
	 * least one other element.
	 */
	private final static int STATE_TITLE		= 0x0010;
	private final static int STATE_CONTENT		= 0x0020;
	private final static int STATE_AUTHOR		= 0x0040;
	private final static int STATE_NAME			= 0x0080;
	private final static int STATE_ID			= 0x0100;
	private final static int STATE_SUMMARY		= 0x0200;
	private final static int STATE_LANGUAGE		= 0x0400;
	private final static int STATE_ISSED		= 0x0800;
	private final static int STATE_ENTRY		= 0x1000;
	
	
	private final static String TAG_ENTRY		= "entry";
	private final static String ATTR_TYPE		= "type";
	private final static String TAG_AUTHOR		= "author";
	private final static String TAG_NAME		= "name";
	private final static String ATTR_HREF		= "href";
	private final static String ATTR_REL		= "rel";
	private final static String TAG_LINK		= "link";
	private final static String TAG_TITLE		= "title";
	private final static String TAG_ISSED		= "issued";
	private final static String TAG_LANGUAGE	= "language";
	private final static String TAG_SUMMARY		= "summary";
	private final static String TAG_CONTENT		= "content";
	private final static String ATTR_LABEL		= "label";
	private final static String TAG_CATEGORY	= "category";
	private final static String TAG_ID			= "id";

    private final OneHistoryLibrary activeLib;

	/**
	 * Set from the type attribute of the most recently opened text element ("text/html" or
	 * "xhtml"). It decides whether nested tags are echoed into textBuffer and whether
	 * Html.fromHtml is applied at the close.
	 */
	private boolean		isPresentHTML = false;
	
	/**
	 * Href of the feed-level rel="next" Atom link. A later match overwrites it, and it is read
	 * only by endDocument.
	 */
	private String LinkNext = null;
	
	private String Id = null;
	private String Title = null;
	/**
	 * Content0 comes from content and Content1 from summary. The summary is used only when content
	 * yielded nothing.
	 */
	private String Content0 = null;
	private String Content1 = null;
	private ArrayList<OneLibrariesLink>	Link = new ArrayList<OneLibrariesLink>();
	private ArrayList<String> Authors0 = new  ArrayList<String>();
	private ArrayList<String> Ganre = new  ArrayList<String>();
	private String Lang = null;
	private String Year = null;
	
	/**
	 * Normalises the buffer in place and reports whether any text is left; a null or emptied
	 * buffer gives false. With notaabs every control character becomes a space, otherwise only
	 * tabs do, so line breaks survive. Example with notaabs: "\n  Foo\tBar " becomes "   Foo Bar
	 * ", then " Foo Bar ", then "Foo Bar".
	 */
	private static boolean prepareText(StringBuilder sb, boolean notaabs) {
		int i;
		if (sb == null) return false;
		if (notaabs) {
			for (i = 0; i < sb.length(); i++)
				if (sb.charAt(i) < 32) sb.setCharAt(i, (char) 0x20); //replace control characters
		} else {
			for (i = 0; i < sb.length(); i++)
				if (sb.charAt(i) == '\t') sb.setCharAt(i, (char) 0x20);
		}
		while ((i = sb.indexOf("  ")) != -1) sb.deleteCharAt(i);
		// After the collapse loop at most one space can lead or trail, so a single deletion at
		// each end is enough.
		if (sb.length() > 0 && sb.charAt(0) == 0x20) sb.deleteCharAt(0);
		i = sb.length() - 1;
		if (i >= 0)
			if (sb.charAt(i) == 0x20) sb.deleteCharAt(i);
		if (sb.length() <= 0) return false;
		return true;
	}

    public NETXMLReader(OneHistoryLibrary activeLib) {
        this.activeLib = activeLib;
    }

	/**
	 * Shared by all three handlers. It is cleared when a field element opens, so it holds only
	 * that field's text.
	 */
	StringBuilder textBuffer = new StringBuilder();
	
	int state = 0;
	
	public void startTag (XmlPullParser xpp) {
		String tag = xpp.getName();
		// Opening an entry clears every per-entry field before its children are read.
		if (tag.contentEquals(TAG_ENTRY)) {
			state |= STATE_ENTRY;
			Year = null;
			Lang = null;
			Content0 = Content1 = null;
			Id = null;
			Title = null;
			Link.clear();
			Authors0.clear();
			Ganre.clear();
			return;
		}
		// Exact equality: name is captured only when entry and author are the only open elements.
		if (state == (STATE_ENTRY | STATE_AUTHOR)) {
				if (tag.contentEquals(TAG_NAME)) {
					state |= STATE_NAME;
					textBuffer.setLength(0);
				}
		} else if ((state & STATE_ENTRY) == STATE_ENTRY) {
				if (tag.contentEquals(TAG_AUTHOR)) {
					state |= STATE_AUTHOR;
					textBuffer.setLength(0);
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
				} else
				if (tag.contentEquals(TAG_TITLE)) {
					state |= STATE_TITLE;
					textBuffer.setLength(0);
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
				} else
				if (tag.contentEquals(TAG_LANGUAGE)) {
					state |= STATE_LANGUAGE;
					textBuffer.setLength(0);
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
				} else
				if (tag.contentEquals(TAG_ISSED)) {
					state |= STATE_ISSED;
					textBuffer.setLength(0);
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
				} else
				if (tag.contentEquals(TAG_TITLE)) {
					state |= STATE_TITLE;
					textBuffer.setLength(0);
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
				} else
				if (tag.contentEquals(TAG_CONTENT)) {
					textBuffer.setLength(0);
					state |= STATE_CONTENT;
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
				} else
				if (tag.contentEquals(TAG_SUMMARY)) {
					textBuffer.setLength(0);
					state |= STATE_SUMMARY;
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
				} else	
				if (tag.contentEquals(TAG_CATEGORY)) {
					String sf = xpp.getAttributeValue(null, ATTR_LABEL);
					if (sf != null && sf.length() > 0) Ganre.add(sf);
				}  else 
				if (tag.contentEquals(TAG_LINK)) {
					// Each entry link keeps its href, type, rel and title. They are copied onto
					// the entry's item when the entry closes.
					Link.add(OneLibrariesLink.addOPDSLink(xpp.getAttributeValue(null, ATTR_HREF),
							xpp.getAttributeValue(null, ATTR_TYPE), xpp.getAttributeValue(null, ATTR_REL),
							xpp.getAttributeValue(null, "title")));
				} else
				if (tag.contentEquals(TAG_ID)) {
					state |= STATE_ID;
				} else {
					// Unknown tags inside an HTML-typed field are re-emitted without attributes,
					// e.g. "<div>", so that Html.fromHtml sees the markup.
					if (isPresentHTML)
						textBuffer.append("<" + tag + ">");
				}
		} else {
				// Feed-level elements, seen while no entry is open.
				if (tag.contentEquals(TAG_LINK)) {
					String rel = xpp.getAttributeValue(null, ATTR_REL);
					String type = xpp.getAttributeValue(null, ATTR_TYPE);
					String href = xpp.getAttributeValue(null, ATTR_HREF);
					if (href != null && rel != null && type != null) {
						if (rel.contentEquals("next") && type.contains("application/atom+xml"))
							LinkNext = xpp.getAttributeValue(null, ATTR_HREF);
						// The search item is added only while the history holds exactly one
						// element.
						if (rel.contentEquals("search") && AlReader3GridNet.arrHistory.size() == 1 && type.contains("application/atom+xml")) {
							OneLibraries s = OneLibraries.addOPDS(AlApp.main_resource.getString(R.string.opds_tag_for_search), activeLib.parent, null, AlApp.main_resource.getString(R.string.opds_search_tutorial), null, null);
							OneLibraries.AddOPDSLinkSpecial(s, href, 7);
							OneLibraries.verifyLink(s);
							AlReader3GridNet.arrLoaded.add(s);
						}
					}
				}else
				if (tag.contentEquals(TAG_TITLE)) {
					String sf = xpp.getAttributeValue(null, ATTR_TYPE);
					isPresentHTML = (sf != null) && (sf.contentEquals("text/html") || sf.contentEquals("xhtml"));
					textBuffer.setLength(0);
					// With no other bits set, state now equals STATE_TITLE, the value that
					// characters and endTag test for the feed title.
					state |= STATE_TITLE;
				}
		}
	}
	
	public void endTag(XmlPullParser xpp) {
		String tag = xpp.getName();
		
		if (tag.contentEquals(TAG_ENTRY)) {
			state &= ~STATE_ENTRY;
			// Entries without any link produce no item.
			if (Link.size() > 0) { 
				if (Content0 == null && Content1 != null) Content0 = Content1;
				// Both are inserted at index 0, so Lang ends up first: Lang "ru", Year "2010" and
				// genres [Fantasy] give [RU, 2010, Fantasy].
				if (Year != null) Ganre.add(0, Year);
				if (Lang != null) Ganre.add(0, Lang.toUpperCase());
    			// The joined authors and the first author are passed separately; the first author
    			// is null when there are none.
    			OneLibraries s = OneLibraries.addOPDS(Title, activeLib.parent, Content0,
    					OneLibraries.getAuthorString(Authors0), (Authors0 != null && Authors0.size() > 0)?Authors0.get(0):null, OneLibraries.getAuthorString(Ganre));
    			for (OneLibrariesLink i:Link) {
    				OneLibraries.AddOPDSLink(s, i.adress, i.attr, i.rel, i.title);
    			}
				OneLibraries.verifyLink(s);
    			AlReader3GridNet.arrLoaded.add(s);
			}
			// Entry fields are cleared again whether or not an item was built.
			Content0 = Content1 = null;
			Title = null; Year = null; Lang = null;
			Id = null;
			Link.clear();
			Authors0.clear();
			Ganre.clear();
			return;
		}
		
		// A completed name is added as an author only if prepareText leaves some text.
		if (state == (STATE_ENTRY | STATE_AUTHOR | STATE_NAME)) {
				if (tag.contentEquals(TAG_NAME)) {
					if (prepareText(textBuffer, true)) {
						Authors0.add(textBuffer.toString());
					}
					state &= ~STATE_NAME;
				}
		} else if (state > STATE_ENTRY) {
			if (tag.contentEquals(TAG_AUTHOR)) {
					state &= ~STATE_AUTHOR;
			} else
			if (tag.contentEquals(TAG_TITLE)) {
				// Html.fromHtml strips markup and decodes entities. If it throws, the raw buffer
				// is kept and only normalised.
				if (isPresentHTML) {
					try {
						Spanned sp = Html.fromHtml(textBuffer.toString());
						textBuffer.setLength(0);
						textBuffer.append(sp.toString());
					}catch (Exception e) {}
				}
				if (prepareText(textBuffer, true)) {
					Title = textBuffer.toString();
				}
				state &= ~STATE_TITLE;
			} else
			if (tag.contentEquals(TAG_CONTENT)) {
				if (isPresentHTML) {
					try {
						Spanned sp = Html.fromHtml(textBuffer.toString());
						textBuffer.setLength(0);
						textBuffer.append(sp.toString());
					}catch (Exception e) {}
				}
				// False keeps line breaks in the content text; title-like fields use true and
				// flatten them.
				if (prepareText(textBuffer, false)) {
					Content0 = textBuffer.toString();
				}
				state &= ~STATE_CONTENT;
			} else
			if (tag.contentEquals(TAG_SUMMARY)) {
				if (isPresentHTML) {
					try {
						Spanned sp = Html.fromHtml(textBuffer.toString());
						textBuffer.setLength(0);
						textBuffer.append(sp.toString());
					}catch (Exception e) {}
				}
				if (prepareText(textBuffer, false)) {
					Content1 = textBuffer.toString();
				}
				state &= ~STATE_SUMMARY;
			} else
			if (tag.contentEquals(TAG_ID)) {
				if (prepareText(textBuffer, true)) {
					Id = textBuffer.toString();
				}
				state &= ~STATE_ID;
			} else
			if (tag.contentEquals(TAG_LANGUAGE)) {
				if (isPresentHTML) {
					try {
						Spanned sp = Html.fromHtml(textBuffer.toString());
						textBuffer.setLength(0);
						textBuffer.append(sp.toString());
					}catch (Exception e) {}
				}
				if (prepareText(textBuffer, true)) {
					Lang = textBuffer.toString();
				}
				state &= ~STATE_LANGUAGE;
			} else
			if (tag.contentEquals(TAG_ISSED)) {
				if (isPresentHTML) {
					try {
						Spanned sp = Html.fromHtml(textBuffer.toString());
						textBuffer.setLength(0);
						textBuffer.append(sp.toString());
					}catch (Exception e) {}
				}
				if (prepareText(textBuffer, true)) {
					Year = textBuffer.toString();
				}
				state &= ~STATE_ISSED;
			} else {
				// Closing tags are echoed to balance the opening tags echoed in startTag.
				if (isPresentHTML) {
					textBuffer.append("</" + tag + ">");
				}
			}
		} else if (state == STATE_TITLE) {
				if (isPresentHTML) {
					try {
						Spanned sp = Html.fromHtml(textBuffer.toString());
						textBuffer.setLength(0);
						textBuffer.append(sp.toString());
					}catch (Exception e) {}
				}
				if (prepareText(textBuffer, true)) {
					if (AlReader3GridNet.arrHistory.size() == 1 &&
						AlReader3GridNet.arrHistory.get(0).parent.title == null) AlReader3GridNet.arrHistory.get(0).parent.title = textBuffer.toString();
				}
				state &= ~STATE_TITLE;
		}
	}
	
	public void characters (XmlPullParser xpp) {
		// Text is kept only inside an open entry child or the feed title. Text directly under
		// entry (state == STATE_ENTRY) is ignored.
		if (state > STATE_ENTRY || state == STATE_TITLE) {
			textBuffer.append(xpp.getText());
		}
	}
	
	public void endDocument () {
		// Adds a next-page item only if a feed-level next link was seen.
		if (LinkNext != null) {
			OneLibraries s = OneLibraries.addOPDS(AlApp.main_resource.getString(R.string.opds_get_next_page), activeLib.parent, null,
					AlApp.main_resource.getString(R.string.opds_get_next_page_tuntorial), null, null);
			OneLibraries.AddOPDSLinkSpecial(s, LinkNext, 4);
			OneLibraries.verifyLink(s);
			AlReader3GridNet.arrLoaded.add(s);
		}		
	}
}
