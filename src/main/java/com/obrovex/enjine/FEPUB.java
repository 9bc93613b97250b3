/*
 * Opens an EPUB package stored in a parent zip. It parses the container document for the package
 * path, then the OPF package for manifest items, spine order, guide references, the NCX table of
 * contents and a cover image. The spine becomes an ordered list of contents: the OPF entry first,
 * then text and image entries. Each is prepared with head and tail bytes, and readBytes serves
 * them as one continuous virtual stream whose length is stored in size. The parent must be an
 * FZip, because entry data is read through it; lookups and images are delegated to it.
 */
package com.obrovex.enjine;

import android.util.Log;

import com.obrovex.formats.AlImage;
import com.obrovex.formats.UAddonFile;
import com.obrovex.formats.UAddonHandler;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FEPUB extends AlFiles {
    /**
     * One manifest item as read from the OPF: its id, its href relative to the package directory,
     * and its media type; used to resolve spine idrefs and the spine's toc id.
     */
    class ResourceID {
	String resId = null;
	String href = null;
	String mediaType = null;
    }

    /**
     * Directory of the OPF package with leading and trailing slash, such as "/OEBPS/", or empty
     * when the package has no directory part; it is prefixed to manifest hrefs to build archive
     * paths.
     */
    String baseFileDir = "";
    /**
     * Manifest items in document order, without NCX items; filled only when only_added is false.
     */
    ArrayList<ResourceID> arrRes = new ArrayList<ResourceID>();
    /**
     * Spine itemref ids in reading order; each is matched against arrRes to build contentFile.
     */
    ArrayList<String> arrRef = new ArrayList<String>();
    /**
     * Guide hrefs of type notes or glossary, kept without baseFileDir so they compare with raw
     * manifest hrefs.
     */
    ArrayList<String> arrNotes = new ArrayList<String>();
    ArrayList<String> arrStyles = new ArrayList<String>();
    /**
     * NCX paths; getTOC2 and getTocFileName use only the first one.
     */
    ArrayList<String> arrTOC = new ArrayList<String>();
    /**
     * Archive path of the cover image, or null; a later match in the OPF replaces an earlier one.
     */
    String coverName = null;

    public FEPUB(String name, AlFiles parent, ArrayList<AlFileList> fl) {
	realOpen(name, parent, fl, false);
    }

    /**
     * With only_added true, no open stamp is taken and only the cover name is gathered;
     * contentFile keeps just the OPF entry, which is still prepared and counted in size.
     */
    public FEPUB(String name, AlFiles parent, ArrayList<AlFileList> fl, boolean only_added) {
	realOpen(name, parent, fl, only_added);
    }

    final ResourceID addRes(String id, String href, String mediaType) {
	ResourceID x = new ResourceID();
	x.resId = id;
	x.href = href;
	x.mediaType = mediaType;

	return x;
    }

    private static final String TAG_ROOTFILE = "rootfile";
    private static final String PARAM_TOC = "toc";

    private static final String PARAM_FULL_PATH = "full-path";
    private static final String PARAM_MEDIA_TYPE = "media-type";
    private static final String PARAM_HREF = "href";
    private static final String PARAM_ID = "id";
    private static final String PARAM_PROPERTY = "properties";
    private static final String TAG_ITEM = "item";
    private static final String TAG_ITEMREF = "itemref";
    private static final String PARAM_IDREF = "idref";
    private static final String PARAM_TYPE = "type";
    private static final String TAG_REFERENSE = "reference";
    private static final String COVER_DESCRIPTION1 = "other.ms-coverimage-standard";
    private static final String COVER_DESCRIPTION2 = "other.ms-coverimage-standard1";
    private static final String COVER_DESCRIPTION3 = "cover";
    private static final String NOTES_DESCRIPTION1 = "notes";
    private static final String NOTES_DESCRIPTION2 = "glossary";
    private static final String MEDIA_TYPE_TEXT1 = "application/xhtml+xml";
    private static final String MEDIA_TYPE_TEXT2 = "text/x-oeb1-document";
    private static final String MEDIA_TYPE_TEXT3 = "text/html";
    private static final String MEDIA_TYPE_TEXT4 = "application/x-dtbook+xml";
    private static final String MEDIA_TYPE_IMAGE1 = "image/jpg";
    private static final String MEDIA_TYPE_IMAGE2 = "image/jpeg";
    private static final String MEDIA_TYPE_IMAGE3 = "image/png";
    private static final String MEDIA_TYPE_IMAGE4 = "image/gif";
    private static final String MEDIA_TYPE_IMAGE5 = "image/bmp";
    private static final String MEDIA_TYPE_CSS1 = "text/css";
    private static final String MEDIA_TYPE_TOC1 = "application/x-dtbncx+xml";
    private static final String TAG_SPINE = "spine";

    /**
     * Parses one archive entry with the given SAX handler. The entry name is normalized in place
     * to start with '/', and fileNum is set from the parent's lookup. A missing name or an entry
     * the parent doesn't know (-1) ends the call with nothing parsed. Parse errors are printed and
     * swallowed, so callers see failure only through what the handler collected.
     */
    private void readExtXML(AlFiles.OneContent content, DefaultHandler hander) {
	if (content == null || content.fileNameFull == null || content.fileNameFull.length() <= 0) return;
	
	if (content.fileNameFull.charAt(0) != '/') content.fileNameFull = "/" + content.fileNameFull;

	content.fileNum = getAddonFileNum(content.fileNameFull);
	if (content.fileNum == -1)
	    return;

	isAddonFileData isData = new isAddonFileData(parent, content);

	SAXParserFactory spf = SAXParserFactory.newInstance();
	// the handlers read localName, which a parser gives only when it knows namespaces
	spf.setNamespaceAware(true);
	try {
	    SAXParser sp = spf.newSAXParser();
	    sp.parse(isData, hander);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    private void realOpen(String name, AlFiles parent, ArrayList<AlFileList> fl, boolean only_added) {
	Log.e("fepub real open", Long.toString(System.currentTimeMillis()));

	this.parent = parent;
	fileType = 6;
	fileList = fl;

	AlFiles.OneContent container = newContent();
	container.fileNameFull = name;

	fileStamp = only_added ? null : this.parent.openStamp();

	// container.xml: take the path of the first rootfile (the OPF package)
	DefaultHandler hander1 = new DefaultHandler() {
	    public void startElement(String uri, String localName,
		    String qName, Attributes attributes)
		throws SAXException {

		// Only the first rootfile counts; once contentFile holds an entry, later ones are ignored.
		if (contentFile.size() == 0)
		if (localName.equalsIgnoreCase(TAG_ROOTFILE)) {
		    AlFiles.OneContent new_el = newContent();
		    new_el.fileNameFull = attributes.getValue(PARAM_FULL_PATH);
		    contentFile.add(new_el);
		}
	    }
	}; 	    

	try {
	    readExtXML(container, hander1);
	} catch (Exception e) {
	    e.printStackTrace();
	}


	arrRes.clear();
	arrRef.clear();
	arrNotes.clear();
	arrStyles.clear();
	arrTOC.clear();

	// A size of 1 here means the container named a package; otherwise size ends at 0.
	if (contentFile.size() == 1) {
	    AlFiles.OneContent cFile = contentFile.get(0);

	    if (cFile.fileNameFull != null) {
		// Example: "OEBPS/content.opf" gives pos 5 and baseFileDir "/OEBPS/"; "content.opf" (pos
		// -1) and "/content.opf" (pos 0) leave it empty.
		int pos = cFile.fileNameFull.lastIndexOf('/');
		if (pos > 0) {
		    baseFileDir = cFile.fileNameFull.substring(0, pos + 1);
		    if (baseFileDir.length() > 0 && baseFileDir.charAt(0) != '/') baseFileDir = "/" + baseFileDir;
		}
		    
		// OPF package: manifest items, spine order, guide references and cover
		DefaultHandler hander2 = new DefaultHandler() {
		    public void startElement(String uri, String localName,
			    String qName, Attributes attributes)
			throws SAXException {
			
			    if (localName.equalsIgnoreCase(TAG_ITEM)) {
				String mediaType = attributes.getValue(PARAM_MEDIA_TYPE);
				String href = attributes.getValue(PARAM_HREF);
				String properties = attributes.getValue(PARAM_PROPERTY);
				String resId = attributes.getValue(PARAM_ID);
				
				// Image items are cover candidates in both modes. An id or properties value
				// containing cover-image, or an href containing cover, sets coverName.
				if (mediaType != null && href != null && (mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE1) || 
					mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE2) ||
					mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE3) ||
					mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE4) ||
					mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE5))) {
				    
				    if (
					    (resId != null && resId.toLowerCase().contains("cover-image")) ||
					    (properties != null && properties.toLowerCase().contains("cover-image")) ||
					    (href.toLowerCase().contains("cover"))
					)
					if (baseFileDir != null && baseFileDir.length() > 0) {
					    coverName = getRealExternalFileName(baseFileDir, href);
					} else {
					    coverName = href;
					    if (coverName.charAt(0) != '/') coverName = "/" + coverName;
					}
				}

				// CSS items go to arrStyles and also fall through into arrRes. NCX items go only
				// to arrTOC and return before arrRes, so they never become spine content.
				if (!only_added && mediaType != null && resId != null && href != null) {
				    if (mediaType.equalsIgnoreCase(MEDIA_TYPE_CSS1)) arrStyles.add(baseFileDir + href);
					else 
					    if (mediaType.equalsIgnoreCase(MEDIA_TYPE_TOC1)) {
						arrTOC.add(baseFileDir + href);
						return;
					    }
				    arrRes.add(addRes(resId, href, mediaType));
				}
				
			    } else
				if (!only_added && localName.equalsIgnoreCase(TAG_ITEMREF)) {
				    String idrefx = attributes.getValue(PARAM_IDREF);
				    if (idrefx != null) arrRef.add(idrefx);
				} else
				    if (!only_added && localName.equalsIgnoreCase(TAG_SPINE)) {
					String idrefx = attributes.getValue(PARAM_TOC);
					if (idrefx != null) {
					    for (int i = 0; i < arrRes.size(); i++) {
						ResourceID xx = arrRes.get(i);
						if (idrefx.equalsIgnoreCase(xx.resId)) {
							if (arrTOC.size() != 0) arrTOC.clear();
							arrTOC.add(baseFileDir + xx.href);
						}
					    }
					    
					}
				} else
				if (localName.equalsIgnoreCase(TAG_REFERENSE)) {
				    String href = attributes.getValue(PARAM_HREF);
				    String x = attributes.getValue(PARAM_TYPE);
				    if (x == null || href == null) return;
				    if (x.equalsIgnoreCase(NOTES_DESCRIPTION1) || x.equalsIgnoreCase(NOTES_DESCRIPTION2)) {
					arrNotes.add(href);
				    } else
					    if (x.equalsIgnoreCase(COVER_DESCRIPTION1) || x.equalsIgnoreCase(COVER_DESCRIPTION2) || x.equalsIgnoreCase(COVER_DESCRIPTION3)) {
						String lowerHref = href.toLowerCase();
				    		if (lowerHref.endsWith(".jpg") ||
				    			lowerHref.endsWith(".jpeg") ||
				    			lowerHref.endsWith(".bmp") ||
				    			lowerHref.endsWith(".png") ||
				    			lowerHref.endsWith(".gif")) {
				    		    
							if (baseFileDir != null && baseFileDir.length() > 0) {
							    coverName = getRealExternalFileName(baseFileDir, href);
							} else {
							    coverName = href;
							    if (coverName.charAt(0) != '/') coverName = "/" + coverName;
							}
					}
				}
			}
		    }
		}; 	    
		
		try {
		    readExtXML(contentFile.get(0), hander2);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }

	    // kind: 0 - text, 1 - image, 2 - notes
	    if (!only_added)
	    for (int i = 0; i < arrRef.size(); i++) {
		for (int j = 0; j < arrRes.size(); ++j) {
		    ResourceID xx = arrRes.get(j);
		    if (arrRef.get(i).equalsIgnoreCase(xx.resId)) {
			if ((xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_TEXT1)) ||
				(xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_TEXT2)) ||
				(xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_TEXT3)) ||
				(xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_TEXT4))
			    ) {
			    AlFiles.OneContent new_el = newContent();
			    new_el.fileNameFull = baseFileDir + xx.href;
			    if (new_el.fileNameFull.charAt(0) != '/') 
				new_el.fileNameFull = "/" + new_el.fileNameFull;
			    new_el.fileNameShort = xx.href;
			    new_el.resId = xx.resId;
			    new_el.kind = 0;

			    // A text document whose href equals a guide notes href, ignoring case, becomes
			    // kind 2.
			    for (int k = 0; k < arrNotes.size(); ++k)
				if (xx.href.equalsIgnoreCase(arrNotes.get(k))) 
				    new_el.kind = 2;
			    contentFile.add(new_el);
			} else
			    if ((xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE1)) ||
				(xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE2)) ||
				(xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE3)) ||
				(xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE5)) ||
				(xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE4))
			    ) {
				AlFiles.OneContent new_el = newContent();
			    new_el.fileNameFull = baseFileDir + xx.href;
			    if (new_el.fileNameFull.charAt(0) != '/') 
				new_el.fileNameFull = "/" + new_el.fileNameFull;
			    new_el.fileNameShort = xx.href;
			    new_el.resId = xx.resId;
			    // Images are kind 1; their entry data is left out of the stream, and only their
			    // head and tail bytes are served.
			    new_el.kind = 1;

			    contentFile.add(new_el);
			} else
			    if (xx.mediaType.equalsIgnoreCase(MEDIA_TYPE_CSS1)) {
				    AlFiles.OneContent new_el = newContent();
				    new_el.fileNameFull = baseFileDir + xx.href;
				    if (new_el.fileNameFull.charAt(0) != '/') 
					new_el.fileNameFull = "/" + new_el.fileNameFull;
				    new_el.fileNameShort = xx.href;
			}
		    }
		}
	    }

	    // Index 0 is the OPF entry itself, so it is prepared and counted too; prepareContent gets
	    // its position in contentFile and the format type 6.
	    totalSize = 0;
	    for (int i = 0; i < contentFile.size(); i++) {
		AlFiles.OneContent new_el2 = contentFile.get(i);
		prepareContent(new_el2, i, 6);

		// This must match readBytes: image data is skipped there, so it isn't counted here.
		if (new_el2.kind != 1) {
		    totalSize += new_el2.headSize + new_el2.dataSize + new_el2.tailSize;
		} else {
		    totalSize += new_el2.headSize + new_el2.tailSize;
		}    
	    }
	    Log.e("fepub real open end", Long.toString(System.currentTimeMillis()));
	} else
	    totalSize = 0;
	size = totalSize;
    }

    // The stream is the concatenation of each content's head bytes, entry data (not for images) and tail bytes
    @Override
    final int readBytes(int offset, byte [] result) {
	int retValue = 0;
	int needSize = result.length;
	int currentSize = 0;
	int maxFile = contentFile.size();
	for (int i = 0; i < maxFile; ++i) {
	    AlFiles.OneContent new_el = contentFile.get(i);
	    // Absolute stream position of the next byte to fill; each region test compares it with
	    // currentSize, the start of the region being examined.
	    int x = offset + retValue;

	    if (x >= currentSize && x < currentSize + new_el.headSize) {
		for (int j = x - currentSize; j < new_el.headSize; ++j) {
		    result[retValue++] = new_el.headBytes[j];
		    if (retValue >= needSize)
			return retValue;
		}
	    }

	    currentSize += new_el.headSize;
	    if (new_el.kind != 1) {
	    	x = offset + retValue;
		    if (x >= currentSize && x < currentSize + new_el.dataSize) {
			// Bounded by the space left in result and the bytes left in this entry. Example: head
			// 10, data 100, tail 5, offset 105, result of 20. x=105 lies in data [10,110), so toX
			// = min(20, 10+100-105) = 5, read from entry offset 95. Then x=110 falls in the tail,
			// and its 5 bytes follow.
			int toX = Math.min(needSize - retValue, currentSize + new_el.dataSize - offset - retValue);
			// The parent must be an FZip; retValue advances by the count it actually returns.
			toX = ((FZip)parent).readEntryBytes(new_el.fileNum, x - currentSize, result, retValue, toX);
			retValue += toX;
			if (retValue >= needSize)
			    return retValue;
		    }
		}

	    if (new_el.kind != 1) 
		    currentSize += new_el.dataSize;

	    x = offset + retValue;
	    if (x >= currentSize && x < currentSize + new_el.tailSize) {
		for (int j = x - currentSize; j < new_el.tailSize; ++j) {
		    result[retValue++] = new_el.tailBytes[j];
		    if (retValue >= needSize)
			return retValue;
		}
	    }
	    currentSize += new_el.tailSize;
	}
	
	// Reaching here means the stream ended before result was filled; the count is 0 for an offset
	// at or past size.
	return retValue;
    }
    
    @Override
    public boolean fillExtermalFile(int type, byte[] result) {
	return parent.fillExtermalFile(type, result);
    }

    @Override
    public String externalFileExists(String href) {
	return null;
    }
    
    @Override
    public boolean getExternalImage(AlImage x) {
	return parent.getExternalImage(x);
    }

    @Override
    public int getAddonFileNum(String childFile) {
	return parent.getAddonFileNum(childFile);
    }
    @Override
    public int getAddonFileSize(int childFile) {
	return parent.getAddonFileSize(childFile);
    }    

    /**
     * getCoverImage and getCoverName return the same path.
     */
    public String getCoverImage() {
	return coverName;
    }

    public String getCoverName() {
	return coverName;
    }

    /**
     * The OPF package path, with the leading slash added during parsing; null when the container
     * named no package.
     */
    public String getFileContent() {
	if (contentFile.size() > 0) 
	    return contentFile.get(0).fileNameFull;
	return null;
    }

    /**
     * Null for an index outside 0 to count minus one.
     */
    public String getStyleFile(int i) {
	if (i < 0 || i >= arrStyles.size()) return null;

	return arrStyles.get(i);
    }

    /**
     * Feeds at most the first NCX entry to hand: it is opened as an addon file inside the parent
     * zip and parsed by UAddonFile. An entry the parent can't find is skipped, and errors are
     * printed and swallowed.
     */
    public void getTOC2(UAddonHandler hand) {
	int j = arrTOC.size();
	j = Math.min(j, 1);

	for (int i = 0; i < j; i++) {
	    String u = arrTOC.get(i);

	    if (u.length() > 0 && u.charAt(0) != '/') u = "/" + u;

	    int f = getAddonFileNum(u);
	    if (f == -1) continue;

	    try {
		FAddonFile addonFile = new FAddonFile((FZip)parent, f);
		UAddonFile up = new UAddonFile(addonFile, hand);
		up.openFormat(65001, 1);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
    
    /**
     * The same first NCX path that getTOC2 uses, with a leading slash; null when none was found.
     */
    public String getTocFileName() {
	if (arrTOC.size() > 0) { 
	    String u = arrTOC.get(0);
	    
	    return (u.length() > 0 && u.charAt(0) != '/') ? "/" + u : u;
	}
	    
	return null;
    }

    // The book is the file that holds the parts (parent.getParent()), not the entry read first.
    @Override
    public String getFullName() {
	return parent.getParent().getFullName();
    }

    @Override
    public String getPublicFullName() {
	return parent.getParent().getPublicFullName();
    }

    @Override
    public String getLastName02(boolean encode) {
	return parent.getParent().getLastName02(encode);
    }

    @Override
    public void resetArchiveName() {
	parent.getParent().resetArchiveName();
    }
}
